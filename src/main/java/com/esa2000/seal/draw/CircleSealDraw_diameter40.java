/*
 * Draws a round red seal into a 156-pixel RGB image: a ring, a filled five-pointed star in the
 * middle, the company name spread one character at a time along an upper arc, and the seal type
 * centred below. Null texts become empty strings.
 */
package com.esa2000.seal.draw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * 直径40毫米的圆形印章（按 99 dpi 约 156 像素）：红色外圈，公司名称沿上方圆弧排列，中间五角星，下方为印章类型文字。
 */
public class CircleSealDraw_diameter40 extends SealDraw {
	private static final int SIZE = 156;

	private final String sealTypeText;
	private final String companyName;

	public CircleSealDraw_diameter40(String sealTypeText, String companyName) {
		this.sealTypeText = sealTypeText == null ? "" : sealTypeText;
		this.companyName = companyName == null ? "" : companyName;
	}

	public BufferedImage draw() {
		// The image has no alpha channel, so the white fill below is what sets the background.
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, SIZE, SIZE);
		g.setColor(Color.RED);
		int c = SIZE / 2;
		g.setStroke(new BasicStroke(4));
		g.drawOval(3, 3, SIZE - 6, SIZE - 6);

		// 中间五角星
		Polygon star = new Polygon();
		for (int i = 0; i < 10; i++) {
			// Even vertices are tips at radius 24 and odd ones inner corners at radius 10.
			// Starting at 90 degrees puts the first tip straight up.
			double r = i % 2 == 0 ? 24 : 10;
			double a = Math.PI / 2 + i * Math.PI / 5;
			star.addPoint((int) Math.round(c + r * Math.cos(a)), (int) Math.round(c - r * Math.sin(a)));
		}
		g.fillPolygon(star);

		// 公司名称沿上方圆弧，从左下到右下跨 240 度
		Font nameFont = loadFont(Font.BOLD, 18f);
		g.setFont(nameFont);
		int n = companyName.length();
		// The arc grows 22 degrees per character, capped at 240. Five characters span 110 degrees
		// in steps of 27.5, and a single character sits at the top.
		double span = Math.toRadians(n > 1 ? Math.min(240, 22 * n) : 0);
		for (int i = 0; i < n; i++) {
			double angle = n > 1 ? -span / 2 + span * i / (n - 1) : 0;
			// Each character gets a fresh rotated copy of the context, so rotations never add up.
			Graphics2D gc = (Graphics2D) g.create();
			gc.rotate(angle, c, c);
			String ch = companyName.substring(i, i + 1);
			gc.drawString(ch, c - gc.getFontMetrics().stringWidth(ch) / 2, 30);
			gc.dispose();
		}

		// 下方印章类型
		Font typeFont = loadFont(Font.BOLD, 16f);
		g.setFont(typeFont);
		g.drawString(sealTypeText, c - g.getFontMetrics().stringWidth(sealTypeText) / 2, c + 48);
		g.dispose();
		return image;
	}
}
