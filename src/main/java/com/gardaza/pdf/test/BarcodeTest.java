/*
 * Builds a QR code through SealControl from a fixed string, takes the raw data of the returned
 * iText Image and writes those bytes to a file. A second path hashes a source PDF with SHA1, wraps
 * a key, a user id and that hash in a BarcodeInfo, and serializes it to JSON. addBarcode then
 * stamps that JSON as a QR code onto the PDF through an NXServerSignShell, calling init,
 * addBarcode and close in that order.
 */
package com.gardaza.pdf.test;

import com.alibaba.fastjson.JSON;
import com.gardaza.NXServerSignShell;
import com.itextpdf.text.Image;
import com.gardaza.pdfsign.SealControl;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.HashUtil;
import com.gardaza.pdf.mobile.BarcodeInfo;

import java.io.File;

public class BarcodeTest {
	
	private static String sourcePath = "d:/tmp/111.pdf";  //原生pdf
	
	private static String descPath = "d:/tmp/111_barcode1.pdf";  //带二维码的pdf
	
	public static void main(String[] args) {
		// "QRCode" is the same type string that addBarcode below passes to NXServerSignShell.
		Image barcodeImage = new SealControl().addBarcode("jsdfjlsjdflsjdifjsld", "QRCode");
		
		byte[] bytes = barcodeImage.getRawData();
		System.out.println(bytes);
		
		CommonUtil.writeBytesToFile(bytes, "d:/tmp/abcd1.raw");
	}

	/**
	 * 生成带二维码的pdf
	 */
	private static void genBarcodePdf(String sourcePath, String descPath) {
		try {
			// The SHA1 digest of the whole source file goes into the payload, so the barcode
			// content changes whenever the PDF bytes change.
			String folderHash = HashUtil.hash(new File(sourcePath),HashUtil.SHA1);
			String barcodeKey = "123123";
			String barcodeUserid = "ceshi";
			BarcodeInfo barcode = new BarcodeInfo(barcodeKey, barcodeUserid, folderHash);
			String jsonString = JSON.toJSONString(barcode);
			System.out.println(jsonString);
			addBarcode(sourcePath, descPath, jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public static void addBarcode(String sourcePath, String descPath,
			String content) throws Exception {
		try {
			NXServerSignShell signShell = new NXServerSignShell();  
			String strFilePath = sourcePath;  
			String strDestinationPath = descPath;  
			// init takes the input and output paths and must run before addBarcode and close on
			// the same shell.
			signShell.init(strFilePath, strDestinationPath, false);  
			// The 60 by 60 size and the (130, 735) position go straight to addBarcode for page 1,
			// in whatever units NXServerSignShell uses.
			int well = 60;  
			int hell = 60; 
			int bottomx = 130;
			int bottomy = 735;
			int page = 1;
			signShell.addBarcode(content, "QRCode", well, hell,  bottomx, bottomy, page);
			
			// close is reached only if init and addBarcode did not throw.
			signShell.close();
			System.out.println("生成pdf路径:" + descPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	} 

}
