/*
 * Declares the shared types of a checkout flow: a listener with one callback per stage, enums for
 * the kind of checkout and its current step, and a mutable holder that every callback receives.
 * Nothing here drives the flow or calls the listener. Callers fill in and read the holder's public
 * fields as the checkout moves from step to step.
 */
package com.rendavio.jancartui4.Helper;

import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCOrder;

public class JCCheckoutHelper {
    public interface JCCheckoutListener
    {
        public void didAssignCart(JCCheckoutData data);
        public void didSetBothAddress(JCCheckoutData data);
        public void didSetPaymentAddress(JCCheckoutData data);
        public void didSetMethod(JCCheckoutData data);
        public void didPrepareToPay(JCCheckoutData data);
        public void didFinishCheckout(boolean success, JCCheckoutData data);
    }

    public enum JCCheckoutType {
        kCheckoutType_Guest,
        kCheckoutType_Register,
        kCheckoutType_Customer
    }

    public enum JCCheckoutStep {
        kCheckoutStep_Init,
        kCheckoutStep_Permission,
        kCheckoutStep_BillingAddress,
        kCheckoutStep_ShippingAddress,
        kCheckoutStep_Method,
        kCheckoutStep_Result
    }

    // checkout order data
    public static class JCCheckoutData {
        public JCCart cart;
        public JCOrder order;
        public int cartId;
        public JCCheckoutType type;
        public JCCheckoutStep step;
        public int customerId;
        public String encryptPassword;
        public String password;
        public boolean linkedAddress;
        public String email;
        public JCAddress billingAddress;
        public JCAddress shippingAddress;
        public String s;

        /**
         * Only linkedAddress gets a non-default value here. Object fields start as null, ints as 0
         * and booleans as false, so type and step stay null until a caller assigns them.
         */
        public JCCheckoutData()
        {
            linkedAddress = true;
        }
    }

}
