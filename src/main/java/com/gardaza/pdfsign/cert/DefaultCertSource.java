/*
 * Certificate source whose signer is a SimpleSignature built with RSA and a hash name, SHA-256
 * unless one is given. The chain field is not assigned here, so getCertChain returns null.
 */
package com.gardaza.pdfsign.cert;

import com.itextpdf.text.pdf.security.ExternalSignature;
import com.gardaza.pdfsign.server.SimpleSignature;

import java.security.cert.Certificate;

@SuppressWarnings("rawtypes")
public class DefaultCertSource extends CertSource {

	public DefaultCertSource(){
		// A failing SimpleSignature constructor is only printed, which leaves es null.
		try {
			es = new SimpleSignature("SHA-256", "RSA");	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public DefaultCertSource(String hash){
		try {
			es = new SimpleSignature(hash, "RSA");	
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
