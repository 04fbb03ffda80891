/*
 * Fetches the category tree under one category id from the API and turns the JSON into nested
 * JCCategory objects. getCategories builds the address from JCAPIHelper settings and the shared
 * store id, queues a GET through JCNetworkManager, and on success hands the reply to the recursive
 * parseCategory. The listener then receives a list holding that single root.
 */
package com.rendavio.jancartapi.Manager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCCategory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCCategoryManager {
    private static JCCategoryManager instance;

    public static synchronized JCCategoryManager getInstance() {
        if (instance == null) {
            instance = new JCCategoryManager();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    public JCJsonObjectRequest getCategories(int categoryId, HashMap<String, String> params, final JCCategoryManagerListener listener) {
        String requestAddress = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CATEGORY"), categoryId));
        // The API_STORE_ID value is concatenated straight after ? and JCAccountHelper.storeId
        // follows with nothing between, so the query is exactly that text plus the store id; a
        // null storeId appends the text null.
        requestAddress += "?" + JCAPIHelper.getInstance().getConfig("API_STORE_ID") + JCAccountHelper.storeId;

        JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByParam(
                Request.Method.GET, requestAddress, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject resultObject) {
                        ArrayList<JCCategory> categories = new ArrayList<JCCategory>();
                        // The list holds at most one element, the root; a null reply yields an
                        // empty list, still passed with a null error.
                        if (resultObject != null) {
                            JCCategory category = parseCategory(resultObject);
                            categories.add(category);
                        }
                        if (listener != null) {
                            listener.didGetCategories(categories, null);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every failure, including HTTP errors with a body, is reported as
                        // didFailedToConnect, so didGetCategories is never called with an error.
                        if (listener != null) {
                            Error e = new Error();
                            listener.didFailedToConnect(e);
                        }
                    }
                }
        );

        request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        JCNetworkManager.getInstance().startRequest(request);
        return request;
    }

    /**
     * Recurses into children, keeping only those whose is_active and include_in_menu are both the
     * string "1". A JSONException stops filling at the failing key and returns the partly filled
     * category; for example, a missing image leaves imageUrl, childrenCategories and productCount
     * unset.
     */
    private JCCategory parseCategory(JSONObject categoryObject) {
        JCCategory category = new JCCategory();
        try {
            category.categoryId = categoryObject.getInt("entity_id");
            category.parentId = categoryObject.getInt("parent_id");
            category.name = categoryObject.getString("name");
            category.position = categoryObject.getInt("position");
            category.level = categoryObject.getInt("level");
            category.imageUrl = categoryObject.getString("image");
            ArrayList<JCCategory> childrenCategories = new ArrayList<JCCategory>();
            JSONArray children = categoryObject.getJSONArray("children");
            for (int i = 0; i < children.length(); i++) {
                if (children.getJSONObject(i).has("is_active") && children.getJSONObject(i).getString("is_active").equals("1") && children.getJSONObject(i).has("include_in_menu") && children.getJSONObject(i).getString("include_in_menu").equals("1")) {
                    JCCategory childrenCategory = parseCategory(children.getJSONObject(i));
                    childrenCategories.add(childrenCategory);
                }
            }
            category.childrenCategories = childrenCategories;
            // product_count is read last, so a missing or malformed children array also leaves it
            // unset.
            category.productCount = categoryObject.getInt("product_count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return category;
    }

    public interface JCCategoryManagerListener {
        void didGetCategories(ArrayList<JCCategory> categories, Error error);

        void didFailedToConnect(Error error);
    }
}
