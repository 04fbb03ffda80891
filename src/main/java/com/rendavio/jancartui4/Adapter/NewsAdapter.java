/*
 * Shows news items as rows with an image, title, date and category, reusing row views through a
 * ViewHolder tag. getView only inflates the layout and caches the four views. setupView reloads
 * all four for the current position on every bind, so a recycled row never keeps another item's
 * content.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.NewsObject;

import java.util.List;

public class NewsAdapter extends ArrayAdapter<NewsObject> {

    public NewsAdapter(Context context, List<NewsObject> objects) {
        super(context, R.layout.adapter_view_news, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        if(convertView == null){
            vh = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_view_news, parent, false);
            vh.img_news = (ImageView) convertView.findViewById(R.id.img_news);
            vh. tv_news_title = (TextView) convertView.findViewById(R.id.tv_news_title);
            vh.tv_news_date = (TextView)convertView.findViewById(R.id.tv_news_date);
            vh.tv_news_category = (TextView) convertView.findViewById(R.id.tv_news_category);

            convertView.setTag(vh);
        }else{
            vh = (ViewHolder) convertView.getTag();
        }

        setupView(vh, position);

        return convertView;
    }

    private void setupView(ViewHolder vh, int position){
        // The image address is the API_DOMAIN config value, then a slash, then imageUrl. Glide
        // keeps downloaded images in its disk cache under DiskCacheStrategy.ALL and loads into the
        // row's own image view.
        Glide.with(getContext())
             .load(new StringBuilder(String.valueOf(JCAPIHelper.getInstance().getConfig("API_DOMAIN"))).append("/")
             .append(getItem(position).imageUrl).toString()).diskCacheStrategy(DiskCacheStrategy.ALL).into(vh.img_news);

        vh.tv_news_title.setText(getItem(position).name);
        vh.tv_news_date.setText(getItem(position).date);
        vh.tv_news_category.setText(getItem(position).category);
    }

    private class ViewHolder{
        ImageView img_news;
        TextView tv_news_title, tv_news_date, tv_news_category;
    }
}
