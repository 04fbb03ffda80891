/*
 * Wraps the cart REST API in a singleton. Each public call builds an endpoint URL from JCAPIHelper
 * config values and, where needed, a JSON body, then gets a Volley request from JCNetworkManager.
 * It adds Accept and Content-Type headers, plus an Authorization header signed over the same
 * method and URL when JCAuthorizationManager reports valid OAuth, then starts the request and
 * returns it to the caller. Results arrive later on a JCCartManagerListener or JCCouponListener: a
 * server reply becomes a did… callback with data or an Error, and a failure with no HTTP response
 * goes to didFailedToConnect. Private parse helpers turn cart, item, buy-request, shipping and
 * payment JSON into model objects, catching JSONExceptions so a partly filled object comes back.
 * The only mutable state is guestCartId, which addCart fills when no OAuth session is valid and
 * getCartId returns instead of asking the server.
 */
package com.rendavio.jancartapi.Manager;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCItem;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.Model.JCShippingMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is shared through getInstance, so guestCartId is seen by every caller until
 * releaseInstance drops the instance and a later getInstance builds a fresh one whose guest cart
 * id starts again at 0.
 */
public class JCCartManager {
    /**
     * Lazily created singleton, guarded by the synchronized static accessors below; it is null
     * until the first getInstance call and again after releaseInstance.
     */
    private static JCCartManager instance;
    private static final String TAG = "JCCartManager";

    private static final boolean DEBUG = false;
    /**
     * Cart id used while no OAuth session is valid. It starts at 0, can be set from outside
     * through setGuestCartId, is overwritten by a successful addCart made without valid OAuth, and
     * is what getCartId reports in that state without any network call.
     */
    private int guestCartId = 0;

    /**
     * Callback set for all cart calls. Each request method reports through the one did… method
     * that matches it, passing a null Error on success. When Volley fails without an HTTP
     * response, didFailedToConnect is called instead, so a caller must be ready for either
     * callback to end a request.
     */
    public interface JCCartManagerListener {
        public void didGetCartId(int cartId, Error err);
        public void didGetCartCount(int count, Error err);
        public void didGetCart(JCCart cart, Error err);
        public void didAddCart(int newCartId, Error err);
        public void didUpdateCart(Error err);
        public void didMergeCart(Error err);
        public void didDeleteCart(Error err);
        public void didSetAddress(Error err);
        public void didGetShippingMethods(ArrayList<JCShippingMethod> methods, Error err);
        public void didSetShippingMethod(Error err);
        public void didGetPaymentMethods(ArrayList<JCPaymentMethod> methods, Error err);
        public void didSetPaymentMethod(Error err);
        /**
         * Called in place of the matching did… callback when the VolleyError is null or carries no
         * networkResponse, meaning no HTTP reply was received at all.
         */
        public void didFailedToConnect(Error err);
        /**
         * Called only on the encrypting setAddress path, on the AsyncTask's post-execute step,
         * with the encrypted password and the key index as text, just before the address request
         * is built and started.
         */
        public void willSetAddress(String encryptPassword, String keyIndex );
    }

    /**
     * Smaller callback set used only by setCoupon and cancelCoupon, with the same split between
     * server replies (didSetCoupon or didCancelCoupon) and connection failures
     * (didFailedToConnect).
     */
    public interface JCCouponListener{
        public void didSetCoupon(Error err);
        public void didCancelCoupon(Error err);
        public void didFailedToConnect(Error err);
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance; the first call
     * allocates it and later calls return the same object.
     */
    public static synchronized JCCartManager getInstance() {
        if (instance == null) {
            instance = new JCCartManager();
        }
        return instance;
    }

    /**
     * Drops the shared instance so the next getInstance creates a new one, which also loses the
     * current guestCartId.
     */
    public static synchronized void releaseInstance() {
        instance = null;
    }

    public void setGuestCartId(int cartId) {
        guestCartId = cartId;
    }

    public int getGuestCartId() {
        return guestCartId;
    }

    /**
     * Returns null when no OAuth session is valid, because the answer is then given at once from
     * guestCartId and no request is made; with a valid session it returns the started GET request
     * and the id arrives later through didGetCartId.
     */
    public JCJsonArrayRequest getCartId(final JCCartManagerListener listener) {
        JCJsonArrayRequest jsonArrayRequest = null;

        // Guest path: the listener is called synchronously, before this method returns, with
        // guestCartId and a null Error.
        if (!JCAuthorizationManager.getInstance().isValidOAuth()) {
            if (listener != null) {
                listener.didGetCartId(guestCartId, null);
            }
        } else {
            String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_CART"));

            jsonArrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET, urlString, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            int cartId = 0;

                            try {
                                // Only the first element of the array is read, and its "cart_id"
                                // is parsed from a string. For [{"cart_id":"57"}] the id is 57; an
                                // empty array, or a JSONException, leaves it at 0, which is still
                                // reported with a null Error.
                                if (response.length() > 0)
                                {
                                    JSONObject cartIdObject = response.getJSONObject(0);
                                    cartId = Integer.parseInt(cartIdObject.getString("cart_id"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (listener != null) {
                                listener.didGetCartId(cartId, null);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A reply with an HTTP body is turned into an Error whose message is
                            // that body text, decoded with the platform default charset, and
                            // logged at verbose level; anything else counts as a failure to
                            // connect.
                            if (error != null && error.networkResponse != null) {
                                Log.v(TAG, new String(error.networkResponse.data));

                                if (listener != null) {
                                    listener.didGetCartId(0, new Error(new String(error.networkResponse.data)));
                                }
                            } else {
                                if (listener != null) {
                                    listener.didFailedToConnect(new Error());
                                }
                            }
                        }
                    });

            // Headers are added after the request object is built but before startRequest, so they
            // are in place when Volley sends it.
            jsonArrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
            jsonArrayRequest.addHeader("Content-Type", "application/json");

            // insert OAuth header
            if (JCAuthorizationManager.getInstance().isValidOAuth()) {
                jsonArrayRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, urlString));
            }

            // The same request object is returned so the caller can keep a handle on it; on the
            // guest path nothing is started and the variable is still null.
            JCNetworkManager.getInstance().startRequest(jsonArrayRequest);
        }

        return jsonArrayRequest;
    }

    /**
     * Asks the server for the item count of the given cart; the count arrives through
     * didGetCartCount, and the returned request is already started.
     */
    public JCJsonObjectRequest getCartCount(final int cartId, final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_COUNT"), cartId));

        JCJsonObjectRequest jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply without "item_count" reports 0 with an empty Error. A reply that
                        // has the key but whose value getInt cannot read still reports 0, but with
                        // a null Error, since the exception is only printed.
                        if (response != null && response.has("item_count")) {
                            int count = 0;

                            try {
                                count = response.getInt("item_count");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (listener != null) {
                                listener.didGetCartCount(count, null);
                            }
                        } else {
                            if (listener != null) {
                                listener.didGetCartCount(0, new Error());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didGetCartCount(0, new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Fetches one cart and hands a parsed JCCart to didGetCart; on an HTTP error the cart passed
     * is null.
     */
    public JCJsonObjectRequest getCart(final int cartId, final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_DETAIL"), cartId));

        JCJsonObjectRequest jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // parseCart does not read an id from the JSON, so the id passed in is
                        // stored on the cart afterwards, and generateCartItems runs only once both
                        // the id and the parsed items are in place.
                        JCCart cart = parseCart(response);
                        cart.cartId = cartId;
                        cart.generateCartItems();

                        if (listener != null) {
                            listener.didGetCart(cart, null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didGetCart(null, new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Creates a cart with the given products by POSTing {"products":[…]} and reports the new id
     * through didAddCart; when no OAuth session is valid the new id also becomes guestCartId.
     */
    public JCJsonObjectRequest addCart(ArrayList<JCBuyRequest> buyRequests, final JCCartManagerListener listener) {
        // The base URL is extended below with a query made of the API_STORE_ID config value
        // followed directly by JCAccountHelper.storeId, then "&currency=" and
        // JCAccountHelper.currency. The OAuth header further down is computed over this full URL,
        // query included, so the query must be complete before signing.
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_CART"));

        // 添加storeId
        urlString = new StringBuilder().append( urlString ).append("?").append( JCAPIHelper.getInstance().getConfig( "API_STORE_ID" ) ).append( JCAccountHelper.storeId ).append( "&currency" ).append( "=" ).append( JCAccountHelper.currency ).toString();

        JCJsonObjectRequest jsonObjectRequest = null;

        JSONObject extraData = new JSONObject();
        JSONArray productData = new JSONArray();

        try{
            // A null list still sends a body, with an empty "products" array; each buy request
            // contributes the object returned by its own getJsonObject.
            if (buyRequests != null) {
                for (JCBuyRequest buyRequest : buyRequests) {
                    productData.put(buyRequest.getJsonObject());
                }
            }

            extraData.put("products", productData);
        }catch(JSONException e){
            e.printStackTrace();
        }

        jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.POST, urlString, extraData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The new cart id is taken from the last path segment of "Location".
                            // For example "…/carts/123" splits on "/" into segments ending in
                            // "123", giving id 123.
                            if (response.has("Location") && response.getString("Location").length() > 0) {
                                String locationString = response.getString("Location");
                                String[] components = locationString.split("/");
                                int cartId = Integer.parseInt(components[components.length - 1]);

                                // The id is kept as the guest cart only when there is no valid
                                // OAuth session; a logged-in customer's new cart id is only passed
                                // to the listener.
                                if (!JCAuthorizationManager.getInstance().isValidOAuth()) {
                                    guestCartId = cartId;
                                }

                                if (listener != null) {
                                    listener.didAddCart(cartId, null);
                                }

                                // Returning here skips the error callback below, so the listener
                                // hears exactly once for a reply that carries a usable Location.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Reached when "Location" is absent or empty, or reading it threw a
                        // JSONException; the listener gets id 0 with an empty Error.
                        if (listener != null) {
                            listener.didAddCart(0, new Error());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didAddCart(0, new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonObjectRequest.addHeader("Content-Type", "application/json");
        jsonObjectRequest.addHeader("rendavio", "1");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            // Signed with POST and the URL that already holds the store and currency query,
            // matching the request that is sent.
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.POST, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Replaces the cart's product list with a PUT of {"products":[…]} to the cart detail URL; a
     * null list sends an empty array.
     */
    public JCJsonObjectRequest updateCart(int cartId, ArrayList<JCBuyRequest> buyRequests, final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_DETAIL"), cartId));

        JCJsonObjectRequest jsonObjectRequest = null;

        JSONObject extraData = new JSONObject();
        JSONArray productData = new JSONArray();

        try
        {
            if (buyRequests != null) {
                for (JCBuyRequest buyRequest : buyRequests) {
                    productData.put(buyRequest.getJsonObject());
                }
            }

            extraData.put("products", productData);
        }catch(JSONException e){
            e.printStackTrace();
        }

        jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.PUT, urlString, extraData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success is decided only by the presence of a "success" key, not its
                        // value, so {"success":false} is still reported as success; a null or
                        // key-less reply gives an empty Error.
                        if (response != null && response.has("success")) {
                            if (listener != null) {
                                listener.didUpdateCart(null);
                            }
                        } else {
                            if (listener != null) {
                                listener.didUpdateCart(new Error());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didUpdateCart(new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonObjectRequest.addHeader("Content-Type", "application/json");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.PUT, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Merges a guest cart into a customer cart with a PUT to the customer cart's merge URL,
     * passing the guest cart id in the body as "quote_id".
     */
    public JCJsonObjectRequest mergeCart(int customerCartId, int guestCartId, final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_MERGE"), customerCartId));

        JCJsonObjectRequest jsonObjectRequest = null;

        JSONObject extraData = new JSONObject();

        try{
            // This is the guestCartId parameter, which hides the field of the same name, so the
            // value sent is the one the caller passes in, not the stored guest cart id.
            extraData.put("quote_id", guestCartId);
        }catch(JSONException e){
            e.printStackTrace();
        }

        jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.PUT, urlString, extraData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any parsed reply counts as a merged cart; its content is not read.
                        if (listener != null) {
                            listener.didMergeCart(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                // Unlike most handlers here, the HTTP error body is only logged
                                // and the Error passed on has no message.
                                listener.didMergeCart(new Error());
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonObjectRequest.addHeader("Content-Type", "application/json");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.PUT, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Deletes the cart with a DELETE that has no body; any parsed reply is reported as success
     * through didDeleteCart.
     */
    public JCJsonObjectRequest deleteCart(final int cartId, final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_DETAIL"), cartId));

        JCJsonObjectRequest jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.DELETE, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.didDeleteCart(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didDeleteCart(new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.DELETE, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Convenience form with no email, password or key index, so the body carries only the address
     * keys chosen by the seven-argument overload.
     */
    public JCJsonObjectRequest setAddress(final int cartId, final JCAddress billingAddress, final JCAddress shippingAddress, final JCCartManagerListener listener) {
        return setAddress(cartId,billingAddress,shippingAddress,null,null,null,listener);
    }

    /**
     * Returns nothing because, when encryption is needed, the request is only built later on the
     * main thread after the background task finishes, so there is no request object to return yet.
     */
    public void setAddress(final int cartId, final JCAddress billingAddress, final JCAddress shippingAddress,final String email,final String password, final JCCartManagerListener listener) {
        // Encryption runs only when both email and password are given; every other combination
        // goes straight to the request-building overload.
        if(email != null && password != null)
        {
            // Local AsyncTask: doInBackground encrypts the password off the main thread, and
            // onPostExecute, which AsyncTask runs on the main thread, notifies the listener and
            // then sends the address request.
            class EncryptTask extends AsyncTask<String,Void,HashMap<String, String>>
            {
                @Override
                protected HashMap<String, String> doInBackground(String... params) {
                    Random rand = new Random();
                    // Picks a random index for JCAuthorizationManager.encrypyKey, drawn from 0 up
                    // to but not including length minus one; the index is passed with the
                    // encrypted password as its text form under "s".
                    int appliedKeyIndex = rand.nextInt(JCAuthorizationManager.encrypyKey.length-1);
                    HashMap<String, String> result = new HashMap<String, String>();
                    String encryptPassword =
                            JCAuthorizationManager.getInstance().encrypt(password,
                                    JCAuthorizationManager.encrypyKey[appliedKeyIndex]);
                    // The result map is the only thing carried from the background step to
                    // onPostExecute: "password" holds the encrypted text and "s" the key index.
                    result.put("password",encryptPassword);
                    result.put("s",String.valueOf(appliedKeyIndex));
                    return result;
                }

                @Override
                protected void onPostExecute(HashMap<String, String> result) {
                    // willSetAddress is called before the request is built, so the listener sees
                    // the encrypted password and key index ahead of didSetAddress or
                    // didFailedToConnect.
                    if(listener != null) listener.willSetAddress(result.get("password"),result.get("s"));
                    setAddress(cartId,billingAddress,shippingAddress,email,result.get("password"),result.get("s"),listener);
                }
            }
            new EncryptTask().execute();
        }
        else
        {
            // No encryption happens here; the password argument is passed through in the
            // encryptPassword position and the key index is null, so no "s" is sent.
            setAddress(cartId,billingAddress,shippingAddress,email,password,null,listener);
        }
    }

    /**
     * Builds and starts the address POST. This is the overload the others end in, and the only one
     * that returns the request.
     */
    public JCJsonObjectRequest setAddress(final int cartId, final JCAddress billingAddress, final JCAddress shippingAddress,final String email,final String encryptPassword,final String keyIndex, final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_ADDRESS"), cartId));

        JCJsonObjectRequest jsonObjectRequest = null;

        JSONObject extraData = new JSONObject();

        try{
            // With both addresses, each is sent under its own key. With only billing, the billing
            // object gets "use_for_shipping": 1 and no shipping key is sent. With no billing
            // address, no address keys are sent at all, even if a shipping address is given.
            if (billingAddress != null && shippingAddress != null) {
                extraData.put("billing", billingAddress.getJsonObject());
                extraData.put("shipping", shippingAddress.getJsonObject());
            } else if (billingAddress != null) {
                JSONObject billAddr = billingAddress.getJsonObject();
                billAddr.put("use_for_shipping",1);
                extraData.put("billing", billAddr);
            }

            // Each optional field is added only when non-null, so the body holds exactly the
            // credentials the caller or the encrypting path supplied.
            if(email != null)
                extraData.put("email",email);

            if(encryptPassword != null)
                extraData.put("encrypt_password",encryptPassword);

            if(keyIndex != null)
                extraData.put("s",keyIndex);
        }catch(JSONException e){
            e.printStackTrace();
        }

        jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.POST, urlString, extraData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.didSetAddress(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didSetAddress(new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonObjectRequest.addHeader("Content-Type", "application/json");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.POST, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Lists the shipping methods available for a cart, optionally narrowed by a region code, and
     * passes them to didGetShippingMethods.
     */
    public JCJsonArrayRequest getShippingMethods(int cartId, String regionCode, final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_SHIPPING_METHOD"), cartId));

        // The region code is appended as given, without URL encoding, and the OAuth header below
        // is signed over the URL with this query included.
        if (regionCode != null) {
            urlString = urlString + "?region_code=" + regionCode;
        }

        JCJsonArrayRequest jsonArrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET, urlString, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<JCShippingMethod> shippingMethods = new ArrayList<JCShippingMethod>();

                        try {
                            // A JSONException on any element ends the loop, but the methods
                            // already parsed are still reported with a null Error; an empty array
                            // gives an empty list.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject shippingMethodObject = response.getJSONObject(i);

                                JCShippingMethod shippingMethod = parseShippingMethod(shippingMethodObject);

                                shippingMethods.add(shippingMethod);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            listener.didGetShippingMethods(shippingMethods, null);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didGetShippingMethods(null, new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonArrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonArrayRequest.addHeader("Content-Type", "application/json");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonArrayRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonArrayRequest);

        return jsonArrayRequest;
    }

    /**
     * Chooses a shipping method by POSTing {"code": shippingMethod.code} to the same URL that
     * getShippingMethods reads.
     */
    public JCJsonObjectRequest setShippingMethod(int cartId, JCShippingMethod shippingMethod, final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_SHIPPING_METHOD"), cartId));

        JCJsonObjectRequest jsonObjectRequest = null;

        JSONObject extraData = new JSONObject();

        try{
            extraData.put("code", shippingMethod.code);
        }catch(JSONException e){
            e.printStackTrace();
        }

        jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.POST, urlString, extraData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.didSetShippingMethod(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // HTTP errors are passed on with the body as the message but, unlike the
                        // other handlers, are not logged.
                        if (error != null && error.networkResponse != null) {
                            if (listener != null) {
                                listener.didSetShippingMethod(new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonObjectRequest.addHeader("Content-Type", "application/json");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.POST, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Lists the payment methods for a cart and passes them to didGetPaymentMethods; as with
     * shipping methods, parsing stops at the first bad element and keeps what came before.
     */
    public JCJsonArrayRequest getPaymentMethods(int cartId, final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_PAYMENT_METHOD"), cartId));

        JCJsonArrayRequest jsonArrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET, urlString, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<JCPaymentMethod> paymentMethods = new ArrayList<JCPaymentMethod>();

                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject paymentMethodObject = response.getJSONObject(i);

                                JCPaymentMethod paymentMethod = parsePaymentMethod(paymentMethodObject);

                                paymentMethods.add(paymentMethod);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            listener.didGetPaymentMethods(paymentMethods, null);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didGetPaymentMethods(null, new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonArrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonArrayRequest.addHeader("Content-Type", "application/json");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonArrayRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonArrayRequest);

        return jsonArrayRequest;
    }

    /**
     * Chooses a payment method with a POST to the same URL that getPaymentMethods reads.
     */
    public JCJsonObjectRequest setPaymentMethod(int cartId, JCPaymentMethod paymentMethod,final JCCartManagerListener listener) {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CART_PAYMENT_METHOD"), cartId));

        JCJsonObjectRequest jsonObjectRequest = null;

        JSONObject extraData = new JSONObject();

        try{
            JSONObject methodObject = new JSONObject();
            // The code is nested one level down, so the body is
            // {"payment_method":{"method":code}}, not a flat "code" key as for shipping.
            methodObject.put("method", paymentMethod.code);

            extraData.put("payment_method", methodObject);
        }catch(JSONException e){
            e.printStackTrace();
        }

        jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.POST, urlString, extraData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.didSetPaymentMethod(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            if (listener != null) {
                                listener.didSetPaymentMethod(new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonObjectRequest.addHeader("Content-Type", "application/json");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.POST, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Applies a coupon by POSTing {"coupon_code": couponCode}; any parsed reply counts as success
     * and is reported through didSetCoupon.
     */
    public JCJsonObjectRequest setCoupon(int cartId,String couponCode,final JCCouponListener listener )
    {
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_COUPON_ADD"), cartId));

        JCJsonObjectRequest jsonObjectRequest = null;

        JSONObject extraData = new JSONObject();

        try{
            extraData.put("coupon_code",couponCode);
        }catch(JSONException e){
            e.printStackTrace();
        }

        jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.POST, urlString, extraData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.didSetCoupon(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            if (listener != null) {
                                listener.didSetCoupon(new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonObjectRequest.addHeader("Content-Type", "application/json");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.POST, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Removes a coupon with a DELETE and no body; the coupon code is part of the URL, not of a
     * request body.
     */
    public JCJsonObjectRequest cancelCoupon(int cartId,String couponCode,final JCCouponListener listener){

        // The API_COUPON_DEL pattern is formatted with two arguments in order, the cart id and
        // then the coupon code.
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_COUPON_DEL"), cartId,couponCode));

        JCJsonObjectRequest jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.DELETE, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.didCancelCoupon(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            if (listener != null) {
                                listener.didCancelCoupon(new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.DELETE, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Builds a JCCart from the cart JSON. All required fields are read inside one try block, so
     * the first missing or unreadable key stops parsing and the cart is returned with whatever was
     * filled in before it.
     */
    private JCCart parseCart(JSONObject cartObject) {
        JCCart cart = new JCCart();

        try {
            cart.grandTotal = cartObject.getDouble("grand_total");
            cart.subTotal = cartObject.getDouble("subtotal");
            // The counts are read as doubles and cast, which truncates toward zero, so 3.0 or 3.7
            // both become 3.
            cart.itemCount = (int) cartObject.getDouble("items_count");
            cart.itemQty = (int) cartObject.getDouble("items_qty");
            // "coupon_code" is read with getString and is not checked first, so a reply without it
            // stops parsing here and leaves the item list, points, coupon total and shipping
            // amount unset.
            cart.coupon_code = cartObject.getString("coupon_code");
            ArrayList<JCItem> items = new ArrayList<JCItem>();
            JSONArray itemsArray = cartObject.getJSONArray("items");
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject itemObject = itemsArray.getJSONObject(i);
                items.add(parseItem(itemObject));
            }

            // Point and coupon totals are parsed only after subTotal is set, because the coupon
            // saving is computed from subTotal; reordering these steps would compute it from an
            // unset value.
            cart.items = items;

            // point total part
            cart = parsePointTotal(cartObject, cart);

            // coupon part
            cart = parseCouponTotal(cartObject, cart);


            // The shipping amount is read only when "addresses" is present; parsePointTotal reads
            // the same object but handles its absence on its own.
            if(cartObject.has("addresses")){
                cart = parseAddress(cartObject.getJSONObject("addresses"),cart);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }

        return cart;

    }

    /**
     * Copies the base shipping amount from addresses.shipping_address onto the cart, leaving it
     * unchanged when the key is absent or the address block cannot be read.
     */
    private JCCart parseAddress(JSONObject cartAddress,JCCart cart){
        if( cartAddress.has("shipping_address") )
        {
            try {
                JSONObject ship_addr = cartAddress.getJSONObject("shipping_address");
                // The value is read as text and compared with "null", so a JSON null, which
                // getString renders as that text, is skipped instead of being passed to
                // parseDouble.
                if( ship_addr.has("base_shipping_amount") && !ship_addr.getString("base_shipping_amount").equals("null"))
                    cart.shippingAmount = Double.parseDouble(ship_addr.getString("base_shipping_amount"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return cart;
    }

    /**
     * Stores the discounted subtotal and a coupon saving that is never positive. For subtotal 100
     * and subtotal_with_discount 85, the difference 15 is flipped to -15; a difference of 0 or
     * below is kept as it is.
     */
    private JCCart parseCouponTotal(JSONObject cartObject, JCCart cart){
        try {

            if( cartObject.has("subtotal_with_discount")) {
                cart.subtotal_with_discount = cartObject.getDouble("subtotal_with_discount");
                cart.coupon_saved_total = cart.subTotal - cart.subtotal_with_discount;
                if( cart.coupon_saved_total > 0 )
                    cart.coupon_saved_total = -cart.coupon_saved_total;
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        return cart;
    }

    /**
     * Reads award point values from addresses.shipping_address. A reply without "addresses" throws
     * here, is caught locally, and leaves the cart unchanged, so parseCart goes on with the coupon
     * step.
     */
    private JCCart parsePointTotal(JSONObject cartObject, JCCart cart)
    {
        try {
            JSONObject ctAddress = cartObject.getJSONObject("addresses");
            if( ctAddress.has("shipping_address"))
            {
                JSONObject shippingAddress = ctAddress.getJSONObject("shipping_address");
                if( shippingAddress.has("awardpoint_amount") )
                    cart.awardpoint_amount = shippingAddress.getString("awardpoint_amount");

                if( shippingAddress.has("awardpointdiscount_amount") )
                    cart.awardpointdiscount_amount = shippingAddress.getDouble("awardpointdiscount_amount");
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        return cart;
    }

    /**
     * Public so other code can reuse it for single item objects. It fills a JCItem field by field
     * and returns it, partly filled, if a required key is missing.
     */
    public JCItem parseItem(JSONObject itemObject) {
        JCItem item = new JCItem();

        try {
            // item_id, product_id, product_type and name are read without presence checks, so a
            // missing one ends parsing at that point; the other fields are optional.
            item.itemId = itemObject.getInt("item_id");
            item.productId = itemObject.getInt("product_id");

            if (itemObject.has("qty")) {
                item.qty = itemObject.getInt("qty");
            }

            item.productType = itemObject.getString("product_type");

            // The text product type is also mapped through JCProduct.getProductType, so both forms
            // are kept on the item.
            item.type = JCProduct.getProductType(item.productType);

            item.name = itemObject.getString("name");

            if (itemObject.has("image")) {
                item.imageUrl = itemObject.getString("image");
            }

            if (itemObject.has("price")) {
                item.price = itemObject.getDouble("price");
            }

            // 进行基本价格的添加
            if ( itemObject.has("base_price")) {
                // Base amounts are read as strings and parsed with Double.valueOf, so a numeric
                // value and its quoted text both work; a JSON null would become the text "null"
                // and fail to parse.
                item.basePrice = Double.valueOf(itemObject.getString("base_price"));
            }
            if ( itemObject.has("base_tax_amount")){
                item.baseTaxAmount = Double.valueOf(itemObject.getString("base_tax_amount"));
            }
            if ( itemObject.has("base_discount_amount")){
                item.baseDiscountAmount = Double.valueOf( itemObject.getString("base_discount_amount"));
            }
            if ( itemObject.has("base_row_total")){
                item.base_row_total = Double.valueOf(itemObject.getString("base_row_total"));
            }

            if (itemObject.has("parent_item_id")) {
                // JSONObject.NULL reports itself equal to null, so this skips a JSON null and
                // reads parent_item_id only when it holds a real value.
                if (!itemObject.get("parent_item_id").equals(null)) {
                    item.parentItemId = itemObject.getInt("parent_item_id");
                }
            }

            if (itemObject.has("buy_request")) {
                item.buyRequest = parseBuyRequest(itemObject.getJSONObject("buy_request"));
                // The nested buy request is linked to this item. When it carries no positive
                // original_item_id, the item's own id is used, so item 42 without an original id
                // gets originalItemId 42.
                item.buyRequest.itemId = item.itemId;

                if (item.buyRequest.originalItemId <= 0) {
                    item.buyRequest.originalItemId = item.itemId;
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Turns a stored buy request into a JCBuyRequest. "product" is the only required key, and each
     * option block is filled only when present.
     */
    private JCBuyRequest parseBuyRequest(JSONObject buyRequestObject) {
        JCBuyRequest buyRequest = new JCBuyRequest();

        try {
            if (buyRequestObject.has("original_item_id")) {
                buyRequest.originalItemId = buyRequestObject.getInt("original_item_id");
            }

            // A missing "product" ends parsing here, so the option blocks below are not read and
            // stay unset.
            buyRequest.productId = buyRequestObject.getInt("product");

            if (buyRequestObject.has("qty")) {
                buyRequest.qty = buyRequestObject.getInt("qty");
            }

            if (buyRequestObject.has("options")) {
                JSONObject optionObject = buyRequestObject.getJSONObject("options");
                SparseIntArray options = new SparseIntArray();
                Iterator<?> iter = optionObject.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    // Each key has its own try, so one unreadable value drops only that entry and
                    // the remaining keys are still read. Keys are numeric strings turned into int
                    // keys of the sparse array.
                    try {
                        options.put(Integer.parseInt(key), optionObject.getInt(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                buyRequest.options = options;
            }

            if (buyRequestObject.has("super_attribute")) {
                JSONObject superAttributeObject = buyRequestObject.getJSONObject("super_attribute");
                SparseIntArray superAttributes = new SparseIntArray();
                Iterator<?> iter = superAttributeObject.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    try {
                        superAttributes.put(Integer.parseInt(key), superAttributeObject.getInt(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                buyRequest.superAttributes = superAttributes;
            }

            if (buyRequestObject.has("bundle_option")) {
                JSONObject bundleOptionObject = buyRequestObject.getJSONObject("bundle_option");
                // Each bundle option id maps to the set of values in its array, so duplicates
                // collapse. For example {"3":[5,5,7]} becomes key 3 with values {5,7}.
                SparseArray<Set<Integer>> bundleOptions = new SparseArray<Set<Integer>>();
                Iterator<?> iter = bundleOptionObject.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    try {
                        JSONArray bundleOptionArray = bundleOptionObject.getJSONArray(key);
                        Set<Integer> set = new HashSet<Integer>();
                        for (int i = 0; i < bundleOptionArray.length(); i++) {
                            set.add(bundleOptionArray.getInt(i));
                        }

                        bundleOptions.put(Integer.parseInt(key), set);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                buyRequest.bundleOptions = bundleOptions;
            }

            // Per-option quantities go into their own sparse array keyed by the same numeric
            // option ids as bundle_option.
            if (buyRequestObject.has("bundle_option_qty")) {
                JSONObject bundleOptionQtyObject = buyRequestObject.getJSONObject("bundle_option_qty");
                SparseIntArray bundleOptionQties = new SparseIntArray();
                Iterator<?> iter = bundleOptionQtyObject.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    try {
                        bundleOptionQties.put(Integer.parseInt(key), bundleOptionQtyObject.getInt(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                buyRequest.bundleOptionQties = bundleOptionQties;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return buyRequest;
    }

    /**
     * Builds one shipping method from its JSON, returning a partly filled object if a required key
     * is missing.
     */
    private JCShippingMethod parseShippingMethod(JSONObject shippingMethodObject) {
        JCShippingMethod shippingMethod = new JCShippingMethod();

        try {
            // code, method, price and carrier_title are required in that order; the first missing
            // one stops parsing, and the two title and description fields after them are then not
            // read.
            shippingMethod.code = shippingMethodObject.getString("code");
            shippingMethod.method = shippingMethodObject.getString("method");
            shippingMethod.price = shippingMethodObject.getDouble("price");
            // 添加货运商的名称
            shippingMethod.carrierTitle = shippingMethodObject.getString( "carrier_title" );
            // 添加货运说明
            if ( shippingMethodObject.has("method_title")) {
                if ( shippingMethodObject.get( "method_title" ) != null )
                    shippingMethod.methodTitle = shippingMethodObject.getString("method_title");
            }

            if ( shippingMethodObject.has("method_description")) {
                //  添加货运说明

                if ( shippingMethodObject.get( "method_description" ) != null ){
                    // The description may hold a literal backslash followed by n; these
                    // two-character sequences are turned into real line breaks, so "Ships
                    // today\nTracked" as plain text becomes two lines.
                    shippingMethod.methodDescription = shippingMethodObject.getString("method_description").replace("\\n","\n");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return shippingMethod;
    }

    /**
     * Builds one payment method from its code and title; if "code" is missing, the title is not
     * read either.
     */
    private JCPaymentMethod parsePaymentMethod(JSONObject paymentMethodObject) {
        JCPaymentMethod paymentMethod = new JCPaymentMethod();

        try {
            paymentMethod.code = paymentMethodObject.getString("code");
            paymentMethod.title = paymentMethodObject.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paymentMethod;
    }
}
