package com.rendavio.jancartapi.Model;

/*
<record_id>3</record_id>
<option_id>3</option_id>
<is_default>0</is_default>
<position>0</position>
<is_quantity>1</is_quantity>
<product_id>3</product_id>
<type>simple</type>
<typeId/>
<sku>sku3</sku>
<name>Small Football</name>
<qty>5</qty>
<price>1.05</price>
<status>Enabled</status>
<salable>
    <is_in_stock>1</is_in_stock>
</salable>
 */

public class JCChoice {
    /**
     * Holds one bundle selection. The fields mirror the choice record shown above.
     */
    public int optionId;
    public int choiceId;
    public boolean isDefault;
    public int position;
    public boolean isQuantity;
    public int productId;
    public JCProduct.JCProductType type;
    public String typeId;
    public String sku;
    public String name;
    public int defaultQuantity;
    public boolean status;
    public boolean isInStock;
    public boolean isSalable;
}
