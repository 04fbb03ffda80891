// Stands in for com.paging.gridview.PagingBaseAdapter of the PagingGridView library (no known
// Maven coordinates): a BaseAdapter over a list that PagingGridView appends the next page to.
package com.paging.gridview;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class PagingBaseAdapter<T> extends BaseAdapter {

    protected List<T> items;

    public PagingBaseAdapter() {
        this(new ArrayList<T>());
    }

    /** Keeps the caller's list; new pages are added to it. */
    public PagingBaseAdapter(List<T> items) {
        this.items = items;
    }

    public void addMoreItems(List<T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }
}
