/*
 * Runs the customer account calls against the shop API (password reset, sign-in, sign-up, sign-out
 * and session verification), each building its address from JCAPIHelper settings and sending it
 * through JCNetworkManager. Sign-in and sign-up first encrypt the password on a background
 * AsyncTask with one entry of encrypyKey, send that entry's index as s, and issue the request from
 * onPostExecute. A successful sign-in stores the customer id, token and secret in the shared oAuth
 * field; signOut and verify only send a request while isValidOAuth holds, and both can clear it.
 * Results come back through JCAuthorizationManagerListener, with didFailedToConnect used when no
 * HTTP response arrived.
 */
package com.rendavio.jancartapi.Manager;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCGroupOption;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/*
authorization apis.
forgetPassword
signIn
signUp
signOut
verify
 */
public class JCAuthorizationManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "JCAuthorizationManager";
    /**
     * Key table whose chosen index travels with each encrypted password as s; sign-in and sign-up
     * draw the index with nextInt(length - 1), which for these ten entries gives 0 to 8.
     */
    public final static String[] encrypyKey = {"ENCRYPT_KEY_PLACEHOLDER_0", "ENCRYPT_KEY_PLACEHOLDER_1", "ENCRYPT_KEY_PLACEHOLDER_2", "ENCRYPT_KEY_PLACEHOLDER_3", "ENCRYPT_KEY_PLACEHOLDER_4", "ENCRYPT_KEY_PLACEHOLDER_5", "ENCRYPT_KEY_PLACEHOLDER_6", "ENCRYPT_KEY_PLACEHOLDER_7", "ENCRYPT_KEY_PLACEHOLDER_8", "ENCRYPT_KEY_PLACEHOLDER_9"};
    private static JCAuthorizationManager instance;
    /**
     * Current session credentials shared by every caller of the singleton; null means signed out,
     * and isValidOAuth decides whether its contents count as a session.
     */
    private JCOAuth oAuth = null;

    public static synchronized JCAuthorizationManager getInstance() {
        if (instance == null) {
            instance = new JCAuthorizationManager();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    /**
     * Sends a PUT with a JSON body holding only the email to the API_CUSTOMER_INFO path formatted
     * with 1, without an authorization header; any success response reports
     * didForgetPassword(null) regardless of its content.
     */
    public void forgetPassword(final String email, final JCAuthorizationManagerListener listener) {
        String requestAddress = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_CUSTOMER_INFO"), 1));

        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(Request.Method.PUT, requestAddress, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject resultObject) {
                if (listener != null) {
                    listener.didForgetPassword(null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // An HTTP error with a body goes to didForgetPassword with that body as the
                // message, while a null error or missing response means the server was never
                // reached and goes to didFailedToConnect; the other calls repeat this split.
                Error e = null;
                if (error != null) {
                    if (error.networkResponse != null) {
                        // new String decodes the error bytes with the platform default charset,
                        // which is UTF-8 on Android.
                        String errorStr = new String(error.networkResponse.data);
                        Log.v(TAG, errorStr);
                        if (listener != null) {
                            e = new Error(errorStr);
                            listener.didForgetPassword(e);
                        }
                    } else {
                        if (listener != null) {
                            e = new Error();
                            listener.didFailedToConnect(e);
                        }
                    }
                } else {
                    if (listener != null) {
                        e = new Error();
                        listener.didFailedToConnect(e);
                    }
                }
            }
        });
        request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        request.addHeader("Content-Type", "application/json");
        JCNetworkManager.getInstance().startRequest(request);

    }


    /**
     * Reuses the full sign-in flow with a fixed password, so the outcome arrives through didSignIn
     * or didFailedToConnect, and a success would also store a session in oAuth.
     */
    public void checkUserNameIfRegistered(final String username, final JCAuthorizationManagerListener listener) {

        signIn(username, "hgvdfsuguhguhaa", listener);

    }

    /**
     * Posts form fields to API_SIGN_IN and expects encryptPassword and keyIndex to already match,
     * that is, encryptPassword came from encrypt with encrypyKey[keyIndex]; callers normally reach
     * it through the three-argument signIn.
     */
    public void signIn(final String username, final String encryptPassword, final String keyIndex, final JCAuthorizationManagerListener listener) {
        String requestAddress = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_SIGN_IN"));

        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("consumer_key", JCAPIHelper.getInstance().getConfig("CONSUMER_KEY"));
        params.put("consumer_secret", JCAPIHelper.getInstance().getConfig("CONSUMER_SECRET"));
        params.put("password", encryptPassword);
        params.put("s", keyIndex);
        params.put("store", JCAccountHelper.storeId);

        JCStringRequest request = JCNetworkManager.getInstance().requestString(
                Request.Method.POST, requestAddress, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resultString) {
                        try {
                            JSONObject resultObject = new JSONObject(resultString);
                            JSONObject contentObject = resultObject.getJSONObject("content");
                            // Expects a reply shaped as content.customer_id, oauth_token and
                            // oauth_secret, with customer_id read as a string and parsed to int; a
                            // JSONException skips setOAuth, so oAuth keeps whatever it held
                            // before.
                            setOAuth(Integer.parseInt(contentObject.getString("customer_id")), contentObject.getString("oauth_token"), contentObject.getString("oauth_secret"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Success is judged by isValidOAuth rather than by the HTTP status, so a
                        // success reply with customer_id 0 or an empty token is reported as a
                        // failed sign-in with a bare Error.
                        if (isValidOAuth()) {
                            if (listener != null) {
                                listener.didSignIn(null);
                            }
                        } else {
                            if (listener != null) {
                                Error e = new Error();
                                listener.didSignIn(e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Error e = null;
                        if (error != null) {
                            if (error.networkResponse != null) {
                                String errorStr = new String(error.networkResponse.data);
                                Log.v(TAG, errorStr);
                                if (listener != null) {
                                    e = new Error(errorStr);
                                    listener.didSignIn(e);
                                }
                            } else {
                                if (listener != null) {
                                    e = new Error();
                                    listener.didFailedToConnect(e);
                                }
                            }
                        } else {
                            if (listener != null) {
                                e = new Error();
                                listener.didFailedToConnect(e);
                            }
                        }
                    }
                }
        );
        request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
        JCNetworkManager.getInstance().startRequest(request);
    }

    /**
     * Encrypts on a background thread and sends from onPostExecute, which AsyncTask runs on the
     * main thread, so the request is queued from the UI thread. execute takes no arguments because
     * the inputs come from the captured final parameters.
     */
    public void signIn(final String username, final String password, final JCAuthorizationManagerListener listener) {
        AsyncTask<String, Void, HashMap<String, String>> task = new AsyncTask<String, Void, HashMap<String, String>>() {

            @Override
            protected HashMap<String, String> doInBackground(String... args) {
                Random random = new Random();
                // Example: if nextInt returns 3, the password is encrypted with encrypyKey[3] and
                // s is sent as "3", keeping key and index paired.
                int number = random.nextInt(JCAuthorizationManager.encrypyKey.length - 1);

                HashMap<String, String> params = new HashMap<>();
                String encryptPassword = encrypt(password, JCAuthorizationManager.encrypyKey[number]);
                params.put("password", encryptPassword);
                params.put("s", String.valueOf(number));

                return params;
            }

            @Override
            protected void onPostExecute(HashMap<String, String> params) {
                // encrypt returns null on a CryptorException, in which case the password passed on
                // here is null.
                signIn(username, params.get("password"), params.get("s"), listener);
            }
        };
        task.execute();
    }


    // Hook for subclasses to add extra fields to the sign-up payload.
    protected JSONObject addmoreDataForCustomerObject(JSONObject customerObject) {
        // Called inside signUp's background task after the base fields are set, and its return
        // value replaces the payload, so an override runs off the main thread and may return the
        // same object or a new one.
        return customerObject;
    }

    /**
     * Builds the customer JSON in the background, then POSTs it as a JSON body to API_CUSTOMER
     * without an authorization header; unlike signIn it never sets oAuth.
     */
    public void signUp(final String email, final String password, final String firstName, final String lastName, final JCAuthorizationManagerListener listener) {
        AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(String... params) {
                Random random = new Random();
                int number = random.nextInt(JCAuthorizationManager.encrypyKey.length - 1);

                JSONObject customerObject = new JSONObject();
                try {
                    customerObject.put("email", email);
                    String encryptPassword = encrypt(password, JCAuthorizationManager.encrypyKey[number]);
                    customerObject.put("password", encryptPassword);
                    customerObject.put("firstname", firstName);
                    customerObject.put("lastname", lastName);
                    customerObject.put("s", String.valueOf(number));
                    // website_id is fixed at 1 and group_id comes from
                    // JCGroupOption.group_general, and both are put before the subclass hook, so
                    // an override can replace them.
                    customerObject.put("website_id", 1);
                    customerObject.put("group_id", JCGroupOption.group_general);
                    customerObject = addmoreDataForCustomerObject(customerObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return customerObject;
            }

            @Override
            protected void onPostExecute(JSONObject object) {
                String requestAddress = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), JCAPIHelper.getInstance().getConfig("API_CUSTOMER"));

                JCJsonObjectRequest request = JCNetworkManager.getInstance().requestObjectByObject(
                        Request.Method.POST, requestAddress, object,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject resultObject) {
                                try {
                                    // Success requires a non-empty Location field whose last path
                                    // segment parses as an integer. For example ".../customers/42"
                                    // splits on / and "42" passes, while a missing or empty
                                    // Location reports didSignUp with a bare Error.
                                    if (resultObject.has("Location") && resultObject.getString("Location").length() > 0) {
                                        String[] results = resultObject.getString("Location").split("/");
                                        Integer.parseInt(results[results.length - 1]);
                                        if (listener != null) {
                                            listener.didSignUp(null);
                                        }
                                    } else {
                                        if (listener != null) {
                                            Error e = new Error();
                                            listener.didSignUp(e);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A JSONException here is only logged, so the listener
                                    // receives no callback at all for that reply.
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Error e = null;
                                if (error != null) {
                                    if (error.networkResponse != null) {
                                        String errorStr = new String(error.networkResponse.data);
                                        Log.v(TAG, errorStr);
                                        if (listener != null) {
                                            e = new Error(errorStr);
                                            listener.didSignUp(e);
                                        }
                                    } else {
                                        if (listener != null) {
                                            e = new Error();
                                            listener.didFailedToConnect(e);
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        e = new Error();
                                        listener.didFailedToConnect(e);
                                    }
                                }
                            }
                        });
                request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
                request.addHeader("Content-Type", "application/json");
                JCNetworkManager.getInstance().startRequest(request);
            }
        };

        task.execute();
    }

    /**
     * Returns the queued request, or null when no valid session exists, in which case
     * didSignOut(null) is called at once without contacting the server.
     */
    public JCStringRequest signOut(final JCAuthorizationManagerListener listener) {
        JCStringRequest request = null;

        if (!isValidOAuth()) {
            if (listener != null) {
                listener.didSignOut(null);
            }
        } else {
            // API_SIGN_OUT goes through String.format with no arguments, so the template may
            // contain no format specifiers other than %% or %n, or formatting throws.
            String requestAddress = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_SIGN_OUT")));

            HashMap<String, String> params = new HashMap<>();
            // Only the access token is sent, as a form field; no Authorization header is added for
            // this call.
            params.put("access_token", oAuth.accessToken);

            request = JCNetworkManager.getInstance().requestString(
                    Request.Method.POST, requestAddress, params,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String resultString) {
                            // The session is cleared and the guest cart id reset to -1 only after
                            // a success response; on any error oAuth stays as it was, so the user
                            // remains signed in locally.
                            clearOAuth();
                            JCCartManager.getInstance().setGuestCartId(-1);

                            if (listener != null) {
                                listener.didSignOut(null);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Error e = null;
                            if (error != null) {
                                if (error.networkResponse != null) {
                                    String errorStr = new String(error.networkResponse.data);
                                    if (listener != null) {
                                        e = new Error(errorStr);
                                        listener.didSignOut(e);
                                    }
                                } else {
                                    if (listener != null) {
                                        e = new Error();
                                        listener.didFailedToConnect(e);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    e = new Error();
                                    listener.didFailedToConnect(e);
                                }
                            }
                        }
                    }
            );
            request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
            JCNetworkManager.getInstance().startRequest(request);
        }
        return request;
    }

    /**
     * Checks the stored session with a signed GET to API_VERIFY formatted with the customer id,
     * returning the request, or null when there is no valid session to check.
     */
    public JCJsonObjectRequest verify(final JCAuthorizationManagerListener listener) {
        JCJsonObjectRequest request = null;
        if (!isValidOAuth()) {
            if (listener != null) {
                listener.didVerify(false, null);
            }
        } else {
            String requestAddress = String.format("%s%s", JCAPIHelper.getInstance().getConfig("API_DOMAIN"), String.format(JCAPIHelper.getInstance().getConfig("API_VERIFY"), oAuth.customerId));

            request = JCNetworkManager.getInstance().requestObjectByParam(
                    Request.Method.GET, requestAddress, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject resultObject) {
                            try{
                                // Only a message field equal to the string "success" counts; any
                                // other reply, including null, clears oAuth and reports
                                // didVerify(false) with an Error.
                                if (resultObject != null && resultObject.has("message") && resultObject.get("message").equals("success")) {
                                    if (listener != null) {
                                        listener.didVerify(true, null);
                                    }
                                }
                                else {
                                    clearOAuth();
                                    if (listener != null) {
                                        Error e = new Error();
                                        listener.didVerify(false, e);
                                    }
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                                clearOAuth();
                                if (listener != null) {
                                    Error error = new Error();
                                    listener.didVerify(false, error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Error e = null;
                            if (error != null) {
                                if (error.networkResponse != null) {
                                    // Every error path clears oAuth, including connection failures
                                    // with no response, so a verify that cannot reach the server
                                    // also ends the local session.
                                    clearOAuth();
                                    String errorStr = new String(error.networkResponse.data);
                                    Log.v(TAG, errorStr);
                                    if (listener != null) {
                                        e = new Error(errorStr);
                                        listener.didVerify(false, e);
                                    }
                                } else {
                                    clearOAuth();
                                    if (listener != null) {
                                        e = new Error();
                                        listener.didFailedToConnect(e);
                                    }
                                }
                            } else {
                                clearOAuth();
                                if (listener != null) {
                                    e = new Error();
                                    listener.didFailedToConnect(e);
                                }
                            }
                        }
                    }
            );
            request.addHeader("Accept", JCAPIHelper.getInstance().getConfig("ACCEPT_HEADER"));
            request.addHeader("Content-Type", "application/json");
            // The signature is computed for the same GET method and address the request uses, so
            // the two must change together; the header is added before startRequest queues the
            // request.
            request.addHeader("Authorization", JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, requestAddress));
            JCNetworkManager.getInstance().startRequest(request);
        }
        return request;
    }


    /**
     * A session counts only when oAuth exists, customerId is above 0, and both token and secret
     * are non-null and non-empty; signIn, signOut and verify all branch on this.
     */
    public boolean isValidOAuth() {
        return this.oAuth != null && this.oAuth.customerId > 0 && this.oAuth.accessToken != null && this.oAuth.accessToken.length() > 0 && this.oAuth.accessTokenSecret != null && this.oAuth.accessTokenSecret.length() > 0;
    }

    public JCOAuth getOAuth() {
        return oAuth;
    }

    /**
     * Replaces the session wholesale; passing null has the same effect as clearOAuth.
     */
    public void setOAuth(JCOAuth oAuth) {
        this.oAuth = oAuth;
    }

    public void setOAuth(int customerId, String accessToken, String accessTokenSecret) {
        oAuth = new JCOAuth(customerId, accessToken, accessTokenSecret);
    }

    public void clearOAuth() {
        oAuth = null;
    }

    /**
     * Encrypts the platform-default (UTF-8 on Android) bytes of string with AES256JNCryptor, using
     * key as the password. The result is encoded with Base64.DEFAULT, which wraps long output with
     * line breaks and ends it with a newline. Returns null if encryption throws.
     */
    public String encrypt(String string, String key) {
        String encryptString = null;

        JNCryptor cryptor = new AES256JNCryptor();

        byte[] plaintext = string.getBytes();
        try {
            byte[] ciphertext = cryptor.encryptData(plaintext, key.toCharArray());
            // storing as base64 string
            encryptString = Base64.encodeToString(ciphertext, Base64.DEFAULT);
        } catch (CryptorException e) {
            e.printStackTrace();
        }

        return encryptString;
    }

    /**
     * Callbacks for the calls above: didFailedToConnect is used when no HTTP response arrived, and
     * each other method receives a null Error on success.
     */
    public interface JCAuthorizationManagerListener {
        void didForgetPassword(Error error);

        void didSignIn(Error error);

        void didSignUp(Error error);

        void didSignOut(Error error);

        void didVerify(boolean isSuccess, Error error);

        void didFailedToConnect(Error error);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the manager that created it;
     * its fields are public and mutable and are read directly by signOut and verify.
     */
    public class JCOAuth {
        public int customerId;
        public String accessToken;
        public String accessTokenSecret;

        public JCOAuth(int customerId, String accessToken, String accessTokenSecret) {
            this.customerId = customerId;
            this.accessToken = accessToken;
            this.accessTokenSecret = accessTokenSecret;
        }
    }


}
