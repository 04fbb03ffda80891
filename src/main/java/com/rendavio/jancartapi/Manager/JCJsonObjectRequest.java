/*
 * Volley request for JSON-object replies, set up the same way as the array variant. The
 * constructor seeds a header map that getHeaders returns, caching is off, and a fixed retry policy
 * ignores the caller's. parseNetworkResponse trims the decoded body and, when too little text
 * remains, delivers the response headers as the result object instead of parsing.
 */
package com.rendavio.jancartapi.Manager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JCJsonObjectRequest extends JsonObjectRequest {
	
	private HashMap<String,String> headers = new HashMap<String,String>();
	
	public JCJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The superclass serializes jsonRequest as the body; a null object sends no body.
		super(method, url, jsonRequest, listener, errorListener);

		headers.put("rendavio", "1");
		
		this.setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}
	
    @Override
    public String getBodyContentType() {
    	return null;
    }

	@Override
	public void setRetryPolicy(RetryPolicy retryPolicy) {
		// Whatever policy is passed in, including startRequest's zero-retry one, the result is a
		// 10 000 ms timeout with one retry.
		super.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}
	
	public void addHeader(String key, String value){
    	if(key != null && value != null) headers.put(key, value);
    }

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> parsed;
		
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Trimming first means a body of only whitespace counts as empty.
            jsonString = jsonString.trim();
            
            // The threshold is one character, so a trimmed body such as "1" also gets the header
            // object without a parse attempt. Two characters such as "{}" are parsed.
            if(jsonString == null || jsonString.length() <= 1){
            	// no usable body: return the response headers as the object
            	parsed = Response.success(new JSONObject(response.headers),HttpHeaderParser.parseCacheHeaders(response));
            }else{
            	parsed = Response.success(new JSONObject(jsonString),HttpHeaderParser.parseCacheHeaders(response));
            }
            
        } catch (UnsupportedEncodingException e) {
        	parsed = Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Bodies of two or more characters that are not a JSON object, such as a top-level
            // array, end here as a ParseError.
            parsed = Response.error(new ParseError(je));
        }

		return parsed;
	}
	

	
}
