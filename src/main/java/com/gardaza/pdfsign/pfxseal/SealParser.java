package com.gardaza.pdfsign.pfxseal;

import java.io.StringReader;
import java.util.Properties;

import com.gardaza.pdfsign.util.CommonUtil;

/**
 * 软印章文件解析。软印章文件是 UTF-8 的属性文本：
 * <pre>
 * sealImage=印章图片（Base64）
 * pfx=PFX证书（Base64）
 * pfxPassword=证书口令
 * sealCode=印章编码
 * operLoginName=操作员登录名
 * </pre>
 * 也接受整个文件再经 Base64 编码后的内容（ESA2012 平台下载的形式）。
 */
public class SealParser {
	private byte[] sealImageData;
	private byte[] pfxCertBytes;
	private String pfxCertPwd;
	private String sealCode;
	private String operLoginName;

	public void parser(byte[] sealFileBytes) throws Exception {
		String text = new String(sealFileBytes, "UTF-8").trim();
		if (!text.contains("sealImage=")) {
			text = new String(CommonUtil.base64DecodeByte(text.getBytes("UTF-8")), "UTF-8");
		}
		Properties props = new Properties();
		props.load(new StringReader(text));
		sealImageData = CommonUtil.base64DecodeByte(required(props, "sealImage").getBytes("UTF-8"));
		pfxCertBytes = CommonUtil.base64DecodeByte(required(props, "pfx").getBytes("UTF-8"));
		pfxCertPwd = required(props, "pfxPassword");
		sealCode = props.getProperty("sealCode", "");
		operLoginName = props.getProperty("operLoginName", "");
	}

	private static String required(Properties props, String key) {
		String value = props.getProperty(key);
		if (value == null || value.length() == 0) {
			throw new IllegalArgumentException("软印章文件缺少 " + key);
		}
		return value;
	}

	public byte[] getSealImageData() {
		return sealImageData;
	}

	public byte[] getPfxCertBytes() {
		return pfxCertBytes;
	}

	public String getPfxCertPwd() {
		return pfxCertPwd;
	}

	public String getSealCode() {
		return sealCode;
	}

	public String getOperLoginName() {
		return operLoginName;
	}
}
