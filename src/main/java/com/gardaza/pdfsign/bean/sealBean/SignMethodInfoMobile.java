package com.gardaza.pdfsign.bean.sealBean;

/** 移动端签章方法：与 SignMethodInfo 相同，另有 H5 的关键字和坐标方法 */
public class SignMethodInfoMobile extends SignMethodInfo {
	public static final String SIGNBYKEYWORDH5ONE = "11";
	public static final String SIGNBYPOSITIONH5ONE = "12";
}
