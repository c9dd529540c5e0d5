/*
 * Result holder for a signing call: a code, a message, image data, a key and file data, all
 * strings. The two argument-taking constructors fill the first three or four fields. The file data
 * field can be filled only through its setter.
 */
package com.gardaza.pdf.test.sign.bean;

public class ResultInfo {
	private String code;
	private String message;
	private String imgdata;
	private String key;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getImgdata() {
		return imgdata;
	}
	public void setImgdata(String imgdata) {
		this.imgdata = imgdata;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public ResultInfo() {
		super();
	}
	/**
	 * The key stays null with this constructor.
	 */
	public ResultInfo(String code, String message, String imgdata) {
		super();
		this.code = code;
		this.message = message;
		this.imgdata = imgdata;
	}
	public ResultInfo(String code, String message, String imgdata, String key) {
		super();
		this.code = code;
		this.message = message;
		this.imgdata = imgdata;
		this.key = key;
	}
	private String filedata;

	public String getFiledata() {
		return filedata;
	}
	public void setFiledata(String filedata) {
		this.filedata = filedata;
	}
}
