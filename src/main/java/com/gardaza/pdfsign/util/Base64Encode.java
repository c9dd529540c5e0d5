package com.gardaza.pdfsign.util;

public class Base64Encode {

	/** Base64 解码（可含换行） */
	public static byte[] decode(String base64) {
		return CommonUtil.base64DecodeByte(base64.getBytes());
	}
}
