package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

/**
 * Left-hand list of CategoryFragment (the root's children): one row with each category's name,
 * narrow enough for the list's column.
 */
public class CategoryListAdapter extends ArrayAdapter<JCCategory> {

    public CategoryListAdapter(Context context, ArrayList<JCCategory> categoryArray) {
        super(context, R.layout.adapter_category_list, categoryArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super inflates adapter_category_list and needs its root to be a TextView, which this
        // cast also relies on.
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Replaces the toString() text the base class wrote with the category's name.
        view.setText(getItem(position).name);
        return view;
    }
}
