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
        pendingPositions.clear();
        for (int position = firstPos; position <= lastPos; position++) {
            pendingPositions.add(position);
        }
    }

    /**
     * A row that JCRemoveAnimationAdapter shrank keeps height 0 and comes back here for reuse, so
     * such a row is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null && convertView.getLayoutParams() != null
                && convertView.getLayoutParams().height == 0) {
            convertView = null;
        }
        View view = super.getView(position, convertView, parent);
        view.animate().cancel();
        if (pendingPositions.remove(position)) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(DURATION_MILLIS);
        } else {
            view.setAlpha(1f);
        }
        return view;
    }
}
