/*
 * Robolectric tests of a category's product list and of the highlight tab's list, run against the
 * stub shop server. Four tests open Fruit, category 5, through the fruit helper, which also sets
 * the main field that open needs for its intents. The grid, label, seekBar and drag helpers reach
 * the paging grid, a cell's special label and the filter dialog's range bar. Sort and filter
 * dialogs are found among the screen's dialogs or by their fragment tags, and each change is
 * followed by a wait for loading before the grid is read. Rotation tests rebuild the activity
 * through an ActivityController to see which dialog comes back.
 */
package com.rendavio.jancartui4.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.paging.gridview.PagingGridView;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.Activity.ProductListViewActivity;
import com.rendavio.jancartui4.Fragment.ProductListViewFragment;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.jancartui4.View.RangeSeekBar;
import com.rendavio.stubserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** A category's product list and the highlight tab: prices, total, paging, sort, filter, a product tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductListTest {
    /**
     * Set by fruit or at the start of a test; open builds its intents from it.
     */
    private MainFlowActivity main;

    @After
    public void stop() {
        CatalogueSteps.reset();
    }

    /**
     * Starts the app and opens Fruit's list, category 5.
     */
    private ProductListViewActivity fruit() {
        main = CatalogueSteps.startApp();
        return CatalogueSteps.category(main, 5, "Fruit");
    }

    /**
     * Null when the cell shows no special label.
     */
    private static Drawable label(View cell) {
        return ((ImageView) cell.findViewById(R.id.img_product_special)).getDrawable();
    }

    /**
     * Takes any root view, so it serves an activity's decor view and a fragment's view alike.
     */
    private static PagingGridView grid(View screen) {
        return (PagingGridView) screen.findViewById(R.id.product_list_view);
    }

    @Test
    public void listShowsPricesAndTotalAndPagesToTheEnd() {
        ProductListViewActivity list = fruit();
        PagingGridView grid = grid(list.getWindow().getDecorView());
        assertEquals("15", CatalogueSteps.text(list, R.id.tv_total));
        // The first page holds 10 of the 15, so more are expected.
        assertEquals(10, grid.getAdapter().getCount());
        assertTrue(grid.hasMoreItems());
        // First cell texts in order: brand, name, label, special and regular price; a cell without
        // a special price shows only its price.
        assertEquals(Arrays.asList("Aomori Farms", "Fuji Apple", "Special price", "HKD12.00", "HKD15.00"), ShopScreens.texts(grid.getChildAt(0)));
        assertEquals(Arrays.asList("Gala Apple", "HKD13.00"), ShopScreens.texts(grid.getChildAt(1)));
        assertNotNull(label(grid.getChildAt(0))); // new and on sale
        assertNull(label(grid.getChildAt(1)));

        // Scrolling to position 9, the last of the first 10, brings in the next page of 5.
        grid.smoothScrollToPosition(9);
        ShopScreens.waitFor(() -> grid.getAdapter().getCount() == 15);
        assertFalse(grid.hasMoreItems()); // the second page was short: the end
        // Scrolling to the end again loads nothing more: the count stays 15, with Cherry last.
        grid.smoothScrollToPosition(14);
        CatalogueSteps.settle();
        assertEquals(15, grid.getAdapter().getCount());
        assertEquals("Cherry", CatalogueSteps.names(grid).get(14));

        // Tapping a cell by its name opens that product's page.
        CatalogueSteps.tap(grid, "Cherry");
        ProductDetailActivity cherry = ShopScreens.follow(list, ProductDetailActivity.class);
        ShopScreens.waitFor(() -> CatalogueSteps.text(cherry, R.id.name_text_view).equals("Cherry"));

        // sorted after the end, the list pages again
        list.findViewById(R.id.lo_sort).performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(list).isEmpty());
        // Sorting starts paging over: the list reloads with the first 10, and scrolling brings it
        // to 15 again.
        ShopScreens.dialogs(list).get(0).getDialog().findViewById(R.id.btn_price_asc).performClick();
        CatalogueSteps.loaded(list);
        assertEquals(10, grid.getAdapter().getCount());
        grid.smoothScrollToPosition(9);
        ShopScreens.waitFor(() -> grid.getAdapter().getCount() == 15);
    }

    @Test
    public void sortDialogReloadsInTheOrderTheServerSorts() {
        ProductListViewActivity list = fruit();
        CatalogueSteps.search(list, ""); // an empty search leaves the category's list as it is
        // Each button pairs with the first two names expected in that order; position comes last
        // and matches the category's own first page.
        int[] buttons = {R.id.btn_name_asc, R.id.btn_name_desc, R.id.btn_price_asc, R.id.btn_price_desc, R.id.btn_position};
        // Example: price ascending starts with Banana and Kiwi, price descending with Cherry and
        // Strawberry.
        String[][] first = {{"Banana", "Bosc Pear"}, {"Yuzu", "Strawberry"}, {"Banana", "Kiwi"}, {"Cherry", "Strawberry"}, {"Fuji Apple", "Gala Apple"}};
        for (int i = 0; i < buttons.length; i++) {
            // The dialog is opened anew for each button.
            list.findViewById(R.id.lo_sort).performClick();
            ShopScreens.waitFor(() -> !ShopScreens.dialogs(list).isEmpty());
            ShopScreens.dialogs(list).get(0).getDialog().findViewById(buttons[i]).performClick();
            CatalogueSteps.loaded(list);
            assertEquals(Arrays.asList(first[i]), CatalogueSteps.names(grid(list.getWindow().getDecorView())).subList(0, 2));
        }
        // After the last pick, the sort label reads the position text.
        assertEquals(list.getString(R.string.sort_text_position), CatalogueSteps.text(list, R.id.tv_sort));
    }

    @Test
    public void filterDialogSendsPriceRangeAndOptionAndResetClearsThem() {
        ProductListViewActivity list = fruit();
        list.findViewById(R.id.lo_filter).performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(list).isEmpty());
        View dialog = ShopScreens.dialogs(list).get(0).getView();
        ExpandableListView groups = (ExpandableListView) dialog.findViewById(R.id.listview_filter);
        // Both groups are expanded so their rows can be read: Origin's four countries, and Price
        // with its From and To of 0 and 100.
        groups.expandGroup(0);
        groups.expandGroup(1);
        CatalogueSteps.settle();
        assertEquals(Arrays.asList("Origin", "Japan", "Korea", "Australia", "New Zealand", "Price", "From", "0", "To", "100"), ShopScreens.texts(groups));
        CatalogueSteps.tap(groups, "Japan");
        // The range bar is searched for inside the expanded Price group.
        RangeSeekBar<?> price = seekBar(groups);
        drag(price, price.getWidth() - 24, price.getWidth() * 0.3f); // the upper thumb down to about 28
        assertTrue(ShopScreens.texts(groups).contains("28"));
        // Applying reloads the list with both the origin and the price bound.
        dialog.findViewById(R.id.btn_use).performClick();
        CatalogueSteps.loaded(list);
        // Japan: Fuji Apple 12.00, Yuzu 35.00, Strawberry 39.00
        assertEquals(Arrays.asList("Fuji Apple"), CatalogueSteps.names(grid(list.getWindow().getDecorView())));
        // The total follows the filtered list: one product.
        assertEquals("1", CatalogueSteps.text(list, R.id.tv_total));

        // The reopened dialog's Reset clears origin and price, and applying brings back all 15.
        list.findViewById(R.id.lo_filter).performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(list).isEmpty());
        View again = ShopScreens.dialogs(list).get(0).getView();
        again.findViewById(R.id.btn_reset).performClick();
        again.findViewById(R.id.btn_use).performClick();
        CatalogueSteps.loaded(list);
        assertEquals("15", CatalogueSteps.text(list, R.id.tv_total));
    }

    @Test
    public void aPriceRangeDraggedShutOpensAgainAtTheFullRange() {
        ProductListViewActivity list = fruit();
        list.findViewById(R.id.lo_filter).performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(list).isEmpty());
        ExpandableListView groups = (ExpandableListView) ShopScreens.dialogs(list).get(0).getView().findViewById(R.id.listview_filter);
        groups.expandGroup(1);
        CatalogueSteps.settle();
        RangeSeekBar<?> price = seekBar(groups);
        drag(price, price.getWidth() - 24, 0); // the upper thumb onto the lower: 0 to 0, taken as no range
        // Collapsing and expanding Price again rebuilds its bar; the shut 0 to 0 range comes back
        // as the full 0 to 100.
        groups.collapseGroup(1);
        groups.expandGroup(1);
        CatalogueSteps.settle();
        assertEquals(Arrays.asList("Origin", "Price", "From", "0", "To", "100"), ShopScreens.texts(groups));
        RangeSeekBar<?> again = seekBar(groups);
        drag(again, again.getWidth() - 24, again.getWidth() * 0.3f); // the upper thumb is back at the end
        // The same drag as in the filter test reaches 28 again, which shows the upper thumb
        // started at 100.
        assertTrue(ShopScreens.texts(groups).contains("28"));
    }

    @Test
    public void aRotationClosesTheFilterDialogAndKeepsTheSortOne() {
        main = CatalogueSteps.startApp();
        // Built as its own activity through a controller so recreate can rebuild it; the category
        // id and name go in as extras.
        ActivityController<ProductListViewActivity> screen = Robolectric.buildActivity(ProductListViewActivity.class,
                new Intent(main, ProductListViewActivity.class).putExtra("categoryid", 5).putExtra("categoryname", "Fruit")).setup();
        // The filter dialog is opened once the first page is in.
        CatalogueSteps.loaded(screen.get()).findViewById(R.id.lo_filter).performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(screen.get()).isEmpty());
        screen.recreate(); // restored without its filters and listener, it closes
        CatalogueSteps.loaded(screen.get());
        assertEquals(Arrays.asList(), ShopScreens.dialogs(screen.get()));
        screen.get().findViewById(R.id.lo_sort).performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(screen.get()).isEmpty());
        screen.recreate(); // the sort dialog needs nothing it can lose: it comes back and sorts
        CatalogueSteps.loaded(screen.get());
        // The sort dialog came back with the rebuilt activity, and price ascending puts Banana and
        // Kiwi first, as in the sort test.
        ShopScreens.dialogs(screen.get()).get(0).getDialog().findViewById(R.id.btn_price_asc).performClick();
        CatalogueSteps.loaded(screen.get());
        assertEquals(Arrays.asList("Banana", "Kiwi"), CatalogueSteps.names(grid(screen.get().getWindow().getDecorView())).subList(0, 2));
    }

    @Test
    public void filterTappedBeforeTheFirstPageOffersTheFiltersOnceTheyArrive() {
        main = CatalogueSteps.startApp();
        // the highlight list as the main screen makes it, its filter tapped before its first page is in
        ProductListViewFragment page = new ProductListViewFragment();
        // Only the category id is set; no name goes in.
        Bundle arguments = new Bundle();
        arguments.putInt("categoryid", 2);
        page.setArguments(arguments);
        // Added over the main screen's content and run at once, so the view exists for the tap
        // that follows.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        // The tap comes before the first page has loaded.
        page.getView().findViewById(R.id.lo_filter).performClick();
        // Waits for both the grid's adapter and the dialog's view; the dialog has no groups, as
        // none had arrived when it opened.
        ShopScreens.waitFor(() -> grid(page.getView()).getAdapter() != null && filterGroups(page) != null);
        assertEquals(0, filterGroups(page).getExpandableListAdapter().getGroupCount());

        ((DialogFragment) page.getChildFragmentManager().findFragmentByTag("FilterDialog")).getView().findViewById(R.id.btn_back).performClick();
        // Closed through its back button; the helper returns null once the dialog or its view is
        // gone.
        ShopScreens.waitFor(() -> filterGroups(page) == null);
        page.getView().findViewById(R.id.lo_filter).performClick();
        ShopScreens.waitFor(() -> filterGroups(page) != null);
        // Opened after the load, the dialog offers the Origin and Price groups.
        assertEquals(Arrays.asList("Origin", "Price"), ShopScreens.texts(filterGroups(page)));
    }

    private static ExpandableListView filterGroups(ProductListViewFragment page) {
        // Looked up by tag in the fragment's child manager; null if it is not added or has no view
        // yet.
        DialogFragment dialog = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("FilterDialog");
        return dialog == null || dialog.getView() == null ? null : (ExpandableListView) dialog.getView().findViewById(R.id.listview_filter);
    }

    @Test
    public void afterAFailedLoadASearchOrSortLoadsAndTheFiltersShow() {
        main = CatalogueSteps.startApp();
        // Category 999 is one the server refuses, which shows the unknown error.
        ProductListViewActivity gone = open(999, "Gone"); // no such category: the server refuses
        ShopScreens.waitFor(() -> CatalogueSteps.dialogTexts(gone).contains(gone.getString(R.string.error_unknown)));
        // A search for Apple still loads into the list after the failed category load.
        CatalogueSteps.search(gone, "Apple");
        CatalogueSteps.loaded(gone);
        assertEquals(Arrays.asList("Fuji Apple", "Gala Apple", "Granny Smith Apple"), CatalogueSteps.names(grid(gone.getWindow().getDecorView())));

        ShopServer.stop(); // the first load fails, the filter button is tapped, then a sort loads
        ProductListViewActivity list = open(5, "Fruit");
        ShopScreens.waitFor(() -> CatalogueSteps.dialogTexts(list).contains(list.getString(R.string.error_network)));
        // The filter dialog opened after the failed load is dismissed unused.
        list.findViewById(R.id.lo_filter).performClick();
        ShopScreens.waitFor(() -> true);
        ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("FilterDialog")).dismiss();
        // With the server back, a sort by position loads the list.
        ShopServer.start();
        list.findViewById(R.id.lo_sort).performClick();
        ShopScreens.waitFor(() -> true);
        ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("SortingDialog")).getDialog().findViewById(R.id.btn_position).performClick();
        CatalogueSteps.loaded(list);
        // Opened again, the filter dialog now shows its groups, though it was first opened before
        // any filters had arrived.
        list.findViewById(R.id.lo_filter).performClick();
        ShopScreens.waitFor(() -> true);
        View filters = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("FilterDialog")).getView();
        assertEquals(Arrays.asList("Origin", "Price"), ShopScreens.texts(filters.findViewById(R.id.listview_filter)));
    }

    private ProductListViewActivity open(int categoryId, String name) {
        // Uses the main field, so main must be set first.
        Intent intent = new Intent(main, ProductListViewActivity.class).putExtra("categoryid", categoryId).putExtra("categoryname", name);
        return Robolectric.buildActivity(ProductListViewActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search for the first RangeSeekBar in a view tree, returning null if there is
     * none.
     */
    private static RangeSeekBar<?> seekBar(View view) {
        if (view instanceof RangeSeekBar) {
            return (RangeSeekBar<?>) view;
        }
        // The ViewGroup check comes first in the loop condition, so a plain view ends the loop
        // before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RangeSeekBar<?> found = seekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Press at fromX, one move to toX, then release at toX, all at half the bar's height with 10
     * ms between events.
     */
    private static void drag(View bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        ShopScreens.waitFor(() -> true);
    }

    @Test
    public void highlightTabListsItsCategorySortsAndOpensAProduct() {
        main = CatalogueSteps.startApp();
        // The highlight tab shows a ProductListViewFragment inside the main screen.
        main.findViewById(R.id.tv_p_highlight).performClick();
        ProductListViewFragment page = CatalogueSteps.page(main, ProductListViewFragment.class);
        PagingGridView grid = grid(page.getView());
        // Waits for the grid's adapter and for loading to end before reading the six products.
        ShopScreens.waitFor(() -> grid.getAdapter() != null && !ShopScreens.loading(main));
        assertEquals(Arrays.asList("Fuji Apple", "Strawberry", "Cherry", "Vegetable Box", "Organic Juice", "Fruit Hamper"), CatalogueSteps.names(grid));
        assertEquals("6", ((TextView) page.getView().findViewById(R.id.tv_total)).getText().toString());

        page.getView().findViewById(R.id.lo_sort).performClick();
        ShopScreens.waitFor(() -> true);
        // The fragment's sort dialog is found in its child manager by tag.
        DialogFragment sort = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("SortingDialog");
        sort.getDialog().findViewById(R.id.btn_price_asc).performClick();
        // Waits until the reload puts Vegetable Box first, the cheapest of the six.
        ShopScreens.waitFor(() -> !ShopScreens.loading(main) && CatalogueSteps.names(grid).get(0).equals("Vegetable Box"));
        assertEquals(Arrays.asList("Vegetable Box", "Fuji Apple", "Organic Juice", "Strawberry", "Fruit Hamper", "Cherry"), CatalogueSteps.names(grid));

        // Settle before tapping so the re-sorted cells are laid out.
        CatalogueSteps.settle();
        CatalogueSteps.tap(grid, "Strawberry");
        ProductDetailActivity strawberry = ShopScreens.follow(main, ProductDetailActivity.class);
        ShopScreens.waitFor(() -> CatalogueSteps.text(strawberry, R.id.name_text_view).equals("Strawberry"));
    }
}
