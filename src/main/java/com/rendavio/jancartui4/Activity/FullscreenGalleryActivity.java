/*
 * Shows the image URLs from the launching intent full screen in a swipeable pager, opening at the
 * given index, with a dot indicator only for more than one image.
 */
package com.rendavio.jancartui4.Activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.rendavio.jancartui4.Adapter.SlidePagerAdapter;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.View.FixedBugViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class FullscreenGalleryActivity extends ActionBarRootActivity{

    int index;
    boolean certView;
    ArrayList<String> images_url = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // getExtras returns null for an intent without extras, so callers must pass images_url;
        // selected_index falls back to 0.
        Bundle extras = getIntent().getExtras();
        images_url = extras.getStringArrayList("images_url");
        index = extras.getInt("selected_index", 0);
        certView = extras.getBoolean("certView", false);

        setContentView(R.layout.activity_fullscreen_viewpager);

        setupGalleryView();
    }

    private void setupGalleryView() {

        FixedBugViewPager viewPager = (FixedBugViewPager) findViewById(R.id.full_viewpager);
        SlidePagerAdapter adapter = new SlidePagerAdapter(this, images_url);
        viewPager.setAdapter(adapter);

        if(images_url.size()>1){
            CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
            circleIndicator.setViewPager(viewPager);
        }
        // Set after the adapter is attached, so the pager has pages to move to.
        viewPager.setCurrentItem(index);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow the menu key
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true marks the key as handled, so the default menu handling never runs.
            return true;
        }

        return super.onKeyDown(keyCode, event);  // delegate to super class
    }
}
