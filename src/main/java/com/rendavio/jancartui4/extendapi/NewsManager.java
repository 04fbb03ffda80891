/*
 * Fetches news for the current store from one endpoint, either as a bare count or as a page of
 * items, and reports each outcome through a NewsListener. Both requests add
 * JCAccountHelper.storeId, are started through JCNetworkManager and return at once, and the
 * listener is called later from the response or error callback. newsParser turns the news array of
 * a reply into NewsObject items for getNews. An error that carries a server reply goes to the
 * request's own callback with the body text, and one without a reply goes to didFailedToConnect.
 */
package com.rendavio.jancartui4.extendapi;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Manager.JCJsonObjectRequest;
import com.rendavio.jancartapi.Manager.JCNetworkManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsManager {

	public interface NewsListener  {
		void 	didGetNewsCount(int newsCount, Error err);
		void 	didGetNews(NewsData data, Error err);
		void 	didFailedToConnect(Error err);
	}

	private static final String TAG = "NewsManager";
	private static NewsManager instance;
	/**
	 * Built once when the class is first loaded, so the API_DOMAIN config must be readable by
	 * then; every request reuses this value.
	 */
	private static String url = JCAPIHelper.getInstance().getConfig("API_DOMAIN")
			+ "/other_api/get_news.php";

	public static synchronized NewsManager getInstance() {
		if(instance == null) {
			instance = new NewsManager();
		}
		return instance;
	}

	/**
	 * Drops the shared instance so the next getInstance builds a new one; requests already started
	 * keep their own listeners.
	 */
	public static synchronized void releaseInstance() {
		instance = null;
	}

	public JCJsonObjectRequest getNewsCount(final NewsListener listener) {
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("store", JCAccountHelper.storeId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.GET, url, jobject, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A reply without news_count is reported as 0 with an error. getInt also accepts
				// numeric text, so "7" gives 7, while a value that is no number leaves count at 0
				// and still reports no error.
				if(response != null && response.has("news_count")) {
					int count = 0;
					try {
						count = response.getInt("news_count");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(listener != null) {
						listener.didGetNewsCount(count, null);
					}
				} else {
					if(listener != null) {
						listener.didGetNewsCount(0, new Error());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// networkResponse is set when the server answered with a failing status, so its
				// body becomes the error message; with no reply at all, as on a timeout, only
				// didFailedToConnect is called.
				if(error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if(listener != null) {
						listener.didGetNewsCount(0, new Error(new String(error.networkResponse.data)));
					}
				} else {
					if(listener != null) {
						listener.didFailedToConnect(new Error());
					}
				}
			}
		});
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}

	public JCJsonObjectRequest getNews(HashMap<String, String> param, final NewsListener listener){
		// Writes the store into the caller's own map, replacing any store entry already there.
		param.put("store", JCAccountHelper.storeId);
		JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByParam(Request.Method.GET, url, param, new Response.Listener< JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response != null) {
					NewsData data = new NewsData();
					// Fields are read in this order, and a missing or non-numeric one skips the
					// rest while data still goes out with no error; a reply without page keeps
					// count but leaves currentPage, pages and objects at their defaults.
					try {
						data.count = response.getInt("news_count");
						data.currentPage = response.getInt("page");
						data.pages = response.getInt("total_page");
						data.objects = newsParser(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(listener != null){
						listener.didGetNews(data, null);
					}
				} else {
					if(listener != null) {
						listener.didGetNews(null, new Error());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if(listener != null){
						listener.didGetNews(null, new Error(new String(error.networkResponse.data)));
					}
				} else {
					if(listener != null) {
						listener.didFailedToConnect(new Error());
					}
				}
			}
		});
		JCNetworkManager.getInstance().startRequest(request);
		return request;
	}


	/**
	 * Returns an empty list when news is absent or is not an array. An element that is not an
	 * object or lacks any of the six fields is skipped, so the list keeps the server's order but
	 * can be shorter than the array.
	 */
	public static ArrayList<NewsObject> newsParser(JSONObject jobject) {
		ArrayList<NewsObject> list = new ArrayList<NewsObject>();
		JSONArray jarray = null;
		try {
			if(jobject.has("news")){
				jarray			= jobject.getJSONArray("news");
			} else {
				return list;
			}

		}catch (JSONException e) {
			e.printStackTrace();
		}
		if( jarray != null ) {
			for(int i = 0; i < jarray.length(); i++){
				NewsObject item = new NewsObject();
				try {
					JSONObject jo   = jarray.getJSONObject(i);
					item.id 		= jo.getInt("id");
					item.name 		= jo.getString("name");
					item.category 	= jo.getString("category");
					item.date 		= jo.getString("date");
					item.newsDetail = jo.getString("news_detail");
					item.imageUrl 	= jo.getString("image_url");
					list.add(item);
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return list;

		}
		return list;
	}
}
