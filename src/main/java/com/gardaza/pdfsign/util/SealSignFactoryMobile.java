/*
 * Builds a seal-signing request step by step, then stamps a seal image onto a PDF and signs it
 * through NXServerSignShellMobile. Calls must come in order: init picks the method name, add
 * stores positional arguments in paramMap under SignParamInfo keys, and sign reads both back. sign
 * fetches the seal image from the server with the credentials, handles the server's "005"
 * verification reply along the way, and decodes the image. It then opens the PDF by path or
 * stream, with or without a password, places the seal by keyword or coordinates, and signs. Each
 * step's string code stops the flow when it is not "0".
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
 * 类，用于处理不同签章方式
 */
public class SealSignFactoryMobile {
	private static Logger logger = Logger.getLogger(SealSignFactoryMobile.class);
	/**
	 * Logged by add when the argument count does not match the chosen method; the map is then left
	 * as it was, with nothing added.
	 */
	private static String PARAMERRORONE = "传入参数错误";
	private static String PARAMERRORTWO = "无法识别签章方法";
	/**
	 * Set by init; add and sign both branch on it, so init must be called before add.
	 */
	private String currentMethod = "";
	/**
	 * Filled only by add and read by sign; nothing here clears it, so a reused instance keeps
	 * entries from earlier add calls, and same-named keys are overwritten.
	 */
	private Map<String , Object> paramMap = new HashMap<String , Object>();
	/**
	 * 初始化当前方法名
	 * @param method
	 * @return
	 */
	public SealSignFactoryMobile init(String method){
		// Only the method name changes; paramMap is not reset, so calling init again with another
		// method keeps keys stored under the previous one.
		currentMethod = method;
		logger.info("factory_"+toString());
		return this;
	}
	/**
	 * 接收不同的入参并根据不同的方法名，执行不同的add操作
	 * @param params
	 * @return
	 */
	public SealSignFactoryMobile add(Object ... params){
		//获取入参个数
		int len = params.length;
		// Each branch accepts only one exact argument count and maps positions to keys in order;
		// for SIGNBYPOSITIONONE, params[4] and params[5] become XPOSITION and YPOSITION, and
		// params[6] becomes PAGENUM.
		if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDONE)){
			//单个客户按关键字方法入参长度为10
			if(len == 10){
				//将参数存储至Map，键值即每个参数常量值
				paramMap.put(SignParamInfo.SUROCE_PATH,params[0]);
				paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.KEYWORD, params[4]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				paramMap.put(SignParamInfo.FLAG, params[6]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[7]);
				paramMap.put(SignParamInfo.OPACITY, params[8]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[9]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONONE)){
			//单个客户按位置方法入参长度为11
			if(len == 11){
				paramMap.put(SignParamInfo.SUROCE_PATH,params[0]);
				paramMap.put(SignParamInfo.TEMP_PATH, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.XPOSITION, params[4]);
				paramMap.put(SignParamInfo.YPOSITION, params[5]);
				paramMap.put(SignParamInfo.PAGENUM, params[6]);
				paramMap.put(SignParamInfo.FLAG, params[7]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[8]);
				paramMap.put(SignParamInfo.OPACITY, params[9]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[10]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)){
			//单个客户加密情况下按关键字方法入参长度为11
			if(len == 11){
				paramMap.put(SignParamInfo.SUROCE_PATH,params[0]);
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
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)){
			// Same layout as the 11-argument position form, with PDFPASSWORD inserted before
			// MOBILEKEY, giving 12 arguments.
			if(len == 12){
				paramMap.put(SignParamInfo.SUROCE_PATH,params[0]);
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
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)){
			//多个客户未加密时按位置方法入参长度为9
			if(len == 9){
				// Stream-based methods store input and output streams instead of file paths, so
				// TEMP_PATH is never set and sign's cleanup finds no file to delete.
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.XPOSITION, params[4]);
				paramMap.put(SignParamInfo.YPOSITION, params[5]);
				paramMap.put(SignParamInfo.PAGENUM, params[6]);
				paramMap.put(SignParamInfo.FLAG, params[7]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[8]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)){
			//多个客户加密时按位置方法入参长度为10
			if(len == 10){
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
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)){
			//多个客户未加密时按关键字方法入参长度为9
			if(len == 9){
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.KEYWORD, params[4]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				paramMap.put(SignParamInfo.FLAG, params[6]);
				paramMap.put(SignParamInfo.OPACITY, params[7]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[8]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)){
			//多个客户加密时按关键字方法入参长度为9
			if(len == 9){
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, params[1]);
				paramMap.put(SignParamInfo.USERNAME, params[2]);
				paramMap.put(SignParamInfo.PWD, params[3]);
				paramMap.put(SignParamInfo.KEYWORD, params[4]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[5]);
				paramMap.put(SignParamInfo.FLAG, params[6]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[7]);
				paramMap.put(SignParamInfo.MOBILEKEY, params[8]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)){
			//多个客户未加密时按关键字方法入参长度为10
			if(len == 10){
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
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){
		    //多个客户加密时按关键字方法入参长度为11
		    if(len == 11){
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
		    }else{
		        logger.info(PARAMERRORONE);
		    }
		}else{
			// An unknown method is only logged; the map stays as it was, so a fresh instance
			// reaches sign with an empty map and gets "99".
			logger.info(PARAMERRORTWO);
		}
		logger.info("factory_"+toString());
		return this;
	}
	/**
	 * 进行签名操作
	 * @return
	 */
	public String sign(){
		NXServerSignShellMobile signShell = null;
		// Default code, returned when parameters are missing, the method is unrecognized or any
		// exception is caught.
		String result = "99";
		//判断map是否完整
		if(paramMap.size() > 4){
			// The only completeness check is that more than four entries exist; after a rejected
			// add on a fresh instance the map is empty, so sign logs and returns "99" without
			// contacting the server.
			try{
			// Method-specific checks happen before any network call: keyword methods need a
			// non-empty KEYWORD (else "8"), and position methods need PAGENUM above zero (page "0"
			// gives "10"). A non-numeric page throws and ends as "99".
			if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDONE)
					||currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){
				//判断关键字是否为空
				if(paramMap.get(SignParamInfo.KEYWORD) == null ||paramMap.get(SignParamInfo.KEYWORD).toString().length() == 0){
					logger.info("关键字不能为空");
					result = "8";
					return result;
				}
			}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONONE)
					||currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)){
				//判断页码是否正确
				if(Integer.parseInt(String.valueOf(paramMap.get(SignParamInfo.PAGENUM))) <= 0){
					logger.info("指定签章的页码必须大于0");
					result = "10";
					return result;
				}
			}else{
				// Reached only for a method name outside both groups; the finally block still runs
				// and deletes TEMP_PATH if it was stored.
				logger.info(PARAMERRORTWO);
				return result;
			}
			//从map中取值，构造调用取印模图片接口所需参数map
			Map imgparam = constitueParamMap(StringUtil.toS(paramMap.get(SignParamInfo.USERNAME)), StringUtil.toS(paramMap.get(SignParamInfo.PWD)), StringUtil.toS(paramMap.get(SignParamInfo.SEALTYPECODE)), StringUtil.toS(paramMap.get(SignParamInfo.MOBILEKEY)));
			//调用取印模图片接口
			String SealImgData = getSealImgMobileData(imgparam);

			// getSealImgMobileData writes SIGNDATA into this same imgparam map (the piece after
			// "_" in the server reply), so it must run first; if the reply was rejected, this is
			// an empty string.
			String saveusername = StringUtil.toS(imgparam.get(SignParamInfo.SIGNDATA));
			
			//判断所取图片是否符合标准
			if(SealImgData.length() > 30){
				//处理图片
				int flag = SealImgData.indexOf("=");
				// Image replies are longer than 30 characters, while status codes such as "2",
				// "-1" or "013" are short and are returned unchanged by the else branch. The text
				// after the first "=" is kept: for "head=ABCD" the decoded part is "ABCD".
				String strHead = SealImgData.substring(flag+1);
				byte[] buffer = Base64Encode.decode(strHead);
				signShell = new NXServerSignShellMobile();
				// The init overload depends on the method: TWO methods open by path with a
				// password, THREE and FIVE use streams without one, FOUR and SIX use streams with
				// one, and all others open by path. Passwords are turned into bytes with the
				// platform default charset.
				if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)){
					result = signShell.init(paramMap.get(SignParamInfo.SUROCE_PATH).toString(), paramMap.get(SignParamInfo.TEMP_PATH).toString(), paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(), true);
				}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)	
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)){
					result = signShell.init((InputStream)paramMap.get(SignParamInfo.PDFINPUTSTREAM), (OutputStream)paramMap.get(SignParamInfo.PDFOUTPUTSTREAM), true);
				}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){
					result = signShell.init((InputStream)paramMap.get(SignParamInfo.PDFINPUTSTREAM), (OutputStream)paramMap.get(SignParamInfo.PDFOUTPUTSTREAM), paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(), true);
				}else{
					result = signShell.init(paramMap.get(SignParamInfo.SUROCE_PATH).toString(), paramMap.get(SignParamInfo.TEMP_PATH).toString(), true);
				}
				// Any non-"0" code from init stops the flow before a seal is added. The finally
				// block still closes signShell.
				if(!"0".equals(result)){
					return result;
				}
				//判断是按关键字方法还是按位置方法
				if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDONE)
						||currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){
					//将距离转换为象素量
					float leftOffset = (72 * Integer.parseInt(paramMap.get(SignParamInfo.LEFTOFFSET).toString()))/(25.4f);
					// Millimetres become PDF points at 72 per 25.4 mm, so LEFTOFFSET "10" gives
					// 720/25.4 ≈ 28.35, which is truncated to 28. LEFTOFFSET is parsed as an
					// integer, so "10.5" throws and the call ends as "99". A null OPACITY falls
					// back to "1".
					signShell.setLeftOffset((int)leftOffset);
					//签章
					result = signShell.addSeal(buffer, paramMap.get(SignParamInfo.KEYWORD).toString(),
							Float.parseFloat(paramMap.get(SignParamInfo.OPACITY) == null?"1":paramMap.get(SignParamInfo.OPACITY).toString()));
				}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONONE)
							||currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)
							|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)
							|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)){
					//将mm转化为像素排版量
					float xPosition = (72 * Float.parseFloat(paramMap.get(SignParamInfo.XPOSITION).toString()))/(25.4f);
					// Coordinates are parsed as floats and keep their fraction: 50 mm gives
					// 3600/25.4 ≈ 141.73 points. PAGENUM is parsed again here as the target page.
					float yPosition = (72 * Float.parseFloat(paramMap.get(SignParamInfo.YPOSITION).toString()))/(25.4f);
					//签章
					result = signShell.addSeal(buffer, xPosition, yPosition, Integer.parseInt(paramMap.get(SignParamInfo.PAGENUM).toString()), Float.parseFloat(paramMap.get(SignParamInfo.OPACITY) == null?"1":paramMap.get(SignParamInfo.OPACITY).toString()));
				}else{
					logger.info(PARAMERRORTWO);
					return "99";
				}
				// A non-"0" code from addSeal skips signing and is returned, and the finally block
				// then deletes the temp file unless the code is "5".
				if(!"0".equals(result)){
					return result;
				}
				//调用签名接口
				result = signShell.sign(saveusername, paramMap.get(SignParamInfo.FLAG).equals(SignParamInfo.FLAGTRUE));
				return result;
			}else{
				//印模数据不符合标准时直接返回接口返回值
				return SealImgData;
			}
			}catch(Exception e){
				// An exception is printed and gives "99".
				e.printStackTrace();
				// Resetting to "99" here also makes the finally block delete the temp output file.
				result = "99";
			}finally{
				// signShell is created only after a usable image arrives, so early returns before
				// that point have nothing to close.
				if(signShell != null){
					signShell.close();
				}
				// The temp output file is deleted on every outcome except "0" and "5". This
				// includes the default "99" and any code returned early. Streaming methods never
				// put TEMP_PATH and have no file to delete.
				if(!"0".equals(result) && !"5".equals(result) && paramMap.get(SignParamInfo.TEMP_PATH) != null){
					File file = new File(String.valueOf(paramMap.get(SignParamInfo.TEMP_PATH)));
					if(file.exists()){
						file.delete();
					}
				}
			}
		}else{
			// Nothing was fetched or opened, so the default "99" is returned and no file is
			// touched.
			logger.info("传入的参数内容缺失");
		}
		return result;
	}
	/**
	 * 构造调用取印模图片接口参数集
	 * @param username
	 * @param pwd
	 * @return
	 */
	private Map constitueParamMap(String username ,String pwd, String sealTypeCode, String mobileKey){
		// The request carries the local IP and MAC, the credentials, the seal type code and the
		// mobile key, with validateCode "009". authValidate later overwrites validateCode with
		// "002" in this same map, and getSealImgMobileData adds SIGNDATA to it.
		Map imgparam = new HashMap();
		String ip = IpUtil.getLocalIP();
		String mac = IpUtil.getMac();
		imgparam.put("ip", ip);
		imgparam.put("mac", mac);
		imgparam.put("username", username);
		imgparam.put("pwd", pwd);
		imgparam.put("sealTypeCode", sealTypeCode);
		imgparam.put(SignParamInfo.MOBILEKEY, mobileKey);
		imgparam.put("validateCode", "009");
		return imgparam;
	}
	/**
	 * 单独取印模图片接口调用
	 * @param params
	 * @return
	 */
	public String getSealImgData(Map params){
		//调用取印模图片接口
		String SealImgData = ServerUtil.httpPostGetSealImg(params);
		//判断返回数据格式
		if(SealImgData == null || SealImgData.equals("")){
			// A null or empty reply gives "2". A "005" reply starts client verification for the
			// desktop endpoint. Any other reply is returned whole, without the "_" split the
			// mobile variant performs.
			logger.info("无法获取印模信息");
			return "2";
		}else if(SealImgData.equals("005")){
			//若服务端返回要求校验，则处理校验
			return authValidate(params, SealImgData, false);
		}
		//若未报错，则直接返回
		return SealImgData;
	}
	/**
	 * 获取印模图片接口调用（手机端）
	 * @param params
	 * @return
	 */
	public String getSealImgMobileData(Map params){
		// Stays "-1" if the first request throws; an exception after that returns whatever value
		// SealImgData held at that point.
		String SealImgData = "-1";
		//调用取印模图片接口
		try{
		SealImgData = ServerUtil.httpPostGetSealImgMobile(params);
		// "005" means the server asks for verification. authValidate re-requests the mobile
		// endpoint, and its "013" (local check failed) or "2" (no reply) codes are returned at
		// once, while re-fetched data goes through the same parsing below.
		if("005".equals(SealImgData)){
			//若服务端返回要求校验，则处理校验，校验通过后手机端重取的数据同样截取
			SealImgData = authValidate(params, SealImgData, true);
			if("013".equals(SealImgData) || "2".equals(SealImgData)){
				return SealImgData;
			}
		}
		//判断返回数据格式
		if(SealImgData == null || SealImgData.equals("")){
			logger.info("无法获取印模信息");
			return "2";
		}else if(SealImgData.contains("=") && SealImgData.contains("_")){
		    //数据截取
		    String[] splitData=SealImgData.split("_");
		    SealImgData = splitData[0];
		    params.put(SignParamInfo.SIGNDATA, splitData[1]);
		}else{
		    // Replies without the expected separators, including short server status codes, are
		    // logged here and reported as "-1".
		    logger.info("返回信息格式错误");
		    return "-1";
		}
		//若未报错，则直接返回
		}catch(Exception e){
		    logger.info("接口获取数据异常");
		    e.printStackTrace();
		}
		return SealImgData;
	}
	/**
	 * 处理服务端要求的客户端校验
	 * @param params
	 * @param val
	 * @return
	 */
	private String authValidate(Map params,String val,boolean mobile){
		//若服务端返回要求校验，则处理校验
		if(AuthValidater.validateIp() && AuthValidater.validateMac()){
			// Both local checks must pass; because && short-circuits, the MAC check runs only
			// after the IP check succeeds.
			logger.info("客户端校验通过---");
			//构造校验服务端要求的校验码
			params.put("validateCode", "002");
			//重调服务端取印模接口进行校验（手机端的请求重调手机端接口），无返回时为2
			String imgData = mobile ? ServerUtil.httpPostGetSealImgMobile(params) : ServerUtil.httpPostGetSealImg(params);
			// The retry uses the caller's map, now carrying validateCode "002". A null reply
			// becomes "2", and other replies are rebuilt from their bytes with the platform
			// default charset.
			return imgData == null ? "2" : new String(imgData.getBytes());
		}else{	
			logger.info("本地校验不通过");
			//本地校验不通过时
			return "013";
		}
	}
}
