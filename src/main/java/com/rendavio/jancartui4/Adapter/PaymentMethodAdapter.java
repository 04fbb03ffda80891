/*
 * Feeds a strip of icons from a list of strings, each parsed as a drawable resource id, and gives
 * the item at the public selected index a light grey background. Any other item gets a transparent
 * background.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rendavio.jancartui4.R;

import java.util.ArrayList;

/**
 * Strip of payment-method icons. Each item is a drawable resource id written as text, e.g.
 * "2130837632"; the icon at position selected is highlighted.
 */
public class PaymentMethodAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> data;
    /** -1 highlights nothing. */
    public int selected = -1;

    public PaymentMethodAdapter(Context context, ArrayList<String> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since the items have no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_payment_method, parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.img_payment_method);
        // Integer.parseInt throws NumberFormatException unless the string is a whole decimal
        // integer, so each entry must be a resource id written as text.
        icon.setImageResource(Integer.parseInt(data.get(position)));
        // Both branches set a colour, so a recycled view never keeps the highlight of its earlier
        // position. Changing selected shows only after getView runs again.
        view.setBackgroundColor(position == selected ? Color.LTGRAY : Color.TRANSPARENT);
        return view;
    }
}
