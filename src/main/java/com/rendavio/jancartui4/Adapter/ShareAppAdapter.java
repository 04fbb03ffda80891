/*
 * Shows share targets in a grid with one icon per cell, taken from two parallel lists. appList
 * supplies the count and the item for each position, and appDrawableList supplies the icon
 * resource id at the same index, so it needs at least as many entries as appList.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rendavio.jancartui4.R;

import java.util.ArrayList;

public class ShareAppAdapter extends BaseAdapter {

	ArrayList<String> appList;
	ArrayList<Integer> appDrawableList;
	Context context;
	
	public ShareAppAdapter(Context context, ArrayList<String> appList, ArrayList<Integer> drawableList) {
		this.appList = appList;
		this.appDrawableList = drawableList;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public class RecordHolder{
		public ImageView shareAppIcon;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordHolder holder;
		if(convertView == null) {
			holder = new RecordHolder();
			// Inflated with no parent, so the layout root's own layout parameters are not applied
			// here.
			convertView = View.inflate(context, R.layout.item_gridview_share, null);
			holder.shareAppIcon = (ImageView) convertView.findViewById(R.id.img_share);
			convertView.setTag(holder);
		}else{
			holder = (RecordHolder)convertView.getTag();
		}

		// The icon is set on every bind, including for recycled cells, by resolving the drawable
		// resource id stored at this position.
		holder.shareAppIcon.setImageDrawable(context.getResources().getDrawable(appDrawableList.get(position)));

		return convertView;
	}
}
