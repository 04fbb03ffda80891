// Stands in for the app's repackaged com.opensource.jncryptor.AES256JNCryptor: hands on to
// org.cryptonode.jncryptor.AES256JNCryptor (RNCryptor v3 format).
package com.opensource.jncryptor;

public class AES256JNCryptor implements JNCryptor {
    private final org.cryptonode.jncryptor.AES256JNCryptor cryptor = new org.cryptonode.jncryptor.AES256JNCryptor();

    @Override
    public byte[] encryptData(byte[] plaintext, char[] password) throws CryptorException {
        try {
            return cryptor.encryptData(plaintext, password);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw new CryptorException(e);
        }
    }
}
