package com.rendavio.jancartui4.Checkout;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCNetworkManager;
import com.rendavio.jancartapi.ServerCalls;
import com.rendavio.jancartui4.Activity.BillLoginActivity;
import com.rendavio.jancartui4.Activity.CartActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.Activity.ShippingInfoActivity;
import com.rendavio.jancartui4.Helper.JCConstants;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.stubserver.ShopServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The cart and checkout screens as a user works them, and what the server holds; each test starts the app afresh. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class CheckoutSteps {
    /**
     * The server is started before the main screen and that screen is waited out, so every test
     * begins on a loaded screen.
     */
    @Before
    public void startApp() {
        ShopScreens.startServer();
        ShopScreens.whenLoaded(ShopScreens.startMain());
    }

    /** Leaves no sign-in, cart or checkout behind. */
    @After
    public void reset() {
        // commit writes synchronously, so the next test's start already sees the emptied
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences(JCConstants.USER_DEFAULT, 0).edit().clear().commit();
        JCAuthorizationManager.getInstance().clearOAuth();
        // Without this reset, the next test's guest cart lookups would use this test's cart id.
        JCCartManager.getInstance().setGuestCartId(0);
        RendavioApplication.customer = null;
        RendavioApplication.checkoutData = null;
        JCNetworkManager.getInstance().reset(); // an answer still on its way reaches no later test
        // The server is stopped last, after the network manager has dropped its pending answers.
        ShopServer.stop();
    }

    /**
     * The intent may be null, as payNow passes for the cart. setup runs the activity up to
     * resumed, and the wait then lets its first load finish.
     */
    static <T extends FragmentActivity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * Waits for the name to be filled as well as for loading to end, so callers get the product
     * shown, not just an idle screen.
     */
    static ProductDetailActivity openProduct(int productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("productid", productId);
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        ShopScreens.waitFor(() -> !ShopScreens.loading(page) && ((TextView) page.findViewById(R.id.name_text_view)).length() > 0);
        return page;
    }

    static void addToCart(int productId) {
        ProductDetailActivity page = openProduct(productId);
        click(page, R.id.add_to_cart_button);
        settle(page);
        // The page is closed once the product is added, so it does not linger behind the cart.
        page.finish();
    }

    /** A guest's cart with the product, then Pay Now. */
    static BillLoginActivity payNow(int productId) {
        addToCart(productId);
        CartActivity cart = open(CartActivity.class, null);
        click(cart, R.id.btn_bottom);
        return ShopScreens.follow(cart, BillLoginActivity.class);
    }

    /** Checkout as a guest with an e-mail, up to the billing address. */
    static ShippingInfoActivity asGuest(int productId) {
        BillLoginActivity bill = payNow(productId);
        type(bill, R.id.ed_email_register, "tai@example.com");
        click(bill, R.id.btn_guest_continue);
        return open(ShippingInfoActivity.class, started(bill));
    }

    /** Checkout signed in as Ada at checkout, up to the billing address. */
    static ShippingInfoActivity asAda(int productId) {
        return open(ShippingInfoActivity.class, signIn(productId, "ada@example.com", "Secret123"));
    }

    /** Checkout signed in at checkout: the billing address screen that it asks for next. */
    static Intent signIn(int productId, String email, String password) {
        BillLoginActivity bill = payNow(productId);
        type(bill, R.id.ed_email_login, email);
        type(bill, R.id.ed_pwd_login, password);
        click(bill, R.id.btn_login);
        return started(bill);
    }

    /** Ada signs in on another device, which ends the app's session on the server (one device at a time). */
    static void signedInElsewhere() {
        // The app's own token is put back after the second sign-in, so the app keeps sending the
        // token the server has ended.
        JCAuthorizationManager.JCOAuth mine = JCAuthorizationManager.getInstance().getOAuth();
        ServerCalls.signIn("ada@example.com", "Secret123");
        JCAuthorizationManager.getInstance().setOAuth(mine);
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void click(View view) {
        view.performClick();
        // An always-true condition: the call is there for what waitFor does before it checks, not
        // for any state.
        ShopScreens.waitFor(() -> true);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void check(Activity activity, int id, boolean checked) {
        ((CheckBox) activity.findViewById(id)).setChecked(checked);
    }

    static void settle(FragmentActivity activity) {
        ShopScreens.waitFor(() -> !ShopScreens.loading(activity));
    }

    /** Lets the app work for a moment, for answers that no loading indicator waits for. */
    static void pause() {
        // Wall-clock time, not the looper's clock: 500 ms of real time for answers that no
        // indicator tracks.
        long end = System.currentTimeMillis() + 500;
        ShopScreens.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The screen that the activity asked for next, once it has. */
    static Intent started(Activity activity) {
        // Peeking does not consume the intent, so the wait leaves it in place. The get consumes
        // it, so a later call sees the next one.
        ShopScreens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the screen that the activity started for a result, and hands its result back. */
    static Activity answer(Activity from, Class<? extends Activity> type) {
        // The requested class is asserted first, with the intent as the message, so a wrong screen
        // fails here rather than later.
        ShopScreens.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertTrue(asked.intent.toString(), asked.intent.getComponent().getClassName().equals(type.getName()));
        Activity screen = Robolectric.buildActivity(type, asked.intent).setup().get();
        // Finishing before the result is read back. The code and intent are whatever the screen
        // set while it ran setup.
        screen.finish();
        shadowOf(from).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShopScreens.waitFor(() -> true);
        return screen;
    }

    /** The texts of the dialogs shown (and of their own messages), without the loading one. */
    static List<String> messages(FragmentActivity activity) {
        List<String> out = new ArrayList<>();
        for (DialogFragment d : ShopScreens.dialogs(activity)) {
            out.addAll(ShopScreens.texts(d.getDialog().getWindow().getDecorView()));
            // Guards against a null child fragment list. Every child fragment is cast as a dialog.
            for (Fragment inner : d.getChildFragmentManager().getFragments() == null ? new ArrayList<Fragment>() : d.getChildFragmentManager().getFragments()) {
                out.addAll(ShopScreens.texts(((DialogFragment) inner).getDialog().getWindow().getDecorView()));
            }
        }
        return out;
    }

    /** Taps the messages away. */
    static void closeMessages(FragmentActivity activity) {
        for (DialogFragment d : ShopScreens.dialogs(activity)) {
            // Only the message dialogs are dismissed; the loading dialog and other tagged dialogs
            // stay. State loss is allowed so this works after the state is saved.
            if ("msgDialog".equals(d.getTag())) {
                d.dismissAllowingStateLoss();
            }
        }
        ShopScreens.waitFor(() -> true);
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails unless the fragment exists, has a dialog and that dialog is showing.
        assertTrue("no dialog " + tag, dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog.getDialog();
    }

    static List<String> rows(Dialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is the adapter item's toString, which is what pick matches against.
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    /** Taps the row of a list dialog (country, region, address book) that starts with the text. */
    static void pick(FragmentActivity activity, String tag, String text) {
        List<String> rows = rows(dialog(activity, tag));
        for (int i = 0; i < rows.size(); i++) {
            // Prefix match, and the first matching row wins. The item id passed is the position
            // itself.
            if (rows.get(i).startsWith(text)) {
                ((ListView) dialog(activity, tag).findViewById(R.id.list_view)).performItemClick(null, i, i);
                ShopScreens.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /**
     * Depth-first, with the root tested first. Returns null when no view in the tree passes.
     */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View withText(View root, String text) {
        // An exact match of the whole text, ignoring case, unlike row, which is case-sensitive.
        View view = find(root, v -> v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()));
        assertTrue("nothing shows " + text, view != null);
        return view;
    }

    /** The cart row that shows the product name. */
    static View row(CartActivity cart, String name) {
        ListView list = ((PullToRefreshListView) cart.findViewById(R.id.list_product_cart)).getRefreshableView();
        // Only rows currently laid out are children, so a product scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), v -> v instanceof TextView && name.equals(((TextView) v).getText().toString())) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps a cart row as the list reports it (its position counts the pull-to-refresh header). */
    static void tapRow(CartActivity cart, String name) {
        ListView list = ((PullToRefreshListView) cart.findViewById(R.id.list_product_cart)).getRefreshableView();
        // getPositionForView includes the pull-to-refresh header, so the position is one past the
        // row's index in the cart data.
        list.performItemClick(row(cart, name), list.getPositionForView(row(cart, name)), 0);
        ShopScreens.waitFor(() -> true);
    }

    /** The action mode's done (tick) button, which saves the edits. */
    static void doneEditing(CartActivity cart) {
        // The close button belongs to the platform, so its id is looked up by name in the android
        // package. If it is not found, find returns null and the click fails.
        int id = cart.getResources().getIdentifier("action_mode_close_button", "id", "android");
        click(find(cart.getWindow().getDecorView(), v -> v.getId() == id));
        settle(cart);
    }

    /** Pulls the list down with a finger and lets go (a short first step, as the header shows at any density). */
    public static void pull(View list) {
        // All events share one down time. The moves are 20 ms apart (t+20 to t+100), and the up
        // comes at t+100 at the last y. The first step is only 40 px.
        long t = SystemClock.uptimeMillis();
        int[] ys = {100, 140, 160, 300, 500, 700};
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 200, ys[i], 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 700, 0));
        ShopScreens.waitFor(() -> true);
    }

    /** The country and (when it has regions) the region from the pickers, then the typed fields. */
    static void fillAddress(ShippingInfoActivity screen, String country, String region, String street) {
        click(screen, R.id.lo_country);
        pick(screen, "SelectPopUpDialog", country);
        // The country's loading is settled before the region picker is opened. A null region skips
        // that picker.
        settle(screen);
        if (region != null) {
            click(screen, R.id.ed_district);
            pick(screen, "SelectPopUpDialog", region);
        }
        typeAddress(screen, street);
    }

    static void typeAddress(ShippingInfoActivity screen, String street) {
        type(screen, R.id.ed_lastname, "Chan");
        type(screen, R.id.ed_firstname, "Tai Man");
        type(screen, R.id.ed_contact, "91234567");
        type(screen, R.id.ed_address, street);
    }

    /** What the stand-in server holds, read as the signed-in customer if there is one. */
    static JSONObject server(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ShopServer.PORT + "/api/rest/rendavio/" + path).openConnection();
        // The token is sent only when a valid sign-in exists, so guest reads go unauthenticated.
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + JCAuthorizationManager.getInstance().getOAuth().accessToken + "\"");
        }
        // A status of 400 or above is read from the error stream, so an error body comes back as
        // JSON instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A top-level array is wrapped as {"list": [...]}, which is why callers read
            // getJSONArray("list").
            return new JSONObject(text.startsWith("[") ? "{\"list\":" + text + "}" : text);
        }
    }

    static JSONObject guestCart() throws Exception {
        return server("carts/" + JCCartManager.getInstance().getGuestCartId());
    }

    static JSONObject checkoutCart() throws Exception {
        // Throws NullPointerException when checkoutData is null.
        return server("carts/" + RendavioApplication.checkoutData.cartId);
    }

    /** The line (or child line) of a server cart with the name. */
    static JSONObject line(JSONObject cart, String name) throws Exception {
        // Only the top-level items are searched, by exact name. The first match is returned; if
        // there is none, the error lists the whole cart.
        for (int i = 0; i < cart.getJSONArray("items").length(); i++) {
            if (cart.getJSONArray("items").getJSONObject(i).getString("name").equals(name)) {
                return cart.getJSONArray("items").getJSONObject(i);
            }
        }
        throw new AssertionError("no line " + name + " in " + cart);
    }
}
