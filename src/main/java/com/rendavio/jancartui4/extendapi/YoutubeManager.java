/*
 * Fetches videos for the current store from one endpoint, as a count or as a page of entries, and
 * reports each outcome through a VideoListener. It follows the same flow as NewsManager: the store
 * id is added, the request is started and returned, and the listener is called later. A server
 * error body is passed on, and an error with no reply goes to didFailedToConnect. youtubeParser
 * turns the videoes array into YoutubeObject items and derives each video id from the v query
 * parameter of video_url. It then builds a thumbnail address from that id.
 */
package com.rendavio.jancartui4.extendapi;

import android.net.Uri;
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

public class YoutubeManager {

	public interface VideoListener  {
		void 	didGetVideoCount(int videoCount, Error error);
		void 	didGetVideo(YoutubeData data, Error err);
		void 	didFailedToConnect(Error err);
	}
	
	private static final String TAG = "VideoManager";
	private static YoutubeManager instance;
	/**
	 * Read once at class load and shared by both requests, so API_DOMAIN must be configured before
	 * this class is first used.
	 */
	private static String url = JCAPIHelper.getInstance().getConfig("API_DOMAIN")
			+ "/other_api/get_video.php";

	public static synchronized YoutubeManager getInstance() {
		if(instance == null) {
			instance = new YoutubeManager();
		}
		return instance;
	}

	public static synchronized void releaseInstance() {
		instance = null;
	}
	
	public JCJsonObjectRequest getVideoCount(final VideoListener listener) {
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("store", JCAccountHelper.storeId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.GET, url, jobject, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A reply without videoes_count gives 0 with an error; a present but non-numeric
				// value gives 0 with no error.
				if(response != null && response.has("videoes_count")) {
					int count = 0;
					try {
						count = response.getInt("videoes_count");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(listener != null) {
						listener.didGetVideoCount(count, null);
					}
				} else {
					if(listener != null) {
						listener.didGetVideoCount(0, new Error());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A server reply's body becomes the error text; without one, only
				// didFailedToConnect is called.
				if(error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if(listener != null) {
						listener.didGetVideoCount(0, new Error(new String(error.networkResponse.data)));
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

	public JCJsonObjectRequest getVideos(HashMap<String, String> param, final VideoListener listener){
		// Puts the store into the caller's map, changing it in place.
		param.put("store", JCAccountHelper.storeId);
		JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByParam(Request.Method.GET, url, param, new Response.Listener< JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response != null) {
					YoutubeData data = new YoutubeData();
					// A failing field skips the reads after it, but data is still sent with no
					// error; a missing total_page keeps count and currentPage and leaves pages at
					// 0 and objects null.
					try {
						data.count = response.getInt("videoes_count");
						data.currentPage = response.getInt("page");
						data.pages = response.getInt("total_page");
						data.objects = youtubeParser(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(listener != null){
						listener.didGetVideo(data, null);
					}
				} else {
					if(listener != null) {
						listener.didGetVideo(null, new Error());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(error != null && error.networkResponse != null) {
					Log.v(TAG, new String(error.networkResponse.data));
					if(listener != null){
						listener.didGetVideo(null, new Error(new String(error.networkResponse.data)));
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
	 * Returns an empty list when videoes is absent or is not an array. An element that lacks any
	 * of the four fields read is skipped, and the rest keep their order.
	 */
	public static ArrayList<YoutubeObject> youtubeParser(JSONObject jobject) {
		ArrayList<YoutubeObject> list = new ArrayList<YoutubeObject>();
		JSONArray jarray = null;
		try {
			if(jobject.has("videoes")) {
				jarray = jobject.getJSONArray("videoes");
			} else {
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jarray != null) {
			for(int i = 0; i < jarray.length(); i++) {
				YoutubeObject item = new YoutubeObject();
				try {
					JSONObject jo = jarray.getJSONObject(i);
					item.name 		= jo.getString("name");
					item.category 	= jo.getString("category");
					item.videoLength = jo.getString("video_length");
					// video_url feeds three fields: for a URL whose query is v=abc123&t=5, videoId
					// is abc123, videoUrl is unchanged and imageUrl ends in
					// /vi/abc123/default.jpg.
					item.videoId 	= videoIdParser(jo.getString("video_url"));
					item.videoUrl 	= jo.getString("video_url");
					item.imageUrl 	= imageUrlParser(jo.getString("video_url"));
					list.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return list;
		}

		return list;
	}

	/**
	 * Returns the v query parameter as decoded by Uri, or null when the URL has no v parameter.
	 */
	public static String videoIdParser(String url){
		Uri uri =  Uri.parse(url);
		String videoId =  uri.getQueryParameter("v");
		return videoId;
	}


	/**
	 * Joins the fixed image host path, the id from videoIdParser and /default.jpg.
	 */
	public static String imageUrlParser(String url){
		String imageUrl =  "http://img.youtube.com/vi/";
		imageUrl= imageUrl + videoIdParser(url)+"/default.jpg";
		return imageUrl;
	}

}
