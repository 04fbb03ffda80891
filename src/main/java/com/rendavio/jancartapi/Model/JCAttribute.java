/*
 * Holds a product attribute with its options and picks the options that apply to a given set of
 * products.
 */
package com.rendavio.jancartapi.Model;

import java.util.ArrayList;
import java.util.Set;

public class JCAttribute {

    public int attributedId;
    public String label;
    public String content;
    public int position;
    public ArrayList<JCOption> options;

    /**
     * Keeps, in their original order, the options whose productIds share at least one id with
     * productIds. The break and the contains check add each option at most once. An empty
     * productIds set gives an empty list.
     */
    public ArrayList<JCOption> getIncludedOptions(Set<Integer> productIds) {
        ArrayList<JCOption> includedOptions = new ArrayList<JCOption>();

        for (JCOption option : options) {
            for (Integer productId : productIds) {
                if (option.productIds.contains(productId) && !includedOptions.contains(option)) {
                    includedOptions.add(option);
                    break;
                }
            }
        }

        return includedOptions;
    }
}
