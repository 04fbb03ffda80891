package com.rendavio.jancartui4;

import android.support.v4.app.DialogFragment;

import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.stubserver.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the shop app as the host would: the stand-in server, then MainFlowActivity with
 * RendavioApplication from the manifest. Lets it load, prints the texts on screen and saves
 * screenshots of the main screen and of the licence message under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopAppStart {
    @Test
    public void start() throws Exception {
        ShopScreens.startServer();
        try {
            MainFlowActivity main = ShopScreens.whenLoaded(ShopScreens.startMain());
            // Fifty idle rounds with 20 ms sleeps, about a second, let late answers and images
            // arrive before the screenshot.
            for (int i = 0; i < 50; i++) {
                ShopScreens.waitFor(() -> true);
                Thread.sleep(20);
            }
            System.out.println("Shop app screen:");
            for (String text : ShopScreens.screenTexts(main)) {
                System.out.println("  " + text);
            }
            System.out.println("Screenshot: " + ShopScreens.screenshot(main.getWindow().getDecorView(), "shop-main"));
            for (DialogFragment dialog : ShopScreens.dialogs(main)) {
                // Every dialog is saved under the same name, so only the last one's picture is
                // kept.
                System.out.println("Screenshot: " + ShopScreens.screenshot(dialog.getDialog().getWindow().getDecorView(), "shop-licence"));
            }
        } finally {
            // Stopped even when the start fails, so the server is not left running for later
            // tests.
            ShopServer.stop();
        }
    }
}
