// Stands in for the app's repackaged com.opensource.oauth.signpost.exception.OAuthMessageSignerException:
// carries oauth.signpost.exception.OAuthMessageSignerException.
package com.opensource.oauth.signpost.exception;

public class OAuthMessageSignerException extends Exception {
    public OAuthMessageSignerException(Throwable cause) {
        super(cause);
    }
}
