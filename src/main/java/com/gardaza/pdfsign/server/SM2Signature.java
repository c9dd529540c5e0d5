package com.gardaza.pdfsign.server;

/**
 * 国密签名的算法说明（SM3 摘要、SM2 加密），签名本身由签名服务器完成。
 */
public class SM2Signature extends SimpleSignature {

	public SM2Signature(String hashAlgorithm, String encryptionAlgorithm) {
		super(hashAlgorithm, encryptionAlgorithm);
	}
}
