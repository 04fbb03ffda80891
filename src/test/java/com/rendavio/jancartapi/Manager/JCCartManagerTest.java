/*
 * Checks the cart manager against the shop server. It covers guest carts, counts and totals, and
 * edits with configurable and bundle options. It also covers deletion, merging a guest cart into a
 * signed-in customer's cart, address, shipping, payment and coupons, and failure when no server
 * answers. In the expected totals, product 52 costs 12 singly, 11.5 at the quantities 5, 6 and 10
 * used here, and 11 for the signed-in customer. The public static helpers let the order and
 * customer tests build carts and addresses the same way.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.rendavio.jancartapi.Manager.JCCartManager.JCCartManagerListener;
import com.rendavio.jancartapi.Manager.JCCartManager.JCCouponListener;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCItem;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCShippingMethod;
import com.rendavio.jancartapi.ServerCalls;
import com.rendavio.stubserver.ShopServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

public class JCCartManagerTest extends ServerCalls {
    private static final JCCartManager carts = JCCartManager.getInstance();

    /**
     * Only product and quantity are set; callers add option maps where a product needs them.
     */
    public static JCBuyRequest buy(int productId, int qty) {
        JCBuyRequest request = new JCBuyRequest();
        request.productId = productId;
        request.qty = qty;
        return request;
    }

    /** Adds the products to a new (guest) or the customer's cart and returns its id. */
    public static int addCart(JCBuyRequest... requests) {
        // The varargs go in as a new ArrayList. arg(0) of didAddCart is the new cart id, which
        // must be positive.
        int cartId = ok("didAddCart", call(JCCartManagerListener.class, l -> carts.addCart(new ArrayList<>(Arrays.asList(requests)), l))).arg(0);
        assertTrue(cartId > 0);
        return cartId;
    }

    public static JCCart getCart(int cartId) {
        return ok("didGetCart", call(JCCartManagerListener.class, l -> carts.getCart(cartId, l))).arg(0);
    }

    /**
     * Sends only the given lines; a quantity of 0 removes a line, as the edit test shows.
     */
    private static void update(int cartId, JCBuyRequest... requests) {
        ok("didUpdateCart", call(JCCartManagerListener.class, l -> carts.updateCart(cartId, new ArrayList<>(Arrays.asList(requests)), l)));
    }

    /**
     * A fixed address whose region id is left to the caller. The cart tests pass a region id; the
     * customer test passes null and sets a region name instead.
     */
    public static JCAddress address(String regionId) {
        JCAddress address = new JCAddress();
        address.firstName = "Tai Man";
        address.lastName = "Chan";
        address.streets = new ArrayList<>(List.of("8 Castle Peak Road"));
        address.city = "Tuen Mun";
        address.regionId = regionId;
        address.countryId = "HK";
        address.telephone = "91234567";
        address.postcode = "000000";
        return address;
    }

    @Test
    public void guestCartIsCreatedCountedAndPriced() {
        int cartId = addCart(buy(52, 2));
        // A cart made without signing in is the one the manager remembers and reports as the
        // current cart.
        assertEquals(cartId, carts.getGuestCartId());
        assertEquals(cartId, (int) ok("didGetCartId", call(JCCartManagerListener.class, carts::getCartId)).arg(0));
        // The count is a quantity, 2 for one line of two, not a number of lines.
        assertEquals(2, (int) ok("didGetCartCount", call(JCCartManagerListener.class, l -> carts.getCartCount(cartId, l))).arg(0));

        JCCart cart = getCart(cartId);
        assertEquals(24.0, cart.subTotal, 0); // the special price 12 twice
        assertEquals(24.0, cart.grandTotal, 0);
        assertEquals("Fuji Apple", cart.cartItems.get(0).getItem().name);
    }

    @Test
    public void updateAddsOptionLinesChangesQuantitiesAndRemovesLines() {
        int cartId = addCart(buy(52, 1));
        JCBuyRequest juice = buy(83, 1), hamper = buy(158, 1);
        // Two keyed choices select one child of product 83; the server reports that child as
        // product 87 below.
        juice.superAttributes = new SparseIntArray();
        juice.superAttributes.put(501, 37);
        juice.superAttributes.put(502, 40);
        hamper.bundleOptions = new SparseArray<>();
        // Option 1 with selection 1 at quantity 6, priced 6 times 11.5 = 69.
        hamper.bundleOptions.put(1, Set.of(1));
        hamper.bundleOptionQties = new SparseIntArray();
        hamper.bundleOptionQties.put(1, 6);
        update(cartId, juice, hamper);

        JCCart cart = getCart(cartId);
        // Three lines: the apple line, the juice and the bundle.
        assertEquals(3, cart.itemCount);
        assertEquals(12 + 50 + 6 * 11.5, cart.subTotal, 0.001); // 1 L apple juice; six apples at the tier price
        JCBuyRequest apple = null, bundle = null;
        for (JCCart.JCCartItem item : cart.cartItems) {
            if (item.getItem().productId == 52) apple = item.getBuyRequest();
            if (item.getItem().productId == 158) bundle = item.getBuyRequest();
            if (item.getItem().productId == 83) assertEquals(87, item.getItems(0).productId);
        }
        assertTrue(bundle.isIdentical(JCBuyRequest.cloneBuyRequest(bundle))); // unedited lines are not sent again
        // The apple line goes from 1 to 5, so it becomes 5 times 11.5 = 57.5. The bundle at 0 is
        // removed, leaving 57.5 + 50 = 107.5.
        apple.qty = 5;
        bundle.qty = 0;
        update(cartId, apple, bundle);
        assertEquals(5 * 11.5 + 50, getCart(cartId).subTotal, 0.001);
    }

    @Test
    public void cartLinesOfOtherProductTypesAreSortedByTheirBuyRequests() {
        // Built locally without the server, to check only how generateCartItems orders lines.
        JCCart cart = new JCCart();
        cart.items = new ArrayList<>();
        for (String type : List.of("simple", "virtual")) {
            JCItem item = new JCItem();
            item.productType = type;
            item.buyRequest = buy(52, 1);
            // Gives the simple item originalItemId 1 and the virtual item 2, so the assertions can
            // tell them apart.
            item.buyRequest.originalItemId = cart.items.size() + 1;
            cart.items.add(item);
        }
        cart.generateCartItems();
        // Though added second, the virtual item comes first, and the line with originalItemId 1
        // comes second.
        assertEquals("virtual", cart.cartItems.get(0).getItem().productType);
        assertEquals(1, cart.cartItems.get(1).getBuyRequest().originalItemId);
    }

    @Test
    public void deletedCartIsGone() {
        int cartId = addCart(buy(57, 1));
        ok("didDeleteCart", call(JCCartManagerListener.class, l -> carts.deleteCart(cartId, l)));
        Answer answer = call(JCCartManagerListener.class, l -> carts.getCart(cartId, l));
        // After deletion the cart callback still arrives, with a null cart and the server's
        // quote_not_exists error.
        assertNull(answer.arg(0));
        assertTrue(answer.error().getMessage().contains("quote_not_exists"));
    }

    @Test
    public void guestCartMergesIntoTheCustomersCartAtMemberPrices() {
        int guestCartId = addCart(buy(52, 2));
        signIn("ada@example.com", "Secret123");
        // Signing in switches the manager to the customer's own cart, whose id differs from the
        // guest cart's.
        int customerCartId = ok("didGetCartId", call(JCCartManagerListener.class, carts::getCartId)).arg(0);
        assertTrue(customerCartId > 0 && customerCartId != guestCartId);

        // The customer's cart is the target and the guest cart the source. Its two units are
        // repriced at the member price, 2 times 11 = 22.
        ok("didMergeCart", call(JCCartManagerListener.class, l -> carts.mergeCart(customerCartId, guestCartId, l)));
        JCCart cart = getCart(customerCartId);
        assertEquals(2, cart.itemQty);
        assertEquals(22.0, cart.subTotal, 0); // member price 11
    }

    @Test
    public void addressSetsTheShippingMethodsAndTheirPrices() {
        int cartId = addCart(buy(52, 1));
        // Region 903 is the one the shipping rate below depends on.
        ok("didSetAddress", call(JCCartManagerListener.class, l -> carts.setAddress(cartId, address("903"), null, l)));
        ArrayList<JCShippingMethod> methods = ok("didGetShippingMethods", call(JCCartManagerListener.class, l -> carts.getShippingMethods(cartId, null, l))).arg(0);
        assertEquals(3, methods.size()); // free shipping needs 300
        assertEquals("flatrate_flatrate", methods.get(0).code);
        assertEquals(40.0, methods.get(0).price, 0); // the New Territories rate
        // The method's description lines come joined by a newline.
        assertEquals("Delivered in 2 days\nHong Kong and Macau only", methods.get(0).methodDescription);

        ok("didSetShippingMethod", call(JCCartManagerListener.class, l -> carts.setShippingMethod(cartId, methods.get(0), l)));
        ArrayList<JCPaymentMethod> payments = ok("didGetPaymentMethods", call(JCCartManagerListener.class, l -> carts.getPaymentMethods(cartId, l))).arg(0);
        // The third payment method offered.
        assertEquals("cybersource", payments.get(2).code);
        ok("didSetPaymentMethod", call(JCCartManagerListener.class, l -> carts.setPaymentMethod(cartId, payments.get(2), l)));
        JCCart cart = getCart(cartId);
        assertEquals(40.0, cart.shippingAmount, 0);
        // Grand total is the 12 subtotal plus the 40 shipping.
        assertEquals(52.0, cart.grandTotal, 0);
    }

    @Test
    public void couponDiscountsTheCartUntilCancelled() {
        int cartId = addCart(buy(52, 10)); // ten at the tier price 11.5
        // Coupons report through JCCouponListener, not the cart listener.
        ok("didSetCoupon", call(JCCouponListener.class, l -> carts.setCoupon(cartId, "SAVE10", l)));
        JCCart cart = getCart(cartId);
        assertEquals("SAVE10", cart.coupon_code);
        // The saving is negative and a tenth of the 115 subtotal, so grand total is 115 - 11.5 =
        // 103.5.
        assertEquals(-11.5, cart.coupon_saved_total, 0.001);
        assertEquals(103.5, cart.grandTotal, 0.001);

        ok("didCancelCoupon", call(JCCouponListener.class, l -> carts.cancelCoupon(cartId, "SAVE10", l)));
        assertEquals(115.0, getCart(cartId).grandTotal, 0.001);
    }

    @Test
    public void unknownCouponIsRefusedWithCode0() throws Exception {
        int cartId = addCart(buy(52, 1));
        Answer answer = call(JCCouponListener.class, l -> carts.setCoupon(cartId, "NOPE", l));
        assertEquals("didSetCoupon", answer.name);
        // The coupon error sits at messages.error[0].code in the JSON message, not under
        // error.code as in the sign-in answers.
        assertEquals(0, new JSONObject(answer.error().getMessage()).getJSONObject("messages").getJSONArray("error").getJSONObject(0).getInt("code"));
        // With no coupon the field holds the four-letter string, not a Java null.
        assertEquals("null", getCart(cartId).coupon_code);
    }

    @Test
    public void withoutTheServerTheCallFailsToConnect() {
        // Stops the server inside the test, so the call ends in didFailedToConnect rather than a
        // cart callback.
        ShopServer.stop();
        assertEquals("didFailedToConnect", call(JCCartManagerListener.class, l -> carts.getCart(1000, l)).name);
    }
}
