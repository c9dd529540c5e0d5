package com.gardaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.pdfsign.SealControl;
import com.gardaza.pdfsign.cert.PFXCertSource;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import stubs.StandInServer;

/** The PFX signing variants (field locks, timestamps). */
public class PfxSignVariantsTest {
	/**
	 * A fresh temporary directory for each test method; every input and output file lives under it
	 * and is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built once in start and shared, read-only, by every test in the class.
	 */
	static byte[] pfx;
	static byte[] seal;
	static StandInServer standIn;

	@BeforeClass
	public static void start() throws Exception {
		// Generates the signing keystore once under the shared test password, so every case signs
		// with the same certificate.
		pfx = TestData.pfx("Variant Signer", TestData.PFX_PASSWORD);
		seal = TestData.sealImage(100);
		standIn = StandIn.get();
	}

	@After
	public void timestampsOff() {
		// System properties are JVM-wide, so clearing both after each test keeps a timestamp
		// setting from reaching the next test.
		System.clearProperty("TSA_USE");
		System.clearProperty("TSA_URL");
	}

	/** A one-page PDF with text fields "inside" at (100,100), "outside" at (400,600) and "other" at (400,100). */
	File withFields() throws Exception {
		File plain = TestData.pdf(tmp.getRoot(), "plain.pdf", "form");
		File form = new File(tmp.getRoot(), "form.pdf");
		// Stamps the three field widgets into a copy of a generated PDF; nothing is written to
		// form.pdf until the stamper is closed.
		PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(form));
		// This field spans 100..200 by 100..120 and lies inside the region 50,50,250,250 used
		// later; the other two start at x = 400 and lie outside it.
		stamper.addAnnotation(new TextField(stamper.getWriter(), new Rectangle(100, 100, 200, 120), "inside").getTextField(), 1);
		stamper.addAnnotation(new TextField(stamper.getWriter(), new Rectangle(400, 600, 500, 620), "outside").getTextField(), 1);
		stamper.addAnnotation(new TextField(stamper.getWriter(), new Rectangle(400, 100, 500, 120), "other").getTextField(), 1);
		stamper.close();
		return form;
	}

	/**
	 * One signing call under test, so the sign helper can wrap any variant in the same setup and
	 * compare its boolean result.
	 */
	interface Signing {
		boolean sign(PfxSignShell shell) throws Exception;
	}

	/**
	 * init must return "0" and the variant's result must equal expected, so a refused signing is
	 * asserted here too; the output file is returned either way.
	 */
	File sign(File in, Signing signing, boolean expected) throws Exception {
		File out = tmp.newFile();
		PfxSignShell shell = new PfxSignShell();
		assertEquals("0", shell.init(in.getPath(), out.getPath(), true));
		shell.initSoftSeal(pfx, seal, TestData.PFX_PASSWORD);
		assertTrue(shell.addSeal(300, 300, 1));
		assertEquals(expected, signing.sign(shell));
		shell.close();
		return out;
	}

	/**
	 * Reads the first signature, asserts it verifies and covers the whole document, and returns
	 * the /Lock dictionary of its first merged widget item, or null when there is none.
	 */
	static PdfDictionary lockOf(File signed) throws Exception {
		PdfReader reader = new PdfReader(signed.getPath());
		AcroFields fields = reader.getAcroFields();
		String name = fields.getSignatureNames().get(0);
		assertTrue(fields.verifySignature(name).verify());
		assertTrue(fields.signatureCoversWholeDocument(name));
		PdfDictionary lock = fields.getFieldItem(name).getMerged(0).getAsDict(PdfName.LOCK);
		reader.close();
		return lock;
	}

	@Test
	public void protectingSignaturesLockTheFields() throws Exception {
		File form = withFields();
		// sign(true) must lock all fields; sign(false) must leave no lock at all.
		assertEquals(PdfName.ALL, lockOf(sign(form, s -> s.sign(true), true)).getAsName(PdfName.ACTION));
		assertNull(lockOf(sign(form, s -> s.sign(false), true)));

		// Of the three fields only "inside" falls within 50..250 in both directions, so the
		// /Include lock lists exactly that one name.
		PdfDictionary region = lockOf(sign(form, s -> s.sign(new float[] { 50, 50, 250, 250 }, 1), true));
		assertEquals(PdfName.INCLUDE, region.getAsName(PdfName.ACTION));
		PdfArray locked = region.getAsArray(PdfName.FIELDS);
		assertEquals(1, locked.size());
		assertEquals("inside", locked.getAsString(0).toUnicodeString());

		// no form fields on the page: refused
		sign(TestData.pdf(tmp.getRoot(), "plain2.pdf", "no fields"), s -> s.sign(new float[] { 0, 0, 600, 800 }, 1), false);
	}

	@Test
	public void signingWithFieldNamesLocksThoseFields() throws Exception {
		// The names string starts with a separator; the lock must still hold exactly the two named
		// fields, in the given order.
		File signed = sign(withFields(), s -> s.sign(";inside;other"), true);
		PdfArray locked = lockOf(signed).getAsArray(PdfName.FIELDS);
		assertEquals(2, locked.size());
		assertEquals("inside", locked.getAsString(0).toUnicodeString());
		assertEquals("other", locked.getAsString(1).toUnicodeString());
	}

	@Test
	public void timestampsComeFromTheTimestampAuthority() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "stamped");
		// The server is shared and may have served earlier tests, so the current /tsa count is
		// read first; a missing key counts as zero.
		long before = standIn.hits.containsKey("/tsa") ? standIn.hits.get("/tsa").get() : 0;
		File plain = sign(in, s -> s.sign(), true);
		// Without TSA_USE a signing must not contact the authority, leaving the count unchanged.
		assertEquals(before, standIn.hits.containsKey("/tsa") ? standIn.hits.get("/tsa").get() : 0);

		System.setProperty("TSA_USE", "true");
		System.setProperty("TSA_URL", "http://localhost:" + standIn.getPort() + "/tsa");
		// Both the unlocked and the field-locking variant must embed a timestamp token whose
		// message imprint matches the signature.
		for (Signing signing : new Signing[] { s -> s.sign(), s -> s.sign(true) }) {
			File stamped = sign(in, signing, true);
			PdfReader reader = new PdfReader(stamped.getPath());
			AcroFields fields = reader.getAcroFields();
			PdfPKCS7 pk = fields.verifySignature(fields.getSignatureNames().get(0));
			assertTrue(pk.verify());
			assertNotNull(pk.getTimeStampToken());
			assertTrue(pk.verifyTimestampImprint());
			reader.close();
		}
		// The signing made before timestamping was enabled carries no lock.
		assertNull(lockOf(plain));

		// the timestamp authority is down
		System.setProperty("TSA_URL", "http://localhost:1/tsa");
		// Uses SealControl directly with the keystore wrapped in PFXCertSource; signWithCert must
		// report false when the timestamp cannot be fetched.
		SealControl control = new SealControl();
		control.init(in.getPath(), tmp.newFile().getPath(), true);
		control.addSeal(seal, 100f, 100f, 1);
		assertFalse(control.signWithCert(new PFXCertSource(pfx, TestData.PFX_PASSWORD)));
		control.close();
	}
}
