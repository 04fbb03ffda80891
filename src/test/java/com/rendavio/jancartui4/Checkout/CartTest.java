/*
 * Tests the cart screen against the server's guest or customer cart, with lines added through
 * product pages or CheckoutSteps. Rows and totals must match the server and refresh on a pull.
 * Edit-mode changes reach the server through doneEditing and are undone by Discard; a refused
 * option change leaves the cart as it was, and deleting every line empties both screen and server.
 * Coupon and points are applied and cancelled through their dialogs, with the server's fields
 * checked each time. A rotation keeps the points dialog and drops the coupon one, and an empty
 * cart answers each button with the same message.
 */
package com.rendavio.jancartui4.Checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.rendavio.jancartapi.ServerCalls;
import com.rendavio.jancartui4.Activity.CartActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The cart screen, its edit mode, coupon and points, against the server's cart. */
public class CartTest extends CheckoutSteps {
    /** Fuji Apple (12.00) and a 1 L apple juice (50.00), added from their product pages. */
    private static CartActivity appleAndJuice() {
        // Product 52 is added without opening its page; the juice goes through its page so both
        // options can be chosen, 1 L and Apple, by the same indices AddToCartTest uses.
        addToCart(52);
        ProductDetailActivity juice = openProduct(83);
        AddToCartTest.choose(juice, 0, 1);
        AddToCartTest.choose(juice, 1, 0);
        click(juice, R.id.add_to_cart_button);
        settle(juice);
        // Finishing the juice page leaves the cart opened next as the screen under test.
        juice.finish();
        return open(CartActivity.class, null);
    }

    private static List<String> texts(CartActivity cart) {
        // Texts are read from the whole window, so the fixed sublist positions in the tests depend
        // on the screen's layout order.
        return ShopScreens.texts(cart.getWindow().getDecorView());
    }

    private static void useCoupon(CartActivity cart, String code) {
        // The coupon button opens couponDialog with a text field; btn_use submits the typed code
        // and settle() waits for the answer.
        click(cart, R.id.btn_coupon);
        Dialog dialog = dialog(cart, "couponDialog");
        ((EditText) dialog.findViewById(R.id.ed_dialog_content)).setText(code);
        click(dialog.findViewById(R.id.btn_use));
        settle(cart);
    }

    @Test
    public void linesAndTotalsAreTheServersAndPullingRefreshesThem() throws Exception {
        CartActivity cart = appleAndJuice();
        // Newest line first; the total 62.00 is 50 + 12.
        assertEquals(List.of("Items:", "2", "Organic Juice", "HKD50.00", "Quantity: 1", "Fuji Apple", "HKD12.00", "Quantity: 1",
                "Use Coupon", "Total", "HKD", "62.00", "Pay Now"), texts(cart).subList(0, 13));
        assertEquals(62.0, guestCart().getDouble("grand_total"), 0);
        assertEquals(View.GONE, cart.findViewById(R.id.btn_point).getVisibility()); // points are for customers

        addToCart(57); // a Navel Orange, from another screen
        // Pulling the list fetches the cart again, so the orange added elsewhere appears: 3 items
        // and a total of 62 + 9 = 71.
        pull(cart.findViewById(R.id.list_product_cart));
        settle(cart);
        assertEquals(List.of("Items:", "3", "Navel Orange", "HKD9.00"), texts(cart).subList(0, 4));
        assertTrue(texts(cart).contains("71.00"));
    }

    @Test
    public void editModeSavesQuantitiesAndOptionsDeletesAndDiscardRestores() throws Exception {
        CartActivity cart = appleAndJuice();
        // Entering edit mode selects the first row, hence "1 selected".
        click(cart, R.id.edit);
        assertTrue(texts(cart).contains("1 selected"));
        click(row(cart, "Fuji Apple").findViewById(R.id.btn_plus));
        assertTrue(ShopScreens.texts(row(cart, "Fuji Apple")).contains("Quantity: 2"));
        // Discard drops the unsaved plus, so the apple row is back to quantity 1.
        click(withText(cart.getWindow().getDecorView(), "Discard"));
        settle(cart);
        assertTrue(ShopScreens.texts(row(cart, "Fuji Apple")).contains("Quantity: 1"));

        // the juice's options, shown in its editor: choosing 500 ml resets the flavour, which must be chosen again
        click(cart, R.id.edit);
        click(row(cart, "Organic Juice").findViewById(R.id.btn_edit_option));
        // The editor fills in asynchronously; seeing "1 L" shows the line's current options have
        // loaded.
        ShopScreens.waitFor(() -> ShopScreens.texts(row(cart, "Organic Juice")).contains("1 L"));
        assertTrue(ShopScreens.texts(row(cart, "Organic Juice")).contains("Apple"));
        chooseInEditor(cart, "1 L", 0); // 500 ml
        doneEditing(cart);
        // Done is refused while the flavour is still unchosen, and the message shown is
        // exceed_qty.
        assertTrue(messages(cart).contains(cart.getString(R.string.exceed_qty)));
        assertEquals(62.0, guestCart().getDouble("grand_total"), 0); // the refused change left the cart as it was
        // Closing the message before the next edit round keeps it out of later message checks.
        closeMessages(cart);

        click(cart, R.id.edit);
        click(row(cart, "Fuji Apple").findViewById(R.id.btn_plus));
        click(row(cart, "Organic Juice").findViewById(R.id.btn_edit_option));
        ShopScreens.waitFor(() -> ShopScreens.texts(row(cart, "Organic Juice")).contains("1 L"));
        chooseInEditor(cart, "1 L", 0);
        chooseInEditor(cart, "Flavour", 1); // Orange
        doneEditing(cart);
        JSONObject server = guestCart();
        assertEquals(2, line(server, "Fuji Apple").getInt("qty"));
        // Looking the line up by its new name shows the size and flavour change reached the
        // server.
        line(server, "Organic Juice 500 ml Orange");
        assertTrue(texts(cart).contains("54.00")); // 2 x 12 + 30

        // the first row starts selected; tapping the other row selects it too, and both are deleted
        click(cart, R.id.edit);
        tapRow(cart, "Fuji Apple");
        assertTrue(texts(cart).contains("2 selected"));
        click(withText(cart.getWindow().getDecorView(), "Delete"));
        assertTrue(messages(cart).contains(cart.getString(R.string.cart_item_delete_confirm)));
        // Delete asks for confirmation in deleteConfirmDialog, and btn_use confirms it.
        click(dialog(cart, "deleteConfirmDialog").findViewById(R.id.btn_use));
        settle(cart);
        assertEquals(0, guestCart().getJSONArray("items").length());
        // The item counter reads 0 once both lines are gone.
        assertEquals("0", ((android.widget.TextView) cart.findViewById(R.id.tv_product_num)).getText().toString());
    }

    @Test
    public void aBundleLineShowsItsDefaultChoiceOnceInTheEditor() {
        addToCart(158); // Fruit Hamper with its default fruit, Fuji Apple
        CartActivity cart = open(CartActivity.class, null);
        click(cart, R.id.edit);
        click(row(cart, "Fruit Hamper").findViewById(R.id.btn_edit_option));
        // The editor is read once the bundle quantity 6 is on screen.
        ShopScreens.waitFor(() -> ShopScreens.texts(row(cart, "Fruit Hamper")).contains("6"));
        List<String> editor = ShopScreens.texts(row(cart, "Fruit Hamper"));
        // The last four texts are the fruit choice with 6 and the drink option with 0, so the
        // default fruit is listed once.
        assertEquals(List.of("Fuji Apple", "6", "Drink", "0"), editor.subList(editor.size() - 4, editor.size()));
    }

    /** Opens the option row showing the text in the open editor and chooses the option at the index. */
    private static void chooseInEditor(CartActivity cart, String rowText, int option) {
        // Finds the text inside the juice row's editor and clicks its parent, the option row
        // holding it; this helper always looks in the Organic Juice row.
        click((View) withText(row(cart, "Organic Juice"), rowText).getParent());
        Dialog dialog = dialog(cart, "ConfigurableDialog");
        ((android.widget.ListView) dialog.findViewById(R.id.list_view)).performItemClick(null, option, option);
        click(dialog.findViewById(R.id.btn_use));
    }

    @Test
    public void couponIsAppliedAndCancelledAndAWrongOneRefused() throws Exception {
        CartActivity cart = appleAndJuice();
        // An empty code is answered with no_coupon.
        useCoupon(cart, "");
        assertTrue(messages(cart).contains(cart.getString(R.string.no_coupon)));
        useCoupon(cart, "SPRING14"); // expired
        assertTrue(messages(cart).contains(cart.getString(R.string.wrong_coupon)));
        assertTrue(guestCart().isNull("coupon_code"));
        closeMessages(cart);

        // The code is typed in lower case and the server stores it in upper case.
        useCoupon(cart, "save10");
        assertEquals("SAVE10", guestCart().getString("coupon_code"));
        // 10% of 62.00 is 6.20, leaving 55.80; with a coupon the button reads Cancel Coupon and a
        // subtotal row appears.
        assertEquals(List.of("Cancel Coupon", "Subtotal", "62.00", "Coupon saved", "-6.20", "Total", "HKD", "55.80"),
                texts(cart).subList(8, 16));
        // With a coupon applied, the same button cancels it without a dialog.
        click(cart, R.id.btn_coupon);
        settle(cart);
        assertTrue(guestCart().isNull("coupon_code"));
        assertEquals(List.of("Use Coupon", "Total", "HKD", "62.00"), texts(cart).subList(8, 12));
    }

    @Test
    public void pointsAreUsedAndCancelledByASignedInCustomer() throws Exception {
        // Signing in at the server first makes the cart added next the customer's, priced at the
        // customer's group price.
        ServerCalls.signIn("ada@example.com", "Secret123");
        addToCart(52); // 11.00 at Ada's group price
        CartActivity cart = open(CartActivity.class, null);
        pause(); // the balance comes after the cart
        click(cart, R.id.btn_point);
        Dialog dialog = dialog(cart, "PointDialog");
        // 150 is the customer's point balance shown by the dialog.
        assertEquals("150", ((android.widget.TextView) dialog.findViewById(R.id.tv_point)).getText().toString());
        ((EditText) dialog.findViewById(R.id.ed_point)).setText("101");
        click(dialog.findViewById(R.id.btn_use));
        // 101 points are refused with point_policy_three, and the same dialog is used again for a
        // smaller amount.
        assertTrue(messages(cart).contains(cart.getString(R.string.point_policy_three)));

        ((EditText) dialog.findViewById(R.id.ed_point)).setText("5");
        click(dialog.findViewById(R.id.btn_use));
        settle(cart);
        // The customer's cart id is taken from the first entry of the server's cart list, then
        // that cart is fetched.
        JSONObject server = server("carts/" + server("carts").getJSONArray("list").getJSONObject(0).getString("cart_id"));
        // The server keeps the points used on the shipping address as awardpoint_amount.
        assertEquals("5", server.getJSONObject("addresses").getJSONObject("shipping_address").getString("awardpoint_amount"));
        // 11.00 less 5 points worth HKD5.00 leaves 6.00, and the button now reads Cancel Points.
        assertEquals(List.of("Use Coupon", "Cancel Points", "Subtotal", "11.00", "Points used", "HKD5.00", "Total", "HKD", "6.00"),
                texts(cart).subList(5, 14));

        // With points in use, the button cancels them and the total returns to 11.00.
        click(cart, R.id.btn_point);
        settle(cart);
        assertEquals(List.of("Use Coupon", "Use Points", "Total", "HKD", "11.00"), texts(cart).subList(5, 10));
    }

    @Test
    public void aRotationKeepsThePointsDialogAndClosesTheCouponOne() {
        ServerCalls.signIn("ada@example.com", "Secret123");
        addToCart(52);
        // Built through a controller so the same screen can be recreated below.
        ActivityController<CartActivity> screen = Robolectric.buildActivity(CartActivity.class).setup();
        settle(screen.get());
        pause(); // the balance comes after the cart
        click(screen.get(), R.id.btn_point);
        // Both dialogs are open before the rotation, the coupon one opened last.
        click(screen.get(), R.id.btn_coupon);
        dialog(screen.get(), "couponDialog");
        screen.recreate(); // the coupon dialog is restored without its listener
        settle(screen.get());
        assertEquals("150", ((android.widget.TextView) dialog(screen.get(), "PointDialog").findViewById(R.id.tv_point)).getText().toString());
        // After recreate(), only the points dialog is left among the screen's dialogs.
        assertEquals(List.of("PointDialog"), ShopScreens.dialogs(screen.get()).stream().map(d -> d.getTag()).toList());
    }

    @Test
    public void anEmptyCartSaysSo() {
        // Nothing was added, so the cart starts empty.
        CartActivity cart = open(CartActivity.class, null);
        assertEquals(List.of("Items:", "0", "Use Coupon", "Total"), texts(cart).subList(0, 4));
        // The bottom, edit and coupon buttons each show only the empty_cart message with Close;
        // closing it each time keeps the next check to a single message.
        for (int button : new int[] {R.id.btn_bottom, R.id.edit, R.id.btn_coupon}) {
            click(cart, button);
            assertEquals(List.of(cart.getString(R.string.empty_cart), "Close"), messages(cart));
            closeMessages(cart);
        }
    }
}
