package com.rendavio.jancartapi.Manager;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Model.JCOrder;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * PayPal settings and payments. config is built when the class is first used, from the keys
 * PAYPAL_ENVIRONMENT and PAYPAL_CLIENT_ID of jcapi.plist, so the configuration must be loaded by
 * then.
 */
public class JCPaymentManager {
    private static JCPaymentManager instance;

    /**
     * Built once. Later changes to the two config keys do not reach this configuration.
     */
    public static PayPalConfiguration config = new PayPalConfiguration()
            .environment(JCAPIHelper.getInstance().getConfig("PAYPAL_ENVIRONMENT"))
            .clientId(JCAPIHelper.getInstance().getConfig("PAYPAL_CLIENT_ID"));

    public static synchronized JCPaymentManager getInstance() {
        if (instance == null) {
            instance = new JCPaymentManager();
        }
        return instance;
    }

    /**
     * One payment of the order's grand total in the store currency, described by the order number.
     */
    public PayPalPayment getPayPalPayment(JCOrder order, String intent) {
        // Locale.US keeps '.' as decimal separator so BigDecimal can parse it
        BigDecimal amount = new BigDecimal(String.format(Locale.US, "%.2f", order.baseGrandTotal));

        // The amount always has two decimals: baseGrandTotal 19.999 becomes 20.00 and 5 becomes
        // 5.00. The order number serves as the description.
        return new PayPalPayment(amount, order.store_currency_code, order.incrementId, intent);
    }
}
