/*
 * A lazily created singleton that holds the list of available currencies and a conversion ratio
 * that defaults to 1. setRatio also copies the ratio into JCAccountHelper.ratio, so the two stay
 * equal only when the ratio is changed through this setter. After releaseInstance, the next
 * getInstance starts again with ratio 1 and no currency list.
 */
package com.rendavio.jancartui4.Helper;

import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCCurrency;

import java.util.ArrayList;

public class JCCurrencyHelper {
    private static JCCurrencyHelper instance = null;
    private ArrayList<JCCurrency> currencies;
    private double ratio = 1;

    public static synchronized JCCurrencyHelper getInstance()
    {
        if (instance == null)
            instance = new JCCurrencyHelper();
        return instance;
    }

    public static synchronized void releaseInstance()
    {
        instance = null;
    }

    public void setCurrencies(ArrayList<JCCurrency> currencies)
    {
        this.currencies = currencies;
    }

    public ArrayList<JCCurrency> getCurrencies()
    {
        return this.currencies;
    }

    public double getRatio()
    {
        return this.ratio;
    }

    public void setRatio(double ratio)
    {
        this.ratio = ratio;
        JCAccountHelper.ratio = ratio;
    }

    /**
     * Only the first list entry is used. With a null or empty list, each call returns a fresh
     * placeholder with empty codes and rate 1, so changes made to that placeholder are not kept.
     */
    public JCCurrency getCurrency()
    {
        JCCurrency currency;
        if (currencies != null && currencies.size() > 0)
            currency = currencies.get(0);
        else {
            currency = new JCCurrency();
            currency.baseCurrency = "";
            currency.toCurrency = "";
            currency.rate = 1;
        }

        return currency;
    }
}
