package com.gardaza.pdfsign.util.image;

/**
 * PNG 读取器，IS_COMPRESS_IMAGE 为 true 时由 ImageProcess 注册，代替 JDK 自带的读取器。
 * 运行时需要 --add-exports java.desktop/com.sun.imageio.plugins.png=ALL-UNNAMED
 */
public class PNGImageReaderSpi extends com.sun.imageio.plugins.png.PNGImageReaderSpi {
}
