/*
 * Renders a seal and encodes it as BMP bytes. It then overwrites the header's horizontal and
 * vertical resolution with the configured DPI, converted to pixels per metre.
 */
package com.esa2000.seal.generator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.esa2000.seal.draw.SealDraw;

/**
 * 把印章图片编码为 24 位 BMP，并写入分辨率（每米像素数），iText 读回后按 DPI 计算印章大小。
 */
public class BmpSealGen {
	/** BITMAPINFOHEADER 中 biXPelsPerMeter 的偏移 */
	private static final int PELS_PER_METER_OFFSET = 38;

	private final int xDpi;
	private final int yDpi;

	public BmpSealGen(int xDpi, int yDpi) {
		this.xDpi = xDpi;
		this.yDpi = yDpi;
	}

	public byte[] generate(SealDraw sealDraw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(sealDraw.draw(), "bmp", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] bmp = out.toByteArray();
		// The 14-byte file header plus 24 bytes into the info header gives offset 38. For example,
		// 99 dpi becomes round(99 / 0.0254) = 3898 pixels per metre.
		putInt(bmp, PELS_PER_METER_OFFSET, (int) Math.round(xDpi / 0.0254));
		putInt(bmp, PELS_PER_METER_OFFSET + 4, (int) Math.round(yDpi / 0.0254));
		return bmp;
	}

	private static void putInt(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) {
			// Stored little-endian, low byte first, which is how BMP stores integers.
			b[off + i] = (byte) (v >>> (8 * i));
		}
	}
}
