/*
 * Builds a resource folder path once, at class load, from the process working directory plus a
 * backslash-separated suffix.
 */
package com.gardaza.pdf.test.sign.util;

/**
 * 相关的静态的属性放在这个类中去
 */
public class FileUtil {
    /*用来得到系统的路径*/
    private static String property = System.getProperty("user.dir");
    private static String resourceCenterPath = "\\src\\com\\example\\bj\\resource\\";
    /**
     * The path is fixed when the class first loads. Later changes to the working-directory
     * property are not picked up.
     */
    public static String prePath = property + resourceCenterPath;
}
