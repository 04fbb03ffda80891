package com.rendavio.jancartapi.Model;

/**
 * A tier price (type null: qty and price) or a promotion rule (type TYPE1-TYPE4).
 */
public class JCRule {
    public int qty;             // tier_price qty
    public double price;        // tier_price price_with_tax
    public String catId;        // category_id
    public String catName;      // category_name
    public String type;         // type
    public int discount;        // discount_amount
    /**
     * Holds whichever of the three keys the rule's type uses, kept as text.
     */
    public String from;         // from_qty, from_amount or qty
    public String giftId;       // gift_product_id
    public String giftName;     // gift_product_name
}
