/*
 * List adapter that draws each JCProduct as three labelled text lines: id, name and price. It
 * reuses the row view that the list hands back when there is one.
 */
package com.rendavio.jancartapi.Demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;

/**
 * Shows one row per product, using the adapter_demo_product_view layout.
 */
public class DemoProductListViewAdapter extends ArrayAdapter<JCProduct> {

    public DemoProductListViewAdapter(Context context, ArrayList<JCProduct> productArray) {
        // The layout passed to the superclass is the same one getView inflates, and ArrayAdapter
        // keeps the given list as its data.
        super(context, R.layout.adapter_demo_product_view, productArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // convertView is a recycled row when the list has one spare, so only null needs a new
        // inflate. attachToRoot false leaves adding the row to the ListView.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_demo_product_view, parent, false);
        }
        JCProduct product = getItem(position);

        TextView productIdTextView = (TextView)view.findViewById(R.id.product_id_text_view);
        // All three texts are set on every call, because a recycled row still shows the previous
        // product's values.
        productIdTextView.setText("product id: " + product.productId);

        TextView nameTextView = (TextView)view.findViewById(R.id.name_text_view);
        nameTextView.setText("name: " + product.name);

        TextView priceTextView = (TextView)view.findViewById(R.id.price_text_view);
        priceTextView.setText("price: " + product.price);

        return view;
    }
}
