/*
 * Fills three AcroForm fields of a fixed input PDF and writes a flattened copy to a fixed output
 * path. The stamper writes its output on close using the reader, so it is closed before the
 * reader. I/O and document errors are only printed, so a failed run still exits normally.
 */
package com.gardaza.pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 表单域操作
 */
public class PdfForm {
    public static void main(String[] args){
        try {
            PdfReader reader = new PdfReader("D:\\form.pdf");
            PdfStamper stamper = new PdfStamper(reader,new FileOutputStream("D:\\form_1.pdf"));
            AcroFields form = stamper.getAcroFields();
            form.setField("1","1");
            form.setField("2","2");
            form.setField("3","3");
            // Flattening turns the filled fields into static page content, so the output copy can
            // no longer be edited as a form.
            stamper.setFormFlattening(true);//清除表单区域
            stamper.close();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }
}
