/*
 * Points iText's BouncyCastle timestamp client at an HTTP address built from host, port and a
 * trailing slash, with no credentials.
 */
package com.gardaza.itextpdf.text.pdf.security;

import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

/** RFC 3161 时间戳客户端：向 http://ip:port/ 发送时间戳请求 */
public class TSAClientForGuoShui extends TSAClientBouncyCastle {

	public TSAClientForGuoShui(String ip, String port) {
		super("http://" + ip + ":" + port + "/");
	}
}
