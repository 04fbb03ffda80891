/*
 * Drives the search bar of a started app. An empty keyword on the main screen starts nothing, and
 * a real keyword opens the product list with the matches. Further searches on that list reload its
 * grid in place, while a keyword searched from the main screen opens a new list. The test checks
 * the title, the echoed keyword and the hidden filter row, the no-result message, and that a
 * keyword holding '+' and '%' comes back unchanged.
 */
package com.rendavio.jancartui4.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;

import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.ProductListViewActivity;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** The search bars of the main screen and of the product list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {
    @After
    public void stop() {
        // Runs after every test in this class, so whatever state CatalogueSteps keeps is cleared
        // before the next test.
        CatalogueSteps.reset();
    }

    @Test
    public void searchBarsSendTheKeywordAndShowTheMatchesOrNoResult() {
        MainFlowActivity main = CatalogueSteps.startApp();
        CatalogueSteps.search(main, "");
        // getNextStartedActivity is null when nothing was started, so an empty keyword on the main
        // screen opens no list.
        assertNull(shadowOf(main).getNextStartedActivity());

        // the server finds 柚子 in Yuzu's description only if the keyword reaches it encoded once
        CatalogueSteps.search(main, "柚子");
        ProductListViewActivity found = CatalogueSteps.loaded(ShopScreens.follow(main, ProductListViewActivity.class));
        AdapterView<?> grid = (AdapterView<?>) found.findViewById(R.id.product_list_view);
        assertEquals(Collections.singletonList("Yuzu"), CatalogueSteps.names(grid));
        assertEquals(found.getString(R.string.search_result_title), CatalogueSteps.text(found, R.id.actionbar_title));
        assertEquals("柚子", CatalogueSteps.text(found, R.id.ed_search));
        assertEquals(View.GONE, found.findViewById(R.id.lo_filter).getVisibility());

        CatalogueSteps.search(found, "Apple");
        // This search stays on the same list screen and reloads the same grid, so waiting on found
        // is enough and the grid fetched earlier stays valid.
        CatalogueSteps.loaded(found);
        assertEquals(Arrays.asList("Fuji Apple", "Gala Apple", "Granny Smith Apple"), CatalogueSteps.names(grid));
        CatalogueSteps.search(found, "");
        // An empty keyword on the list screen starts no load and leaves the three apples in the
        // grid.
        assertTrue(!ShopScreens.loading(found) && CatalogueSteps.names(grid).size() == 3);

        CatalogueSteps.search(found, "durian");
        CatalogueSteps.loaded(found);
        assertEquals(Collections.emptyList(), CatalogueSteps.names(grid));
        // No match empties the grid and shows the no-result text in a dialog on the same screen.
        assertTrue(CatalogueSteps.dialogTexts(found).contains(found.getString(R.string.product_list_no_result)));

        // a keyword with a plus and a percent sign is shown as typed
        CatalogueSteps.search(main, "C++ 100%");
        // The search is made from the main screen again, so a new list screen is followed rather
        // than the earlier one.
        ProductListViewActivity odd = CatalogueSteps.loaded(ShopScreens.follow(main, ProductListViewActivity.class));
        assertEquals("C++ 100%", CatalogueSteps.text(odd, R.id.ed_search));
    }
}
