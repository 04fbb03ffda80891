/*
 * Fetches product lists, search results and single product detail from a remote store API, and
 * turns the JSON replies into product, filter and option model objects. Each public request method
 * builds its URL from config keys, adds the store id to the query parameters, starts the request
 * through the shared network manager and returns it at once. The reply arrives later through the
 * Volley listeners, which parse it with parseProduct and parseFilter and then call back into a
 * JCProductManagerListener. parseProduct fills one product object and passes it to private helpers
 * that add nested sections to that same object. JSON errors are caught and printed, so callers
 * receive partly filled objects rather than exceptions.
 */
package com.rendavio.jancartapi.Manager;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCAttribute;
import com.rendavio.jancartapi.Model.JCBundleOption;
import com.rendavio.jancartapi.Model.JCChoice;
import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCFilterOption;
import com.rendavio.jancartapi.Model.JCGroupOption;
import com.rendavio.jancartapi.Model.JCImage;
import com.rendavio.jancartapi.Model.JCOption;
import com.rendavio.jancartapi.Model.JCOptionType;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.Model.JCRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCProductManager {

    /**
     * Log tag used when an error reply body is written out with Log.v.
     */
    private static final String TAG = "JCProductManager";
    private static final boolean DEBUG = false;

    /**
     * Shared instance, created lazily by getInstance and cleared by releaseInstance.
     */
    private static JCProductManager instance;

    /**
     * Synchronized so that two threads cannot both see null and each create an instance.
     */
    public static synchronized JCProductManager getInstance() {
        if (instance == null) {
            instance = new JCProductManager();
        }

        return instance;
    }

    /**
     * References already handed out keep working; only the next getInstance call builds a new
     * object.
     */
    public static synchronized void releaseInstance() {
        instance = null;
    }

    /**
     * Compared as strings with each group_price entry's cust_group: an entry with "1" fills
     * memberPrice and an entry with "4" fills vipPrice. Entries for any other group are ignored.
     */
    public static final int group_general = 1;
    public static final int group_vip = 4;
    /**
     * Passed to the filter option parsers. Only parseFilterOption branches on it: price reads
     * from/to, and multiSelect reads option_title/option_id.
     */
    public enum filter_Type {
        price,
        multiSelect
    }

    /**
     * Lists the products of one category. categoryId is put into the API_PRODUCT_LIST pattern with
     * String.format, and the API_DOMAIN prefix is joined in front. params must be non-null because
     * store is put straight into it, so the caller's map is changed. The request is already queued
     * when it is returned.
     */
    public JCJsonObjectRequest getProducts(final int categoryId, HashMap<String, String> params, final JCProductManagerListener listener) {
        String urlPath = String.format(JCAPIHelper.getInstance().getConfig("API_PRODUCT_LIST"), categoryId);
        String url = String.format("%s%s",JCAPIHelper.getInstance().getConfig("API_DOMAIN"), urlPath);
        params.put("store", JCAccountHelper.storeId);

        JCJsonObjectRequest jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByParam(Request.Method.GET, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both lists start empty rather than null. If parsing fails partway, the listener
                // still gets the items parsed before the failure.
                ArrayList<JCProduct> products = new ArrayList<>();
                ArrayList<JCFilter> filter = new ArrayList<>();
                // Stays 0 unless every earlier step succeeds. Example: if "filters" is missing,
                // getJSONArray throws, the products list is already filled, filter stays empty,
                // and the count line is never reached.
                int productCount = 0;
                try {
                    JSONArray productListArray = response.getJSONArray("products");
                    for (int i = 0; i < productListArray.length(); i++) {
                        JCProduct product = parseProduct(productListArray.getJSONObject(i));
                        products.add(product);
                    }

                    JSONArray filterListArray = response.getJSONArray("filters");
                    for (int i = 0; i < filterListArray.length(); i++) {
                        JCFilter mFilter = parseFilter((JSONObject) filterListArray.get(i));
                        filter.add(mFilter);
                    }

                    // Taken from the server rather than from products.size(). It is read last, so
                    // any failure on products or filters leaves it at 0.
                    productCount = response.getInt("group_product_count");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A JSONException is only printed. The listener still gets a null error, together
                // with whatever was parsed.
                if (listener != null) {
                    listener.didGetProducts(products, productCount, filter, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Two failure paths. A reply with an HTTP body goes to didGetProducts with null
                // lists and the body text as the error message. An error with no network response
                // at all goes to didFailedToConnect.
                if (error != null && error.networkResponse != null) {
                    // The body bytes are turned into text with the platform default charset.
                    Log.v(TAG, new String(error.networkResponse.data));

                    if (listener != null) {
                        listener.didGetProducts(null, 0, null, new Error(new String(error.networkResponse.data)));
                    }
                } else {
                    if (listener != null) {
                        listener.didFailedToConnect(new Error());
                    }
                }
            }
        });

        // Headers must be added before startRequest so that they go out with the request.
        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER") );
        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Loads specific products by id. Each id becomes an indexed filter parameter in the query, and
     * the reply is a bare JSON array instead of an object with a "products" key. A null or empty
     * id list sends no filter at all. params may be null here, because a map is created when
     * needed.
     */
    public JCJsonArrayRequest getProducts(ArrayList<Integer> productIds, HashMap<String, String> params, final JCProductManagerListener listener) {
        String path = JCAPIHelper.getInstance().getConfig("API_PRODUCT_LIST_BY_IDS");
        String url = String.format("%s%s",JCAPIHelper.getInstance().getConfig("API_DOMAIN"),path);

        if (productIds != null && productIds.size() > 0) {
            if (params == null) {
                params = new HashMap<>();
            }

            // Example: ids [12, 40] give filter[1][attribute]=entity_id, filter[1][in][0]=12 and
            // filter[1][in][1]=40. The index i keeps each key distinct, so no id overwrites
            // another in the map.
            params.put("filter[1][attribute]","entity_id");
            for (int i = 0; i < productIds.size(); i++) {
                params.put("filter[1][in]["+ i+"]", String.valueOf(productIds.get(i)));
            }
        }

        // Covers the case where the id list was null or empty and params was null too, so the
        // store id always has a map to go into.
        if (params == null) {
            params = new HashMap<>();
        }

        params.put("store", JCAccountHelper.storeId);

        // The reply has no count and no filters, so the listener always gets 0 and null for them.
        JCJsonArrayRequest jsonArrayRequest = JCNetworkManager.getInstance().requestArray(Request.Method.GET,
                url, params, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<JCProduct> products = new ArrayList<>();

                try {
                    // Each array element is parsed directly as a product. A failing element stops
                    // the loop, and the products parsed before it are still delivered.
                    for (int i = 0; i < response.length(); i++) {
                        JCProduct product = parseProduct(response.getJSONObject(i));
                        products.add(product);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.didGetProducts(products, 0, null, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    Log.v(TAG, new String(error.networkResponse.data));

                    if (listener != null) {
                        listener.didGetProducts(null, 0, null, new Error(new String(error.networkResponse.data)));
                    }
                } else {
                    if (listener != null) {
                        listener.didFailedToConnect(new Error());
                    }
                }
            }
        });

        jsonArrayRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER") );
        jsonArrayRequest.addHeader("Content-Type","application/json");
        JCNetworkManager.getInstance().startRequest(jsonArrayRequest);

        return jsonArrayRequest;
    }

    /**
     * Searches products by keyword. The keyword is appended as given after the API_PRODUCT_SEARCH
     * path, so that path must end where the search term belongs. params must be non-null, since
     * store is put into it directly.
     */
    public JCJsonObjectRequest getProducts(String keyWord, HashMap<String, String> params, final JCProductManagerListener listener) {
        String path = JCAPIHelper.getInstance().getConfig("API_PRODUCT_SEARCH");
        String url = String.format("%s%s",JCAPIHelper.getInstance().getConfig("API_DOMAIN"),path);
        url = url + keyWord;
        params.put("store", JCAccountHelper.storeId);

        JCJsonObjectRequest jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByParam(Request.Method.GET, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<JCProduct> products = new ArrayList<>();
                try {
                    // Only "products" is read from the search reply. The listener gets a count of
                    // 0 and null filters whatever else the reply holds.
                    JSONArray productListArray = response.getJSONArray("products");
                    for (int i = 0; i < productListArray.length(); i++) {
                        JCProduct product = parseProduct(productListArray.getJSONObject(i));
                        products.add(product);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.didGetProducts(products, 0, null, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    Log.v(TAG, new String(error.networkResponse.data));

                    if (listener != null) {
                        listener.didGetProducts(null, 0, null, new Error(new String(error.networkResponse.data)));
                    }
                } else {
                    if (listener != null) {
                        listener.didFailedToConnect(new Error());
                    }
                }
            }
        });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER") );
        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Loads one product's full record. productId is formatted into the API_PRODUCT_DETAIL pattern.
     * params may be null. Unlike the list methods, every error, with or without a response body,
     * goes to didFailedToConnect.
     */
    public JCJsonObjectRequest getProductDetail(int productId, HashMap<String, String> params, final JCProductManagerListener listener) {
        String urlPath = String.format(JCAPIHelper.getInstance().getConfig("API_PRODUCT_DETAIL"), productId);
        String url = String.format("%s%s",JCAPIHelper.getInstance().getConfig("API_DOMAIN"), urlPath);

        if (params == null) {
            params = new HashMap<>();
        }

        params.put("store", JCAccountHelper.storeId);

        JCJsonObjectRequest jsonObjectRequest = JCNetworkManager.getInstance().requestObjectByParam(Request.Method.GET, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Parsing runs only when a listener is present. With no listener the reply is
                // dropped unparsed.
                if (listener != null) {
                    JCProduct product = parseProduct(response);
                    listener.didGetProductDetail(product, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.didFailedToConnect(new Error());
                }
            }
        });

        jsonObjectRequest.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER") );
        JCNetworkManager.getInstance().startRequest(jsonObjectRequest);

        return jsonObjectRequest;
    }

    /**
     * Builds a product from one JSON object and is used for every list, search and detail reply.
     * entity_id and name are read first and are required: if either is missing, the catch is
     * reached at once and a product with default fields is returned. Every other key is optional
     * and checked with has. The try spans the whole method, so the first failing section ends
     * parsing, and later sections such as images, configurable_options and bundle_options are then
     * skipped.
     */
    public JCProduct parseProduct(JSONObject productObject) {
        JCProduct product = new JCProduct();
        try {
            // getInt also accepts a numeric string such as "57" and returns 57.
            product.productId = productObject.getInt("entity_id");
            product.name = productObject.getString("name");

            if (productObject.has("sku")) {
                product.sku = productObject.getString("sku");
            }

            if (productObject.has("description")) {
                product.description = productObject.getString("description");
            }

            if (productObject.has("short_description")) {
                product.short_description = productObject.getString("short_description");
            }

            if (productObject.has("rating")) {
                product.rating = productObject.getInt("rating");
            }

            if (productObject.has("type_id")) {
                product.typeId = productObject.getString("type_id");
                // The type is derived from the raw typeId string whenever type_id is present.
                product.type = JCProduct.getProductType(product.typeId);
            }

            if (productObject.has("url")) {
                product.url = productObject.getString("url");
            }

            // org.json returns the text "null" from getString for a JSON null, hence the string
            // test. Example: "12.5000" gives 12.5; a null price leaves the field at its default.
            if (productObject.has("price") && !productObject.getString("price").equals("null")) {
                product.price = Double.parseDouble(productObject.getString("price"));
            }

            if (productObject.has("special_price") && !productObject.getString("special_price").equals("null")) {
                product.specialPrice = Double.parseDouble(productObject.getString("special_price"));
            }

            // Only the exact text "1" marks the product in stock. "0", true or a missing key leave
            // inStock at its default.
            if (productObject.has("is_in_stock") && productObject.getString("is_in_stock").equals("1")) {
                product.inStock = true;
            }

            if (productObject.has("new_label")) {
                product.new_label = productObject.getBoolean("new_label");
            }

            if (productObject.has("sale_label")) {
                product.sale_label = productObject.getBoolean("sale_label");
            }
            
            // Uses the same codes as the organic attribute in parseProductDetail. Both places can
            // only turn the natural and organic flags on, never off.
            if (productObject.has("organic")) {
                String value = productObject.getString("organic");
                
                if (value.equals("319")) {
                    // 319: neither natural nor organic
                } else if (value.equals("320")) {
                    product.natural = true;
                } else if (value.equals("321")) {
                    product.organic = true;
                }
            }
            if (productObject.has("brand")) {
                product.brand = productObject.getString("brand");
            }

            // Each helper returns the product it was given, filled in place, so the reassignments
            // keep the same object.
            if (productObject.has("additional_attributes")) {
                // parseProductDetail gives product.attributes a new list. A configurable_options
                // section further down replaces that list again.
                product = parseProductDetail(productObject, product);
            }

            if (productObject.has("associated_products")) {
                product = parseGroupProduct(productObject, product);
            }

            // Only product-level group prices are read here. Prices of associated products are
            // read inside parseGroupProduct.
            if (productObject.has("group_price")) {
                product = parseGroupPrice(productObject, product);
            }

            if (productObject.has("certificates")) {
                product = parseCert(productObject, product);
            }

            if (productObject.has("related_products")) {
                product = parseRelatedProduct(productObject, product);
            }


            // Taken only when thumbnail is a JSON object. A string or null value is skipped and
            // thumbnails is left untouched. The single image is wrapped in a one-element list.
            if (productObject.has("thumbnail") && productObject.get("thumbnail") instanceof JSONObject) {

                ArrayList<JCImage> images = new ArrayList<>();
                JSONObject imageObject = productObject.getJSONObject("thumbnail");
                JCImage image = new JCImage();

                if (imageObject.has("url")) {
                    image.url = imageObject.getString("url");
                }

                if (imageObject.has("label")) {
                    image.label = imageObject.getString("label");
                }

                images.add(image);
                product.thumbnails = images;
            }

            // Replaces product.images as a whole. Each entry carries a bitmask of the roles named
            // in its "types" string.
            if (productObject.has("images")) {
                ArrayList<JCImage> images = new ArrayList<>();

                JSONArray imageArray = productObject.getJSONArray("images");

                if (imageArray != null) {
                    for (int i = 0; i < imageArray.length(); i++) {
                        JSONObject imageObject = imageArray.getJSONObject(i);
                        JCImage image = new JCImage();

                        if (imageObject.has("label")) {
                            image.label = imageObject.getString("label");
                        }

                        // url and types are required for every entry. A missing one throws to the
                        // outer catch, which drops the whole images list and every section after
                        // it.
                        image.url = imageObject.getString("url");
                        image.imageType = 0;

                        // bit flags: 1 = thumbnail, 2 = small image, 4 = image
                        String type = imageObject.getString("types");
                        // Matching is by substring on the raw "types" string; "small_image" is
                        // taken out before the test for "image", so "small_image" alone yields 2.
                        if (type.contains("thumbnail")) {
                            // Example: "thumbnail,small_image,image" gives 1|2|4 = 7, and
                            // "thumbnail,image" gives 1|4 = 5.
                            image.imageType =  image.imageType | 1;
                        }
                        if (type.contains("small_image")) {
                            image.imageType =  image.imageType | 2;
                        }
                        if (type.replace("small_image", "").contains("image")) {
                            image.imageType =  image.imageType | 4;
                        }

                        images.add(image);
                    }
                }
                product.images = images;
            }

            // Configurable attributes, each with its options and the child product ids of each
            // option.
            if (productObject.has("configurable_options")) {
                JSONObject configurableOptionObject = productObject.getJSONObject("configurable_options");
                ArrayList<JCAttribute> attributes = new ArrayList<>();
                JSONArray attributeArray = configurableOptionObject.getJSONArray("attributes");
                for (int i = 0; i < attributeArray.length(); i++) {
                    JCAttribute attribute = parseAttribute(attributeArray.getJSONObject(i));
                    // The position records each attribute's index in the reply, so their order can
                    // be rebuilt later.
                    attribute.position = i;
                    attributes.add(attribute);
                }
                product.attributes = attributes;
            }

            // Bundle options are parsed in full before being stored on the product.
            if (productObject.has("bundle_options")) {
                ArrayList<JCBundleOption> bundleOptions = new ArrayList<>();
                JSONArray bundleOptionArray = productObject.getJSONArray("bundle_options");

                for (int i = 0; i < bundleOptionArray.length(); i++) {
                    JCBundleOption bundleOption = parseBundleOption(bundleOptionArray.getJSONObject(i));
                    bundleOptions.add(bundleOption);
                }

                product.bundleOptions = bundleOptions;
                // Called only after bundleOptions holds the complete list, so it sees every parsed
                // option.
                product.sortBundleOptions();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return product;
    }
    
    /**
     * Reads related products as lightweight records holding only the id and image URLs. product_id
     * arrives as a string and is parsed to an int. The list is replaced on each call. If an entry
     * fails, the entries already added stay, and the remaining ones are skipped.
     */
    private JCProduct parseRelatedProduct (JSONObject object, JCProduct product) {
        if (product != null) {
            try {
                JSONArray productArray = object.getJSONArray("related_products");
                product.relatedProduct = new ArrayList<>();

                for (int i = 0; i < productArray.length(); i ++) {
                    JSONObject productObject = (JSONObject) productArray.get(i);
                    JCProduct relatedProduct = new JCProduct();

                    if (productObject.has("product_id")) {
                        relatedProduct.productId = Integer.parseInt(productObject.getString("product_id"));
                    }

                    if (productObject.has("images")) {
                        relatedProduct.images = new ArrayList<>();
                        JSONArray imageArr = productObject.getJSONArray("images");
                        for (int j = 0; j < imageArr.length(); j++) {
                            JCImage image = new JCImage();
                            image.url = imageArr.getJSONObject(j).getString("url");
                            // Position j keeps each image's order within its related product.
                            image.position = j;
                            relatedProduct.images.add(image);
                        }
                    }

                    product.relatedProduct.add(relatedProduct);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return product;
    }


    /**
     * Stores each certificate as an image: the logo URL becomes url, and the name_zhtw text
     * becomes label. Either key may be missing, and that field is then left at its default.
     */
    private JCProduct parseCert (JSONObject object, JCProduct product) {
        if (product != null) {
            try {
                JSONArray certArray = object.getJSONArray("certificates");
                product.certificate = new ArrayList<>();

                for (int i = 0; i < certArray.length(); i ++) {
                    JSONObject certObject = (JSONObject) certArray.get(i);
                    JCImage image = new JCImage();

                    if (certObject.has("logo")) {
                        image.url = certObject.getString("logo");
                    }

                    if (certObject.has("name_zhtw")) {
                        image.label = certObject.getString("name_zhtw");
                    }

                    product.certificate.add(image);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return product;
    }

    /**
     * Reads member and VIP prices from the group_price array. Every entry is scanned, so a later
     * entry for the same group overwrites an earlier one. Example:
     * [{cust_group:"1",price:"90"},{cust_group:"4",price:"80"}] gives memberPrice 90 and vipPrice
     * 80. A "null" price leaves the field unchanged.
     */
    private JCProduct parseGroupPrice (JSONObject object, JCProduct product) {
        if (product != null) {
            try {
                JSONArray groupArray = object.getJSONArray("group_price");

                for (int i = 0; i < groupArray.length(); i ++) {
                    JSONObject groupObject = (JSONObject) groupArray.get(i);
                    String customerGroup = groupObject.getString("cust_group");

                    if (customerGroup.equals( String.valueOf(group_general) ) && !groupObject.getString("price").equals("null")) {
                        product.memberPrice = Double.parseDouble(groupObject.getString("price"));
                    }

                    if (customerGroup.equals( String.valueOf(group_vip) ) && !groupObject.getString("price").equals("null")) {
                        product.vipPrice = Double.parseDouble(groupObject.getString("price"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return product;
    }

    /**
     * Same logic as the product overload, but it fills an associated product option. It has its
     * own try, so a missing group_price here does not stop parseGroupProduct.
     */
    private JCGroupOption parseGroupPrice (JSONObject object, JCGroupOption product) {
        if (product != null) {
            try {
                JSONArray groupArray = object.getJSONArray("group_price");

                for (int i = 0; i < groupArray.length(); i ++) {
                    JSONObject groupObject = (JSONObject) groupArray.get(i);
                    String customerGroup = groupObject.getString("cust_group");

                    if (customerGroup.equals( String.valueOf(group_general) ) && !groupObject.getString("price").equals("null")) {
                        product.memberPrice = Double.parseDouble(groupObject.getString("price"));
                    }

                    if (customerGroup.equals( String.valueOf(group_vip) ) && !groupObject.getString("price").equals("null")) {
                        product.vipPrice = Double.parseDouble(groupObject.getString("price"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return product;
    }

    /**
     * Turns associated_products into group options. name, entity_id, price, special_price and
     * is_in_stock are read with getString and must be present. A missing key ends the loop:
     * options added earlier stay, and the current one is lost.
     */
    private JCProduct parseGroupProduct (JSONObject object, JCProduct product) {
        if (product != null) {
            try {
                JSONArray groupArray = object.getJSONArray("associated_products");
                product.groupOptions = new ArrayList<>();

                for (int i = 0; i < groupArray.length(); i++) {
                    JCGroupOption option = new JCGroupOption();
                    JSONObject groupObject = (JSONObject) groupArray.get(i);

                    option.name = groupObject.getString("name");

                    // The id arrives as text and is parsed only when it is not the JSON null.
                    if (!groupObject.getString("entity_id").equals("null")) {
                        option.productId = Integer.parseInt(groupObject.getString("entity_id"));
                    }

                    if (!groupObject.getString("price").equals("null")) {
                        option.price = Double.parseDouble(groupObject.getString("price"));
                    }

                    if (!groupObject.getString("special_price").equals("null")) {
                        option.specialPrice = Double.parseDouble(groupObject.getString("special_price"));
                    }

                    // Group prices are filled before the stock flag, so an entry without
                    // is_in_stock still has its prices set when the loop stops.
                    option = parseGroupPrice(groupObject, option);

                    if (groupObject.getString("is_in_stock").equals("1")) {
                        option.inStock = true;
                    }

                    product.groupOptions.add(option);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return product;
    }

    
    /**
     * Handles additional_attributes. shown_in_home and organic are turned into product flags, and
     * every other attribute is kept as a label/content pair. tier_price and promotion_rule are
     * then added to a shared rules list. All of this sits in one try, so a bad attribute also
     * skips the tier and promotion rules.
     */
    private JCProduct parseProductDetail(JSONObject object, JCProduct product) {
        if (product != null) {
            try {
                JSONArray additionalArray = object.getJSONArray("additional_attributes");
                product.attributes = new ArrayList<>();

                for (int i = 0; i < additionalArray.length(); i ++) {
                    JSONObject attribute = (JSONObject) additionalArray.get(i);
                    JCAttribute attributeData = new JCAttribute();
                    String attribute_code = attribute.getString("attribute_code");
                    attributeData.label = attribute.getString("frontend_label");
                    attributeData.content = attribute.getString("value");

                    if (attribute_code.equals("shown_in_home")) {
                        // Compared case-insensitively, so "Yes" and "YES" also set the flag.
                        if (attributeData.content.toLowerCase().equals("yes")) {
                            product.shown_in_home = true;
                        }
                    } else if (attribute_code.equals("organic")) {
                        if (attributeData.content.equals("319")) {
                            // 319: neither natural nor organic
                        } else if (attributeData.content.equals("320")) {
                            product.natural = true;
                        } else if (attributeData.content.equals("321")) {
                            product.organic = true;
                        }
                    } else {
                        product.attributes.add(attributeData);
                    }
                }

                if (object.has("tier_price")) {
                    JSONArray tierPriceArray = object.getJSONArray("tier_price");
                    // isNull(0) is also true for an empty array, because index 0 is out of range.
                    // Both an empty array and one starting with null are skipped.
                    if (!tierPriceArray.isNull(0)) {
                        // Tier and promotion rules share one list. Whichever section comes first
                        // creates it, and the other appends to it.
                        if (product.rules == null) {
                            product.rules = new ArrayList<>();
                        }

                        for (int j = 0; j < tierPriceArray.length(); j ++) {
                            JSONObject ruleObject = (JSONObject) tierPriceArray.get(j);
                            JCRule rule = new JCRule();
                            String qty = ruleObject.getString("qty");
                            String price_with_tax = ruleObject.getString("price_with_tax");
                            String price_without_tax = ruleObject.getString("price_without_tax");

                            if (!qty.equals("null")) {
                                // qty may carry decimals and is cut to an int. Example: "5.0000"
                                // gives 5 and "2.9" gives 2.
                                rule.qty = (int) Double.parseDouble(qty);
                            }

                            // A "null" price_with_tax leaves the rule's price unset.
                            if (!price_with_tax.equals("null")) {
                                rule.price = Double.parseDouble(price_with_tax);
                            }
                            product.rules.add(rule);
                        }
                    }
                }

                if (object.has("promotion_rule")) {
                    JSONArray promotionRuleArray = object.getJSONArray("promotion_rule");
                    if (!promotionRuleArray.isNull(0)) {
                        if (product.rules == null) {
                            product.rules  = new ArrayList<>();
                        }

                        for (int j = 0; j < promotionRuleArray.length(); j++) {
                            JSONObject ruleObject = (JSONObject) promotionRuleArray.get(j);
                            JCRule rule = new JCRule();

                            if (ruleObject.has("category_id") && ruleObject.has("category_name")) {
                                rule.catId = ruleObject.getString("category_id");
                                rule.catName = ruleObject.getString("category_name");
                            }

                            // type decides which extra keys are read. TYPE1 and TYPE3 read
                            // discount_amount and from_qty, TYPE2 reads gift id, gift name and
                            // from_amount, and TYPE4 reads discount_amount and qty. Any other type
                            // keeps only the category and type. getInt truncates a decimal
                            // discount such as "10.5" to 10.
                            String type = ruleObject.getString("type");
                            rule.type = type;

                            if (type.equals("TYPE1")) {
                                rule.discount = ruleObject.getInt("discount_amount");
                                rule.from = ruleObject.getString("from_qty");
                            } else if (type.equals("TYPE2")) {
                                rule.giftId = ruleObject.getString("gift_product_id");
                                rule.giftName = ruleObject.getString("gift_product_name");
                                rule.from = ruleObject.getString("from_amount");
                            } else if (type.equals("TYPE3")) {
                                rule.discount = ruleObject.getInt("discount_amount");
                                rule.from = ruleObject.getString("from_qty");
                            } else if (type.equals("TYPE4")) {
                                rule.discount = ruleObject.getInt("discount_amount");
                                rule.from = ruleObject.getString("qty");
                            }

                            // The rule is added even when its category keys were missing.
                            product.rules.add(rule);

                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return product;
    }

    /**
     * Parses one configurable attribute with its options. The options list is assigned only after
     * every option has been parsed, so a failure while reading options leaves attribute.options
     * unset by this method.
     */
    private JCAttribute parseAttribute(JSONObject attributeObject) {
        JCAttribute attribute = new JCAttribute();
        try {
            attribute.attributedId = attributeObject.getInt("id");
            attribute.label = attributeObject.getString("label");
            ArrayList<JCOption> options = new ArrayList<>();
            JSONArray optionArray = attributeObject.getJSONArray("options");
            for (int i = 0; i < optionArray.length(); i++) {
                JCOption option = parseOption(optionArray.getJSONObject(i));
                options.add(option);
            }
            attribute.options = options;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return attribute;
    }

    /**
     * Parses one option of a configurable attribute. Product ids go into a set, so duplicates in
     * the reply collapse: [5, 5, 7] gives {5, 7}. The price is read last, so a failure in the
     * products array leaves both productIds and netPrice unset.
     */
    private JCOption parseOption(JSONObject optionObject) {
        JCOption option = new JCOption();
        try {
            option.optionId = optionObject.getInt("id");
            option.label = optionObject.getString("label");
            Set<Integer> productIds = new HashSet<Integer>();
            JSONArray productArray = optionObject.getJSONArray("products");
            for (int i = 0; i < productArray.length(); i++) {
                productIds.add(productArray.getInt(i));
            }
            option.productIds = productIds;
            option.netPrice = optionObject.getDouble("price");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return option;
    }

    /**
     * Parses one bundle option and its choices. required, position, default_title and type must
     * all be present, or parsing stops before choices are read. required is true only when the
     * value is 1.
     */
    private JCBundleOption parseBundleOption(JSONObject bundleOptionObject) {
        JCBundleOption bundleOption = new JCBundleOption();
        try {
            bundleOption.optionId = bundleOptionObject.getInt("option_id");
            bundleOption.parentId = bundleOptionObject.getInt("parent_id");
            bundleOption.isRequired = bundleOptionObject.getInt("required") == 1;
            bundleOption.position = bundleOptionObject.getInt("position");
            bundleOption.name = bundleOptionObject.getString("default_title");
            bundleOption.type = JCOptionType.getOptionType(bundleOptionObject.getString("type"));

            if (bundleOptionObject.has("choices")) {
                ArrayList<JCChoice> choices = new ArrayList<>();
                JSONArray choiceArray = bundleOptionObject.getJSONArray("choices");

                for (int i = 0; i < choiceArray.length(); i++) {
                    JCChoice choice = parseChoice(choiceArray.getJSONObject(i));

                    // A required option with a single choice forces that choice to default,
                    // overriding the is_default value that parseChoice read. Example: required 1,
                    // one choice with is_default 0, gives isDefault true.
                    if (bundleOption.isRequired && choiceArray.length() == 1) {
                        choice.isDefault = true;
                    }

                    choices.add(choice);
                }

                bundleOption.choices = choices;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundleOption;
    }

    /**
     * Parses one bundle choice. Every key except is_default is required, and fields are filled in
     * order until one is missing. The integer flags become booleans only when they equal 1.
     */
    private JCChoice parseChoice(JSONObject choiceOptionObject) {
        JCChoice choice = new JCChoice();
        try {
            choice.choiceId = choiceOptionObject.getInt("selection_id");
            choice.optionId = choiceOptionObject.getInt("option_id");
            choice.productId = choiceOptionObject.getInt("product_id");
            choice.typeId = choiceOptionObject.getString("type_id");
            choice.type = JCProduct.getProductType(choice.typeId);
            choice.name = choiceOptionObject.getString("name");
            choice.sku = choiceOptionObject.getString("sku");
            choice.position = choiceOptionObject.getInt("position");

            if (choiceOptionObject.has("is_default")) {
                choice.isDefault = choiceOptionObject.getInt("is_default") == 1;
            }

            choice.isQuantity = choiceOptionObject.getInt("selection_can_change_qty") == 1;
            // selection_qty may carry decimals and is cut to an int. Example: "2.0000" gives 2.
            choice.defaultQuantity = (int) choiceOptionObject.getDouble("selection_qty");
            choice.status = choiceOptionObject.getInt("status") == 1;
            choice.isInStock = choiceOptionObject.getInt("is_in_stock") == 1;
            choice.isSalable = choiceOptionObject.getInt("is_salable") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return choice;
    }

    /**
     * Parses one layered filter. "price" is collapsed into a single range option, and
     * "multiselect" or "select" give one option per entry. Any other filter_type leaves
     * filter_options unset. The match is case-sensitive.
     */
    private JCFilter parseFilter (JSONObject filterObject) {
        JCFilter filter = new JCFilter();

        try {
            filter.attribute_label = filterObject.getString("attribute_label");
            filter.filter_type = filterObject.getString("filter_type");
            filter.option_set_id = filterObject.getString("option_set_id");

            if (filter.filter_type.equals("price") ) {
                filter.filter_options = parseFilterOptionPrice(filterObject.getJSONArray("filter_options"), filter_Type.price);
            } else if (filter.filter_type.equals("multiselect") || filter.filter_type.equals("select")) {
                filter.filter_options = parseFilterOption(filterObject.getJSONArray("filter_options"), filter_Type.multiSelect);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  filter;
    }

    /**
     * Collapses all price ranges into one option, with the lowest from and the highest to. from
     * starts at 100 and to starts at 0. Example: {from:0,to:50,count:3} and
     * {from:50,to:200,count:2} give from 0, to 200. If every from exceeds 100, such as 150, from
     * stays 100. An empty array gives from 100 and to 0. The type argument is not read.
     */
    private ArrayList<JCFilterOption> parseFilterOptionPrice (JSONArray filterOptionArray, filter_Type type) {
        ArrayList<JCFilterOption> list = new ArrayList<>();
        JCFilterOption filterOption = new JCFilterOption();
        int from = 100;
        int to = 0;

        for (int i = 0; i < filterOptionArray.length(); i++) {
            try {
                JSONObject optionObject = (JSONObject)filterOptionArray.get(i);

                if (optionObject.getInt("from") < from) {
                    from = optionObject.getInt("from");
                }

                if (optionObject.getInt("to") > to) {
                    to = optionObject.getInt("to");
                }

                // Overwritten on every pass, so the option ends up with the count of the last
                // entry that parsed.
                filterOption.count = optionObject.getString("count");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        filterOption.from = from;
        filterOption.to = to;
        list.add(filterOption);

        return list;
    }

    /**
     * Builds one option per entry, reading from/to or option_title/option_id according to type.
     * The list always gets one element per array index. If reading entry i fails before the option
     * is created, null is added at that index; a later failure adds a partly filled option.
     */
    private ArrayList<JCFilterOption> parseFilterOption (JSONArray filterOptionArray, filter_Type type) {
        ArrayList<JCFilterOption> list = new ArrayList<>();

        for (int i = 0; i < filterOptionArray.length(); i++) {
            JCFilterOption filterOption = null;

            try {
                JSONObject optionObject = (JSONObject)filterOptionArray.get(i);
                filterOption =  new JCFilterOption();

                if (type == filter_Type.price) {
                    filterOption.from = optionObject.getInt("from");
                    filterOption.to = optionObject.getInt("to");
                } else if (type == filter_Type.multiSelect) {
                    filterOption.option_title = optionObject.getString("option_title");
                    filterOption.option_id = optionObject.getString("option_id");
                }

                filterOption.count = optionObject.getString("count");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            list.add(filterOption);

        }

        return list;
    }

    /**
     * Callbacks for the request methods. didGetProducts serves all three list methods, on success
     * with a null error and on a server error with null lists and the body text.
     * didFailedToConnect covers errors without a response and every detail error.
     * didGetProductDetail is called here only with a null error.
     */
    public interface JCProductManagerListener {
        void didGetProducts(ArrayList<JCProduct> products, int productCount, ArrayList<JCFilter> filter, Error error);
        void didFailedToConnect(Error error);
        void didGetProductDetail(JCProduct product, Error error);
    }
}
