/*
 * Loads both helpers' configuration before each test and clears the authorization singleton's
 * token after it. Each test therefore starts with config present and no customer signed in. The
 * URL test inspects only the request object that requestArray returns. The header test compares
 * the header before and after a token is set.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Request;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Configuration from the app's assets, and the OAuth header that signs a signed-in customer's calls. */
@RunWith(RobolectricTestRunner.class)
public class JCNetworkManagerTest {

    @Before
    public void loadConfig() {
        Context context = RuntimeEnvironment.getApplication();
        // Both loads must succeed, since every getConfig below reads what they loaded.
        assertTrue(JCAPIHelper.getInstance().loadConfig(context));
        assertTrue(JCAccountHelper.getInstance().loadConfig(context));
    }

    @After
    public void signOut() {
        // The header test sets a token on the shared singleton; clearing it keeps that token out
        // of later tests.
        JCAuthorizationManager.getInstance().clearOAuth();
    }

    @Test
    public void configurationIsReadFromTheAssets() {
        assertEquals("http://127.0.0.1:8080", JCAPIHelper.getInstance().getConfig("API_DOMAIN"));
        assertEquals("00000000", JCAccountHelper.getInstance().getConfig("APP_ID"));
        // An unknown key gives null, not an empty string.
        assertNull(JCAPIHelper.getInstance().getConfig("NO_SUCH_KEY"));
    }

    @Test
    public void getParametersAreEncodedIntoTheUrl() {
        String url = JCAPIHelper.getInstance().getConfig("API_DOMAIN") + "/api/rest/rendavio/products";
        HashMap<String, String> params = new HashMap<>();
        params.put("q", "fish & chips=café");
        // Spaces become %20, not +. & and = are escaped so they cannot split the parameter, and é
        // becomes its two UTF-8 bytes %C3%A9.
        assertEquals(url + "?q=fish%20%26%20chips%3Dcaf%C3%A9", JCNetworkManager.getInstance().requestArray(Request.Method.GET, url, params, null, null).getUrl());
    }

    @Test
    public void signedInCallsCarryAnOAuthHeader() {
        String url = JCAPIHelper.getInstance().getConfig("API_DOMAIN") + "/api/rest/rendavio/carts";
        // With no token held, no header is built.
        assertNull(JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, url));

        // Customer id, token and token secret.
        JCAuthorizationManager.getInstance().setOAuth(7, "tok_7_abc", "sec_7_def");
        String header = JCNetworkManager.getInstance().getOAuthorizationHeader(Request.Method.GET, url);

        assertTrue(header, header.startsWith("OAuth "));
        assertTrue(header, header.contains("oauth_token=\"tok_7_abc\""));
        assertTrue(header, header.contains("oauth_consumer_key=\"jancart-consumer-key\""));
        assertTrue(header, header.contains("oauth_signature_method=\"HMAC-SHA1\""));
        // Only the signature's presence is checked: in OAuth 1.0 it covers a timestamp and nonce
        // that change between calls.
        assertTrue(header, header.contains("oauth_signature=\""));
    }
}
