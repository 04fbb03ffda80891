package com.rendavio.jancartui4.View;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the full-screen gallery. A pinch on a zoomable PhotoView page can make ViewPager's
 * touch interception throw "pointerIndex out of range"; that event is dropped instead.
 */
public class FixedBugViewPager extends ViewPager {

    public FixedBugViewPager(Context context) {
        super(context);
    }

    public FixedBugViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only IllegalArgumentException is caught; any other exception from the pager still
        // propagates.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false means the pager does not take the gesture, so the page keeps
            // receiving the touch.
            return false;
        }
    }
}
