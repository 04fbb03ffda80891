/*
 * Reading goes through the parseCustomer override, which lets the base parser handle the customer
 * object and then adds the extra fields to a GDDCustomer. updateCustomer builds the request body
 * in an AsyncTask's background step. Then, on the main thread in onPostExecute, it forms the URL,
 * signs it and hands a Volley PUT to the shared network manager. The listener hears the outcome
 * from Volley's callbacks.
 */
package com.rendavio.jancartui4.extendapi;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCustomerManager;
import com.rendavio.jancartapi.Manager.JCJsonObjectRequest;
import com.rendavio.jancartapi.Manager.JCNetworkManager;
import com.rendavio.jancartapi.Model.JCCustomer;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer calls with the shop's extra profile fields: getCustomer delivers a GDDCustomer (extra
 * keys phone, gender, dob, membership), updateCustomer PUTs the names, e-mail, phone, gender and
 * dob, and a password change when a new password is given.
 */
public class GDDCustomerManager extends JCCustomerManager {
    private static final String TAG = "GDDCustomerManager";
    private static GDDCustomerManager instance;

    /**
     * Named differently from the base manager's accessor, and keeps its own instance.
     */
    public static synchronized GDDCustomerManager getGDDInstance() {
        if (instance == null) {
            instance = new GDDCustomerManager();
        }
        return instance;
    }

    /**
     * A missing phone stays null and a JSON null phone reads "null"; a missing or null gender
     * gives 0; a missing or null dob or membership stays null.
     */
    @Override
    protected JCCustomer parseCustomer(JCCustomer customer, JSONObject customerObject) {
        // A customer passed in by the caller must be a GDDCustomer, or the cast fails; when none
        // is passed, a new GDDCustomer goes to the base parser.
        GDDCustomer gddCustomer = (GDDCustomer) super.parseCustomer(customer != null ? customer : new GDDCustomer(), customerObject);
        gddCustomer.phone = customerObject.optString("phone", null);
        // optInt falls back to 0, the same as "unset" in GDDCustomer's gender codes.
        gddCustomer.gender = customerObject.optInt("gender");
        if (!customerObject.isNull("dob"))
            gddCustomer.dob = customerObject.optString("dob");
        if (!customerObject.isNull("membership"))
            gddCustomer.membership = customerObject.optString("membership");
        return gddCustomer;
    }

    /**
     * PUT JSON {"firstname","lastname","email","phone","gender","dob"} (a null one left out) to
     * API_CUSTOMER_INFO; with a non-empty new
     * password also "old_password" and "password", both encrypted with key "s" as at sign-up.
     * Answers didUpdateCustomer(null) on success, didUpdateCustomer(Error(body)) on an HTTP error.
     */
    public void updateCustomer(final GDDCustomer customer, final String oldPassword, final String newPassword, final JCCustomerManagerListener listener) {
        // The body is built off the main thread; the request itself is created and started in
        // onPostExecute, which runs on the main thread.
        AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(String... params) {
                JSONObject customerObject = new JSONObject();
                try {
                    customerObject.put("firstname", customer.firstName);
                    customerObject.put("lastname", customer.lastName);
                    customerObject.put("email", customer.email);
                    customerObject.put("phone", customer.phone);
                    customerObject.put("gender", customer.gender);
                    customerObject.put("dob", customer.dob);
                    // An empty or null new password sends no password keys, so oldPassword is then
                    // ignored.
                    if (newPassword != null && newPassword.length() > 0) {
                        Random random = new Random();
                        // The index is drawn from 0 to length - 2; with ten keys it falls between
                        // 0 and 8.
                        int number = random.nextInt(JCAuthorizationManager.encrypyKey.length - 1);
                        String key = JCAuthorizationManager.encrypyKey[number];
                        customerObject.put("old_password", JCAuthorizationManager.getInstance().encrypt(oldPassword, key));
                        customerObject.put("password", JCAuthorizationManager.getInstance().encrypt(newPassword, key));
                        // The server receives the key's index as a string, not the key itself.
                        customerObject.put("s", String.valueOf(number));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return customerObject;
            }

            @Override
            protected void onPostExecute(JSONObject object) {
                // The URL is API_DOMAIN followed by API_CUSTOMER_INFO, with the customer id put
                // into its format.
                final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CUSTOMER_INFO"), customer.customerId));

                JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.PUT, url, object,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (listener != null) listener.didUpdateCustomer(null);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // With no HTTP response, such as a timeout or no connection, the
                                // listener hears didFailedToConnect; any reply from the server is
                                // passed on as the error text instead.
                                if (error == null || error.networkResponse == null) {
                                    if (listener != null) listener.didFailedToConnect(new Error());
                                } else {
                                    // The body is decoded with the platform's default charset.
                                    Log.v(TAG, new String(error.networkResponse.data));
                                    if (listener != null) listener.didUpdateCustomer(new Error(new String(error.networkResponse.data)));
                                }
                            }
                        });
                request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
                request.addHeader("Content-Type", "application/json");
                // The header is signed for PUT and this exact URL, so both must match the request
                // being sent.
                request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.PUT, url));
                JCNetworkManager.getInstance().startRequest(request);
            }
        };
        // Runs with no arguments; the task reads only the captured finals.
        task.execute();
    }
}
