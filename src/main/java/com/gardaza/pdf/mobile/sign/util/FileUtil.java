package com.gardaza.pdf.mobile.sign.util;

/**
 * 文件相对路径获取
 */
public class FileUtil {
	/**
	 * 项目路径
	 */
	private static String property = System.getProperty("user.dir");
	
	/**
	 * 结束路径
	 */
	private static String resourceCenterPath = "\\src\\com\\acmesoft\\bj\\resource\\";

	/**
	 * 获取完整路径
	 */
	public static String prePath = property + resourceCenterPath;
}
