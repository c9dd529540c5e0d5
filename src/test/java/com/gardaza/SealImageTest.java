/*
 * Checks ImageProcess seal drawing and image processing by decoding each result with ImageIO and
 * counting pixels. red counts opaque, strongly red pixels and serves as a measure of how much seal
 * is drawn; same compares two images pixel by pixel. One test checks the sizes, DPI and drawn
 * content of the generated seal shapes. The other checks cutting, merging, hollowing, greying,
 * drawing text and unpacking a zip-wrapped image.
 */
package com.gardaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.gardaza.pdfsign.util.ImageProcess;

/** Drawing and processing seal images. */
public class SealImageTest {

	/**
	 * ImageIO returns null when it has no reader for the bytes.
	 */
	static BufferedImage read(byte[] image) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(image));
	}

	/** Pixels clearly red (the seal colour). */
	static int red(BufferedImage image) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				// The unsigned shift keeps alpha in 0..255; for example, 0xFFE01010 gives alpha
				// 255, r 224, g 16 and b 16, and is counted.
				int alpha = rgb >>> 24, r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
				n += alpha > 128 && r > 180 && g < 90 && b < 90 ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * Walks over the first image's width and height and returns false at the first ARGB value that
	 * differs.
	 */
	static boolean same(byte[] a, byte[] b) throws Exception {
		BufferedImage x = read(a), y = read(b);
		for (int i = 0; i < x.getWidth(); i++) {
			for (int j = 0; j < x.getHeight(); j++) {
				if (x.getRGB(i, j) != y.getRGB(i, j)) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	public void roundOvalAndSquareSealsHoldWhatWasAsked() throws Exception {
		// The circle seal decodes 156 px wide at 99 dpi in both directions and holds more than
		// 2000 red pixels.
		byte[] circle = ImageProcess.createCircleSeal("测试有限公司", "财务专用章");
		assertEquals(156, read(circle).getWidth());
		assertEquals(99, ImageProcess.getImageDpiX(circle));
		assertEquals(99, ImageProcess.getImageDpiY(circle));
		assertTrue(red(read(circle)) > 2000);

		// With 120 as its sixth argument, the ellipse seal comes out 400 x 240 px at 120 dpi.
		byte[] ellipse = ImageProcess.createEllipseSeal("测试有限公司", "发票专用章", "91110000", null, null, 120, null);
		assertEquals(400, read(ellipse).getWidth());
		assertEquals(240, read(ellipse).getHeight());
		assertEquals(120, ImageProcess.getImageDpiX(ellipse));

		assertEquals(480, read(ImageProcess.createCircleSealImgInBaseImg("测试有限公司", "合同专用章")).getWidth());
		assertTrue(red(read(ImageProcess.createDoubleSealImg("测试有限公司", "合同专用章", "1234567890"))) > 1000);
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 24);
		BufferedImage square = read(ImageProcess.createRectSealImg("第一行", font, Color.RED, "第二行", font, Color.RED, "第三行", font, Color.RED));
		assertTrue(red(square) > 500);
		BufferedImage name = read(ImageProcess.createSealImg("张三\n李四", font, Color.RED));
		assertTrue(name.getHeight() > name.getWidth()); // two lines

		// every character of the company name is drawn, the first included
		for (String[] pair : new String[][] { { "甲乙丙丁", "戊乙丙丁" } }) {
			// Each pair differs only in its first character; the ellipse case appends the same
			// extra character to both names.
			assertFalse(same(ImageProcess.createCircleSealImg(pair[0], "章"), ImageProcess.createCircleSealImg(pair[1], "章")));
			assertFalse(same(ImageProcess.createDoubleSealImg(pair[0], "章", "1"), ImageProcess.createDoubleSealImg(pair[1], "章", "1")));
			assertFalse(same(ImageProcess.createCircleSealImgInBaseImg(pair[0], "章"), ImageProcess.createCircleSealImgInBaseImg(pair[1], "章")));
			assertFalse(same(ImageProcess.createEllipseSeal(pair[0] + "戊", "章", "1", null, null, null, null),
					ImageProcess.createEllipseSeal(pair[1] + "戊", "章", "1", null, null, null, null)));
		}
	}

	@Test
	public void processingCutsMergesHollowsGreysAndWrites() throws Exception {
		byte[] seal = ImageProcess.createCircleSeal("测试有限公司", "财务专用章");
		// Cutting into 3 strips (flag true) splits the width: the strip widths add back up to 156.
		List<?> strips = ImageProcess.cutImage(seal, 3, true);
		assertEquals(3, strips.size());
		int width = 0;
		for (Object strip : strips) {
			width += read((byte[]) strip).getWidth();
		}
		assertEquals(156, width);
		BufferedImage merged = read(ImageProcess.mergeImage(strips, true));
		assertEquals(156, merged.getWidth());
		// Merging the strips must keep the red count within 50 of the original's.
		assertEquals(red(read(seal)), red(merged), 50);

		BufferedImage hollow = read(ImageProcess.hollowImage(seal));
		assertTrue((hollow.getRGB(0, 0) >>> 24) <= 1); // white became (all but) transparent
		assertEquals(red(read(seal)), red(hollow), 50); // the red stays

		BufferedImage grey = read(ImageProcess.toBlackImage(seal)); // colours its sampling missed stay
		// Greying must remove more than half of the red pixels.
		assertTrue(red(grey) < red(read(seal)) / 2);

		BufferedImage before = read(seal);
		// Draws blue text at (10,30), then counts pixels in the top 40 rows that are strongly blue
		// and differ from the original; more than 30 must be found.
		BufferedImage written = read(ImageProcess.drawText(seal, "ID12345", new Font(Font.SANS_SERIF, Font.BOLD, 20), Color.BLUE, 10, 30, 1f));
		int blue = 0;
		for (int x = 0; x < 156; x++) {
			for (int y = 0; y < 40; y++) {
				int rgb = written.getRGB(x, y);
				blue += (rgb & 0xFF) > 180 && ((rgb >> 16) & 0xFF) < 90 && before.getRGB(x, y) != rgb ? 1 : 0;
			}
		}
		assertTrue(blue > 30);
		assertTrue(ImageProcess.drawTextOnImage(seal) != null); // SEAL_TEXT_FONT's collection file opens

		// an archive with a 16-byte header naming its entry
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		// The 16 header bytes are the 8 characters of seal.bmp followed by 8 zero bytes, and the
		// zip stream follows directly after them in the same buffer.
		zipped.write("seal.bmp\0\0\0\0\0\0\0\0".getBytes("ISO-8859-1"));
		ZipOutputStream zip = new ZipOutputStream(zipped);
		zip.putNextEntry(new ZipEntry("SEAL.BMP"));
		zip.write(seal);
		zip.close();
		// Unpacking must return the stored image bytes exactly.
		assertArrayEquals(seal, ImageProcess.uncompressImage(zipped.toByteArray()));
		byte[] other = zipped.toByteArray();
		// Changing only the first header byte makes uncompressImage return null.
		other[0] = 'x';
		assertNull(ImageProcess.uncompressImage(other));
	}
}
