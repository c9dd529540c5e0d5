/*
 * Formats a date with a pattern, building a new SimpleDateFormat on every call so no formatter is
 * shared.
 */
package com.gardaza.pdfsign.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
