/*
 * Base class for checkout screens. It implements every cart and order manager callback as a no-op,
 * so a subclass can pass itself as the listener and override only the replies it needs. onStart
 * calls the setupViewOnStart hook after the parent's onStart. Connection failures default to
 * stopping the loading indicator and showing the network error.
 */
package com.rendavio.jancartui4.Activity;

import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCOrderManager;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCOrder;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCShippingMethod;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

public class CheckoutActivity extends ActionBarRootActivity implements JCCartManager.JCCartManagerListener, JCOrderManager.JCOrderManagerListener {

    @Override
    public void didAddOrder(int orderId, Error error) {

    }

    @Override
    public void didAddOrder(JCOrder order, Error error) {

    }

    @Override
    public void didGetOrders(ArrayList<JCOrder> orders, Error error) {

    }

    @Override
    public void didGetOrder(JCOrder order, Error error) {

    }

    @Override
    public void didGetCartId(int cartId, Error error) {

    }

    @Override
    public void didGetCartCount(int count, Error error) {

    }

    @Override
    public void didGetCart(JCCart cart, Error error) {

    }

    @Override
    public void didAddCart(int itemId, Error error) {

    }

    @Override
    public void didUpdateCart(Error error) {

    }

    @Override
    public void didDeleteCart(Error error) {

    }

    @Override
    public void didMergeCart(Error error) {

    }

    @Override
    public void didSetAddress(Error error) {

    }

    @Override
    public void willSetAddress(String encryptPassword, String keyIndex) {

    }

    @Override
    public void didGetShippingMethods(ArrayList<JCShippingMethod> shippingMethods, Error error) {

    }

    @Override
    public void didSetShippingMethod(Error error) {

    }

    @Override
    public void didGetPaymentMethods(ArrayList<JCPaymentMethod> paymentMethods, Error error) {

    }

    @Override
    public void didSetPaymentMethod(Error error) {

    }

    /**
     * Hook for subclasses; it runs on every onStart, not just at creation.
     */
    protected void setupViewOnStart() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        setupViewOnStart();
    }

    /**
     * Loading is stopped before the message, so a failed request does not leave the indicator
     * running.
     */
    @Override
    public void didFailedToConnect(Error error) {
        stopLoading();
        showMsg(getString(R.string.error_network));
    }

    /**
     * Names the steps of the shipping and payment method exchange: get both methods, set both,
     * fetch the cart, then complete.
     */
    public enum JCCheckoutMethodStep {
        kCheckoutMethodStep_GetShippingMethod,
        kCheckoutMethodStep_GetPaymentMethod,
        kCheckoutMethodStep_SetShippingMethod,
        kCheckoutMethodStep_SetPaymentMethod,
        kCheckoutMethodStep_GetCart,
        kCheckoutMethodStep_Complete,
    }
}
