/*
 * Signs PDFs through a PdfSignatureAppearance that may carry several seals, in three modes. sign
 * does everything locally: it sets the crypto dictionary, reserves /Contents through preClose and
 * hashes the byte-range stream. It then has the external signer sign the authenticated attributes
 * and writes the PKCS#7 with close. The server mode can first add an /AZTSign blank field, then
 * goes through sign. The client mode reserves space, returns digests and the /Contents offset, and
 * closes with zeros so the caller fills in the signature later. Every mode runs
 * newSignatureDictionary, preClose, getRangeStream and close in that order, because the range
 * stream exists only after preClose.
 */
package com.gardaza.pdfsign;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

import com.gardaza.itextpdf.text.pdf.PdfSignatureAppearance;
import com.gardaza.pdfsign.server.SignOneServerSignature;
import com.gardaza.pdfsign.util.CommonUtil;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.io.RASInputStream;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.gardaza.pdfsign.bean.SignBean;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfLiteral;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfRectangle;
import com.itextpdf.text.pdf.PdfSigLockDictionary;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;

/**
 * 生成PDF签名：与 iText 的 MakeSignature.signDetached 相同，但签名外观取自 sap 中的全部印章（preCloseForMuSign）。
 */
public class MakeSign {
	/** 客户端签名预留的签名值长度（字节） */
	private static final int CLIENT_SIGN_SIZE = 6000;

	public static void signDetached(PdfSignatureAppearance sap, ExternalDigest externalDigest, ExternalSignature externalSignature,
			Certificate[] chain, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient, int estimatedSize,
			CryptoStandard sigtype) throws IOException, DocumentException, GeneralSecurityException {
		// No field lock, and the field name is left to iText.
		sign(sap, externalDigest, externalSignature, chain, crlList, ocspClient, tsaClient, estimatedSize, sigtype, null, null);
	}

	/** 签名并锁定所有表单域（isProtect 为 true 时） */
	public static void signDetachedField(PdfSignatureAppearance sap, ExternalDigest externalDigest, ExternalSignature externalSignature,
			Certificate[] chain, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient, int estimatedSize,
			CryptoStandard sigtype, boolean isProtect) throws IOException, DocumentException, GeneralSecurityException {
		PdfSigLockDictionary lock = isProtect ? new PdfSigLockDictionary() : null;
		sign(sap, externalDigest, externalSignature, chain, crlList, ocspClient, tsaClient, estimatedSize, sigtype, lock, null);
	}

	/** 签名并锁定指定的表单域，fieldNames 形如 ";name1;name2" */
	public static void signDetachedField(PdfSignatureAppearance sap, ExternalDigest externalDigest, ExternalSignature externalSignature,
			Certificate[] chain, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient, int estimatedSize,
			CryptoStandard sigtype, String fieldNames) throws IOException, DocumentException, GeneralSecurityException {
		List<String> names = new ArrayList<String>();
		// ";a;b" splits into "", "a" and "b". The empty piece is dropped, leaving a and b to lock.
		for (String name : fieldNames.split(";")) {
			if (name.length() > 0) {
				names.add(name);
			}
		}
		// Input with no names still builds an INCLUDE lock, just with an empty list.
		PdfSigLockDictionary lock = new PdfSigLockDictionary(PdfSigLockDictionary.LockAction.INCLUDE, names.toArray(new String[0]));
		sign(sap, externalDigest, externalSignature, chain, crlList, ocspClient, tsaClient, estimatedSize, sigtype, lock, null);
	}

	private static void sign(PdfSignatureAppearance sap, ExternalDigest externalDigest, ExternalSignature externalSignature,
			Certificate[] chain, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient, int estimatedSize,
			CryptoStandard sigtype, PdfSigLockDictionary lock, String fieldName) throws IOException, DocumentException, GeneralSecurityException {
		Collection<byte[]> crlBytes = null;
		// CRLs come from the first certificate for which processCrl yields a result. Later
		// certificates are not asked.
		for (int i = 0; crlBytes == null && i < chain.length; i++) {
			crlBytes = MakeSignature.processCrl(chain[i], crlList);
		}
		// chain[0] is the signing certificate, so the chain must hold at least one entry.
		sap.getAppearance().setCertificate(chain[0]);
		if (lock != null) {
			sap.getAppearance().setFieldLockDict(lock);
		}
		// CMS maps to adbe.pkcs7.detached, and any other standard to ETSI CAdES detached.
		PdfSignature dic = newSignatureDictionary(sap, sigtype == CryptoStandard.CMS ? PdfName.ADBE_PKCS7_DETACHED : PdfName.ETSI_CADES_DETACHED);
		// Seals are placed and space reserved before hashing, because the byte ranges are fixed
		// only once /Contents has its reserved size.
		preClose(sap, dic, estimatedSize, fieldName, null);

		String hashAlgorithm = externalSignature.getHashAlgorithm();
		// No private key is given: this object only assembles the PKCS#7, and the signature value
		// comes from externalSignature.
		PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null, externalDigest, false);
		byte[] hash = DigestAlgorithms.digest(sap.getRangeStream(), externalDigest.getMessageDigest(hashAlgorithm));
		byte[] ocsp = null;
		// OCSP needs the issuer, so it is fetched only when the chain has at least two
		// certificates and a client is given.
		if (chain.length >= 2 && ocspClient != null) {
			ocsp = ocspClient.getEncoded((java.security.cert.X509Certificate) chain[0], (java.security.cert.X509Certificate) chain[1], null);
		}
		// The signer signs the DER of the authenticated attributes, which contain the document
		// hash, not the hash itself.
		byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, ocsp, crlBytes, sigtype);
		sgn.setExternalDigest(externalSignature.sign(sh), null, externalSignature.getEncryptionAlgorithm());
		// The PKCS#7, including a timestamp when tsaClient is set, must fit in estimatedSize bytes
		// or close throws.
		close(sap, sgn.getEncodedPKCS7(hash, tsaClient, ocsp, crlBytes, sigtype), estimatedSize);
	}

	/**
	 * 通过 SignOne 远程签名服务签名。aztSignDoc 不为空时填好其中的签名值（原文件内容的签名）和证书，
	 * 先在第一个印章处建立带 /AZTSign 的空白签名域，再签在该域上
	 */
	public static void signDetachedForServerSign(PdfSignatureAppearance sap, ExternalDigest externalDigest,
			SignOneServerSignature externalSignature, Certificate[] chain, TSAClient tsaClient, Document aztSignDoc)
			throws IOException, DocumentException, GeneralSecurityException {
		// Without a chain, the single certificate from the signature service is used.
		Certificate[] certs = chain != null ? chain : new Certificate[] { externalSignature.getCertificate() };
		String fieldName = null;
		if (aztSignDoc != null) {
			Element aztSign = aztSignDoc.getRootElement().element("AZTSign");
			// The first SignSize bytes of the reader's source file are signed as they are. The
			// signature goes into Signdat as hex and the certificate into Cert as Base64.
			long signSize = Long.parseLong(aztSign.attributeValue("SignSize"));
			PdfReader reader = sap.getStamper().getReader();
			InputStream original = new RASInputStream(new RandomAccessSourceFactory().createRanged(reader.getSafeFile().createSourceView(), new long[] { 0, signSize }));
			aztSign.element("Signdat").setText(CommonUtil.bytesToHexString(externalSignature.sign(CommonUtil.transInputstreamToBytes(original))));
			aztSign.element("Cert").setText(CommonUtil.base64EncodeString(certs[0].getEncoded()));
			// For example, sealID "7" names the field AZTSign7. The whole filled-in XML is stored
			// as UTF-8 in the field's /AZTSign entry.
			fieldName = "AZTSign" + aztSign.attributeValue("sealID");
			addBlankSignatureField(sap, fieldName, new PdfString(aztSignDoc.asXML().getBytes("UTF-8")));
		}
		// An estimated size of 8192 reserves 16386 hex characters. This mode uses no CRL, OCSP or
		// field lock.
		sign(sap, externalDigest, externalSignature, certs, null, null, tsaClient, 8192, CryptoStandard.CMS, null, fieldName);
	}

	/**
	 * 在第一个印章的位置加入空白签名域：iText 的表单域表中登记该域，签名时（preClose）与签名字典一同写出
	 */
	private static void addBlankSignatureField(PdfSignatureAppearance sap, String fieldName, PdfString aztSign) {
		// Requires at least one seal; the field takes the first seal's rectangle and page.
		final SignBean bean = sap.getSignBeanList().get(0);
		final PdfStamper stamper = sap.getStamper();
		final PdfReader reader = stamper.getReader();
		// The object number is reserved now, so the page and form arrays can point to it before
		// the dictionary is written.
		final PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
		final PdfDictionary field = new PdfDictionary(PdfName.ANNOT);
		field.put(PdfName.SUBTYPE, PdfName.WIDGET);
		field.put(PdfName.FT, PdfName.SIG);
		field.put(PdfName.T, new PdfString(fieldName));
		field.put(PdfName.RECT, new PdfRectangle(bean.getRectangle()));
		field.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));
		field.put(new PdfName("AZTSign"), aztSign);
		PdfDictionary page = reader.getPageN(bean.getPageNum());
		PdfDictionary catalog = reader.getCatalog();
		// A document without an AcroForm gets a new one, which is put into the catalog below.
		PdfDictionary form = catalog.getAsDict(PdfName.ACROFORM) != null ? catalog.getAsDict(PdfName.ACROFORM) : new PdfDictionary();
		for (PdfDictionary holder : new PdfDictionary[] { page, form }) {
			// The same reference goes into the page's /Annots, as a widget, and into the form's
			// /Fields, as a form field. Missing arrays are created.
			PdfName key = holder == page ? PdfName.ANNOTS : PdfName.FIELDS;
			PdfArray array = holder.getAsArray(key) != null ? holder.getAsArray(key) : new PdfArray();
			array.add(ref);
			holder.put(key, array);
			// markUsed makes the stamper write each changed object in the incremental update;
			// unmarked changes would not be written.
			stamper.markUsed(array);
		}
		catalog.put(PdfName.ACROFORM, form);
		stamper.markUsed(page);
		stamper.markUsed(form);
		stamper.markUsed(catalog);
		// The item goes straight into iText's field map, with the dictionary as value, widget and
		// merged entry. This lets preCloseForMuSign find the name among the blank signature fields
		// and sign on it.
		stamper.getAcroFields().getFields().put(fieldName, new AcroFields.Item() {
			{
				values.add(field);
				widgets.add(field);
				widget_refs.add(ref);
				merged.add(field);
				page.add(bean.getPageNum());
				tabOrder.add(0);
			}
		});
		// iText fills in the field (value, appearance) in preClose, then calls this before it writes the body
		sap.getAppearance().setSignatureEvent(new com.itextpdf.text.pdf.PdfSignatureAppearance.SignatureEvent() {
			public void getSignatureDictionary(PdfDictionary sig) {
				try {
					// Writing under the reserved reference gives /Annots and /Fields their object.
					// The callback cannot throw IOException, so it surfaces as
					// IllegalStateException.
					stamper.getWriter().addToBody(field, ref);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public static Map signDetachedForClientSign(PdfSignatureAppearance sap) throws IOException, DocumentException, GeneralSecurityException {
		return clientSign(sap, null, null, null);
	}

	/** 按证书主题CN签名：CN 记入签名字典的 /Name */
	public static Map signDetachedForClientSign(PdfSignatureAppearance sap, String cn) throws IOException, DocumentException, GeneralSecurityException {
		return clientSign(sap, null, cn, null);
	}

	/** 签名域名称（/T）为 fieldId，签章人为 name */
	public static Map signDetachedForClientSign(PdfSignatureAppearance sap, String fieldId, String name)
			throws IOException, DocumentException, GeneralSecurityException {
		return clientSign(sap, fieldId, name, null);
	}

	/** 多印章签名：每个印章都带 /SignID = id */
	public static Map signDetachedForClientSignMseal(PdfSignatureAppearance sap, String id, String name)
			throws IOException, DocumentException, GeneralSecurityException {
		// With an ID, every seal becomes an annotation and the field itself has no visible area.
		return clientSign(sap, null, name, id);
	}

	/**
	 * 预留签名值并写完文件，返回签名范围的摘要（Base64）和签名值的位置 SIGNPOS（/Contents 的 '&lt;' 所在偏移）
	 */
	private static Map clientSign(PdfSignatureAppearance sap, String fieldName, String name, String signId)
			throws IOException, DocumentException, GeneralSecurityException {
		PdfSignature dic = newSignatureDictionary(sap, PdfName.ADBE_PKCS7_DETACHED);
		if (name != null && name.length() > 0) {
			dic.setName(name);
		}
		// 6000 bytes reserve 12002 characters in /Contents: two hex digits per byte plus the angle
		// brackets.
		long signPos = preClose(sap, dic, CLIENT_SIGN_SIZE, fieldName, signId);
		// The signed range is read into memory once, so one read serves all four digests.
		byte[] data = CommonUtil.transInputstreamToBytes(sap.getRangeStream());
		Map<String, String> map = new HashMap<String, String>();
		map.put(StaticParam.HASH, digestBase64("SHA1", data));
		map.put(StaticParam.HASHSHA, digestBase64("SHA-256", data));
		map.put(StaticParam.HASHMD5, digestBase64("MD5", data));
		// Every digest asks for the provider named BC, which must be registered, or getInstance
		// throws.
		map.put(StaticParam.HASHSM3, digestBase64("SM3", data));
		// SIGNPOS is the output offset where the reserved /Contents starts; the caller writes the
		// hex signature there later.
		map.put(StaticParam.SIGNPOS, String.valueOf(signPos));
		// An empty signature fills the reserved space with 6000 zero bytes and completes the file,
		// so the caller's signature must fit in 6000 bytes.
		close(sap, new byte[0], CLIENT_SIGN_SIZE);
		return map;
	}

	private static String digestBase64(String algorithm, byte[] data) throws GeneralSecurityException {
		return CommonUtil.base64EncodeString(MessageDigest.getInstance(algorithm, "BC").digest(data));
	}

	private static PdfSignature newSignatureDictionary(PdfSignatureAppearance sap, PdfName subFilter) {
		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, subFilter);
		// Reason, location, creator, contact and date are copied from the appearance, so they must
		// be set before signing starts.
		dic.setReason(sap.getReason());
		dic.setLocation(sap.getLocation());
		dic.setSignatureCreator(sap.getSignatureCreator());
		dic.setContact(sap.getContact());
		dic.setDate(new PdfDate(sap.getSignDate()));
		// Registered on the appearance so iText writes this dictionary in place of one of its own.
		sap.setCryptoDictionary(dic);
		return dic;
	}

	/** 预留 /Contents，返回其在文件中的偏移 */
	private static long preClose(PdfSignatureAppearance sap, PdfSignature dic, int estimatedSize, String fieldName, String signId)
			throws IOException, DocumentException {
		HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
		// Each byte needs two hex characters, plus two for '<' and '>': 8192 bytes become 16386.
		exc.put(PdfName.CONTENTS, estimatedSize * 2 + 2);
		sap.preCloseForMuSign(exc, fieldName, signId);
		// After preClose, /Contents holds iText's placeholder literal, whose position is its
		// offset in the output.
		return ((PdfLiteral) dic.get(PdfName.CONTENTS)).getPosition();
	}

	private static void close(PdfSignatureAppearance sap, byte[] encodedSig, int estimatedSize) throws IOException, DocumentException {
		if (estimatedSize < encodedSig.length) {
			throw new IOException("Not enough space");
		}
		byte[] paddedSig = new byte[estimatedSize];
		// Zero padding keeps the hex string exactly the reserved length. For example, a 3000-byte
		// signature in 8192 bytes is followed by 5192 zero bytes.
		System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
		PdfDictionary dic2 = new PdfDictionary();
		dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
		// Fills the placeholder from this dictionary and finishes writing the document.
		sap.close(dic2);
	}
}
