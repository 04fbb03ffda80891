/*
 * Customer record. groupId is checked against the JCGroupOption group constants when a price is
 * picked.
 */
package com.rendavio.jancartapi.Model;

public class JCCustomer {

    public int customerId;
    public String firstName;
    public String lastName;
    public String email;
    public int groupId ;

    /*
    customer_id
    first_name
    last_name
    email
    group_id
    */
}
