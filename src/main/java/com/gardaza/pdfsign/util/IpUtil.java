/*
 * Both lookups delegate to CommonUtil's system IP and MAC helpers.
 */
package com.gardaza.pdfsign.util;

/** 本机IP与MAC地址，发给印章服务器 */
public class IpUtil {

	public static String getLocalIP() {
		return CommonUtil.getSysIp();
	}

	public static String getMac() {
		return CommonUtil.getSysMac();
	}
}
