/*
 * Holds shared keys and a code. JCHelper uses USER_DEFAULT as the name of the preferences file and
 * stores the three customer and token keys inside it.
 */
package com.rendavio.jancartui4.Helper;

public class JCConstants {
    public static String USER_DEFAULT = "USER_DEFAULT";
    public static String VERIFY_APP_TIMESTAMP = "VERIFY_APP_TIMESTAMP";
    public static String CUSTOMER_ID = "CUSTOMER_ID";
    public static String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static String ACCESS_TOKEN_SECRET = "ACCESS_TOKEN_SECRET";
    public static int REQUEST_PAYPAL_CHECKOUT = 1001;
}
