package com.gardaza.pdfsign.bean;

import com.itextpdf.text.Rectangle;

/** 签章外观中的一个可见内容：所在页和位置 */
public abstract class SignBean {
	private final Rectangle rectangle;
	private final int pageNum;
	private float opacity = 1f;

	protected SignBean(Rectangle rectangle, int pageNum) {
		this.rectangle = rectangle;
		this.pageNum = pageNum;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}

	public int getPageNum() {
		return pageNum;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}
}
