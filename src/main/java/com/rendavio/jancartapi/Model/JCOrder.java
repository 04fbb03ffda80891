/*
 * Plain data holder for one order as parseOrder fills it, with each field's trailing comment
 * naming its JSON key.
 */
package com.rendavio.jancartapi.Model;

import java.util.ArrayList;

public class JCOrder {
    public int orderId;                     // entity_id
    public String incrementId;              // increment_id
    /**
     * Kept as the raw string. Nothing here turns it into a date.
     */
    public String time;                     // created_at, "yyyy-MM-dd HH:mm:ss"
    public String status;                   // status
    public String store_currency_code;      // store_currency_code

    // Totals
    public double subTotal;                 // subtotal
    public double discountAmount;           // discount_amount
    public double shippingAmount;           // shipping_amount
    public double point_discountAmount;     // awardpointdiscount_amount
    /**
     * JCPaymentManager rounds this value to two decimals to make the PayPal payment amount.
     */
    public double baseGrandTotal;           // base_grand_total

    public JCAddress billingAddress;        // billing_address
    public JCAddress shippingAddress;       // shipping_address
    public ArrayList<JCItem> items;         // items
}
