/*
 * Adds products of each type to the guest cart from their pages: a plain one, one needing a choice
 * in each attribute row, one whose option row takes a typed amount, and a bundle through Buy Now,
 * which opens the cart. The server's guest cart is then read back for names, quantities, chosen
 * options and bundle choices, and the cart screen's first rows and total are checked. A second
 * test shows that a missing option or an out-of-stock product leaves the guest cart id at 0 and
 * opens nothing.
 */
package com.rendavio.jancartui4.Checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartui4.Activity.CartActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Add to cart and buy now from the product page, for each product type. */
public class AddToCartTest extends CheckoutSteps {
    /** Chooses an option of the configurable product's attribute row in the option dialog. */
    static void choose(ProductDetailActivity page, int attribute, int option) {
        // Tapping the row's option view opens the ConfigurableDialog, which dialog() finds by its
        // tag.
        click(page.configurableOptionHolderArray.get(attribute).optionView);
        Dialog dialog = dialog(page, "ConfigurableDialog");
        ((ListView) dialog.findViewById(R.id.list_view)).performItemClick(null, option, option);
        click(dialog.findViewById(R.id.btn_use));
    }

    private static void add(ProductDetailActivity page) {
        click(page, R.id.add_to_cart_button);
        // Messages are read only after settle(), once the page has handled the add.
        settle(page);
        // The message list is the assertion text, so a failure shows what the page said instead.
        assertTrue(messages(page).toString(), messages(page).contains(page.getString(R.string.added_to_cart)));
        // Finishing the page leaves the next product page as the one under test.
        page.finish();
    }

    @Test
    public void eachProductTypeIsAddedWithItsOptionsAndBuyNowOpensTheCart() throws Exception {
        add(openProduct(52));

        ProductDetailActivity juice = openProduct(83);
        choose(juice, 0, 1); // 1 L
        choose(juice, 1, 0); // Apple
        add(juice);

        ProductDetailActivity box = openProduct(75);
        // The option row at index 1 of product 75 gets the amount; the 3 typed here becomes
        // Broccoli's quantity in the cart.
        click(box.groupOptionHolderArray.get(1).optionView);
        Dialog amount = dialog(box, "groupDialog");
        ((EditText) amount.findViewById(R.id.ed_dialog_content)).setText("3");
        click(amount.findViewById(R.id.btn_use));
        add(box);

        ProductDetailActivity hamper = openProduct(158);
        click(hamper, R.id.buy_now_button);
        settle(hamper);
        // Buy Now ends by starting CartActivity, which follow() opens from the product page.
        CartActivity cart = ShopScreens.follow(hamper, CartActivity.class);
        settle(cart);

        JSONArray items = guestCart().getJSONArray("items");
        assertEquals(5, items.length()); // four lines and the juice's child product
        assertEquals(1, items.getJSONObject(0).getInt("qty"));
        assertEquals("Fuji Apple", items.getJSONObject(0).getString("name"));
        assertEquals("Organic Juice 1 L Apple", items.getJSONObject(2).getString("name"));
        // Item 1 carries the juice's buy request, whose super_attribute holds both choices as a
        // JSON object, while item 2 is the child line named with both options.
        assertEquals("{\"501\":\"37\",\"502\":\"40\"}", items.getJSONObject(1).getJSONObject("buy_request").getJSONObject("super_attribute").toString());
        assertEquals("Broccoli", items.getJSONObject(3).getString("name"));
        assertEquals(3, items.getJSONObject(3).getInt("qty"));
        JSONObject hamperRequest = items.getJSONObject(4).getJSONObject("buy_request");
        // The bundle request lists the selection [1] under option 1, with a quantity of 6 for that
        // option.
        assertEquals("[1]", hamperRequest.getJSONObject("bundle_option").getJSONArray("1").toString());
        assertEquals("6", hamperRequest.getJSONObject("bundle_option_qty").getString("1"));
        // newest line first; 1 + 1 + 3 + 1 items for 12 + 50 + 42 + 69
        assertEquals(java.util.List.of("Items:", "6", "Fruit Hamper", "HKD69.00", "Quantity: 1", "Broccoli", "HKD14.00", "Quantity: 3"),
                ShopScreens.screenTexts(cart).subList(0, 8));
        // The grand total sits below the first eight texts, so it is looked for anywhere on the
        // screen.
        assertTrue(ShopScreens.screenTexts(cart).contains("173.00"));
    }

    @Test
    public void anAddTheServerOrTheOptionsRefuseAddsNothing() throws Exception {
        // The flavour row is left unchosen, so the server refuses the buy request and its Invalid
        // BuyRequest text is shown.
        ProductDetailActivity juice = openProduct(83);
        choose(juice, 0, 1); // 1 L, flavour not chosen
        click(juice, R.id.add_to_cart_button);
        settle(juice);
        assertTrue(messages(juice).contains("Invalid BuyRequest"));
        // The guest cart id stays 0, so the refused add created no cart.
        assertEquals(0, JCCartManager.getInstance().getGuestCartId());

        ProductDetailActivity pear = openProduct(56); // none in stock
        click(pear, R.id.buy_now_button);
        settle(pear);
        assertTrue(messages(pear).contains(pear.getString(R.string.product_detail_add_to_cart_fail)));
        assertEquals(0, JCCartManager.getInstance().getGuestCartId());
        // A failed Buy Now starts no activity, so the cart does not open.
        assertNull(shadowOf(pear).getNextStartedActivity());
    }
}
