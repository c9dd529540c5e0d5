package com.gardaza.pdfsign.bean;

import com.itextpdf.text.Font;
import com.itextpdf.text.Rectangle;

/** 文字印章 */
public class TextSignBean extends SignBean {
	private final String text;
	private final Font font;

	public TextSignBean(String text, Font font, Rectangle rectangle, int pageNum) {
		super(rectangle, pageNum);
		this.text = text;
		this.font = font;
	}

	public String getText() {
		return text;
	}

	public Font getFont() {
		return font;
	}
}
