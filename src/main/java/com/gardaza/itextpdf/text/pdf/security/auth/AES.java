/*
 * Decrypts AES data in ECB mode with PKCS5 padding, using the key string's UTF-8 bytes directly as
 * the key.
 */
package com.gardaza.itextpdf.text.pdf.security.auth;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES（ECB/PKCS5Padding）解密，密钥为16个字符 */
public class AES {

	public static byte[] decrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 length must be 16, 24 or 32 bytes; 16 ASCII characters give a 128-bit
		// key.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher.doFinal(data);
	}
}
