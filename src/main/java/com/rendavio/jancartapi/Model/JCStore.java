/*
 * Plain data holder pairing a store's code with its id, both kept as strings.
 */
package com.rendavio.jancartapi.Model;

public class JCStore {
    public String store_code;   // code
    public String store_id;     // store_id
}
