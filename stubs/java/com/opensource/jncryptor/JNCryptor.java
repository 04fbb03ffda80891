// Stands in for the app's repackaged com.opensource.jncryptor.JNCryptor: a thin adapter over
// org.cryptonode.jncryptor (jncryptor 1.2.0).
package com.opensource.jncryptor;

public interface JNCryptor {
    byte[] encryptData(byte[] plaintext, char[] password) throws CryptorException;
}
