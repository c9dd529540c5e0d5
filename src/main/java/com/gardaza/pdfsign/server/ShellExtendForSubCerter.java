/*
 * Loads a soft certificate for one user. The certificate record is fetched from a query server as
 * XML, and its content, password and user details go into instance fields. The PFX is then opened
 * and the certificate checked, and on success a seal image is rendered. Charset, font and colour
 * must be set before an init method, because init reads them. Each init returns an int: 0 means
 * ready; 1 means an empty reply; 2 means XML or a field could not be read; 3 means empty
 * certificate content; 4 means the PFX failed to load; 5 means verification failed; and 6 means
 * seal drawing failed, in one overload only. Fields keep whatever a failed init had already
 * assigned, and the getters expose them afterwards.
 */
package com.gardaza.pdfsign.server;

import com.esa2000.seal.draw.SealDraw;
import com.esa2000.seal.generator.BmpSealGen;
import com.gardaza.itextpdf.text.pdf.security.auth.PFXControl;
import com.gardaza.pdfsign.seal.draw.CircleSealDraw_diameter40;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.ImageProcess;
import com.gardaza.pdfsign.util.PFXUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShellExtendForSubCerter {

	private static Logger logger = Logger.getLogger(ShellExtendForSubCerter.class);

	/**
	 * Used both as the POST charset and to decode the base64 USERNAME. initCACert may re-decode
	 * with the other of UTF-8 and GBK.
	 */
	private String charsetName = "UTF-8";

	/**
	 * Stays null until a setFont overload runs, and is passed as it stands to
	 * ImageProcess.createSealImg.
	 */
	private Font textFont;

	private Color color = Color.BLACK;

	private byte[] imageBytes;

	private byte[] pfxBytes;

	private String password; // 证书的密码

	private String userName;

	/**
	 * These default to "" but are overwritten from the XML by every init that parses successfully.
	 */
	private String idNumber = "";

	private String tel = "";

	private String mail = "";

	/**
	 * Requests action "2". The decoded user name becomes the seal text.
	 */
	public int initCert(String certQueryServerUrl, String certId) {
		Map map = new HashMap();
		map.put("certId", certId);
		map.put("action", "2");

		String certXml = CommonUtil.httpPost(certQueryServerUrl, map, charsetName);

		if (certXml == "" || certXml.equals("")) {
			return 1;
		} else {
			logger.info("下载软证书：" + certXml.length());
		}

		String certBase64 = ""; // 证书的base64字符串
		String imgStr = "";// base64解码之后的字符串
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The reply text is turned back into bytes with the platform default charset before
			// parsing.
			InputStream is = new ByteArrayInputStream(certXml.getBytes());
			Document doc = builder.parse(is);

			NodeList nl = doc.getElementsByTagName("DATA");

			// Only the first DATA element is read. A missing DATA or child tag throws
			// NullPointerException, which is caught below and yields 2. Fields assigned before the
			// failing tag keep their new values.
			Element dataElement = (Element) nl.item(0);
			certBase64 = dataElement.getElementsByTagName("CERTCONTENT").item(0).getTextContent();
			password = dataElement.getElementsByTagName("PASSWORD").item(0).getTextContent();
			String usernameBase64 = dataElement.getElementsByTagName("USERNAME").item(0).getTextContent();
			tel = dataElement.getElementsByTagName("TEL").item(0).getTextContent();
			mail = dataElement.getElementsByTagName("MEIL").item(0).getTextContent();
			idNumber = dataElement.getElementsByTagName("IDNUMBER").item(0).getTextContent();
			userName = CommonUtil.base64DecodeString(usernameBase64, charsetName);

			imgStr = userName;

			is.close();

		} catch (Exception e) {

			e.printStackTrace();
			return 2;
		}

		// An empty CERTCONTENT returns 3 before any base64 decoding. pfxBytes keeps its previous
		// value in that case.
		if (certBase64.length() == 0) {
			return 3;
		}

		pfxBytes = CommonUtil.base64DecodeByte(certBase64.getBytes());

		Certificate cert = null;
		try {
			logger.info(" 证书密码                 :******");
			PFXUtil pfxUtil = new PFXUtil(pfxBytes, password);
			cert = pfxUtil.getCertificate();
			// A null certificate is only logged, and the method still goes on to verification with
			// it.
			if (cert == null) {
				logger.info("解析证书失败！！！！！！！！！！！！！！！！！！！！！！！！！");
			}

		} catch (Exception e) {

			e.printStackTrace();

			return 4;
		}

		boolean varelidaResult = PFXControl.verifyCertificate(cert);
		if (!varelidaResult) {
			return 5;
		}

		// Reached only after verification passes. On earlier returns, imageBytes keeps the value
		// from any previous init.
		imageBytes = ImageProcess.createSealImg(imgStr, textFont, color);

		return 0;

	}

	/**
	 * Same flow as initCert, but with action "3" and caType added to the request. It also checks
	 * the decoded name against the certificate CN.
	 */
	public int initCACert(String certQueryServerUrl, String certId, String caType) {
		Map map = new HashMap();
		map.put("certId", certId);
		map.put("action", "3");
		map.put("caType", caType);

		String certXml = CommonUtil.httpPost(certQueryServerUrl, map, charsetName);

		if (certXml == "" || certXml.equals("")) {
			return 1;
		}

		String certBase64 = ""; // 证书的base64字符串
		String imgStr = "";
		String usernameBase64 = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(certXml.getBytes());
			Document doc = builder.parse(is);

			NodeList nl = doc.getElementsByTagName("DATA");

			Element dataElement = (Element) nl.item(0);
			certBase64 = dataElement.getElementsByTagName("CERTCONTENT").item(0).getTextContent();
			password = dataElement.getElementsByTagName("PASSWORD").item(0).getTextContent();
			usernameBase64 = dataElement.getElementsByTagName("USERNAME").item(0).getTextContent();
			tel = dataElement.getElementsByTagName("TEL").item(0).getTextContent();
			mail = dataElement.getElementsByTagName("MEIL").item(0).getTextContent();
			idNumber = dataElement.getElementsByTagName("IDNUMBER").item(0).getTextContent();
			userName = CommonUtil.base64DecodeString(usernameBase64, charsetName);

			imgStr = userName;

			is.close();

		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}

		if (certBase64.length() == 0) {
			return 3;
		}

		pfxBytes = CommonUtil.base64DecodeByte(certBase64.getBytes());

		Certificate cert = null;
		PFXUtil pfxUtil = null;
		try {
			logger.info(" 证书密码                 :******");
			pfxUtil = new PFXUtil(pfxBytes, password);
			cert = pfxUtil.getCertificate();
			if (cert == null) {
				logger.info("解析证书失败！！！！！！！！！！！！！！！！！！！！！！！！！");
			}

		} catch (Exception e) {

			e.printStackTrace();

			return 4;
		}

		// 证书CN不含用户名时，换另一种字符集重新解码用户名
		String cn = pfxUtil.getCertificateCN();
		// Example: with charsetName "UTF-8" and a name sent as GBK bytes, the UTF-8 decoding does
		// not appear in the CN, so the name is decoded again as GBK. An empty decoded name always
		// matches, because indexOf("") is 0.
		if (cn.indexOf(imgStr) == -1) {
			// Upper-casing lets "utf-8" or "gbk" set in any case take part in the retry. Any other
			// charset skips it.
			if ("UTF-8".equals(charsetName.toUpperCase())) {
				imgStr = userName = CommonUtil.base64DecodeString(usernameBase64, "GBK");
			} else if ("GBK".equals(charsetName.toUpperCase())) {
				imgStr = userName = CommonUtil.base64DecodeString(usernameBase64, "UTF-8");
			}
		}

		boolean varelidaResult = PFXControl.verifyCertificate(cert);
		if (!varelidaResult) {
			return 5;
		}

		imageBytes = ImageProcess.createSealImg(imgStr, textFont, color);

		return 0;

	}

	/**
	 * Instead of rendering the user name, this overload draws a circular seal. The certificate CN
	 * is the company text and sealTypeText is the seal type. The seal is generated by BmpSealGen,
	 * and a failure in CN lookup or drawing returns 6.
	 */
	public int initCert(String certQueryServerUrl, String certId, String sealTypeText) {
		Map map = new HashMap();
		map.put("certId", certId);
		map.put("action", "2");

		String certXml = CommonUtil.httpPost(certQueryServerUrl, map, charsetName);

		if (certXml == "" || certXml.equals("")) {
			return 1;
		} else {
			logger.info("下载软证书：" + certXml.length());
		}

		String certBase64 = ""; // 证书的base64字符串

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(certXml.getBytes());
			Document doc = builder.parse(is);

			NodeList nl = doc.getElementsByTagName("DATA");

			Element dataElement = (Element) nl.item(0);
			certBase64 = dataElement.getElementsByTagName("CERTCONTENT").item(0).getTextContent();
			password = dataElement.getElementsByTagName("PASSWORD").item(0).getTextContent();
			String usernameBase64 = dataElement.getElementsByTagName("USERNAME").item(0).getTextContent();
			tel = dataElement.getElementsByTagName("TEL").item(0).getTextContent();
			mail = dataElement.getElementsByTagName("MEIL").item(0).getTextContent();
			idNumber = dataElement.getElementsByTagName("IDNUMBER").item(0).getTextContent();
			userName = CommonUtil.base64DecodeString(usernameBase64, charsetName);

			is.close();

		} catch (Exception e) {

			e.printStackTrace();
			return 2;
		}

		if (certBase64.length() == 0) {
			return 3;
		}

		pfxBytes = CommonUtil.base64DecodeByte(certBase64.getBytes());

		Certificate cert = null;
		PFXUtil pfxUtil = null;
		try {
			pfxUtil = new PFXUtil(pfxBytes, password);
			cert = pfxUtil.getCertificate();

		} catch (Exception e) {

			e.printStackTrace();

			return 4;
		}

		boolean varelidaResult = PFXControl.verifyCertificate(cert);
		if (!varelidaResult) {

			return 5;
		}

		try {
			String companyName = pfxUtil.getCertificateCN();

			SealDraw sealDraw = new CircleSealDraw_diameter40(sealTypeText, companyName);
			imageBytes = new BmpSealGen(99, 99).generate(sealDraw);

			return 0;
		} catch (Exception e) {

			e.printStackTrace();

			return 6;
		}

	}

	/**
	 * Sends caType and certPass to the server as well. The PFX is still opened with the PASSWORD
	 * from the XML, not with certPass.
	 */
	public int initCert(String certQueryServerUrl, String certId, String caType, String certPass) {
		Map map = new HashMap();
		map.put("certId", certId);
		map.put("action", "2");
		map.put("caType", caType);
		map.put("certPass", certPass);

		String certXml = CommonUtil.httpPost(certQueryServerUrl, map, charsetName);

		if (certXml == "" || certXml.equals("")) {
			return 1;
		} else {
			logger.info("下载软证书：" + certXml.length());
		}

		String certBase64 = ""; // 证书的base64字符串
		String imgStr = "";// base64解码之后的字符串
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(certXml.getBytes());
			Document doc = builder.parse(is);

			NodeList nl = doc.getElementsByTagName("DATA");

			Element dataElement = (Element) nl.item(0);
			certBase64 = dataElement.getElementsByTagName("CERTCONTENT").item(0).getTextContent();
			password = dataElement.getElementsByTagName("PASSWORD").item(0).getTextContent();
			String usernameBase64 = dataElement.getElementsByTagName("USERNAME").item(0).getTextContent();
			tel = dataElement.getElementsByTagName("TEL").item(0).getTextContent();
			mail = dataElement.getElementsByTagName("MEIL").item(0).getTextContent();
			idNumber = dataElement.getElementsByTagName("IDNUMBER").item(0).getTextContent();
			userName = CommonUtil.base64DecodeString(usernameBase64, charsetName);

			imgStr = userName;

			is.close();

		} catch (Exception e) {

			e.printStackTrace();
			return 2;
		}

		if (certBase64.length() == 0) {
			return 3;
		}

		pfxBytes = CommonUtil.base64DecodeByte(certBase64.getBytes());

		Certificate cert = null;
		try {
			PFXUtil pfxUtil = new PFXUtil(pfxBytes, password);
			cert = pfxUtil.getCertificate();

		} catch (Exception e) {

			e.printStackTrace();

			return 4;
		}

		boolean varelidaResult = PFXControl.verifyCertificate(cert);
		if (!varelidaResult) {
			return 5;
		}

		imageBytes = ImageProcess.createSealImg(imgStr, textFont, color);

		return 0;

	}

	/**
	 * Affects only later init calls, both the POST charset and the USERNAME decoding.
	 */
	public void setCharsetName(String charsetName) {

		this.charsetName = charsetName;
	}

	public void setFont(Font font) {
		textFont = font;
	}

	/* 用于加载系统外的字体文件。 */
	public void setFont(String fontPath, int fontSize) {

		// The font file is loaded once and derived to a plain style at the given size. An
		// IOException becomes a RuntimeException, while a FontFormatException is only printed and
		// textFont keeps its previous value.
		try {
			Font fangZhengHeiTiJianTi_Font = Font.createFont(Font.TRUETYPE_FONT, new File(fontPath));
			textFont = fangZhengHeiTiJianTi_Font.deriveFont(Font.PLAIN, fontSize);
		} catch (IOException e1) {

			e1.printStackTrace();
			throw new RuntimeException("加载字体失败！");
		} catch (FontFormatException e) {
			e.printStackTrace();
		}

	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Returns the field itself, so a caller that changes the array also changes this object's
	 * copy. It is null until an init reaches image creation.
	 */
	public byte[] getImageBytes() {
		return imageBytes;
	}

	/**
	 * Holds the decoded PFX from the last init that got past the empty-content check.
	 */
	public byte[] getPfxBytes() {
		return pfxBytes;
	}

	public String getPassword() {
		return password;
	}

	public String getUserName() {
		return userName;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public String getTel() {
		return tel;
	}

	public String getMail() {
		return mail;
	}

}
