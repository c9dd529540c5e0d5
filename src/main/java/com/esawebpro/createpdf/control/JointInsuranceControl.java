/*
 * Turns an XML data packet into a PDF file. The XML is parsed into a DOM and given to a FreeMarker
 * template as its single variable, doc. The template's output is read as XHTML, and iText's XML
 * worker lays it out on A4 pages with one embedded font for all text. Any failure along the way is
 * logged and reported as a null path.
 */
package com.esawebpro.createpdf.control;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.Config;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontProvider;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import freemarker.ext.dom.NodeModel;
import freemarker.template.Configuration;

/**
 * 由 XML 数据包和 FreeMarker 模板生成 PDF：模板以 doc 取得数据包（如 doc.PACKET.BODY.TAXCOMPANY），
 * 输出 XHTML，再排版为 PDF，中文使用 SIMFANG_TTF_PATH 字体。
 */
public class JointInsuranceControl {
	private static final Logger logger = Logger.getLogger(JointInsuranceControl.class);

	/**
	 * @param fileName 生成的PDF文件名（不含扩展名），放在 PDF_GEN_PATH 目录下
	 * @return 生成的PDF路径；失败时为 null
	 */
	public String xmlString2Pdf(String fileName, String xml, String ftlName, Configuration cfg) {
		try {
			// The XML is parsed before the output file is created, so malformed XML fails before
			// anything is written.
			NodeModel packet = NodeModel.wrap(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
			StringWriter xhtml = new StringWriter();
			cfg.getTemplate(ftlName, "UTF-8").process(java.util.Collections.singletonMap("doc", packet), xhtml);

			// The JVM temp directory is passed as the fallback when PDF_GEN_PATH is not
			// configured.
			File pdf = new File(Config.getValue("PDF_GEN_PATH", System.getProperty("java.io.tmpdir")), fileName + ".pdf");
			Document document = new Document(PageSize.A4);
			FileOutputStream out = new FileOutputStream(pdf);
			PdfWriter writer = PdfWriter.getInstance(document, out);
			document.open();
			// IDENTITY_H with embedding lets any character the font covers, Chinese included,
			// appear without a separate encoding.
			final BaseFont font = BaseFont.createFont(Config.getValue("SIMFANG_TTF_PATH"), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			XMLWorkerHelper.getInstance().parseXHtml(writer, document, new ByteArrayInputStream(xhtml.toString().getBytes("UTF-8")), null,
					java.nio.charset.Charset.forName("UTF-8"), new FontProvider() {
						public boolean isRegistered(String name) {
							return true;
						}

						public Font getFont(String name, String encoding, boolean embedded, float size, int style, BaseColor color) {
							// Every font family the markup asks for maps to this one font. A zero
							// or negative size becomes 12 points.
							return new Font(font, size <= 0 ? 12 : size, style, color);
						}
					});
			// The document is closed before the stream, so the writer can flush the finished PDF
			// into it.
			document.close();
			out.close();
			return pdf.getPath();
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
			return null;
		}
	}
}
