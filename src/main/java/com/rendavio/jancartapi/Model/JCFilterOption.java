package com.rendavio.jancartapi.Model;

/**
 * A list option uses option_id, option_title and count. A slider option uses from, to and count
 * instead. count is kept as a string.
 */
public class JCFilterOption {
    public String option_id;// integer - Option ID
    public String option_title;// string - Option Title
    public String count;// integer - total number of products
    public int from;// Starting point
    public int to;// Ending point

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
