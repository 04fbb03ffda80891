/*
 * Selectable attribute option; productIds lists the products that carry it and is read by
 * JCAttribute.getIncludedOptions.
 */
package com.rendavio.jancartapi.Model;

import java.util.Set;

public class JCOption {
    public int optionId;
    public String label;
    public double netPrice;
    public Set<Integer> productIds;
}
