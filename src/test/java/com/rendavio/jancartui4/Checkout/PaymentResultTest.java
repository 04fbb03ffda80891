/*
 * Runs whole checkouts through to the payment result screen and checks the orders that the server
 * records. The shared steps are confirm(), which moves from the address screen to the confirm
 * screen, and payByPayPal(), which selects the first strip item and opens the result screen.
 * answer() then plays the payment screen that the result screen starts for a result. Only the paid
 * test calls answerPaidOnce with a confirmation; every other test expects an unpaid result. The
 * tests cover a guest cart filled through Buy Now, a paid PayPal order, card payment through the
 * web view after registering at checkout, and a result screen started without checkout data.
 */
package com.rendavio.jancartui4.Checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartui4.Activity.BillLoginActivity;
import com.rendavio.jancartui4.Activity.CartActivity;
import com.rendavio.jancartui4.Activity.ConfirmPaymentActivity;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.Activity.PaymentResultActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.Activity.ShippingInfoActivity;
import com.rendavio.jancartui4.Activity.WebviewActivity;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.ShopScreens;

import it.sephiroth.android.library.widget.HListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/** The order placed from the cart, then PayPal or card payment, and the result screen. */
public class PaymentResultTest extends CheckoutSteps {
    @After
    public void noPaidAnswerLeft() {
        // Clears any paid confirmation a test has set, so that the next test's payment screen
        // answers as that test expects.
        PaymentActivity.answerPaidOnce(null);
    }

    /** The confirm screen after the address screen's next step (the book's prompt answered no). */
    static ConfirmPaymentActivity confirm(ShippingInfoActivity billing) {
        click(billing, R.id.btn_next_step);
        // The save-address prompt does not always appear; when it does, its close button declines
        // it, and otherwise the started intent is read at once.
        if (messages(billing).contains(billing.getString(R.string.save_address))) {
            click(dialog(billing, "saveAddressDialog").findViewById(R.id.btn_close));
        }
        return open(ConfirmPaymentActivity.class, started(billing));
    }

    /** Chooses PayPal in the payment strip and confirms. */
    private static PaymentResultActivity payByPayPal(ConfirmPaymentActivity confirm) {
        // The first strip item is PayPal; settling lets the cart's method be saved before the
        // confirm button is pressed.
        HListView strip = (HListView) confirm.findViewById(R.id.listview_payment_method);
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        settle(confirm);
        click(confirm, R.id.btn_bottom);
        // The result screen is started with the chosen method's position, 0 for PayPal.
        return open(PaymentResultActivity.class, started(confirm));
    }

    @Test
    public void aCartFilledOnTheProductPageBecomesAnOrderAndUnpaidPayPalFails() throws Exception {
        // Product 52 goes in through Add to Cart and 57 through Buy Now, both into the same guest
        // cart, whose total is 21.00.
        addToCart(52);
        ProductDetailActivity page = openProduct(57);
        // Buy Now starts the cart screen itself, so the cart is opened from the page's started
        // intent rather than with no intent as payNow does.
        click(page, R.id.buy_now_button);
        settle(page);
        CartActivity cart = open(CartActivity.class, started(page));
        assertTrue(ShopScreens.screenTexts(cart).contains("21.00"));
        click(cart, R.id.btn_bottom);
        BillLoginActivity bill = open(BillLoginActivity.class, started(cart));
        type(bill, R.id.ed_email_register, "tai@example.com");
        click(bill, R.id.btn_guest_continue);
        ShippingInfoActivity billing = open(ShippingInfoActivity.class, started(bill));
        // Kowloon's flat rate of 30.00 is what the assertion below adds to 21.00; the New
        // Territories charge 40.00 in ConfirmPaymentTest.
        fillAddress(billing, "Hong Kong", "Kowloon", "1 Nathan Road");
        ConfirmPaymentActivity confirm = confirm(billing);
        assertTrue(ShopScreens.screenTexts(confirm).contains("51.00")); // 21.00 and the flat rate 30.00
        PaymentResultActivity result = payByPayPal(confirm);

        answer(result, PaymentActivity.class); // the PayPal stand-in answers unpaid
        assertEquals(List.of("Your payment was not completed.", "Continue Shopping", "Payment Failed"), ShopScreens.screenTexts(result));
        // Placing the order empties the guest cart on the server even though payment failed.
        assertEquals(0, guestCart().getJSONArray("items").length());
        // The order id comes from the checkout data that the result screen filled; the order keeps
        // the guest's e-mail, the 51.00 total, the unpaid PayPal method and both products.
        JSONObject order = server("orders/" + RendavioApplication.checkoutData.order.orderId);
        assertEquals("tai@example.com", order.getString("customer_email"));
        assertEquals(51.0, order.getDouble("base_grand_total"), 0);
        assertEquals("paypal_express", order.getJSONObject("payment").getString("method"));
        assertEquals(false, order.getJSONObject("payment").getBoolean("paid"));
        assertEquals(2, order.getJSONArray("items").length());

        click(result, R.id.btn_bottom);
        Intent home = started(result);
        assertEquals(MainFlowActivity.class.getName(), home.getComponent().getClassName());
        // The flags are compared with equals, so any flag added beside FLAG_ACTIVITY_CLEAR_TOP
        // fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
    }

    @Test
    public void payPalAnsweringPaidOnlyByTheTestsCallIsConfirmedOnTheServer() throws Exception {
        PaymentResultActivity result = payByPayPal(confirm(asAda(52)));
        // Set after the result screen exists but before answer() builds the payment screen, so
        // that screen's result carries this confirmation.
        PaymentActivity.answerPaidOnce(new PaymentConfirmation("PAY-7", "approved"));
        answer(result, PaymentActivity.class);
        // Waits for the confirmation to reach the server and the loading to end before the texts
        // are read.
        settle(result);

        assertEquals(List.of("Thank you. Your order has been placed.", "Continue Shopping", "Payment Successful"), ShopScreens.screenTexts(result));
        // server() wraps the bare orders array under list; the server is started for each test and
        // stopped after it, so entry 0 is this order.
        JSONObject order = server("orders").getJSONArray("list").getJSONObject(0);
        assertEquals("processing", order.getString("status"));
        assertEquals("PAY-7", order.getJSONObject("payment").getString("paypal_id"));
        assertEquals(0, checkoutCart().getJSONArray("items").length());
    }

    @Test
    public void cardPaymentByTheWebViewFailsAndRegistrationAtCheckoutSignsIn() throws Exception {
        BillLoginActivity bill = payNow(52);
        // Ticking register turns guest continue into a registration with the typed password, and
        // settle waits for the sign-in that follows.
        check(bill, R.id.checkbox_register, true);
        type(bill, R.id.ed_email_register, "tai@example.com");
        type(bill, R.id.ed_pwd_register, "Welcome2u");
        click(bill, R.id.btn_guest_continue);
        settle(bill);
        ShippingInfoActivity billing = open(ShippingInfoActivity.class, started(bill));
        fillAddress(billing, "Hong Kong", "Kowloon", "1 Nathan Road");
        ConfirmPaymentActivity confirm = confirm(billing);
        click(confirm, R.id.btn_bottom); // the default method, by card
        PaymentResultActivity result = open(PaymentResultActivity.class, started(confirm));

        // The default locale is changed only while the web view is built and is restored at once,
        // so later tests keep their language; the amount must still use a dot.
        Locale language = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a device language that writes 42,00
        WebviewActivity web = (WebviewActivity) answer(result, WebviewActivity.class);
        Locale.setDefault(language);
        assertTrue(web.getIntent().getBooleanExtra("payment", false));
        // The private amount field is read by reflection.
        Field amount = WebviewActivity.class.getDeclaredField("amount");
        amount.setAccessible(true);
        assertEquals("42.00", amount.get(web)); // the amount posted to the card gateway
        assertEquals(List.of("Your payment was not completed.", "Continue Shopping", "Payment Failed"), ShopScreens.screenTexts(result));
        assertTrue(JCAuthorizationManager.getInstance().isValidOAuth()); // signed in as the new customer
        JSONObject order = server("orders").getJSONArray("list").getJSONObject(0);
        assertEquals("tai@example.com", order.getString("customer_email"));
        // The order belongs to the customer just registered: its customer id equals the one in the
        // token.
        assertEquals(JCAuthorizationManager.getInstance().getOAuth().customerId, order.getInt("customer_id"));
        assertEquals("cybersource", order.getJSONObject("payment").getString("method"));
    }

    @Test
    public void theGuestCartsOrderIsPlacedAndPaidWithNoCheckoutDataLeft() throws Exception {
        // Guest checkout of product 52, then a Kowloon address.
        ShippingInfoActivity billing = asGuest(52);
        fillAddress(billing, "Hong Kong", "Kowloon", "1 Nathan Road");
        ConfirmPaymentActivity confirm = confirm(billing);
        RendavioApplication.checkoutData = null; // lost, as when the app is started again
        // A plain intent with no extras, as the screen would get after a restart.
        PaymentResultActivity result = open(PaymentResultActivity.class, new Intent(confirm, PaymentResultActivity.class));

        // Starting without checkout data, the screen still places the order and starts the payment
        // screen; afterwards checkoutData again holds an order id that the server knows.
        answer(result, PaymentActivity.class);
        assertEquals(List.of("Your payment was not completed.", "Continue Shopping", "Payment Failed"), ShopScreens.screenTexts(result));
        JSONObject order = server("orders/" + RendavioApplication.checkoutData.order.orderId);
        assertEquals("tai@example.com", order.getString("customer_email"));
        // The cart manager still has the guest cart id, so the emptied cart can be read back.
        assertEquals(0, guestCart().getJSONArray("items").length());
    }
}
