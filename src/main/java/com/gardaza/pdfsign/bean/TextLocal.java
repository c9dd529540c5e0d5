package com.gardaza.pdfsign.bean;

/** 关键字在页面上的位置：起点x、基线y、宽度和页码 */
public class TextLocal {
	private final float x;
	private final float y;
	private final float length;
	private final int pageNum;

	public TextLocal(float x, float y, float length, int pageNum) {
		this.x = x;
		this.y = y;
		this.length = length;
		this.pageNum = pageNum;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getLength() {
		return length;
	}

	public int getPageNum() {
		return pageNum;
	}
}
