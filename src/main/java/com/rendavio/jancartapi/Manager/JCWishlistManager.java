/*
 * Wraps the store's wishlist endpoints: finding the user's wishlist id, fetching and parsing a
 * wishlist with its items, creating one from a buy request, replacing its products, and moving
 * items to the cart. Each call builds its URL from JCAPIHelper config and creates a request
 * through JCNetworkManager. It then adds the Accept and JSON headers, plus an OAuth header when
 * JCAuthorizationManager reports a valid session, and starts and returns the request. Results go
 * to a JCWishlistManagerListener. Sessions without valid OAuth skip the server lookup: addWishlist
 * stores the new id in guestListId, and getWishlistId hands it back directly.
 */
package com.rendavio.jancartapi.Manager;

import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCWishlist;
import com.rendavio.jancartapi.Model.JCWishlist.JCWishlistItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCWishlistManager {
	
	private static final boolean DEBUG = false;
	
	private static JCWishlistManager instance;
	
	/**
	 * Lazily creates the shared instance; releaseInstance drops it together with guestListId, so a
	 * later instance starts with guest id 0.
	 */
	public synchronized static JCWishlistManager getInstance() {
		if (instance == null) instance = new JCWishlistManager();
		return instance;
	}
	
	public synchronized static void releaseInstance() {
		instance = null;
	}
	
	public interface JCWishlistManagerListener {
		public void didGetWishlistId(int wishlistId, Error error);
		public void didGetWishlist(JCWishlist wishlist, Error error);
		public void didAddItemToCart(Error error);
		public void didAddWishlist(int wishlistId, Error error);
		public void didUpdateWishlist(Error error);
		public void didDeleteWishlist(Error error);
		public void didFailedToConnect(Error error);
	}
	
	String TAG = "wishlist";
	/**
	 * Wishlist id for a session without valid OAuth; it stays 0 until a guest addWishlist
	 * succeeds.
	 */
	private int guestListId = 0;
	
	public JCJsonArrayRequest getWishlistId(final JCWishlistManagerListener listener) {
		JCJsonArrayRequest request = null;
		// Guest path: the listener is answered synchronously with guestListId, and null is
		// returned because no request is made.
		if (!JCAuthorizationManager.getInstance().isValidOAuth()) {
			if (listener != null) listener.didGetWishlistId(guestListId, null);
		} else {
			String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_WISHLIST"));
			
			request = JCNetworkManager.getInstance().requestArray(Method.GET, url, null, new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					int wishListId = 0;
					try {
						// Only the first array element is read; the id stays 0 when the array is
						// empty, the key is missing or its value is the text "null".
						if(response.length() > 0){
				        	JSONObject wishlistObject = response.getJSONObject(0);
				        	if(wishlistObject.has("wishlist_id")){
				        		if(!wishlistObject.getString("wishlist_id").equals("null")){
				        			wishListId = Integer.parseInt(wishlistObject.getString("wishlist_id"));
				        		}
				        	}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (listener != null) listener.didGetWishlistId(wishListId, null);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A server reply becomes an Error carrying its body; no reply becomes
					// didFailedToConnect.
					if (error != null && error.networkResponse != null) {
						Log.v("TAG", new String(error.networkResponse.data));
						if (listener != null) listener.didGetWishlistId(0, new Error(new String(error.networkResponse.data)));
					} else {
						if (listener != null) listener.didFailedToConnect(new Error());
					}
				}
			});
			request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
			if (JCAuthorizationManager.getInstance().isValidOAuth()) {
				request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Method.GET, url));
			}
			
			JCNetworkManager.getInstance().startRequest(request);
		}
		return request;
	}
	
	public JCJsonObjectRequest getWishlist(final int wishlist_id, final JCWishlistManagerListener listener) {
		// API_WISHLIST_MANAGE is itself formatted with wishlist_id before being appended to
		// API_DOMAIN.
		String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_WISHLIST_MANAGE"), wishlist_id));
		JSONObject body = new JSONObject();
		
		try {
			// store and a limit of "30" are put in a body even though the method is GET.
			body.put("store", JCAccountHelper.storeId);
			body.put("limit", "30");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(Method.GET, url, body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JCWishlist wishlist = parseWishlist(response);
				// Overwrites whatever parseWishlist read, so the result carries the requested id
				// even when parsing stopped early.
				wishlist.wishlist_id = wishlist_id;
				if (listener != null) listener.didGetWishlist(wishlist, null);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if (listener != null) listener.didGetWishlist(null, new Error(new String(error.networkResponse.data)));
				} else {
					if (listener != null) listener.didFailedToConnect(new Error());
				}
			}
		});
		request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
		if (JCAuthorizationManager.getInstance().isValidOAuth()) {
			request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Method.GET, url));
		}
		
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}
	/**
	 * item_ids come last as varargs and become {"item_ids":[...]}. Any successful reply counts as
	 * success, whatever its content.
	 */
	public JCJsonObjectRequest addItemToCart(int wishlist_id, final JCWishlistManagerListener listener, int... item_ids) {
		String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_WISHLIST_TO_CART"), wishlist_id));
		JSONObject body = objectGenerator(item_ids);
		
		JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(Method.POST, url, body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (listener != null) listener.didAddItemToCart(null);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if (listener != null) listener.didAddItemToCart(new Error(new String(error.networkResponse.data)));
				} else {
					if (listener != null) listener.didFailedToConnect(new Error());
				}
			}
		});
		request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
		request.addHeader("Content-Type", "application/json");
		if (JCAuthorizationManager.getInstance().isValidOAuth()) {
			// The OAuth header is built from the same method and URL as the request being sent.
			request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Method.POST, url));
		}
		
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}
	
	public JCJsonObjectRequest addWishlist(JCBuyRequest buyRequest, final JCWishlistManagerListener listener){
		String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_WISHLIST"));
		
		JSONObject body = new JSONObject();
		JSONArray array = new JSONArray();
		
		try {
			// Only one buy request is sent, wrapped in a one-element products array.
			array.put(buyRequest.getJsonObject());
			body.put("products", array);
			body.put("store", JCAccountHelper.storeId);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns null without sending anything and without calling the listener when the body
			// cannot be built.
			return null;
		}
		
		JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(Method.POST, url, body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// The new id is the last path segment of Location, e.g. ".../wishlist/42"
					// gives 42; a missing or empty Location reports 0 with an Error.
					if (response.has("Location") && response.getString("Location").length() > 0) {
						String[] location = response.getString("Location").split("/");
						int location_id = Integer.parseInt(location[location.length-1]);
						// For guests the id is remembered, so getWishlistId can return it later
						// without a server call.
						if (!JCAuthorizationManager.getInstance().isValidOAuth()) {
							guestListId = location_id;
						}
						if (listener != null) listener.didAddWishlist(location_id, null);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (listener != null) listener.didAddWishlist(0, new Error());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if (listener != null) listener.didAddWishlist(0, new Error(new String(error.networkResponse.data)));
				} else {
					if (listener != null) listener.didFailedToConnect(new Error());
				}
			}
		});
		request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
		request.addHeader("Content-Type", "application/json");
		if (JCAuthorizationManager.getInstance().isValidOAuth()) {
			request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Method.POST, url));
		}
		
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	} 
	
	/**
	 * Sends the whole products list with PUT, and a null list sends an empty array. Success
	 * requires a "success" key in the reply; otherwise an Error is reported.
	 */
	public JCJsonObjectRequest updateWishlist(int wishlist_id, ArrayList<JCBuyRequest> buyRequestArr, final JCWishlistManagerListener listener){
		String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_WISHLIST_MANAGE"), wishlist_id));		
		JSONObject body = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			if(buyRequestArr != null){
				for(JCBuyRequest buyRequest : buyRequestArr){
					array.put(buyRequest.getJsonObject());
				}
			}
			body.put("products", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(Method.PUT, url, body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response != null && response.has("success")){
					if (listener != null) listener.didUpdateWishlist(null);
				}else{
					if (listener != null) listener.didUpdateWishlist(new Error());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if (listener != null) listener.didUpdateWishlist(new Error(new String(error.networkResponse.data)));
				} else {
					if (listener != null) listener.didFailedToConnect(new Error());
				}
			}
		});
		request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
		request.addHeader("Content-Type", "application/json");
		if (JCAuthorizationManager.getInstance().isValidOAuth()) {
			request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Method.PUT, url));
		}
		
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}
	
	/**
	 * Reads the fields in order; a missing or mistyped key stops parsing there. Fields already
	 * read are kept, and the rest keep whatever JCWishlist's constructor set.
	 */
	private JCWishlist parseWishlist(JSONObject response) {
		JCWishlist wishlist = new JCWishlist();
		
		try {
			wishlist.customer_id = response.getInt("customer_id");
			wishlist.wishlist_id = response.getInt("wishlist_id");
			wishlist.shared = response.getInt("shared");
			wishlist.sharing_code = response.getString("sharing_code");
			wishlist.updated_at = response.getString("updated_at");
			wishlist.wishlist = parseItems(wishlist, response.getJSONArray("items"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return wishlist;
	}
	
    /**
     * Each item is parsed on its own: one that throws JSONException is left out while the others
     * are kept, so the list can be shorter than the array.
     */
    private ArrayList<JCWishlistItem> parseItems(JCWishlist wishlist, JSONArray itemArray) {
        ArrayList<JCWishlistItem> wishlistItems = new ArrayList<JCWishlistItem>();
        for (int i = 0; i < itemArray.length(); i++) {
            JCWishlistItem item = wishlist.new JCWishlistItem();
            try {
                JSONObject itemObject = itemArray.getJSONObject(i);
                item.wishlist_item_id = itemObject.getInt("wishlist_item_id");
                item.wishlist_id = itemObject.getInt("wishlist_id");
                item.product_id = itemObject.getInt("product_id");
                item.store_id = itemObject.getInt("store_id");
                item.added_at = itemObject.getString("added_at");
                item.description = itemObject.getString("description");
                item.qty = itemObject.getInt("qty");
                // The nested "product" object is parsed by JCProductManager; if it is absent, the
                // whole item is skipped.
                item.product = JCProductManager.getInstance().parseProduct(itemObject.getJSONObject("product"));
                item.product_name = itemObject.getString("product_name");
                item.price = (float) itemObject.getDouble("price");
                wishlistItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wishlistItems;
    }
    
	/**
	 * Example: objectGenerator(3, 7) yields {"item_ids":[3,7]}; passing no ids yields an empty
	 * array.
	 */
	private JSONObject objectGenerator(int... item_ids) {
		JSONObject body = new JSONObject();
		JSONArray array = new JSONArray();
		for(int i=0; i<item_ids.length; i++){
			array.put(item_ids[i]);
		}
		try {
			body.put("item_ids", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;	
	}
 
}
