/*
 * Hex-encodes a byte array through CommonUtil.bytesToHexString.
 */
package com.gardaza.pdfsign.util;

public class MyArraysUtil {

	public static String transToHex(byte[] data) {
		return CommonUtil.bytesToHexString(data);
	}
}
