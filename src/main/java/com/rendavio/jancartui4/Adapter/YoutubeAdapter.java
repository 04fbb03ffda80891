/*
 * Binds video entries to adapter_youtube rows, reusing recycled rows through a ViewHolder kept in
 * the row tag. Each row shows a thumbnail loaded by Glide, or a placeholder when there is no
 * address, plus the name, category and length as text.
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
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.YoutubeObject;

import java.util.ArrayList;

public class YoutubeAdapter extends ArrayAdapter<YoutubeObject> {

	public YoutubeAdapter(Context context, ArrayList<YoutubeObject> objects) {
		super(context, R.layout.adapter_youtube, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View row = convertView;

		// A new row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.adapter_youtube, parent, false);
			viewHolder = new ViewHolder();

			viewHolder.img_video = (ImageView) row.findViewById(R.id.img_video);
			viewHolder.tv_length_video = (TextView) row
					.findViewById(R.id.tv_length_video);
			viewHolder.tv_title_video = (TextView) row
					.findViewById(R.id.tv_title_video);
			viewHolder.tv_text_video = (TextView) row
					.findViewById(R.id.tv_text_video);
			row.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Binding runs on every call, so a recycled row always shows the current item.
		setupView(viewHolder, getItem(position), position);

		return row;
	}

	/**
	 * Caches the row's four views so that binding skips the lookups.
	 */
	private class ViewHolder {
		ImageView img_video;
		TextView tv_length_video;
		TextView tv_title_video;
		TextView tv_text_video;
	}

	protected void setupView(ViewHolder viewHolder, YoutubeObject video,
			int position) {

		// A null or empty address shows the placeholder, which also replaces any thumbnail left
		// over from the row's previous item.
		if (video.imageUrl != null && video.imageUrl.length() > 0) {
			// The thumbnail address is already a full YouTube address (YoutubeManager.imageUrlParser).
			Glide.with(getContext())
					.load(video.imageUrl).into(viewHolder.img_video);
		} else {
			viewHolder.img_video.setImageResource(R.drawable.no_image_rectangle);
		}

		// The text is set from the fields as given; a null field shows as empty text.
		viewHolder.tv_title_video.setText(video.name);
		viewHolder.tv_text_video.setText(video.category);
		viewHolder.tv_length_video.setText(video.videoLength);

	}
}
