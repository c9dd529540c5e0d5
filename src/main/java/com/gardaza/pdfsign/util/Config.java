package com.gardaza.pdfsign.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读取类路径下的 config.properties 配置文件；同名的系统属性优先。
 * 读取失败只记录日志，不抛出异常（在静态初始化中使用）。
 */
public class Config {
	private static final Logger logger = Logger.getLogger(Config.class);
	private static final Properties props = new Properties();

	static {
		InputStream is = null;
		try {
			is = Config.class.getResourceAsStream("/config.properties");
			if (is != null) {
				props.load(new java.io.InputStreamReader(is, "UTF-8"));
			}
		} catch (Exception e) {
			logger.error("读取配置文件失败：" + e.getMessage());
		} finally {
			CommonUtil.close(is);
		}
	}

	public static String getValue(String key) {
		return System.getProperty(key, props.getProperty(key));
	}

	public static String getValue(String key, String defaultValue) {
		String value = getValue(key);
		return value == null ? defaultValue : value;
	}

	public static boolean getBooleanValue(String key) {
		return Boolean.parseBoolean(getValue(key, "false").trim());
	}

	public static int getIntValue(String key) {
		try {
			return Integer.parseInt(getValue(key, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static float getFloatValue(String key) {
		try {
			return Float.parseFloat(getValue(key, "0").trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	public static String getDefaultCharSet() {
		return getValue("DEFAULT_CHARSET", "UTF-8");
	}
}
