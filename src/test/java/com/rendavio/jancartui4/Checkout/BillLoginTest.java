/*
 * Tests the checkout sign-in screen, reached by Pay Now on a guest cart holding product 52.
 * Signing in finishes the screen and opens shipping info. The guest cart is moved into the
 * customer's, which gets the customer's email and group price, while the old guest cart no longer
 * exists. Continuing as a guest stores the email; ticking register also stores the password and
 * the Register type, and each case follows shipping info from the same screen. Bad or missing
 * input shows one message each and leaves the checkout type unset.
 */
package com.rendavio.jancartui4.Checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartui4.Activity.BillLoginActivity;
import com.rendavio.jancartui4.Activity.ShippingInfoActivity;
import com.rendavio.jancartui4.Helper.JCCheckoutHelper.JCCheckoutType;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.ShopScreens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** The checkout sign-in screen: customer, registration at checkout, guest. */
public class BillLoginTest extends CheckoutSteps {
    /**
     * Set by start() before each test; every helper and assertion acts on this screen.
     */
    private BillLoginActivity bill;

    /** A guest's cart with a Fuji Apple, then Pay Now. */
    @Before
    public void start() {
        bill = payNow(52);
    }

    /** The message the screen shows after the action, closed again. */
    private String message(int button) {
        click(bill, button);
        settle(bill);
        List<String> shown = messages(bill);
        // Closing the message keeps it out of the list read by the next call.
        closeMessages(bill);
        // Returns null when no message appeared, so a missing message fails an equality check
        // rather than throwing on get(0).
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void signingInMergesTheGuestCartIntoTheCustomersAndGoesOn() throws Exception {
        // Read before signing in, because the guest cart is looked up afterwards to show it is
        // gone.
        int guestCartId = JCCartManager.getInstance().getGuestCartId();
        type(bill, R.id.ed_email_login, "ada@example.com");
        type(bill, R.id.ed_pwd_login, "Secret123");
        click(bill, R.id.btn_login);
        // The screen finishes itself on a successful sign-in; waiting for that ensures the next
        // activity has been started.
        ShopScreens.waitFor(() -> bill.isFinishing());
        ShopScreens.follow(bill, ShippingInfoActivity.class);

        assertEquals(JCCheckoutType.kCheckoutType_Customer, RendavioApplication.checkoutData.type);
        assertEquals(7, RendavioApplication.checkoutData.customerId);
        assertEquals("Ada", RendavioApplication.customer.firstName);
        JSONObject cart = checkoutCart();
        assertEquals("ada@example.com", cart.getString("customer_email"));
        assertEquals(11.0, line(cart, "Fuji Apple").getDouble("price"), 0); // Ada's group price
        // Asking the server for the old guest cart returns a quote_not_exists error, so that cart
        // was not kept.
        assertEquals("quote_not_exists", server("carts/" + guestCartId).getJSONObject("messages")
                .getJSONArray("error").getJSONObject(0).getString("message"));
    }

    @Test
    public void aGuestGoesOnWithAnEmailAndANewEmailRegisters() {
        type(bill, R.id.ed_email_register, "tai@example.com");
        click(bill, R.id.btn_guest_continue);
        ShopScreens.follow(bill, ShippingInfoActivity.class);
        assertEquals(JCCheckoutType.kCheckoutType_Guest, RendavioApplication.checkoutData.type);
        assertEquals("tai@example.com", RendavioApplication.checkoutData.email);
        // A plain guest checkout stores no password.
        assertNull(RendavioApplication.checkoutData.password);

        // With register ticked, the same button also needs a password, and settle() runs before
        // the next screen is followed.
        check(bill, R.id.checkbox_register, true);
        type(bill, R.id.ed_pwd_register, "Welcome2u");
        click(bill, R.id.btn_guest_continue);
        settle(bill);
        ShopScreens.follow(bill, ShippingInfoActivity.class);
        assertEquals(JCCheckoutType.kCheckoutType_Register, RendavioApplication.checkoutData.type);
        assertEquals("Welcome2u", RendavioApplication.checkoutData.password);

        type(bill, R.id.ed_pwd_register, "Welcome#2u"); // a symbol is allowed too
        click(bill, R.id.btn_guest_continue);
        settle(bill);
        ShopScreens.follow(bill, ShippingInfoActivity.class);
        assertEquals("Welcome#2u", RendavioApplication.checkoutData.password);
    }

    @Test
    public void wrongInputGetsItsMessage() {
        assertEquals(bill.getString(R.string.email_empty), message(R.id.btn_login));
        type(bill, R.id.ed_email_login, "ada@example.com");
        assertEquals(bill.getString(R.string.pwd_empty), message(R.id.btn_login));
        type(bill, R.id.ed_pwd_login, "Secret1234");
        assertEquals(bill.getString(R.string.invalid_login), message(R.id.btn_login));

        assertEquals(bill.getString(R.string.email_empty), message(R.id.btn_guest_continue));
        type(bill, R.id.ed_email_register, "ada.example.com");
        // An email without '@' is refused with error_invalid_sign_in.
        assertEquals(bill.getString(R.string.error_invalid_sign_in), message(R.id.btn_guest_continue));

        check(bill, R.id.checkbox_register, true);
        type(bill, R.id.ed_email_register, "ada@example.com");
        type(bill, R.id.ed_pwd_register, "Short12");
        // Short12 is refused by the password check, while Secret999, Welcome2u and Welcome#2u pass
        // it.
        assertEquals(bill.getString(R.string.password_checking), message(R.id.btn_guest_continue));
        type(bill, R.id.ed_pwd_register, "Secret999");
        // Secret999 passes the password check, but the email already belongs to a customer, so
        // acc_exist is shown.
        assertEquals(bill.getString(R.string.acc_exist), message(R.id.btn_guest_continue));
        // None of the refused attempts started an activity or set the checkout type.
        assertNull(shadowOf(bill).getNextStartedActivity());
        assertTrue(RendavioApplication.checkoutData.type == null);
    }
}
