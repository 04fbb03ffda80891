/*
 * Plain data holder for one customer's wishlist: its ids, sharing flag and code, update time, and
 * a list of the items in it.
 */
package com.rendavio.jancartapi.Model;

import java.util.ArrayList;

public class JCWishlist {
    public int customer_id;
    public int wishlist_id;
    public int shared;
    public String sharing_code;
    public String updated_at;
    public ArrayList<JCWishlistItem> wishlist;   // items

    /**
     * A non-static inner class, so each item needs an enclosing JCWishlist instance; it carries
     * its own product, quantity and price.
     */
    public class JCWishlistItem {
        public int wishlist_item_id;
        public int wishlist_id;
        public int product_id;
        public int store_id;
        public String added_at;
        public String description;
        public int qty;
        public JCProduct product;
        public String product_name;
        public float price;
    }
}
