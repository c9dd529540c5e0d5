package com.gardaza.pdfsign.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.gardaza.itextpdf.text.pdf.security.PdfPKCS7SM2;
import com.itextpdf.text.pdf.security.PdfPKCS7;

/**
 * 服务端地址与接口调用，地址取自 config.properties
 */
public class ServerUtil {
	private static final Logger logger = Logger.getLogger(ServerUtil.class);

	/** 仿宋字体文件路径（SIMFANG_TTF_PATH），iText 的字体集合文件写作 "文件.ttc,0" */
	public static String getSimfangttfPath() {
		return Config.getValue("SIMFANG_TTF_PATH");
	}

	/**
	 * 签名服务器（SIGN_SERVER_URL）用签名容器 srvContainer 的私钥对数据做 PKCS#7 分离签名
	 * @return 签名（hex），失败时为 null
	 */
	public static String httpPostPdfSignData(byte[] data, String srvContainer) {
		HttpURLConnection conn = null;
		try {
			conn = CommonUtil.getHttpURLConnectionNew(Config.getValue("SIGN_SERVER_URL") + "?container=" + URLEncoder.encode(srvContainer, "UTF-8"));
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			InputStream is = conn.getInputStream();
			String reply = new String(CommonUtil.transInputstreamToBytes(is), "UTF-8").trim();
			is.close();
			if (reply.length() == 0 || reply.length() % 2 != 0 || !reply.matches("[0-9a-fA-F]+")) {
				logger.info("签名服务器返回：" + reply);
				return null;
			}
			return reply;
		} catch (Exception e) {
			logger.error("连接签名服务器失败：" + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 签名服务器（SIGN_VALIDATE_URL）验证国密签名：PKCS#7、签名范围的 SM3 摘要和签名容器
	 */
	public static boolean httpPostPdfSignValidateDataSm2(PdfPKCS7SM2 pk, String srvContainer) {
		if (pk == null) {
			return false;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("container", srvContainer);
		params.put("p7", CommonUtil.base64EncodeString(pk.getEncodedPKCS7()));
		params.put("digest", CommonUtil.bytesToHexString(pk.getDigest()));
		return "0".equals(CommonUtil.httpPost(Config.getValue("SIGN_VALIDATE_URL"), params, "UTF-8").trim());
	}

	/**
	 * 签名服务器（SIGN_VALIDATE_URL）验证签名证书是否为签名容器 srvContainer 的有效证书
	 */
	public static boolean httpPostPdfSignValidateData(PdfPKCS7 pk, String srvContainer) {
		try {
			X509Certificate cert = pk.getSigningCertificate();
			Map<String, String> params = new HashMap<String, String>();
			params.put("container", srvContainer);
			params.put("cert", CommonUtil.base64EncodeString(cert.getEncoded()));
			return "0".equals(CommonUtil.httpPost(Config.getValue("SIGN_VALIDATE_URL"), params, "UTF-8").trim());
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
			return false;
		}
	}
}
