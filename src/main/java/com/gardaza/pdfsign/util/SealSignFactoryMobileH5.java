/*
 * Collects the parameters for one PDF sealing job, fetches a seal image from a server, then places
 * the seal and signs the PDF through NXServerSignShellMobile. Callers must call init with a
 * SignMethodInfoMobile mode, then add with that mode's positional arguments, then sign; the three
 * calls share currentMethod and paramMap on the instance. sign validates the keyword or page
 * number, builds a request map, gets the base64 image through getSealImgMobileData (which calls
 * authValidate on reply "005"), opens the shell by file paths or streams, adds the seal by keyword
 * or coordinates, and finally signs. Each step reports a string code, and only "0" lets the next
 * step run.
 */
package com.gardaza.pdfsign.util;

import com.gardaza.NXServerSignShellMobile;
import com.gardaza.itextpdf.text.pdf.security.auth.AuthValidater;
import com.gardaza.pdfsign.bean.sealBean.SignMethodInfoMobile;
import com.gardaza.pdfsign.bean.sealBean.SignParamInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each instance holds one job's state; paramMap is never cleared, so a later add on the same
 * instance overwrites matching keys but leaves the others in place.
 */
public class SealSignFactoryMobileH5 {
	
	private static Logger logger = Logger.getLogger(SealSignFactoryMobileH5.class);
	private static String PARAMERRORONE = "传入参数错误";
	private static String PARAMERRORTWO = "无法识别签章方法";

	/**
	 * Starts empty, so calling add or sign before init matches no mode.
	 */
	private String currentMethod = ""; //当前签章操作类型
	private Map<String, Object> paramMap = new HashMap<String, Object>();//签章参数集合
	/**
	 * 选择签章的方法对象
	 * @param signMethod
	 * @return
	 */
	public SealSignFactoryMobileH5 init(String signMethod){
		// The mode is stored without checking; an unknown value is only noticed by add and sign,
		// which log PARAMERRORTWO.
		currentMethod = signMethod;
		logger.info("factory_".concat(this.toString()));
		return this;
	}
	
	/**
	 * 初始化sdk参数
	 * 		将必要的参数放入集合中
	 * @param params (原文件路径, 目标文件路径, 用户名, 用户密码, 指定签名的关键字, 关键字对应签章位置的左移偏移量（单位：毫米）, 是否启用时间戳服务, 签章类型, 签章图片的透明度, 用户唯一标识(userID), 待签名数据, )
	 */
	public SealSignFactoryMobileH5 add(Object... params) {
		// The argument count must match the mode exactly; on a mismatch nothing is stored and only
		// PARAMERRORONE is logged, so the failure shows up later in sign as a map that is too
		// small.
		int len = params.length;
		
		// The only keyword mode that takes USERID and SIGNDATA from the caller; the SIGNDATA
		// stored here is replaced if the server reply carries its own after an underscore.
		if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDH5ONE)) { //关键字
			if (len == 11) {
				paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.KEYWORD, params[4]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				paramMap.put(SignParamInfo.FLAG, params[6]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[7]);
				paramMap.put(SignParamInfo.OPACITY, params[8]);
				paramMap.put(SignParamInfo.USERID, params[9]);
				paramMap.put(SignParamInfo.SIGNDATA, params[10]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONH5ONE)) { //坐标
			if (len == 12) {
				paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.XPOSITION, params[4]);
				paramMap.put(SignParamInfo.YPOSITION, params[5]);
				paramMap.put(SignParamInfo.PAGENUM, params[6]);
				paramMap.put(SignParamInfo.FLAG, params[7]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[8]);
				paramMap.put(SignParamInfo.OPACITY, params[9]);
				paramMap.put(SignParamInfo.USERID, params[10]);
				paramMap.put(SignParamInfo.SIGNDATA, params[11]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)) { //关键字
			if (len == 11) {
				paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.KEYWORD, params[4]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				paramMap.put(SignParamInfo.FLAG, params[6]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[7]);
				paramMap.put(SignParamInfo.OPACITY, params[8]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[9]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[10]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)) { //坐标
			if (len == 12) {
				paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.XPOSITION, params[4]);
				paramMap.put(SignParamInfo.YPOSITION, params[5]);
				paramMap.put(SignParamInfo.PAGENUM, params[6]);
				paramMap.put(SignParamInfo.FLAG, params[7]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[8]);
				paramMap.put(SignParamInfo.OPACITY, params[9]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[10]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[11]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)) { //收据坐标
			if (len == 9) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.XPOSITION, params[4]);
				paramMap.put(SignParamInfo.YPOSITION, params[5]);
				paramMap.put(SignParamInfo.PAGENUM, params[6]);
				paramMap.put(SignParamInfo.FLAG, params[7]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[8]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)) { //收据坐标
			if (len == 10) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.XPOSITION, params[4]);
				paramMap.put(SignParamInfo.YPOSITION, params[5]);
				paramMap.put(SignParamInfo.PAGENUM, params[6]);
				paramMap.put(SignParamInfo.FLAG, params[7]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[8]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[9]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)) { //收据关键字
			if (len == 9) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.KEYWORD, params[4]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				paramMap.put(SignParamInfo.FLAG, params[6]);
				paramMap.put(SignParamInfo.OPACITY, params[7]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[8]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)) { //收据关键字
			if (len == 9) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.KEYWORD, params[4]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				paramMap.put(SignParamInfo.FLAG, params[6]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[7]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[8]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)) {
			if (len == 10) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.KEYWORD, params[4]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				paramMap.put(SignParamInfo.FLAG, params[6]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[7]);
				paramMap.put(SignParamInfo.OPACITY, params[8]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[9]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)) { //收据关键字
			if (len == 11) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.KEYWORD, params[4]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				paramMap.put(SignParamInfo.FLAG, params[6]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[7]);
				paramMap.put(SignParamInfo.OPACITY, params[8]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[9]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[10]);
			} else {
				logger.info(PARAMERRORONE);
			}
		} else {
			logger.info(PARAMERRORTWO);
		}
		// Logs the instance identity, matching the line logged by init, so the two calls of one
		// job can be paired in the log.
		logger.info("factory_".concat(this.toString()));
		return this;
	}
	
	/**
	 * 开始签章
	 * 		调用sdk提供的接口完成签章
	 * 		最后开始签名，返回标识字符串
	 * 		最终返回处理结果字符串
	 * 		
	 * @return (处理结果) 
	 */
	public String sign() {
		// Generic failure code, returned whenever no more specific code is set.
		String finalResult = "99";
		int mapSize = paramMap.size();
		
		NXServerSignShellMobile signShell = null; 
		
		// Every complete mode stores at least 9 entries, so a map of 4 or fewer means add failed
		// or never ran, and sign returns "99" without contacting the server.
		if (mapSize > 4) {
			try {
				// Keyword modes need a non-empty keyword, else code "8".
				if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDH5ONE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)) {
					if (paramMap.get(SignParamInfo.KEYWORD) == null || paramMap.get(SignParamInfo.KEYWORD).toString().length() == 0) {
						logger.info("关键字不能为空");
						finalResult = "8";
						return finalResult;
					}
				} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONH5ONE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO) || currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)) {
					// The page number is parsed from its string form: "0" or "-1" returns "10",
					// while a missing or non-numeric value throws and ends as "99" in the catch.
					if (Integer.parseInt(paramMap.get(SignParamInfo.PAGENUM) + "") <= 0) {
						logger.info("指定签章的页码必须大于0");
						finalResult = "10";
						return finalResult;
					}
				} else {
					logger.info(PARAMERRORTWO);
					return finalResult;
				}
				
				
				/* 为交互做准备 */
				Map map = constitueParamMap(StringUtil.toS(paramMap.get(SignParamInfo.USERNAME)), StringUtil.toS(paramMap.get(SignParamInfo.PWD)), StringUtil.toS(paramMap.get(SignParamInfo.SEALTYPECODE)), StringUtil.toS(paramMap.get(SignParamInfo.MOBILEKEY)), StringUtil.toS(paramMap.get(SignParamInfo.USERID)));
				// This call can also write SIGNDATA into paramMap, which sign reads at the end.
				String base64SealImg = getSealImgMobileData(map);
				
				// Replies of 30 characters or fewer are treated as error codes ("2", "013", "-1")
				// and returned unchanged below; finalResult is still "99" then, so the finally
				// block deletes the output file.
				if (base64SealImg.length() > 30) { //长度超过30，不是错误码
					// Keeps only the text after the first "=", e.g. "img=QUJD" becomes "QUJD".
					int ind = base64SealImg.indexOf("=");
					//去除第一个=及之前的内容
					base64SealImg = base64SealImg.substring(ind + 1);
					
					byte[] decode = Base64Encode.decode(base64SealImg);
					
					// The shell is created only once a usable image exists; the finally block
					// closes it on every path after this.
					signShell = new NXServerSignShellMobile(); //创建对象
					
					// Picks the shell's init overload: TWO modes use paths plus password bytes,
					// THREE and keyword FIVE use streams without a password, FOUR and keyword SIX
					// use streams with one, and the H5ONE modes use paths only. The password bytes
					// come from getBytes in the platform default charset.
					if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO) || currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)) {
						finalResult = signShell.init(paramMap.get(SignParamInfo.SUROCE_PATH).toString(), paramMap.get(SignParamInfo.TEMP_PATH).toString(), paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(), true);
					} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)) {
						finalResult = signShell.init((InputStream)paramMap.get(SignParamInfo.PDFINPUTSTREAM), (OutputStream)paramMap.get(SignParamInfo.PDFOUTPUTSTREAM), true);
					} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)) {
						finalResult = signShell.init((InputStream)paramMap.get(SignParamInfo.PDFINPUTSTREAM), (OutputStream)paramMap.get(SignParamInfo.PDFOUTPUTSTREAM), paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(), true);
					} else {
						finalResult = signShell.init(paramMap.get(SignParamInfo.SUROCE_PATH).toString(), paramMap.get(SignParamInfo.TEMP_PATH).toString(), true); //原始文件路径，文件输出路径
					}
					
					
					// Only "0" from init continues; any other init code is returned as is.
					if ("0".equals(finalResult)) {
						if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDH5ONE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)) {//关键字
							// Converts millimetres to PDF points (72 per inch, 25.4 mm per inch):
							// LEFTOFFSET "10" gives 720 / 25.4 = 28.35, cast to 28.
							// Integer.parseInt is used, so "10.5" throws and sign returns "99".
							float LeftOffset = 72 * Integer.parseInt(paramMap.get(SignParamInfo.LEFTOFFSET).toString()) / 25.4f;
							signShell.setLeftOffset((int) LeftOffset);
							// A missing OPACITY means fully opaque, 1.
							finalResult = signShell.addSeal(decode, paramMap.get(SignParamInfo.KEYWORD).toString(), Float.parseFloat((paramMap.get(SignParamInfo.OPACITY) == null ? "1" : paramMap.get(SignParamInfo.OPACITY).toString())));
						} else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONH5ONE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO) || currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE) || currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)) {//坐标
							// Same millimetre-to-point conversion but kept as float, e.g. "50"
							// becomes 141.73.
							float xPosition = 72 * Float.parseFloat(paramMap.get(SignParamInfo.XPOSITION).toString()) / 25.4f;
							float yPosition = 72 * Float.parseFloat(paramMap.get(SignParamInfo.YPOSITION).toString()) / 25.4f;
							finalResult = signShell.addSeal(decode, xPosition, yPosition, Integer.parseInt(paramMap.get(SignParamInfo.PAGENUM).toString()), Float.parseFloat((paramMap.get(SignParamInfo.OPACITY) == null ? "1" : paramMap.get(SignParamInfo.OPACITY).toString())));
						} else {
							logger.info(PARAMERRORTWO);
							return "99";
						}
						
						if ("0".equals(finalResult)) {
							//开始签名（1.待签名数据，2.是否启用时间戳）
							finalResult = signShell.sign(StringUtil.toS(paramMap.get(SignParamInfo.SIGNDATA)), paramMap.get(SignParamInfo.FLAG).equals(SignParamInfo.FLAGTRUE));
							return finalResult;
						} else {
							return finalResult;
						}
					} 
					return finalResult;
				} else {
					return base64SealImg; //参数原样返回
				}
			} catch (Exception e) {
				// Any failure, including a ClassCastException when a stream-mode argument is not a
				// stream, collapses to "99".
				e.printStackTrace();
				finalResult = "99";
			} finally {
				if (signShell != null) {
					signShell.close(); //签章处理类 资源释放
				}
				//结果不为0或5时删除临时文件（流方式没有临时文件）
				if (!"0".equals(finalResult) && !"5".equals(finalResult) && paramMap.get(SignParamInfo.TEMP_PATH) != null) {
					File p = new File(paramMap.get(SignParamInfo.TEMP_PATH) + "");
					if (p.exists()) {
						p.delete();
					}
				}
			}
		} else {
			logger.info("传入的参数内容缺失");
		}
		return finalResult;
	}
	
	/**
	 * 生成服务端请求参数
	 * @param username
	 * @param pwd
	 * @param sealTypeCode
	 * @return (请求参数集合)
	 */
	private Map constitueParamMap(String username, String pwd, String sealTypeCode, String mobileKey, String userid) {
		// Builds the seal-image request from the local IP and MAC; validateCode starts as "009"
		// and authValidate switches it to "002" for its retry.
		Map params = new HashMap();
		String ip = IpUtil.getLocalIP();
		String mac = IpUtil.getMac();
		params.put("ip", ip);
		params.put("mac", mac);
		params.put("username", username);
		params.put("pwd", pwd);
		params.put("sealTypeCode", sealTypeCode);
		params.put(SignParamInfo.MOBILEKEY, mobileKey);
		params.put(SignParamInfo.USERID, userid);
		params.put("validateCode", "009"); //固定参数
		return params;
	}
	
	/**
	 * 从服务器获取印章数据
	 *     返回005时进行本地MAC和ip校验
	 * @param params
	 * @return (服务端返回内容，或错误码：2请求失败，013本地校验不通过)
	 */
	public String getSealImgData(Map params) {
		// Non-H5 variant: a null or empty reply becomes "2", "005" triggers authValidate against
		// the non-mobile service, and any other reply is returned without splitting.
		String content = ServerUtil.httpPostGetSealImg(params);
		if (content == null || content.equals("")) {
			logger.info("无法获取印模信息");
			content = "2";
		} else if (content.equals("005")) { //MAC和ip校验
			return authValidate(params, content, false);
		}
		return content;
	}
	
	/**
	 * The seal-image reply is expected as "...=<base64>_<signData>". The signData is kept
	 * for the signature.
	 */
	public String getSealImgMobileData(Map params) {
		// Stays "-1" if the request throws, since the catch only logs.
		String content = "-1";
		
		try {
			content = ServerUtil.httpPostGetSealImgMobileH5(params);
			// After "005" the local check runs and the request is retried; a "013" or "2" from
			// that is returned at once, while any other retried reply goes through the same
			// parsing below.
			if ("005".equals(content)) { //MAC和ip校验，校验通过后重取的数据同样截取
				content = authValidate(params, content, true);
				if ("013".equals(content) || "2".equals(content)) {
					return content;
				}
			}
			if (content == null || content.equals("")) {
				logger.info("无法获取印模信息");
				content = "2";
			} else if(content.contains("=") && content.contains("_")) {
				String[]  resulpat = content.split("_");
				content = resulpat[0];
				paramMap.put(SignParamInfo.SIGNDATA, resulpat[1]);
			} else if (!content.contains("=")) {
				logger.info("返回信息格式错误");
				content = "-1";
			}
		} catch(Exception e) {
			logger.info("接口获取数据异常");
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 本地MAC和ip验证
	 * @param params
	 * @return
	 */
	private String authValidate(Map params, String content, boolean mobile) {
		// Both the local IP check and the MAC check must pass before the retry is sent.
		boolean validateIp = AuthValidater.validateIp(); //本地ip验证
		boolean validateMac = AuthValidater.validateMac(); //本地MAC验证
		if (validateIp && validateMac) { //本地校验通过
			logger.info("客户端校验通过---");
			// Changes the caller's map in place, so the caller's map keeps "002" after this call.
			params.put("validateCode", "002");
			// The retry goes to the service of the first request; no reply gives "2".
			String riskSealImg = mobile ? ServerUtil.httpPostGetSealImgMobileH5(params) : ServerUtil.httpPostGetSealImg(params);
			// The reply is re-encoded through the platform default charset before being returned.
			content = riskSealImg == null ? "2" : new String(riskSealImg.getBytes());
		} else {
			logger.info("本地校验不通过");
			// Local check failed; no retry is sent.
			content = "013"; //13.本地校验不通过
		}
		return content;
	}
}
