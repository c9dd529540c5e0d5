/*
 * Signs at a keyword through SealSignFactoryMobile with SIGNBYKEYWORDONE, passing two empty
 * strings after the paths, and returns sign()'s result string.
 */
package com.gardaza.pdfsign.util;

import com.gardaza.pdfsign.bean.sealBean.SignMethodInfoMobile;

/** 移动端签章：印章与手机密钥对应的签名取自印章服务器 */
public class SealSignServerMobileUtils {

	public static String signByKeyword(String srcPath, String tempPath, String keyword, int leftOffset, boolean flag, String sealTypeCode,
			float opacity, String mobileKey) {
		return new SealSignFactoryMobile().init(SignMethodInfoMobile.SIGNBYKEYWORDONE)
				.add(srcPath, tempPath, "", "", keyword, leftOffset, flag, sealTypeCode, opacity, mobileKey).sign();
	}
}
