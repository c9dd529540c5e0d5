/*
 * Covers SealControl operations that change or inspect a PDF without a certificate signature:
 * drawing text, images, barcodes and watermarks, counting pages and signatures, listing signers,
 * deleting signature appearances, and password encryption. Each result is checked by reopening the
 * output with iText, extracting page text and collecting image placements through a content
 * parser. The signed inputs for the query and delete cases come from signedCopy, which adds one
 * PfxSignShell signature to a file each time it is called.
 */
package com.gardaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.pdfsign.SealControl;
import com.gardaza.pdfsign.cert.PFXCertSource;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

/** Page content without a signature, queries, encryption and deleting signatures. */
public class PageContentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The positions (x, y) of the images drawn on a page. */
	static List<float[]> images(PdfReader reader, int page) throws Exception {
		// For each image drawn, stores CTM entries 6 and 7 (the translation, the image's
		// lower-left corner) and entry 0 (the horizontal scale, its drawn width when not rotated).
		final List<float[]> found = new ArrayList<float[]>();
		new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
			public void renderImage(ImageRenderInfo info) {
				found.add(new float[] { info.getImageCTM().get(6), info.getImageCTM().get(7), info.getImageCTM().get(0) });
			}

			// RenderListener requires the text and block callbacks, but only images matter here.
			public void renderText(TextRenderInfo info) {
			}

			public void beginTextBlock() {
			}

			public void endTextBlock() {
			}
		});
		return found;
	}

	@Test
	public void textImagesBarcodesAndWatermarksGoIntoThePages() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "KEYWORD here", "second page");
		File out = new File(tmp.getRoot(), "out.pdf");
		byte[] img = TestData.sealImage(100);
		SealControl c = new SealControl();
		assertEquals("0", c.init(in.getPath(), out.getPath(), false));
		assertTrue(c.addText("普通文本", 100, 600, 1));
		assertTrue(c.addText("字号文本", 100, 580, 1, 14));
		assertTrue(c.addNumberText("No.123", 100, 560, 1));
		assertTrue(c.addNumberText("No.456", 100, 540, 1, 14));
		assertTrue(c.addAnnotation("批注文字", 100, 520, 1));
		assertTrue(c.addImage(img, 50, 50, 300, 600, 1));
		assertTrue(c.addImage(img, 40, 40, 400f, 600f, 1, 0.5f));
		// This form places the image where KEYWORD is found, and that text is on page 1.
		assertTrue(c.addImage(img, 30, 30, "KEYWORD"));
		assertTrue(c.addBarcode("hello", "QRCode", 80, 80, 100, 300, 2));
		assertTrue(c.addBarcode("hello", "PDF417", 80, 40, 250, 300, 2));
		assertTrue(c.addBarcode("12345", "CodaBar", 80, 40, 400, 300, 2));
		// The page 2 image count below shows that this form without position draws nothing; only
		// the width of the image it returns is checked.
		assertEquals(29f, c.addBarcode("hello", "QRCode").getWidth(), 0.1f);
		assertTrue(c.addWaterMark(img, 100, 100, 2, 0.5f));
		assertTrue(c.addWaterMarkAllPage(img, 450, 100, 0.5f));
		// The text watermark goes on every page, so it is found on page 2 as well.
		assertTrue(c.addFontWater("机密文件", 0.3f));
		c.close();

		PdfReader reader = new PdfReader(out.getPath());
		String page1 = PdfTextExtractor.getTextFromPage(reader, 1);
		for (String text : new String[] { "普通文本", "字号文本", "No.123", "No.456", "批注文字", "机密文件" }) {
			assertTrue(text, page1.contains(text));
		}
		assertTrue(PdfTextExtractor.getTextFromPage(reader, 2).contains("机密文件"));
		List<float[]> onPage1 = images(reader, 1);
		assertEquals(4, onPage1.size()); // three addImage forms and the watermark on every page
		List<float[]> onPage2 = images(reader, 2);
		assertEquals(4, onPage2.size()); // QR code, PDF417 and two watermarks; the Codabar bars are a form XObject
		boolean form = false;
		// The Codabar output is detected as a form XObject among page 2's resources, since the
		// image list does not see it.
		PdfDictionary xobjects = reader.getPageResources(2).getAsDict(PdfName.XOBJECT);
		for (PdfName key : xobjects.getKeys()) {
			form |= PdfName.FORM.equals(xobjects.getAsStream(key).getAsName(PdfName.SUBTYPE));
		}
		assertTrue(form);
		// The QR code is the first image drawn on page 2: its left edge is 100 - 80 / 2 = 60, and
		// its scale entry is the width, 80.
		float[] qr = onPage2.get(0);
		assertEquals(100f - 40f, qr[0], 0.5f); // centred on (100, 300), 80 wide
		assertEquals(80f, qr[2], 0.5f);
		reader.close();
	}

	@Test
	public void queriesCountPagesAndSignaturesAndListSigners() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "A KEY and a KEY", "KEY", "none");
		byte[] pfx = TestData.pfx("Query Signer", TestData.PFX_PASSWORD);
		File once = signedCopy(in, "once.pdf", pfx, 100);
		// Each call signs the previous output, so twice carries two signatures from the same PFX,
		// at x 100 and x 300.
		File twice = signedCopy(once, "twice.pdf", pfx, 300);

		SealControl c = new SealControl();
		c.init(in.getPath(), tmp.newFile().getPath(), false);
		// KEY appears twice on page 1 and once on page 2, so findKeyWord counts every match, not
		// pages.
		assertEquals(3, c.findKeyWord("KEY").size());
		assertEquals(3, c.getPageCount());
		c.close();
		assertEquals(3, SealControl.getPageCount(twice.getPath()));
		assertEquals(2, SealControl.getSignCount(twice.getPath()));
		// The stream overload must count the same way as the path one.
		assertEquals(1, SealControl.getSignCount(new FileInputStream(once.getPath())));
		assertEquals(0, SealControl.getSignCount(in.getPath()));
		SealControl.deleteSeal(twice.getPath()); // clears the fields of the reader it opens only: the file keeps them
		assertEquals(2, SealControl.getSignCount(twice.getPath()));

		List<?> info = SealControl.verifySignInfo(twice.getPath());
		assertEquals(2, info.size());
		// Each entry's toString joins its fields with #_; index 1 holds the signer's subject and
		// index 3 the field name.
		String[] first = info.get(0).toString().split("#_");
		assertTrue(first[1].contains("CN=Query Signer"));
		assertEquals("Signature1", first[3]);
		assertEquals("0", first[4]);

		// deleting the first signature field leaves its seal without an appearance
		File deleted = new File(tmp.getRoot(), "deleted.pdf");
		// One field removed gives 1; its widget stays in /Annots without /AP, so one of page 1's
		// two widgets keeps an appearance.
		assertEquals(1, new SealControl().deleteSign(twice.getPath(), deleted.getPath(), "Signature1"));
		PdfReader reader = new PdfReader(deleted.getPath());
		int withAppearance = 0;
		PdfArray annots = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
		for (int i = 0; i < annots.size(); i++) {
			withAppearance += annots.getAsDict(i).get(PdfName.AP) == null ? 0 : 1;
		}
		assertEquals(1, withAppearance);
		reader.close();
	}

	static File signedCopy(File in, String name, byte[] pfx, float x) throws Exception {
		File out = new File(in.getParentFile(), name);
		PfxSignShell shell = new PfxSignShell();
		shell.init(in.getPath(), out.getPath(), true);
		shell.initSoftSeal(pfx, TestData.sealImage(100), TestData.PFX_PASSWORD);
		shell.addSeal(x, 400, 1);
		assertTrue(shell.sign());
		shell.close();
		return out;
	}

	@Test
	public void aMultiSealIsDeletedByItsSignId() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "one", "two");
		File out = new File(tmp.getRoot(), "mseal.pdf");
		SealControl c = new SealControl();
		c.init(in.getPath(), out.getPath(), true);
		// Page 0 is accepted and puts a seal on both pages, as the per-page check after deletion
		// shows.
		assertTrue(c.addSeal(TestData.sealImage(100), 200, 200, 0));
		// The sign id given here is the one deleteSignMSeal matches later; the returned list has
		// five entries.
		assertEquals(5, c.signAndGetPdfHashMseal("ms-1").size());
		c.close();
		File deleted = new File(tmp.getRoot(), "deleted.pdf");
		// An id that matches nothing deletes nothing and returns 0; ms-1 returns 2, one per page.
		assertEquals(0, new SealControl().deleteSignMSeal(out.getPath(), deleted.getPath(), "other"));
		assertEquals(2, new SealControl().deleteSignMSeal(out.getPath(), deleted.getPath(), "ms-1"));
		PdfReader reader = new PdfReader(deleted.getPath());
		for (int page = 1; page <= 2; page++) {
			PdfDictionary annot = reader.getPageN(page).getAsArray(PdfName.ANNOTS).getAsDict(0);
			assertEquals(null, annot.get(PdfName.AP));
		}
		reader.close();
	}

	@Test
	public void anEncryptedPdfOpensOnlyWithItsPassword() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "secret");
		File out = new File(tmp.getRoot(), "enc.pdf");
		assertTrue(new SealControl().encryPdf(in.getPath(), out.getPath(), "pw123"));
		// Opening without a password must throw BadPasswordException rather than return a readable
		// document; the same file then opens with pw123 passed as bytes.
		try {
			new PdfReader(out.getPath());
			fail("opened without the password");
		} catch (BadPasswordException expected) {
		}
		PdfReader reader = new PdfReader(out.getPath(), "pw123".getBytes());
		assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("secret"));
		reader.close();
	}
}
