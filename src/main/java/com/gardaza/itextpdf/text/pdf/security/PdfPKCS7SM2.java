/*
 * Reads an SM3/SM2 signature from a PDF signature field and checks it locally. verifySignatureSM2
 * is the only way to build an instance. It parses /Contents as CMS, keeps the first signer and
 * hashes the field's signed byte ranges with SM3. The getters and verify work from those parsed
 * objects and that digest.
 */
package com.gardaza.itextpdf.text.pdf.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;

/**
 * PDF 中的国密签名（SM3 摘要、SM2 签名的 PKCS#7 分离签名）。
 */
public class PdfPKCS7SM2 {
	/** SM3 摘要算法 */
	public static final String SM3_OID = "1.2.156.10197.1.401";

	private final byte[] pkcs7;
	private final byte[] digest;
	private final CMSSignedData signedData;
	private final SignerInformation signer;

	private PdfPKCS7SM2(byte[] pkcs7, byte[] digest, CMSSignedData signedData, SignerInformation signer) {
		this.pkcs7 = pkcs7;
		this.digest = digest;
		this.signedData = signedData;
		this.signer = signer;
	}

	/**
	 * 读取签名域的国密签名；不是国密签名时返回 null
	 */
	public static PdfPKCS7SM2 verifySignatureSM2(AcroFields af, String name) throws IOException {
		PdfDictionary sig = af.getSignatureDictionary(name);
		// Null marks anything that cannot be read as an SM3-digested CMS signature, in place of an
		// exception.
		if (sig == null || sig.getAsString(PdfName.CONTENTS) == null) {
			return null;
		}
		byte[] pkcs7 = sig.getAsString(PdfName.CONTENTS).getOriginalBytes();
		CMSSignedData signedData;
		try {
			signedData = new CMSSignedData(pkcs7);
		} catch (Exception e) {
			return null;
		}
		// Only the first signer is examined.
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		if (!SM3_OID.equals(signer.getDigestAlgOID())) {
			return null;
		}
		PdfArray range = sig.getAsArray(PdfName.BYTERANGE);
		InputStream revision = af.extractRevision(name);
		byte[] bytes = com.gardaza.pdfsign.util.CommonUtil.transInputstreamToBytes(revision);
		revision.close();
		// The BouncyCastle SM3 class is created directly, so hashing needs no registered provider.
		MessageDigest sm3 = new org.bouncycastle.jcajce.provider.digest.SM3.Digest();
		// Ranges come as offset/length pairs. For example, [0, 1000, 13002, 500] hashes bytes 0 to
		// 999, then 13002 to 13501, skipping the gap that holds /Contents.
		for (int i = 0; i + 1 < range.size(); i += 2) {
			sm3.update(bytes, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
		}
		return new PdfPKCS7SM2(pkcs7, sm3.digest(), signedData, signer);
	}

	/** PKCS#7 签名数据 */
	public byte[] getEncodedPKCS7() {
		return pkcs7;
	}

	/** 签名范围的 SM3 摘要 */
	public byte[] getDigest() {
		return digest;
	}

	public X509Certificate getSigningCertificate() throws GeneralSecurityException {
		// Returns the first certificate matching the signer's identifier, or null. The converter
		// asks for the provider named BC, so that provider must be registered.
		for (Object holder : signedData.getCertificates().getMatches(signer.getSID())) {
			return new JcaX509CertificateConverter().setProvider("BC").getCertificate((X509CertificateHolder) holder);
		}
		return null;
	}

	/** 签名证书在前的证书 */
	public Certificate[] getCertificates() throws GeneralSecurityException {
		// A one-element array, which holds null when no matching certificate is present.
		return new Certificate[] { getSigningCertificate() };
	}

	/** 签名时间（签名属性 signingTime） */
	public Calendar getSignDate() {
		Attribute time = signer.getSignedAttributes().get(CMSAttributes.signingTime);
		Calendar cal = Calendar.getInstance();
		cal.setTime(Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate());
		return cal;
	}

	/** 本地验证：签名的摘要与签名范围一致，且签名值正确 */
	public boolean verify() throws GeneralSecurityException {
		try {
			java.util.Map<String, byte[]> hashes = java.util.Collections.singletonMap(SM3_OID, digest);
			// Re-parsing with the digest keyed by the SM3 identifier makes the verifier compare
			// the signed message digest with the hash computed here. It also checks the signature
			// value against the certificate.
			SignerInformation withDigest = new CMSSignedData(hashes, pkcs7).getSignerInfos().getSigners().iterator().next();
			return withDigest.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(getSigningCertificate()));
		} catch (Exception e) {
			// Any exception, including a missing certificate, counts as failed verification.
			return false;
		}
	}
}
