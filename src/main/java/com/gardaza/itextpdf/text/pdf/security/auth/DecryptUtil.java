/*
 * Decrypts license text made of a hex-encoded encrypted password, an underscore, and hex-encoded
 * AES ciphertext. PFXControl recovers the password with the public key of the embedded
 * certificate. The password is cut to at most its last 16 characters and used as the AES key for
 * the payload. Any failure is logged and null is returned, which AuthValidater reports as an
 * invalid license.
 */
package com.gardaza.itextpdf.text.pdf.security.auth;

import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.FileUtil;

import java.security.PublicKey;
import java.security.cert.Certificate;

import org.apache.log4j.Logger;
import org.junit.Assert;

public class DecryptUtil {
	private static final Logger logger = Logger.getLogger(AuthValidater.class);

	// 用于解密授权口令的证书
	private static String CERT = "MIIDZjCCAxCgAwIBAgIKYfzD0wAAAAAApDANBgkqhkiG9w0BAQUFADAcMQswCQYDVQQGEwJDTjEN"
			+ "\nMAsGA1UEAxMEYXp0aDAeFw0xMTExMDkwNTM0NTJaFw0yODEwMDgwMzA0MDVaMIGVMQswCQYDVQQG"
			+ "\nEwJDTjEPMA0GA1UECAwG5YyX5LqsMTAwLgYDVQQKDCfljJfkuqzlronor4HpgJrkv6Hmga/mioDm"
			+ "\nnK/mnInpmZDlhazlj7gxMDAuBgNVBAsMJ+WMl+S6rOWuieivgemAmuS/oeaBr+aKgOacr+aciemZ"
			+ "\nkOWFrOWPuDERMA8GA1UEAxMIdGVzdCAwMDEwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAKGx"
			+ "\nfmFld2wYSwkEd7rRxZLbxJ3TCqN5H/1Ot6pS9dj1MUIZepq/FnjD4KVmAnRW1N2DhNMgGYNmosGJ"
			+ "\nDyNHbhgMjRGEGRWR2iEJO0XVq34wKwTANYyP0vrkGAk9BifUcETvBuWI7+9+HnTXGVfGvx3C0JiB"
			+ "\nrJiFNsfUEQBBsmhLAgMBAAGjggF0MIIBcDAOBgNVHQ8BAf8EBAMCBPAwRAYJKoZIhvcNAQkPBDcw"
			+ "\nNTAOBggqhkiG9w0DAgICAIAwDgYIKoZIhvcNAwQCAgCAMAcGBSsOAwIHMAoGCCqGSIb3DQMHMB0G"
			+ "\nA1UdDgQWBBToywwMn6GfRZV40rQEbDnml2u+cDATBgNVHSUEDDAKBggrBgEFBQcDAjAfBgNVHSME"
			+ "\nGDAWgBSOovzPvoA7kE/srilQS+KmQERgZTBRBgNVHR8ESjBIMEagRKBChh5odHRwOi8vYXp0L0Nl"
			+ "\ncnRFbnJvbGwvYXp0aC5jcmyGIGZpbGU6Ly9cXGF6dFxDZXJ0RW5yb2xsXGF6dGguY3JsMHAGCCsG"
			+ "\nAQUFBwEBBGQwYjAuBggrBgEFBQcwAoYiaHR0cDovL2F6dC9DZXJ0RW5yb2xsL2F6dF9henRoLmNy"
			+ "\ndDAwBggrBgEFBQcwAoYkZmlsZTovL1xcYXp0XENlcnRFbnJvbGxcYXp0X2F6dGguY3J0MA0GCSqG"
			+ "\nSIb3DQEBBQUAA0EAKCcccc6uUAj0EQpJ7ZDZinyKDUEW9Ydz5iH5uBdzSOKq/nFk9Ph4VLx+XYb7"
			+ "\nbGc5WMzfCwYcvokk3LB117IEtw==";

	public static byte[] decrypy(String licString) {
		byte[] deXmlBytes = null;
		try {
			// Splits at the first underscore; -1 (no underscore) and 0 (empty password part) are
			// both rejected.
			int index = licString.indexOf("_");
			if (index <= 0) {
				throw new RuntimeException("非法的授权文件");
			}
			String enXml = licString.substring(index + 1, licString.length());
			String enPassword = licString.substring(0, index);

			if (enXml.length() <= 0 || enPassword.length() <= 0) {
				throw new RuntimeException("非法的授权文件");
			}

			// Both halves are hex text; the payload is everything after the underscore, so it may
			// itself contain underscores.
			byte[] enXmlBytes = CommonUtil.hexStringToBytes(enXml);
			byte[] enPasswordBytes = CommonUtil.hexStringToBytes(enPassword);

			PFXControl pfxControl = new PFXControl();
			byte[] certBytes = CommonUtil.base64DecodeByte(CERT.getBytes());
			Certificate certificate = pfxControl.getCertificate(certBytes);
			PublicKey publicKey = certificate.getPublicKey();

			// 解密AES秘钥
			byte[] passwordBytes = pfxControl.decryptByPublicKey(enPasswordBytes, publicKey);

			// Example: a 20-character password keeps characters 4 to 19; one of 16 or fewer
			// characters is used whole.
			String password = new String(passwordBytes);
			String password_last16 = password;
			int password_len = password.length();
			if (password_len > 16) {
				password_last16 = password.substring(password_len - 16, password_len);
			}
			// AES.decrypt takes the trimmed password string itself as key material.
			deXmlBytes = AES.decrypt(password_last16, enXmlBytes);
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		// Null whenever any step above threw.
		return deXmlBytes;
	}

	/**
	 * Manual check that reads a license file, decrypts it and asserts a non-empty result.
	 */
	public static void main(String[] args) {

		byte[] bytes = FileUtil.readBytesFromFile("D:\\vendor.lic");

		byte[] decrypy = decrypy(new String(bytes));

		Assert.assertTrue(decrypy.length > 0);
	}

}
