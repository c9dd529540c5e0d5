/*
 * Drives the mobile, H5 and QR-code signing utilities and factories against the server from
 * StandIn.get(), then reads the signatures back out of the output PDFs with iText and
 * BouncyCastle. Signatures are compared at the CMS level: the signer in the PDF's /Contents must
 * carry the same signature bytes the server produced, and a timestamp only when the flag asks for
 * one. The QR-code test covers the two-step flow, where a pre-sign call returns JSON that a later
 * sign call consumes. It also checks that two stream pre-signs prepared before either is completed
 * keep separate files.
 */
package com.gardaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardaza.pdfsign.bean.sealBean.SignMethodInfoMobile;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.SealSignFactoryMobile;
import com.gardaza.pdfsign.util.SealSignFactoryMobileH5;
import com.gardaza.pdfsign.util.SealSignFactoryMobileH5New;
import com.gardaza.pdfsign.util.SealSignFactoryMobileNew;
import com.gardaza.pdfsign.util.SealSignServerMobileH5NewUtils;
import com.gardaza.pdfsign.util.SealSignServerMobileNewUtils;
import com.gardaza.pdfsign.util.SealSignServerMobileUtils;
import com.gardaza.pdfsign.util.ServerUtil;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import stubs.StandInServer;

/** The mobile and H5 factories, and the QR-code two-step signing. */
public class MobileFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once before the class and shared by every test; its containers map gives, at index 1,
	 * the certificate of each named container.
	 */
	static StandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.get();
	}

	/**
	 * Builds a new PDF in the test's temporary folder on each call from two text strings, the
	 * first holding the keyword that the keyword signers search for.
	 */
	File input() throws Exception {
		return TestData.pdf(tmp.getRoot(), "in.pdf", "甲方盖章 here", "second page");
	}

	/** The signer information of the (last) signature embedded in the PDF, and its seal count. */
	static SignerInformation embedded(File signed) throws Exception {
		// Parses the bytes that readContents returns and takes the first signer; readContents only
		// reads the first signature field.
		return new CMSSignedData(readContents(signed)).getSignerInfos().getSigners().iterator().next();
	}

	@Test
	public void theMobileFactoryEmbedsTheSignatureHeldForTheMobileKey() throws Exception {
		File out = new File(tmp.getRoot(), "mobile.pdf");
		// Offset 0 and timestamp flag false; "0" is the success code, and the last argument is the
		// key whose signature the server holds.
		assertEquals("0", SealSignServerMobileUtils.signByKeyword(input().getPath(), out.getPath(), "甲方盖章", 0, false, "1", 1f, "mobile-key-7"));
		assertEquals(1, SealPlacementTest.seals(out, 1).size());
		// the seal server's signature for that key: container seal1 over the key
		CMSSignedData overKey = new CMSSignedData(new CMSProcessableByteArray("mobile-key-7".getBytes("UTF-8")), readContents(out));
		// The key's UTF-8 bytes are supplied as detached content, so verification passes only if
		// the embedded signature was made over exactly those bytes with seal1's certificate.
		assertTrue(overKey.getSignerInfos().getSigners().iterator().next()
				.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build((X509Certificate) server.containers.get("seal1")[1])));
	}

	static byte[] readContents(File signed) throws Exception {
		PdfReader reader = new PdfReader(signed.getPath());
		AcroFields fields = reader.getAcroFields();
		// Takes the raw /Contents bytes of the first signature field; parsing them and re-encoding
		// through CMSSignedData keeps only the CMS structure and drops the zero padding that iText
		// reserves in /Contents.
		byte[] contents = fields.getSignatureDictionary(fields.getSignatureNames().get(0)).getAsString(PdfName.CONTENTS).getOriginalBytes();
		reader.close();
		return new CMSSignedData(contents).getEncoded();
	}

	@Test
	public void theH5FactoryEmbedsTheCallersSignature() throws Exception {
		File in = input();
		// A real CMS signature from the server over unrelated bytes, handed to the H5 calls as hex
		// in place of a signature they make themselves.
		String given = ServerUtil.httpPostPdfSignData("signed elsewhere".getBytes(), "seal2");
		// The signature value that every embedded signer below must reproduce byte for byte.
		byte[] expected = new CMSSignedData(CommonUtil.hexToByte(given)).getSignerInfos().getSigners().iterator().next().getSignature();
		// Each H5 form runs with the flag off and then on, and the flag alone must decide whether
		// the embedded signer carries a timestamp.
		for (boolean flag : new boolean[] { false, true }) {
			File byKey = new File(tmp.getRoot(), "h5k" + flag + ".pdf");
			assertEquals("0", SealSignServerMobileNewUtils.signByKeywordH5(in.getPath(), byKey.getPath(), "甲方盖章", 0, flag, "1", 1f, "1001", given));
			assertArrayEquals(expected, embedded(byKey).getSignature());
			assertEquals(flag, SM2SignTest.timestamped(embedded(byKey)));
			File byPos = new File(tmp.getRoot(), "h5p" + flag + ".pdf");
			assertEquals("0", SealSignServerMobileH5NewUtils.signByPositionH5(in.getPath(), byPos.getPath(), 50f, 60f, 2, flag, "1", 1f, "1001", given));
			assertArrayEquals(expected, embedded(byPos).getSignature());
			assertEquals(flag, SM2SignTest.timestamped(embedded(byPos)));
			// Position signing targets page 2, so that is the page searched for the seal.
			assertEquals(1, SealPlacementTest.seals(byPos, 2).size());
		}
		// a blank signature is refused, not embedded as an empty one
		assertEquals("6", SealSignServerMobileNewUtils.signByKeywordH5(in.getPath(), new File(tmp.getRoot(), "blank.pdf").getPath(), "甲方盖章", 0, false, "1", 1f, "1001", ""));
	}

	/**
	 * Lets three unrelated pre-sign calls, which share only their String reply, run through one
	 * loop.
	 */
	interface PreSign {
		String preSign() throws Exception;
	}

	@Test
	public void qrCodeTwoStepSigningOnBothUtilities() throws Exception {
		final File in = input();
		// path form: the prepared file sits beside the source; stream form: a file of its own beside ServerUtil.pdfTempPath
		PreSign[] preSigns = { () -> SealSignServerMobileNewUtils.signByPosition(in.getPath(), 50f, 60f, 1, true, "1", 1f, "1001"),
				() -> SealSignServerMobileNewUtils.signByKeyword(new FileInputStream(in), "甲方盖章", 0, true, "1", 1f, "1001"),
				() -> SealSignServerMobileH5NewUtils.signByKeyword(in.getPath(), "甲方盖章", 0, true, "1", 1f, "1001") };
		for (int i = 0; i < preSigns.length; i++) {
			String reply = preSigns[i].preSign();
			JSONObject json = JSON.parseObject(reply);
			// The whole reply serves as the assertion message, so a failing code shows the full
			// JSON.
			assertEquals(reply, "0", json.getString("code"));
			File signed = new File(tmp.getRoot(), "qr" + i + ".pdf");
			// The first two preparations are completed by passing the whole reply, the H5 one by
			// passing its key and filedata fields separately.
			String result = i < 2 ? SealSignServerMobileNewUtils.sign(reply, signed.getPath())
					: SealSignServerMobileH5NewUtils.sign(json.getString("key"), json.getString("filedata"), signed.getPath());
			assertTrue(result, result.contains("0"));
			// Each utility's SM2 verifier must accept the result, whichever utility produced it.
			assertEquals("0", SealSignServerMobileNewUtils.verifySignSM2(signed.getPath()));
			assertEquals("0", SealSignServerMobileH5NewUtils.verifySignSM2(signed.getPath()));
			if (i == 0) {
				assertTrue(json.getString("imgdata").startsWith("424d")); // a BMP of the QR code
				assertFalse(new File(com.gardaza.pdfsign.util.FileUtil.genTempFilePath(in.getPath())).exists()); // gone after the merge
			}
		}
		// The four-argument sign with a key it does not know answers JSON code "1" instead of
		// throwing.
		assertEquals("1", JSON.parseObject(SealSignServerMobileNewUtils.sign("unknown-key", "12=00", new File(tmp.getRoot(), "x.pdf").getPath(), true)).getString("code"));

		// two stream signings prepared before either is completed each keep their own file
		String first = SealSignServerMobileH5NewUtils.signByKeyword(new FileInputStream(in), "甲方盖章", 0, true, "1", 1f, "1001");
		// The reply is discarded: this second preparation only has to exist before the first one
		// is completed.
		SealSignServerMobileH5NewUtils.signByKeyword(new FileInputStream(TestData.pdf(tmp.getRoot(), "other.pdf", "甲方盖章 other")), "甲方盖章", 0, true, "1", 1f, "1001");
		File signed = new File(tmp.getRoot(), "first.pdf");
		JSONObject json = JSON.parseObject(first);
		SealSignServerMobileH5NewUtils.sign(json.getString("key"), json.getString("filedata"), signed.getPath());
		assertEquals("0", SealSignServerMobileH5NewUtils.verifySignSM2(signed.getPath()));
		// Two pages prove that the first source was signed and not other.pdf, which is built from
		// a single string.
		assertEquals(2, new PdfReader(signed.getPath()).getNumberOfPages());
	}

	@Test
	public void anOffsetThatIsNoNumberFailsEachFactory() throws Exception {
		File in = input();
		File out = new File(tmp.getRoot(), "o.pdf");
		// "ten" is the offset argument; each factory must answer 99 and leave no output file.
		assertEquals("99", new SealSignFactoryMobile().init(SignMethodInfoMobile.SIGNBYKEYWORDONE).add(in.getPath(), out.getPath(), "user1", "pwd1", "甲方盖章", "ten", false, "1", 1f, "key").sign());
		assertFalse(out.exists());
		assertEquals("99", new SealSignFactoryMobileH5().init(SignMethodInfoMobile.SIGNBYKEYWORDH5ONE).add(in.getPath(), out.getPath(), "user1", "pwd1", "甲方盖章", "ten", false, "1", 1f, "1001", "00").sign());
		assertFalse(out.exists());
		// The pre-sign factories take no output path, so only their code is checked.
		assertEquals("99", new SealSignFactoryMobileNew().init(SignMethodInfoMobile.SIGNBYKEYWORDONE).add(in.getPath(), "甲方盖章", "ten", false, "1", 1f, "1001").preSign());
		assertEquals("99", new SealSignFactoryMobileH5New().init(SignMethodInfoMobile.SIGNBYKEYWORDONE).add(in.getPath(), "甲方盖章", "ten", false, "1", 1f, "1001").preSign());
	}
}
