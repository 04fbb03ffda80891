/*
 * Drives the checkout address step in ShippingInfoActivity as a guest and as signed-in customers,
 * then reads back what the server's carts and address book hold. Each test opens the billing form
 * through a helper inherited from CheckoutSteps, fills it through the server-fed pickers and typed
 * fields, and presses next step through next(), which hands back the intent of the screen that
 * step starts. The cases are one form filling both cart addresses, a second form for another
 * shipping address, the address book and its save prompt, requests refused once the session has
 * ended, and a rotation closing open pickers.
 */
package com.rendavio.jancartui4.Checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.rendavio.jancartui4.Activity.ConfirmPaymentActivity;
import com.rendavio.jancartui4.Activity.ShippingInfoActivity;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The billing and shipping address screens. */
public class ShippingInfoTest extends CheckoutSteps {
    /** Next step, and the confirm screen it opens once the server has the addresses. */
    static Intent next(ShippingInfoActivity screen) {
        // The result is whatever started() reports after the click. The tests read it as the
        // confirm screen's intent, or as the second address form's intent when the same-address
        // toggle is off.
        click(screen, R.id.btn_next_step);
        return started(screen);
    }

    @Test
    public void aGuestsAddressFromTheServersPickersReachesTheCart() throws Exception {
        ShippingInfoActivity billing = asGuest(52);
        assertEquals(View.GONE, billing.findViewById(R.id.address_book).getVisibility());
        // An empty form is refused with the input_all_info message and a Close button, which has
        // to be closed before the form can be used again.
        click(billing, R.id.btn_next_step);
        assertEquals(List.of(billing.getString(R.string.input_all_info), "Close"), messages(billing));
        closeMessages(billing);

        click(billing, R.id.lo_country);
        // The country picker lists exactly the two countries the server offers, in this order.
        assertEquals(List.of("Hong Kong", "Macau"), rows(dialog(billing, "SelectPopUpDialog")));
        pick(billing, "SelectPopUpDialog", "Hong Kong");
        // The district rows asserted next are the Hong Kong ones, so the country pick must have
        // been applied before the district field is opened.
        settle(billing);
        click(billing, R.id.ed_district);
        assertEquals(List.of("Hong Kong Island", "Kowloon", "New Territories"), rows(dialog(billing, "SelectPopUpDialog")));
        pick(billing, "SelectPopUpDialog", "New Territories");
        // The comma splits the typed text into the two street lines checked below.
        typeAddress(billing, "8 Castle Peak Road, Flat 3");
        Intent confirm = next(billing);

        assertEquals(ConfirmPaymentActivity.class.getName(), confirm.getComponent().getClassName());
        // The picked region travels to the confirm screen as a code, while the cart's shipping
        // address below keeps region_id 903.
        assertEquals("NT", confirm.getStringExtra("regionCode"));
        JSONObject addresses = guestCart().getJSONObject("addresses");
        JSONObject bill = addresses.getJSONObject("billing_address"), ship = addresses.getJSONObject("shipping_address");
        assertEquals("New Territories", bill.getString("region"));
        assertEquals("[\"8 Castle Peak Road\",\"Flat 3\"]", bill.getJSONArray("street").toString());
        assertEquals("Tai Man", ship.getString("firstname"));
        assertEquals("903", ship.getString("region_id"));
        // The email on the guest cart is never typed in this test.
        assertEquals("tai@example.com", guestCart().getString("customer_email"));
    }

    @Test
    public void aSecondFormTakesAnotherShippingAddress() throws Exception {
        ShippingInfoActivity billing = asGuest(52);
        fillAddress(billing, "Hong Kong", "New Territories", "8 Castle Peak Road");
        // With the toggle off, next step opens a second ShippingInfoActivity instead of the
        // confirm screen.
        check(billing, R.id.toggle_address, false);
        ShippingInfoActivity shipping = open(ShippingInfoActivity.class, next(billing));
        // Before a country is picked, the second form shows only these four texts.
        assertEquals(List.of("Country", "Next Step", "Back", "Shipping Address"), ShopScreens.screenTexts(shipping));
        // The district is passed as null because there is no district picker for Macau. The
        // district is typed on the next line instead.
        fillAddress(shipping, "Macau", null, "12 Avenida da Praia");
        type(shipping, R.id.ed_district, "Taipa");
        type(shipping, R.id.ed_city, "Macau");
        type(shipping, R.id.ed_postal_code, "999078");
        Intent confirm = next(shipping);

        assertEquals(null, confirm.getStringExtra("regionCode")); // Macau has no regions
        JSONObject addresses = guestCart().getJSONObject("addresses");
        // The billing address from the first form is still on the cart after the second form is
        // sent.
        assertEquals("New Territories", addresses.getJSONObject("billing_address").getString("region"));
        JSONObject ship = addresses.getJSONObject("shipping_address");
        assertEquals("MO", ship.getString("country_id"));
        // The region holds Macau, not the typed district Taipa.
        assertEquals("Macau", ship.getString("region"));
        assertEquals("12 Avenida da Praia", ship.getJSONArray("street").getString(0));
    }

    @Test
    public void aCustomerPicksFromTheAddressBookAndSavesANewAddress() throws Exception {
        ShippingInfoActivity billing = asAda(52);
        // The form opens already filled from the customer's one saved address.
        assertTrue(ShopScreens.screenTexts(billing).containsAll(List.of("Lee", "Ada", "91234567", "Hong Kong", "1 Nathan Road,Flat 2A")));
        click(billing, R.id.address_book);
        // The address book shows each address as one row, with the name on the first line and the
        // street plus country on the second.
        assertEquals(List.of("Ada Lee\n1 Nathan Road,Flat 2A, Hong Kong"), rows(dialog(billing, "addressDialog")));
        pick(billing, "addressDialog", "Ada Lee");
        settle(billing);
        type(billing, R.id.ed_address, "8 Harbour Road");
        click(billing, R.id.btn_next_step);
        dialog(billing, "saveAddressDialog").cancel(); // the prompt put away, the form changed again
        // A condition that is always true idles the main looper once, so the cancel takes effect
        // before the next edit.
        ShopScreens.waitFor(() -> true);
        type(billing, R.id.ed_address, "9 Harbour Road");
        click(billing, R.id.btn_next_step);
        // Because the form differs from the book entry, next step asks whether to save the
        // address.
        assertTrue(messages(billing).contains(billing.getString(R.string.save_address)));
        click(dialog(billing, "saveAddressDialog").findViewById(R.id.btn_use));
        started(billing);

        JSONArray book = server("customers/7/addresses").getJSONArray("list");
        // The book grows from one entry to two, and the new address is the last one.
        assertEquals(2, book.length());
        assertEquals("9 Harbour Road", book.getJSONObject(1).getJSONArray("street").getString(0));
        assertEquals("Hong Kong", book.getJSONObject(1).getString("region")); // the book gets the region text, for Hong Kong its name
        JSONObject bill = checkoutCart().getJSONObject("addresses").getJSONObject("billing_address");
        assertEquals("9 Harbour Road", bill.getJSONArray("street").getString(0));
        // Unlike the book, the billing address on the cart carries region_id 902.
        assertEquals("902", bill.getString("region_id"));
    }

    @Test
    public void aSavedAddressOutsideHongKongKeepsItsPostcode() throws Exception {
        ShippingInfoActivity billing = asAda(52);
        fillAddress(billing, "Macau", null, "12 Avenida da Praia");
        type(billing, R.id.ed_city, "Macau");
        type(billing, R.id.ed_postal_code, "999078");
        click(billing, R.id.btn_next_step);
        click(dialog(billing, "saveAddressDialog").findViewById(R.id.btn_use));
        started(billing);
        click(billing, R.id.address_book);
        // The row is chosen by its text, so the address just saved is the one loaded back.
        pick(billing, "addressDialog", "Tai Man Chan");
        settle(billing);
        // The typed postcode survives the trip through the address book.
        assertEquals("999078", ((EditText) billing.findViewById(R.id.ed_postal_code)).getText().toString());
    }

    @Test
    public void anEmptyAddressBookHasNoButton() {
        ShippingInfoActivity billing = open(ShippingInfoActivity.class, signIn(52, "ben@example.com", "Passw0rd"));
        assertEquals(View.GONE, billing.findViewById(R.id.address_book).getVisibility());
    }

    /** The session ended on the server: the address book can't be read, nor the new address saved. */
    @Test
    public void refusedAddressRequestsAreReported() throws Exception {
        // The sign-in intent is built before the session is ended elsewhere, so the form's first
        // address-book request is refused and reported as a network error.
        Intent next = signIn(52, "ada@example.com", "Secret123");
        signedInElsewhere();
        ShippingInfoActivity billing = open(ShippingInfoActivity.class, next);
        assertEquals(List.of(billing.getString(R.string.error_network), "Close"), messages(billing));
        closeMessages(billing);
        fillAddress(billing, "Hong Kong", "Kowloon", "1 Nathan Road");
        click(billing, R.id.btn_next_step);
        click(dialog(billing, "saveAddressDialog").findViewById(R.id.btn_use));
        settle(billing);
        // Saving the new address is refused too, and this time the invalid-input message is shown.
        assertEquals(List.of(billing.getString(R.string.error_invalid_input), "Close"), messages(billing));
    }

    @Test
    public void aRotationClosesTheAddressBookAndTheCountryPicker() {
        // The ActivityController is kept so the same screen can be recreated as a rotation would.
        ActivityController<ShippingInfoActivity> screen = Robolectric.buildActivity(ShippingInfoActivity.class,
                signIn(52, "ada@example.com", "Secret123")).setup();
        settle(screen.get());
        // The openers and the tags are paired by index.
        int[] openers = {R.id.address_book, R.id.lo_country};
        String[] tags = {"addressDialog", "SelectPopUpDialog"};
        for (int i = 0; i < openers.length; i++) {
            click(screen.get(), openers[i]);
            dialog(screen.get(), tags[i]);
            screen.recreate(); // restored without its rows and listener, it closes
            settle(screen.get());
            // After recreation, no fragment remains under the opened dialog's tag.
            assertNull(screen.get().getSupportFragmentManager().findFragmentByTag(tags[i]));
        }
    }
}
