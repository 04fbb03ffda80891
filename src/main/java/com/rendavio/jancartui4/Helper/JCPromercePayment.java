package com.rendavio.jancartui4.Helper;

import com.rendavio.jancartapi.Manager.JCUtilityManager;

/**
 * The card-payment gateway's MAC of a payment post.
 */
public class JCPromercePayment {

    /**
     * MD5 (lower-case hex) of the posted order id, locale, currency and amount, in that order,
     * followed by the merchant secret PROMERCE_MAC_SECRET of config/jcui.plist.
     */
    public static String createMacKey(String orderId, String locale, String currency, String amount) {
        // Read from JCUIHelper, so loadConfig must have succeeded first.
        String secret = JCUIHelper.getInstance().getConfig("PROMERCE_MAC_SECRET");
        // Joined with no separators. For example, "A1", "en", "HKD" and "10.00" hash
        // "A1enHKD10.00" followed by the secret. getBytes uses the platform's default charset.
        return JCUtilityManager.getInstance().md5((orderId + locale + currency + amount + secret).getBytes());
    }
}
