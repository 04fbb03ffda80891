/*
 * Lists home-screen slider entries, alternating between two row layouts by position, and each row
 * shows an image, a title and a description. getView inflates a new row on every call, and a
 * ViewHolder collects the three child views only to pass them to setupView. The image comes
 * through Universal Image Loader from the configured "API_DOMAIN_DASH" value followed by the
 * entry's relative url, with a placeholder drawable when there is no url.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Model.JCHome;
import com.rendavio.jancartui4.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HomeAdapter extends ArrayAdapter<JCHome.JCSlider> {

    public HomeAdapter(Context con, List<JCHome.JCSlider> objects) {
        super(con, R.layout.adapter_view_home, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so a row built with the other position's layout is never reused.
        View view = null;


        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Positions are non-negative, so the remainder is always 0 or 1 and one of the branches
        // always runs; position 0 uses the even layout, and position 1 uses adapter_view_home.
        if (position % 2 == 0) {
            view = vi.inflate(R.layout.adapter_view_home_even, parent, false);
        } else if (position % 2 == 1) {
            view = vi.inflate(R.layout.adapter_view_home, parent, false);
        }


        ViewHolder viewHolder = new ViewHolder();

        // assign all of it's childrens
        viewHolder.img_slide = (ImageView) view.findViewById(R.id.img_slide);
        viewHolder.tv_title = (TextView) view.findViewById(R.id.tv_title);
        viewHolder.tv_descr = (TextView) view.findViewById(R.id.tv_descr);

        setupView(viewHolder, position);


        return view;

    }

    private void setupView(ViewHolder viewHolder, int position) {

        // A null or empty url shows banner_noimage instead of making a request.
        if (getItem(position).imageUrl != null && !getItem(position).imageUrl.isEmpty()) {
            ImageLoader.getInstance().displayImage(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + getItem(position).imageUrl,
                    viewHolder.img_slide);
        } else {
            viewHolder.img_slide.setImageResource(R.drawable.banner_noimage);
        }

        viewHolder.tv_title.setText(getItem(position).name);
        viewHolder.tv_descr.setText(getItem(position).descr);

    }

    /**
     * The holder is not stored on the view, so it lives for only one getView call.
     */
    private class ViewHolder {
        ImageView img_slide;
        TextView tv_title;
        TextView tv_descr;

    }
}
