package com.gardaza.pdfsign.server;

import java.security.GeneralSecurityException;

import com.itextpdf.text.pdf.security.ExternalSignature;

/**
 * 国密签名的算法说明（SM3 摘要、SM2 加密），签名本身由签名服务器完成。
 */
public class SM2Signature implements ExternalSignature {
	private final String hashAlgorithm;
	private final String encryptionAlgorithm;

	public SM2Signature(String hashAlgorithm, String encryptionAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public byte[] sign(byte[] message) throws GeneralSecurityException {
		throw new GeneralSecurityException("本地没有私钥，签名由签名服务器完成");
	}
}
