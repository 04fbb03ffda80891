/*
 * Robolectric tests that drive the main screen's Category tab against the stub shop server and
 * check the rows the tree list shows as they expand and collapse. Each test starts the app through
 * CatalogueSteps and ends with CatalogueSteps.reset. The openTree helper clicks the tab and waits
 * until the four top rows are laid out. Each tap that changes the tree is followed by settle
 * before rows are read, and product lists a row opens are followed from the main activity.
 */
package com.rendavio.jancartui4.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.ProductListViewActivity;
import com.rendavio.jancartui4.Adapter.JCRemoveAnimationAdapter;
import com.rendavio.jancartui4.Fragment.JCCategoryListViewFragment;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.stubserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The category tree behind the Category tab: active categories, expand and collapse, a leaf's products. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CategoryTreeTest {
    @After
    public void stop() {
        // Runs after each test, whether it passed or failed.
        CatalogueSteps.reset();
    }

    @Test
    public void categoryTabShowsTheActiveTreeExpandsCollapsesAndOpensALeaf() {
        MainFlowActivity main = CatalogueSteps.startApp();
        ListView tree = openTree(main);
        // not shown: the inactive "Winter specials", and "Staff picks" and "Highlights", which are not in the menu
        assertEquals(Arrays.asList("Fruit", "Vegetables", "Drinks", "Gift sets"), ShopScreens.texts(tree));
        // Expand and collapse go through this animating adapter, and each tap below is followed by
        // settle before the rows are read.
        assertTrue(tree.getAdapter() instanceof JCRemoveAnimationAdapter);

        // Expanding Fruit inserts, directly under it, an All Items row with the category's count
        // and one row per child with its own count; the other top rows move down.
        CatalogueSteps.tap(tree, "Fruit");
        CatalogueSteps.settle();
        assertEquals(Arrays.asList("Fruit", "All Items (15)", "Apples and pears (5)", "Citrus (5)", "Vegetables", "Drinks", "Gift sets"), ShopScreens.texts(tree));
        CatalogueSteps.tap(tree, "All Items (15)");
        // All Items opens the product list of Fruit itself, and the total there must match the 15
        // on the row.
        ProductListViewActivity fruit = CatalogueSteps.loaded(ShopScreens.follow(main, ProductListViewActivity.class));
        assertEquals("15", CatalogueSteps.text(fruit, R.id.tv_total));

        // A second tap on an expanded row collapses it, taking away the three inserted rows.
        CatalogueSteps.tap(tree, "Fruit");
        CatalogueSteps.settle();
        assertEquals(Arrays.asList("Fruit", "Vegetables", "Drinks", "Gift sets"), ShopScreens.texts(tree));

        // Fruit is opened again so a child row can be tapped: a leaf opens its own list, titled
        // with its name without the count.
        CatalogueSteps.tap(tree, "Fruit");
        CatalogueSteps.settle();
        CatalogueSteps.tap(tree, "Citrus (5)");
        ProductListViewActivity citrus = CatalogueSteps.loaded(ShopScreens.follow(main, ProductListViewActivity.class));
        assertEquals("Citrus", CatalogueSteps.text(citrus, R.id.actionbar_title));
        // All five citrus products are on the first page, matching the 5 on the row.
        assertEquals(Arrays.asList("Navel Orange", "Lemon", "Yuzu", "Mandarin", "Grapefruit"),
                CatalogueSteps.names((AdapterView<?>) citrus.findViewById(R.id.product_list_view)));
    }

    @Test
    public void collapsingACategoryAlsoRemovesTheRowsOfItsOpenChildren() {
        // Position 0 is Fruit once the tree is open, so the loop below walks the two children
        // shown under it.
        ListView tree = openTree(CatalogueSteps.startApp());
        // a third level under Fruit's children, as a larger shop's tree has
        for (JCCategory child : ((JCCategory) tree.getItemAtPosition(0)).childrenCategories) {
            JCCategory grandchild = new JCCategory();
            grandchild.name = "Organic " + child.name;
            // One level under its parent, with an empty child list, so the grandchild is a leaf.
            grandchild.level = child.level + 1;
            grandchild.childrenCategories = new ArrayList<>();
            child.childrenCategories.add(grandchild);
        }
        // Fruit goes first so its children's rows exist to be tapped; each tap is settled before
        // the next.
        for (String row : new String[] {"Fruit", "Apples and pears (5)", "Citrus (5)"}) {
            CatalogueSteps.tap(tree, row);
            CatalogueSteps.settle();
        }
        // Each opened child gets its own All Items row and then its grandchild, shown with (0) as
        // no products belong to it; these eight rows are the open Fruit branch.
        assertEquals(Arrays.asList("Fruit", "All Items (15)", "Apples and pears (5)", "All Items (5)", "Organic Apples and pears (0)",
                "Citrus (5)", "All Items (5)", "Organic Citrus (0)"), ShopScreens.texts(tree).subList(0, 8));
        // Eleven rows: the eight of the Fruit branch plus Vegetables, Drinks and Gift sets.
        assertEquals(11, tree.getCount());
        // Collapsing Fruit must also remove the rows of both open children, leaving only the four
        // top rows.
        CatalogueSteps.tap(tree, "Fruit");
        CatalogueSteps.settle();
        assertEquals(Arrays.asList("Fruit", "Vegetables", "Drinks", "Gift sets"), ShopScreens.texts(tree));
        assertEquals(4, tree.getCount());
        // Reopened, Fruit shows only its first level: its children come back collapsed.
        CatalogueSteps.tap(tree, "Fruit");
        CatalogueSteps.settle();
        assertEquals(Arrays.asList("Fruit", "All Items (15)", "Apples and pears (5)", "Citrus (5)", "Vegetables", "Drinks", "Gift sets"), ShopScreens.texts(tree));
    }

    @Test
    public void aNetworkAlertShowsOnTheTreesViewEachTimeItIsMadeAgain() {
        MainFlowActivity main = CatalogueSteps.startApp();
        main.findViewById(R.id.tv_p_cat).performClick();
        JCCategoryListViewFragment page = CatalogueSteps.page(main, JCCategoryListViewFragment.class);
        // With the server stopped and the category cache cleared, a new view has to load over the
        // network, and that load fails.
        ShopServer.stop();
        RendavioApplication.categoryCache = null;
        // Two rounds show the alert on each new view, not only the first.
        for (int i = 0; i < 2; i++) {
            // the view is destroyed and made again (as when the page comes back from the back stack), and loads with no network
            main.getSupportFragmentManager().beginTransaction().detach(page).commit();
            main.getSupportFragmentManager().executePendingTransactions();
            main.getSupportFragmentManager().beginTransaction().attach(page).commit();
            main.getSupportFragmentManager().executePendingTransactions();
            // The alert is looked up on the new view each round, as the previous view's alert
            // belongs to a destroyed view.
            View alert = page.getView().findViewById(R.id.alert_view);
            ShopScreens.waitFor(() -> alert.getVisibility() == View.VISIBLE);
            // The alert holds the network message and nothing else.
            assertEquals(Arrays.asList(main.getString(R.string.error_network)), ShopScreens.texts(alert));
        }
    }

    /** The category tab, with the tree's four top categories in. */
    private static ListView openTree(MainFlowActivity main) {
        main.findViewById(R.id.tv_p_cat).performClick();
        ListView tree = (ListView) CatalogueSteps.page(main, JCCategoryListViewFragment.class).getView().findViewById(R.id.category_list_view);
        // Four laid-out children are the four active top categories; the tree is returned only
        // once they are in.
        ShopScreens.waitFor(() -> tree.getChildCount() == 4);
        return tree;
    }
}
