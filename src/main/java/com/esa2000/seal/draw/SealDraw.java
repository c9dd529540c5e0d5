/*
 * Base for seal renderers: each subclass returns one image from draw, and all share loadFont.
 */
package com.esa2000.seal.draw;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;

import com.gardaza.pdfsign.util.Config;

/** 印章绘制：子类画出印章图片 */
public abstract class SealDraw {

	public abstract BufferedImage draw();

	/** 印章文字字体：SEAL_TEXT_FONT 指定的字体文件（去掉字体集合的序号 ",0"），读取失败时用逻辑字体 */
	protected static Font loadFont(int style, float size) {
		try {
			// A trailing collection index is stripped, so "x.ttc,0" opens "x.ttc". Any failure
			// falls back to a logical serif font with the size truncated to whole points.
			return Font.createFont(Font.TRUETYPE_FONT, new File(Config.getValue("SEAL_TEXT_FONT").replaceAll(",\\d+$", ""))).deriveFont(style, size);
		} catch (Exception e) {
			return new Font(Font.SERIF, style, (int) size);
		}
	}
}
