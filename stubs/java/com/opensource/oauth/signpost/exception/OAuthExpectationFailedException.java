// Stands in for the app's repackaged com.opensource.oauth.signpost.exception.OAuthExpectationFailedException:
// carries oauth.signpost.exception.OAuthExpectationFailedException.
package com.opensource.oauth.signpost.exception;

public class OAuthExpectationFailedException extends Exception {
    public OAuthExpectationFailedException(Throwable cause) {
        super(cause);
    }
}
