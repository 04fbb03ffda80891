/*
 * Checks the product page's share flow. Tapping share opens a pop-up, and its grid of targets gets
 * an adapter only after the picture step ends. Picking a target whose package is missing shows a
 * message. Once the package is installed, the same pick opens a share box with the product's text
 * and picture, and sharing from it ends in the failure message with the box gone or hidden. The
 * second test stops the server so the picture cannot be fetched, still gets the targets, then
 * rebuilds the activity and expects both share dialogs to be gone.
 */
package com.rendavio.jancartui4.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.Fragment.Dialog.ShareBoxDialog;
import com.rendavio.jancartui4.Fragment.Dialog.SharePopUpDialog;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.stubserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Sharing a product: the share targets once its picture is saved, the share box, the stand-in's answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest {
    @After
    public void stop() {
        // Runs after every test, so the server or app state one test changed is cleared before the
        // next.
        CatalogueSteps.reset();
    }

    @Test
    public void shareOpensWithTheProductsPictureAndTextAndTheStandInSharesNothing() {
        // Product 52 is the Fuji Apple page; its description and picture are what the share box is
        // expected to show.
        ProductDetailActivity apple = CatalogueSteps.product(CatalogueSteps.startApp(), 52);
        apple.findViewById(R.id.btn_share).performClick();
        // The pop-up appears asynchronously, so the test polls before taking the first dialog.
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(apple).isEmpty());
        SharePopUpDialog share = (SharePopUpDialog) ShopScreens.dialogs(apple).get(0);
        GridView targets = (GridView) share.getDialog().findViewById(R.id.gridView_share);
        ShopScreens.waitFor(() -> targets.getAdapter() != null); // once the product's picture is downloaded and saved
        // Two targets are listed; the one at position 1 is tapped below.
        assertEquals(2, targets.getAdapter().getCount());

        targets.performItemClick(targets.getChildAt(1), 1, 1); // WhatsApp, not on this device
        ShopScreens.waitFor(() -> !CatalogueSteps.dialogTexts(apple).isEmpty());
        // With the target's package absent, the message dialog's texts are the not-installed
        // message and its Close button, in that order.
        assertEquals(Arrays.asList(apple.getString(R.string.app_not_installed), "Close"), CatalogueSteps.dialogTexts(apple));
        // The message lives as a child fragment of the pop-up under the tag msgDialog; closing it
        // leaves the pop-up open for the second tap.
        share.getChildFragmentManager().findFragmentByTag("msgDialog").getView().findViewById(R.id.btn_close).performClick();

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registering the package with the shadow package manager makes the same target count as
        // installed on the next tap.
        shadowOf(apple.getPackageManager()).installPackage(whatsApp);
        targets.performItemClick(targets.getChildAt(1), 1, 1);
        ShopScreens.waitFor(() -> apple.getSupportFragmentManager().findFragmentByTag("ShareBoxDialog") != null);
        View box = ((DialogFragment) apple.getSupportFragmentManager().findFragmentByTag("ShareBoxDialog")).getView();
        assertEquals("Fuji apples from Aomori, picked ripe.", ((TextView) box.findViewById(R.id.ed_share_text)).getText().toString().trim());
        ImageView picture = (ImageView) box.findViewById(R.id.img_share_content);
        // The expected bitmap comes from the same URL, built from the API_DOMAIN_DASH config
        // value; the class runs in NATIVE graphics mode, so sameAs compares real pixels.
        String url = JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + "media/catalog/product/apple.jpg";
        assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap().sameAs(CatalogueSteps.picture(url)));

        // Sharing from the box ends in the fail_process message with a Close button, which the
        // test waits for.
        box.findViewById(R.id.btn_share).performClick();
        ShopScreens.waitFor(() -> CatalogueSteps.dialogTexts(apple).contains("Close"));
        assertEquals(Arrays.asList(apple.getString(R.string.fail_process), "Close"), CatalogueSteps.dialogTexts(apple));
        // Either the box fragment was removed or it stays attached but not visible; both count as
        // closed.
        assertTrue(apple.getSupportFragmentManager().findFragmentByTag("ShareBoxDialog") == null
                || !((ShareBoxDialog) apple.getSupportFragmentManager().findFragmentByTag("ShareBoxDialog")).isVisible());
    }

    @Test
    public void shareTargetsComeWithoutThePictureAndCloseWhenARotationRebuildsThePage() {
        // A controller is used instead of following an intent so the activity can be recreated
        // later; startApp() serves as the intent's context and productid 52 is the extra the page
        // reads.
        ActivityController<ProductDetailActivity> screen = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(CatalogueSteps.startApp(), ProductDetailActivity.class).putExtra("productid", 52)).setup();
        ProductDetailActivity apple = screen.get();
        // Waits until loading ends and the name is filled, so share acts on a loaded product.
        ShopScreens.waitFor(() -> !ShopScreens.loading(apple) && CatalogueSteps.text(apple, R.id.name_text_view).length() > 0);
        // Stopping the server before share is tapped makes the picture download fail.
        ShopServer.stop(); // the picture cannot be downloaded
        apple.findViewById(R.id.btn_share).performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(apple).isEmpty());
        GridView targets = (GridView) ShopScreens.dialogs(apple).get(0).getDialog().findViewById(R.id.gridView_share);
        // The targets still get an adapter after the failed download.
        ShopScreens.waitFor(() -> targets.getAdapter() != null);
        // The server is started again so the page rebuilt by recreate() can load the product.
        ShopScreens.startServer();

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(apple.getPackageManager()).installPackage(whatsApp);
        targets.performItemClick(targets.getChildAt(1), 1, 1);
        ShopScreens.waitFor(() -> apple.getSupportFragmentManager().findFragmentByTag("ShareBoxDialog") != null);
        screen.recreate(); // restored without their product and listener, they close
        // Waiting for the name again shows the rebuilt page has loaded before its fragment manager
        // is checked.
        ShopScreens.waitFor(() -> CatalogueSteps.text(screen.get(), R.id.name_text_view).length() > 0);
        for (String tag : new String[] {"SharePopUpDialog", "ShareBoxDialog"}) {
            // screen.get() returns the rebuilt activity, so each tag is looked up in the new
            // fragment manager.
            assertEquals(null, screen.get().getSupportFragmentManager().findFragmentByTag(tag));
        }
    }
}
