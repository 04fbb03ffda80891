package com.rendavio.jancartapi.Model;

import java.util.ArrayList;

/**
 * option_set_id is kept as a string even though the feed sends an integer. filter_type decides
 * whether filter_options holds list entries or a single from/to range.
 */
public class JCFilter {
    public String option_set_id;// integer -
    public String attribute_label;// string - Attribute Label
    public String filter_type;// string - Attribute Filter Type
    public ArrayList<JCFilterOption> filter_options;

    /*
    stdClass Object
        (
            [0] => stdClass Object
            (
            [option_set_id] => 1
            [attribute_label] => Size
            [filter_type] => multiselect
            [filter_options] => Array
            (
            [0] => stdClass Object
            (
            [option_id] => 5
            [option_title] => P
            [count] => 6
            )
            [1] => stdClass Object
            (
            [option_id] => 4
            [option_title] => O
            [count] => 2
            )
            )
            )
            [1] => stdClass Object
            (
            [option_set_id] => 6
            [attribute_label] => Price
            [filter_type] => slider
            [filter_options] => Array
            (
            [0] => stdClass Object
            (
            [from] => 10000 => Starting point
            [to] => 100000000 => Ending point
            [count] => 0 => total number of products
            )
            )
            )
        )
     */
}
