package com.gardaza.pdfsign.bean.sealBean;

/** 签章方法（与 InitMethod 的编号相同） */
public class SignMethodInfo {
	public static final String SIGNBYKEYWORDONE = "1";
	public static final String SIGNBYPOSITIONONE = "2";
	public static final String SIGNBYKEYWORDTWO = "3";
	public static final String SIGNBYPOSITIONTWO = "4";
	public static final String SIGNBYPOSITIONTHREE = "5";
	public static final String SIGNBYPOSITIONFOUR = "6";
	public static final String SIGNBYKEYWORDTHREE = "7";
	public static final String SIGNBYKEYWORDFOUR = "8";
	public static final String SIGNBYKEYWORDFIVE = "9";
	public static final String SIGNBYKEYWORDSIX = "10";
}
