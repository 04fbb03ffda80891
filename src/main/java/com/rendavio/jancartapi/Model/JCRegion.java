/*
 * Data holder for one region, with each field named after its JSON key.
 */
package com.rendavio.jancartapi.Model;

public class JCRegion {
    public String defaultName;  // default_name
    public String regionId;     // region_id
    public String name;         // name
    public String code;         // code
}
