/*
 * Calls the seal and signing servers over HTTP, taking endpoints from Config. The three static
 * fields are read once, when the class loads; the other endpoints are looked up on each call. Form
 * posts go through CommonUtil.httpPost as UTF-8. The QR-code and signing calls open their own
 * HttpURLConnection and return null on failure, and httpPostPdfSignBytes turns that null into an
 * exception. Both validation methods treat a trimmed reply of "0" as valid.
 */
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
import com.gardaza.pdfsign.exceptions.PdfSignException;
import com.itextpdf.text.pdf.security.PdfPKCS7;

/**
 * 服务端地址与接口调用，地址取自 config.properties
 */
@SuppressWarnings("rawtypes")
public class ServerUtil {
	private static final Logger logger = Logger.getLogger(ServerUtil.class);

	/** 以流方式签章时的中间PDF文件（PDF_TEMP_PATH） */
	public static String pdfTempPath = Config.getValue("PDF_TEMP_PATH", new java.io.File(System.getProperty("java.io.tmpdir"), "pdfsign_tmp.pdf").getPath());
	/** H5 印章图片服务（SEAL_IMG_MOBILE_H5_URL） */
	public static String getSealImgMobileH5ServletUrl = Config.getValue("SEAL_IMG_MOBILE_H5_URL");
	/** 按手机密钥取签名数据的服务（SIGNDATA_BY_KEY_URL） */
	public static String getSealImgMobileKeyServletUrl = Config.getValue("SIGNDATA_BY_KEY_URL");

	/** 二维码生成服务（QRCODE_GEN_URL） */
	public static String getQrcodeGenMobileServletUrl() {
		return Config.getValue("QRCODE_GEN_URL");
	}

	/** 按用户名、口令取印章：应答为 "印章名=印章图片base64"，"005" 要求客户端本地校验，短应答为结果码 */
	public static String httpPostGetSealImg(Map params) {
		return CommonUtil.httpPost(Config.getValue("SEAL_IMG_URL"), params, "UTF-8");
	}

	/** 按印章编码、证书编号取印章和证书：应答为 "证书_口令_印章图片"，均为base64 */
	public static String httpPostGetSealImgAndCertData(Map params) {
		return CommonUtil.httpPost(Config.getValue("SEAL_CERT_URL"), params, "UTF-8");
	}

	/** 取印章及手机密钥对应的签名：应答为 "印章名=印章图片base64_签名数据hex" */
	public static String httpPostGetSealImgMobile(Map params) {
		return CommonUtil.httpPost(Config.getValue("SEAL_IMG_MOBILE_URL"), params, "UTF-8");
	}

	/** H5 取印章（及签名数据）：应答为 "印章名=印章图片base64[_签名数据hex]" */
	public static String httpPostGetSealImgMobileH5(Map params) {
		return CommonUtil.httpPost(getSealImgMobileH5ServletUrl, params, "UTF-8");
	}

	/** 按手机密钥取手机端签好的签名数据（hex） */
	public static String httpPostGetSigndataBykeyMobile(Map<String, String> params) {
		return CommonUtil.httpPost(getSealImgMobileKeyServletUrl, params, "UTF-8");
	}

	/**
	 * 请求二维码：data 为已做URL编码的base64(JSON)，作为表单字段 data 发送
	 * @return 应答JSON，失败时为 null
	 */
	public static String httpPostQRCodeData(String data, String url) {
		try {
			HttpURLConnection conn = CommonUtil.getHttpURLConnectionNew(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			// The body is written as is, so data must already be URL-encoded; a raw '+' or '&'
			// would change the field's value.
			os.write(("data=" + data).getBytes("UTF-8"));
			os.close();
			InputStream is = conn.getInputStream();
			// Any failure, from connecting to reading, is caught below and reported as null.
			String reply = new String(CommonUtil.transInputstreamToBytes(is), "UTF-8");
			is.close();
			return reply;
		} catch (Exception e) {
			logger.error("连接二维码服务失败：" + e.getMessage());
			return null;
		}
	}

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
			// The container name is URL-encoded so spaces or '&' in it cannot break the query
			// string.
			conn = CommonUtil.getHttpURLConnectionNew(Config.getValue("SIGN_SERVER_URL") + "?container=" + URLEncoder.encode(srvContainer, "UTF-8"));
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream os = conn.getOutputStream();
			// The data goes out as raw bytes, not form-encoded.
			os.write(data);
			os.close();
			InputStream is = conn.getInputStream();
			String reply = new String(CommonUtil.transInputstreamToBytes(is), "UTF-8").trim();
			is.close();
			// Only a non-empty, even-length hex string is accepted as a signature. "3082" passes,
			// while "fail" (not hex) or "abc" (odd length) is logged and yields null.
			if (reply.length() == 0 || reply.length() % 2 != 0 || !reply.matches("[0-9a-fA-F]+")) {
				logger.info("签名服务器返回：" + reply);
				return null;
			}
			return reply;
		} catch (Exception e) {
			logger.error("连接签名服务器失败：" + e.getMessage());
			return null;
		} finally {
			// Disconnect runs on success and failure alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 签名服务器对数据的签名（字节）；服务端没有返回签名时抛出 PdfSignException
	 */
	public static byte[] httpPostPdfSignBytes(byte[] data, String srvContainer) {
		// A null reply is passed to hexToByte, and a null result becomes PdfSignException, so
		// callers never receive a null array.
		byte[] sign = CommonUtil.hexToByte(httpPostPdfSignData(data, srvContainer));
		if (sign == null) {
			throw new PdfSignException("数字签名失败，请检查！(服务端签名为空)");
		}
		return sign;
	}

	/**
	 * 签名服务器（SIGN_VALIDATE_URL）验证国密签名：PKCS#7、签名范围的 SM3 摘要和签名容器
	 */
	public static boolean httpPostPdfSignValidateDataSm2(PdfPKCS7SM2 pk, String srvContainer) {
		// A null PKCS#7 returns false without calling the server.
		if (pk == null) {
			return false;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("container", srvContainer);
		// The server receives the encoded PKCS#7 as base64 and the digest as hex, next to the
		// container name.
		params.put("p7", CommonUtil.base64EncodeString(pk.getEncodedPKCS7()));
		params.put("digest", CommonUtil.bytesToHexString(pk.getDigest()));
		return "0".equals(CommonUtil.httpPost(Config.getValue("SIGN_VALIDATE_URL"), params, "UTF-8").trim());
	}

	/**
	 * 签名服务器（SIGN_VALIDATE_URL）验证签名证书是否为签名容器 srvContainer 的有效证书
	 */
	public static boolean httpPostPdfSignValidateData(PdfPKCS7 pk, String srvContainer) {
		// Unlike the SM2 variant, exceptions here are logged and turned into false, including one
		// raised while reading the signing certificate.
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
