package com.rendavio.jancartui4.View;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager (roadshow_landing's pager).
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The main screen's adapter never removes a page's view, and the pager lays out only the pages
     * in range: a page brought back into range is laid out again, so it shows what it loaded
     * while out of range.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // The new item is made current first, so the layout requested next covers the pages now in
        // range.
        super.setCurrentItem(item, smoothScroll);
        requestLayout();
    }
}
