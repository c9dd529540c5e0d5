/*
 * Static helpers: local IP and MAC lookup delegated to CommonUtil, Windows detection from os.name,
 * strict date parsing and day differences.
 */
package com.gardaza.itextpdf.text.pdf.security.auth;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.gardaza.pdfsign.util.CommonUtil;

public class IpUtil {

	public static String getLocalIP() {
		return CommonUtil.getSysIp();
	}

	public static String getMac() {
		return CommonUtil.getSysMac();
	}

	public static boolean isWindowsOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** 解析 yyyy-MM-dd 格式的日期，无法解析时返回 null */
	public static Date getDate(String date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// Strict parsing rejects a month of 13 instead of rolling it into the next year. Null
			// input also yields null.
			format.setLenient(false);
			return format.parse(date.trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static int daysBetween(Date from, Date to) {
		// Truncates toward zero: 36 hours gives 1, and a 'to' before 'from' gives a negative
		// count.
		return (int) ((to.getTime() - from.getTime()) / (24L * 3600 * 1000));
	}
}
