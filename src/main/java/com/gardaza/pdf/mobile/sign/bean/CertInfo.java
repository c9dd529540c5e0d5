/*
 * Plain mutable holder for one certificate's details: name, serial and validity fields, holder and
 * tax-identity fields, and base64 payloads for the certificate and the matched seal image. Every
 * field is a String with a getter and setter and no other logic, so values such as begin and end
 * times are kept as raw text and never parsed or checked here.
 */
package com.gardaza.pdf.mobile.sign.bean;

/**
 * 证书信息Bean
 * 
 */
public class CertInfo {
	/**
	 * cer证书名称
	 */
	private String cerName;

	/**
	 * 证书信息中的序列号
	 */
	private String sn;

	/**
	 * 证书颁发者
	 */
	private String iuser;

	/**
	 * 证书开始时间
	 */
	private String begintime;

	/**
	 * 证书结束时间
	 */
	private String endtime;

	/**
	 * 证书用户名称
	 */
	private String username;

	/**
	 * 证书信息中的识别号
	 */
	private String sbh;

	/**
	 * 证书用户ID
	 */
	private String userid;

	/**
	 * 证书识别码
	 */
	private String taxcode;

	/**
	 * 证书税号
	 */
	private String taxname;

	// 证书类型
	private String certType;

	// 匹配到的印章图片的base64
	private String imgContent;

	// 证书内容的base64
	private String certData;
	
	//证书印章类型
	private String sealType;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getIuser() {
		return iuser;
	}

	public void setIuser(String iuser) {
		this.iuser = iuser;
	}

	public String getBegintime() {
		return begintime;
	}

	/**
	 * Stored exactly as given: no date format is enforced here, and nothing checks that it comes
	 * before endtime.
	 */
	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSbh() {
		return sbh;
	}

	public void setSbh(String sbh) {
		this.sbh = sbh;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getTaxcode() {
		return taxcode;
	}

	public void setTaxcode(String taxcode) {
		this.taxcode = taxcode;
	}

	public String getTaxname() {
		return taxname;
	}

	public void setTaxname(String taxname) {
		this.taxname = taxname;
	}

	public String getCerName() {
		return cerName;
	}

	public void setCerName(String cerName) {
		this.cerName = cerName;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getImgContent() {
		return imgContent;
	}

	/**
	 * Takes the base64 text as is; nothing here decodes it, checks it or limits its size.
	 */
	public void setImgContent(String imgContent) {
		this.imgContent = imgContent;
	}

	public String getCertData() {
		return certData;
	}

	/**
	 * Like imgContent, the value is accepted without decoding, and passing null simply clears it.
	 */
	public void setCertData(String certData) {
		this.certData = certData;
	}

	public String getSealType() {
		return sealType;
	}

	public void setSealType(String sealType) {
		this.sealType = sealType;
	}

}
