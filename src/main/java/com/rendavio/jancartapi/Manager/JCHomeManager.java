/*
 * Fetches the home screen content for the current store and turns it into a JCHome holding a
 * position-sorted slider list plus lists of product and category ids. getHome adds the store id
 * from JCAccountHelper as a parameter, wires success and error callbacks through JCNetworkManager
 * and starts the request. The success path runs parseHome, which calls parseSlider for each slider
 * entry. Outcomes go to a JCHomeManagerListener, with connection failures kept apart from server
 * error bodies. The lazily created singleton is the only shared state.
 */
package com.rendavio.jancartapi.Manager;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCHomeManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "JCHomeManager";
    private static JCHomeManager instance;

    public interface JCHomeManagerListener {
        void didGetHome(JCHome home, Error error);
        void didFailedToConnect(Error error);
    }

    /**
     * Synchronized so that two first calls cannot create two managers; releaseInstance clears the
     * instance so the next call builds a new one.
     */
    public static synchronized JCHomeManager getInstance() {
        if (instance == null ) {
            instance = new JCHomeManager();
        }
        return instance;
    }

    public static synchronized void releaseInstance() { if (instance!=null) instance = null; }

    public JCJsonObjectRequest getHome(final JCHomeManagerListener listener) {
        final String url = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_HOME"));

        HashMap<String, String> params = new HashMap<>();
        // The store id is read when the request is made, so switching stores affects only later
        // calls.
        params.put("store", JCAccountHelper.storeId);
        JCJsonObjectRequest objectRequest = JCNetworkManager.getInstance().requestObjectByParam(Request.Method.GET, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener!=null) listener.didGetHome(parseHome(response), null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Without a networkResponse there is no body, so the failure goes to
                        // didFailedToConnect rather than didGetHome.
                        if (error == null || error.networkResponse == null) {
                            if (listener!=null) listener.didFailedToConnect(new Error());
                        } else {
                            Log.v(TAG, new String(error.networkResponse.data));
                            if (listener!=null) listener.didGetHome(null, new Error(new String(error.networkResponse.data)));
                        }
                    }
                });
        objectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        objectRequest.addHeader("Content-Type", "application/json");
        JCNetworkManager.getInstance().startRequest(objectRequest);
        return objectRequest;
    }

    /**
     * Each of slider, product and category is optional and becomes an empty list when absent,
     * never null. One try covers all three sections, so a malformed one stops parsing there: lists
     * assigned before the failure are kept, and the failing and later ones keep JCHome's defaults.
     */
    private JCHome parseHome(JSONObject homeObject) {
        JCHome home = new JCHome();
        try {
            ArrayList<JCHome.JCSlider> sliders = new ArrayList<>();
            if(homeObject.has("slider")) {
                JSONArray sliderArray = homeObject.getJSONArray("slider");
                for (int i = 0; i < sliderArray.length(); i++) {
                    sliders.add( parseSlider(sliderArray.getJSONObject(i)));
                }
                // Sorts by ascending position: sliders with pos 3, 1 and 2 come out as 1, 2, 3,
                // and equal positions keep their parsed order because Collections.sort is stable.
                Collections.sort(sliders, new Comparator<JCHome.JCSlider>() {
                    @Override
                    public int compare(final JCHome.JCSlider slider1, final JCHome.JCSlider slider2) {
                        return slider1.position - slider2.position;
                    }
                });
            }
            home.sliders = sliders;
            ArrayList<Integer> productIds = new ArrayList<>();
            if(homeObject.has("product")) {
                JSONArray productArray = homeObject.getJSONArray("product");
                for (int i = 0; i < productArray.length(); i++) {
                    // Each entry must be an integer or a numeric string, or getInt throws and ends
                    // parsing.
                    productIds.add( productArray.getInt(i));
                }
            }
            home.productIds = productIds;
            ArrayList<Integer> categoryIds = new ArrayList<>();
            if(homeObject.has("category")) {
                JSONArray categoryArray = homeObject.getJSONArray("category");
                for (int i = 0; i < categoryArray.length(); i++) {
                    categoryIds.add( categoryArray.getInt(i));
                }
            }
            home.categoryIds = categoryIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return home;
    }

    /**
     * Numeric fields are sent as strings and may be the text "null", empty or not a number; such
     * fields keep their default, so unset pos sorts as the default value.
     */
    private JCHome.JCSlider parseSlider(JSONObject sliderObject) {
        JCHome.JCSlider slider = new JCHome.JCSlider();
        try {
            // name and image_url are required; missing either throws and leaves all the numeric
            // fields unread.
            slider.name = sliderObject.getString("name");
            if (sliderObject.has("description"))
                slider.descr = sliderObject.getString("description");
            slider.imageUrl = sliderObject.getString("image_url");
            // getString throws when the key is missing, ending parsing for the rest of the slider;
            // optInt gives 0 for a value that is not a number.
            if(!"null".equals(sliderObject.getString("slider_id")))
                slider.sliderId = sliderObject.optInt("slider_id");
            if(!"null".equals(sliderObject.getString("type")))
                slider.type = sliderObject.optInt("type");
            if(!"null".equals(sliderObject.getString("value")))
                slider.value = sliderObject.optInt("value");
            if(!"null".equals(sliderObject.getString("pos")))
                slider.position = sliderObject.optInt("pos");
            // Reached only when all four numeric keys exist, since a missing one throws first.
            if (sliderObject.has("item_name"))
                slider.actionBarTitle = sliderObject.getString("item_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return slider;
    }
}
