package com.rendavio.jancartui4.Catalogue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.ServerCalls;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.Activity.ProductListViewActivity;
import com.rendavio.jancartui4.Helper.JCConstants;
import com.rendavio.jancartui4.Helper.JCHelper;
import com.rendavio.jancartui4.Helper.SettingManager;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.stubserver.ShopServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The catalogue as a user reaches it: the app started behind the licence message, its pages and screens. */
final class CatalogueSteps {
    /**
     * Static helpers only; never instantiated.
     */
    private CatalogueSteps() {
    }

    /** Fresh server, then the app's start (config, store, currencies) behind the licence refusal. */
    static MainFlowActivity startApp() {
        // The server has to be up before the app starts, and the caches are nulled so the start
        // loads from it, not from an earlier test.
        ShopScreens.startServer();
        RendavioApplication.setAllCacheToNull();
        return ShopScreens.whenLoaded(ShopScreens.startMain());
    }

    /** The page on show in the main screen's pager, if it is a fragment of the given type. */
    static <T extends Fragment> T page(FragmentActivity main, Class<T> type) {
        // A ViewPager also keeps neighbouring pages as fragments, so only the one whose hint says
        // it is visible counts. Returns null when none of that type is.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getUserVisibleHint()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Lets layout passes, animations and image loads finish (the clock moves on). */
    static void settle() {
        // Moves the main looper's clock 10 × 60 ms = 600 ms. The 20 ms real sleeps (200 ms in all)
        // give work on other threads time to post back.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of passing silently.
                throw new AssertionError(e);
            }
        }
    }

    /** A product page, as a product tap opens it, once loaded. */
    static ProductDetailActivity product(Context from, int productId) {
        Intent intent = new Intent(from, ProductDetailActivity.class).putExtra("productid", productId);
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // The product is loaded once its name text is non-empty.
        ShopScreens.waitFor(() -> !ShopScreens.loading(page) && text(page, R.id.name_text_view).length() > 0);
        settle();
        return page;
    }

    /** A category's product list, as MainFlowActivity.showProductListActivity opens it, once loaded. */
    static ProductListViewActivity category(Context from, int categoryId, String name) {
        Intent intent = new Intent(from, ProductListViewActivity.class).putExtra("categoryid", categoryId).putExtra("categoryname", name);
        return loaded(Robolectric.buildActivity(ProductListViewActivity.class, intent).setup().get());
    }

    static ProductListViewActivity loaded(ProductListViewActivity list) {
        ShopScreens.waitFor(() -> ((AdapterView<?>) list.findViewById(R.id.product_list_view)).getAdapter() != null && !ShopScreens.loading(list));
        settle();
        return list;
    }

    /** The picture at a URL, as the server sends it. */
    static Bitmap picture(String url) {
        // Fetched straight from the server; any IOException fails the test. BitmapFactory returns
        // null for bytes it cannot decode.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names of the products in a list, in the order shown. */
    static List<String> names(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        // The adapter is checked on each pass, so a list with no adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(((JCProduct) list.getAdapter().getItem(i)).name);
        }
        return out;
    }

    /** Taps the row on screen that shows the text. */
    static void tap(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ShopScreens.texts(list.getChildAt(i)).contains(text)) {
                // Only laid-out rows are searched, so the adapter position is the first visible
                // position plus the child index.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                ShopScreens.waitFor(() -> true);
                return;
            }
        }
        // The failure lists the rows that were on screen.
        throw new AssertionError("no row " + text + " in " + ShopScreens.texts(list));
    }

    /** Types into a screen's search bar and presses the keyboard's search key. */
    static void search(Activity activity, String keyword) {
        EditText box = (EditText) activity.findViewById(R.id.ed_search);
        box.setText(keyword);
        // Sends the search action the way the keyboard's search key does.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShopScreens.waitFor(() -> true);
    }

    /** The texts of the dialogs shown, also those a dialog shows from its own fragments (its messages). */
    static List<String> dialogTexts(FragmentActivity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getSupportFragmentManager(), out);
        return out;
    }

    private static void collect(FragmentManager manager, List<String> out) {
        // The support FragmentManager can return null from getFragments, and the list can hold
        // null slots, hence the null checks.
        for (Fragment f : manager.getFragments() == null ? new ArrayList<Fragment>() : manager.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                out.addAll(ShopScreens.texts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
            if (f != null && f.isAdded()) {
                // Recurses, so dialogs and messages shown by a dialog's own fragments are found
                // too.
                collect(f.getChildFragmentManager(), out);
            }
        }
    }

    /** Signs in and loads the customer as the app's start does with a saved sign-in (JCHelper.loadOAuth). */
    static void signIn(String email, String password) {
        // ServerCalls.signIn only sets the in-memory OAuth. Saving and then loading it runs the
        // app's start path, which loads the customer.
        ServerCalls.signIn(email, password);
        Context context = RuntimeEnvironment.getApplication();
        JCHelper.saveOAuth(context, JCAuthorizationManager.getInstance().getOAuth());
        JCHelper.loadOAuth(context);
        // Waits for this email, so a customer left from an earlier sign-in cannot satisfy the
        // wait.
        ShopScreens.waitFor(() -> RendavioApplication.customer != null && email.equals(RendavioApplication.customer.email));
    }

    /** Leaves no caches, sign-in, currency or server behind for the next test. */
    static void reset() {
        // Back to HKD, the currency the tests start from.
        SettingManager.sharedManager().changeCurrency("HKD");
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preferences are empty before the next test starts.
        context.getSharedPreferences(JCConstants.USER_DEFAULT, 0).edit().clear().commit();
        JCAuthorizationManager.getInstance().clearOAuth();
        RendavioApplication.customer = null;
        RendavioApplication.setAllCacheToNull();
        ShopServer.stop();
    }
}
