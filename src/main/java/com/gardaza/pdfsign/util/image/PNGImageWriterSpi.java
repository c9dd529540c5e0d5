/*
 * Registers a PNG writer provider whose writers wrap the JDK's PNGImageWriter. A write with no
 * parameters gets explicit compression quality 0; the metadata methods go to the wrapped writer,
 * and the output is handed to it on each write.
 */
package com.gardaza.pdfsign.util.image;

import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;

import com.sun.imageio.plugins.png.PNGImageWriter;

/**
 * PNG 写入器，IS_COMPRESS_IMAGE 为 true 时由 ImageProcess 注册，代替 JDK 自带的写入器：
 * 调用方没有给出写入参数时，以最强的 deflate 压缩级别写入。
 * 运行时需要 --add-exports java.desktop/com.sun.imageio.plugins.png=ALL-UNNAMED
 */
public class PNGImageWriterSpi extends com.sun.imageio.plugins.png.PNGImageWriterSpi {

	public ImageWriter createWriterInstance(Object extension) {
		// Each call builds a fresh wrapper with its own JDK writer, so no writer state is shared
		// between instances.
		return new CompressImageWriter(this);
	}

	/** 交给 JDK 的 PNG 写入器，压缩质量 0 即 deflate 级别 9 */
	private static class CompressImageWriter extends ImageWriter {

		private final ImageWriter writer;

		CompressImageWriter(PNGImageWriterSpi spi) {
			super(spi);
			writer = new PNGImageWriter(spi);
		}

		public void write(IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
			// A parameter the caller supplies is used unchanged, so its own compression settings
			// win.
			if (param == null) {
				param = writer.getDefaultWriteParam();
				// Explicit mode must be set first, or ImageWriteParam rejects
				// setCompressionQuality.
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(0f);
			}
			// The output was set on this wrapper, not on the inner writer, so it is copied across
			// before every write.
			writer.setOutput(getOutput());
			writer.write(streamMetadata, image, param);
		}

		public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
			return writer.getDefaultStreamMetadata(param);
		}

		public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
			return writer.getDefaultImageMetadata(imageType, param);
		}

		public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
			return writer.convertStreamMetadata(inData, param);
		}

		public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType, ImageWriteParam param) {
			return writer.convertImageMetadata(inData, imageType, param);
		}
	}
}
