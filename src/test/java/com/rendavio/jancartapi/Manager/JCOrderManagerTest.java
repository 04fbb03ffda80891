/*
 * Places and reads orders through the order manager after running a cart through checkout, and
 * confirms PayPal payments of an existing order. checkout sets the address with an e-mail and an
 * optional password, then pick-up shipping and cheque payment, and only then adds the order.
 * Reading or confirming order 63 needs its customer signed in first. Its increment id, 100000063,
 * is what both the order list and the PayPal payment carry.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.rendavio.jancartapi.Manager.JCCartManager.JCCartManagerListener;
import com.rendavio.jancartapi.Manager.JCOrderManager.JCConfirmPayPalListener;
import com.rendavio.jancartapi.Manager.JCOrderManager.JCOrderManagerListener;
import com.rendavio.jancartapi.Model.JCOrder;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCShippingMethod;
import com.rendavio.jancartapi.ServerCalls;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Test;

public class JCOrderManagerTest extends ServerCalls {
    private static final JCOrderManager orders = JCOrderManager.getInstance();
    private static final JCCartManager carts = JCCartManager.getInstance();

    private static JCOrder getOrder(int orderId) {
        return ok("didGetOrder", call(JCOrderManagerListener.class, l -> orders.getOrder(orderId, l))).arg(0);
    }

    /** Checkout as the shop app does it: address (with an e-mail, and a password to register), shipping, payment, order. */
    private static int checkout(int cartId, String email, String password) {
        // This setAddress also takes the e-mail and a password. A null password places a guest
        // order; a non-null one opens an account, as the second test shows.
        ok("didSetAddress", call(JCCartManagerListener.class, l -> carts.setAddress(cartId, JCCartManagerTest.address("901"), null, email, password, l)));
        // Only the codes are filled in; the methods are built here instead of being fetched from
        // the server.
        JCShippingMethod pickup = new JCShippingMethod();
        pickup.code = "pickup_store";
        ok("didSetShippingMethod", call(JCCartManagerListener.class, l -> carts.setShippingMethod(cartId, pickup, l)));
        JCPaymentMethod cheque = new JCPaymentMethod();
        cheque.code = "checkmo";
        ok("didSetPaymentMethod", call(JCCartManagerListener.class, l -> carts.setPaymentMethod(cartId, cheque, l)));
        // arg(0) of didAddOrder is the new order's id.
        return ok("didAddOrder", call(JCOrderManagerListener.class, l -> orders.addOrder(cartId, l))).arg(0);
    }

    @Test
    public void guestOrderIsPlacedFromTheCartWhichIsThenEmpty() {
        int cartId = JCCartManagerTest.addCart(JCCartManagerTest.buy(52, 2), JCCartManagerTest.buy(57, 1));
        JCOrder order = getOrder(checkout(cartId, "tai@example.com", null));
        // Of the 33, 24 is the two apples at 12; the other 9 covers product 57 and pick-up.
        assertEquals(33.0, order.baseGrandTotal, 0);
        assertEquals(2, order.items.size());
        assertEquals(2, (int) order.items.get(0).qtyOrdered);
        assertEquals(new BigDecimal("24.00"), order.items.get(0).getOrderPrice()); // two apples at 12
        // Region 901 comes back as a region name.
        assertEquals("Hong Kong Island", order.shippingAddress.region);
        // Placing the order empties the cart it came from.
        assertEquals(0, JCCartManagerTest.getCart(cartId).itemCount);
    }

    @Test
    public void checkoutWithAPasswordOpensTheAccountThatOwnsTheOrder() {
        int orderId = checkout(JCCartManagerTest.addCart(JCCartManagerTest.buy(64, 1)), "tai@example.com", "TaiMan88");
        // Signing in with the checkout password proves the account exists and can read the order,
        // where product 64 is priced 39.
        signIn("tai@example.com", "TaiMan88");
        assertEquals(39.0, getOrder(orderId).subTotal, 0);
    }

    @Test
    public void emptyCartIsNotOrdered() {
        signIn("ada@example.com", "Secret123");
        int cartId = ok("didGetCartId", call(JCCartManagerListener.class, carts::getCartId)).arg(0);
        // Nothing was added to the signed-in customer's cart, so ordering it fails with an error
        // mentioning that it is empty.
        Answer answer = call(JCOrderManagerListener.class, l -> orders.addOrder(cartId, l));
        assertEquals("didAddOrder", answer.name);
        assertTrue(answer.error().getMessage().contains("empty"));
    }

    @Test
    public void customerListsTheirOrdersNewestFirst() {
        signIn("ada@example.com", "Secret123");
        ArrayList<JCOrder> list = ok("didGetOrders", call(JCOrderManagerListener.class, l -> orders.getOrders(null, l))).arg(0);
        assertEquals(2, list.size());
        // The first listed is the newest, the same order the PayPal tests read as 63.
        assertEquals("100000063", list.get(0).incrementId);
    }

    @Test
    public void payPalPaymentOfTheOrderTotalIsConfirmed() {
        signIn("ada@example.com", "Secret123");
        JCOrder order = getOrder(63);
        Parcel parcel = Parcel.obtain();
        JCPaymentManager.getInstance().getPayPalPayment(order, "sale").writeToParcel(parcel, 0);
        // Rewind before reading, since writing left the position at the end.
        parcel.setDataPosition(0);
        // The first three strings written are the amount, the currency and the order's increment
        // id.
        assertEquals("24.00", parcel.readString());
        assertEquals("HKD", parcel.readString());
        assertEquals("100000063", parcel.readString());

        // The callback name is lowercase didconfirm; an approved confirmation moves the order to
        // processing.
        ok("didconfirm", call(JCConfirmPayPalListener.class, l -> orders.confirmOrder(order.incrementId, new PaymentConfirmation("PAY-9", "approved"), l)));
        assertEquals("processing", getOrder(63).status);
    }

    @Test
    public void unapprovedPayPalPaymentIsRefused() {
        signIn("ada@example.com", "Secret123");
        // A state of created is not approved, so the confirmation is refused and the status stays
        // pending.
        Answer answer = call(JCConfirmPayPalListener.class, l -> orders.confirmOrder("100000063", new PaymentConfirmation("PAY-9", "created"), l));
        assertEquals("didconfirm", answer.name);
        assertTrue(answer.error().getMessage().contains("not approved"));
        assertEquals("pending", getOrder(63).status);
    }
}
