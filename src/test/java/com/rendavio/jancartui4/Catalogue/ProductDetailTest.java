/*
 * Robolectric tests of the product page against the stub shop server. They cover its header and
 * prices, pictures, certificates and related products, the price each customer group sees, and the
 * option rows of configurable, bundle and grouped products. Each test gets a new main activity in
 * start and ends with CatalogueSteps.reset. CatalogueSteps.product opens a page by product id. The
 * rows helper picks option rows out of the detail list by a view they contain, and choose drives a
 * row's dialog from tap to apply, checking the entries it offers on the way.
 */
package com.rendavio.jancartui4.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.jancartui4.Activity.FullscreenGalleryActivity;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.Fragment.Dialog.CertDialog;
import com.rendavio.jancartui4.Helper.SettingManager;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/** The product page: header and price, pictures, rules, certificates, related products and the option rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductDetailTest {
    /**
     * Set before each test; product pages are opened from it.
     */
    private MainFlowActivity main;

    @Before
    public void start() {
        main = CatalogueSteps.startApp();
    }

    @After
    public void stop() {
        CatalogueSteps.reset();
    }

    @Test
    public void productPageShowsTheProductItsPicturesRulesCertificatesAndRelated() {
        // Product 52 is the Fuji Apple used throughout these tests.
        ProductDetailActivity apple = CatalogueSteps.product(main, 52);
        assertEquals("Fuji Apple", CatalogueSteps.text(apple, R.id.actionbar_title));
        List<String> texts = ShopScreens.texts(apple.findViewById(R.id.scroll_view));
        // The first six texts of the page: name, code, stock, the price label, the special price
        // and the regular price.
        assertEquals(Arrays.asList("Fuji Apple", "Product code: APL-FUJI", "In stock", "Special price", "HKD12.00", "HKD15.00"), texts.subList(0, 6));
        // All texts joined with spaces and with line breaks removed, so a title and its value in
        // separate views, or a value wrapped over lines, match as one phrase such as Weight 1 kg.
        String page = String.join(" ", texts).replace("\n", "");
        for (String shown : new String[] {"Buy 5 or more: HKD11.50 each", "Buy 3 or more in Fruit, save 10%",
                "Description Fuji apples from Aomori, picked ripe.", "Weight 1 kg", "Origin Japan"}) {
            // On failure the message is the whole joined page.
            assertTrue(page, page.contains(shown));
        }

        ViewPager photos = (ViewPager) apple.findViewById(R.id.photo_view);
        // Two pictures, with the pager indicator shown.
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(View.VISIBLE, apple.findViewById(R.id.pager_indicator).getVisibility());
        // Tapping the first picture opens the full-screen gallery with the same two pictures; the
        // check waits until its first PhotoView has a drawable.
        photos.getChildAt(0).performClick();
        FullscreenGalleryActivity gallery = ShopScreens.follow(apple, FullscreenGalleryActivity.class);
        ViewPager full = (ViewPager) gallery.findViewById(R.id.full_viewpager);
        assertEquals(2, full.getAdapter().getCount());
        ShopScreens.waitFor(() -> ((PhotoView) full.getChildAt(0).findViewById(R.id.image_view)).getDrawable() != null);

        // The logos row is the first child of the certificate view's second child; the second logo
        // is tapped.
        ViewGroup logos = (ViewGroup) ((ViewGroup) ((ViewGroup) apple.findViewById(R.id.cer_view)).getChildAt(1)).getChildAt(0);
        logos.getChildAt(1).performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(apple).isEmpty());
        CertDialog cert = (CertDialog) ShopScreens.dialogs(apple).get(0);
        // The certificate dialog opens on the tapped logo, index 1.
        assertEquals(1, ((ViewPager) cert.getView().findViewById(R.id.full_viewpager)).getCurrentItem());
        cert.dismiss();

        // Related products sit at the same depth in their own section; the first cell's first
        // child takes the click.
        ViewGroup related = (ViewGroup) ((ViewGroup) ((ViewGroup) apple.findViewById(R.id.related_product_view)).getChildAt(1)).getChildAt(0);
        assertEquals(2, related.getChildCount());
        ((ViewGroup) related.getChildAt(0)).getChildAt(0).performClick();
        ProductDetailActivity gala = ShopScreens.follow(apple, ProductDetailActivity.class);
        ShopScreens.waitFor(() -> CatalogueSteps.text(gala, R.id.name_text_view).equals("Gala Apple"));
    }

    @Test
    public void priceFollowsTheSignedInCustomersGroup() {
        // One pair of price label and price per customer: a guest first, then each signed-in
        // customer in turn.
        String[][] seen = new String[3][];
        // A null entry means no sign-in, so the first pass sees the guest price.
        String[][] customers = {null, {"ada@example.com", "Secret123"}, {"ben@example.com", "Passw0rd"}};
        for (int i = 0; i < 3; i++) {
            if (customers[i] != null) {
                CatalogueSteps.signIn(customers[i][0], customers[i][1]);
            }
            // The page is opened again after each sign-in, and its label and price are read from
            // that new page.
            ProductDetailActivity apple = CatalogueSteps.product(main, 52);
            seen[i] = new String[] {CatalogueSteps.text(apple, R.id.tv_label_price), CatalogueSteps.text(apple, R.id.price_text_view)};
        }
        assertEquals(Arrays.asList("Special price", "HKD12.00"), Arrays.asList(seen[0])); // a guest
        assertEquals(Arrays.asList("Member price", "HKD11.00"), Arrays.asList(seen[1])); // group 1
        assertEquals(Arrays.asList("VIP price", "HKD10.00"), Arrays.asList(seen[2])); // group 4
    }

    @Test
    public void configurableRowsOpenTheirDialogOnlyInOrder() {
        // Product 83 is a configurable juice with a Size row and then a Flavour row.
        ProductDetailActivity juice = CatalogueSteps.product(main, 83);
        // Configurable rows are the detail rows that hold an arrow.
        List<View> rows = rows(juice, R.id.arrow_image_view);
        assertEquals(Arrays.asList("Size", "Flavour"), Arrays.asList(title(rows.get(0)), title(rows.get(1))));
        rows.get(1).performClick();
        assertTrue(ShopScreens.dialogs(juice).isEmpty()); // the flavour waits for a size

        // The dialog lists back, its title, Reset, the choices and Apply; once 1 L is applied, the
        // row's title shows the choice.
        choose(juice, rows.get(0), "1 L", Arrays.asList("Back", "Size", "Reset", "500 ml", "1 L", "Apply"));
        assertEquals("1 L", title(rows.get(0)));
        // of 1 L only Apple is in stock
        choose(juice, rows.get(1), "Apple", Arrays.asList("Back", "Flavour", "Reset", "Apple", "Apply"));
        assertEquals("Apple", title(rows.get(1)));
    }

    @Test
    public void bundleRowsOpenTheBundleDialogAndGroupedRowsTakeQuantities() {
        // Product 158 is a hamper; rows are picked by their quantity view, and the first holds its
        // default choice of six Fuji Apples.
        ProductDetailActivity hamper = CatalogueSteps.product(main, 158);
        List<View> rows = rows(hamper, R.id.quantity_text_view);
        assertEquals(Arrays.asList("Fuji Apple", "6"), ShopScreens.texts(rows.get(0))); // the default choice
        assertEquals(Arrays.asList("Drink", "0"), ShopScreens.texts(rows.get(1)));
        // A bundle row opens a choice dialog like a configurable one, and applying puts the chosen
        // product in the row's title.
        choose(hamper, rows.get(1), "Organic Juice 500 ml Apple", Arrays.asList("Back", "Drink", "Reset", "Organic Juice 500 ml Apple", "Apply"));
        assertEquals("Organic Juice 500 ml Apple", title(rows.get(1)));

        // The currency is switched before grouped product 75 is opened, so its rows show USD.
        SettingManager.sharedManager().changeCurrency("USD");
        ProductDetailActivity box = CatalogueSteps.product(main, 75);
        // Worked: 14.00 × 0.1289 = 1.8046, shown as USD1.80, and 16.00 × 0.1289 = 2.0624, shown as
        // USD2.06; the quantity starts at 0.
        rows = rows(box, R.id.quantity_text_view);
        // Broccoli: 16.00 with a special price of 14.00 (HKD), at 0.1289 USD a dollar
        assertEquals(Arrays.asList("Broccoli", "Special price", "USD1.80", "USD2.06", "0"), ShopScreens.texts(rows.get(1)));
        // A grouped row opens a quantity dialog; the typed 3 is applied with its use button.
        rows.get(1).performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(box).isEmpty());
        View quantity = ShopScreens.dialogs(box).get(0).getView();
        ((EditText) quantity.findViewById(R.id.ed_dialog_content)).setText("3");
        quantity.findViewById(R.id.btn_use).performClick();
        ShopScreens.waitFor(() -> true);
        assertEquals("3", ((TextView) rows.get(1).findViewById(R.id.quantity_text_view)).getText().toString());
    }

    @Test
    public void dialogsOpenOnThePageCloseWhenARotationRebuildsIt() {
        // Built through an ActivityController so that recreate can rebuild it as a rotation would;
        // the product id goes in the productid extra.
        ActivityController<ProductDetailActivity> screen = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(main, ProductDetailActivity.class).putExtra("productid", 52)).setup();
        ProductDetailActivity apple = screen.get();
        // The page counts as loaded once no loading indicator shows and the name is filled.
        ShopScreens.waitFor(() -> !ShopScreens.loading(apple) && CatalogueSteps.text(apple, R.id.name_text_view).length() > 0);
        apple.findViewById(R.id.add_to_cart_button).performClick();
        // The dialog that adding to the cart opens is left open.
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(apple).isEmpty()); // added: cart or shopping on
        // The same certificate logo as in the first test opens a second dialog over the first.
        ViewGroup logos = (ViewGroup) ((ViewGroup) ((ViewGroup) apple.findViewById(R.id.cer_view)).getChildAt(1)).getChildAt(0);
        logos.getChildAt(1).performClick();
        // Both dialogs must be open before the rebuild.
        ShopScreens.waitFor(() -> ShopScreens.dialogs(apple).size() == 2);
        screen.recreate(); // restored without their listener and pictures, they close
        ShopScreens.waitFor(() -> !ShopScreens.loading(screen.get()));
        assertEquals(Arrays.asList(), ShopScreens.dialogs(screen.get()));
    }

    /** The option rows of a product page: the rows of its detail list that hold the given view. */
    private static List<View> rows(ProductDetailActivity page, int id) {
        ViewGroup detail = (ViewGroup) page.findViewById(R.id.detail_view);
        List<View> rows = new ArrayList<>();
        // Only direct children of the detail list are scanned, in order, so the result follows the
        // rows' order on screen; a row is kept if the id is found anywhere inside it.
        for (int i = 0; i < detail.getChildCount(); i++) {
            if (detail.getChildAt(i).findViewById(id) != null) {
                rows.add(detail.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Reads a row's title view; after a choice is applied it holds that choice.
     */
    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title_text_view)).getText().toString();
    }

    /** Taps an option row, checks its dialog, picks a choice and applies it. */
    private static void choose(ProductDetailActivity page, View row, String choice, List<String> offered) {
        // Waits for the dialog, then settles so its list is drawn before its texts are compared,
        // in order, with the offered list.
        row.performClick();
        ShopScreens.waitFor(() -> !ShopScreens.dialogs(page).isEmpty());
        DialogFragment dialog = ShopScreens.dialogs(page).get(0);
        CatalogueSteps.settle();
        assertEquals(offered, ShopScreens.texts(dialog.getView()));
        // The choice is tapped in the dialog's list and then applied; the helper returns once no
        // dialog is left on the page.
        CatalogueSteps.tap((ListView) dialog.getView().findViewById(R.id.list_view), choice);
        dialog.getView().findViewById(R.id.btn_use).performClick();
        ShopScreens.waitFor(() -> ShopScreens.dialogs(page).isEmpty());
    }
}
