/*
 * Immutable holder for one module's authorization fields, kept as the raw strings read from the
 * module element.
 */
package com.gardaza.itextpdf.text.pdf.security.auth;

/** 授权文件中一个模块的授权信息 */
public class Module {
	private final String date;
	private final String num;
	private final String type;

	public Module(String date, String num, String type) {
		this.date = date;
		this.num = num;
		this.type = type;
	}

	/** 授权截止日期，yyyy-MM-dd */
	public String getDate() {
		return date;
	}

	/** 授权次数 */
	public String getNum() {
		return num;
	}

	/** 类型，0为试用 */
	public String getType() {
		return type;
	}
}
