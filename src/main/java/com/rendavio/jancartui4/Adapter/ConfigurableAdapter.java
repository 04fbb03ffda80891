package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCOption;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

/**
 * Shows options as tick boxes, with at most one position marked as selected.
 */
public class ConfigurableAdapter  extends ArrayAdapter<JCOption>
{
    /**
     * -1 matches no position, so nothing is ticked until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public ConfigurableAdapter(Context con, ArrayList<JCOption> optionArray)
    {
        super(con, R.layout.adapter_view_configurable_option, optionArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;

        // Use a cached view if it's possible
        if(null == view) {
            // Inflate the view here if cant be recycled
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.adapter_view_configurable_option, parent, false);
        }

        // Setup the view
        setupView(view, getItem(position), position == selectedIndex);

        // Do any specific styling for each view (eg different colours for special options)
        setupStyle(view, position);

        return view;
    }

    protected void setupView(View view, JCOption option, boolean isSelected)
    {
        // Setup the title
        TextView tv = (TextView)view.findViewById(R.id.title_text_view);
        tv.setText(option.label);

        // Setup the image
        ImageView iv = (ImageView)view.findViewById(R.id.box_image_view);
        if (isSelected) {
            iv.setImageResource(R.drawable.tickbox_on);
        }
        else {
            iv.setImageResource(R.drawable.tickbox);
        }
    }

    /**
     * Hook for subclasses, called after setupView for every row, recycled or not.
     */
    protected void setupStyle(View view, int position)
    {
        // No styling in base view
    }

    /**
     * Only stores the index. The caller must notify the adapter for visible rows to redraw.
     */
    public void setSelectedIndex(int value)
    {
        selectedIndex = value;
    }

}
