/*
 * Fetches a customer's profile and address list, and posts a new address, over an HTTP JSON API,
 * reporting each outcome through a JCCustomerManagerListener. Each public request method builds
 * its URL from the API_DOMAIN config value plus a config path template filled with the customer
 * id. It then asks JCNetworkManager for a request with success and error callbacks, adds headers,
 * starts the request and returns it. Success callbacks turn JSON into JCCustomer or JCAddress
 * objects through the protected parse methods, while error callbacks separate connection failures
 * from server replies. The only shared state is the lazily created singleton, which
 * releaseInstance clears.
 */
package com.rendavio.jancartapi.Manager;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCustomer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCCustomerManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "JCCustomerManager";
    private static JCCustomerManager instance;

    /**
     * A request reports through one of these: the matching did... callback with data and a null
     * error on success, the same callback with null data and an Error holding the response body
     * when the server answered with an error, or didFailedToConnect when no reply arrived at all.
     */
    public interface JCCustomerManagerListener {
        void didSetAddress(Error error);
        void didGetAddresses(ArrayList<JCAddress> addresses, Error error);
        void didGetCustomer(JCCustomer customer, Error error);
        void didUpdateCustomer(Error error);
        void didFailedToConnect(Error error);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers; the instance lives
     * until releaseInstance.
     */
    public static synchronized JCCustomerManager getInstance() {
        if (instance == null) {
            instance = new JCCustomerManager();
        }
        return instance;
    }

    /**
     * Dropping the reference makes the next getInstance build a new manager, while callers already
     * holding the old one keep using it.
     */
    public static synchronized  void releaseInstance() { if (instance != null) { instance = null; } }

    public JCJsonObjectRequest getCustomer(final int customerId, final JCCustomerManagerListener listener) {
        // Example: with customerId 7 the template's integer placeholder becomes 7, and the filled
        // path is appended to the domain; the template must therefore hold a placeholder that
        // accepts an int.
        final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CUSTOMER_INFO"), customerId));

        JCJsonObjectRequest objectRequest = JCNetworkManager.getInstance().requestObjectByParam(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Passing null makes parseCustomer allocate a new object; the id is not
                        // among the parsed fields, so it is copied from the argument afterward.
                        JCCustomer customer = parseCustomer(null, response);
                        customer.customerId = customerId;
                        if (listener!=null) listener.didGetCustomer(customer, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A null error, or one with no networkResponse, means no HTTP reply
                        // arrived (for example a timeout or no connection), so there is no body to
                        // report.
                        if (error == null || error.networkResponse == null) {
                            if (listener!=null) listener.didFailedToConnect(new Error());
                        } else {
                            // The raw response bytes are decoded with the platform default charset
                            // and used both for the log line and as the Error message.
                            Log.v(TAG, new String(error.networkResponse.data));
                            if (listener!=null) listener.didGetCustomer(null, new Error(new String(error.networkResponse.data)));
                        }
                    }
                });
        objectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        objectRequest.addHeader("Content-Type", "application/json");
        // The Authorization value is built from the HTTP method and URL, so both must match what
        // this request actually sends.
        objectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, url));
        JCNetworkManager.getInstance().startRequest(objectRequest);
        // The started request is returned so the caller keeps a handle to it.
        return objectRequest;
    }

    public JCJsonArrayRequest getAddresses(final int customerId, final JCCustomerManagerListener listener) {
        final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CUSTOMER_ADDRESS"), customerId));

        JCJsonArrayRequest arrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<JCAddress> addresses = new ArrayList<>();
                        // One try wraps the whole loop, so an element that is not a JSON object
                        // ends the loop and the addresses parsed before it are still delivered
                        // with a null error; an empty array yields an empty list.
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                addresses.add(parseAddress(response.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener!=null) listener.didGetAddresses(addresses, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null || error.networkResponse == null) {
                            if (listener!=null) listener.didFailedToConnect(new Error());
                        } else {
                            Log.v(TAG, new String(error.networkResponse.data));
                            if (listener!=null) listener.didGetAddresses(null, new Error(new String(error.networkResponse.data)));
                        }
                    }
                });
        arrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        arrayRequest.addHeader("Content-Type", "application/json");
        arrayRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, url));
        JCNetworkManager.getInstance().startRequest(arrayRequest);
        return arrayRequest;
    }

    public JCJsonObjectRequest setAddress(final int customerId, final JCAddress address, final JCCustomerManagerListener listener) {
        final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CUSTOMER_ADDRESS"), customerId));

        // The body comes from address.getJsonObjectForCustomer(), and a null address throws here
        // before any request is started.
        JCJsonObjectRequest objectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.POST, url, address.getJsonObjectForCustomer(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response body is ignored; only success is reported.
                        if (listener!=null) listener.didSetAddress(null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null || error.networkResponse == null) {
                            if (listener!=null) listener.didFailedToConnect(new Error());
                        } else {
                            Log.v(TAG, new String(error.networkResponse.data));
                            if (listener!=null) listener.didSetAddress(new Error(new String(error.networkResponse.data)));
                        }
                    }
                });
        objectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        objectRequest.addHeader("Content-Type", "application/json");
        // Unlike the two GET methods, this one adds the Authorization header only when
        // JCAuthorizationManager reports valid OAuth; otherwise the POST goes out without it.
        if (JCAuthorizationManager.getInstance().isValidOAuth())
            objectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.POST, url));
        JCNetworkManager.getInstance().startRequest(objectRequest);
        return objectRequest;
    }

    /**
     * Fills the given customer in place, or a new one when it is null, and returns it. firstname,
     * lastname and email are required in that order: the first missing one throws, leaving it and
     * the later fields at their prior values, and the exception is printed, not passed on.
     */
    protected JCCustomer parseCustomer(JCCustomer customer, JSONObject customerObject) {
        if (customer==null)
            customer = new JCCustomer();
        try {
            customer.firstName = customerObject.getString("firstname");
            customer.lastName = customerObject.getString("lastname");
            customer.email = customerObject.getString("email");
            // group_id is optional; when it is absent, groupId keeps its existing value.
            if(customerObject.has("group_id"))
                customer.groupId = customerObject.getInt("group_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customer;
    }

    /**
     * Reads the fields in a fixed order inside one try, so a missing required key stops parsing
     * there. Every later field, including the optional company, fax and default flags, then keeps
     * its default, and the partly filled address is still returned.
     */
    protected JCAddress parseAddress(JSONObject addressObject) {
        JCAddress address = new JCAddress();
        try {
            address.addressId = addressObject.getInt("entity_id");
            address.firstName = addressObject.getString("firstname");
            address.lastName = addressObject.getString("lastname");
            address.city = addressObject.getString("city");
            address.countryId = addressObject.getString("country_id");
            address.region = addressObject.getString("region");
            address.postcode = addressObject.getString("postcode");
            address.telephone = addressObject.getString("telephone");

            ArrayList<String> streets = new ArrayList<>();
            // street must be a JSON array; each entry is kept as a string, in order.
            JSONArray streetsArray = addressObject.getJSONArray("street");
            for(int j = 0; j < streetsArray.length(); j++) {
                streets.add(streetsArray.getString(j));
            }
            address.streets = streets;

            // Android's org.json getString returns the text "null" for a JSON null, so that text
            // is treated as absent and company stays unset.
            if (addressObject.has("company") && addressObject.get("company") != null && !addressObject.getString("company").equals("null")) {
                address.company = addressObject.getString("company");
            }
            if (addressObject.has("fax") && addressObject.get("fax") != null && !addressObject.getString("fax").equals("null")) {
                address.fax = addressObject.getString("fax");
            }

            // Only the value 1 marks a default address; 0 or any other number gives false, and an
            // absent key leaves the default.
            if(addressObject.has("is_default_billing"))
                address.isDefaultBilling = (addressObject.getInt("is_default_billing") == 1);
            if(addressObject.has("is_default_shipping"))
                address.isDefaultShipping = (addressObject.getInt("is_default_shipping") == 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return address;
    }

}
