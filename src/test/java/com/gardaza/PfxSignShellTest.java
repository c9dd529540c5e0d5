/*
 * Signs generated two-page PDFs with a PFX certificate and a seal image through PfxSignShell, then
 * checks the signature with iText and SealControl and measures where the seal widget lands. signAt
 * runs the shell's full sequence: init, initSoftSeal, locate mode and offsets, addSeal, sign and
 * close. sealRect reads back the first widget rectangle on a page. The other tests cover init on a
 * missing input, init on an owner-locked input, and a PFX opened with the wrong password.
 */
package com.gardaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.pdfsign.SealControl;
import com.gardaza.pdfsign.exceptions.InvalidatePfxSealException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

/** Seal a PDF and sign it with a PFX certificate through PfxSignShell. */
public class PfxSignShellTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Made once before the class; every signAt call reuses the same certificate and image.
	 */
	private static byte[] pfx;
	private static byte[] seal;

	@BeforeClass
	public static void makeCertificateAndSeal() throws Exception {
		pfx = TestData.pfx("Test Signer", TestData.PFX_PASSWORD);
		seal = TestData.sealImage(100); // 100 px at the default 96 dpi = 75 pt
	}

	private File signAt(float x, float y, int page) throws Exception {
		return signAt(x, y, page, 0, 0, 0);
	}

	/**
	 * Builds a new input on each call and always writes out.pdf, so each call replaces the
	 * previous output; callers read the result before calling again.
	 */
	private File signAt(float x, float y, int page, int locateMode, int leftOffset, int upOffset) throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "page one", "page two");
		File out = new File(tmp.getRoot(), "out.pdf");
		PfxSignShell shell = new PfxSignShell();
		assertEquals("0", shell.init(in.getPath(), out.getPath(), true));
		shell.initSoftSeal(pfx, seal, TestData.PFX_PASSWORD);
		// Locate mode and offsets are set before addSeal, which uses them to turn (x, y) into the
		// seal rectangle.
		shell.setLocateMode(locateMode);
		shell.setLeftOffset(leftOffset);
		shell.setUpOffset(upOffset);
		assertTrue(shell.addSeal(x, y, page));
		assertTrue(shell.sign());
		shell.close();
		return out;
	}

	@Test
	public void sealsAndSignsWithThePfxCertificate() throws Exception {
		File out = signAt(200, 300, 2);

		PdfReader reader = new PdfReader(out.getPath());
		AcroFields fields = reader.getAcroFields();
		List<String> names = fields.getSignatureNames();
		assertEquals(1, names.size());
		PdfPKCS7 pk = fields.verifySignature(names.get(0));
		assertTrue(pk.verify());
		// Whole-document coverage means no bytes were appended after this signature.
		assertTrue(fields.signatureCoversWholeDocument(names.get(0)));
		assertEquals("Test Signer", com.gardaza.pdfsign.util.CommonUtil.getCN(
				pk.getSigningCertificate().getSubjectX500Principal().getName(), "CN"));

		// the seal is the signature's widget on page 2, centred on (200, 300), 75 pt wide, its appearance holds the image
		PdfArray annots = reader.getPageN(2).getAsArray(PdfName.ANNOTS);
		assertNotNull(annots);
		PdfDictionary widget = annots.getAsDict(0);
		Rectangle rect = PdfReader.getNormalizedRectangle(widget.getAsArray(PdfName.RECT));
		// Centred: 200 - 75 / 2 = 162.5 and 300 - 75 / 2 = 262.5.
		assertEquals(162.5f, rect.getLeft(), 0.5f);
		assertEquals(262.5f, rect.getBottom(), 0.5f);
		assertEquals(75f, rect.getWidth(), 0.5f);
		assertTrue(containsImage(widget.getAsDict(PdfName.AP).getAsStream(PdfName.N), reader));
		// Page 1 has no /Annots at all, so the seal went only to the requested page.
		assertEquals(null, reader.getPageN(1).getAsArray(PdfName.ANNOTS));
		reader.close();

		assertTrue(SealControl.verifySign(out.getPath()));
		assertEquals(1, SealControl.getSignCount(out.getPath()));

		// one byte changed inside the signed range (in the header's binary comment line) breaks the signature
		RandomAccessFile raf = new RandomAccessFile(out, "rw");
		raf.seek(10);
		raf.write('x');
		raf.close();
		assertFalse(SealControl.verifySign(out.getPath()));

		// content added after the signature, and a file with no signature at all, are not validly signed
		File appended = new File(tmp.getRoot(), "appended.pdf");
		// signAt replaces out.pdf with a new page-1 signing; the append-mode stamper keeps that
		// signature and adds a rectangle after it, which verifySign must reject.
		PdfStamper stamper = new PdfStamper(new PdfReader(signAt(200, 300, 1).getPath()), new FileOutputStream(appended), '\0', true);
		stamper.getOverContent(1).rectangle(10, 10, 50, 50);
		stamper.close();
		assertFalse(SealControl.verifySign(appended.getPath()));
		assertFalse(SealControl.verifySign(TestData.pdf(tmp.getRoot(), "plain.pdf", "unsigned").getPath()));
	}

	private static Rectangle sealRect(File signed, int page) throws Exception {
		PdfReader reader = new PdfReader(signed.getPath());
		Rectangle rect = PdfReader.getNormalizedRectangle(reader.getPageN(page).getAsArray(PdfName.ANNOTS).getAsDict(0).getAsArray(PdfName.RECT));
		reader.close();
		return rect;
	}

	@Test
	public void locateModesAndOffsetsPlaceTheSeal() throws Exception {
		// 1 centre (and 0), 2 lower-left, 3 left-centre, 4 upper-left corner at (200, 300); a 75 pt seal
		float[][] expected = { { 162.5f, 262.5f }, { 162.5f, 262.5f }, { 200f, 300f }, { 200f, 262.5f }, { 200f, 225f } };
		for (int mode = 0; mode <= 4; mode++) {
			Rectangle rect = sealRect(signAt(200, 300, 1, mode, 0, 0), 1);
			assertEquals("mode " + mode, expected[mode][0], rect.getLeft(), 0.5f);
			assertEquals("mode " + mode, expected[mode][1], rect.getBottom(), 0.5f);
		}
		// Mode 2 with offsets 10 and 20 moves the lower-left corner right and up, from (200, 300)
		// to (210, 320).
		Rectangle moved = sealRect(signAt(200, 300, 1, 2, 10, 20), 1);
		assertEquals(210f, moved.getLeft(), 0.5f);
		assertEquals(320f, moved.getBottom(), 0.5f);
		// a negative page counts from the end, negative coordinates from the right and top
		Rectangle fromEnd = sealRect(signAt(-100, -100, -1, 2, 0, 0), 2);
		assertEquals(595f - 100f, fromEnd.getLeft(), 0.5f);
		assertEquals(842f - 100f, fromEnd.getBottom(), 0.5f);
	}

	/** True when the appearance stream, or a form XObject it draws, holds an image XObject. */
	private static boolean containsImage(PdfStream stream, PdfReader reader) {
		// An appearance stream without resources or an /XObject dictionary cannot draw an image.
		PdfDictionary resources = stream.getAsDict(PdfName.RESOURCES);
		PdfDictionary xobjects = resources == null ? null : resources.getAsDict(PdfName.XOBJECT);
		if (xobjects == null) {
			return false;
		}
		for (PdfName key : xobjects.getKeys()) {
			// Resolves an indirect reference before reading /Subtype; form XObjects are searched
			// recursively, since the image may sit inside one.
			PdfStream x = (PdfStream) PdfReader.getPdfObject(xobjects.get(key));
			if (PdfName.IMAGE.equals(x.getAsName(PdfName.SUBTYPE)) || (PdfName.FORM.equals(x.getAsName(PdfName.SUBTYPE)) && containsImage(x, reader))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void initOnAMissingFileReturns3() {
		PfxSignShell shell = new PfxSignShell();
		// A missing input makes init answer 3.
		assertEquals("3", shell.init(new File(tmp.getRoot(), "missing.pdf").getPath(), new File(tmp.getRoot(), "o.pdf").getPath(), true));
	}

	@Test
	public void initFailsWhenTheStamperCannotBeMade() throws Exception {
		// opened with the user password only, the file may not be changed: init answers 99 and releases the output
		File in = TestData.pdf(tmp.getRoot(), "plain.pdf", "locked");
		File locked = new File(tmp.getRoot(), "locked.pdf");
		PdfStamper stamper = new PdfStamper(new PdfReader(in.getPath()), new FileOutputStream(locked));
		stamper.setEncryption("user".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
		stamper.close();
		// This init overload takes the password as bytes before the flag.
		assertEquals("99", new PfxSignShell().init(locked.getPath(), new File(tmp.getRoot(), "o.pdf").getPath(), "user".getBytes(), true));
	}

	@Test
	public void aWrongPfxPasswordIsRefused() {
		try {
			// initSoftSeal rejects a wrong password by throwing InvalidatePfxSealException.
			new PfxSignShell().initSoftSeal(pfx, seal, "wrong");
			fail("a PFX that does not open with its password must be refused");
		} catch (InvalidatePfxSealException expected) {
		}
	}
}
