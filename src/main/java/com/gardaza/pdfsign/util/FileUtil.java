/*
 * Small file helpers over java.io.File and NIO, some delegating to CommonUtil; genTempFilePath
 * derives a sibling temporary path from a source path.
 */
package com.gardaza.pdfsign.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean delFile(String path) {
		return new File(path).delete();
	}

	public static void deleteFile(String path) {
		CommonUtil.deleteFile(path);
	}

	public static void copyFile(String src, String dest) throws IOException {
		// REPLACE_EXISTING makes the copy overwrite an existing dest instead of failing.
		Files.copy(new File(src).toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static byte[] readBytesFromFile(String path) {
		return CommonUtil.readBytesFromFile(path);
	}

	/** 在扩展名前插入 _tmp，如 x/111.pdf → x/111_tmp.pdf */
	public static String genTempFilePath(String sourcePath) {
		// A dot counts as the extension only when it comes after the last slash or backslash:
		// "c.pdf" gives "c_tmp.pdf", while "a.b/c" has no extension and gives "a.b/c_tmp".
		int dot = sourcePath.lastIndexOf('.');
		int sep = Math.max(sourcePath.lastIndexOf('/'), sourcePath.lastIndexOf('\\'));
		return dot > sep ? sourcePath.substring(0, dot) + "_tmp" + sourcePath.substring(dot) : sourcePath + "_tmp";
	}
}
