// Stand-in for the framework's CryptoUtil: encrypts and decrypts through the instance set, an
// EnDecryptAES256Impl until another is set.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

	private static EnDecrypt enDecrypt = new EnDecryptAES256Impl();

	public static void setEnDecryptInstance(EnDecrypt instance) {
		enDecrypt = instance;
	}

	public static String encrypt(String plainText) throws Exception {
		return enDecrypt.encrypt(plainText);
	}

	public static String decrypt(String cipherText) throws Exception {
		return enDecrypt.decrypt(cipherText);
	}
}
