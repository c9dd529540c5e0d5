package com.gardaza.pdfsign.bean;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;

/** 图片印章 */
public class ImageSignBean extends SignBean {
	private final Image image;

	public ImageSignBean(Image image, Rectangle rectangle, int pageNum) {
		super(rectangle, pageNum);
		this.image = image;
	}

	public Image getImage() {
		return image;
	}
}
