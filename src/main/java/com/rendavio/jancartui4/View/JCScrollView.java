/*
 * Passes each of the three standard view constructors straight to ScrollView and adds no behaviour
 * of its own, so layouts can inflate it with or without a style.
 */
package com.rendavio.jancartui4.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The product detail screen's scroll view.
 */
public class JCScrollView extends ScrollView {

    public JCScrollView(Context context) {
        super(context);
    }

    public JCScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JCScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
