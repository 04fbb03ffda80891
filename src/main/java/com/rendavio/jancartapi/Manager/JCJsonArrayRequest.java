/*
 * Volley request that sends an optional JSON object body and delivers the reply to the listener as
 * a JSONArray. The constructor seeds a per-request header map and turns off caching. getHeaders
 * hands that same map to Volley, so headers added through addHeader before the request is sent go
 * out with it. setRetryPolicy fixes the retry settings whatever policy the caller supplies, and
 * parseNetworkResponse turns an empty body into an array holding the response headers instead of
 * failing.
 */
package com.rendavio.jancartapi.Manager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header map is shared by all calls to getHeaders; the "rendavio" entry is always present and
 * addHeader can overwrite it.
 */
public class JCJsonArrayRequest extends JsonRequest<JSONArray> {
	
	private HashMap<String,String> headers = new HashMap<String,String>();
	
	public JCJsonArrayRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		// A null jsonRequest means no request body; otherwise the object's string form becomes the
		// body.
		super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);

		headers.put("rendavio", "1");
		
		// With caching off, responses are neither served from nor stored in Volley's cache.
		this.setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}
	
    @Override
    public String getBodyContentType() {
    	// Null replaces the JSON content type the superclass would otherwise report.
    	return null;
    }

	@Override
	public void setRetryPolicy(RetryPolicy retryPolicy) {
		// The argument is ignored: every call installs a 10 000 ms timeout with one retry, and
		// this includes the policy that JCNetworkManager.startRequest sets.
		super.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}
	
	public void addHeader(String key, String value){
    	if(key != null && value != null) headers.put(key, value);
    }

	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		Response<JSONArray> parsed;
		
        try {
            // Decodes using the charset from the response headers; an unsupported charset name
            // ends in the UnsupportedEncodingException branch.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            
            // A zero-length body gives a one-element array of the form [ {header name: value, ...}
            // ] rather than a parse error.
            if(jsonString == null || jsonString.length() <= 0){
            	// empty body: wrap the response headers instead
            	ArrayList<JSONObject> headerArray = new ArrayList<JSONObject>();
	            headerArray.add(new JSONObject(response.headers));
            	parsed = Response.success(new JSONArray(headerArray),HttpHeaderParser.parseCacheHeaders(response));
            }else{
            	parsed = Response.success(new JSONArray(jsonString),HttpHeaderParser.parseCacheHeaders(response));
            }
            
        } catch (UnsupportedEncodingException e) {
        	parsed = Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Non-empty text that is not a JSON array, such as an object body {...}, ends here and
            // reaches the error listener as a ParseError.
            parsed = Response.error(new ParseError(je));
        }

		return parsed;
	}
	
}
