package com.gardaza.pdfsign.bean.sealBean;

/** 签章参数的名称；MOBILEKEY、USERID 也是发给印章服务器的参数名 */
public class SignParamInfo {
	public static final String SUROCE_PATH = "sourcePath";
	public static final String TEMP_PATH = "tempPath";
	public static final String USERNAME = "username";
	public static final String PWD = "pwd";
	public static final String KEYWORD = "keyword";
	public static final String LEFTOFFSET = "leftOffset";
	public static final String FLAG = "flag";
	/** FLAG 的“是”（加时间戳） */
	public static final Boolean FLAGTRUE = Boolean.TRUE;
	public static final String SEALTYPECODE = "sealTypeCode";
	public static final String OPACITY = "opacity";
	public static final String PDFPASSWORD = "pdfPassword";
	public static final String XPOSITION = "xPosition";
	public static final String YPOSITION = "yPosition";
	public static final String PAGENUM = "pageNum";
	public static final String PDFINPUTSTREAM = "pdfInputStream";
	public static final String PDFOUTPUTSTREAM = "pdfOutputStream";
	public static final String USERID = "userId";
	public static final String MOBILEKEY = "mobileKey";
	public static final String SIGNDATA = "signData";
	public static final String SEALCODE = "sealCode";
	public static final String CERTNO = "certno";
}
