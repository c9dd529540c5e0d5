/*
 * Tests two-step signing. ClientSignShell adds two seals, prepares a signature placeholder and
 * returns a map holding the placeholder position SIGNPOS and hashes of the signed bytes. An
 * outside CMS signer then signs the prepared file's byte range, and ClientSignShell.mergeSign or
 * SM3SignShell.mergeSignPre writes that signature into a new file, which must verify and cover the
 * whole document. The certificate and seal image are built once for the class; each test gets a
 * fresh temporary folder.
 */
package com.gardaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.pdfsign.SealControl;
import com.gardaza.pdfsign.util.CommonUtil;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

/** Two-step signing by a client through ClientSignShell and SM3SignShell. */
public class ClientSignTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Class-wide so every test signs with the same certificate; makeCertificateAndSeal fills them
	 * before any test runs.
	 */
	static byte[] pfx;
	static byte[] seal;

	@BeforeClass
	public static void makeCertificateAndSeal() throws Exception {
		pfx = TestData.pfx("Client Signer", TestData.PFX_PASSWORD);
		seal = TestData.sealImage(100);
	}

	/**
	 * Chooses which signAndGetPdfHash variant prepare calls, after the seals are placed and before
	 * the shell is closed.
	 */
	interface Step {
		Map<String, String> prepare(ClientSignShell shell);
	}

	/** Seals page 1 and 2, prepares the PDF; returns the prepared file, the map in map[0]. */
	File prepare(Step step, Map<?, ?>[] map) throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "one", "two");
		File prepared = tmp.newFile();
		ClientSignShell shell = new ClientSignShell();
		assertEquals("0", shell.init(in.getPath(), prepared.getPath(), true));
		assertEquals("0", shell.addSeal(seal, 200f, 200f, 1, 1f));
		assertEquals("0", shell.addSeal(seal, 300f, 300f, 2, 1f));
		map[0] = step.prepare(shell);
		shell.close();
		return prepared;
	}

	/** The outside signer: a detached CMS signature over the prepared file's signed byte range. */
	static byte[] signOutside(File prepared) throws Exception {
		// Element 1 of /ByteRange is where the /Contents value starts and element 2 is where the
		// rest resumes: with [0, 840, 12842, 500] the signed data is bytes 0-839 plus byte 12842
		// to the end.
		PdfReader reader = new PdfReader(prepared.getPath());
		AcroFields fields = reader.getAcroFields();
		PdfArray range = fields.getSignatureDictionary(fields.getSignatureNames().get(0)).getAsArray(PdfName.BYTERANGE);
		reader.close();
		byte[] data = rangeBytes(prepared, range.getAsNumber(1).intValue(), range.getAsNumber(2).intValue());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new java.io.ByteArrayInputStream(pfx), TestData.PFX_PASSWORD.toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate("key");
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) ks.getKey("key", TestData.PFX_PASSWORD.toCharArray())), cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// Passing false leaves the content out of the CMS, giving the detached signature that a
		// PDF /Contents holds.
		return gen.generate(new CMSProcessableByteArray(data), false).getEncoded();
	}

	/**
	 * Cuts out the bytes from contentsStart up to contentsEnd and joins what remains; for a
	 * 13342-byte file, 840 and 12842 leave 1340 bytes. It needs 0 <= contentsStart <= contentsEnd
	 * <= file length.
	 */
	static byte[] rangeBytes(File file, int contentsStart, int contentsEnd) throws Exception {
		byte[] all = java.nio.file.Files.readAllBytes(file.toPath());
		byte[] data = new byte[all.length - (contentsEnd - contentsStart)];
		System.arraycopy(all, 0, data, 0, contentsStart);
		System.arraycopy(all, contentsEnd, data, contentsStart, all.length - contentsEnd);
		return data;
	}

	/**
	 * Requires exactly one signature, which must pass cryptographic verification and cover the
	 * whole file, so nothing was appended after signing.
	 */
	static void assertVerifies(File signed) throws Exception {
		PdfReader reader = new PdfReader(signed.getPath());
		AcroFields fields = reader.getAcroFields();
		assertEquals(1, fields.getSignatureNames().size());
		assertTrue(fields.verifySignature(fields.getSignatureNames().get(0)).verify());
		assertTrue(fields.signatureCoversWholeDocument(fields.getSignatureNames().get(0)));
		reader.close();
	}

	/**
	 * SIGNPOS must point at the '<' that opens the /Contents placeholder, whose first hex digit is
	 * '0'. The SHA-256 and SM3 digests of the remaining bytes must equal the map's base64 values,
	 * and SM3 needs the BC provider registered. After merging, both seals from pages 1 and 2 must
	 * still be present.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void hashOutSignatureInAndTheResultVerifies() throws Exception {
		Map<?, ?>[] map = new Map<?, ?>[1];
		File prepared = prepare(s -> s.signAndGetPdfHash(), map);
		Map<String, String> hashes = (Map<String, String>) map[0];
		long pos = Long.parseLong(hashes.get("SIGNPOS"));
		RandomAccessFile raf = new RandomAccessFile(prepared, "r");
		raf.seek(pos);
		assertEquals('<', raf.read());
		assertEquals('0', raf.read());
		raf.close();
		// The placeholder is taken to reserve 6000 bytes written as 12000 hex digits plus both
		// angle brackets, so SIGNPOS 840 ends the cut at 12842.
		int contentsEnd = (int) pos + 6000 * 2 + 2;
		byte[] range = rangeBytes(prepared, (int) pos, contentsEnd);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(range), Base64.getDecoder().decode(hashes.get("HASHSHA")));
		assertArrayEquals(MessageDigest.getInstance("SM3", "BC").digest(range), CommonUtil.base64DecodeByte(hashes.get("HASHSM3").getBytes()));
		assertNotNull(hashes.get("HASHMD5"));
		assertNotNull(hashes.get("HASH"));

		File signed = new File(tmp.getRoot(), "signed.pdf");
		assertTrue(new ClientSignShell().mergeSign(prepared.getPath(), signed.getPath(), signOutside(prepared), hashes.get("SIGNPOS")));
		assertVerifies(signed);
		assertEquals(2, SealPlacementTest.seals(signed, 1).size() + SealPlacementTest.seals(signed, 2).size());
	}

	/**
	 * SM3SignShell takes one string: SIGNPOS, '=', then the hex of the prepared path's UTF-8
	 * bytes. It replaces the empty output file made first and deletes the prepared file; a string
	 * like "no position" yields false.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void sm3ShellMergesFromThePositionAndPathAndDeletesThePreparedFile() throws Exception {
		Map<?, ?>[] map = new Map<?, ?>[1];
		File prepared = prepare(s -> s.signAndGetPdfHash(), map);
		String fileData = ((Map<String, String>) map[0]).get("SIGNPOS") + "=" + CommonUtil.bytesToHexString(prepared.getPath().getBytes("UTF-8"));
		File signed = new File(tmp.getRoot(), "signed.pdf");
		new FileOutputStream(signed).close(); // an old output is replaced
		assertTrue(new SM3SignShell().mergeSignPre(fileData, signed.getPath(), signOutside(prepared)));
		assertFalse(prepared.exists());
		assertVerifies(signed);
		assertFalse(new SM3SignShell().mergeSignPre("no position", signed.getPath(), new byte[] { 1 }));
	}

	/**
	 * signAndGetPdfHashCN writes the given name into the signature dictionary's /Name and returns
	 * five entries, while the one- and two-argument variants name the field. map is reused, and
	 * each prepare call overwrites map[0].
	 */
	@Test
	public void namedVariantsSetTheSignerNameAndFieldName() throws Exception {
		Map<?, ?>[] map = new Map<?, ?>[1];
		File byCn = prepare(s -> s.signAndGetPdfHashCN("王五"), map);
		assertEquals(5, map[0].size());
		PdfReader reader = new PdfReader(byCn.getPath());
		AcroFields fields = reader.getAcroFields();
		assertEquals("王五", fields.getSignatureDictionary(fields.getSignatureNames().get(0)).getAsString(PdfName.NAME).toUnicodeString());
		reader.close();

		File named = prepare(s -> s.signAndGetPdfHash("field-7", "赵六"), map);
		reader = new PdfReader(named.getPath());
		assertEquals("field-7", reader.getAcroFields().getSignatureNames().get(0));
		reader.close();
		File byField = prepare(s -> s.signAndGetPdfHash("field-8"), map);
		reader = new PdfReader(byField.getPath());
		assertEquals("field-8", reader.getAcroFields().getSignatureNames().get(0));
		reader.close();

		// a field of that name already exists: nothing is prepared
		ClientSignShell again = new ClientSignShell();
		again.init(named.getPath(), tmp.newFile().getPath(), true);
		again.addSeal(seal, 100f, 100f, 1, 1f);
		assertTrue(again.signAndGetPdfHash("field-7").isEmpty());
		again.close();
	}

	/**
	 * SealControl.mergeSign returns false for an empty signature, a missing source file and
	 * position "0". A shell with no seal added prepares nothing and returns an empty map.
	 */
	@Test
	public void mistakesTheMergeAndHashChecks() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "one");
		File out = new File(tmp.getRoot(), "o.pdf");
		assertFalse(SealControl.mergeSign(in.getPath(), out.getPath(), new byte[0], "100"));
		assertFalse(SealControl.mergeSign(new File(tmp.getRoot(), "missing.pdf").getPath(), out.getPath(), new byte[] { 1 }, "100"));
		assertFalse(SealControl.mergeSign(in.getPath(), out.getPath(), new byte[] { 1 }, "0"));
		ClientSignShell shell = new ClientSignShell();
		shell.init(in.getPath(), tmp.newFile().getPath(), true);
		assertTrue(shell.signAndGetPdfHash().isEmpty());
		shell.close();
	}
}
