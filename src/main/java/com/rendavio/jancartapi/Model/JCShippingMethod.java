/*
 * Plain data holder for one shipping option: its code and method, price, and the carrier's and
 * method's titles and description.
 */
package com.rendavio.jancartapi.Model;

public class JCShippingMethod {
    public String code;                 // code
    public String method;               // method
    public double price;                // price
    public String carrierTitle;         // carrier_title
    public String methodTitle;          // method_title
    public String methodDescription;    // method_description
}
