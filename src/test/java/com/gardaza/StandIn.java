package com.gardaza;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.gardaza.pdfsign.util.ServerUtil;

import stubs.StandInServer;

/**
 * The stand-in server, started once per test run on a free port, with the settings pointed at it:
 * system properties for config.properties keys, and timestamp.properties in the lib folder beside
 * the log4j jar, where the NX shells read it.
 */
public class StandIn {
	private static StandInServer server;

	public static synchronized StandInServer get() throws Exception {
		if (server == null) {
			server = new StandInServer(0);
			String base = "http://localhost:" + server.getPort();
			System.setProperty("SIGN_SERVER_URL", base + "/sign");
			System.setProperty("SIGN_VALIDATE_URL", base + "/validate");
			System.setProperty("SEAL_LOG_URL", base + "/esa2012");
			System.setProperty("SHORTCERT_SEAL_LOG_URL", base + "/esa2012/shortcert");
			for (String[] key : new String[][] { { "SEAL_IMG_URL", "img" }, { "SEAL_CERT_URL", "cert" }, { "SEAL_IMG_MOBILE_URL", "mobile" },
					{ "SEAL_IMG_MOBILE_H5_URL", "h5" }, { "SIGNDATA_BY_KEY_URL", "signdata" }, { "QRCODE_GEN_URL", "qrcode" } }) {
				System.setProperty(key[0], base + "/seal/" + key[1]);
			}
			ServerUtil.getSealImgMobileH5ServletUrl = base + "/seal/h5";
			ServerUtil.getSealImgMobileKeyServletUrl = base + "/seal/signdata";
			System.setProperty("SIGNONE_URL", base + "/signone");
			System.setProperty("ONLINEVERIFY_URL", base + "/verify");
			System.setProperty("TSA_IP", "localhost");
			System.setProperty("TSA_PORT", String.valueOf(server.getPort()));
			String jar = URLDecoder.decode(Logger.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8");
			Properties tsa = new Properties();
			tsa.setProperty("TSA_IP", "localhost");
			tsa.setProperty("TSA_PORT", String.valueOf(server.getPort()));
			FileOutputStream out = new FileOutputStream(new File(new File(jar).getParentFile(), "timestamp.properties"));
			tsa.store(out, "the stand-in timestamp authority of this test run");
			out.close();
		}
		return server;
	}

	/** The seal server serves this machine again, as it does from its start. */
	public static void allowThisMachine() throws Exception {
		get().allowedClients.add(com.gardaza.pdfsign.util.IpUtil.getLocalIP() + "/" + com.gardaza.pdfsign.util.IpUtil.getMac());
	}

	public static String url(String path) throws Exception {
		return "http://localhost:" + get().getPort() + path;
	}
}
