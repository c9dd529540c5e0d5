package com.gardaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.pdf.gen.GenealPDF;
import com.gardaza.pdf.gen.bean.InvoiceBean;
import com.gardaza.pdf.gen.utils.TemplateConfiguration;
import com.gardaza.pdfsign.SealControl;
import com.gardaza.pdfsign.cert.CertSource;
import com.gardaza.pdfsign.server.SignOneServerSignature;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.ExternalSignature;

import stubs.StandInServer;

/** The invoice PDF from its template, and signing through SignOne with online verification. */
public class SignOneTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static StandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.get();
	}

	@Test
	public void anInvoiceIsRenderedFromItsTemplateWithAQrCode() throws Exception {
		System.setProperty("PDF_GEN_PATH", tmp.getRoot().getPath());
		try {
			InvoiceBean invoice = new InvoiceBean();
			invoice.setTaxCompany("北京测试&公司");
			invoice.setTaxDate("2019-05-06");
			invoice.setTaxName("张三");
			invoice.setTaxNum("10325050");
			invoice.setTaxType1("增值税");
			invoice.setTaxPrice1("15320");
			invoice.setTaxType2("印花税");
			invoice.setTaxPrice2("88");
			invoice.setTaxTotalPrice("壹万伍仟肆佰零捌圆整");
			String path = GenealPDF.genealPDF(invoice, "invoice", "/31.ftl", TemplateConfiguration.getConfiguation());
			assertEquals(new File(tmp.getRoot(), "invoice.pdf").getPath(), path);
			PdfReader reader = new PdfReader(path);
			String text = PdfTextExtractor.getTextFromPage(reader, 1);
			for (String expected : new String[] { "北京测试&公司", "张三", "10325050", "增值税", "15320", "2019-05-06", "印花税", "88", "壹万伍仟肆佰零捌圆整" }) {
				assertTrue(expected, text.contains(expected));
			}
			assertEquals(1, PageContentTest.images(reader, 1).size()); // the QR code
			reader.close();
			assertEquals("2", GenealPDF.genealPDF(null, "invoice", "/31.ftl", null));
			// the PDF with the QR code cannot be written where a folder of its name stands
			assertTrue(new File(tmp.getRoot(), "blocked.pdf").mkdir());
			assertNull(GenealPDF.genealPDF(invoice, "blocked", "/31.ftl", null));
		} finally {
			System.clearProperty("PDF_GEN_PATH");
		}
	}

	static CertSource signOne() {
		return new CertSource() {
			public ExternalSignature getExternalSignature() {
				return new SignOneServerSignature();
			}

			public Certificate[] getCertChain() {
				return null;
			}
		};
	}

	File signWithServer(int type) throws Exception {
		return signWithServer(type, TestData.pdf(tmp.getRoot(), "in.pdf", "SignOne", "second page"), 1);
	}

	File signWithServer(int type, File in, int signatures) throws Exception {
		File out = tmp.newFile();
		SealControl control = new SealControl();
		assertEquals("0", control.init(in.getPath(), out.getPath(), true));
		byte[] seal = TestData.sealImage(100);
		assertTrue(control.addSeal(seal, 200f, 200f, 2));
		assertTrue(control.signWithServer(signOne(), type, seal));
		control.close();
		PdfReader reader = new PdfReader(out.getPath());
		AcroFields fields = reader.getAcroFields();
		String name = fields.getSignatureNames().get(0);
		assertTrue(fields.verifySignature(name).verify());
		assertEquals(((X509Certificate) server.containers.get("seal1")[1]).getSerialNumber(), fields.verifySignature(name).getSigningCertificate().getSerialNumber());
		assertEquals(signatures, fields.getSignatureNames().size());
		reader.close();
		return out;
	}

	@Test
	public void signsThroughSignOneAndVerifiesOnline() throws Exception {
		File plain = signWithServer(0);
		PdfReader reader = new PdfReader(plain.getPath());
		assertNull(reader.getAcroFields().getFieldItem(reader.getAcroFields().getSignatureNames().get(0)).getMerged(0).get(new PdfName("AZTSign")));
		reader.close();

		File withRecord = signWithServer(1);
		reader = new PdfReader(withRecord.getPath());
		String xml = new String(reader.getAcroFields().getFieldItem(reader.getAcroFields().getSignatureNames().get(0)).getMerged(0)
				.getAsString(new PdfName("AZTSign")).getOriginalBytes(), "UTF-8");
		reader.close();
		assertTrue(xml, xml.contains("<Signdat>") && !xml.contains("<Signdat/>") && !xml.contains("<Cert/>"));
		assertTrue(xml, xml.contains(" pn=\"2\"")); // the page the seal is on
		assertTrue(SealControl.verifySignOnline(withRecord.getPath()));

		RandomAccessFile raf = new RandomAccessFile(withRecord, "rw");
		raf.seek(10);
		raf.write('x');
		raf.close();
		assertFalse(SealControl.verifySignOnline(withRecord.getPath()));
		assertFalse(SealControl.verifySignOnline(new File(tmp.getRoot(), "missing.pdf").getPath()));

		// of two signatures, a first whose record no longer matches fails the whole file
		File twice = signWithServer(1, signWithServer(1), 2);
		File spoiled = tmp.newFile();
		reader = new PdfReader(twice.getPath());
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(spoiled), '\0', true);
		PdfDictionary first = reader.getAcroFields().getFieldItem(reader.getAcroFields().getSignatureNames().get(0)).getValue(0);
		String record = new String(first.getAsString(new PdfName("AZTSign")).getOriginalBytes(), "UTF-8");
		first.put(new PdfName("AZTSign"), new PdfString(record.replaceFirst("SignSize=\"(\\d+)\\d", "SignSize=\"$1").getBytes("UTF-8")));
		stamper.markUsed(first);
		stamper.close();
		assertTrue(SealControl.verifySignOnline(twice.getPath()));
		assertFalse(SealControl.verifySignOnline(spoiled.getPath()));
	}
}
