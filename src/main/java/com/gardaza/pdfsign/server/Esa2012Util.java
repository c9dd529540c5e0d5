/*
 * Talks to the seal platform over HTTP. One call downloads seal bytes with a GET and returns them
 * base64-encoded. Three calls POST signing-log records as form parameters, and each reports
 * success only when the server replies "0". The only shared state is the static logger, and the
 * methods can be called in any order.
 */
package com.gardaza.pdfsign.server;

import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 2012接口工具
 */
public class Esa2012Util {
	private static final Logger logger = Logger.getLogger(Esa2012Util.class);
	/**
	 * 从esa2012平台获取印章数据
	 * @param serverUrl 服务器地址
	 * @param sealCode 印章特征码
	 * @param sealType 印章类型
	 * @return String 印章base64数据，返回内容含error时为"1"
	 */
	public static String downloadPfxSealFromEsa2012(String serverUrl, String sealCode, int sealType) {
		// Parameters are appended as given, with no encoding step here. For example, sealType 2
		// and sealCode "AB" give "<serverUrl>?action=1&sealtype=2&sealcode=AB".
		StringBuffer sb = new StringBuffer();
		sb.append(serverUrl);
		sb.append("?action=1");
		sb.append("&sealtype=").append(sealType);
		sb.append("&sealcode=").append(sealCode);
		// Stays empty if opening or reading the connection throws IOException, so callers can see
		// three outcomes: "", "1", or base64 seal data.
		String pfxSealData = "";
		try {
			HttpURLConnection connection = CommonUtil.getHttpURLConnectionNew(sb.toString());
			InputStream is = connection.getInputStream();
			byte[] bytes = CommonUtil.transInputstreamToBytes(is);
			is.close();
			// The body is decoded with the platform default charset for the check; the raw bytes
			// are what gets base64-encoded.
			pfxSealData = new String(bytes);
			// Any body that contains "error" anywhere in its decoded text becomes "1", even a
			// binary body whose bytes happen to decode to that text.
			if (pfxSealData.contains("error")) {
				pfxSealData = "1";
			} else {
				pfxSealData = CommonUtil.base64EncodeString(bytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pfxSealData;
	}
	
	
	/**
	 * 记录签章日志到ESA2012
	 * @param serverUrl 平台的地址
	 * @param sealCode 印章特征码
	 * @param loginName 登录名
	 * @param fileName 文件名
	 * @param cert 证书字节数组
	 * @return true成功
	 */
	public static boolean logToESA2012New(String serverUrl, String sealCode,String loginName, String fileName,byte[] cert){
		logger.info("记录签章日志，印章特性码[" + sealCode + "]，登录名[" + loginName + "]，文件名[" + fileName + "]");
		// Always sends sealtype "1". The seal code is base64-encoded with the one-argument
		// overload, while the file name uses the configured charset. The cert parameter is omitted
		// for a null or empty array.
		boolean logResult = false;
		//post参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "5");
		params.put("sealtype", "1");
		params.put("loginname", loginName);
		params.put("sealcode", CommonUtil.base64EncodeString(sealCode));
		params.put("filename", CommonUtil.base64EncodeString(fileName, Config.getDefaultCharSet()));
		if(cert!=null&&cert.length>0){
			params.put("cert",CommonUtil.base64EncodeString(cert));//base64编码
		}
		String result = "";
		try {
			result = CommonUtil.httpPost(serverUrl, params, Config.getDefaultCharSet());
			// The reply must be exactly "0" with no trimming, so "0\n" counts as failure here,
			// unlike in shortCertLogs.
			if ((result != null) && ("0".equals(result))) {
				logResult = true;
			}
		} catch (Exception e) {
			logger.info("记录签章日志失败");
			logger.error(CommonUtil.getExceptionInfo(e));
			e.printStackTrace();
		}

		return logResult;
	}
	
	
	
	/**
	 * 记录签章日志到esa2012
	 * @param serverUrl
	 * @param sealCode
	 * @param loginName
	 * @param fileName
	 * @return true成功
	 */
	public static boolean logToESA2012(String serverUrl, String sealCode,String loginName, String fileName){
		boolean logResult = false;
		try{
			logger.info("记录签章日志，印章特性码[" + sealCode + "]，登录名[" + loginName + "]，文件名[" + fileName + "]");
			// The post is sent only when URL, seal code and login name all pass isNotNull;
			// otherwise false is returned without a request. Unlike logToESA2012New, the seal code
			// goes as plain text and no sealtype is sent.
			if (CommonUtil.isNotNull(serverUrl) && CommonUtil.isNotNull(sealCode) && CommonUtil.isNotNull(loginName)) {
				//post参数
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "5");
				params.put("loginname", loginName);
				params.put("sealcode", sealCode);
				params.put("filename", CommonUtil.base64EncodeString(fileName, Config.getDefaultCharSet()));
				String result = CommonUtil.httpPost(serverUrl, params, Config.getDefaultCharSet());
				
				if ((result != null) && ("0".equals(result))) {
					logResult = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return logResult;
	}
	
	/**
	 * 短证签名，记录证书信息,以供后台审核
	 * @param url
	 * @param certPubKey
	 * @param certNum
	 * @param fileName
	 * @param sealImgBytes
	 * @param projectNum
	 * @param isUser
	 * @return true成功
	 */
	public static boolean shortCertLogs(String url, byte[] certPubKey, String certNum, String fileName,byte[] sealImgBytes, String projectNum, String isUser){
		// This runs before the try, so a null certPubKey or sealImgBytes throws
		// NullPointerException out of the method instead of returning false.
		logger.info("公钥长度：" + certPubKey.length + ";证书号:"+ certNum + ";印章内容："+ sealImgBytes.length + ";项目号：" + projectNum);
		boolean logRsulet = false;
		try{
			if(CommonUtil.isNotNull(url) && CommonUtil.isNotNull(certNum) && CommonUtil.isNotNull(fileName) && CommonUtil.isNotNull(projectNum) && CommonUtil.isNotNull(isUser) ){
				//post参数
				Map<String, String> params = new HashMap<String, String>();
				params.put("certPubKeyStr",  CommonUtil.getBase64String(certPubKey)); 
				params.put("certNum", certNum);  
				params.put("fileName", CommonUtil.base64EncodeString(fileName, Config.getDefaultCharSet()));  
				params.put("sealImgBytesStr", CommonUtil.getBase64String(sealImgBytes));
				params.put("projectNum", projectNum);
				params.put("isUser", isUser);
				
				String result = CommonUtil.httpPost(url, params, Config.getDefaultCharSet());
				
				// The reply is trimmed before comparing, so surrounding whitespace or a trailing
				// newline still counts as success.
				if ((result != null) && ("0".equals(result.trim()))) {
					logRsulet = true;
				}
			}
			return logRsulet;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

}
