/*
 * Data holder that pairs a payment method's code with its title.
 */
package com.rendavio.jancartapi.Model;

public class JCPaymentMethod {
    public String code;     // code
    public String title;    // title
}
