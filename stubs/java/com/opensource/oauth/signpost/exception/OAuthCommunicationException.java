// Stands in for the app's repackaged com.opensource.oauth.signpost.exception.OAuthCommunicationException:
// carries oauth.signpost.exception.OAuthCommunicationException.
package com.opensource.oauth.signpost.exception;

public class OAuthCommunicationException extends Exception {
    public OAuthCommunicationException(Throwable cause) {
        super(cause);
    }
}
