/*
 * Certificate source whose signer is an SM2Signature created with the names SM3 and SM2; no chain
 * is assigned here.
 */
package com.gardaza.pdfsign.cert;

import com.itextpdf.text.pdf.security.ExternalSignature;
import com.gardaza.pdfsign.server.SM2Signature;

import java.security.cert.Certificate;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class SM2CertSource extends CertSource{

	public SM2CertSource(){
		// Construction failures are printed and swallowed, so es stays null.
		try {
			es = new SM2Signature("SM3","SM2");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ExternalSignature getExternalSignature() {
		return es;
	}

	@Override
	public Certificate[] getCertChain() {
		return chain;
	}

}
