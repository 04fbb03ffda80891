package com.rendavio.jancartui4.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCNetworkManager;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.MineActivity;
import com.rendavio.jancartui4.Helper.JCConstants;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.Helper.SettingManager;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.stubserver.ShopServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The account screens as a user reaches them: the app started behind the licence message, then the mine screen. */
final class AccountSteps {
    /**
     * Requests in serverGet go straight to this address and bypass the app.
     */
    private static final String API = "http://127.0.0.1:8080/api/rest/rendavio/";
    /**
     * Taken when the class loads, so reset can restore the locale after a test changes the
     * language.
     */
    private static final Locale START_LOCALE = Locale.getDefault();
    /**
     * Kept so backToMain can pause and resume the same start screen.
     */
    private static ActivityController<MainFlowActivity> main;

    private AccountSteps() {
    }

    /** Fresh server, then the app's start (config, store, currencies) behind the licence refusal. */
    static MainFlowActivity startApp() {
        ShopScreens.startServer();
        return startMain();
    }

    /** The app's start screen, loaded up to the licence refusal (with the settings saved so far). */
    static MainFlowActivity startMain() {
        ShopScreens.signPackage();
        return showMain(Robolectric.buildActivity(MainFlowActivity.class));
    }

    private static MainFlowActivity showMain(ActivityController<MainFlowActivity> controller) {
        main = controller;
        // setup runs create, start, resume and visible before the wait for loading.
        return ShopScreens.whenLoaded(controller.setup().get());
    }

    /** Back on the start screen after another screen: it resumes, and restarts itself if a setting changed. */
    static MainFlowActivity backToMain() {
        MainFlowActivity activity = main.get();
        // Pausing and resuming makes the screen check its settings again. The empty wait lets the
        // work posted by that check run.
        main.pause().resume();
        ShopScreens.waitFor(() -> true);
        // A screen that is not finishing did not restart, so the same activity is returned.
        if (!activity.isFinishing()) return activity;
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainFlowActivity.class.getName(), next.getComponent().getClassName());
        // A restart is built from the intent the screen started, so that intent's extras are kept.
        return showMain(Robolectric.buildActivity(MainFlowActivity.class, next));
    }

    /** The mine screen, as the action bar's mine button opens it. */
    static MineActivity openMine(Activity from) {
        from.findViewById(R.id.mine).performClick();
        MineActivity mine = ShopScreens.follow(from, MineActivity.class);
        ShopScreens.waitFor(() -> !ShopScreens.loading(mine));
        return mine;
    }

    /** The app started and signed in through the login form of its mine screen. */
    static MineActivity startSignedIn(String email, String password) {
        MineActivity mine = openMine(startApp());
        mine.findViewById(R.id.btn_head_bar).performClick();
        submitLogin(mine, email, password);
        // On failure, the message lists what the screen shows.
        assertTrue(ShopScreens.screenTexts(mine).toString(), mine.logined);
        return mine;
    }

    /** Fills and sends the login form and waits for the menu or a message. */
    static void submitLogin(MineActivity mine, String email, String password) {
        ShopScreens.waitFor(() -> mine.findViewById(R.id.btn_login) != null);
        type(mine, R.id.ed_email, email);
        type(mine, R.id.ed_pwd, password);
        mine.findViewById(R.id.btn_login).performClick();
        // This also returns when a message appears, so a refused sign-in can be checked by the
        // caller.
        ShopScreens.waitFor(() -> !ShopScreens.loading(mine) && (mine.logined || message(mine) != null));
    }

    static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        assertNotNull(field);
        field.setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The empty condition only lets the work posted by the click run.
        ShopScreens.waitFor(() -> true);
    }

    /** The text of the message dialog shown, or null. */
    static String message(FragmentActivity activity) {
        for (DialogFragment d : ShopScreens.dialogs(activity)) {
            TextView text = (TextView) d.getDialog().findViewById(R.id.tv_dialog_content);
            // A message dialog has content text but no btn_use button. Dialogs that have btn_use
            // are skipped.
            if (text != null && d.getDialog().findViewById(R.id.btn_use) == null) return text.getText().toString();
        }
        return null;
    }

    /** Waits for a message, closes it with its button and returns its text. */
    static String closeMessage(FragmentActivity activity) {
        ShopScreens.waitFor(() -> message(activity) != null);
        String text = message(activity);
        for (DialogFragment d : ShopScreens.dialogs(activity)) {
            // Every dialog with content text is closed, not only the first one.
            if (d.getDialog().findViewById(R.id.tv_dialog_content) != null) d.getDialog().findViewById(R.id.btn_close).performClick();
        }
        ShopScreens.waitFor(() -> true);
        return text;
    }

    /** Taps the named row of the pick-one list shown. */
    static void pick(FragmentActivity activity, String row) {
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(activity).isEmpty());
        for (DialogFragment d : ShopScreens.dialogs(activity)) {
            ListView list = (ListView) d.getDialog().findViewById(R.id.list_view);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (row.equals(list.getItemAtPosition(i))) {
                    // performItemClick needs the row's view, so one is built from the adapter.
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    ShopScreens.waitFor(() -> true);
                    return;
                }
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** What the server holds: a GET signed with the app's current sign-in (or none), as "status body". */
    static String serverGet(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        // The request is signed only while a sign-in is valid. Otherwise it goes out unsigned.
        if (JCAuthorizationManager.getInstance().isValidOAuth())
            c.setRequestProperty("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, API + path));
        // For a status of 400 or more the body is in the error stream, and getInputStream would
        // throw.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String serverOk(String path) throws Exception {
        String answer = serverGet(path);
        assertTrue(answer, answer.startsWith("200 "));
        // Removes the four characters of "200 ".
        return answer.substring(4);
    }

    static JSONObject serverJson(String path) throws Exception {
        return new JSONObject(serverOk(path));
    }

    static JSONArray serverGetArray(String path) throws Exception {
        return new JSONArray(serverOk(path));
    }

    /** Leaves no sign-in, settings or cart id behind for the next test. */
    static void reset() {
        // commit writes synchronously, so the next test reads cleared settings.
        RuntimeEnvironment.getApplication().getSharedPreferences(JCConstants.USER_DEFAULT, 0).edit().clear().commit();
        JCAuthorizationManager.getInstance().clearOAuth();
        JCCartManager.getInstance().setGuestCartId(0);
        RendavioApplication.customer = null;
        SettingManager.currentLanguage = null;
        SettingManager.sharedManager().changedLang = false;
        SettingManager.sharedManager().changedCurrency = false;
        JCAccountHelper.storeId = null;
        // The currency goes back to HKD at a ratio of 1.
        JCAccountHelper.currency = "HKD";
        JCCurrencyHelper.getInstance().setRatio(1);
        Locale.setDefault(START_LOCALE);
        main = null;
        JCNetworkManager.getInstance().reset(); // an answer still on its way reaches no later test
        ShopServer.stop();
    }
}
