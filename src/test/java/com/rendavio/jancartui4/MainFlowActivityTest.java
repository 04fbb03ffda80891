/*
 * Checks MainFlowActivity's start against ShopServer. Before each test, the server is started and
 * the activity is launched and awaited until its pager is built and shows texts from two pages.
 * One test checks the values set up from the server, the page the pager opens on, and the licence
 * message whose Close button finishes the activity. The other test taps the three tabs.
 */
package com.rendavio.jancartui4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;

import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.stubserver.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The shop app's start: set-up from the server, the three pages, the licence check and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowActivityTest {
    private MainFlowActivity main;
    private ViewPager pager;

    @Before
    public void start() {
        ShopScreens.startServer();
        main = ShopScreens.whenLoaded(ShopScreens.startMain());
        pager = (ViewPager) main.findViewById(R.id.pager);
        // Fruit week and Vegetables are waited for together, so both pages have loaded from the
        // server.
        ShopScreens.waitFor(() -> ShopScreens.texts(pager).contains("Fruit week") && ShopScreens.texts(pager).contains("Vegetables"));
    }

    @After
    public void stop() {
        ShopServer.stop();
    }

    @Test
    public void startBuildsThePagesFromTheServerBehindTheLicenceRefusal() {
        assertEquals("1", JCAccountHelper.storeId);
        assertEquals(3, JCCurrencyHelper.getInstance().getCurrencies().size());
        // Pager positions are compared modulo three, so only which of the three pages is shown
        // counts.
        assertEquals(1, pager.getCurrentItem() % 3);

        List<String> texts = ShopScreens.screenTexts(main);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.error_invalid_app)));
        // The first showing dialog is taken as the licence message.
        DialogFragment licence = ShopScreens.dialogs(main).get(0);
        licence.getDialog().findViewById(R.id.btn_close).performClick();
        // Closing the message finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void tabsSwitchPages() {
        main.findViewById(R.id.tv_p_cat).performClick();
        ShopScreens.waitFor(() -> true);
        // The categories tab leads to page 0, the highlights tab to page 2, and home back to page
        // 1.
        assertEquals(0, pager.getCurrentItem() % 3);
        main.findViewById(R.id.tv_p_highlight).performClick();
        ShopScreens.waitFor(() -> true);
        assertEquals(2, pager.getCurrentItem() % 3);
        main.findViewById(R.id.lo_home).performClick();
        ShopScreens.waitFor(() -> true);
        assertEquals(1, pager.getCurrentItem() % 3);
    }
}
