/*
 * toS maps null to an empty string; isEvenNum also works for negative numbers.
 */
package com.gardaza.pdfsign.util;

public class StringUtil {

	public static String toS(Object o) {
		return o == null ? "" : o.toString();
	}

	public static boolean isEvenNum(int n) {
		return n % 2 == 0;
	}
}
