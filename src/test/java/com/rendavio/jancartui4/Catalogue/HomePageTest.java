/*
 * Robolectric test of the home page against the stub shop server, run with native graphics and
 * comparing a slide's bitmap with the expected picture. It reads the pull-to-refresh grid of
 * HomeFragment and taps its two cells to reach a product page and a category list. It then uses
 * pullDown to refresh once with the server up and once with it stopped.
 * RendavioApplication.homeCache is read before and after a pull to tell a new load from the old
 * one.
 */
package com.rendavio.jancartui4.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Model.JCHome;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.Activity.ProductListViewActivity;
import com.rendavio.jancartui4.Fragment.HomeFragment;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.stubserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The home page: the server's sliders with their pictures, what a tap opens, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomePageTest {
    @After
    public void stop() {
        CatalogueSteps.reset();
    }

    @Test
    public void homeShowsTheSlidersOpensWhatTheyLinkToAndReloadsOnPull() {
        MainFlowActivity main = CatalogueSteps.startApp();
        PullToRefreshGridView pull = (PullToRefreshGridView) CatalogueSteps.page(main, HomeFragment.class).getView().findViewById(R.id.home_list_view);
        GridView grid = pull.getRefreshableView();
        // Two cells: a product slide and a category slide, the second carrying a title and a
        // subtitle.
        ShopScreens.waitFor(() -> grid.getChildCount() == 2);
        assertEquals(Arrays.asList("Fuji Apple", "Fruit week", "Fresh fruit every day"), ShopScreens.texts(grid));
        // The picture's address is the API's dashboard domain from the config plus the slide's
        // media path; the bitmap shown must match what CatalogueSteps.picture gives for it.
        String picture = JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + "media/slider/fruit.jpg";
        ImageView slide = (ImageView) grid.getChildAt(1).findViewById(R.id.img_slide);
        // The image arrives asynchronously, so the check waits until the ImageView holds a bitmap
        // drawable.
        ShopScreens.waitFor(() -> slide.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) slide.getDrawable()).getBitmap().sameAs(CatalogueSteps.picture(picture)));

        // The first cell links to a product and the second to a category; each opens its own
        // activity from the main screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ProductDetailActivity product = ShopScreens.follow(main, ProductDetailActivity.class);
        ShopScreens.waitFor(() -> CatalogueSteps.text(product, R.id.name_text_view).equals("Fuji Apple"));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The category slide opens Fruit's list with the same total of 15 as the tree's All Items
        // row.
        ProductListViewActivity list = CatalogueSteps.loaded(ShopScreens.follow(main, ProductListViewActivity.class));
        assertEquals("Fruit", CatalogueSteps.text(list, R.id.actionbar_title));
        assertEquals("15", CatalogueSteps.text(list, R.id.tv_total));

        // Kept for an identity check: a successful pull puts a new home object in the cache, so a
        // different reference shows the home page was loaded again.
        JCHome shown = RendavioApplication.homeCache;
        pullDown(pull);
        // The gesture alone starts the refresh, before any response arrives.
        assertTrue(pull.isRefreshing());
        ShopScreens.waitFor(() -> RendavioApplication.homeCache != shown && !pull.isRefreshing());
        assertNotSame(shown, RendavioApplication.homeCache);
        // Settle lets the grid redraw from the new data before its texts are read.
        CatalogueSteps.settle();
        assertEquals(Arrays.asList("Fuji Apple", "Fruit week", "Fresh fruit every day"), ShopScreens.texts(grid));

        // with no network, the pull ends with the network message
        ShopServer.stop();
        pullDown(pull);
        assertTrue(pull.isRefreshing());
        // The failed pull shows the network message in a dialog, and the refresh has ended by
        // then.
        ShopScreens.waitFor(() -> CatalogueSteps.dialogTexts(main).contains(main.getString(R.string.error_network)));
        assertFalse(pull.isRefreshing());
    }

    /**
     * A finger pulling the grid down: press at y 100, move in 50-pixel steps from 150 to 1200,
     * which is 22 moves, then release at 1200, 1300 ms after the press.
     */
    private static void pullDown(PullToRefreshGridView pull) {
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        // y also serves as each move's time offset in milliseconds, so the events stay in time
        // order.
        for (int y = 150; y <= 1200; y += 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 300, 1200, 0));
    }
}
