/*
 * Signs a PDF with a PKCS#12 certificate and a seal image through PfxSignShell, placing the seal
 * either by keyword or by page coordinates.
 */
package com.gardaza.pdfsign.util;

import com.gardaza.PfxSignShell;

/** 用 PFX 证书签章：按关键字或坐标盖章并签名 */
public class PfxSign {

	public static boolean sign(String srcPdf, String destPdf, byte[] pfx, byte[] sealImage, String pfxPassword, String keyword) {
		PfxSignShell shell = new PfxSignShell();
		try {
			shell.init(srcPdf, destPdf, true);
			shell.initSoftSeal(pfx, sealImage, pfxPassword);
			// sign runs only when addSeal succeeds, and the finally block closes the shell on
			// every path, including a false result.
			return shell.addSeal(keyword) && shell.sign();
		} finally {
			shell.close();
		}
	}

	public static boolean sign(String srcPdf, String destPdf, byte[] pfx, byte[] sealImage, String pfxPassword, float x, float y, int page) {
		PfxSignShell shell = new PfxSignShell();
		try {
			shell.init(srcPdf, destPdf, true);
			shell.initSoftSeal(pfx, sealImage, pfxPassword);
			return shell.addSeal(x, y, page) && shell.sign();
		} finally {
			shell.close();
		}
	}
}
