/*
 * Calls four cart actions on the store's REST API: read the point balance, read the points earned,
 * apply a number of points and cancel applied points, with each result reported through a
 * PointListener. Each method builds its URL at call time from API_DOMAIN and creates an array
 * request. It then sets the Accept header, adds an Authorization header when the OAuth session is
 * valid, starts the request and returns it. The two read calls take their number from the first
 * array element, and the two write calls ignore the reply body. An error that carries a server
 * reply goes to the action's own callback, and one without a reply goes to didFailedToConnect.
 */
package com.rendavio.jancartui4.extendapi;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCJsonArrayRequest;
import com.rendavio.jancartapi.Manager.JCNetworkManager;

import org.json.JSONArray;
import org.json.JSONException;

public class PointManager {

	public interface PointListener  {
		void 	didGetPoint(int p, Error err);
		void 	didUsePoint(Error err);
		void 	didGetPointEarned(int p, Error err);
		void 	didCancelPoint(Error err);
		void 	didFailedToConnect(Error err);
	}

	private static final String TAG = "PointManager";
	private static PointManager instance;

	/**
	 * Lazily creates one shared instance; synchronized so two threads cannot each build their own.
	 */
	public static synchronized PointManager getInstance() {
		if(instance == null) {
			instance = new PointManager();
		}
		return instance;
	}

	/**
	 * Reads the balance through the get_point action; the request handed back has already been
	 * started.
	 */
	public JCJsonArrayRequest getPoint(final PointListener listener){
		String url_getPoint = JCAPIHelper.getInstance().getConfig("API_DOMAIN")
				+ "/api/rest/rendavio/cart?action=get_point";
		JCJsonArrayRequest request = JCNetworkManager.getInstance().requestArray(Request.Method.GET, url_getPoint, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// With no listener the reply is not parsed at all.
				if(listener != null){
					try {
						// The value comes from the first array element's "cart_id" field, read with
						// getInt, which keeps a decimal's whole part. An empty array, a missing field
						// or text that is no number reaches the listener as an error.
						int p = response.getJSONObject(0).getInt("cart_id");
						listener.didGetPoint(p, null);
					} catch (JSONException e) {
						e.printStackTrace();
						listener.didGetPoint(0, new Error());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The server body is only logged at verbose level; the Error handed to the
				// listener carries no message.
				if(error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if(listener != null){
						listener.didGetPoint(0,new Error());
					}
				}else{
					if(listener != null) {
						listener.didFailedToConnect(new Error());
					}
				}
			}
		});
		
		// Headers are added after the request is built but before startRequest, so they are in
		// place when it is sent.
		request.addHeader("Accept", 	JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
		if(JCAuthorizationManager.getInstance().isValidOAuth()){
			// The header is built from the same method and URL the request was created with, so a
			// change to either must be made in both places.
			request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, url_getPoint));
		}
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}

	/**
	 * Same flow as getPoint, with the earn_point action and the didGetPointEarned callback.
	 */
	public JCJsonArrayRequest getPointEarned(final PointListener listener) {
		String url = JCAPIHelper.getInstance().getConfig("API_DOMAIN") + "/api/rest/rendavio/cart?action=earn_point";
		JCJsonArrayRequest request = JCNetworkManager.getInstance().requestArray(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if(listener != null) {
					try {
						// As in getPoint, an empty array or a missing field reaches the listener as
						// an error.
						int p = response.getJSONObject(0).getInt("cart_id");
						listener.didGetPointEarned(p, null);
					} catch (JSONException e) {
						e.printStackTrace();
						listener.didGetPointEarned(0, new Error());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if(listener != null){
						listener.didGetPointEarned(0,new Error());
					}
				}else{
					if(listener != null) {
						listener.didFailedToConnect(new Error());
					}
				}
			}
		});
		
		request.addHeader("Accept", 	JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
		if(JCAuthorizationManager.getInstance().isValidOAuth()){
			request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, url));
		}
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}

	public JCJsonArrayRequest cancelPoint(final PointListener listener) {
		String url = JCAPIHelper.getInstance().getConfig("API_DOMAIN") + "/api/rest/rendavio/cart?action=cancel_point&";
		JCJsonArrayRequest request = JCNetworkManager.getInstance().requestArray(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// Any successful reply, whatever its content, is reported as a cancel with no
				// error.
				if(listener != null) {
					listener.didCancelPoint(null);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if(listener != null){
						listener.didCancelPoint(new Error());
					}
				}else{
					if(listener != null) {
						listener.didFailedToConnect(new Error());
					}
				}
			}
		});

		request.addHeader("Accept", 	JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
		if(JCAuthorizationManager.getInstance().isValidOAuth()){
			request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, url));
		}
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}
	
	
	public JCJsonArrayRequest usePoint(final PointListener listener, int usePoint) {
		// The amount goes into the query as decimal text, so 150 gives point_used=150, and 0 or a
		// negative value is sent just as it is.
		String url = JCAPIHelper.getInstance().getConfig("API_DOMAIN") + "/api/rest/rendavio/cart?action=apply_point&point_used="+usePoint;
		JCJsonArrayRequest request = JCNetworkManager.getInstance().requestArray(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// As with cancelPoint, success is reported without reading the returned array.
				if(listener != null) {
					listener.didUsePoint(null);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if(listener != null){
						listener.didUsePoint(new Error());
					}
				}else{
					if(listener != null) {
						listener.didFailedToConnect(new Error());
					}
				}
			}
		});

		request.addHeader("Accept", 	JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
		if(JCAuthorizationManager.getInstance().isValidOAuth()){
			request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, url));
		}
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}
}
