/*
 * Checks the screens that MainFlowActivity's show*Fragment methods build, each hosted by the
 * nested Shop subclass as the only page of the main screen's pager. start() chooses the screen
 * through the static Shop.screen field, then starts ShopServer, gives the package a signature,
 * builds the activity and waits until the screen's view and at least one dialog are showing.
 * stop() runs after every test and restores the server, the caches, the locale and the language.
 * Helpers pull grids with synthetic touches, tap adapter rows, find showing dialogs by class and
 * choose sort lines. The tests check texts from the server, sort orders, paging, error messages
 * and the intents started for shares and videos.
 */
package com.rendavio.jancartui4.Extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.NewsDetailActivity;
import com.rendavio.jancartui4.Activity.ProductListViewActivity;
import com.rendavio.jancartui4.Fragment.Dialog.SelectPopUpDialog;
import com.rendavio.jancartui4.Fragment.Dialog.ShareBoxDialog;
import com.rendavio.jancartui4.Fragment.Dialog.SharePopUpDialog;
import com.rendavio.jancartui4.Fragment.JCWebViewFragment;
import com.rendavio.jancartui4.Helper.SettingManager;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.jancartui4.extendapi.NewsObject;
import com.rendavio.jancartui4.extendapi.YoutubeObject;
import com.rendavio.stubserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The screens MainFlowActivity offers to subclasses (news, videos, category browser, web view),
 * each made by its factory method in a subclass that shows it in the main screen's container.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfferedScreensTest {

    /** A shop built on the main screen whose pager holds one of the offered screens. */
    public static class Shop extends MainFlowActivity {
        /**
         * This is static because the activity is built by Robolectric with no arguments. start()
         * must set it before the build.
         */
        static String screen;
        /**
         * This holds the fragment the factory returned. Tests read its view and child fragment
         * manager directly.
         */
        Fragment shown;

        /**
         * The screen is chosen by the value of Shop.screen. Any value other than news, videos,
         * categories or about gets the web view, and the value page also makes it load the server
         * page keyed by API_PAGE_ABOUT_US instead of the landing address.
         */
        @Override
        protected void setupView_local() {
            if (screen.equals("news")) {
                shown = showNewsFragment();
            } else if (screen.equals("videos")) {
                shown = showYoutubeFragment();
            } else if (screen.equals("categories")) {
                shown = showCategoryFragment();
            } else if (screen.equals("about")) {
                shown = showAboutFragment();
            } else {
                shown = showWebViewFragment();
                if (screen.equals("page")) {
                    ((JCWebViewFragment) shown).isLanding = false;
                    ((JCWebViewFragment) shown).setUrlKey("API_PAGE_ABOUT_US");
                }
            }
            ((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                // Every position returns the same shown instance, so tests can hold it while the
                // pager shows it.
                @Override
                public Fragment getItem(int position) {
                    return shown;
                }

                @Override
                public int getCount() {
                    // With a single page, the pager never asks for another item.
                    return 1;
                }
            });
        }
    }

    /**
     * The locale is captured when each test instance is created, so stop() can put it back.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * The language is captured here because aboutPageIsTheAssetForTheLanguage switches to TC.
     */
    private final SettingManager.LanguageType language = SettingManager.currentLanguage;

    @After
    public void stop() {
        ShopServer.stop();
        // The caches are cleared so the next test loads from the server again. The category test
        // in particular relies on this.
        RendavioApplication.setAllCacheToNull();
        Locale.setDefault(locale);
        SettingManager.currentLanguage = language;
    }

    /**
     * The server is restarted and the package given a signature before the activity is built. The
     * screen name must already be in Shop.screen at that point.
     */
    private static Shop start(String screen) {
        ShopScreens.startServer();
        ShopScreens.signPackage();
        Shop.screen = screen;
        Shop shop = Robolectric.buildActivity(Shop.class).setup().get();
        ShopScreens.waitFor(() -> shop.shown != null && shop.shown.getView() != null && !ShopScreens.dialogs(shop).isEmpty());
        return shop;
    }

    private static boolean idle(Shop shop) {
        // The screen counts as idle when no fragment is left under the loading indicator's tag.
        return shop.getSupportFragmentManager().findFragmentByTag("JCLoadingDialogFragment") == null;
    }

    private static PullToRefreshGridView pullGrid(Shop shop, int id) {
        PullToRefreshGridView grid = (PullToRefreshGridView) shop.findViewById(id);
        // The wait returns once the grid has an adapter, is not refreshing and no loading dialog
        // is up. After a pull, this means the load has ended.
        ShopScreens.waitFor(() -> grid.getRefreshableView().getAdapter() != null && !grid.isRefreshing() && idle(shop));
        return grid;
    }

    /**
     * The cast is unchecked. If T does not match the adapter's item type, name.apply throws
     * ClassCastException.
     */
    private static <T> List<String> names(GridView grid, Function<T, String> name) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add(name.apply((T) grid.getItemAtPosition(i)));
        }
        return out;
    }

    /** A finger drawn down (pull to refresh) or up (pull for more) across half the grid, far enough to let go. */
    private static void pull(PullToRefreshGridView view, boolean down) {
        // The finger starts at the grid's centre and moves half the height in ten steps of 10 ms.
        // For a 600-pixel grid, it goes from y 300 to 330, 360 and so on, up to 600 when pulling
        // down, or down to 0 when pulling up.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, dy = (down ? 1 : -1) * view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        // The state is asserted before lifting the finger, so a pull that is too short fails here
        // instead of quietly not refreshing.
        assertEquals(PullToRefreshBase.State.RELEASE_TO_REFRESH, view.getState());
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static void tap(AdapterView<?> list, int position) {
        // getChildAt counts from the first visible row, so the row must be laid out. For example,
        // with row 2 first on screen, position 4 is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        ShopScreens.waitFor(() -> true);
    }

    /**
     * This returns the first showing dialog of the class. It fails with the list of showing
     * dialogs if there is none.
     */
    private static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        for (DialogFragment dialog : ShopScreens.dialogs(activity)) {
            if (type.isInstance(dialog)) {
                return type.cast(dialog);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + ShopScreens.dialogs(activity));
    }

    /** Chooses a line of the sort dialog that the sort label opens. */
    private static void sort(Shop shop, int choice) {
        // The looper is idled after the click so the sort dialog is showing before its list is
        // read.
        shop.findViewById(R.id.lo_sort).performClick();
        ShopScreens.waitFor(() -> true);
        // The choice is the position of the line in the dialog's list.
        tap((ListView) dialog(shop, SelectPopUpDialog.class).getView().findViewById(R.id.list_view), choice);
    }

    @Test
    public void newsGridRefreshesAndOpensItemsWithPictureAndShare() throws Exception {
        Shop shop = start("news");
        PullToRefreshGridView grid = pullGrid(shop, R.id.news_list_view);
        List<String> texts = ShopScreens.texts(shop.shown.getView());
        // The number right after the text_items label is the item count.
        assertEquals("5", texts.get(texts.indexOf(shop.getString(R.string.text_items)) + 1));
        assertTrue(texts.toString(), texts.containsAll(List.of("Promotion", "Spring sale", "2015-03-01", "New farm partner")));

        pull(grid, true);
        // The refresh starts as soon as the finger lifts, and the second pullGrid call waits for
        // it to end.
        assertTrue(grid.isRefreshing());
        pullGrid(shop, R.id.news_list_view);
        assertEquals(5, grid.getRefreshableView().getAdapter().getCount());

        // Position 1 opens the detail screen of New farm partner.
        tap(grid.getRefreshableView(), 1);
        NewsDetailActivity detail = ShopScreens.follow(shop, NewsDetailActivity.class);
        assertTrue(ShopScreens.texts(detail.getWindow().getDecorView()).containsAll(
                List.of("Company", "New farm partner", "2015-04-12", "We now buy from a family farm in Aomori.")));
        ImageView picture = (ImageView) detail.findViewById(R.id.photo_view).findViewById(R.id.image_view);
        // The share asserted below must carry a non-empty picture file, so the picture is waited
        // for first.
        ShopScreens.waitFor(() -> picture.getDrawable() != null);

        // Facebook on the phone takes the share: the news text and the saved picture.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        // The app must be both present and have a filter for text/plain ACTION_SEND before a share
        // query will find it.
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(facebook, send);
        detail.findViewById(R.id.btn_share).performClick();
        ShopScreens.waitFor(() -> true);
        // The app grid is inside the SharePopUpDialog's dialog window, not its fragment view.
        GridView apps = (GridView) dialog(detail, SharePopUpDialog.class).getDialog().findViewById(R.id.gridView_share);
        ShopScreens.waitFor(() -> apps.getAdapter() != null);
        // Tapping the only listed app leads to the ShareBoxDialog, whose share button starts the
        // send.
        tap(apps, 0);
        dialog(detail, ShareBoxDialog.class).getView().findViewById(R.id.btn_share).performClick();
        Intent shared = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.facebook.katana", shared.getPackage());
        assertEquals("We now buy from a family farm in Aomori.", shared.getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM is read as a file path, and the file must not be empty.
        assertTrue(new File(shared.getStringExtra(Intent.EXTRA_STREAM)).length() > 0);
    }

    @Test
    public void newsSortChoicesReachTheServer() {
        Shop shop = start("news");
        PullToRefreshGridView grid = pullGrid(shop, R.id.news_list_view);
        // Both arrays are indexed by the sort choice. Entries 3 and 4 are the names in ascending
        // and descending order.
        String[] expected = {
                "[Spring sale, New farm partner, Yuzu season, Opening hours, Bake with apples]",
                "[Yuzu season, Bake with apples, Spring sale, New farm partner, Opening hours]",
                "[Opening hours, New farm partner, Spring sale, Bake with apples, Yuzu season]",
                "[Bake with apples, New farm partner, Opening hours, Spring sale, Yuzu season]",
                "[Yuzu season, Spring sale, Opening hours, New farm partner, Bake with apples]"};
        int[] labels = {R.string.sort_text_position, R.string.sort_date_asc, R.string.sort_date_desc, R.string.sort_name_asc, R.string.sort_name_desc};
        // The choices are visited in the order 1 to 4 and then 0, so every pick changes the sort
        // from the one before.
        for (int choice : new int[] {1, 2, 3, 4, 0}) {
            sort(shop, choice);
            pullGrid(shop, R.id.news_list_view);
            assertEquals(expected[choice], names(grid.getRefreshableView(), (NewsObject o) -> o.name).toString());
            // The sort label then shows only the chosen line's text.
            assertEquals(List.of(shop.getString(labels[choice])), ShopScreens.texts(shop.findViewById(R.id.lo_sort)));
        }
    }

    @Test
    public void newsPagingEndsAfterAShortPageWhileRefreshStillLoads() {
        Shop shop = start("news");
        PullToRefreshGridView grid = pullGrid(shop, R.id.news_list_view);

        // Selecting the last of the five items puts the grid at its end, so the pull up is a pull
        // for more.
        grid.getRefreshableView().setSelection(4);
        ShopScreens.waitFor(() -> true);
        pull(grid, false);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, grid.getCurrentMode());
        // Releasing the pull from the end starts no refresh and no loading dialog.
        assertFalse(grid.isRefreshing());
        assertTrue(idle(shop));

        grid.getRefreshableView().setSelection(0);
        ShopScreens.waitFor(() -> true);
        // A pull from the top after that still loads.
        pull(grid, true);
        assertTrue(grid.isRefreshing());
        pullGrid(shop, R.id.news_list_view);
    }

    @Test
    public void videoGridSortsAndATapAsksAndroidToOpenTheVideo() {
        Shop shop = start("videos");
        PullToRefreshGridView grid = pullGrid(shop, R.id.listview_video);
        List<String> texts = ShopScreens.texts(shop.shown.getView());
        // The number after the text_videos label is the video count.
        assertEquals("3", texts.get(texts.indexOf(shop.getString(R.string.text_videos)) + 1));
        assertTrue(texts.toString(), texts.containsAll(List.of("03:20", "Cooking tips", "01:45", "At the farm")));

        sort(shop, 1);
        pullGrid(shop, R.id.listview_video);
        // Sort choice 1 reorders the three videos as listed.
        assertEquals(List.of("Juice in a minute", "At the farm", "Cooking tips"), names(grid.getRefreshableView(), (YoutubeObject o) -> o.name));

        tap(grid.getRefreshableView(), 0);
        Intent open = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // With no YouTube app installed, the tap asks Android to view the web address of the first
        // sorted video.
        assertEquals("https://www.youtube.com/watch?v=juice789", open.getDataString());
    }

    @Test
    public void videoPullWithNoNetworkEndsWithTheNetworkMessage() {
        Shop shop = start("videos");
        PullToRefreshGridView grid = pullGrid(shop, R.id.listview_video);
        // The server is stopped only after the first load, so it is the pull's own request that
        // fails.
        ShopServer.stop();
        pull(grid, true);
        assertTrue(grid.isRefreshing());
        ShopScreens.waitFor(() -> ShopScreens.screenTexts(shop).contains(shop.getString(R.string.error_network)));
        // The grid stops refreshing once the network message is shown.
        assertFalse(grid.isRefreshing());
    }

    @Test
    public void videoOpensInTheYoutubeAppWhenItIsInstalled() {
        Shop shop = start("videos");
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // The package is installed before the grid loads. The unsorted first video then opens
        // through the vnd.youtube scheme with its own id.
        shadowOf(shop.getPackageManager()).installPackage(youtube);
        PullToRefreshGridView grid = pullGrid(shop, R.id.listview_video);
        tap(grid.getRefreshableView(), 0);
        assertEquals("vnd.youtube://abc123", shadowOf(shop).getNextStartedActivity().getDataString());
    }

    @Test
    public void categoryBrowserShowsTopCategoriesTheirChildrenAndOpensAProductList() {
        Shop shop = start("categories");
        ListView list = (ListView) shop.findViewById(R.id.category_listview);
        GridView grid = (GridView) shop.findViewById(R.id.category_gridview);
        // The grid of child categories is waited for along with the list of top categories.
        ShopScreens.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        assertEquals(List.of("Fruit", "Vegetables", "Drinks", "Gift sets"), ShopScreens.texts(list));
        assertEquals(List.of("Apples and pears", "Citrus"), ShopScreens.texts(grid));

        tap(list, 1);
        // Vegetables has no children on the server, so the grid empties.
        assertEquals(0, grid.getAdapter().getCount());
        tap(list, 0);
        // Fruit is tapped again so the grid refills, and position 1 is Citrus.
        tap(grid, 1);
        ProductListViewActivity products = ShopScreens.follow(shop, ProductListViewActivity.class);
        // The product list receives the child category's id and name as extras.
        assertEquals(12, products.getIntent().getIntExtra("categoryid", 0));
        assertEquals("Citrus", products.getIntent().getStringExtra("categoryname"));
        View productGrid = products.findViewById(R.id.product_list_view);
        ShopScreens.waitFor(() -> ShopScreens.texts(productGrid).contains("Navel Orange"));
    }

    @Test
    public void categoryBrowserWithNoNetworkSaysSoAndHidesItsSpinner() {
        Shop shop = start("categories");
        ShopServer.stop();
        // With both the server and the category cache gone, the recreated view has to load from
        // the network and fail.
        RendavioApplication.categoryCache = null;
        // the browser's view is made again (as when it comes back from the back stack), and loads with no network
        shop.getSupportFragmentManager().beginTransaction().detach(shop.shown).commit();
        // Each transaction is executed at once, so the view is destroyed and built again before
        // the spinner is checked.
        shop.getSupportFragmentManager().executePendingTransactions();
        shop.getSupportFragmentManager().beginTransaction().attach(shop.shown).commit();
        shop.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.progressBar).getVisibility());
        // The message is shown by the browser fragment's child fragment manager, not the
        // activity's.
        ShopScreens.waitFor(() -> shop.shown.getChildFragmentManager().findFragmentByTag("msgDialog") != null);
        DialogFragment message = (DialogFragment) shop.shown.getChildFragmentManager().findFragmentByTag("msgDialog");
        assertTrue(ShopScreens.texts(message.getDialog().getWindow().getDecorView()).contains(shop.getString(R.string.error_network)));
        // The spinner is hidden once the failure is reported.
        assertEquals(View.GONE, shop.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void webViewLoadsTheLandingAddressOrTheServersPage() {
        Shop landing = start("landing");
        // The landing web view loads its address directly.
        assertEquals("http://dev.storefront.example/files2/magento190_digital1/",
                shadowOf((WebView) landing.findViewById(R.id.web_view)).getLastLoadedUrl());
        // stop() is called here so the second start begins with a fresh server and cleared caches.
        stop();

        Shop page = start("page");
        WebView web = (WebView) page.findViewById(R.id.web_view);
        // The page's HTML comes from the server and is loaded as data with a base URL, so the test
        // waits for it.
        ShopScreens.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Fresh organic food from farms we know"));
    }

    @Test
    public void aboutPageIsTheAssetForTheLanguage() throws Exception {
        Shop english = start("about");
        String url = shadowOf((WebView) english.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/html/about_us_eng.html", url);
        // The asset path is the URL with its prefix removed, and that asset must exist.
        assertNotNull(english.getAssets().open(url.substring("file:///android_asset/".length())));
        stop();

        // After the switch to TC, the same screen loads the Chinese asset.
        SettingManager.sharedManager().changeLanguage(SettingManager.LanguageType.TC);
        Shop chinese = start("about");
        assertEquals("file:///android_asset/html/about_us_chin.html",
                shadowOf((WebView) chinese.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
