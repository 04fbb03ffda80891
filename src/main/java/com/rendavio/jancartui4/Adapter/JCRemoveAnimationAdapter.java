package com.rendavio.jancartui4.Adapter;

import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;

/**
 * Animates category rows out when a category collapses: animateDismiss(positions) shrinks the
 * visible rows, then the callback removes the items from the data adapter.
 */
public class JCRemoveAnimationAdapter<T> extends AnimateDismissAdapter {

    /**
     * Adds nothing to AnimateDismissAdapter. The removal itself is done by the callback.
     */
    public JCRemoveAnimationAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
        super(baseAdapter, callback);
    }
}
