/*
 * Hashes a whole file's bytes with a named MessageDigest algorithm and returns the digest as hex.
 */
package com.gardaza.pdfsign.util;

import java.io.File;
import java.security.MessageDigest;

public class HashUtil {
	public static final String SHA1 = "SHA-1";

	/** 文件内容的摘要（hex） */
	public static String hash(File file, String algorithm) throws Exception {
		return CommonUtil.bytesToHexString(MessageDigest.getInstance(algorithm).digest(CommonUtil.readBytesFromFile(file)));
	}
}
