/*
 * Turns each cart item into a list row of six labelled text fields. ArrayAdapter keeps the item
 * list given to the constructor, and getView takes the item at the requested position from it and
 * writes its values into either a recycled row or a newly inflated one.
 */
package com.rendavio.jancartapi.Demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;

public class DemoCartItemListViewAdapter extends ArrayAdapter<JCCart.JCCartItem> {

    public DemoCartItemListViewAdapter(Context context, ArrayList<JCCart.JCCartItem> cartItemArray) {
        // getView is overridden and inflates this same layout itself, so the superclass never
        // builds rows from it.
        super(context, R.layout.adapter_demo_cart_item_view, cartItemArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // ListView hands back a row it no longer shows in convertView when it has one; inflating
        // only when it is null avoids creating a new view each time a row scrolls in.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because ListView adds the returned row itself; passing parent
            // still gives the row layout params that fit the list.
            view = inflater.inflate(R.layout.adapter_demo_cart_item_view, parent, false);
        }
        JCCart.JCCartItem cartItem = getItem(position);

        // Views are looked up again on every call, and every field is overwritten, so no text from
        // a recycled row's previous item is left behind. The two ids come from the buy request;
        // product id, name and quantity come from getItem().
        TextView originalItemIdTextView = (TextView)view.findViewById(R.id.original_item_id_text_view);
        originalItemIdTextView.setText("id: " + cartItem.getBuyRequest().originalItemId);

        TextView itemIdTextView = (TextView)view.findViewById(R.id.item_id_text_view);
        itemIdTextView.setText("item id: " + cartItem.getBuyRequest().itemId);

        TextView productIdTextView = (TextView)view.findViewById(R.id.product_id_text_view);
        productIdTextView.setText("product id: " + cartItem.getItem().productId);

        TextView typeTextView = (TextView)view.findViewById(R.id.type_text_view);
        typeTextView.setText("type: " + cartItem.getProductType());

        TextView nameTextView = (TextView)view.findViewById(R.id.name_text_view);
        nameTextView.setText("name: " + cartItem.getItem().name);

        TextView qtyTextView = (TextView)view.findViewById(R.id.qty_text_view);
        // Labels are plain string concatenation: a quantity of 2 shows as "qty: 2".
        qtyTextView.setText("qty: " + cartItem.getItem().qty);

        return view;
    }
}
