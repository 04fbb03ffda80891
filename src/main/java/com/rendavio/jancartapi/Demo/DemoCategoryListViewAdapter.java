package com.rendavio.jancartapi.Demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;

/**
 * Shows one row per category, indented by its level, using the adapter_demo_category_view layout.
 * It edits the list it is given, so the activity's list follows every insert and remove.
 */
public class DemoCategoryListViewAdapter extends ArrayAdapter<JCCategory> {

    public DemoCategoryListViewAdapter(Context context, ArrayList<JCCategory> categoryArray) {
        super(context, R.layout.adapter_demo_category_view, categoryArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused when the list passes one; a new row is inflated only when
        // convertView is null.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_demo_category_view, parent, false);
        }
        JCCategory category = getItem(position);

        TextView nameTextView = (TextView)view.findViewById(R.id.name_text_view);
        nameTextView.setText(category.name + " (" + category.productCount + ")");
        // The top padding is the indent unit. Level 0 gets one unit on the left; level 2 with 8 px
        // top padding gets 24 px.
        int padding = nameTextView.getPaddingTop();
        nameTextView.setPadding(padding * (category.level + 1), padding, padding, padding);

        return view;
    }
}
