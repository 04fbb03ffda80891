// Stands in for the app's repackaged com.opensource.jncryptor.CryptorException: carries
// org.cryptonode.jncryptor.CryptorException.
package com.opensource.jncryptor;

public class CryptorException extends Exception {
    public CryptorException(Throwable cause) {
        super(cause);
    }
}
