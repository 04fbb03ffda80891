// Stands in for the app's repackaged com.opensource.oauth.signpost.basic.DefaultOAuthConsumer:
// hands on to oauth.signpost.basic.DefaultOAuthConsumer (HMAC-SHA1, Authorization header). The
// JDK's HttpURLConnection never reads back an "Authorization" request property, so the wrapped
// request also keeps the headers it sets and answers getHeader from them.
package com.opensource.oauth.signpost.basic;

import com.opensource.oauth.signpost.OAuthConsumer;
import com.opensource.oauth.signpost.exception.OAuthCommunicationException;
import com.opensource.oauth.signpost.exception.OAuthExpectationFailedException;
import com.opensource.oauth.signpost.exception.OAuthMessageSignerException;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.basic.HttpURLConnectionRequestAdapter;
import oauth.signpost.http.HttpRequest;

public class DefaultOAuthConsumer implements OAuthConsumer {
    private final oauth.signpost.basic.DefaultOAuthConsumer consumer;

    public DefaultOAuthConsumer(String consumerKey, String consumerSecret) {
        consumer = new oauth.signpost.basic.DefaultOAuthConsumer(consumerKey, consumerSecret) {
            @Override
            protected HttpRequest wrap(Object request) {
                return new HeaderKeepingRequestAdapter((HttpURLConnection) request);
            }
        };
    }

    @Override
    public void setTokenWithSecret(String token, String tokenSecret) {
        consumer.setTokenWithSecret(token, tokenSecret);
    }

    @Override
    public HttpRequest sign(Object request) throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
        // Unlike the repackaged library, where these are signpost's own exceptions thrown as they
        // are, this stub wraps each signpost exception, so callers get it as the cause and a
        // message equal to its toString().
        try {
            return consumer.sign(request);
        } catch (oauth.signpost.exception.OAuthMessageSignerException e) {
            throw new OAuthMessageSignerException(e);
        } catch (oauth.signpost.exception.OAuthExpectationFailedException e) {
            throw new OAuthExpectationFailedException(e);
        } catch (oauth.signpost.exception.OAuthCommunicationException e) {
            throw new OAuthCommunicationException(e);
        }
    }

    private static class HeaderKeepingRequestAdapter extends HttpURLConnectionRequestAdapter {
        private final Map<String, String> headers = new HashMap<String, String>();

        HeaderKeepingRequestAdapter(HttpURLConnection connection) {
            super(connection);
        }

        @Override
        public void setHeader(String name, String value) {
            headers.put(name, value);
            super.setHeader(name, value);
        }

        @Override
        public String getHeader(String name) {
            String value = headers.get(name);
            return value != null ? value : super.getHeader(name);
        }
    }
}
