package com.gardaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.pdfsign.server.Esa2012Util;
import com.gardaza.pdfsign.server.ShellExtendForSubCerter;
import com.gardaza.pdfsign.util.CommonUtil;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import stubs.StandInServer;

/** Soft seals, the ESA2012 platform and the CA service. */
public class SoftSealTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static StandInServer server;
	static byte[] pfx;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.get();
		pfx = TestData.pfx("软印章单位", TestData.PFX_PASSWORD);
	}

	@After
	public void logOff() {
		System.clearProperty("SEAL_LOG");
	}

	/** A soft-seal file in the form SealParser reads. */
	static byte[] softSealFile() throws Exception {
		return ("sealImage=" + Base64.getEncoder().encodeToString(TestData.sealImage(100)) + "\npfx=" + Base64.getEncoder().encodeToString(pfx)
				+ "\npfxPassword=" + TestData.PFX_PASSWORD + "\nsealCode=SC-9\noperLoginName=操作员\n").getBytes("UTF-8");
	}

	interface Init {
		void init(PfxSignShell shell) throws Exception;
	}

	/** Initialises a shell, seals by keyword (or at 300,300), signs; the subject CN of the signature. */
	String signWith(File in, File out, Init init) throws Exception {
		PfxSignShell shell = new PfxSignShell();
		assertEquals("0", shell.init(in.getPath(), out.getPath(), true));
		init.init(shell);
		assertTrue(shell.addSeal(300, 300, 1));
		assertTrue(shell.sign());
		shell.close();
		assertEquals(1, SealPlacementTest.seals(out, 1).size());
		PdfReader reader = new PdfReader(out.getPath());
		AcroFields fields = reader.getAcroFields();
		com.itextpdf.text.pdf.security.PdfPKCS7 pk = fields.verifySignature(fields.getSignatureNames().get(0));
		assertTrue(pk.verify());
		reader.close();
		return CommonUtil.getCN(pk.getSigningCertificate().getSubjectX500Principal().getName(), "CN");
	}

	@Test
	public void softSealFilesInEachForm() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "soft seal");
		final File path = new File(tmp.getRoot(), "seal.txt");
		FileOutputStream file = new FileOutputStream(path);
		file.write(softSealFile());
		file.close();
		new File("d:\\tp.bmp").delete();
		assertEquals("软印章单位", signWith(in, tmp.newFile(), s -> s.initSoftSeal(path.getPath())));
		assertFalse("the seal image is not copied to a fixed path", new File("d:\\tp.bmp").exists());
		assertEquals("软印章单位", signWith(in, tmp.newFile(), s -> s.initSoftSeal(softSealFile())));
		assertEquals("软印章单位", signWith(in, tmp.newFile(), s -> s.initSoftSealByString(new String(softSealFile(), "UTF-8"))));
		assertEquals("软印章单位", signWith(in, tmp.newFile(), s -> s.initSoftSeal(Base64.getEncoder().encode(softSealFile()))));
		assertEquals("软印章单位", signWith(in, tmp.newFile(), s -> s.initSoftSeal(softSealFile(), "ID-42", new Font(Font.SANS_SERIF, Font.BOLD, 14), Color.BLUE, 5, 20, 1f)));
		for (byte[] damaged : new byte[][] { "sealImage=abc\n".getBytes(), "not a seal file".getBytes() }) {
			try {
				new PfxSignShell().initSoftSeal(damaged);
				fail("a damaged soft-seal file must be refused");
			} catch (RuntimeException expected) {
				assertEquals("解析软印章文件失败！", expected.getMessage());
			}
		}
	}

	@Test
	public void aRoundSealIsDrawnFromTheCertificate() throws Exception {
		File pfxFile = new File(tmp.getRoot(), "cert.pfx");
		FileOutputStream out = new FileOutputStream(pfxFile);
		out.write(pfx);
		out.close();
		File signed = tmp.newFile();
		assertEquals("软印章单位", signWith(TestData.pdf(tmp.getRoot(), "in.pdf", "x"), signed,
				s -> s.initSoftSealCreateImage(pfxFile.getPath(), TestData.PFX_PASSWORD, "合同专用章")));
		assertEquals(156f * 72 / 99, SealPlacementTest.seals(signed, 1).get(0).getWidth(), 1f); // 40 mm at 99 dpi
	}

	@Test
	public void theCaServiceHandsOutCertificatesAndSeals() throws Exception {
		String url = StandIn.url("/ca");
		ShellExtendForSubCerter ca = new ShellExtendForSubCerter();
		assertEquals(0, ca.initCert(url, "C001"));
		assertEquals("张三", ca.getUserName());
		assertEquals("13800000000", ca.getTel());
		assertNotNull(ca.getImageBytes());
		assertEquals("张三", signWith(TestData.pdf(tmp.getRoot(), "in.pdf", "ca"), tmp.newFile(), s -> s.initSoftSeal(ca)));

		assertEquals(0, new ShellExtendForSubCerter().initCACert(url, "C001", "mca"));
		assertEquals(0, new ShellExtendForSubCerter().initCert(url, "C001", "mca", "111111"));
		ShellExtendForSubCerter typed = new ShellExtendForSubCerter();
		assertEquals(0, typed.initCert(url, "C001", "合同专用章"));
		assertEquals(99, com.gardaza.pdfsign.util.ImageProcess.getImageDpiX(typed.getImageBytes()));

		assertEquals(1, new ShellExtendForSubCerter().initCert(url, "C999"));
		assertEquals(5, new ShellExtendForSubCerter().initCert(url, "C002"));
		assertEquals(5, new ShellExtendForSubCerter().initCACert(url, "C002", "mca"));
		assertEquals(1, new ShellExtendForSubCerter().initCert("http://localhost:1/ca", "C001"));
	}

	@Test
	public void softSealsFromTheEsa2012PlatformAndItsUsageLogs() throws Exception {
		String url = StandIn.url("/esa2012");
		String seal = new LoadPfxFromWeb().downloadPfx(url, "S001", 1);
		assertEquals("1", Esa2012Util.downloadPfxSealFromEsa2012(url, "NOPE", 1));
		assertEquals("", new LoadPfxFromWeb().downloadPfx("http://localhost:1/esa2012", "S001", 1));

		System.setProperty("SEAL_LOG", "true");
		File in = TestData.pdf(tmp.getRoot(), "logged.pdf", "logged");
		int before = server.sealLogs.size();
		assertEquals("测试单位一", signWith(in, tmp.newFile(), s -> s.initSoftSeal(seal.getBytes())));
		assertEquals(before + 1, server.sealLogs.size());
		Map<String, String> log = server.sealLogs.get(before);
		assertEquals("5", log.get("action"));
		assertEquals("oper1", log.get("loginname"));
		assertEquals("S001", new String(Base64.getDecoder().decode(log.get("sealcode")), "UTF-8"));
		assertEquals("logged.pdf", new String(Base64.getDecoder().decode(log.get("filename")), "UTF-8"));

		// a 30-day certificate takes the short-certificate log, which needs the licence's project number: refused here
		String shortTerm = new LoadPfxFromWeb().downloadPfx(url, "S002", 1);
		assertEquals("测试单位二", signWith(in, tmp.newFile(), s -> s.initSoftSeal(shortTerm.getBytes())));
		assertEquals(before + 1, server.sealLogs.size());
	}

	@Test
	public void severalSealsInTurnFromTheEsa2012PlatformAndTheCaService() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "First party FIRST and second party SECOND");
		byte[] out = new PfxSignShell().addSealMoreParams(new String[] { "1,S001,FIRST,0,0", "2,C001,SECOND,10,5" },
				java.nio.file.Files.readAllBytes(in.toPath()), null, StandIn.url("/esa2012"), StandIn.url("/ca"));
		File signed = new File(tmp.getRoot(), "more.pdf");
		FileOutputStream file = new FileOutputStream(signed);
		file.write(out);
		file.close();
		PdfReader reader = new PdfReader(signed.getPath());
		AcroFields fields = reader.getAcroFields();
		assertEquals(2, fields.getSignatureNames().size());
		for (String name : fields.getSignatureNames()) {
			assertTrue(fields.verifySignature(name).verify());
		}
		assertTrue(fields.signatureCoversWholeDocument(fields.getSignatureNames().get(1)));
		reader.close();

		// an entry without five fields is skipped, the seals before it are kept; a keyword not found fails the batch
		byte[] kept = new PfxSignShell().addSealMoreParams(new String[] { "1,S001,FIRST,0,0", "1,S001" },
				java.nio.file.Files.readAllBytes(in.toPath()), null, StandIn.url("/esa2012"), StandIn.url("/ca"));
		assertEquals(1, new PdfReader(kept).getAcroFields().getSignatureNames().size());
		assertNull(new PfxSignShell().addSealMoreParams(new String[] { "1,S001,NOWHERE,0,0" },
				java.nio.file.Files.readAllBytes(in.toPath()), null, StandIn.url("/esa2012"), StandIn.url("/ca")));
	}

	@Test
	public void aPdfIsRebuiltFromPageImages() throws Exception {
		File in = TestData.pdf(tmp.getRoot(), "in.pdf", "page one", "page two");
		File out = new File(tmp.getRoot(), "images.pdf");
		assertFalse(new PfxSignShell().createPDF(in.getPath(), new File(tmp.getRoot(), "no/such/dir.pdf").getPath()));
		assertFalse("no page images are left behind", new File("tempPic_0.jpg").exists());
		assertTrue(new PfxSignShell().createPDF(in.getPath(), out.getPath()));
		PdfReader reader = new PdfReader(out.getPath());
		assertEquals(2, reader.getNumberOfPages());
		for (int page = 1; page <= 2; page++) {
			assertEquals(595f, reader.getPageSize(page).getWidth(), 1f);
			assertEquals(1, PageContentTest.images(reader, page).size());
			assertFalse(com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(reader, page).contains("page"));
		}
		reader.close();
	}
}
