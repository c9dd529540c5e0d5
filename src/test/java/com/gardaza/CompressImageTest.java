package com.gardaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.gardaza.pdfsign.util.ImageProcess;

/** IS_COMPRESS_IMAGE: runs alone in the pom's compress-image execution, with the setting on. */
public class CompressImageTest {
	static byte[] png(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void pngsAreWrittenSmallerWithTheSamePixels() throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(TestData.sealImage(300)));
		// This must run before ImageProcess is loaded in this JVM, which is why the test runs
		// alone.
		byte[] jdkDefault = png(image); // ImageProcess not loaded yet: the JDK's writer
		Class.forName(ImageProcess.class.getName()); // its static block swaps the PNG writer
		byte[] compressed = png(image);
		// The failure message shows both sizes.
		assertTrue(compressed.length + " < " + jdkDefault.length, compressed.length < jdkDefault.length);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(compressed));
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// getRGB compares ARGB, so alpha must survive as well.
				assertEquals(image.getRGB(x, y), back.getRGB(x, y));
			}
		}
	}
}
