package com.rendavio.jancartapi.Manager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Same header, retry and caching rules as the JSON requests, for plain-text responses. For POST
 * and PUT the params go out as a form body (application/x-www-form-urlencoded); GET carries them
 * in the URL and passes null here.
 */
public class JCStringRequest extends StringRequest {

    private HashMap<String, String> headers = new HashMap<String, String>();
    private HashMap<String, String> params;

    public JCStringRequest(int method, String url, HashMap<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        this.params = params;

        // Every request carries the header "rendavio: 1" unless addHeader overwrites it.
        headers.put("rendavio", "1");

        // Responses are never read from or stored in Volley's cache, so each call reaches the
        // server.
        this.setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // This returns the live map, so headers added before the request is sent are included.
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        if (params == null) {
            // Null params give the request no body.
            return null;
        }
        // A null value (e.g. "store" before a store is chosen) is left out of the form body, as
        // the form encoder cannot write it.
        HashMap<String, String> body = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                body.put(entry.getKey(), entry.getValue());
            }
        }
        return body;
    }

    @Override
    public void setRetryPolicy(RetryPolicy retryPolicy) {
        // Any policy passed in is replaced by a 10000 ms timeout with one retry.
        super.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void addHeader(String key, String value) {
        // Null keys or values are skipped; duplicates overwrite.
        if (key != null && value != null) headers.put(key, value);
    }
}
