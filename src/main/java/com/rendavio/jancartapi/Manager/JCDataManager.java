/*
 * Loads reference data from the JSON API: currency rates, countries, the regions of one country,
 * content pages and the store list, each delivered to a listener callback. Every public method
 * joins the API_DOMAIN config value with a configured path. Some methods also pass a store
 * parameter taken from JCAccountHelper.storeId. Each one registers success and error callbacks
 * with JCNetworkManager, sets only an Accept header, starts the request and returns it. Success
 * callbacks map each JSON element through a private parse method, while error callbacks separate
 * missing replies (didFailedToConnect) from server error bodies. Store lookups use their own
 * JCStoreListener, and the lazily created singleton is the only shared state.
 */
package com.rendavio.jancartapi.Manager;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCCountry;
import com.rendavio.jancartapi.Model.JCCurrency;
import com.rendavio.jancartapi.Model.JCPage;
import com.rendavio.jancartapi.Model.JCRegion;
import com.rendavio.jancartapi.Model.JCStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCDataManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "JCDataManager";
    private static JCDataManager instance;

    /**
     * On success the matching did... callback receives the data and a null error. On a server
     * error it receives null data and an Error whose message is the response body. When no reply
     * arrives, only didFailedToConnect is called.
     */
    public interface JCDataManagerListener {
        void didGetPage(JCPage page, Error error);
        void didGetCurrencies(ArrayList<JCCurrency> currencies, Error error);
        void didGetCurrency(JCCurrency currency, Error error);
        void didGetCountries(ArrayList<JCCountry> countries, Error error);
        /**
         * countryId echoes the argument given to getRegions, so a listener serving several
         * requests can tell the lists apart; it is null when the request failed.
         */
        void didGetRegions(String countryId, ArrayList<JCRegion> regions, Error error);
        void didFailedToConnect(Error error);
    }

    /**
     * A caller of getStore implements only these two methods instead of the full data listener.
     */
    public interface JCStoreListener {
        void didGetStore(ArrayList<JCStore> stores, Error error);
        void didFailedToConnect(Error error);
    }


    /**
     * Synchronized lazy creation keeps concurrent first calls from building two managers.
     */
    public static synchronized JCDataManager getInstance() {
        if (instance == null) {
            instance = new JCDataManager();
        }
        return instance;
    }

    /**
     * After this call the next getInstance returns a fresh manager, while existing references keep
     * working.
     */
    public static synchronized void releaseInstance() {
        if (instance!=null) instance = null;
    }

    public JCJsonArrayRequest getCurrencies(final JCDataManagerListener listener) {
        // This path is used exactly as configured, with no placeholder filling, unlike the region
        // path.
        final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_CURRENCY_LIST"));
        JCJsonArrayRequest arrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<JCCurrency> currencies = new ArrayList<>();
                        // One try wraps the loop, so an element that is not a JSON object ends it
                        // and the currencies gathered so far are delivered with a null error; an
                        // empty array gives an empty list.
                        try {
                            for (int i = 0; i < response.length(); i++)
                                currencies.add(parseCurrency(response.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // parseCurrency catches its own field errors, so each element that is an
                        // object adds an entry, even one with missing fields.
                        if (listener!=null) listener.didGetCurrencies(currencies, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No reply at all, such as a timeout or lost connection, leaves no body,
                        // so only a plain Error goes to didFailedToConnect.
                        if (error == null || error.networkResponse == null) {
                            if (listener!=null) listener.didFailedToConnect(new Error());
                        } else {
                            // The body bytes become the Error message, decoded with the platform
                            // default charset.
                            Log.v(TAG, new String(error.networkResponse.data));
                            if (listener!=null) listener.didGetCurrencies(null, new Error(new String(error.networkResponse.data)));
                        }
                    }
                });
        // No Content-Type or Authorization header is added here; only Accept is set.
        arrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        JCNetworkManager.getInstance().startRequest(arrayRequest);
        return arrayRequest;
    }

    public JCJsonArrayRequest getCountries(boolean isFull, final JCDataManagerListener listener) {
        final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_COUNTRY_LIST"));
        HashMap<String, String> params = new HashMap<>();
        // The store parameter is read at call time, so a store change through JCAccountHelper
        // affects only requests made afterward.
        params.put("store", JCAccountHelper.storeId);
        // isFull adds action=register to the parameters; with false, only the store is sent.
        if (isFull)
            params.put("action", "register");

        JCJsonArrayRequest arrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET, url, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<JCCountry> countries = new ArrayList<>();
                        // As with currencies, a non-object element ends the loop early, and the
                        // countries parsed so far still go to didGetCountries with a null error.
                        try {
                            for (int i = 0; i < response.length(); i++)
                                countries.add(parseCountry(response.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener!=null) listener.didGetCountries(countries, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null || error.networkResponse == null) {
                            if (listener!=null) listener.didFailedToConnect(new Error());
                        } else {
                            Log.v(TAG, new String(error.networkResponse.data));
                            if (listener!=null) listener.didGetCountries(null, new Error(new String(error.networkResponse.data)));
                        }
                    }
                });
        arrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        JCNetworkManager.getInstance().startRequest(arrayRequest);
        return arrayRequest;
    }

    public JCJsonArrayRequest getRegions(final String countryId, final JCDataManagerListener listener) {
        // countryId fills the placeholder of the API_REGION_LIST template; with a string
        // placeholder, a null countryId becomes the text "null" in the path.
        final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_REGION_LIST"), countryId));
        HashMap<String, String> params = new HashMap<>();
        params.put("store", JCAccountHelper.storeId);

        JCJsonArrayRequest arrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET, url, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<JCRegion> regions = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                regions.add(parseRegion(response.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The original countryId is handed back with the list so the caller can
                        // match it to its request.
                        if (listener!=null) listener.didGetRegions(countryId, regions, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null || error.networkResponse == null) {
                            if (listener!=null) listener.didFailedToConnect(new Error());
                        } else {
                            Log.v(TAG, new String(error.networkResponse.data));
                            // This path passes null for countryId, so a listener cannot use it to
                            // tell which region request failed.
                            if (listener!=null) listener.didGetRegions(null, null, new Error(new String(error.networkResponse.data)));
                        }
                    }
                });
        arrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        JCNetworkManager.getInstance().startRequest(arrayRequest);
        return arrayRequest;
    }

    public JCJsonObjectRequest getPage(final String key, final JCDataManagerListener listener) {
        // key is looked up with getConfig, so callers pass the name of a config entry whose value
        // is the page path, not the path itself.
        final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig(key));

        JCJsonObjectRequest objectRequest = JCNetworkManager.getInstance().requestObjectByParam(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // parsePage always returns a page, possibly with default fields, so
                        // didGetPage receives non-null data on success.
                        if (listener!=null) listener.didGetPage(parsePage(response), null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null || error.networkResponse == null) {
                            if (listener!=null) listener.didFailedToConnect(new Error());
                        } else {
                            Log.v(TAG, new String(error.networkResponse.data));
                            if (listener!=null) listener.didGetPage(null, new Error(new String(error.networkResponse.data)));
                        }
                    }
                });
        objectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        JCNetworkManager.getInstance().startRequest(objectRequest);
        return objectRequest;
    }

    /**
     * Sent without the store parameter that the country and region requests carry.
     */
    public JCJsonArrayRequest getStore(final JCStoreListener listener) {
        final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_STORE"));

        JCJsonArrayRequest arrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<JCStore> stores = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                stores.add(parseStore(response.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener!=null) listener.didGetStore(stores, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null || error.networkResponse == null) {
                            if (listener!=null) listener.didFailedToConnect(new Error());
                        } else {
                            Log.v(TAG, new String(error.networkResponse.data));
                            if (listener!=null) listener.didGetStore(null, new Error(new String(error.networkResponse.data)));
                        }
                    }
                });
        arrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        JCNetworkManager.getInstance().startRequest(arrayRequest);
        return arrayRequest;
    }



    /**
     * store_code and store_id are both read as strings; if code is missing, store_id is not read
     * either, and the store is returned anyway.
     */
    private JCStore parseStore(JSONObject storeObject) {
        JCStore store = new JCStore();
        try {
            store.store_code = storeObject.getString("code");
            store.store_id = storeObject.getString("store_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return store;
    }

    /**
     * rate is read with getDouble, which in Android's org.json also accepts a numeric string. A
     * missing or non-numeric rate leaves rate at its default, while the two currency codes are
     * already set.
     */
    private JCCurrency parseCurrency(JSONObject currencyObject) {
        JCCurrency currency = new JCCurrency();
        try {
            currency.baseCurrency = currencyObject.getString("base_currency");
            currency.toCurrency = currencyObject.getString("to_currency");
            currency.rate = currencyObject.getDouble("rate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return currency;
    }


    /**
     * country_id, iso3_code and name are required in that order; the first missing one stops
     * parsing, and it and the later fields keep their defaults.
     */
    private JCCountry parseCountry(JSONObject countryObject) {
        JCCountry country = new JCCountry();
        try {
            country.countryId = countryObject.getString("country_id");
            country.code = countryObject.getString("iso3_code");
            country.name = countryObject.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return country;
    }

    private JCRegion parseRegion(JSONObject regionObject) {
        JCRegion region = new JCRegion();
        try {
            // default_name is optional and read first, so it is kept even when a later required
            // field is missing.
            if(regionObject.has("default_name"))
                region.defaultName = regionObject.getString("default_name");

            region.regionId = regionObject.getString("region_id");
            region.name = regionObject.getString("name");
            region.code = regionObject.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return region;
    }

    /**
     * page_id must be an integer or a numeric string; if it fails, title and content are not read.
     */
    private JCPage parsePage(JSONObject pageObject) {
        JCPage page = new JCPage();
        try {
            page.pageId = pageObject.getInt("page_id");
            page.title = pageObject.getString("title");
            page.content = pageObject.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return page;
    }
}
