/*
 * Describes one add-to-cart request: product, quantity, and the chosen custom options,
 * configurable attributes and bundle selections. These choices are kept in Android sparse maps
 * keyed by id. cloneBuyRequest copies a request, and isIdentical compares two requests through the
 * sameEntries helpers. getJsonObject flattens the request into a JSON body and writes map keys and
 * int values as strings.
 */
package com.rendavio.jancartapi.Model;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCBuyRequest {
    /**
     * Zero means unset; only a positive value is written to JSON.
     */
    public int originalItemId = 0;
    public int itemId;
    public int productId;
    public int qty;
    public SparseIntArray options;              // option_id => value
    public SparseIntArray superAttributes;      // attribute_id => value
    public SparseArray<Set<Integer>> bundleOptions;       // option_id => [selection_id1, selection_id2]
    public SparseIntArray bundleOptionQties;    // selection_id => qty
    public int wishlistItemId;

    /**
     * Copies the scalar fields and clones each non-null map. itemId and wishlistItemId are not
     * copied and stay 0. SparseArray.clone is shallow, so the Set values in bundleOptions are
     * shared with the source, and changing a selection set affects both requests.
     */
    public static JCBuyRequest cloneBuyRequest(JCBuyRequest buyRequest) {
        JCBuyRequest newBuyRequest = new JCBuyRequest();

        newBuyRequest.originalItemId = buyRequest.originalItemId;
        newBuyRequest.productId = buyRequest.productId;
        newBuyRequest.qty = buyRequest.qty;
        if (buyRequest.options != null) {
            newBuyRequest.options = buyRequest.options.clone();
        }
        if (buyRequest.superAttributes != null) {
            newBuyRequest.superAttributes = buyRequest.superAttributes.clone();
        }
        if (buyRequest.bundleOptions != null) {
            newBuyRequest.bundleOptions = buyRequest.bundleOptions.clone();
        }
        if (buyRequest.bundleOptionQties != null) {
            newBuyRequest.bundleOptionQties = buyRequest.bundleOptionQties.clone();
        }

        return newBuyRequest;
    }

    /**
     * itemId and wishlistItemId are ignored. The maps are compared by their entries; a map that is
     * null on one side and set on the other never matches.
     */
    public boolean isIdentical(JCBuyRequest buyRequestB) {
        return originalItemId  == buyRequestB.originalItemId &&
                productId == buyRequestB.productId &&
                qty == buyRequestB.qty &&
                ((options == null && buyRequestB.options == null) || (options != null && sameEntries(options, buyRequestB.options))) &&
                ((superAttributes == null && buyRequestB.superAttributes == null) || (superAttributes != null && sameEntries(superAttributes, buyRequestB.superAttributes))) &&
                ((bundleOptions == null && buyRequestB.bundleOptions == null) || (bundleOptions != null && sameEntries(bundleOptions, buyRequestB.bundleOptions))) &&
                ((bundleOptionQties == null && buyRequestB.bundleOptionQties == null) || (bundleOptionQties != null && sameEntries(bundleOptionQties, buyRequestB.bundleOptionQties)))
                ;
    }

    /**
     * Sparse maps keep their keys sorted, so equal maps have the same key at each index and a
     * position-by-position walk is enough. A null b or a different size fails at once.
     */
    private static boolean sameEntries(SparseIntArray a, SparseIntArray b) {
        if (b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.keyAt(i) != b.keyAt(i) || a.valueAt(i) != b.valueAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks both maps in the same order and uses Set.equals on the values, so the order of
     * selection ids inside a set does not matter.
     */
    private static boolean sameEntries(SparseArray<Set<Integer>> a, SparseArray<Set<Integer>> b) {
        if (b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.keyAt(i) != b.keyAt(i) || !a.valueAt(i).equals(b.valueAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes product only when it is non-zero, and always writes qty. item_id is first taken from
     * wishlistItemId; when itemId is positive, the later put replaces it.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            // product
            if (productId != 0) {
                jsonObject.put("product", productId);
            }

            // item_id
            if (wishlistItemId != 0) {
                jsonObject.put("item_id", wishlistItemId);
            }

            // qty
            jsonObject.put("qty", qty);

            // item_id
            if (itemId > 0) {
                jsonObject.put("item_id", itemId);
            }

            // original_item_id
            if (originalItemId > 0) {
                jsonObject.put("original_item_id", originalItemId);
            }

            // options
            if (options != null && options.size() > 0) {
                JSONObject jsonOptions = new JSONObject();

                for (int i = 0; i < options.size(); i += 1) {
                    int key = options.keyAt(i);
                    // Looking up the key just read at index i returns valueAt(i). Keys and values
                    // are sent as strings, so 7→3 becomes "7":"3".
                    int value = options.get(key);
                    jsonOptions.put(String.valueOf(key), String.valueOf(value));
                }

                jsonObject.put("options", jsonOptions);
            }

            // super_attribute
            if (superAttributes != null && superAttributes.size() > 0) {
                JSONObject jsonSuperAttributes = new JSONObject();

                for (int i = 0; i < superAttributes.size(); i += 1) {
                    int key = superAttributes.keyAt(i);
                    int value = superAttributes.get(key);
                    jsonSuperAttributes.put(String.valueOf(key), String.valueOf(value));
                }

                jsonObject.put("super_attribute", jsonSuperAttributes);
            }

            // bundleOptions, bundleOptionQties
            if (bundleOptions != null && bundleOptions.size() > 0 &&
                    bundleOptionQties != null && bundleOptionQties.size() > 0) {

                // Bundle data is sent only when both maps are non-empty. If there are selections
                // but no quantities, neither key appears.
                JSONObject jsonBundleOptions = new JSONObject();
                JSONObject jsonBundleOptionQties = new JSONObject();

                for (int i = 0; i < bundleOptions.size(); i += 1) {
                    int key = bundleOptions.keyAt(i);
                    Set<Integer> values = bundleOptions.get(key);
                    // Each option id maps to a JSON array of its selection ids in set iteration
                    // order, so 2→{5,6} becomes "2":[5,6].
                    jsonBundleOptions.put(String.valueOf(key), new JSONArray(values));
                }

                for (int i = 0; i < bundleOptionQties.size(); i += 1) {
                    int key = bundleOptionQties.keyAt(i);
                    int value = bundleOptionQties.get(key);
                    jsonBundleOptionQties.put(String.valueOf(key), String.valueOf(value));
                }

                jsonObject.put("bundle_option", jsonBundleOptions);
                jsonObject.put("bundle_option_qty", jsonBundleOptionQties);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
