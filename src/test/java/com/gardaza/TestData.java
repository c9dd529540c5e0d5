package com.gardaza;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.gardaza.pdfsign.util.Config;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

/** Input the tests make themselves: PDFs, PFX files and seal images. */
public class TestData {
	public static final String PFX_PASSWORD = "123456";

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/** An A4 PDF whose pages hold the given lines (in a CJK font), one page per entry. */
	public static File pdf(File dir, String name, String... pageTexts) throws Exception {
		File file = new File(dir, name);
		Document doc = new Document(PageSize.A4);
		PdfWriter.getInstance(doc, new FileOutputStream(file));
		doc.open();
		for (int i = 0; i < pageTexts.length; i++) {
			if (i > 0) {
				doc.newPage();
			}
			doc.add(new Paragraph(pageTexts[i], new Font(BaseFont.createFont(Config.getValue("SIMFANG_TTF_PATH"), BaseFont.IDENTITY_H, true), 12)));
		}
		doc.close();
		return file;
	}

	/** A PKCS#12 file holding a fresh RSA key and its self-signed certificate for the CN. */
	public static byte[] pfx(String cn, String password) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=" + cn + ",O=Test,C=CN");
		Date now = new Date();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 86400000L), new Date(now.getTime() + 3650L * 86400000L),
				name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("key", pair.getPrivate(), password.toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password.toCharArray());
		return out.toByteArray();
	}

	/** A red round seal image of size x size pixels on white, as PNG (no DPI: DEFAULT_SEAL_DPI applies). */
	public static byte[] sealImage(int size) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		g.setColor(Color.RED);
		g.fillOval(2, 2, size - 4, size - 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
