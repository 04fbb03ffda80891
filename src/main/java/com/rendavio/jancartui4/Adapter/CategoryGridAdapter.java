/*
 * Feeds a grid with one cell per category in the list it is given, showing each category's name
 * and image. The list is kept as given, so later changes to it appear once the adapter is told its
 * data changed. Item ids are the categories' own ids, not positions.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

/**
 * Right-hand grid of CategoryFragment: one cell per child of the chosen category, with its image
 * and name.
 */
public class CategoryGridAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Not copied: getCount, getItem and getView read this list directly, so it must not be null.
     */
    private final ArrayList<JCCategory> categories;

    public CategoryGridAdapter(Context context, ArrayList<JCCategory> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The category's id is returned instead of the position, so an id stays with its category
        // if the list is reordered.
        return categories.get(position).categoryId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new cell is inflated only when there is no recycled one; a recycled cell is fully
        // rebound below (name and image), so nothing from its earlier category stays visible.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_category_grid, parent, false);
        }
        JCCategory category = categories.get(position);
        // Both views are looked up on every call, since no holder is kept on the cell.
        ImageView imageView = (ImageView) view.findViewById(R.id.img_category);
        TextView titleView = (TextView) view.findViewById(R.id.tv_category_name);

        titleView.setText(category.name);
        // Same image rule as the category list: a relative path after API_DOMAIN_DASH, or the
        // placeholder when there is none.
        if (category.imageUrl != null && category.imageUrl.length() > 0) {
            Glide.with(context).load(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + category.imageUrl)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.no_image_rectangle);
        }
        return view;
    }
}
