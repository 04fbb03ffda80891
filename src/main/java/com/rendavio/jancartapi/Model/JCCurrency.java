/*
 * Plain holder for an exchange rate from baseCurrency to toCurrency.
 */
package com.rendavio.jancartapi.Model;

public class JCCurrency {
    public String baseCurrency;
    public String toCurrency;
    public double rate;
}

/*
<baseCurrency>AUD</baseCurrency>
<toCurrency>EUR</toCurrency>
<rate>0.6771</rate>
*/
