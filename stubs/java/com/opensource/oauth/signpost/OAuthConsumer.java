// Stands in for the app's repackaged com.opensource.oauth.signpost.OAuthConsumer: a thin adapter
// over oauth.signpost (signpost-core 1.2.1.2).
package com.opensource.oauth.signpost;

import com.opensource.oauth.signpost.exception.OAuthCommunicationException;
import com.opensource.oauth.signpost.exception.OAuthExpectationFailedException;
import com.opensource.oauth.signpost.exception.OAuthMessageSignerException;

import oauth.signpost.http.HttpRequest;

public interface OAuthConsumer {
    void setTokenWithSecret(String token, String tokenSecret);

    /** Signs the request (an HttpURLConnection) and returns it wrapped; getHeader reads back what was signed. */
    HttpRequest sign(Object request) throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException;
}
