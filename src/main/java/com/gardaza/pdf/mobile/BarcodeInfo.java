/*
 * Immutable holder for the three QR-code fields.
 */
package com.gardaza.pdf.mobile;

/** 二维码内容：手机密钥、用户（证书序列号）和待签名的摘要，以 JSON 发给二维码服务 */
public class BarcodeInfo {
	private String barcodeKey;
	private String barcodeUserid;
	private String hashData;

	public BarcodeInfo(String barcodeUserid, String hashData) {
		// Callers without a key get a null barcodeKey, not an empty string.
		this(null, barcodeUserid, hashData);
	}

	public BarcodeInfo(String barcodeKey, String barcodeUserid, String hashData) {
		this.barcodeKey = barcodeKey;
		this.barcodeUserid = barcodeUserid;
		this.hashData = hashData;
	}

	public String getBarcodeKey() {
		return barcodeKey;
	}

	public String getBarcodeUserid() {
		return barcodeUserid;
	}

	public String getHashData() {
		return hashData;
	}
}
