/*
 * Drives the confirm-payment screen reached from a signed-in checkout and checks it against the
 * cart the server holds. The first test picks a region on the billing screen and declines saving
 * the address. It then reads the screen's texts, the fee details dialog, and the cart's shipping
 * method, payment method and total. It switches to the first payment strip item, confirms, and
 * checks that both the cart and the position handed to the result screen follow. It ends by
 * recreating the activity with the details dialog open. The second test makes the server refuse
 * the app's session before a method change, and expects an error with the earlier selection kept.
 */
package com.rendavio.jancartui4.Checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rendavio.jancartui4.Activity.ConfirmPaymentActivity;
import com.rendavio.jancartui4.Activity.PaymentResultActivity;
import com.rendavio.jancartui4.Activity.ShippingInfoActivity;
import com.rendavio.jancartui4.Adapter.PaymentMethodAdapter;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import it.sephiroth.android.library.widget.HListView;

import java.util.List;

/** Shipping fee, payment methods, total and points, and the method set on the cart. */
public class ConfirmPaymentTest extends CheckoutSteps {
    @Test
    public void theRegionsFeeTotalPointsAndChosenMethodComeFromAndGoToTheServer() throws Exception {
        // Product 52 is bought while signed in; the region picked below sets the shipping fee that
        // the confirm screen shows.
        ShippingInfoActivity billing = asAda(52);
        click(billing, R.id.ed_district);
        pick(billing, "SelectPopUpDialog", "New Territories");
        click(billing, R.id.btn_next_step);
        click(dialog(billing, "saveAddressDialog").findViewById(R.id.btn_close)); // not into the book
        // The controller is kept, not only the activity, so that the same screen can be recreated
        // at the end of the test.
        ActivityController<ConfirmPaymentActivity> screen = Robolectric.buildActivity(ConfirmPaymentActivity.class, started(billing)).setup();
        ConfirmPaymentActivity confirm = screen.get();
        settle(confirm);

        // 11.00 at Ada's price, the flat rate of the New Territories 40.00; one point per 10 paid
        assertEquals(List.of("Payment method", "Shipping Fee", "HKD40.00", "Details", "Chilled Goods Fee", "Details",
                "Total", "HKD ", "51.00", "Points earned", "1", "Confirm"), ShopScreens.texts(confirm.findViewById(android.R.id.content)));
        // The chilled-goods details button opens a dialog tagged DescriptionDialog, whose text is
        // compared exactly, line break included.
        click(confirm, R.id.btn_dry_fee_description);
        android.app.Dialog details = dialog(confirm, "DescriptionDialog");
        assertEquals("Delivered in 2 days\nHong Kong and Macau only", ((android.widget.TextView) details.findViewById(R.id.tv_content)).getText().toString());
        // Closing it through its bottom button leaves no dialog over the payment strip that is
        // tapped next.
        click(details.findViewById(R.id.btn_bottom));
        // checkoutCart reads through server(), so the request carries the signed-in customer's
        // token.
        JSONObject cart = checkoutCart();
        assertEquals("flatrate_flatrate", cart.getJSONObject("addresses").getJSONObject("shipping_address").getString("shipping_method"));
        assertEquals("cybersource", cart.getString("payment_method")); // the third of three is the default
        assertEquals(51.0, cart.getDouble("grand_total"), 0);

        HListView strip = (HListView) confirm.findViewById(R.id.listview_payment_method);
        assertEquals(1, strip.getAdapter().getCount()); // the PayPal icon
        // The tap must save the method on the server's cart and move the adapter's selected index
        // from 2 to 0.
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        settle(confirm);
        assertEquals("paypal_express", checkoutCart().getString("payment_method"));
        assertEquals(0, ((PaymentMethodAdapter) strip.getAdapter()).selected);

        click(confirm, R.id.btn_bottom);
        // The intent is read directly rather than through started(), so it must already be queued
        // when the click returns.
        android.content.Intent result = shadowOf(confirm).getNextStartedActivity();
        assertEquals(PaymentResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(0, result.getIntExtra("position", -1)); // PayPal, as chosen

        // The dialog is opened again so that the recreation below has one to restore.
        click(confirm, R.id.btn_dry_fee_description);
        screen.recreate(); // a rotation: the fragment manager restores the dialog from its arguments
        settle(screen.get());
        assertEquals("Delivered in 2 days\nHong Kong and Macau only",
                ((android.widget.TextView) dialog(screen.get(), "DescriptionDialog").findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void aRefusedPaymentMethodEndsTheLoadingAndKeepsTheAcceptedOne() throws Exception {
        // confirm() reaches the screen with the card method, at position 2, already selected.
        ConfirmPaymentActivity confirm = PaymentResultTest.confirm(asAda(52));
        signedInElsewhere(); // the cart now refuses the app's requests
        HListView strip = (HListView) confirm.findViewById(R.id.listview_payment_method);
        // The refused request must still end the loading, or settle would never return, and it
        // must show the network error.
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        settle(confirm);
        assertTrue(messages(confirm).contains(confirm.getString(R.string.error_network)));
        assertEquals(2, ((PaymentMethodAdapter) strip.getAdapter()).selected);
        closeMessages(confirm);
        click(confirm, R.id.btn_bottom);
        assertEquals(2, started(confirm).getIntExtra("position", -1)); // the card, which the cart still has
    }
}
