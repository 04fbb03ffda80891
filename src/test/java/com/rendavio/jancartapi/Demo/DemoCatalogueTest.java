/*
 * Walks the catalogue screens against the stub server's sample data: it expands and collapses the
 * category tree, opens the products of a category and a product's detail, and checks the data and
 * home rows' toasts.
 */
package com.rendavio.jancartapi.Demo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.jancartapi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DemoCatalogueTest extends DemoScreens {
    @Test
    public void categoryListExpandsAndLongPressOpensItsProducts() {
        Activity categories = open(menu(), 2);
        int list = R.id.category_list_view;
        assertEquals("Root (21)", rowText(categories, list, 0, R.id.name_text_view));
        // Tapping Root expands it in place, giving five rows: Root and its four children.
        tap(categories, list, 0);
        assertEquals("Fruit (15)", rowText(categories, list, 1, R.id.name_text_view));
        assertEquals(5, rowCount(categories, list));
        // Expanding Fruit adds its two children, so the count grows from 5 to 7.
        tap(categories, list, 1);
        assertEquals("Apples and pears (5)", rowText(categories, list, 2, R.id.name_text_view));
        assertEquals(7, rowCount(categories, list));

        ListView listView = (ListView) categories.findViewById(list);
        // ListView has no helper for a long press, so the listener is called directly for row 2,
        // "Apples and pears".
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 2, 2);
        Activity products = follow(categories);
        assertEquals("name: Fuji Apple", rowText(products, R.id.product_list_view, 0, R.id.name_text_view));

        // Tapping Root again collapses the whole tree back to one row.
        tap(categories, list, 0);
        assertEquals(1, rowCount(categories, list));
    }

    @Test
    public void productListRowOpensItsDetail() {
        Activity products = open(menu(), 3);
        assertEquals("name: Fuji Apple", rowText(products, R.id.product_list_view, 0, R.id.name_text_view));
        tap(products, R.id.product_list_view, 1);
        Activity detail = follow(products);
        TextView name = (TextView) detail.findViewById(R.id.name_text_view);
        waitFor(() -> name.getText().length() > 0);
        assertEquals("name: Gala Apple", name.getText().toString());

        Activity sample = open(menu(), 4);
        TextView sku = (TextView) sample.findViewById(R.id.sku_text_view);
        waitFor(() -> sku.getText().length() > 0);
        assertEquals("sku: APL-FUJI", sku.getText().toString());
    }

    @Test
    public void dataRowsAndHomeAnswer() {
        Activity data = open(menu(), 7);
        for (int row = 0; row < 4; row++) {
            assertEquals("OK", toast(data, row));
        }
        // Row 8's screen shows its toast as soon as it opens, so the count is taken before the
        // screen is opened rather than around a row tap.
        int shown = ShadowToast.shownToastCount();
        open(menu(), 8);
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }
}
