/*
 * Mutable result object that carries a code and a message, plus optional payloads: image data, a
 * key, signed-file base64 and the hash of the file to be signed. The constructors fill only the
 * first three or four fields, so filedata and hash can be set only through their setters.
 */
package com.gardaza.pdf.mobile.sign.bean;

/**
 * 结果实体Bean
 */
public class ResultInfo {
	/**
	 * code码
	 */
	private String code;
	/**
	 * 返回信息
	 */
	private String message;
	/**
	 * 返回图片数据
	 */
	private String imgdata;
	/**
	 * 返回的key
	 */
	private String key;
	/**
	 * 已签章文件base64数据
	 */
	private String filedata;

	/**
	 * 待签章文件hash值
	 */
	private String hash;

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

	/**
	 * Leaves every field null so the caller can fill them through the setters.
	 */
	public ResultInfo() {
	}

	/**
	 * Fills code, message, imgdata and key; filedata and hash stay null.
	 */
	public ResultInfo(String code, String message, String imgdata, String key) {
		super();
		this.code = code;
		this.message = message;
		this.imgdata = imgdata;
		this.key = key;
	}

	/**
	 * Same as the four-argument form, but key stays null.
	 */
	public ResultInfo(String code, String message, String imgdata) {
		super();
		this.code = code;
		this.message = message;
		this.imgdata = imgdata;
	}

	public String getFiledata() {
		return filedata;
	}

	public void setFiledata(String filedata) {
		this.filedata = filedata;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

}
