/*
 * Numbers the signing methods by keyword or by position. The values 1 through 10 are all distinct.
 */
package com.gardaza.pdf.test.sign.util;

/**
 * 签章方式的编号
 */
public class InitMethod {
    public static int SIGNBYKEYWORDONE = 1;
    public static int SIGNBYPOSITIONONE =2;
    public static int SIGNBYKEYWORDTWO = 3;
    public static int SIGNBYPOSITIONTWO = 4;
    public static int SIGNBYPOSITIONTHREE=5;
    public static int SIGNBYPOSITIONFOUR=6;
    public static int SIGNBYKEYWORDTHREE=7;
    public static int SIGNBYKEYWORDFOUR=8;
    public static int SIGNBYKEYWORDFIVE=9;
    public static int SIGNBYKEYWORDSIX=10;
}
