package com.gardaza.pdfsign.util;

/**
 * 服务端地址与接口调用，地址取自 config.properties
 */
public class ServerUtil {

	/** 仿宋字体文件路径（SIMFANG_TTF_PATH），iText 的字体集合文件写作 "文件.ttc,0" */
	public static String getSimfangttfPath() {
		return Config.getValue("SIMFANG_TTF_PATH");
	}
}
