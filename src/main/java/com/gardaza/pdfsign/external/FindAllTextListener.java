package com.gardaza.pdfsign.external;

import java.util.ArrayList;
import java.util.List;

import com.gardaza.pdfsign.bean.TextLocal;
import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

/**
 * 查找页面中关键字的所有位置。每页处理完后调用 reset()，在该页的文字中查找关键字。
 */
public class FindAllTextListener implements RenderListener {
	private final String keyText;
	private final List<TextLocal> localList = new ArrayList<TextLocal>();
	private final StringBuilder pageText = new StringBuilder();
	private final List<TextRenderInfo> pageChars = new ArrayList<TextRenderInfo>();
	private int pageNumber;

	public FindAllTextListener(PdfReader reader, String keyText) {
		this.keyText = keyText;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void beginTextBlock() {
	}

	public void renderText(TextRenderInfo renderInfo) {
		for (TextRenderInfo info : renderInfo.getCharacterRenderInfos()) {
			String text = info.getText();
			for (int i = 0; i < text.length(); i++) {
				pageText.append(text.charAt(i));
				pageChars.add(info);
			}
		}
	}

	public void endTextBlock() {
	}

	public void renderImage(ImageRenderInfo renderInfo) {
	}

	/** 结束当前页：找出该页文字中关键字的每一处 */
	public void reset() {
		if (keyText != null && keyText.length() > 0) {
			for (int i = pageText.indexOf(keyText); i >= 0; i = pageText.indexOf(keyText, i + keyText.length())) {
				Rectangle2D.Float start = pageChars.get(i).getBaseline().getBoundingRectange();
				Rectangle2D.Float end = pageChars.get(i + keyText.length() - 1).getBaseline().getBoundingRectange();
				float x = (float) start.getMinX();
				localList.add(new TextLocal(x, (float) start.getMinY(), (float) end.getMaxX() - x, pageNumber));
			}
		}
		pageText.setLength(0);
		pageChars.clear();
	}

	public List<TextLocal> getLocalList() {
		return localList;
	}
}
