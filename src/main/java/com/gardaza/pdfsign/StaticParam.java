/*
 * Shared constants grouped by purpose: hash algorithm names, the coordinate-based signing mode,
 * seal anchor modes, left or right page choice, barcode types, barcode corners and keyword move
 * directions.
 */
package com.gardaza.pdfsign;

public class StaticParam
{
	//签名算法
	public static final String HASH = "HASH";//默认算法
	public static final String HASHSHA = "HASHSHA";//SHA算法
	public static final String HASHMD5 = "HASHMD5";//MD5算法
	public static final String HASHSM3 = "HASHSM3";//SM3算法
	//印章定位方式
	public static final String SIGNPOS="SIGNPOS";//通过输入坐标来签署印章
	
	//PDF印章定位方式
	public static final int LOCATE_MODE_CERNTER = 1;
	/**
	 * The anchor values 1 to 4 match the cases of LocateModeFactory: center, lower-left,
	 * left-middle and upper-left. Any other number falls back to center.
	 */
	public static final int LOCATE_MODE_LEFT_DOWN = 2;
	public static final int LOCATE_MODE_LEFT_CENTER = 3;
	public static final int LOCATE_MODE_LEFT_UP = 4;
	
	//PDF页面选择印章
	public static final int MUPAGE_SEAL_PDF_LEFT = 0;
	public static final int MUPAGE_SEAL_PDF_RIGHT = 1;
	
	//条形码类型
	public static final String BARCODE_QRCODE = "QRCode";
	public static final String BARCODE_PDF417 = "PDF417";
	public static final String BARCODE_CODABAR = "CodaBar";
	
	//条形码印章摆放位置
	public static final int LOCATE_POSITION_LEFT_DOWN = 1;
	public static final int LOCATE_POSITION_LEFT_UP = 2;
	public static final int LOCATE_POSITION_RIGHT_UP = 3;
	public static final int LOCATE_POSITION_RIGHT_DOWN = 4;
	
	//关键字四个方向移动
	public static final int LOCATE_MOVE_RIGHT = 0;
	public static final int LOCATE_MOVE_LEFT = 1;
	public static final int LOCATE_MOVE_UP = 2;
	public static final int LOCATE_MOVE_DOWN = 3;
}
