/*
 * Signs a PDF with an electronic seal through a fluent chain. init picks the signing method. add
 * stores positional arguments in paramMap under keys chosen by that method and the argument count.
 * sign checks them, fetches a certificate, password and seal image from a server, and passes them
 * to PfxSign. currentMethod and paramMap are the only instance state, and init does not clear
 * paramMap. Results are string codes, and a failed call deletes the output file at TEMP_PATH if
 * one exists.
 */
package com.gardaza.pdfsign.util;

import com.gardaza.NXServerSignShell;
import com.gardaza.itextpdf.text.pdf.security.auth.AuthValidater;
import com.gardaza.pdfsign.bean.sealBean.SignMethodInfo;
import com.gardaza.pdfsign.bean.sealBean.SignParamInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 电子签章工厂类，可以实现各种签名方式，并返回签名结果。
 */
public class SealSignFactoryCommon {
	private static Logger logger = Logger.getLogger(SealSignFactoryCommon.class);
	private static String PARAMERRORONE = "传入参数错误";
	private static String PARAMERRORTWO = "无法识别签章方法";
	/**
	 * Empty until init runs. Before that, add matches no method and logs PARAMERRORTWO, and sign
	 * returns 99 because paramMap is still empty.
	 */
	private String currentMethod = "";
	/**
	 * Filled only by add. Every accepting branch writes at least five keys, which is what the size
	 * check in sign relies on, and a call with the wrong count writes nothing.
	 */
	private Map<String, Object> paramMap = new HashMap<String, Object>();

	/**
	 * 初始化签名方法。
	 * 
	 * @param signMethod
	 */
	public SealSignFactoryCommon init(String signMethod) {
		// Only the method name changes here. Entries left in paramMap by an earlier add stay and
		// can mix with the next method's arguments.
		this.currentMethod = signMethod;
		// toString is not overridden in this class, so the log shows the object identity, which
		// lets the init, add and sign lines of one factory be matched.
		logger.info("factory_" + this.toString());
		return this;
	}

	/**
	 * 添加具体的签名参数，签名方法不同，传入不同个数和顺序的参数。
	 * 
	 * @param params
	 */
	public SealSignFactoryCommon add(Object... params) {
		int len = params.length;
		// Each branch accepts only the exact counts in its comment, and values are stored by
		// position. For SIGNBYPOSITIONONE, for example, the fifth argument becomes PAGENUM. Values
		// are kept with whatever type the caller passed (Float, Integer, Boolean or String), and
		// sign later converts them by string concatenation and parsing.
		if (this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDONE)) {
			/**
			 * 传入6个参数，分别为：原文件路径，签章后文件路径，关键字，签名方式，印模代码，证书编号。
			 */
			if (len == 6) {
				this.paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				this.paramMap.put(SignParamInfo.KEYWORD, params[2]);
				this.paramMap.put(SignParamInfo.FLAG, params[3]);
				this.paramMap.put(SignParamInfo.SEALCODE, params[4]);
				this.paramMap.put(SignParamInfo.CERTNO, params[5]);
			}
			/**
			 * 传入5个参数，分别为：原文件路径，签章后文件路径，关键字，签名方式，印模代码。
			 */
			else if (len == 5) {
				this.paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				this.paramMap.put(SignParamInfo.KEYWORD, params[2]);
				this.paramMap.put(SignParamInfo.FLAG, params[3]);
				this.paramMap.put(SignParamInfo.SEALCODE, params[4]);
			} else {
				// A mismatched count stores nothing. Unless an earlier add filled paramMap, sign
				// then returns 99.
				logger.info(PARAMERRORONE);
			}
		} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONONE)) {
			/**
			 * 传入8个参数，分别为：原文件路径，签章后文件路径，X坐标，Y坐标，页码，签名方式，印模代码，证书编号。
			 */
			if (len == 8) {
				this.paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				this.paramMap.put(SignParamInfo.XPOSITION, params[2]);
				this.paramMap.put(SignParamInfo.YPOSITION, params[3]);
				this.paramMap.put(SignParamInfo.PAGENUM, params[4]);
				this.paramMap.put(SignParamInfo.FLAG, params[5]);
				this.paramMap.put(SignParamInfo.SEALCODE, params[6]);
				this.paramMap.put(SignParamInfo.CERTNO, params[7]);
			}
			/**
			 * 传入7个参数，分别为：原文件路径，签章后文件路径，X坐标，Y坐标，页码，签名方式，印模代码。
			 */
			else if (len == 7) {
				this.paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				this.paramMap.put(SignParamInfo.XPOSITION, params[2]);
				this.paramMap.put(SignParamInfo.YPOSITION, params[3]);
				this.paramMap.put(SignParamInfo.PAGENUM, params[4]);
				this.paramMap.put(SignParamInfo.FLAG, params[5]);
				this.paramMap.put(SignParamInfo.SEALCODE, params[6]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTWO)) {
			/**
			 * 传入10个参数，分别为：原文件路径，签章后文件路径，用户名称，密码，关键字，X坐标偏移，签名方式，印模类型
			 * ，透明度，PDF密码
			 */
			if (len == 10) {
				this.paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				this.paramMap.put(SignParamInfo.USERNAME, params[2]);
				this.paramMap.put(SignParamInfo.PWD, params[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, params[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				this.paramMap.put(SignParamInfo.FLAG, params[6]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, params[7]);
				this.paramMap.put(SignParamInfo.OPACITY, params[8]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, params[9]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTWO)) {
			/**
			 * 传入11个参数，分别为：原文件路径，签章后文件路径，用户名称，密码，X坐标，Y坐标，页码，签名方式，印模类型
			 * ，透明度，PDF密码
			 */
			if (len == 11) {
				this.paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				this.paramMap.put(SignParamInfo.USERNAME, params[2]);
				this.paramMap.put(SignParamInfo.PWD, params[3]);
				this.paramMap.put(SignParamInfo.XPOSITION, params[4]);
				this.paramMap.put(SignParamInfo.YPOSITION, params[5]);
				this.paramMap.put(SignParamInfo.PAGENUM, params[6]);
				this.paramMap.put(SignParamInfo.FLAG, params[7]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, params[8]);
				this.paramMap.put(SignParamInfo.OPACITY, params[9]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, params[10]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTHREE)) {
			/**
			 * 传入8个参数，分别为：输入流，输出流，用户名称，密码，X坐标，Y坐标，页码，签名方式
			 */
			if (len == 8) {
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				this.paramMap.put(SignParamInfo.USERNAME, params[2]);
				this.paramMap.put(SignParamInfo.PWD, params[3]);
				this.paramMap.put(SignParamInfo.XPOSITION, params[4]);
				this.paramMap.put(SignParamInfo.YPOSITION, params[5]);
				this.paramMap.put(SignParamInfo.PAGENUM, params[6]);
				this.paramMap.put(SignParamInfo.FLAG, params[7]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONFOUR)) {
			/**
			 * 传入9个参数，分别为：输入流，输出流，用户名称，密码，X坐标，Y坐标，页码，签名方式，PDF密码
			 */
			if (len == 9) {
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				this.paramMap.put(SignParamInfo.USERNAME, params[2]);
				this.paramMap.put(SignParamInfo.PWD, params[3]);
				this.paramMap.put(SignParamInfo.XPOSITION, params[4]);
				this.paramMap.put(SignParamInfo.YPOSITION, params[5]);
				this.paramMap.put(SignParamInfo.PAGENUM, params[6]);
				this.paramMap.put(SignParamInfo.FLAG, params[7]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, params[8]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTHREE)) {
			/**
			 * 传入8个参数，分别为：输入流，输出流，用户名称，密码，关键字，X坐标偏移，签名方式，透明度
			 */
			if (len == 8) {
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				this.paramMap.put(SignParamInfo.USERNAME, params[2]);
				this.paramMap.put(SignParamInfo.PWD, params[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, params[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				this.paramMap.put(SignParamInfo.FLAG, params[6]);
				this.paramMap.put(SignParamInfo.OPACITY, params[7]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFOUR)) {
			/**
			 * 传入8个参数，分别为：输入流，输出流，用户名称，密码，关键字，X坐标偏移，签名方式,PDF密码
			 */
			if (len == 8) {
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				this.paramMap.put(SignParamInfo.USERNAME, params[2]);
				this.paramMap.put(SignParamInfo.PWD, params[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, params[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				this.paramMap.put(SignParamInfo.FLAG, params[6]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, params[7]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFIVE)) {
			/**
			 * 传入9个参数，分别为：输入流，输出流，用户名称，密码，关键字，X坐标偏移，签名方式,印模类型，透明度
			 */
			if (len == 9) {
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				this.paramMap.put(SignParamInfo.USERNAME, params[2]);
				this.paramMap.put(SignParamInfo.PWD, params[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, params[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				this.paramMap.put(SignParamInfo.FLAG, params[6]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, params[7]);
				this.paramMap.put(SignParamInfo.OPACITY, params[8]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDSIX)) {
			/**
			 * 传入10个参数，分别为：输入流，输出流，用户名称，密码，关键字，X坐标偏移，签名方式,印模类型，透明度,PDF密码
			 */
			if (len == 10) {
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				this.paramMap.put(SignParamInfo.USERNAME, params[2]);
				this.paramMap.put(SignParamInfo.PWD, params[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, params[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				this.paramMap.put(SignParamInfo.FLAG, params[6]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, params[7]);
				this.paramMap.put(SignParamInfo.OPACITY, params[8]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, params[9]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else {
			// Reached when init was not called or was given an unknown name. The factory is still
			// returned so the chain can reach sign.
			logger.info(PARAMERRORTWO);
		}
		logger.info("factory_" + this.toString());
		return this;
	}

	/**
	 * 签名
	 * 
	 * @return 0、表示签名成功 -1、表示签名失败 8、表示签名关键字为空 10、表示指定页码错误
	 *         99、表示参数或签章方法错误，或服务器返回的数据格式错误；获取印模数据失败时返回其结果码。
	 * 
	 *         签名不成功时删除签章后的文件。
	 */
	public String sign() {
		// Default result. It stays 99 for missing parameters, an unknown method, an exception, or
		// a long server reply that cannot be used.
		String retStr = "99";
		NXServerSignShell nxServerSignShell = null;
		// Five entries is the smallest set any add branch writes, so fewer means add rejected its
		// arguments.
		if (this.paramMap.size() > 4) {
			File templateFile;
			try {
				if (this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDONE)
						|| this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTWO)
						|| this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTHREE)
						|| this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFOUR)
						|| this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFIVE)
						|| this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDSIX)) {
					// Keyword methods need a non-empty keyword before any server call. An empty
					// string, for example, returns 8 and, through the finally block, deletes any
					// existing output file.
					if (this.paramMap.get(SignParamInfo.KEYWORD) == null
							|| this.paramMap.get(SignParamInfo.KEYWORD).toString().length() == 0) {
						logger.info("关键字不能为空");
						retStr = "8";
						return retStr;
					}
				} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONONE)
						|| this.currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTWO)
						|| this.currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTHREE)
						|| this.currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONFOUR)) {
					// PAGENUM is parsed from its string form. A missing value becomes the text
					// "null", throws NumberFormatException, and ends in the catch with 99; page 0
					// or below returns 10.
					int pageNum = Integer.parseInt(this.paramMap.get(SignParamInfo.PAGENUM) + "");
					if (pageNum <= 0) {
						logger.info("指定签章的页码必须大于0");
						retStr = "10";
						return retStr;
					}
				} else {
					logger.info(PARAMERRORTWO);
					return retStr;
				}

				// CERTNO is absent when add got the shorter argument list. The request map also
				// carries the local IP and MAC.
				Map params = this.constitueParamMap(StringUtil.toS(this.paramMap.get(SignParamInfo.SEALCODE)),
						StringUtil.toS(this.paramMap.get(SignParamInfo.CERTNO)));
				String certAndPfxPswAndSealImgData = this.getSealImgData(params);
				// Replies of 30 characters or fewer are status codes returned unchanged as the
				// result, such as 2 for no reply or 013 for failed local validation. Because
				// retStr is still 99 at that point, the finally block also deletes the output
				// file.
				if (certAndPfxPswAndSealImgData.length() > 30) {
					// 数据格式：证书_密码_印模图片，均为base64编码
					String[] dataArray = certAndPfxPswAndSealImgData.split("_");
					// A reply that does not split into exactly three parts is rejected, and the
					// result stays 99.
					if (dataArray.length != 3) {
						logger.info("调用服务器接口返回的数据格式错误");
						certAndPfxPswAndSealImgData = "调用服务器接口返回的数据格式错误";
					} else if (StringUtils.isNotBlank(dataArray[1])) {
						// Reached only when the password part is non-blank. The certificate and
						// seal image decode to bytes, and the password decodes to UTF-8 text.
						byte[] certData = CommonUtil.base64DecodeByte(dataArray[0].getBytes());
						byte[] sealImgData = CommonUtil.base64DecodeByte(dataArray[2].getBytes());
						String pfxPsw = CommonUtil.base64DecodeString(dataArray[1], "utf-8");
						// Only SIGNBYKEYWORDONE and SIGNBYPOSITIONONE reach a PfxSign call, whose
						// boolean becomes 0 or -1. Any other method logs "invalid method!" and
						// keeps 99.
						if (this.currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDONE)) {
							boolean resultB = PfxSign.sign(this.paramMap.get(SignParamInfo.SUROCE_PATH).toString(),
									this.paramMap.get(SignParamInfo.TEMP_PATH).toString(), certData, sealImgData, pfxPsw,
									this.paramMap.get(SignParamInfo.KEYWORD).toString());
							retStr = resultB ? "0" : "-1";
							return retStr;
						} else if (this.currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONONE)) {
							// 毫米转换为PDF点
							float xPosition = 72.0F * Float.parseFloat(this.paramMap.get(SignParamInfo.XPOSITION) + "")
									/ 25.4F;
							// Same conversion as for x, at 72 points per 25.4 mm: 25.4 mm gives 72
							// points and 10 mm gives about 28.35.
							float yPosition = 72.0F * Float.parseFloat(this.paramMap.get(SignParamInfo.YPOSITION) + "")
									/ 25.4F;
							// Parsed a second time; the check above already guarantees the page is
							// positive.
							int page = Integer.parseInt(this.paramMap.get(SignParamInfo.PAGENUM) + "");
							boolean resultB = PfxSign.sign(this.paramMap.get(SignParamInfo.SUROCE_PATH).toString(),
									this.paramMap.get(SignParamInfo.TEMP_PATH).toString(), certData, sealImgData,
									pfxPsw, xPosition, yPosition, page);
							retStr = resultB ? "0" : "-1";
							return retStr;
						} else {
							logger.info("invalid method!");
						}
					} else {
						// A blank password part ends here, and the result stays 99.
						logger.info("调用服务器接口返回的数据格式错误(只支持软证书签章)");
						certAndPfxPswAndSealImgData = "调用服务器接口数据格式错误(只支持软证书签章)";
					}
				} else {
					return certAndPfxPswAndSealImgData;
				}
			} catch (Exception ex) {
				// Exceptions, including parse failures and null paths, are printed and not
				// rethrown. retStr keeps its last value, normally 99, and is returned after the
				// finally block.
				ex.printStackTrace();
			} finally {
				if (nxServerSignShell != null) {
					nxServerSignShell.close();
				}
				// Runs on every exit from the try, including the early returns, so any result
				// except 0 (or 5) removes a file at TEMP_PATH. Stream-based methods never set
				// TEMP_PATH and skip this.
				if (!"0".equals(retStr) && !"5".equals(retStr) && this.paramMap.get(SignParamInfo.TEMP_PATH) != null) {
					templateFile = new File(this.paramMap.get(SignParamInfo.TEMP_PATH) + "");
					if (templateFile.exists()) {
						templateFile.delete();
					}
				}
			}
		} else {
			logger.info("传入的参数内容缺失");
		}
		return retStr;
	}

	/**
	 * 通过参数构造map
	 * 
	 * @param sealCode
	 *            印模编码
	 * @param certno
	 *            证书编号
	 */
	private Map constitueParamMap(String sealCode, String certno) {
		// Builds the request for the seal server from the local IP and MAC plus the seal code and
		// certificate number. validateCode starts at 009, and authValidate later overwrites it in
		// this same map.
		Map params = new HashMap();
		String ip = IpUtil.getLocalIP();
		String mac = IpUtil.getMac();
		params.put("ip", ip);
		params.put("mac", mac);
		params.put("sealCode", sealCode);
		params.put("certno", certno);
		params.put("validateCode", "009");
		return params;
	}

	/**
	 * 通过服务器接口获得印模图片及证书数据
	 * 
	 * @param params
	 *            :ip, mac, sealCode, certno, validateCode
	 * @return 服务器返回的数据；无法获取时返回2；服务器返回005时先进行本地校验再重新获取
	 */
	public String getSealImgData(Map params) {

		// A null or empty reply maps to 2, and the reply 005 triggers local IP and MAC validation
		// followed by a second request. Anything else, whether data or another code, is returned
		// as is.
		String sealImgData = ServerUtil.httpPostGetSealImgAndCertData(params);
		if (sealImgData == null || sealImgData.equals("")) {
			logger.info("无法获取印模信息");
			sealImgData = "2";
		} else if (sealImgData.equals("005")) {
			sealImgData = this.authValidate(params, sealImgData);
		}

		return sealImgData;
	}
	
	/**
	 * 客户端通过本地获得的ip和mac地址进行校验，校验通过后重新请求印模数据，否则返回013
	 * 
	 * @param params
	 * @param result
	 */
	private String authValidate(Map params, String result) {
		// Both AuthValidater checks must pass. The second request reuses the caller's params map
		// with validateCode changed to 002.
		if (AuthValidater.validateIp() && AuthValidater.validateMac()) {
			logger.info("客户端校验通过---");
			params.put("validateCode", "002");
			result = ServerUtil.httpPostGetSealImgAndCertData(params);
			// A null second reply becomes 2. Otherwise the text is re-encoded through the platform
			// default charset, and a second 005 is returned without another retry.
			return result == null ? "2" : new String(result.getBytes());
		} else {
			logger.info("本地校验不通过");
			// 013 is shorter than 30 characters, so sign returns it directly as the result.
			result = "013";
		}
		return result;
	}
	
	public void test(){
		
	}
}
