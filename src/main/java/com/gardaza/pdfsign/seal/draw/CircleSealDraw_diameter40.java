package com.gardaza.pdfsign.seal.draw;

/** 直径40毫米的圆形印章，绘制同 com.esa2000.seal.draw.CircleSealDraw_diameter40 */
public class CircleSealDraw_diameter40 extends com.esa2000.seal.draw.CircleSealDraw_diameter40 {

	public CircleSealDraw_diameter40(String sealTypeText, String companyName) {
		super(sealTypeText, companyName);
	}
}
