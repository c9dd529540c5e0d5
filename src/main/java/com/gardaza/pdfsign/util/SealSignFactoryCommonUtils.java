/*
 * Convenience entry points, each of which builds a new SealSignFactoryCommon so no factory state
 * is shared between calls. Each runs init, add and sign in one chain and returns the string code
 * from sign. Keyword overloads use SIGNBYKEYWORDONE, position overloads use SIGNBYPOSITIONONE, and
 * isSingleChapter fills the FLAG slot.
 */
package com.gardaza.pdfsign.util;

import com.gardaza.pdfsign.bean.sealBean.SignMethodInfo;

public class SealSignFactoryCommonUtils {
	public static String signByKeyword(String pdfPath, String targetPath, String keyword, boolean isSingleChapter,
			String sealCode, String certNo) {
		SealSignFactoryCommon factory = new SealSignFactoryCommon();
		return factory.init(SignMethodInfo.SIGNBYKEYWORDONE)
				.add(pdfPath, targetPath, keyword, isSingleChapter, sealCode, certNo).sign();
	}
	
	public static String signByKeyword(String pdfPath, String targetPath, String keyword, boolean isSingleChapter, String sealCode) {
		SealSignFactoryCommon factory = new SealSignFactoryCommon();
		return factory.init(SignMethodInfo.SIGNBYKEYWORDONE).add(pdfPath, targetPath, keyword, isSingleChapter, sealCode).sign();
	}
	
	
	/**
	 * Coordinates are in millimetres, and sign converts them to PDF points. Without certNo, the
	 * seven-argument form is used and CERTNO stays unset.
	 */
	public static String signByPosition(String pdfPath, String targetPath, float xPosition, float yPosition,
			int pageNo, boolean isSingleChapter, String sealCode) {
		SealSignFactoryCommon factory = new SealSignFactoryCommon();
		return factory.init(SignMethodInfo.SIGNBYPOSITIONONE)
				.add(pdfPath, targetPath, xPosition, yPosition, pageNo, isSingleChapter, sealCode).sign();
	}
	
	public static String signByPosition(String pdfPath, String targetPath, float xPosition, float yPosition,
			int pageNo, boolean isSingleChapter, String sealCode, String certNo) {
		SealSignFactoryCommon factory = new SealSignFactoryCommon();
		return factory.init(SignMethodInfo.SIGNBYPOSITIONONE)
				.add(pdfPath, targetPath, xPosition, yPosition, pageNo, isSingleChapter, sealCode, certNo).sign();
	}
}
