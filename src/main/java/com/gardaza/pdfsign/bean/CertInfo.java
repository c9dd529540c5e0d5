/*
 * Mutable bean carrying a certificate's name, serial, issuer, validity, holder identity, tax
 * details, seal image, certificate content and seal type. Every field is a string that starts as
 * null, and each field is reached only through its plain getter and setter. No validation, parsing
 * or copying happens here, so callers decide what counts as missing or malformed.
 */
package com.gardaza.pdfsign.bean;

/**
 * @ClassName:证书信息
 */
public class CertInfo {
	
	private String cerName;
	private String sn;
	private String iuser;
	/**
	 * Both validity bounds are kept as text. The order of start and end is not checked.
	 */
	private String begintime;
	private String endtime;
	private String username;
	private String sbh;//身份证号号码or纳税人登记号或机读卡号
	/**
	 * The user id and tax fields are independent values, and no consistency with the
	 * identification number is enforced.
	 */
	private String userid;
	private String taxcode;
	private String taxname;
	private String certType;
	/**
	 * The image content and the certificate content are opaque strings; nothing here decodes or
	 * checks their encoding.
	 */
	private String imgContent;//印章图片内容
	private String certData;//证书内容
	private String sealType;//印章类型
	
	/**
	 * This type has the same fields as com.gardaza.pdf.test.sign.bean.CertInfo, but the two are
	 * distinct types and not interchangeable.
	 */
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
	public void setImgContent(String imgContent) {
		this.imgContent = imgContent;
	}
	public String getCertData() {
		return certData;
	}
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
