/*
 * Fetches the category tree and checks the root's children by name and order, and the product
 * counts at two levels.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;

import com.rendavio.jancartapi.Manager.JCCategoryManager.JCCategoryManagerListener;
import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartapi.ServerCalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JCCategoryManagerTest extends ServerCalls {

    @Test
    public void storeRootHoldsTheActiveMenuCategoriesWithTheirProductCounts() {
        // The first element of the list is the root, whose children are the menu categories.
        ArrayList<JCCategory> result = ok("didGetCategories", call(JCCategoryManagerListener.class, l -> JCCategoryManager.getInstance().getCategories(0, null, l))).arg(0);
        JCCategory root = result.get(0);
        List<String> names = new ArrayList<>();
        for (JCCategory c : root.childrenCategories) names.add(c.name);
        assertEquals(List.of("Fruit", "Vegetables", "Drinks", "Gift sets"), names);

        JCCategory fruit = root.childrenCategories.get(0);
        // The first category counts 15 products and has two subcategories, the second of which
        // holds 5.
        assertEquals(15, fruit.productCount);
        assertEquals(2, fruit.childrenCategories.size());
        assertEquals(5, fruit.childrenCategories.get(1).productCount);
    }
}
