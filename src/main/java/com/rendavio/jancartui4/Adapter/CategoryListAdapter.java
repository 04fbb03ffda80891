package com.rendavio.jancartui4.Adapter;

import android.content.Context;

import com.rendavio.jancartapi.Model.JCCategory;

import java.util.ArrayList;

/**
 * Left-hand list of CategoryFragment (the root's children): the same level-styled category rows
 * as the main category list.
 */
public class CategoryListAdapter extends JCCategoryListAdapter {

    public CategoryListAdapter(Context context, ArrayList<JCCategory> categoryArray) {
        super(context, categoryArray);
    }
}
