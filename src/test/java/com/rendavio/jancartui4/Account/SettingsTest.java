/*
 * Checks the language and currency choices on the mine menu: the store id in JCAccountHelper, the
 * category names and prices on the main screen's pager, and what a cold start restores. choose
 * hides the fact that a language pick finishes the mine screen and starts a new one, and always
 * returns the live instance. page follows a menu row into WebviewActivity and reads the URL last
 * loaded through the Robolectric WebView shadow.
 */
package com.rendavio.jancartui4.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.MineActivity;
import com.rendavio.jancartui4.Activity.WebviewActivity;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.Helper.SettingManager;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Language and currency from the mine menu: the store and prices they pick, kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void tearDown() {
        // Runs after each test so the chosen language, currency and server do not leak into later
        // tests.
        AccountSteps.reset();
    }

    /**
     * Texts are read only from the pager, so names in the menu or the toolbar cannot satisfy a
     * check.
     */
    private static List<String> pages(MainFlowActivity main) {
        return ShopScreens.texts(main.findViewById(R.id.pager));
    }

    /** Picks a row of the mine menu's language or currency list; the mine screen restarts itself after a language. */
    private static MineActivity choose(MineActivity mine, int row, String value) {
        AccountSteps.click(mine, row);
        AccountSteps.pick(mine, value);
        // A currency pick leaves the activity running, so it is returned as is; only a finishing
        // activity is followed to its replacement.
        if (!mine.isFinishing()) return mine;
        mine = ShopScreens.follow(mine, MineActivity.class);
        // A separate variable is needed because mine is reassigned and the lambda needs one that
        // is never reassigned.
        MineActivity restarted = mine;
        ShopScreens.waitFor(() -> !ShopScreens.loading(restarted));
        return mine;
    }

    @Test
    public void languagePicksTheMatchingStoreAndReloadsTheMainScreenInIt() {
        MainFlowActivity main = AccountSteps.startApp();
        // The app starts on store "1"; in these tests Traditional Chinese selects "2" and
        // Simplified Chinese selects "3".
        assertEquals("1", JCAccountHelper.storeId);
        MineActivity mine = choose(AccountSteps.openMine(main), R.id.lo_language, "Traditional Chinese");
        assertEquals("2", JCAccountHelper.storeId);
        assertTrue(ShopScreens.screenTexts(mine).contains("Traditional Chinese"));
        MainFlowActivity tc = AccountSteps.backToMain();
        // Waits until both escaped category names appear on the reloaded pager, then checks that
        // the English name is gone.
        ShopScreens.waitFor(() -> pages(tc).contains("\u6c34\u679c") && pages(tc).contains("\u852c\u83dc"));
        assertTrue(pages(tc).toString(), !pages(tc).contains("Vegetables"));

        choose(AccountSteps.openMine(tc), R.id.lo_language, "English");
        assertEquals("1", JCAccountHelper.storeId);
        MainFlowActivity en = AccountSteps.backToMain();
        ShopScreens.waitFor(() -> pages(en).contains("Vegetables") && !pages(en).contains("\u852c\u83dc"));
    }

    @Test
    public void currencyConvertsPricesByTheServersRateAndBothSettingsSurviveARestart() {
        MainFlowActivity main = AccountSteps.startApp();
        // The HKD price must be on screen first, so its disappearance below proves the conversion
        // happened.
        ShopScreens.waitFor(() -> pages(main).contains("HKD12.00"));
        MineActivity mine = choose(AccountSteps.openMine(main), R.id.lo_currency, "USD");
        assertTrue(ShopScreens.screenTexts(mine).contains("USD"));
        // The language is chosen after the currency so that both settings are saved before the
        // restart.
        choose(mine, R.id.lo_language, "Simplified Chinese");
        MainFlowActivity usd = AccountSteps.backToMain();
        ShopScreens.waitFor(() -> pages(usd).contains("USD1.55") && pages(usd).contains("USD5.03") && !pages(usd).contains("HKD12.00"));

        // a new start of the app: only what was saved remains
        SettingManager.currentLanguage = null;
        // The in-memory store, currency and rate are cleared so that only saved settings can bring
        // them back; a ratio of 1 means prices would show unconverted.
        JCAccountHelper.storeId = null;
        JCAccountHelper.currency = "HKD";
        JCCurrencyHelper.getInstance().setRatio(1);
        MainFlowActivity again = AccountSteps.startMain();
        // The saved Simplified Chinese choice must restore store "3" before any menu is opened.
        assertEquals("3", JCAccountHelper.storeId);
        ShopScreens.waitFor(() -> pages(again).contains("USD1.55") && pages(again).contains("USD1.93"));
        List<String> menu = ShopScreens.screenTexts(AccountSteps.openMine(again));
        assertTrue(menu.toString(), menu.contains("USD") && menu.contains("Simplified Chinese"));
    }

    /**
     * Opens a menu row, follows it to the web view screen, checks the screen's title and returns
     * the page it loaded.
     */
    private static String page(MineActivity mine, int row, String title) {
        AccountSteps.click(mine, row);
        WebviewActivity web = ShopScreens.follow(mine, WebviewActivity.class);
        assertTrue(ShopScreens.screenTexts(web).contains(title));
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void aboutAndTermsShowTheBundledPageForTheLanguage() {
        MineActivity mine = AccountSteps.openMine(AccountSteps.startApp());
        // English gets the English about page, and the terms page is the same file name.
        assertEquals("file:///android_asset/html/about_us_eng.html", page(mine, R.id.lo_about, "About Us"));
        assertEquals("file:///android_asset/html/t_c.html", page(mine, R.id.lo_terms, "Terms & Conditions"));
        mine = choose(mine, R.id.lo_language, "Traditional Chinese");
        // After Traditional Chinese is picked, about points to a different bundled file.
        assertEquals("file:///android_asset/html/about_us_chin.html", page(mine, R.id.lo_about, "About Us"));
    }
}
