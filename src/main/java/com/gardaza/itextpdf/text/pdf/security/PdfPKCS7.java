/*
 * Wraps finished CMS signed data, parsed once in the constructor. It can return a new encoding in
 * which each signer carries a timestamp token over its own signature value. The parsed object
 * itself is never modified.
 */
package com.gardaza.itextpdf.text.pdf.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

import com.itextpdf.text.pdf.security.TSAClient;

/**
 * 已完成的 PKCS#7（CMS）签名：可为签名值加上时间戳，作为非签名属性 signatureTimeStampToken。
 */
public class PdfPKCS7 {
	private final CMSSignedData signedData;

	public PdfPKCS7(byte[] pkcs7) throws GeneralSecurityException {
		try {
			signedData = new CMSSignedData(pkcs7);
		} catch (CMSException e) {
			throw new GeneralSecurityException("不是有效的PKCS7签名：" + e.getMessage(), e);
		}
	}

	/** 为每个签名者的签名值向时间戳服务器申请时间戳，返回加入时间戳后的 PKCS#7 */
	public byte[] getEncodedPKCS7(TSAClient tsaClient) throws IOException, GeneralSecurityException {
		List<SignerInformation> signers = new ArrayList<SignerInformation>();
		for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
			// Each signer gets a fresh digest from the TSA client, so the algorithm matches what
			// the timestamp request uses.
			MessageDigest digest = tsaClient.getMessageDigest();
			byte[] token;
			try {
				// Any failure from the timestamp service becomes a GeneralSecurityException, and
				// no partial result is returned.
				token = tsaClient.getTimeStampToken(digest.digest(signer.getSignature()));
			} catch (Exception e) {
				throw new GeneralSecurityException("获取时间戳失败：" + e.getMessage(), e);
			}
			ASN1Primitive tokenAsn1 = new ASN1InputStream(token).readObject();
			// A signer without unsigned attributes starts from an empty table. Existing attributes
			// are kept alongside the token.
			AttributeTable unsigned = signer.getUnsignedAttributes() == null ? new AttributeTable(new org.bouncycastle.asn1.ASN1EncodableVector())
					: signer.getUnsignedAttributes();
			unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, tokenAsn1);
			signers.add(SignerInformation.replaceUnsignedAttributes(signer, unsigned));
		}
		// The signer store is replaced in a new signed-data object, while certificates and content
		// stay as parsed.
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers)).getEncoded();
	}
}
