/*
 * Wraps an option kind parsed from the server's type string and answers whether that kind allows
 * several choices at once.
 */
package com.rendavio.jancartapi.Model;

/*
* AbstractType
CharType
VarcharType
ListType
VarsortType
RangeType
AbstractRadioType
RadioType
 */
public class JCOptionType {

    // Parameters
    enum Type {
        /**
         * Any type string other than the four below, such as text or date, maps to kType_Unknown.
         */
        kType_Unknown,              // Unknown
        kType_Radio,                // Radio
        kType_Select,               // Select
        kType_Multi,                // Multi
        kType_Checkbox,             // Checkbox
    }

    public Type type;

    public JCOptionType(Type type) {
        this.type = type;
    }

    // Methods
    static public JCOptionType getOptionType(String strType) {
        // Matching is exact and case-sensitive, so "Radio" gives kType_Unknown, and a null strType
        // throws. A new wrapper is created on every call.
        JCOptionType optionType;

        if (strType.equals("radio")) {
            optionType = new JCOptionType(Type.kType_Radio);
        }
        else if (strType.equals("select")) {
            optionType = new JCOptionType(Type.kType_Select);
        }
        else if (strType.equals("multi")) {
            optionType = new JCOptionType(Type.kType_Multi);
        }
        else if (strType.equals("checkbox")) {
            optionType = new JCOptionType(Type.kType_Checkbox);
        }
        else {
            optionType = new JCOptionType(Type.kType_Unknown);
        }

        return optionType;
    }

    public boolean isMultipleSelect() {
        // On two booleans, the non-short-circuit | gives the same result as ||. Checkbox and multi
        // allow several choices; radio, select and unknown do not.
        return type == Type.kType_Checkbox | type == Type.kType_Multi;
    }

    // 1. radio
    // 2. select
    // 3. multi
    // 4. checkbox
    // 5. text
    // 6. area
    // 7. file
    // 8. date
    // 9. date_time
    // 10. time
}
