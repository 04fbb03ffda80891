/*
 * Binds a flat list of JCCategory items to rows styled by their depth. getView maps each
 * category's level to one of three cell types and inflates the matching layout unless a recycled
 * row of that same type is offered. It applies the fixed colours once through setupStyle and fills
 * the per-item content through setupView on every call. The type kept in each row's ViewHolder tag
 * decides whether a recycled row can be reused.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartui4.R;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

public class JCCategoryListAdapter extends ArrayAdapter<JCCategory> {

	/**
	 * Left indent in pixels per level for third-level rows, since setPadding takes pixels.
	 */
	private final int PADDING = 10;
	private Context context;

	public JCCategoryListAdapter(Context context, ArrayList<JCCategory> categoryArray) {
		super(categoryArray);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		JCCategory category = getItem(position);

		// manually check if the recycled cell has the wrong type and rebuild it then
		if (convertView == null || (convertView != null && ((ViewHolder) convertView.getTag()).type != JCCategoryCellType.getType(category.level))) {
			viewHolder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Levels 0 to 2 use the first-level layout, the only one whose image view is looked
			// up; 3 uses the second-level layout and any other value the third-level one. This
			// switch must match JCCategoryCellType.getType, or the stored type would disagree with
			// the inflated layout.
			switch (category.level) {
				case 0:
				case 1:
				case 2:
					convertView = inflater.inflate(R.layout.adapter_view_category_first_level, parent, false);
					viewHolder.categoryImageView = (ImageView) convertView.findViewById(R.id.category_image_view);
					break;
				case 3:
					convertView = inflater.inflate(R.layout.adapter_view_category_second_level, parent, false);
					break;
				default:
					convertView = inflater.inflate(R.layout.adapter_view_category_third_level, parent, false);
					break;
			}

			viewHolder.backgroundView = (LinearLayout) convertView.findViewById(R.id.background_view);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.title_text_view);
			viewHolder.arrowImageView = (ImageView) convertView.findViewById(R.id.arrow_image_view);
			// The stored type is what the recycle check above compares against on later calls.
			viewHolder.type = JCCategoryCellType.getType(category.level);

			convertView.setTag(viewHolder);
			// Colours depend only on the type, which is fixed for a row view, so they are set once
			// here and not on each bind.
			setupStyle(viewHolder); // init vh: style properties
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		setupView(viewHolder, category);
		
		return convertView;
	}
	
	protected void setupView(ViewHolder viewHolder, JCCategory category) {
		switch (viewHolder.type) {
			case kCategoryCellType_FirstLevel:
		        viewHolder.titleView.setText(category.name);
				if (category.imageUrl!=null && category.imageUrl.length()>0) {
					// The address is the API_DOMAIN_DASH config value with imageUrl appended
					// directly. A missing or empty imageUrl sets the placeholder instead, so a
					// recycled row does not keep the previous category's picture.
					Glide.with(context).load(new StringBuilder(String.valueOf(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH"))).append(category.imageUrl).toString())
							.into(viewHolder.categoryImageView);
				}
				else {
					viewHolder.categoryImageView.setImageResource(R.drawable.no_image_rectangle);
				}
				break;
			case kCategoryCellType_SecondLevel:
				viewHolder.titleView.setText(String.format("%s (%d)", category.name, category.productCount));
				break;
			default:
				viewHolder.titleView.setText(String.format("%s (%d)", category.name, category.productCount));
				// Indent grows with depth: level 4 gets 40 px and level 6 gets 60 px of left
				// padding.
				viewHolder.titleView.setPadding(category.level*PADDING, 0, 0, 0);
				break;
		}

		// Show the arrow only for expandable categories
		if (!category.isClone && category.childrenCategories.size()>0)
			viewHolder.arrowImageView.setVisibility(View.VISIBLE);
		else
			viewHolder.arrowImageView.setVisibility(View.GONE);

		// Runs after the type-specific text, so a clone row always shows the All Items label with
		// its product count instead of its name.
		if (category.isClone) {
			viewHolder.titleView.setText(String.format("All Items (%d)", category.productCount));
		}

		// Expanded rows turn the arrow to 180 degrees and collapsed ones back to 0, which also
		// resets rows recycled from the other state. The current rotation is checked first, so it
		// is only set when it differs.
		if(category.isExpand && ViewHelper.getRotation(viewHolder.arrowImageView)!=180) {
			ViewHelper.setRotation(viewHolder.arrowImageView, 180);
		}
		else if (!category.isExpand && ViewHelper.getRotation(viewHolder.arrowImageView) != 0) {
			ViewHelper.setRotation(viewHolder.arrowImageView, 0);
		}
	}

	protected void setupStyle(ViewHolder viewHolder) {
		switch(viewHolder.type) {
			case kCategoryCellType_FirstLevel:
				viewHolder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.rendavio_button_green));
				viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.white));
				break;
			case kCategoryCellType_SecondLevel:
				viewHolder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.white));
				viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.rendavio_button_green));
				break;
			case kCategoryCellType_ThirdLevel:
				viewHolder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.white));
				viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.rendavio_button_green));
				break;
			default:
				break;
		}
	}

	public static enum JCCategoryCellType {
		kCategoryCellType_FirstLevel,
		kCategoryCellType_SecondLevel,
		kCategoryCellType_ThirdLevel,
		kCategoryCellType_ViewAll,
		;

		public static JCCategoryCellType getType(int level) {
			JCCategoryCellType type;
			switch (level) {
				case 0:
				case 1:
				case 2:
					type = kCategoryCellType_FirstLevel;
					break;
				case 3:
					type = kCategoryCellType_SecondLevel;
					break;
				default:
					type = kCategoryCellType_ThirdLevel;
					break;
			}
			return type;
		}
	}

	/**
	 * categoryImageView is only filled for first-level rows, so only the first-level branch of
	 * setupView may use it.
	 */
	private static class ViewHolder {
		// Common properties
		public LinearLayout backgroundView;
		public TextView titleView;
		public ImageView arrowImageView;
		public JCCategoryCellType type;
		// Special property
		public ImageView categoryImageView;
	}
}
