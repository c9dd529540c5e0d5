package com.gardaza.pdfsign.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.Config;
import com.itextpdf.text.pdf.security.ExternalSignature;

/**
 * 通过 SignOne 远程签名服务签名。服务地址 SIGNONE_URL，摘要算法 SIGNONE_hashAlgorithm（config.properties）。
 * POST 待签数据到 SIGNONE_URL?action=sign 返回签名值（hex）；GET SIGNONE_URL?action=cert 返回签名证书（Base64）。
 */
public class SignOneServerSignature implements ExternalSignature {
	private final String url = Config.getValue("SIGNONE_URL");

	public String getHashAlgorithm() {
		return Config.getValue("SIGNONE_hashAlgorithm", "SHA-256");
	}

	public String getEncryptionAlgorithm() {
		return "RSA";
	}

	public byte[] sign(byte[] message) throws GeneralSecurityException {
		try {
			HttpURLConnection conn = CommonUtil.getHttpURLConnectionNew(url + "?action=sign&hashAlgorithm=" + getHashAlgorithm());
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			OutputStream os = conn.getOutputStream();
			os.write(message);
			os.close();
			return CommonUtil.hexToByte(new String(read(conn), "UTF-8").trim());
		} catch (Exception e) {
			throw new GeneralSecurityException("远程签名失败：" + e.getMessage(), e);
		}
	}

	public Certificate getCertificate() throws GeneralSecurityException {
		try {
			byte[] der = CommonUtil.base64DecodeByte(read(CommonUtil.getHttpURLConnectionNew(url + "?action=cert")));
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (java.io.IOException e) {
			throw new GeneralSecurityException("获取签名证书失败：" + e.getMessage(), e);
		}
	}

	private static byte[] read(HttpURLConnection conn) throws java.io.IOException {
		InputStream is = conn.getInputStream();
		try {
			return CommonUtil.transInputstreamToBytes(is);
		} finally {
			is.close();
		}
	}
}
