/*
 * Checks the shop's reference data from the data manager: currencies with their rates, countries,
 * a country's regions, a content page and the store views. Each list is read by index, so the
 * assertions depend on the order the server returns.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;

import com.rendavio.jancartapi.Manager.JCDataManager.JCDataManagerListener;
import com.rendavio.jancartapi.Model.JCCountry;
import com.rendavio.jancartapi.Model.JCCurrency;
import com.rendavio.jancartapi.Model.JCPage;
import com.rendavio.jancartapi.Model.JCRegion;
import com.rendavio.jancartapi.Model.JCStore;
import com.rendavio.jancartapi.ServerCalls;

import java.util.ArrayList;

import org.junit.Test;

public class JCDataManagerTest extends ServerCalls {
    private static final JCDataManager shop = JCDataManager.getInstance();

    @Test
    public void currenciesComeWithTheirRates() {
        ArrayList<JCCurrency> currencies = ok("didGetCurrencies", call(JCDataManagerListener.class, shop::getCurrencies)).arg(0);
        assertEquals("USD", currencies.get(1).toCurrency);
        // The rate is compared exactly, with a delta of 0.
        assertEquals(0.1289, currencies.get(1).rate, 0);
    }

    @Test
    public void registrationListsAllCountriesAndShippingOnlyThoseShippedTo() {
        // false gives the shorter list of 2 countries and true all 4.
        ArrayList<JCCountry> shipping = ok("didGetCountries", call(JCDataManagerListener.class, l -> shop.getCountries(false, l))).arg(0);
        ArrayList<JCCountry> all = ok("didGetCountries", call(JCDataManagerListener.class, l -> shop.getCountries(true, l))).arg(0);
        assertEquals(2, shipping.size());
        assertEquals(4, all.size());
        // Countries carry a three-letter code, while regions are asked for with the two-letter HK.
        assertEquals("HKG", all.get(0).code);
    }

    @Test
    public void regionsOfACountry() {
        Answer answer = ok("didGetRegions", call(JCDataManagerListener.class, l -> shop.getRegions("HK", l)));
        // didGetRegions passes the country it answered for before the list, so one listener can
        // serve several countries.
        assertEquals("HK", answer.arg(0));
        ArrayList<JCRegion> regions = answer.arg(1);
        assertEquals("903", regions.get(2).regionId);
        // Region 903 is the one the cart tests use for the New Territories shipping rate.
        assertEquals("NT", regions.get(2).code);
    }

    @Test
    public void aboutUsPage() {
        // The page is asked for by a string identifier and comes back with its numeric id.
        JCPage page = ok("didGetPage", call(JCDataManagerListener.class, l -> shop.getPage("API_PAGE_ABOUT_US", l))).arg(0);
        assertEquals(3, page.pageId);
        assertEquals("About us", page.title);
    }

    @Test
    public void storesInThreeLanguages() {
        // Stores answer through JCStoreListener, and store_id is a String.
        ArrayList<JCStore> stores = ok("didGetStore", call(JCDataManager.JCStoreListener.class, shop::getStore)).arg(0);
        assertEquals("en", stores.get(0).store_code);
        assertEquals("3", stores.get(2).store_id);
    }
}
