/*
 * Opens PKCS#12 key stores and X.509 certificates and checks them. validatePfxCert loads the store
 * and takes the first alias that holds a key. It requires that key to open with the same password
 * and the certificate to be currently valid, and reports every failure as
 * InvalidatePfxSealException.
 */
package com.gardaza.itextpdf.text.pdf.security.auth;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

import com.gardaza.pdfsign.exceptions.InvalidatePfxSealException;

/** 证书的读取与校验 */
public class PFXControl {
	private static final Logger logger = Logger.getLogger(PFXControl.class);

	/**
	 * 校验PFX证书：口令能打开、含有私钥，且证书在有效期内；不合法时抛出 InvalidatePfxSealException
	 */
	public void validatePfxCert(byte[] pfxBytes, String pwd) {
		try {
			KeyStore keyStore = getKeyStore(pfxBytes, pwd);
			String alias = getKeyAlias(keyStore);
			if (alias == null || keyStore.getKey(alias, pwd.toCharArray()) == null) {
				throw new InvalidatePfxSealException("证书中没有私钥");
			}
			if (!verifyCertificate(keyStore.getCertificate(alias))) {
				throw new InvalidatePfxSealException("证书不在有效期内");
			}
		} catch (InvalidatePfxSealException e) {
			// Its own exceptions pass through with their specific message. Everything else is
			// wrapped as an open failure.
			throw e;
		} catch (Exception e) {
			throw new InvalidatePfxSealException("无法打开证书：" + e.getMessage());
		}
	}

	public KeyStore getKeyStore(byte[] pfxBytes, String pwd) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// A null password loads the store with an empty one.
		keyStore.load(new ByteArrayInputStream(pfxBytes), pwd == null ? new char[0] : pwd.toCharArray());
		return keyStore;
	}

	public Certificate getCertificate(KeyStore keyStore) throws Exception {
		// Uses the first key entry's alias, the same one validatePfxCert checks.
		return keyStore.getCertificate(getKeyAlias(keyStore));
	}

	public Certificate getCertificate(byte[] certBytes) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));
	}

	public byte[] decryptByPublicKey(byte[] data, Key publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Decrypting with a public key reverses an RSA private-key operation; with PKCS#1 padding,
		// the input must be a single RSA block.
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}

	/** 证书不为空且在有效期内 */
	public static boolean verifyCertificate(Certificate cert) {
		// Null and non-X.509 certificates both fail here.
		if (!(cert instanceof X509Certificate)) {
			return false;
		}
		try {
			((X509Certificate) cert).checkValidity();
			return true;
		} catch (Exception e) {
			logger.info("证书校验失败：" + e.getMessage());
			return false;
		}
	}

	private String getKeyAlias(KeyStore keyStore) throws Exception {
		for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				// Certificate-only entries are skipped. Returns null when the store has no key
				// entry.
				return alias;
			}
		}
		return null;
	}
}
