/*
 * Turns an invoice bean into a PDF with a QR code. genealPDF writes the bean's fields as an XML
 * packet and hands it, with a FreeMarker template name, to JointInsuranceControl, which writes a
 * PDF whose name ends in "_temp". addBarcode then stamps a QR code into a copy named without that
 * suffix. addBarcode reports failure by throwing, and genealPDF turns that into a null result.
 * main runs testPdf, which feeds the whole path one fixed sample invoice.
 */
package com.gardaza.pdf.gen;

import com.esawebpro.createpdf.control.JointInsuranceControl;
import com.gardaza.NXServerSignShell;
import com.gardaza.pdf.gen.bean.InvoiceBean;
import com.gardaza.pdf.gen.utils.StringUtils;
import com.gardaza.pdf.gen.utils.TemplateConfiguration;

import freemarker.template.Configuration;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class GenealPDF {
    private static Logger logger = Logger.getLogger(GenealPDF.class);
    
    public static void main(String[] args) {
        testPdf();
    }

    private static void testPdf() {
        InvoiceBean invoiceBean = new InvoiceBean();
        invoiceBean.setId("4a7ec2f8-2c02-42b4-af21-62edfa471386");
        invoiceBean.setTaxCompany("北京测试公司");
        invoiceBean.setTaxName("张三");
        invoiceBean.setTaxNum("10325050");
        invoiceBean.setTaxType("测试税");
        invoiceBean.setTaxPrice("15151");
        invoiceBean.setTaxType1("测试税");
        invoiceBean.setTaxPrice1("15320");
        invoiceBean.setTaxTotalPrice("贰佰肆拾陆圆整");
        invoiceBean.setTaxDate("2018-04-13 02:18:16");
        invoiceBean.setCreateDate("2018-04-13 02:18:16");
        // Only row 1 of the numbered rows is set, so the packet gets exactly one PRODUCT element.
        // The template name is resolved by the shared configuration's class-path loader.
        genealPDF(invoiceBean, "testpdf", "/31.ftl", TemplateConfiguration.getConfiguation());
    }

    /**
     * 添加二维码
     * @throws Exception
     */
    public static void addBarcode(String sourcePath,String descPath,String content) throws Exception{
        try {
            NXServerSignShell signShell = new NXServerSignShell();
            // Adds a 60 by 60 QR code placed at 130, 735 on page 1. A failure is thrown to the
            // caller.
            boolean added = "0".equals(signShell.init(sourcePath, descPath, false))
                    && signShell.addBarcode(content, "QRCode", 60, 60, 130, 735, 1);
            // close runs before the result check, so a false result from init or addBarcode still
            // closes the shell. An exception thrown inside init or addBarcode skips it.
            signShell.close();
            if (!added) {
                throw new Exception("添加二维码失败：" + descPath);
            }
            logger.info("生成pdf路径:" + descPath);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing so that genealPDF can see the failure and return null.
            throw e;
        }
    }

    /**
     * Builds a GBK-declared XML packet from the invoice, renders it through the FreeMarker
     * template to a "_temp" PDF, then stamps a QR code into a copy without the suffix. Returns
     * that final path, "2" when model is null, or null when the PDF could not be made.
     */
    public static String genealPDF(InvoiceBean model,String filePdfName,String ftlName,Configuration configuation){
        // Kept as the result when model is null; "2" contains no "_temp" name, so the final
        // replace returns it unchanged.
        String xml2PdfPath = "2";

        if (model != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
            sb.append("<PACKET type=\"REQUEST\" version=\"1.0\" >");

            sb.append("<BODY>");

            sb.append("<TAXCOMPANY>");
            // Values are XML-escaped; a null value is written as the text "null".
            sb.append(StringEscapeUtils.escapeXml(model.getTaxCompany()));
            sb.append("</TAXCOMPANY>");

            sb.append("<TAXNAME>");
            sb.append(StringEscapeUtils.escapeXml(model.getTaxName()));
            sb.append("</TAXNAME>");

            sb.append("<TAXNUM>");
            sb.append(StringEscapeUtils.escapeXml(model.getTaxNum()));
            sb.append("</TAXNUM>");

            //第一排
            sb.append("<PRODUCT_LIST>");
            // Each of the four rows is written only when its type is non-null and non-empty. A row
            // pairs its own type and price with the single shared taxDate, so a row with a type
            // but no price still gets a TAXPRICE element.
            if (!StringUtils.isEmpty(model.getTaxType1())){
                sb.append("<PRODUCT>");
                sb.append("<TAXTYPE>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxType1()));
                sb.append("</TAXTYPE>");

                sb.append("<TAXDATE1>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxDate()));
                sb.append("</TAXDATE1>");

                sb.append("<TAXPRICE>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxPrice1()));
                sb.append("</TAXPRICE>");

                sb.append("</PRODUCT>");
            }

            //第二排
            if (!StringUtils.isEmpty(model.getTaxType2())){
                sb.append("<PRODUCT>");
                sb.append("<TAXTYPE>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxType2()));
                sb.append("</TAXTYPE>");

                sb.append("<TAXDATE1>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxDate()));
                sb.append("</TAXDATE1>");

                sb.append("<TAXPRICE>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxPrice2()));
                sb.append("</TAXPRICE>");

                sb.append("</PRODUCT>");
            }

            //第三排
            if (!StringUtils.isEmpty(model.getTaxType3())){
                sb.append("<PRODUCT>");
                sb.append("<TAXTYPE>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxType3()));
                sb.append("</TAXTYPE>");

                sb.append("<TAXDATE1>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxDate()));
                sb.append("</TAXDATE1>");

                sb.append("<TAXPRICE>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxPrice3()));
                sb.append("</TAXPRICE>");

                sb.append("</PRODUCT>");
            }

            //第四排
            if (!StringUtils.isEmpty(model.getTaxType4())){
                sb.append("<PRODUCT>");
                sb.append("<TAXTYPE>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxType4()));
                sb.append("</TAXTYPE>");

                sb.append("<TAXDATE1>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxDate()));
                sb.append("</TAXDATE1>");

                sb.append("<TAXPRICE>");
                sb.append(StringEscapeUtils.escapeXml(model.getTaxPrice4()));
                sb.append("</TAXPRICE>");

                sb.append("</PRODUCT>");
            }

            sb.append("</PRODUCT_LIST>");

            sb.append("<TAXTOTALPRICE>");
            sb.append(StringEscapeUtils.escapeXml(model.getTaxTotalPrice()));
            sb.append("</TAXTOTALPRICE>");

            sb.append("<TAXDATETWO>");
            // TAXDATETWO is the time of generation, formatted to the minute, and not a value taken
            // from the bean.
            sb.append(StringUtils.getCurrTimeString("yyyy-MM-dd HH:mm"));
            sb.append("</TAXDATETWO>");


            sb.append("</BODY> ");
            sb.append("</PACKET>");
            // A caller may pass null to use the shared configuration from TemplateConfiguration.
            if (configuation == null){
                configuation = TemplateConfiguration.getConfiguation();
            }
            xml2PdfPath = new JointInsuranceControl().xmlString2Pdf(filePdfName+"_temp", sb.toString(),ftlName,configuation);
            try {
                // The QR code encodes the temporary PDF's path string. The output path swaps every
                // occurrence of filePdfName+"_temp" for filePdfName, so if the returned path is
                // /out/testpdf_temp.pdf the stamped copy is /out/testpdf.pdf.
                addBarcode(xml2PdfPath,xml2PdfPath.replace(filePdfName+"_temp", filePdfName),xml2PdfPath);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else {
            logger.info("传入pdf参数对象不能为空");
        }
        // The same replace yields the stamped copy's path; the temporary file is left in place.
        return xml2PdfPath.replace(filePdfName+"_temp", filePdfName);
    }
}
