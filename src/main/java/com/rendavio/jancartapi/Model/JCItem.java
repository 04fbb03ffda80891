package com.rendavio.jancartapi.Model;

import java.math.BigDecimal;
import java.util.Locale;

public class JCItem {
    public int itemId;      //  item_id
    public int parentItemId;    //  parent_item_id
    public int productId;   //  product_id
    public String productType;  // product_type
    public String name;     //  name
    public int qty;         //  qty

    // Price
    public double price;
    public double basePrice;

    // Tax
    public double baseDiscountAmount;
    public double baseTaxAmount;

    // Image URL
    public String imageUrl;

    // Backend
    public JCProduct.JCProductType type;
    public boolean hasError;
    public JCBuyRequest buyRequest;

    // Order totals and quantities
    public double base_row_total;
    public double qtyOrdered;
    public double qtyRefunded;
    public double qtyShipped;
    public double qtyBackordered;
    public double qtyCanceled;
    public double qtyInvoiced;


    // Methods
    public boolean isParent() {
        // A parentItemId of 0 means top-level. Children carry their parent's itemId.
        return parentItemId == 0;
    }

    /**
     * The row total plus tax minus discount, rounded to 2 places. For example, 10 + 1.005 - 0
     * gives "11.01" or "11.00", depending on how the double is stored.
     */
    public BigDecimal getUnitOrderPrice() {
        // Locale.US keeps '.' as decimal separator so BigDecimal can parse it
        return new BigDecimal(String.format(Locale.US, "%.2f", base_row_total + baseTaxAmount - baseDiscountAmount));
    }

    public BigDecimal getOrderPrice() {
        // The row total already covers every unit ordered, so it is not multiplied by qtyOrdered.
        return getUnitOrderPrice();
    }

}
