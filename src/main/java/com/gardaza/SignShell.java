/*
 * Each instance owns one SealControl. Opening, locate and offset settings, seal and barcode
 * placement, and close all act on that same object. The shell itself only records the PDF path and
 * returns the delegate's results.
 */
package com.gardaza;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import com.gardaza.pdfsign.SealControl;

/**
 * 各签章外壳的基类：打开PDF、放置印章、关闭，转交给 SealControl。
 * 服务端签名和验证由子类实现，这里的默认实现返回 "99"（其他错误）。
 */
public abstract class SignShell {
	/**
	 * Uses getClass(), so subclasses log under their own class name.
	 */
	protected final Logger logger = Logger.getLogger(getClass());
	/**
	 * Created with the instance; this class never replaces it.
	 */
	protected SealControl sealControl = new SealControl();
	/**
	 * Set only by the path-based init overloads. Stream-based init leaves it unchanged.
	 */
	protected String pdfPath;
	/**
	 * Neither sealCode nor operLoginName is assigned anywhere in this class.
	 */
	protected String sealCode;
	protected String operLoginName;

	/**
	 * @return "0"表示成功，"3"表示文件不存在，"99"表示失败
	 */
	public String init(String pdfPath, String signedPdfPath, boolean isIncludeSign) {
		this.pdfPath = pdfPath;
		return sealControl.init(pdfPath, signedPdfPath, isIncludeSign);
	}

	public String init(String pdfPath, String signedPdfPath, byte[] pdfPassword, boolean isIncludeSign) {
		this.pdfPath = pdfPath;
		return sealControl.init(pdfPath, signedPdfPath, pdfPassword, isIncludeSign);
	}

	public String init(InputStream pdfInputStream, OutputStream pdfOutputStream, boolean isIncludeSign) {
		// This overload without a password passes null as the password.
		return sealControl.init(pdfInputStream, pdfOutputStream, null, isIncludeSign);
	}

	public String init(InputStream pdfInputStream, OutputStream pdfOutputStream, byte[] pdfPassword, boolean isIncludeSign) {
		return sealControl.init(pdfInputStream, pdfOutputStream, pdfPassword, isIncludeSign);
	}

	public void close() {
		sealControl.close();
	}

	public void setLocateMode(int locateMode) {
		sealControl.setLocateMode(locateMode);
	}

	public void setLeftOffset(int leftOffset) {
		sealControl.setLeftOffset(leftOffset);
	}

	public void setUpOffset(int upOffset) {
		sealControl.setUpOffset(upOffset);
	}

	/**
	 * @return "0"成功，"7"关键字未找到，"99"失败
	 */
	public String addSeal(byte[] sealImgBytes, String keyText, float opacity) {
		return sealControl.addSeal(sealImgBytes, keyText, opacity);
	}

	public String addSeal(byte[] sealImgBytes, float xPosition, float yPosition, int pageNum, float opacity) {
		return sealControl.addSeal(sealImgBytes, xPosition, yPosition, pageNum, opacity);
	}

	public boolean addBarcode(String text, String barcodeType, int width, int height, int xPosition, int yPosition, int pageNum) {
		return sealControl.addBarcode(text, barcodeType, width, height, xPosition, yPosition, pageNum);
	}

	/**
	 * Whatever the arguments, this default returns the generic failure code until a subclass
	 * overrides it.
	 */
	public String sign(String srvContainer, boolean flag) {
		return "99";
	}

	public String verifySign(String pdfPath, String srvContainer) {
		return "99";
	}

	public String verifySign(String pdfPath, String srvContainer, boolean timestamp) {
		return "99";
	}

	public String getSignInfo(String pdfPath, String srvContainer) {
		return "99";
	}
}
