/*
 * Integer labels for the sign-by-keyword and sign-by-position variants, numbered 1 to 10 in
 * declaration order with the two kinds interleaved; the fields are public static but not final.
 */
package com.gardaza.pdf.mobile.sign.util;

public class InitMethod {
	public static int SIGNBYKEYWORDONE = 1;
	public static int SIGNBYPOSITIONONE = 2;
	public static int SIGNBYKEYWORDTWO = 3;
	public static int SIGNBYPOSITIONTWO = 4;
	public static int SIGNBYPOSITIONTHREE = 5;
	public static int SIGNBYPOSITIONFOUR = 6;
	public static int SIGNBYKEYWORDTHREE = 7;
	public static int SIGNBYKEYWORDFOUR = 8;
	public static int SIGNBYKEYWORDFIVE= 9;
	public static int SIGNBYKEYWORDSIX= 10;

}
