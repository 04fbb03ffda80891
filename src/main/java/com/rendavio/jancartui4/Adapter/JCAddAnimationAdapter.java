package com.rendavio.jancartui4.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;

import java.util.HashSet;
import java.util.Set;

/**
 * Fades in the category rows just inserted into the data adapter when a category expands. Each
 * position given to setAnimatedPosition is animated once, the next time its row is drawn.
 */
public class JCAddAnimationAdapter extends BaseAdapterDecorator {

    private static final long DURATION_MILLIS = 300;

    private final Set<Integer> pendingPositions = new HashSet<Integer>();

    public JCAddAnimationAdapter(BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    /** Positions firstPos to lastPos, both included. */
    public void setAnimatedPosition(int firstPos, int lastPos) {
        // Any positions still pending from an earlier expand are dropped, so only the latest range
        // animates.
        pendingPositions.clear();
        for (int position = firstPos; position <= lastPos; position++) {
            pendingPositions.add(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Stops a fade still running on a recycled view before its alpha is set.
        view.animate().cancel();
        if (pendingPositions.remove(position)) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(DURATION_MILLIS);
        } else {
            // A recycled view may still be at alpha 0 from an animated row.
            view.setAlpha(1f);
        }
        return view;
    }
}
