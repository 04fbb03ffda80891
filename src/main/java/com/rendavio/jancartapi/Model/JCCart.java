package com.rendavio.jancartapi.Model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JCCart {

    public int cartId;
    public int itemCount;
    public int itemQty;
    public double subTotal;
    public double subtotal_with_discount;
    public double grandTotal;
    public double shippingAmount;
    public String coupon_code;
    public double coupon_saved_total;
    public String awardpoint_amount;
    public double awardpointdiscount_amount;
    public ArrayList<JCItem> items;
    public ArrayList<JCCartItem> cartItems;

    /**
     * Groups the flat items into one JCCartItem per parent item. Children are attached by
     * parentItemId. A child whose parent is absent is silently dropped. Does nothing, and leaves
     * cartItems unchanged, when items is null or empty.
     */
    public void generateCartItems() {
        // -----------------
        // Magento cart items:
        // -----------------
        //   Parent: Product
        //   Child 0: Skin (attribute)
        //   Child 1: Jacket (attribute)
        //   Parent: Keyring
        //   Parent: Magazine
        //   Parent: Football (attribute list)
        //   Child 0: Small Football (option list)
        //   Child 1: Small Football (attribute list)
        //   Child 2: Jacket (option list)
        //   Child 3: Jacket (attribute list)
        // -----------------
        // RendaVio cart items:
        // -----------------
        //   Index 0:
        //   - Parent: Product
        //   - Child 0: Skin (attribute)
        //   - Child 1: Jacket (attribute)
        //   Index 1:
        //   - Parent: Keyring
        //   Index 2:
        //   - Parent: Magazine
        //   Index 3:
        //   - Parent: Football (attribute list)
        //   - Child 0: Small Football (option list)
        //   - Child 1: Small Football (attribute list)
        //   - Child 2: Jacket (option list)
        //   - Child 3: Jacket (attribute list)
        // -----------------

        if (items != null && items.size() > 0) {
            cartItems = new ArrayList<JCCartItem>();

            // Works on a copy so the items list itself stays unchanged.
            ArrayList<JCItem> tempItems = new ArrayList<JCItem>(items);
            ArrayList<JCItem> removeItems = new ArrayList<JCItem>();

            // Set cart item
            for (JCItem tempItem : tempItems) {
                if (tempItem.isParent()) {
                    JCCartItem cartItem = new JCCartItem();
                    cartItem.setParent(tempItem);
                    cartItems.add(cartItem);
                    removeItems.add(tempItem);
                }
            }

            // Remove parent from tempItems
            tempItems.removeAll(removeItems);
            removeItems.clear();

            // Add child to cart item
            for (JCItem tempItem : tempItems) {
                if (!tempItem.isParent()) {
                    for (JCCartItem cartItem : cartItems) {
                        // Each child goes to the first cart item whose parent itemId matches.
                        if (cartItem.getParentItemId() == tempItem.parentItemId) {
                            cartItem.addChild(tempItem);
                            removeItems.add(tempItem);
                            break;
                        }
                    }
                }
            }

            // Remove child from tempItems
            tempItems.removeAll(removeItems);
            removeItems.clear();

            // Sort cart items by buy request's originalItemId, descending
            Collections.sort(cartItems, new SortCartItem());
        }
    }

    private class SortCartItem implements Comparator<JCCartItem> {
        @Override
        public int compare(JCCartItem itemA, JCCartItem itemB) {
            // Sorts in descending order, for example 30 then 20. Plain subtraction is fine while
            // the ids stay well below the int range.
            return itemB.getBuyRequest().originalItemId - itemA.getBuyRequest().originalItemId;
        }
    }

    // -----------------
    // JCCartItem (inner class of JCCart)
    // -----------------
    public class JCCartItem {

        private JCItem parent;                  // Product
        private ArrayList<JCItem> children;     // Skin (attribute to configurable product)
                                                // Jacket (attribute to configurable product)
                                                // Small Football (option list)
                                                // Small Football (attribute list)
                                                // Jacket (option list)
                                                // Jacket (attribute list)
        // -----------------
        // BuyRequest:
        // -----------------
        //   Simple => JCItem.buyRequest
        //   Configurable => Child #0 JCItem.buyRequest
        //   Bundle => JCItem.buyRequest
        // -----------------

        private final String TAG = "JCCartItem";

        public int getParentItemId() {
            // -1 stands for no parent, which no real parentItemId equals.
            return parent != null ? parent.itemId : -1;
        }

        public void setParent(JCItem item) {
            if (parent != null) {
                Log.v(TAG, "Warning: JCCartItem parent is set twice.");
            }
            parent = item;
        }

        public void addChild(JCItem item) {
            if (children == null) {
                children = new ArrayList<JCItem>();
            }

            children.add(item);
        }

        public JCProduct.JCProductType getProductType() {
            return JCProduct.getProductType(parent.productType);
        }

        public JCBuyRequest getBuyRequest() {
            JCBuyRequest buyRequest = null;

            // Other product types, such as virtual or downloadable, take the parent's buy request as
            // simple ones do.
            switch (getProductType()) {
                default:
                case kProductType_Simple:
                    buyRequest = parent.buyRequest;
                    break;
                case kProductType_Configurable:
                    buyRequest = children.get(0).buyRequest;
                    break;
                case kProductType_Bundle:
                    buyRequest = parent.buyRequest;
                    break;
            }

            return buyRequest;
        }

        public JCItem getItem() {
            return parent;
        }

        /**
         * Returns null instead of throwing when index is out of range or there are no children.
         */
        public JCItem getItems(int index) {

            JCItem item = null;

            if (children != null && children.size() > index) {
                item = children.get(index);
            }

            return item;
        }
    }
}
