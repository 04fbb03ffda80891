package com.rendavio.jancartapi.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JCProduct {

    /**
     * Each comment gives the exact type_id text that getProductType maps to that constant.
     */
    public enum JCProductType {
        kProductType_Unknown,           // Unknown
        kProductType_Simple,            // simple
        kProductType_Configurable,      // configurable
        kProductType_Bundle,            // bundle
        kProductType_Grouped,           // grouped
    }

    public int productId;               // entity_id
    public String name;                 // name
    public String sku;                  // sku
    public String description;          // description
    public String short_description;    // short_description
    public int rating;                  // rating
    public String typeId;               // type_id
    // A product without type_id stays Unknown, so a switch on the type never meets null.
    public JCProductType type = JCProductType.kProductType_Unknown;
    public String url;                  // url
    public boolean shown_in_home;

    // Price
    public double price;
    public double specialPrice;
    public double memberPrice;          // group_price, cust_group 1
    public double vipPrice;             // group_price, cust_group 4

    // Labels
    public boolean inStock;
    public boolean new_label;
    public boolean sale_label;
    public boolean natural;
    public boolean organic;
    public String brand;

    // Images
    public ArrayList<JCImage> thumbnails;
    public ArrayList<JCImage> images;
    public ArrayList<JCImage> certificate;

    // Options
    public ArrayList<JCAttribute> attributes;
    public ArrayList<JCBundleOption> bundleOptions;
    public ArrayList<JCGroupOption> groupOptions;
    public ArrayList<JCRule> rules;
    public ArrayList<JCProduct> relatedProduct;

    /**
     * Maps type_id to a product type. Any other text, or null, gives kProductType_Unknown.
     */
    public static JCProductType getProductType(String strType) {
        JCProductType productType;

        // The equals call is made on the literal, so a null strType falls through to Unknown.
        // Matching is case-sensitive, so "Simple" also gives Unknown.
        if ("simple".equals(strType)) {
            productType = JCProductType.kProductType_Simple;
        }
        else if ("configurable".equals(strType)) {
            productType = JCProductType.kProductType_Configurable;
        }
        else if ("bundle".equals(strType)) {
            productType = JCProductType.kProductType_Bundle;
        }
        else if ("grouped".equals(strType)) {
            productType = JCProductType.kProductType_Grouped;
        }
        else {
            productType = JCProductType.kProductType_Unknown;
        }

        return productType;
    }

    /**
     * Orders bundleOptions by position, ascending.
     */
    public void sortBundleOptions() {
        // A null bundleOptions is left as it is.
        if (bundleOptions != null) {
            // Collections.sort is stable, so options with equal positions keep their current
            // order.
            Collections.sort(bundleOptions, new Comparator<JCBundleOption>() {
                @Override
                public int compare(JCBundleOption lhs, JCBundleOption rhs) {
                    return lhs.position - rhs.position;
                }
            });
        }
    }

    /**
     * Best price of the product for the customer, worked out as JCGroupOption.getBetterPriceNameCode
     * does for a group option: 0 = none, 1 = special price, 2 = member price, 3 = VIP price.
     */
    public static int getBetterPriceNameCode(JCProduct product, JCCustomer customer) {
        // A null product has no better price, so the result is code 0.
        if (product == null) {
            return 0;
        }
        // The four prices are copied into a temporary group option so that products and group
        // options share one rule.
        JCGroupOption prices = new JCGroupOption();
        prices.price = product.price;
        prices.specialPrice = product.specialPrice;
        prices.memberPrice = product.memberPrice;
        prices.vipPrice = product.vipPrice;
        return JCGroupOption.getBetterPriceNameCode(prices, customer);
    }
}
