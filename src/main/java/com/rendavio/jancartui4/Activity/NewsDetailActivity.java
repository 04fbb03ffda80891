/*
 * Shows one news article passed in through the launching intent's extras and lets the user share
 * it. onCreate inflates the layout and prepares the action bar, then hands the extras to
 * setupViewForOnce. That method fills the title, name, date and body views and the one-image
 * pager. The share button opens a full-page dialog with the article text and an image address
 * built from the configured API domain plus the stored path.
 */
package com.rendavio.jancartui4.Activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartui4.Adapter.SlidePagerAdapter;
import com.rendavio.jancartui4.Fragment.Dialog.SharePopUpDialog;
import com.rendavio.jancartui4.Fragment.NewsFragment;
import com.rendavio.jancartui4.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class NewsDetailActivity extends ActionBarRootActivity {
	
	/**
	 * Built in setupViewForOnce; its fields stay null until that call has looked up the views.
	 */
	protected ViewHolder viewHolder;
    /**
     * Rough scale factor from screen width, in pixels divided by 480 with integer division, used
     * to size the page indicator background.
     */
    private int scr_width;
    public class ViewHolder {
		public ViewPager photoView;
		public TextView tv_name;
		public TextView tv_date;
		public TextView tv_detail;
		public ImageView btn_share;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // Runs before setupViewForOnce because that method writes the category into
        // mTitleTextView.
        setupActionBar();
        
        // The launching intent must carry extras, because setupViewForOnce reads from the bundle
        // without a null check.
        Bundle dataBundle = this.getIntent().getExtras();
        setupViewForOnce(dataBundle);
    }
	
	protected void setupActionBar(){
		// Assigned before the base setup runs so that it refers to this screen.
		currentActivity = this;
		super.setupActionBar();
	}
	
    protected void setupViewForOnce(Bundle bundle) {
		
		viewHolder = new ViewHolder();
	    final String content = bundle.getString(NewsFragment.detail);
	    // Example: domain D and path p.jpg give D/p.jpg; this full form is only used for sharing.
	    final String imageUrl = JCAPIHelper.getInstance().getConfig("API_DOMAIN")+ "/"+bundle.getString(NewsFragment.imageurl);	    
	    
		viewHolder.photoView = (ViewPager)findViewById(R.id.photo_view);			
		viewHolder.tv_name = (TextView)findViewById(R.id.tv_name);
		viewHolder.tv_date = (TextView)findViewById(R.id.tv_date);
		viewHolder.tv_detail = (TextView)findViewById(R.id.tv_detail);
		viewHolder.btn_share = (ImageView)findViewById(R.id.btn_share);
		
		// The pager's adapter adds the domain itself, so it gets the stored path.
		setupPhotoView(bundle.getString(NewsFragment.imageurl));
		mTitleTextView.setText(bundle.getString(NewsFragment.cat));
		viewHolder.tv_name.setText(bundle.getString(NewsFragment.name));
		viewHolder.tv_date.setText(bundle.getString(NewsFragment.date));
		viewHolder.tv_detail.setText(content);
				
		
		viewHolder.btn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// content and imageUrl are final locals captured during setup, so the dialog
				// always shares the values from the original extras.
				SharePopUpDialog sharePopUpDialog = new SharePopUpDialog(content, imageUrl, NewsDetailActivity.this);
				sharePopUpDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.fullpagedialog);
				sharePopUpDialog.show(getSupportFragmentManager(), "SharePopUpDialog");
				
			}
		});
		
	}
    
    @Override
	protected void onResume() {
		super.onResume();
	}
    
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    protected void setupPhotoView(String url){
		
		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        scr_width = size.x;
        // Integer division: a 1080-pixel-wide screen gives 2, while any width under 480 pixels
        // gives 0, which makes the sizes computed below zero.
        scr_width = scr_width/480;
		
        // The pager only gets an adapter when the image path is non-empty. Otherwise it is left
        // with no adapter at all.
        if(url != null && !url.isEmpty()){
        	ArrayList<String> images_url = new ArrayList<String>();
        	images_url.add(url);
        	SlidePagerAdapter photoAdapter = new SlidePagerAdapter(this, images_url);
        	viewHolder.photoView.setAdapter(photoAdapter);
        	
        	// The indicator and its background are only configured when there is more than one
        	// image.
        	if (images_url.size() > 1) {
        		View bg_indicator = findViewById(R.id.bg_indicator);
        		CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
        		circleIndicator.setViewPager(viewHolder.photoView);
        		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        		// Background width grows by 30 scaled units per image, e.g. 3 images at scale 2
        		// give 180 pixels. The negative margins stretch it past the indicator on the left,
        		// top and bottom.
        		params.width = images_url.size() * 30 * scr_width;
        		params.setMargins(-15 * scr_width, -5 * scr_width, 0, -5 * scr_width);
        		params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pager_indicator);
        		params.addRule(RelativeLayout.ALIGN_TOP, R.id.pager_indicator);
        		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        		bg_indicator.setLayoutParams(params);
        	}
        }
		
	}

}
