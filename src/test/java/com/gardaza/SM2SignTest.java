package com.gardaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.itextpdf.text.pdf.security.PdfPKCS7SM2;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import stubs.StandInServer;

/** Signing and verifying on the signing server through NXServerSignShellSM2. */
public class SM2SignTest {
	/**
	 * Per-test temporary directory, also handed to the NXServerSignTest instance that builds the
	 * form in signsANamedBlankFieldOnBothPaths.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static StandInServer server;
	static byte[] seal;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.get();
		seal = TestData.sealImage(100);
	}

	/**
	 * One signing call; it returns the shell's result code as a string, "0" on success.
	 */
	interface Signing {
		String sign(NXServerSignShellSM2 shell);
	}

	/**
	 * A page of 0 places no seal at all; otherwise the seal goes at (200,200) on that page with 1f
	 * as its last argument and must return "0". The output file is returned whatever code the
	 * signing gave.
	 */
	File sign(File in, int page, Signing signing, String expected) throws Exception {
		File out = tmp.newFile();
		NXServerSignShellSM2 shell = new NXServerSignShellSM2();
		assertEquals("0", shell.init(in.getPath(), out.getPath(), true));
		if (page > 0) {
			assertEquals("0", shell.addSeal(seal, 200f, 200f, page, 1f));
		}
		assertEquals(expected, signing.sign(shell));
		shell.close();
		return out;
	}

	/** The SM2 signature of the field verifies over the signed byte range and is the SM2 container's. */
	static SignerInformation sm2Signature(File signed, String field) throws Exception {
		PdfReader reader = new PdfReader(signed.getPath());
		AcroFields fields = reader.getAcroFields();
		// A null field name selects the first signature in the file.
		String name = field != null ? field : fields.getSignatureNames().get(0);
		assertTrue(fields.signatureCoversWholeDocument(name));
		// Parses the field's signature as SM2; the RSA case at the end shows that any other kind
		// of signature gives null here.
		PdfPKCS7SM2 pk = PdfPKCS7SM2.verifySignatureSM2(fields, name);
		assertTrue(pk.verify());
		// Compares DER encodings, so the signer must be exactly the certificate the server holds
		// for SM2CODE at index 1.
		assertArrayEquals(((X509Certificate) server.containers.get(NXServerSignShellSM2.SM2CODE)[1]).getEncoded(), pk.getSigningCertificate().getEncoded());
		reader.close();
		// Reparses the raw PKCS#7 with BouncyCastle to reach the unsigned attributes of its first
		// signer.
		return new CMSSignedData(pk.getEncodedPKCS7()).getSignerInfos().getSigners().iterator().next();
	}

	/**
	 * True only when the signer has unsigned attributes and one of them is an
	 * id-aa-signatureTimeStampToken.
	 */
	static boolean timestamped(SignerInformation signer) {
		return signer.getUnsignedAttributes() != null && signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null;
	}

	@Test
	public void signsWithTheSm2ContainerWithAndWithoutTimestamp() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "SM2 signed");
		// The same input is signed twice, without and then with a timestamp; only the second may
		// carry a token.
		assertTrue(!timestamped(sm2Signature(sign(in, 1, s -> s.sign(NXServerSignShellSM2.SM2CODE, false), "0"), null)));
		assertTrue(timestamped(sm2Signature(sign(in, 1, s -> s.sign(NXServerSignShellSM2.SM2CODE, true), "0"), null)));
		// Signing with no seal placed must give "9", and placing the seal on page 3 of this input
		// must give "11".
		sign(in, 0, s -> s.sign(NXServerSignShellSM2.SM2CODE, false), "9");
		sign(in, 3, s -> s.sign(NXServerSignShellSM2.SM2CODE, false), "11");
	}

	@Test
	public void signsANamedBlankFieldOnBothPaths() throws Exception {
		// Borrows withBlankField through an anonymous NXServerSignTest whose initializer swaps in
		// this test's folder, because JUnit applies no rule to an instance created by hand.
		File form = new NXServerSignTest() {
			{
				tmp = SM2SignTest.this.tmp;
			}
		}.withBlankField();
		for (boolean timeFlag : new boolean[] { false, true }) {
			// sginForRegion signs into the existing field sigField; the token's presence must
			// follow timeFlag on both passes.
			File out = sign(form, 1, s -> s.sginForRegion(NXServerSignShellSM2.SM2CODE, timeFlag, "sigField"), "0");
			assertEquals(timeFlag, timestamped(sm2Signature(out, "sigField")));
		}
	}

	@Test
	public void verificationCodesAndSignerInformation() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "SM2 verify");
		File signed = sign(in, 1, s -> s.sign(NXServerSignShellSM2.SM2CODE, false), "0");
		NXServerSignShellSM2 shell = new NXServerSignShellSM2();
		// verifySign gives "0" for the SM2 container's own code, "14" for the code seal1, "18" for
		// the unsigned input and "13" for a missing file; the three-argument form must agree.
		assertEquals("0", shell.verifySign(signed.getPath(), NXServerSignShellSM2.SM2CODE));
		assertEquals("14", shell.verifySign(signed.getPath(), "seal1"));
		assertEquals("18", shell.verifySign(in.getPath(), NXServerSignShellSM2.SM2CODE));
		assertEquals("13", shell.verifySign(new File(tmp.getRoot(), "missing.pdf").getPath(), NXServerSignShellSM2.SM2CODE));
		assertEquals("0", shell.verifySign(signed.getPath(), NXServerSignShellSM2.SM2CODE, true));
		assertEquals("14", shell.verifySign(signed.getPath(), "seal1", true));

		// Copies the signed file and overwrites the byte at offset 10, which lies inside the
		// signed byte range, so this copy must fail with "14".
		File changed = tmp.newFile();
		java.nio.file.Files.copy(signed.toPath(), changed.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		RandomAccessFile raf = new RandomAccessFile(changed, "rw");
		raf.seek(10);
		raf.write('x');
		raf.close();
		assertEquals("14", shell.verifySign(changed.getPath(), NXServerSignShellSM2.SM2CODE));

		// The signer information for the signed file must start with the server certificate's
		// serial number, holder and common name ecc1, then the signing date; a missing file gives
		// "13" and an unsigned one "[]".
		String info = shell.getSignInfo(signed.getPath(), NXServerSignShellSM2.SM2CODE);
		X509Certificate cert = (X509Certificate) server.containers.get(NXServerSignShellSM2.SM2CODE)[1];
		assertTrue(info, info.startsWith("[{certNumber:" + cert.getSerialNumber() + ",holderName:ecc1,cn:ecc1,signDate:"));
		assertEquals("13", shell.getSignInfo(new File(tmp.getRoot(), "missing.pdf").getPath(), NXServerSignShellSM2.SM2CODE));
		assertEquals("[]", shell.getSignInfo(in.getPath(), NXServerSignShellSM2.SM2CODE));

		// an RSA signature is not an SM2 one
		File rsa = tmp.newFile();
		// Signs a copy through NXServerSignShell with container seal1 to give a signature of
		// another kind.
		NXServerSignShell rsaShell = new NXServerSignShell();
		rsaShell.init(in.getPath(), rsa.getPath(), true);
		rsaShell.addSeal(seal, 100f, 100f, 1, 1f);
		assertEquals("0", rsaShell.sign("seal1", false));
		rsaShell.close();
		PdfReader reader = new PdfReader(rsa.getPath());
		// PdfPKCS7SM2 must return null for that signature, and verifySign must report "30" for it.
		assertNull(PdfPKCS7SM2.verifySignatureSM2(reader.getAcroFields(), reader.getAcroFields().getSignatureNames().get(0)));
		reader.close();
		assertEquals("30", shell.verifySign(rsa.getPath(), NXServerSignShellSM2.SM2CODE));
	}
}
