/*
 * Public, static and mutable demo settings read directly by other code. Assigning any field
 * changes it for every later reader in the JVM.
 */
package com.gardaza.pdf.mobile.sign.util;

/**
 * 移动端签章演示用的数据：文件路径（相对于运行目录）、关键字、坐标、证书序列号等。
 */
public class InitDataUtil {
	public static String path = "d:/tmp/111.pdf";
	public static String pwd_path = "d:/tmp/111_pwd.pdf";
	public static String temp_path = "d:/tmp/111_signed.pdf";
	public static String PDFPASSWORD = "123456";
	public static String KEYWORD = "甲方盖章";
	public static int OFFSET = 10;
	public static boolean TIMESTAMP = true;
	public static String SEALTYPE = "1";
	/**
	 * Declared as an int, so only whole values such as 0 or 1 fit.
	 */
	public static int OPACITY = 1;
	public static String CERTNUM = "1001";
	public static float XPOSITION = 100f;
	public static float YPOSITION = 100f;
	public static int PAGENUM = 1;
	public static String SIGNDATA = "";
	public static String IMGPATH3 = "d:/tmp/123.bmp";
	public static String FilePATH5 = "d:/tmp/111_sign.pdf";
	public static String FilePATH8 = "d:/tmp/222_tmp.txt";
	/** 不从服务器取签名时合并的测试签名数据（hex） */
	public static String mobiledata = "3000";
}
