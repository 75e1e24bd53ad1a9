// Stand-in for the framework's encryption interface that CryptoUtil works through.
package com.zoho.framework.utils.crypto;

public interface EnDecrypt {

	String encrypt(String plainText) throws Exception;

	String decrypt(String cipherText) throws Exception;
}
