/*
 * Process-wide holder of one Volley request queue, plus factories that build the JC request types
 * and an OAuth signer for Authorization headers. Callers get the shared instance and call init
 * with a Context to create the queue. They then build a request with one of the request methods,
 * optionally add headers to it, and hand it to startRequest; the builders never enqueue anything
 * themselves. Until init has run, startRequest refuses requests and returns false. releaseInstance
 * cancels and stops the queue and discards the instance, so init must run again afterwards.
 */
package com.rendavio.jancartapi.Manager;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.opensource.oauth.signpost.OAuthConsumer;
import com.opensource.oauth.signpost.basic.DefaultOAuthConsumer;
import com.opensource.oauth.signpost.exception.OAuthCommunicationException;
import com.opensource.oauth.signpost.exception.OAuthExpectationFailedException;
import com.opensource.oauth.signpost.exception.OAuthMessageSignerException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JCNetworkManager {

    private final static int REQUEST_TIME_OUT = 1000 * 10;
    private final static int MAX_RETRIES = 3;
    private RequestQueue requestQueue;

    private static JCNetworkManager instance = null;

    /**
     * Lazily creates the single instance; synchronizing on the class makes concurrent first calls
     * share one object.
     */
    public static synchronized JCNetworkManager getInstance() {
        if (instance == null) {
            instance = new JCNetworkManager();
        }
        return instance;
    }

    /**
     * Cancels everything still queued and stops the queue's threads before dropping the instance;
     * the next getInstance starts with no queue until init is called again.
     */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.reset();
            if (instance.requestQueue != null) {
                instance.requestQueue.stop();
            }
            instance = null;
        }
    }

    /**
     * Only the first call creates the queue; later calls keep the existing one, even when they
     * pass another Context.
     */
    public void init(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
    }

    public void reset() {
        if (requestQueue != null) {
            // The filter accepts every request, so all pending requests are cancelled while the
            // queue itself stays usable.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {

                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public synchronized boolean startRequest(Request<?> request) {
        if (null != requestQueue) {
            // Sets the default timeout with zero retries. The JC request classes override
            // setRetryPolicy and replace this with 10 000 ms and one retry.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
            return true;
        }
        return false;
    }

    /**
     * Returns an unqueued request, or null for DELETE and for any method not listed. GET moves
     * params into the query string, while POST and PUT pass them to the request itself.
     */
    public synchronized JCStringRequest requestString(int method, String url, HashMap<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JCStringRequest request = null;

        switch (method) {
            case Request.Method.GET:
                request = new JCStringRequest(method, getUrlWithQueryString(url, params), null, listener, errorListener);
                break;
            case Request.Method.POST:
            case Request.Method.PUT:
                request = new JCStringRequest(method, url, params, listener, errorListener);
                break;
            case Request.Method.DELETE:
                break;
        }

        return request;
    }

    /**
     * GET encodes params in the URL. POST, PUT and DELETE send them as a JSON object body, and a
     * null or empty map sends no body. Any other method returns null.
     */
    public synchronized JCJsonObjectRequest requestObjectByParam(int method, String url, HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JCJsonObjectRequest request = null;

        switch (method) {
            case Request.Method.GET:
                request = new JCJsonObjectRequest(method, getUrlWithQueryString(url, params), null, listener, errorListener);
                break;
            case Request.Method.POST:
            case Request.Method.PUT:
            case Request.Method.DELETE:
                request = new JCJsonObjectRequest(method, url, (params != null && params.size() > 0) ? new JSONObject(params) : null, listener, errorListener);
                break;
        }

        return request;
    }

    /**
     * For GET the jsonObject is dropped and no body is sent; POST, PUT and DELETE send it as the
     * body. Unlike requestObjectByParam, the URL is used as given, with no space escaping.
     */
    public synchronized JCJsonObjectRequest requestObjectByObject(int method, String url, JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JCJsonObjectRequest request = null;

        switch (method) {
            case Request.Method.GET:
                request = new JCJsonObjectRequest(method, url, null, listener, errorListener);
                break;
            case Request.Method.POST:
                request = new JCJsonObjectRequest(method, url, jsonObject, listener, errorListener);
                break;
            case Request.Method.PUT:
            case Request.Method.DELETE:
                request = new JCJsonObjectRequest(method, url, jsonObject, listener, errorListener);
                break;
        }

        return request;
    }

    /**
     * Uses the same method mapping as requestObjectByParam, but the reply is parsed as a
     * JSONArray. For example, GET with {id=5} requests url?id=5.
     */
    public synchronized JCJsonArrayRequest requestArray(int method, String url, HashMap<String, String> params, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        JCJsonArrayRequest request = null;

        switch (method) {
            case Request.Method.GET:
                request = new JCJsonArrayRequest(method, getUrlWithQueryString(url, params), null, listener, errorListener);
                break;
            case Request.Method.POST:
            case Request.Method.PUT:
            case Request.Method.DELETE:
                request = new JCJsonArrayRequest(method, url, (params != null && params.size() > 0) ? new JSONObject(params) : null, listener, errorListener);
                break;
        }

        return request;
    }

    /**
     * Only spaces in the base URL are escaped; keys and values are URL-encoded and appended in
     * HashMap order. Example: "a b" with {q=x y} gives "a%20b?q=x%20y".
     */
    private String getUrlWithQueryString(String url, HashMap<String, String> params) {
        String resultUrl = url.replace(" ", "%20");
        if (params != null && params.size() > 0) {
            int index = 0;
            Iterator<String> iter = params.keySet().iterator();

            while (iter.hasNext()) {
                String key = iter.next();
                String value = params.get(key);

                // The first pair opens the query with '?', and every later pair joins with '&'.
                if (index == 0) {
                    resultUrl += "?" + Uri.encode(key) + "=" + Uri.encode(value);
                } else {
                    resultUrl += "&" + Uri.encode(key) + "=" + Uri.encode(value);
                }
                index++;
            }
        }
        return resultUrl;
    }


    /**
     * Returns null when JCAuthorizationManager reports no valid OAuth state. Otherwise it signs
     * with the consumer key and secret from the JCAPIHelper config and the stored access token and
     * token secret.
     */
    public String getOAuthorizationHeader(int method, String url) {
        if (!JCAuthorizationManager.getInstance().isValidOAuth()) {
            return null;
        }
        return oAuthorizationHeader(method, url, JCAPIHelper.getInstance().getConfig("CONSUMER_KEY"), JCAPIHelper.getInstance().getConfig("CONSUMER_SECRET"), JCAuthorizationManager.getInstance().getOAuth().accessToken, JCAuthorizationManager.getInstance().getOAuth().accessTokenSecret);
    }

    /**
     * Signing works on an HTTP request object, so a HttpURLConnection for the URL is opened
     * (opening does not connect) and its method is set to match the Volley constant. The
     * connection is used only to read back the Authorization header that signing adds.
     */
    private String oAuthorizationHeader(int method, String urlString, String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
        OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
        consumer.setTokenWithSecret(accessToken, accessTokenSecret);

        try {
            URL url = new URL(urlString);
            HttpURLConnection request = (HttpURLConnection) url.openConnection();

            // An unmatched method leaves the connection's default, GET, so the signature is then
            // computed for GET.
            switch (method) {
                case Request.Method.GET:
                    request.setRequestMethod("GET");
                    break;
                case Request.Method.POST:
                    request.setRequestMethod("POST");
                    break;
                case Request.Method.PUT:
                    request.setRequestMethod("PUT");
                    break;
                case Request.Method.DELETE:
                    request.setRequestMethod("DELETE");
                    break;
            }
            return consumer.sign(request).getHeader("Authorization");

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        }
        // Any failure, from a malformed URL to a signing error, is printed and yields null. That
        // is the same result as having no valid OAuth state, so callers cannot tell the two apart.
        return null;
    }


}
