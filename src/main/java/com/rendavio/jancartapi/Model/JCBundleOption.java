package com.rendavio.jancartapi.Model;

import java.util.ArrayList;

public class JCBundleOption {
    public int optionId;    // option_id
    public int parentId;    // parent_id
    public boolean isRequired;  // required
    public String name;         // name
    public JCOptionType type;   // type
    public int position;        // position
    public ArrayList<JCChoice> choices;

    /**
     * Joins choice names with ", ". An empty list gives "".
     */
    public static String getConcatChoice(ArrayList<JCChoice> choices) {
        StringBuilder sb = new StringBuilder();

        for (JCChoice choice : choices) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(choice.name);
        }

        return sb.toString();
    }
}

/*
<option_id>1</option_id>
<parent_id>1</parent_id>
<required>1</required>
<name>Public Bike</name>
<type>select</type>
<position>1</position>
<choices SOAP-ENC:arrayType="ns1:catalogProductBundleChoiceEntity[1]">
<item xsi:type="ns1:catalogProductBundleChoiceEntity">
<record_id>1</record_id>
<option_id>1</option_id>
<is_default>1</is_default>
<position>0</position>
<is_quantity>1</is_quantity>
<product_id>1</product_id>
<type>simple</type>
<typeId/>
<sku>sku1</sku>
<name>Bicycle</name>
<qty>5</qty>
<price>10</price>
<status>Enabled</status>
<salable>
<is_in_stock>1</is_in_stock>
</salable>
</item>
</choices>
</item>
 */
