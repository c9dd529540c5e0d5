/*
 * Reads a decrypted license XML. parse fills the project number, the IP and MAC lists, and a
 * shared SHA-1 hex hash of the project number. getModultAuth later searches the same parsed
 * document, so parse must run first.
 */
package com.gardaza.itextpdf.text.pdf.security.auth;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.gardaza.pdfsign.util.CommonUtil;

/**
 * 解析解密后的授权内容：
 * &lt;auth&gt;&lt;projectNo/&gt;&lt;ip/&gt;…&lt;mac/&gt;…&lt;module productId="" moduleId="" date="" num="" type=""/&gt;…&lt;/auth&gt;
 */
public class AuthParser {
	private static final Logger logger = Logger.getLogger(AuthParser.class);
	/**
	 * Static, so every instance sees the hash from the most recent successful parse.
	 */
	private static String projectHash;

	private Document doc;
	private String projectNo;
	private final List<String> ipList = new ArrayList<String>();
	private final List<String> macList = new ArrayList<String>();

	public void parse(InputStream is) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			// Only the first projectNo counts. If it is missing, the exception stops parsing
			// before the IP and MAC lists are read.
			projectNo = doc.getElementsByTagName("projectNo").item(0).getTextContent().trim();
			addTexts("ip", ipList);
			addTexts("mac", macList);
			projectHash = CommonUtil.bytesToHexString(MessageDigest.getInstance("SHA-1").digest(projectNo.getBytes("UTF-8")));
		} catch (Exception e) {
			// Errors are logged, not thrown, and the fields stay as far as parsing got.
			logger.error(CommonUtil.getExceptionInfo(e));
		}
	}

	private void addTexts(String tag, List<String> list) {
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			// The lists are appended to, never cleared, so parsing twice on one instance
			// accumulates entries.
			list.add(nodes.item(i).getTextContent().trim());
		}
	}

	public static String getProjectHash() {
		return projectHash;
	}

	public String getProjectNo() {
		return projectNo;
	}

	public List<String> getIpList() {
		return ipList;
	}

	public List<String> getMacList() {
		return macList;
	}

	public Module getModultAuth(String productId, String moduleId) {
		NodeList nodes = doc.getElementsByTagName("module");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (productId.equals(e.getAttribute("productId")) && moduleId.equals(e.getAttribute("moduleId"))) {
				// The first matching module wins, and missing attributes come back as empty
				// strings. Null means nothing matched.
				return new Module(e.getAttribute("date"), e.getAttribute("num"), e.getAttribute("type"));
			}
		}
		return null;
	}
}
