/*
 * Loads a PKCS#12 store and fixes one alias at construction. All later calls answer for that
 * alias: its certificate, chain, subject CN and private key, with the store password also used for
 * the key.
 */
package com.gardaza.pdfsign.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/** PKCS#12 证书文件的读取 */
public class PFXUtil {
	private final KeyStore keyStore;
	private final String alias;
	private final char[] password;

	public PFXUtil(byte[] pfxBytes, String password) throws Exception {
		this(new ByteArrayInputStream(pfxBytes), password);
	}

	public PFXUtil(InputStream pfxIs, String password) throws Exception {
		this.password = password == null ? new char[0] : password.toCharArray();
		keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(pfxIs, this.password);
		String keyAlias = null;
		for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
			String a = e.nextElement();
			// The first alias is only a fallback and any key entry replaces it, so the last key
			// entry wins; with no key entry the first alias stays, and an empty store leaves alias
			// null.
			if (keyAlias == null || keyStore.isKeyEntry(a)) {
				keyAlias = a;
			}
		}
		alias = keyAlias;
	}

	public Certificate getCertificate() throws Exception {
		return keyStore.getCertificate(alias);
	}

	public String getCertificateCN() {
		try {
			// Any failure, such as a certificate that is not X.509, yields an empty string.
			return CommonUtil.getCN(((X509Certificate) getCertificate()).getSubjectX500Principal().getName(), "CN");
		} catch (Exception e) {
			return "";
		}
	}

	public PrivateKey getPrivateKey() throws Exception {
		return (PrivateKey) keyStore.getKey(alias, password);
	}

	public Certificate[] getCertChain() throws Exception {
		return keyStore.getCertificateChain(alias);
	}
}
