/*
 * Places seals through PfxSignShell and SealControl by keyword, by coordinates with an origin
 * corner or overlap direction, on every page, as text and as strips across pages, then signs once
 * and checks the result. The seal helper runs one placement lambda between loading the keystore
 * and sign, then asserts that every signature verifies and that the last one covers the file.
 * seals reads the annotations with an appearance on a page and sorts their rectangles by left
 * edge, so tests can compare positions and counts. In the three-page input the keyword appears
 * twice on page 1, once on page 2 and not at all on page 3.
 */
package com.gardaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.pdfsign.SealControl;
import com.gardaza.pdfsign.cert.PFXCertSource;
import com.gardaza.pdfsign.util.Config;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

/** Seals placed by keyword, by coordinates, as text and across pages, under one signature. */
public class SealPlacementTest {
	/**
	 * The keyword written into the generated pages; its width in the SIMFANG font at 12 pt fixes
	 * where keyword seals land.
	 */
	static final String KEY = "SIGNHERE";
	/**
	 * Side of the 100 px seal image in points: 100 × 72 / 96 = 75.
	 */
	static final float SEAL = 75f; // 100 px at 96 dpi

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] pfx;
	static byte[] seal;

	/**
	 * One placement call run by the seal helper before signing; its checks are asserted inside the
	 * lambda.
	 */
	interface Placement {
		void place(PfxSignShell shell) throws Exception;
	}

	@BeforeClass
	public static void makeCertificateAndSeal() throws Exception {
		pfx = TestData.pfx("Placement", TestData.PFX_PASSWORD);
		seal = TestData.sealImage(100);
	}

	/** Pages: 1 and 2 start with the keyword, page 1 has it twice; page 3 has none. */
	File input() throws Exception {
		return TestData.pdf(tmp.getRoot(), "in.pdf", KEY + " first, then " + KEY, KEY + " on page two", "no keyword here");
	}

	/**
	 * Every placement here is followed by a single sign() call, so all the seals placed share one
	 * signature; assertSigned checks the output before it is returned.
	 */
	File seal(File in, Placement placement) throws Exception {
		File out = tmp.newFile();
		PfxSignShell shell = new PfxSignShell();
		assertEquals("0", shell.init(in.getPath(), out.getPath(), true));
		shell.initSoftSeal(pfx, seal, TestData.PFX_PASSWORD);
		placement.place(shell);
		assertTrue(shell.sign());
		shell.close();
		assertSigned(out);
		return out;
	}

	/** Every signature verifies and the last one covers the whole file. */
	static void assertSigned(File out) throws Exception {
		PdfReader reader = new PdfReader(out.getPath());
		AcroFields fields = reader.getAcroFields();
		List<String> names = fields.getSignatureNames();
		assertFalse(names.isEmpty());
		for (String name : names) {
			assertTrue(fields.verifySignature(name).verify());
		}
		// Only the last signature has to cover the whole file.
		assertTrue(fields.signatureCoversWholeDocument(names.get(names.size() - 1)));
		reader.close();
	}

	/** The rectangles of the seals (signature widget and stamp annotations) on a page, from left to right. */
	static List<Rectangle> seals(File pdf, int page) throws Exception {
		// Annotations without an /AP dictionary are skipped, and sorting by left edge makes index
		// 0 the leftmost seal.
		PdfReader reader = new PdfReader(pdf.getPath());
		List<Rectangle> rects = new ArrayList<Rectangle>();
		PdfArray annots = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
		for (int i = 0; annots != null && i < annots.size(); i++) {
			PdfDictionary annot = annots.getAsDict(i);
			if (annot.getAsDict(PdfName.AP) != null) {
				rects.add(PdfReader.getNormalizedRectangle(annot.getAsArray(PdfName.RECT)));
			}
		}
		reader.close();
		rects.sort((a, b) -> Float.compare(a.getLeft(), b.getLeft()));
		return rects;
	}

	/**
	 * The rectangle's centre must lie within 1 pt of (x, y).
	 */
	static void assertCentre(Rectangle r, float x, float y) {
		assertEquals(x, (r.getLeft() + r.getRight()) / 2, 1f);
		assertEquals(y, (r.getBottom() + r.getTop()) / 2, 1f);
	}

	static float keyWidth() throws Exception {
		// Width of KEY in points at 12 pt in the font at SIMFANG_TTF_PATH; keyword seals centre on
		// the end of the word, at its x plus this width.
		return BaseFont.createFont(Config.getValue("SIMFANG_TTF_PATH"), BaseFont.IDENTITY_H, true).getWidthPoint(KEY, 12);
	}

	@Test
	public void keywordSealsLandAtTheEndOfEachOccurrence() throws Exception {
		File in = input();
		SealControl finder = new SealControl();
		finder.init(in.getPath(), tmp.newFile().getPath(), false);
		// findKeyWord returns three occurrences in page order: two on page 1, then the one on page
		// 2.
		List<?> found = finder.findKeyWord(KEY);
		finder.close();
		assertEquals(3, found.size());
		com.gardaza.pdfsign.bean.TextLocal first = (com.gardaza.pdfsign.bean.TextLocal) found.get(0);
		assertEquals(36f, first.getX(), 0.5f); // the left margin: the first page starts with the keyword
		assertEquals(keyWidth(), first.getLength(), 0.5f);
		assertEquals(2, ((com.gardaza.pdfsign.bean.TextLocal) found.get(2)).getPageNum());

		// addSeal(KEY) seals every occurrence, two on page 1 and one on page 2; the leftmost seal
		// on page 1 is centred at 36 + keyWidth() and at the keyword's y.
		File all = seal(in, s -> assertTrue(s.addSeal(KEY)));
		assertEquals(2, seals(all, 1).size());
		assertEquals(1, seals(all, 2).size());
		assertEquals(0, seals(all, 3).size());
		assertCentre(seals(all, 1).get(0), 36f + keyWidth(), first.getY());

		// Restricting the search to page 2 leaves page 1 empty; the seal's left edge plus half of
		// 75 pt lands on the end of the word.
		File onPage = seal(in, s -> assertTrue(s.addSealByKeyText(KEY, 2)));
		assertEquals(0, seals(onPage, 1).size());
		assertEquals(36f + keyWidth(), seals(onPage, 2).get(0).getLeft() + SEAL / 2, 1f);

		// Pages that hold the keyword are sealed at it, while page 3, which has none, gets a seal
		// centred at the default (100,100).
		File withDefault = seal(in, s -> assertTrue(s.addSeal(KEY, 100, 100)));
		assertEquals(2, seals(withDefault, 1).size());
		assertCentre(seals(withDefault, 3).get(0), 100, 100);
	}

	@Test
	public void keywordIndexCountsFromOneOrFromTheEnd() throws Exception {
		File in = input();
		// Index -1 picks the last occurrence, on page 2; index 2 picks the second one on page 1,
		// to the right of the margin.
		File last = seal(in, s -> assertTrue(s.addSeal(KEY, -1)));
		assertEquals(0, seals(last, 1).size());
		assertEquals(1, seals(last, 2).size());
		File second = seal(in, s -> assertTrue(s.addSeal(KEY, 2)));
		assertEquals(1, seals(second, 1).size());
		assertTrue(seals(second, 1).get(0).getLeft() > 100); // the second occurrence, not the one at the margin
	}

	@Test
	public void aMissingKeywordPlacesNoSeal() throws Exception {
		File in = input();
		PfxSignShell shell = new PfxSignShell();
		shell.init(in.getPath(), tmp.newFile().getPath(), true);
		shell.initSoftSeal(pfx, seal, TestData.PFX_PASSWORD);
		// Both boolean forms return false for an absent keyword; the string form returns "7" for
		// it and "0" once the keyword exists.
		assertFalse(shell.addSeal("ABSENT"));
		assertFalse(shell.addSeal("ABSENT", 1));
		assertEquals("7", shell.addSeal(seal, "ABSENT", 1f));
		assertEquals("0", shell.addSeal(seal, KEY, 1f));
		shell.close();
	}

	/** The fill opacity (/ca) set in an appearance stream or the forms it draws, or -1. */
	static float opacity(com.itextpdf.text.pdf.PdfStream stream) {
		PdfDictionary res = stream.getAsDict(PdfName.RESOURCES);
		PdfDictionary states = res == null ? null : res.getAsDict(PdfName.EXTGSTATE);
		// A missing dictionary gives an empty key set, so the loop does not run.
		for (PdfName key : states == null ? new java.util.HashSet<PdfName>() : states.getKeys()) {
			if (states.getAsDict(key).getAsNumber(PdfName.ca) != null) {
				return states.getAsDict(key).getAsNumber(PdfName.ca).floatValue();
			}
		}
		PdfDictionary forms = res == null ? null : res.getAsDict(PdfName.XOBJECT);
		for (PdfName key : forms == null ? new java.util.HashSet<PdfName>() : forms.getKeys()) {
			float found = opacity(forms.getAsStream(key));
			if (found >= 0) {
				return found;
			}
		}
		return -1;
	}

	@Test
	public void stringFormsTakeOffsetsIndexAndOpacity() throws Exception {
		File plain = seal(input(), s -> assertEquals("0", s.addSeal(seal, KEY, 1f)));
		// This SealControl form shifts the keyword seal by (10,20) points and sets opacity 0.4,
		// which is read back from the normal appearance of the Signature1 widget.
		File moved = seal(input(), s -> assertEquals("0", s.sealControl.addSeal(seal, KEY, 10f, 20f, 0.4f)));
		Rectangle a = seals(plain, 2).get(0);
		Rectangle b = seals(moved, 2).get(0);
		assertEquals(a.getLeft() + 10, b.getLeft(), 0.5f);
		assertEquals(a.getBottom() + 20, b.getBottom(), 0.5f);
		PdfReader reader = new PdfReader(moved.getPath());
		PdfDictionary widget = reader.getAcroFields().getFieldItem("Signature1").getWidget(0);
		assertEquals(0.4f, opacity(widget.getAsDict(PdfName.AP).getAsStream(PdfName.N)), 0.01f);
		reader.close();
		// Index -1 again selects the occurrence on page 2.
		File last = seal(input(), s -> assertEquals("0", s.sealControl.addSeal(seal, KEY, -1, 1f)));
		assertEquals(0, seals(last, 1).size());
		assertEquals(1, seals(last, 2).size());
		// Coordinates on page 3 with 2f as the last argument: the seal is centred at (300,300).
		File at = seal(input(), s -> assertEquals("0", s.addSeal(seal, 300f, 300f, 3, 2f)));
		assertCentre(seals(at, 3).get(0), 300, 300);
	}

	@Test
	public void originsAndOverlapMoves() throws Exception {
		File in = input();
		// origin 1 lower-left, 2 upper-left, 3 upper-right, 4 lower-right of an A4 page (595 x 842)
		float[][] centres = { { 100, 150 }, { 100, 842 - 150 }, { 595 - 100, 842 - 150 }, { 595 - 100, 150 } };
		for (int type = 1; type <= 4; type++) {
			final int t = type;
			assertCentre(seals(seal(in, s -> assertTrue(s.addSeal(100, 150, 1, t))), 1).get(0), centres[type - 1][0], centres[type - 1][1]);
		}
		// a seal near the edge is pulled inside the page
		Rectangle edge = seals(seal(in, s -> assertTrue(s.addSeal(590, 10, 1, 1))), 1).get(0);
		assertEquals(595f, edge.getRight(), 1f);
		assertEquals(0f, edge.getBottom(), 1f);

		// A first seal at (200,200) with direction 0; a second seal at the same spot is then added
		// with each direction d.
		File first = seal(in, s -> assertTrue(s.addSeal(200, 200, 1, 1, 0)));
		Rectangle taken = seals(first, 1).get(0);
		for (int dic = 0; dic <= 3; dic++) {
			final int d = dic;
			List<Rectangle> both = seals(seal(first, s -> assertTrue(s.addSeal(200, 200, 1, 1, d))), 1);
			// Whichever seal has its lower-left corner within 1 pt of the first seal's is the
			// original; the other is the moved one.
			Rectangle moved = Math.abs(both.get(0).getLeft() - taken.getLeft()) + Math.abs(both.get(0).getBottom() - taken.getBottom()) < 1 ? both.get(1) : both.get(0);
			// The two must not overlap, and for directions 0 to 3 the moved seal must lie right
			// of, left of, above or below the original.
			assertFalse("direction " + dic, moved.getLeft() < taken.getRight() && moved.getRight() > taken.getLeft()
					&& moved.getBottom() < taken.getTop() && moved.getTop() > taken.getBottom());
			if (dic == 0) assertTrue(moved.getLeft() >= taken.getRight() - 1);
			if (dic == 1) assertTrue(moved.getRight() <= taken.getLeft() + 1);
			if (dic == 2) assertTrue(moved.getBottom() >= taken.getTop() - 1);
			if (dic == 3) assertTrue(moved.getTop() <= taken.getBottom() + 1);
		}
	}

	@Test
	public void everyPageScaledAndListedSealsAreCoveredByOneSignature() throws Exception {
		File in = input();
		// Page 0 places a seal centred at (300,300) on each of the three pages.
		File everyPage = seal(in, s -> assertTrue(s.addSeal(300, 300, 0)));
		for (int page = 1; page <= 3; page++) {
			assertCentre(seals(everyPage, page).get(0), 300, 300);
		}
		// With factor 2 the seal is 150 pt wide, and its left edge, not its centre, sits at x =
		// 50.
		Rectangle water = seals(seal(in, s -> assertTrue(s.addSeal_Water(50, 60, 1, 2f))), 1).get(0);
		assertEquals(2 * SEAL, water.getWidth(), 1f);
		assertEquals(50f, water.getLeft(), 1f);

		String qr = Base64.getEncoder().encodeToString("二维码内容".getBytes("UTF-8"));
		// Each entry is space-separated, starting with page, x and y; the second entry's origin 2
		// centres it at 842 - 100, and the third entry ends with 80 80 and base64 text, so its
		// seal must be 80 pt wide.
		File listed = seal(in, s -> assertTrue(s.addPageSeals(new String[] { "1 100 100", "2 100 100 2 0", "3 300 300 1 80 80 " + qr })));
		assertCentre(seals(listed, 1).get(0), 100, 100);
		assertCentre(seals(listed, 2).get(0), 100, 842 - 100);
		Rectangle code = seals(listed, 3).get(0);
		assertEquals(80f, code.getWidth(), 1f);
	}

	@Test
	public void textSealsByKeywordAndCoordinates() throws Exception {
		File in = input();
		File out = tmp.newFile();
		SealControl control = new SealControl();
		assertEquals("0", control.init(in.getPath(), out.getPath(), true));
		// Text seals are placed at each keyword occurrence and at (300,300) on page 3, and refused
		// for an absent keyword; one signWithCert call then signs them all.
		assertTrue(control.addSealText("张三", KEY));
		assertTrue(control.addSealText("李四", 300, 300, 3));
		assertFalse(control.addSealText("王五", "ABSENT"));
		assertTrue(control.signWithCert(new PFXCertSource(pfx, TestData.PFX_PASSWORD)));
		control.close();
		assertSigned(out);
		assertEquals(2, seals(out, 1).size());
		Rectangle text = seals(out, 3).get(0);
		assertCentre(text, 300, 300);
		assertTrue(text.getHeight() > 12 && text.getHeight() < 24); // a line of SEAL_TEXT_FONT_SIZE 12
	}

	@Test
	public void crossPageSealStripsSitAtThePageEdge() throws Exception {
		File in = input();
		// Side 1 over 3 pages puts a strip flush with the right edge at y = 400 on each page, and
		// the three widths add up to the full 75 pt seal.
		File right = seal(in, s -> assertTrue(s.addMuPageSeal(1, 400, 3)));
		float total = 0;
		for (int page = 1; page <= 3; page++) {
			Rectangle strip = seals(right, page).get(0);
			assertEquals(595f, strip.getRight(), 1f);
			assertEquals(400f, strip.getBottom(), 1f);
			total += strip.getWidth();
		}
		assertEquals(SEAL, total, 2f);
		// Side 0 puts the strip flush with the left edge instead.
		Rectangle left = seals(seal(in, s -> assertTrue(s.addMuPageSeal(0, 400, 2))), 1).get(0);
		assertEquals(0f, left.getLeft(), 1f);

		// With 1 as the fourth argument pages 1 and 3 get a strip; with 2 only page 2 does.
		File odd = seal(in, s -> assertTrue(s.addMuPageSeal(1, 400, 2, 1)));
		assertEquals(1, seals(odd, 1).size());
		assertEquals(0, seals(odd, 2).size());
		assertEquals(1, seals(odd, 3).size());
		File even = seal(in, s -> assertTrue(s.addMuPageSeal(1, 400, 2, 2)));
		assertEquals(0, seals(even, 1).size());
		assertEquals(1, seals(even, 2).size());
	}

	@Test
	public void crossPageSealByImageDrawsIntoThePages() throws Exception {
		File in = input();
		File out = tmp.newFile();
		PfxSignShell shell = new PfxSignShell();
		// Nothing is signed here; after close every page must have XObject resources and page 1 no
		// annotations.
		shell.init(in.getPath(), out.getPath(), false);
		shell.initSoftSeal(pfx, seal, TestData.PFX_PASSWORD);
		assertTrue(shell.addMuPageSealByImg(1, 400, 3));
		shell.close();
		PdfReader reader = new PdfReader(out.getPath());
		for (int page = 1; page <= 3; page++) {
			PdfDictionary xobjects = reader.getPageResources(page).getAsDict(PdfName.XOBJECT);
			assertNotNull(xobjects);
		}
		assertNull(reader.getPageN(1).getAsArray(PdfName.ANNOTS));
		reader.close();
	}
}
