/*
 * Extends iText's reader to keep the cross-reference offsets available after the document objects
 * have been read.
 */
package com.gardaza.itextpdf.text.pdf;

import java.io.IOException;

/**
 * iText 的 PdfReader，另外保留交叉引用表：getXref() 给出每个对象在文件中的偏移（每个对象两项，偶数项为偏移）。
 */
public class PdfReader extends com.itextpdf.text.pdf.PdfReader {
	/**
	 * Assigned while the parent constructor is still running. Because the field has no
	 * initializer, it keeps that value afterwards.
	 */
	private long[] savedXref;

	public PdfReader(String filename) throws IOException {
		super(filename);
	}

	/** 完整读取后 iText 会释放 xref，这里先留一份 */
	@Override
	protected void readDocObj() throws IOException {
		// The copy is taken before the parent reads the objects. getXref falls back to it once the
		// live table is gone.
		savedXref = xref == null ? null : xref.clone();
		super.readDocObj();
	}

	public long[] getXref() {
		return xref != null ? xref : savedXref;
	}
}
