package com.rendavio.jancartui4.extendapi;

import com.rendavio.jancartapi.Model.JCCustomer;

/**
 * A customer with the shop's extra profile fields: gender 1 male, 2 female (0 unset); dob as
 * "yyyy-MM-dd HH:mm:ss".
 */
public class GDDCustomer extends JCCustomer {

    public String phone;
    /**
     * 0 when the server omits the key or sends null.
     */
    public int gender;
    public String dob;
    /**
     * Read from the server only; updateCustomer does not send it.
     */
    public String membership;
}
