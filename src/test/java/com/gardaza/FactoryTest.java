/*
 * Tests the factories that fetch a seal, and sometimes a certificate, from the server set up in
 * start(), then sign. It covers SealSignFactory on every route over paths, an encrypted copy and
 * streams, plus its error codes and the "013" reply for an unknown client. It also covers the
 * SealSignFactoryCommon routes that sign with a PKCS#12 certificate. Each result is checked by
 * signedBy; the server is shared across tests, so a test that changes it restores it in finally.
 */
package com.gardaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.pdfsign.bean.sealBean.SignMethodInfo;
import com.gardaza.pdfsign.util.SealSignFactory;
import com.gardaza.pdfsign.util.SealSignFactoryCommon;
import com.gardaza.pdfsign.util.SealSignFactoryCommonUtils;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import stubs.StandInServer;

/** The factories that fetch the seal from the seal server, then sign. */
public class FactoryTest {
	/**
	 * Points per millimetre, 72 per inch over 25.4 mm per inch: about 2.835, so 50 mm is about
	 * 141.7 points.
	 */
	static final float MM = 72f / 25.4f;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One server for the class: containers maps a container name to an array whose element 1 is
	 * its certificate, and allowedClients lists the clients it accepts.
	 */
	static StandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.get();
	}

	/**
	 * Page one carries the keyword "甲方盖章" and page two serves the position routes; each call
	 * rewrites in.pdf in the temp folder.
	 */
	File input() throws Exception {
		return TestData.pdf(tmp.getRoot(), "in.pdf", "甲方盖章 here", "second page");
	}

	/** The same input, encrypted with the password "pw". */
	File encrypted() throws Exception {
		File out = new File(tmp.getRoot(), "pw.pdf");
		PdfStamper stamper = new PdfStamper(new PdfReader(input().getPath()), new FileOutputStream(out));
		stamper.setEncryption("pw".getBytes(), "pw".getBytes(), 0, com.itextpdf.text.pdf.PdfWriter.STANDARD_ENCRYPTION_128);
		stamper.close();
		return out;
	}

	/** The one signature verifies and is the container's; the seals of page 1 and 2. */
	static PdfPKCS7 signedBy(File signed, String container, byte[] password) throws Exception {
		// A non-null password opens the file as encrypted; only the last signature field is
		// checked.
		PdfReader reader = password == null ? new PdfReader(signed.getPath()) : new PdfReader(signed.getPath(), password);
		AcroFields fields = reader.getAcroFields();
		String name = fields.getSignatureNames().get(fields.getSignatureNames().size() - 1);
		PdfPKCS7 pk;
		if (password == null) {
			pk = fields.verifySignature(name);
		} else {
			// iText's verifySignature reads /Contents of an encrypted file decrypted; it is stored plain
			com.itextpdf.text.pdf.PdfDictionary sig = fields.getSignatureDictionary(name);
			// getOriginalBytes takes the bytes as stored, and the detached PKCS#7 is rebuilt with
			// the BC provider.
			pk = new PdfPKCS7(sig.getAsString(com.itextpdf.text.pdf.PdfName.CONTENTS).getOriginalBytes(), com.itextpdf.text.pdf.PdfName.ADBE_PKCS7_DETACHED, "BC");
			byte[] all = java.nio.file.Files.readAllBytes(signed.toPath());
			com.itextpdf.text.pdf.PdfArray range = sig.getAsArray(com.itextpdf.text.pdf.PdfName.BYTERANGE);
			// /ByteRange holds (offset, length) pairs, so [0, 840, 12842, 500] feeds 840 bytes
			// from offset 0 and 500 bytes from offset 12842.
			for (int i = 0; i < range.size(); i += 2) {
				pk.update(all, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
			}
		}
		assertTrue(pk.verify());
		// A null container skips comparing the signer's serial number with the container's
		// certificate.
		if (container != null) {
			assertEquals(((X509Certificate) server.containers.get(container)[1]).getSerialNumber(), pk.getSigningCertificate().getSerialNumber());
		}
		reader.close();
		return pk;
	}

	/**
	 * Copies a stream route's output to a temp file so signedBy can open it by path.
	 */
	File bytes(ByteArrayOutputStream out) throws Exception {
		File file = tmp.newFile();
		FileOutputStream f = new FileOutputStream(file);
		f.write(out.toByteArray());
		f.close();
		return file;
	}

	/**
	 * Every route must return "0". The keyword call offsets by 10 and leaves one seal on page 1.
	 * The position call centres the seal at 50 mm, 60 mm on page 2 and, with true where the
	 * keyword call passed false, must carry a timestamp token. The TWO routes read the encrypted
	 * copy with "pw".
	 */
	@Test
	public void sealSignFactorySignsWithTheUsersSealOnTheSigningServer() throws Exception {
		File in = input();
		File pw = encrypted();
		File out = new File(tmp.getRoot(), "k1.pdf");
		assertEquals("0", new SealSignFactory().init(SignMethodInfo.SIGNBYKEYWORDONE).add(in.getPath(), out.getPath(), "user1", "pwd1", "甲方盖章", 10, false, "1", 1f).sign());
		signedBy(out, "seal1", null);
		List<Rectangle> seals = SealPlacementTest.seals(out, 1);
		assertEquals(1, seals.size());

		File p1 = new File(tmp.getRoot(), "p1.pdf");
		assertEquals("0", new SealSignFactory().init(SignMethodInfo.SIGNBYPOSITIONONE).add(in.getPath(), p1.getPath(), "user2", "pwd2", 50, 60, 2, true, "1", 1f).sign());
		assertTrue(signedBy(p1, "seal2", null).getTimeStampToken() != null);
		SealPlacementTest.assertCentre(SealPlacementTest.seals(p1, 2).get(0), 50 * MM, 60 * MM);

		File k2 = new File(tmp.getRoot(), "k2.pdf");
		assertEquals("0", new SealSignFactory().init(SignMethodInfo.SIGNBYKEYWORDTWO).add(pw.getPath(), k2.getPath(), "user1", "pwd1", "甲方盖章", 0, false, "1", 1f, "pw").sign());
		signedBy(k2, "seal1", "pw".getBytes());
		File p2 = new File(tmp.getRoot(), "p2.pdf");
		assertEquals("0", new SealSignFactory().init(SignMethodInfo.SIGNBYPOSITIONTWO).add(pw.getPath(), p2.getPath(), "user1", "pwd1", 50, 60, 1, false, "1", 1f, "pw").sign());
		signedBy(p2, "seal1", "pw".getBytes());

		// Each row gives a method, its input file and the arguments that follow the two streams;
		// rows on the encrypted copy are checked with "pw".
		Object[][] streams = { { SignMethodInfo.SIGNBYPOSITIONTHREE, in, new Object[] { "user1", "pwd1", 50, 60, 1, false } },
				{ SignMethodInfo.SIGNBYPOSITIONFOUR, pw, new Object[] { "user1", "pwd1", 50, 60, 1, false, "pw" } },
				{ SignMethodInfo.SIGNBYKEYWORDTHREE, in, new Object[] { "user1", "pwd1", "甲方盖章", 0, false, 1f } },
				{ SignMethodInfo.SIGNBYKEYWORDFOUR, pw, new Object[] { "user1", "pwd1", "甲方盖章", 0, false, "pw" } },
				{ SignMethodInfo.SIGNBYKEYWORDFIVE, in, new Object[] { "user1", "pwd1", "甲方盖章", 0, false, "1", 1f } },
				{ SignMethodInfo.SIGNBYKEYWORDSIX, pw, new Object[] { "user1", "pwd1", "甲方盖章", 0, false, "1", 1f, "pw" } } };
		for (Object[] method : streams) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Object[] rest = (Object[]) method[2];
			Object[] args = new Object[rest.length + 2];
			args[0] = new FileInputStream((File) method[1]);
			args[1] = os;
			System.arraycopy(rest, 0, args, 2, rest.length);
			// args is handed over as the whole argument array, so rows of different lengths share
			// one call.
			assertEquals("method " + method[0], "0", new SealSignFactory().init((String) method[0]).add(args).sign());
			signedBy(bytes(os), "seal1", method[1] == pw ? "pw".getBytes() : null);
		}
	}

	/**
	 * Each code marks one rejection: empty keyword "8", page 0 "10", too few arguments "99",
	 * unknown user "2", keyword not in the PDF "7", and a String where the offset belongs "99".
	 * None of them may leave an output file.
	 */
	@Test
	public void sealSignFactoryMistakes() throws Exception {
		File in = input();
		String out = new File(tmp.getRoot(), "o.pdf").getPath();
		assertEquals("8", new SealSignFactory().init(SignMethodInfo.SIGNBYKEYWORDONE).add(in.getPath(), out, "user1", "pwd1", "", 0, false, "1", 1f).sign());
		assertEquals("10", new SealSignFactory().init(SignMethodInfo.SIGNBYPOSITIONONE).add(in.getPath(), out, "user1", "pwd1", 50, 60, 0, false, "1", 1f).sign());
		assertEquals("99", new SealSignFactory().init(SignMethodInfo.SIGNBYPOSITIONONE).add(in.getPath(), out, "user1").sign());
		assertEquals("2", new SealSignFactory().init(SignMethodInfo.SIGNBYKEYWORDONE).add(in.getPath(), out, "nobody", "x", "甲方盖章", 0, false, "1", 1f).sign());
		assertEquals("7", new SealSignFactory().init(SignMethodInfo.SIGNBYKEYWORDONE).add(in.getPath(), out, "user1", "pwd1", "ABSENT", 0, false, "1", 1f).sign());
		assertEquals("99", new SealSignFactory().init(SignMethodInfo.SIGNBYKEYWORDONE).add(in.getPath(), out, "user1", "pwd1", "甲方盖章", "ten", false, "1", 1f).sign());
		assertTrue(!new File(out).exists());

		// a client the seal server does not know is asked for its own check, which the licence refuses
		server.allowedClients.clear();
		// With allowedClients cleared, all four routes must answer "013"; finally re-registers
		// this machine so later tests on the shared server still pass.
		try {
			assertEquals("013", new SealSignFactory().init(SignMethodInfo.SIGNBYKEYWORDONE).add(in.getPath(), out, "user1", "pwd1", "甲方盖章", 0, false, "1", 1f).sign());
			assertEquals("013", SealSignFactoryCommonUtils.signByKeyword(in.getPath(), out, "甲方盖章", true, "SC1"));
			assertEquals("013", com.gardaza.pdfsign.util.SealSignServerMobileUtils.signByKeyword(in.getPath(), out, "甲方盖章", 0, false, "1", 1f, "key"));
			assertEquals("013", com.gardaza.pdfsign.util.SealSignServerMobileNewUtils.signByKeywordH5(in.getPath(), out, "甲方盖章", 0, false, "1", 1f, "1001", "00"));
		} finally {
			StandIn.allowThisMachine();
		}
	}

	/**
	 * The seal image must not be left at d:/tmp/123321.bmp, and that file is deleted first so a
	 * leftover copy cannot decide the check. Seal code "SC1" yields a certificate-backed signature
	 * by keyword or by position. An empty code gives "2", and SealSignFactoryCommon with
	 * SIGNBYKEYWORDTWO rejects these arguments with "99".
	 */
	@Test
	public void sealAndCertificateFromTheServerThenAPfxSignature() throws Exception {
		File in = input();
		File byKey = new File(tmp.getRoot(), "key.pdf");
		new File("d:/tmp").mkdirs();
		new File("d:/tmp/123321.bmp").delete();
		assertEquals("0", SealSignFactoryCommonUtils.signByKeyword(in.getPath(), byKey.getPath(), "甲方盖章", true, "SC1"));
		assertTrue("the seal image is not copied to a fixed path", !new File("d:/tmp/123321.bmp").exists());
		assertEquals("张三", com.gardaza.pdfsign.util.CommonUtil.getCN(signedBy(byKey, null, null).getSigningCertificate().getSubjectX500Principal().getName(), "CN"));
		File byPos = new File(tmp.getRoot(), "pos.pdf");
		assertEquals("0", SealSignFactoryCommonUtils.signByPosition(in.getPath(), byPos.getPath(), 50, 60, 2, true, "SC1", "C001"));
		signedBy(byPos, null, null);
		SealPlacementTest.assertCentre(SealPlacementTest.seals(byPos, 2).get(0), 50 * MM, 60 * MM);
		assertEquals("2", SealSignFactoryCommonUtils.signByKeyword(in.getPath(), byKey.getPath(), "甲方盖章", true, ""));
		assertEquals("99", new SealSignFactoryCommon().init(SignMethodInfo.SIGNBYKEYWORDTWO).add(in.getPath(), byKey.getPath(), "甲方盖章", true, "SC1").sign());
	}
}
