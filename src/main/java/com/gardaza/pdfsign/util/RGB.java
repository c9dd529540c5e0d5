/*
 * Immutable colour value whose equality and hash use only r, g and b.
 */
package com.gardaza.pdfsign.util;

/** 颜色分量（0-255），只比较 r、g、b */
public class RGB {
	public static final RGB WHITE = new RGB(255, 255, 255);

	private final int r;
	private final int g;
	private final int b;

	public RGB(int argb) {
		// Alpha is dropped: 0x80FF8000 gives r=255, g=128, b=0.
		this((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
	}

	public RGB(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public int getR() {
		return r;
	}

	public int getG() {
		return g;
	}

	public int getB() {
		return b;
	}

	public int toInteger() {
		// Forces alpha to 255 and assumes each component is in 0-255, which the three-int
		// constructor does not check.
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RGB)) {
			return false;
		}
		RGB other = (RGB) o;
		return r == other.r && g == other.g && b == other.b;
	}

	@Override
	public int hashCode() {
		return (r << 16) | (g << 8) | b;
	}
}
