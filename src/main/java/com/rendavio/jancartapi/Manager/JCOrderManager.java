/*
 * Builds and starts the order REST calls: placing an order from a cart, fetching one order,
 * fetching a list and sending a PayPal confirmation. Each method joins config values from
 * JCAPIHelper into a URL and creates a request through JCNetworkManager with success and error
 * listeners. It adds Accept, plus Content-Type for POST bodies, and an Authorization header when
 * JCAuthorizationManager holds a valid OAuth token. It then starts the request and returns it. An
 * HTTP error body becomes the Error message, while an error with no response goes to
 * didFailedToConnect.
 */
package com.rendavio.jancartapi.Manager;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Model.JCItem;
import com.rendavio.jancartapi.Model.JCOrder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
order apis.
addOrder
getOrder
getOrders
confirmOrder
 */
public class JCOrderManager {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static JCOrderManager instance;
    private static final String TAG = "JCOrderManager";

    /**
     * Callbacks for the order calls, each given a null Error on success. addOrder reports through
     * the int form of didAddOrder and passes id 0 on failure.
     */
    public interface JCOrderManagerListener {
        public void didAddOrder(int orderId, Error err);
        public void didAddOrder(JCOrder order, Error err);
        public void didGetOrder(JCOrder order, Error err);
        public void didGetOrders(ArrayList<JCOrder> orders, Error err);
        /**
         * Called in place of the per-call callback when Volley returns no HTTP response at all.
         */
        public void didFailedToConnect(Error err);
    }

    /**
     * Used only by confirmOrder. didconfirm gets null when the server reports success.
     */
    public interface JCConfirmPayPalListener {
        public void didconfirm(Error err);
        public void didFailedToConnect(Error err);
    }

    /**
     * synchronized so that two threads calling at once still end up with one instance.
     */
    public static synchronized JCOrderManager getInstance() {
        if (instance == null) {
            instance = new JCOrderManager();
        }
        return instance;
    }

    /**
     * Places an order from the cart. The server answers with an empty body and the new order's
     * address in the Location header, whose last segment is the order id.
     */
    public JCJsonObjectRequest addOrder(int cartId, final JCOrderManagerListener listener) {
        // API_ORDER is appended right after API_DOMAIN with no separator, so the two config values
        // must join into a valid URL.
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_ORDER"));

        JCJsonObjectRequest jsonObjectRequest = null;

        JSONObject extraData = new JSONObject();

        // With a literal key this put cannot fail, so the catch exists only for the checked
        // exception.
        try {
            extraData.put("cart_id", cartId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.POST, urlString, extraData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A Location such as "/orders/123" splits into "", "orders" and "123",
                            // and the last piece gives orderId 123. That last piece must be all
                            // digits for parseInt to succeed.
                            if (response.has("Location") && response.getString("Location").length() > 0) {
                                String locationString = response.getString("Location");
                                String[] components = locationString.split("/");
                                int orderId = Integer.parseInt(components[components.length - 1]);

                                if (listener != null) {
                                    listener.didAddOrder(orderId, null);
                                }

                                // Returning here stops the failure callback below from also firing
                                // after a success.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Reached when Location is missing, empty or unreadable. The listener gets
                        // id 0 and an Error with no message.
                        if (listener != null) {
                            listener.didAddOrder(0, new Error());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A response with an HTTP error carries a body, whose bytes become the
                        // Error message. No response at all means no answer arrived, so it is
                        // reported as a connection failure. The other three calls follow the same
                        // rule.
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didAddOrder(0, new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        // Headers must be added before startRequest so that they go out with the request.
        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        jsonObjectRequest.addHeader("Content-Type", "application/json");

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            // The header value is built from the same method and full URL as the request. Without
            // valid OAuth the request goes out with no Authorization header.
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.POST, urlString));
        }

        // Starting the request is the last step, so the caller gets back a request that has
        // already started.
        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    public JCJsonObjectRequest getOrder(int orderId, final JCOrderManagerListener listener) {
        // API_ORDER_DETAIL is used as a format pattern filled with the order id. If the pattern
        // were "/orders/%d", id 42 would give "/orders/42" after API_DOMAIN.
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_ORDER_DETAIL"), orderId));

        // A GET sends no body, so the JSON object argument is null.
        JCJsonObjectRequest jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // parseOrder always returns an order object, even a partly filled one, so
                        // didGetOrder gets a non-null order on any successful response.
                        JCOrder order = parseOrder(response);

                        if (listener != null) {
                            listener.didGetOrder(order, null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didGetOrder(null, new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        // No Content-Type header here, because a GET carries no body.
        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonObjectRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * The params (limit, page) are appended to the URL as a query; null asks for the default
     * list.
     */
    public JCJsonArrayRequest getOrders(HashMap<String, String> params, final JCOrderManagerListener listener) {
        // This is the same URL as addOrder. Only the GET method tells the list call apart from
        // placing an order.
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_ORDER"));

        JCJsonArrayRequest jsonArrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET, urlString, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<JCOrder> orders = new ArrayList<JCOrder>();

                        // The try wraps the whole loop, so an element that is not an object ends
                        // parsing. The listener still gets the orders read before it.
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                orders.add(parseOrder(response.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            listener.didGetOrders(orders, null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                // On an HTTP error the list is null, not empty, which lets callers
                                // tell a failure apart from having no orders.
                                listener.didGetOrders(null, new Error(new String(error.networkResponse.data)));
                            }
                        } else {
                            if (listener != null) {
                                listener.didFailedToConnect(new Error());
                            }
                        }
                    }
                });

        jsonArrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));

        // insert OAuth header
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            jsonArrayRequest.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, urlString));
        }

        JCNetworkManager.getInstance().startRequest(jsonArrayRequest);

        return jsonArrayRequest;
    }

    /**
     * Hands the PayPal confirmation of the order to the server. Paid only when the server answers
     * {"success": true}.
     */
    public JCJsonObjectRequest confirmOrder(String incrementId, PaymentConfirmation confirm, final JCConfirmPayPalListener listener) {
        // API_ORDER_CONFIRM is appended to API_DOMAIN, like the other URLs.
        String urlString = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_ORDER_CONFIRM"));

        JCJsonObjectRequest jsonObjectRequest = null;

        JSONObject extraData = new JSONObject();

        try {
            // The body becomes {"increment_id": …, "confirmation": <PayPal confirmation JSON>}. If
            // a put throws, the request still goes out with the keys added before it.
            extraData.put("increment_id", incrementId);
            extraData.put("confirmation", confirm.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.POST, urlString, extraData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optBoolean reads a missing "success" as false, so any reply without it
                        // counts as a failure, with an Error that has no message.
                        if (response != null && response.optBoolean("success")) {
                            if (listener != null) {
                                listener.didconfirm(null);
                            }
                        } else {
                            if (listener != null) {
                                listener.didconfirm(new Error());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, new String(error.networkResponse.data));

                            if (listener != null) {
                                listener.didconfirm(new Error(new String(error.networkResponse.data)));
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
     * Keys are read in order and a missing one leaves the later fields unset. Addresses are read
     * like customer addresses and items like cart items, plus qty_ordered.
     */
    private JCOrder parseOrder(JSONObject orderObject) {
        // A new order is made on every call, so a failed parse still hands back an object, never
        // null.
        JCOrder order = new JCOrder();

        try {
            order.orderId = orderObject.getInt("entity_id");
            order.incrementId = orderObject.getString("increment_id");
            order.time = orderObject.getString("created_at");
            order.status = orderObject.getString("status");
            order.store_currency_code = orderObject.getString("store_currency_code");

            order.subTotal = orderObject.getDouble("subtotal");
            order.discountAmount = orderObject.getDouble("discount_amount");
            order.shippingAmount = orderObject.getDouble("shipping_amount");
            order.point_discountAmount = orderObject.getDouble("awardpointdiscount_amount");
            order.baseGrandTotal = orderObject.getDouble("base_grand_total");

            // Addresses are read by JCCustomerManager and items by JCCartManager, so each model
            // has one parser shared between managers.
            order.billingAddress = JCCustomerManager.getInstance().parseAddress(orderObject.getJSONObject("billing_address"));
            order.shippingAddress = JCCustomerManager.getInstance().parseAddress(orderObject.getJSONObject("shipping_address"));

            ArrayList<JCItem> items = new ArrayList<JCItem>();
            JSONArray itemsArray = orderObject.getJSONArray("items");
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject itemObject = itemsArray.getJSONObject(i);
                JCItem item = JCCartManager.getInstance().parseItem(itemObject);

                // qty_ordered is optional for each item. Without it, qtyOrdered keeps whatever
                // parseItem left there.
                if (itemObject.has("qty_ordered")) {
                    item.qtyOrdered = itemObject.getDouble("qty_ordered");
                }

                items.add(item);
            }
            // items is set only after the whole loop succeeds. An error in any item leaves
            // order.items null and drops the items already parsed.
            order.items = items;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return order;
    }
}
