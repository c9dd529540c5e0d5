/*
 * Exercises NXServerSignShell and NXServerSignShellMobile against the server from StandIn.get().
 * It covers signing with a named container with or without a timestamp, signing into an existing
 * empty signature field, and the codes returned for bad pages, unknown containers, tampered files
 * and files that cannot be read. The sign helper runs init, an optional addSeal, one signing call
 * and close on a new temporary file. The signature helper checks that the result verifies, covers
 * the whole document and carries the container's certificate from server.containers. Both shells
 * must answer verifySign and getSignInfo with the same codes.
 */
package com.gardaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.pdfsign.util.CommonUtil;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import stubs.StandInServer;

/** Signing and verifying on the signing server through the NX shells. */
public class NXServerSignTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static StandInServer server;
	/**
	 * Built once for the class and reused by every addSeal call.
	 */
	static byte[] seal;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.get();
		seal = TestData.sealImage(100);
	}

	/**
	 * Wraps the final signing call, so one helper can serve sign, sginForRegion and the mobile
	 * shell's variants.
	 */
	interface Signing {
		String sign(SignShell shell);
	}

	File sign(SignShell shell, File in, int page, Signing signing, String expected) throws Exception {
		File out = tmp.newFile();
		// Output goes to the new temporary file; init must answer 0 before anything else is
		// called.
		assertEquals("0", shell.init(in.getPath(), out.getPath(), true));
		// A page of 0 or below skips addSeal, which lets the tests sign with no seal added (code 9
		// below).
		if (page > 0) {
			assertEquals("0", shell.addSeal(seal, 200f, 200f, page, 1f));
		}
		assertEquals(expected, signing.sign(shell));
		// close runs after the signing call and before the file is returned for reading.
		shell.close();
		return out;
	}

	/** The one signature verifies, covers the file, and is the container's; returns it. */
	static PdfPKCS7 signature(File signed, String container) throws Exception {
		PdfReader reader = new PdfReader(signed.getPath());
		AcroFields fields = reader.getAcroFields();
		String name = fields.getSignatureNames().get(0);
		// verifySignature parses the CMS data; verify() then checks its digest and signature over
		// the signed byte ranges.
		PdfPKCS7 pk = fields.verifySignature(name);
		assertTrue(pk.verify());
		assertTrue(fields.signatureCoversWholeDocument(name));
		// Matching DER encodings show that the signer used the container's own certificate, index
		// 1 of its entry.
		assertArrayEquals(((X509Certificate) server.containers.get(container)[1]).getEncoded(), pk.getSigningCertificate().getEncoded());
		reader.close();
		return pk;
	}

	/** A PDF with an empty signature field "sigField" on page 1. */
	File withBlankField() throws Exception {
		File plain = TestData.pdf(tmp.getRoot(), "plain.pdf", "with a field");
		File form = new File(tmp.getRoot(), "field.pdf");
		// A normal, non-appending stamper, so the result is a new file with one unsigned signature
		// field.
		PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(form));
		PdfFormField field = PdfFormField.createSignature(stamper.getWriter());
		field.setFieldName("sigField");
		// The widget spans (300, 500) to (400, 600) on page 1.
		field.setWidget(new Rectangle(300, 500, 400, 600), PdfAnnotation.HIGHLIGHT_INVERT);
		field.setFlags(PdfAnnotation.FLAGS_PRINT);
		stamper.addAnnotation(field, 1);
		stamper.close();
		return form;
	}

	@Test
	public void signsWithTheContainerAndTimestamps() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "server signed");
		signature(sign(new NXServerSignShell(), in, 1, s -> s.sign("seal1", false), "0"), "seal1");
		// The timestamped form must also carry a token whose imprint matches the signature.
		PdfPKCS7 stamped = signature(sign(new NXServerSignShell(), in, 1, s -> s.sign("seal2", true), "0"), "seal2");
		assertNotNull(stamped.getTimeStampToken());
		assertTrue(stamped.verifyTimestampImprint());

		File form = withBlankField();
		for (boolean flag : new boolean[] { false, true }) {
			// For each flag, sginForRegion must fill the existing field rather than add one: the
			// only signature is named sigField and the form still holds a single field.
			File region = sign(new NXServerSignShell(), form, 1, s -> ((NXServerSignShell) s).sginForRegion("seal1", flag, "sigField"), "0");
			signature(region, "seal1");
			PdfReader reader = new PdfReader(region.getPath());
			assertEquals("sigField", reader.getAcroFields().getSignatureNames().get(0));
			assertEquals(1, reader.getAcroFields().getFields().size());
			reader.close();
		}
	}

	@Test
	public void signingMistakesGiveTheirCodes() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "one page");
		// With no seal added, signing answers 9.
		sign(new NXServerSignShell(), in, 0, s -> s.sign("seal1", false), "9");
		// addSeal still answers 0 for page 5 of a one-page file; the page is refused only when
		// signing, with 11, for sign and sginForRegion alike.
		sign(new NXServerSignShell(), in, 5, s -> s.sign("seal1", false), "11");
		sign(new NXServerSignShell(), in, 5, s -> ((NXServerSignShell) s).sginForRegion("seal1", false, "f"), "11");
		// An unknown container gives 011 with or without a timestamp, while the same mistake
		// through sginForRegion gives 6 on both shells.
		sign(new NXServerSignShell(), in, 1, s -> s.sign("no-such-container", false), "011");
		sign(new NXServerSignShell(), in, 1, s -> s.sign("no-such-container", true), "011");
		for (boolean flag : new boolean[] { false, true }) {
			sign(new NXServerSignShell(), withBlankField(), 1, s -> ((NXServerSignShell) s).sginForRegion("no-such-container", flag, "sigField"), "6");
			sign(new NXServerSignShellMobile(), withBlankField(), 1, s -> ((NXServerSignShellMobile) s).sginForRegion("no-such-container", flag, "sigField"), "6");
		}
		// The mobile shell's sign reports the same 9 for a missing seal and 11 for a page that
		// does not exist.
		sign(new NXServerSignShellMobile(), in, 0, s -> s.sign("00", false), "9");
		sign(new NXServerSignShellMobile(), in, 5, s -> s.sign("00", false), "11");
	}

	@Test
	public void verificationCodes() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "to verify");
		File signed = sign(new NXServerSignShell(), in, 1, s -> s.sign("seal1", false), "0");
		// The same four cases run on both shells, so their verifySign answers must agree code for
		// code.
		for (SignShell shell : new SignShell[] { new NXServerSignShell(), new NXServerSignShellMobile() }) {
			assertEquals("0", shell.verifySign(signed.getPath(), "seal1"));
			assertEquals("14", shell.verifySign(signed.getPath(), "seal2"));
			assertEquals("18", shell.verifySign(in.getPath(), "seal1"));
			assertEquals("13", shell.verifySign(new File(tmp.getRoot(), "missing.pdf").getPath(), "seal1"));
		}

		// a free-text annotation (/Type /Annot, as viewers write it) added after the signature
		File annotated = new File(tmp.getRoot(), "annotated.pdf");
		// Append mode ('\0', true) leaves the signed bytes untouched, so the annotation added
		// afterwards is the only reason for code 17.
		PdfStamper stamper = new PdfStamper(new PdfReader(signed.getPath()), new FileOutputStream(annotated), '\0', true);
		PdfAnnotation note = PdfAnnotation.createFreeText(stamper.getWriter(), new Rectangle(50, 50, 150, 80), "note", stamper.getOverContent(1));
		note.put(PdfName.TYPE, PdfName.ANNOT);
		stamper.addAnnotation(note, 1);
		stamper.close();
		assertEquals("17", new NXServerSignShell().verifySign(annotated.getPath(), "seal1"));
		assertEquals("17", new NXServerSignShellMobile().verifySign(annotated.getPath(), "seal1"));

		// a byte changed inside the signed range
		File changed = tmp.newFile();
		java.nio.file.Files.copy(signed.toPath(), changed.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		RandomAccessFile raf = new RandomAccessFile(changed, "rw");
		// Offset 10 lies inside the first signed byte range, which starts at the beginning of the
		// file, so the digest no longer matches: code 31.
		raf.seek(10);
		raf.write('x');
		raf.close();
		assertEquals("31", new NXServerSignShell().verifySign(changed.getPath(), "seal1"));
		assertEquals("31", new NXServerSignShellMobile().verifySign(changed.getPath(), "seal1"));
	}

	@Test
	public void signInfoListsEverySigner() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "two signers");
		File once = sign(new NXServerSignShell(), in, 1, s -> s.sign("seal1", false), "0");
		// The second signature is added to the already signed file, so twice carries seal1 and
		// then seal2.
		File twice = sign(new NXServerSignShell(), once, 1, s -> s.sign("seal2", false), "0");
		String info = new NXServerSignShell().getSignInfo(twice.getPath(), "seal1");
		X509Certificate first = (X509Certificate) server.containers.get("seal1")[1];
		// The list opens with the first signer's certificate serial, holder, CN and sign date. It
		// lists seal2 too, so the container argument does not filter the list.
		assertTrue(info, info.startsWith("[{certNumber:" + first.getSerialNumber() + ",holderName:seal1,cn:seal1,signDate:"));
		assertTrue(info, info.contains("holderName:seal2,cn:seal2"));
		assertEquals(info, new NXServerSignShellMobile().getSignInfo(twice.getPath(), "seal1"));
		assertEquals("[]", new NXServerSignShell().getSignInfo(in.getPath(), "seal1"));
		assertEquals("13", new NXServerSignShell().getSignInfo(new File(tmp.getRoot(), "missing.pdf").getPath(), "seal1"));
		File text = tmp.newFile("text.pdf");
		java.nio.file.Files.write(text.toPath(), "not a PDF".getBytes());
		// Text that is not a PDF gives 99 rather than an exception, the same as the unnamed widget
		// below.
		assertEquals("99", new NXServerSignShell().getSignInfo(text.getPath(), "seal1"));

		// a signature widget without a field name cannot be read: an error code, not an exception
		File unnamed = new File(tmp.getRoot(), "unnamed.pdf");
		PdfStamper stamper = new PdfStamper(new PdfReader(in.getPath()), new FileOutputStream(unnamed));
		PdfAnnotation widget = new PdfAnnotation(stamper.getWriter(), new Rectangle(10, 10, 50, 50));
		widget.put(PdfName.TYPE, PdfName.ANNOT);
		widget.put(PdfName.SUBTYPE, PdfName.WIDGET);
		// The bare widget has /FT /Sig but no /T, which is enough to make it a signature widget
		// without a field name.
		widget.put(PdfName.FT, PdfName.SIG);
		stamper.addAnnotation(widget, 1);
		stamper.close();
		for (SignShell shell : new SignShell[] { new NXServerSignShell(), new NXServerSignShellMobile() }) {
			assertEquals("99", shell.verifySign(unnamed.getPath(), "seal1"));
			assertEquals("99", shell.getSignInfo(unnamed.getPath(), "seal1"));
		}
	}

	@Test
	public void theMobileShellEmbedsTheSignatureItIsGiven() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "mobile");
		// A CMS signature from the server over unrelated bytes, later passed to the mobile shell
		// as hex in place of a container name.
		byte[] given = CommonUtil.hexToByte(com.gardaza.pdfsign.util.ServerUtil.httpPostPdfSignData("held by the mobile key".getBytes(), "seal1"));
		for (boolean flag : new boolean[] { false, true }) {
			File out = sign(new NXServerSignShellMobile(), in, 1, s -> s.sign(CommonUtil.bytesToHexString(given), flag), "0");
			PdfReader reader = new PdfReader(out.getPath());
			AcroFields fields = reader.getAcroFields();
			byte[] contents = fields.getSignatureDictionary(fields.getSignatureNames().get(0)).getAsString(PdfName.CONTENTS).getOriginalBytes();
			// The /Contents bytes are copied and parsed with BouncyCastle to reach the embedded
			// signer directly.
			org.bouncycastle.cms.SignerInformation signer = new org.bouncycastle.cms.CMSSignedData(java.util.Arrays.copyOf(contents, contents.length))
					.getSignerInfos().getSigners().iterator().next();
			assertArrayEquals(new org.bouncycastle.cms.CMSSignedData(given).getSignerInfos().getSigners().iterator().next().getSignature(), signer.getSignature());
			// A timestamp counts only when the unsigned attributes hold
			// id_aa_signatureTimeStampToken, and that must match the flag.
			assertEquals(flag, signer.getUnsignedAttributes() != null
					&& signer.getUnsignedAttributes().get(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null);
			reader.close();
		}
		// The mobile shell's sginForRegion takes a container name, here seal2 with a timestamp,
		// and must produce a full signature that verifies with that container's certificate.
		File region = sign(new NXServerSignShellMobile(), withBlankField(), 1, s -> ((NXServerSignShellMobile) s).sginForRegion("seal2", true, "sigField"), "0");
		assertNotNull(signature(region, "seal2").getTimeStampToken());
	}
}
