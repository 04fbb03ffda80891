/*
 * Shows the category tree as a flat list that expands in place. onStart loads the categories once
 * through JCCategoryManager and builds the adapter over the returned list. A tap calls toggle,
 * which inserts or removes a category's children right below it, and a long press opens
 * DemoProductListViewActivity for that category. categoryArray, showCategoryArray and the adapter
 * all refer to the same list, so rows added or removed through the adapter also change what the
 * click handlers read by position.
 */
package com.rendavio.jancartapi.Demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rendavio.jancartapi.Manager.JCCategoryManager;
import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;

public class DemoCategoryListViewActivity extends DemoRootViewActivity{
    private ListView categoryListView;
    private DemoCategoryListViewAdapter categoryAdapter;
    private ArrayList<JCCategory> categoryArray;
    private ArrayList<JCCategory> showCategoryArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_category_list_title);
        setContentView(R.layout.activity_demo_category_list_view);

        categoryListView = (ListView)findViewById(R.id.category_list_view);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position counts displayed rows, which match showCategoryArray because the
                // adapter edits that same list.
                JCCategory category = showCategoryArray.get(position);
                toggle(category, position);
            }
        });

        categoryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                JCCategory category = showCategoryArray.get(position);
                Intent intent = new Intent(DemoCategoryListViewActivity.this, DemoProductListViewActivity.class);
                // Only the category id is passed, under the key CATEGORY_ID.
                intent.putExtra("CATEGORY_ID", category.categoryId);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check means the fetch happens only once, so returning to this screen keeps the
        // loaded list and its expanded rows. If the reply carries an error nothing is stored, and
        // the next onStart tries again.
        if (showCategoryArray == null) {
            JCCategoryManager.getInstance().getCategories(1, null,new JCCategoryManager.JCCategoryManagerListener() {
                @Override
                public void didGetCategories(ArrayList<JCCategory> categories, Error error) {
                    if (error == null) {
                        categoryArray = categories;
                        showCategoryArray = categories;
                        categoryAdapter = new DemoCategoryListViewAdapter(DemoCategoryListViewActivity.this, showCategoryArray);
                        categoryListView.setAdapter(categoryAdapter);
                    }
                }
                @Override
                public void didFailedToConnect(Error error) {

                }
            });
        }
    }

    // Expands or collapses the category's children in the list; expanded children are collapsed first.
    private void toggle(JCCategory category, int position){
        // Expanded children are collapsed first so their own descendants leave the list before
        // they do; removing only the direct children would leave grandchild rows behind. indexOf
        // finds the child's current row for the recursive call.
        for (JCCategory showCategory : category.childrenCategories){
            if (showCategory.isExpand ==true){
                int toggleItemIndex = showCategoryArray.indexOf(showCategory);
                toggle(showCategory, toggleItemIndex);
            }
        }
        // isExpand is the only record of which children are on screen, so it is flipped together
        // with each insert or remove.
        if(category.isExpand == true){
            category.isExpand = false;
            // Children are removed by object, so their row positions need not be known.
            for(int i = 0; i < category.childrenCategories.size(); i++) {
                categoryAdapter.remove((category.childrenCategories).get(i));
            }
        }else{
            category.isExpand = true;
            for (int i = 0; i < category.childrenCategories.size(); i++) {
                // Children go right after the parent in their stored order: a parent at row 3 with
                // two children puts them at rows 4 and 5 and pushes later rows down.
                categoryAdapter.insert((category.childrenCategories).get(i), position + i + 1);
            }
        }
    }
}
