/*
 * Manual QR code checks. main renders a QR image through SealControl and dumps its raw bytes to a
 * file. genBarcodePdf hashes a PDF with SHA-1, wraps the hash with a fixed key and user id as
 * JSON, and stamps that JSON as a QR code into a copy of the PDF.
 */
package com.gardaza.pdf.mobile;

import com.alibaba.fastjson.JSON;
import com.gardaza.NXServerSignShell;
import com.itextpdf.text.Image;
import com.gardaza.pdfsign.SealControl;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.HashUtil;

import java.io.File;

public class BarcodeTest {
    private static String sourcePath = "d:/tmp/111.pdf";
    private static String descPath = "d:/tmp/111_barcode1.pdf";

    public static void main(String[] args) {
        Image addBarcode = new SealControl().addBarcode("jsdfjlsjdflsjdifjsld", "QRCode");
        byte[] rawData = addBarcode.getRawData();
        // Printing the array shows only its type and identity hash, not its bytes.
        System.out.println(rawData);
        CommonUtil.writeBytesToFile(rawData, "d:/tmp/abcd1.raw");
    }

    private static void genBarcodePdf(String sourcePath,String descPath){
        try {
            String hashData = HashUtil.hash(new File(sourcePath), HashUtil.SHA1);
            String barcodeKey = "123123";
            String barcodeUserid = "ceshi";
            BarcodeInfo barcode = new BarcodeInfo(barcodeKey, barcodeUserid, hashData);
            String jsonString = JSON.toJSONString(barcode);
            System.out.println(jsonString);
            addBarcode(sourcePath,descPath,jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加二维码
     * @throws Exception
     */
    public static void addBarcode(String sourcePath,String descPath,String content) throws Exception{
        try {
            NXServerSignShell signShell = new NXServerSignShell();
            // The results of init and addBarcode are ignored, and exceptions are only printed. A
            // caller therefore cannot tell a failed stamp from a good one.
            signShell.init(sourcePath, descPath, false);
            signShell.addBarcode(content, "QRCode", 60, 60, 130, 735, 1);
            signShell.close();
            System.out.println("生成pdf路径:" + descPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
