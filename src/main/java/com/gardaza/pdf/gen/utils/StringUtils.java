/*
 * Null or zero length counts as empty, but whitespace does not. Time formatting is delegated to
 * CommonUtil.
 */
package com.gardaza.pdf.gen.utils;

import com.gardaza.pdfsign.util.CommonUtil;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String getCurrTimeString(String pattern) {
		return CommonUtil.getCurrTimeString(pattern);
	}
}
