package com.rendavio.jancartapi.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.R;
import com.rendavio.stubserver.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * What a user does on the demo screens: open the menu, tap a row, follow the screen it starts,
 * and wait for the server's answer on the main looper. Each test starts with fresh server data
 * and signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DemoScreens {
    @Before
    public void startServer() {
        // Stopping first drops any server left running, so each test gets fresh data.
        ShopServer.stop();
        ShopServer.start();
    }

    @After
    public void signOutAndStopServer() {
        // Sign-in and the cart id are static and would otherwise carry over into the next test.
        JCAuthorizationManager.getInstance().clearOAuth();
        DemoCartMenuViewActivity.cartId = 0;
        ShopServer.stop();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Server answers are posted to the main looper, so it is idled before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            try {
                // The sleep gives server threads time between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in as the sample customer through the authorization screen. */
    static void signIn() {
        assertEquals("OK", toast(open(menu(), 0), 1));
    }

    static DemoMenuViewActivity menu() {
        // Each call builds a new menu and takes it through setup to the resumed state.
        return Robolectric.buildActivity(DemoMenuViewActivity.class).setup().get();
    }

    /** Taps a row of the menu list and follows the screen it starts. */
    static Activity open(Activity from, int row) {
        tap(from, R.id.menu_list_view, row);
        return follow(from);
    }

    /** Starts the screen that the given one asked for, as the system would. */
    static Activity follow(Activity from) {
        // getNextStartedActivity consumes the intent, so each started screen can be followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent is passed on, so its extras reach the new screen.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void tap(Activity activity, int listId, int row) {
        ListView list = (ListView) activity.findViewById(listId);
        // With a null convertView, getView builds a fresh row view; the row index doubles as the
        // id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Taps a menu row and returns the text of the toast it leads to. */
    static String toast(Activity activity, int row) {
        // The count is taken before the tap, so an earlier toast is not mistaken for the answer.
        int shown = ShadowToast.shownToastCount();
        tap(activity, R.id.menu_list_view, row);
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the list has rows, then gives the text of one row's text view. */
    static String rowText(Activity activity, int listId, int row, int textId) {
        ListView list = (ListView) activity.findViewById(listId);
        // The adapter is set only after the server answers, so this waits until the row exists.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(row, null, list).findViewById(textId)).getText().toString();
    }

    static int rowCount(Activity activity, int listId) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        // A list with no adapter yet counts as 0 rows.
        return adapter == null ? 0 : adapter.getCount();
    }
}
