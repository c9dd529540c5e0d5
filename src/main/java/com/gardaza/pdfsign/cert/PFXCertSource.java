/*
 * Reads a PFX key store from bytes, a file path or a stream through PFXUtil. It builds an iText
 * PrivateKeySignature from the store's private key with SHA-256 and the BC provider name, and
 * keeps the store's certificate chain next to it. The byte and path constructors delegate to the
 * stream constructor.
 */
package com.gardaza.pdfsign.cert;

import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.gardaza.pdfsign.util.PFXUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;

import org.apache.log4j.Logger;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class PFXCertSource extends CertSource{

	private static final Logger logger = Logger.getLogger(PFXCertSource.class);

	public PFXCertSource(byte[] pfxBytes,String pfxPwd) throws Exception {
		this(new ByteArrayInputStream(pfxBytes),pfxPwd);
	}
	
	public PFXCertSource(String pfxPath,String pfxPwd) throws Exception{
		this(new FileInputStream(pfxPath),pfxPwd);
	}
	
	public PFXCertSource(InputStream pfxIs,String pfxPwd) throws Exception{
		PFXUtil pfxUtil = new PFXUtil(pfxIs,pfxPwd);
		// Any exception from PFXUtil or PrivateKeySignature propagates out of each constructor.
		es = new PrivateKeySignature(pfxUtil.getPrivateKey(),"SHA-256","BC");
		chain = pfxUtil.getCertChain();
		// A null or empty chain only logs an error; the object is still built and getCertChain
		// returns that value.
		if (null!=chain && chain.length>0){
			logger.info("加载软证书成功！");
		}else{
			logger.error("加载软证书失败，证书链为空！");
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
