/*
 * Configures log4j from the classpath properties file and does nothing when that resource is
 * absent.
 */
package com.gardaza.pdfsign.util;

import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

public class Log4jLoader {

	/** 加载类路径下的 log4j.properties */
	public static void loadLog4j() {
		URL url = Log4jLoader.class.getResource("/log4j.properties");
		if (url != null) {
			PropertyConfigurator.configure(url);
		}
	}
}
