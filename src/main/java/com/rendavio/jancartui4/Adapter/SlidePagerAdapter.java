/*
 * Builds pager pages from a list of image paths, each appended to the API_DOMAIN_DASH config value
 * and loaded through Universal Image Loader. The hosting context decides what a page looks like:
 * on product or news detail screens it is a plain ImageView that opens the fullscreen gallery on
 * tap, passing the tapped index and the whole path list, while inside the fullscreen gallery it is
 * a zoomable PhotoView. Each page view is added to the container when created, removed when
 * destroyed, and serves as its own key object.
 */
package com.rendavio.jancartui4.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartui4.Activity.FullscreenGalleryActivity;
import com.rendavio.jancartui4.Activity.NewsDetailActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class SlidePagerAdapter extends PagerAdapter {

	/**
	 * Used both to inflate pages and, through its activity class, to pick the layout and tap
	 * behaviour; it is also cast to Activity for the transition animation.
	 */
	Context context;
	PhotoViewAttacher mAttacher;

	public SlidePagerAdapter(Context context, ArrayList<String> imageArray) {
		this.context = context;
		this.images_url = imageArray;
	}

	/**
	 * Paths relative to the API domain, one page per entry; this same list object is handed to the
	 * gallery intent on tap.
	 */
	ArrayList<String> images_url;

	@Override
	public int getCount() {
		return images_url.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Pages are inflated with a null root, so layout parameters on the XML root are not
		// applied until the container adds the view.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = null;
		if (context instanceof ProductDetailActivity
				|| context instanceof NewsDetailActivity) {

			layout = inflater.inflate(R.layout.adapter_view_product_detail_gallery, null);
			ImageView imageView = (ImageView) layout.findViewById(R.id.image_view);

			// Placeholder entry stored as the drawable's resource id
			if (images_url.get(position).equals("2130837797")) {
				imageView.setImageResource(R.drawable.no_image_rectangle);
			}

			// Null or empty entries skip the network load and keep the layout's default image or
			// the placeholder set just above.
			if (images_url.get(position) != null && !images_url.get(position).isEmpty())
				ImageLoader.getInstance().displayImage(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + images_url.get(position),
						imageView);
		}
		else if (context instanceof FullscreenGalleryActivity) {

			layout = inflater.inflate(R.layout.adapter_view_fullscreen_gallery, null);
			PhotoView photoView = (PhotoView) layout.findViewById(R.id.image_view);
			// Here the path is appended as is, with no empty check.
			ImageLoader.getInstance().displayImage(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + images_url.get(position), photoView);
		}

		// position is final so each page's listener keeps its own index.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof ProductDetailActivity
						|| context instanceof NewsDetailActivity) {
					Intent galleryActivity = new Intent(context, FullscreenGalleryActivity.class);
					// The extras carry the tapped index and the full path list, letting the
					// gallery open on the same image.
					galleryActivity.putExtra("selected_index", position);
					galleryActivity.putStringArrayListExtra("images_url", images_url);
					context.startActivity(galleryActivity);
					((Activity)context).overridePendingTransition(R.anim.animation_zoom_in, 0);

				}else if(context instanceof FullscreenGalleryActivity){
				}
			}
		});

		// PagerAdapter expects instantiateItem to attach the page; destroyItem detaches it again.
		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
