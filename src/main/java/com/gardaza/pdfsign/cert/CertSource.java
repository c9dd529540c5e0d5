/*
 * Abstract holder that pairs an iText ExternalSignature with a certificate chain; subclasses fill
 * both protected fields and return them.
 */
package com.gardaza.pdfsign.cert;

import com.itextpdf.text.pdf.security.ExternalSignature;

import java.security.cert.Certificate;

@SuppressWarnings("rawtypes")
public abstract class CertSource {
	
	protected ExternalSignature es;
	
	protected Certificate[] chain;
	
	public abstract ExternalSignature getExternalSignature();
	
	public abstract Certificate[] getCertChain();
	
}
