/*
 * Builds and runs one seal-signing request through chained calls: init picks the signing method,
 * add stores positional arguments under SignParamInfo keys for that method, and sign checks them,
 * fetches seal image data from a server and drives NXServerSignShell to open the PDF, place the
 * seal and sign it. add must follow init, because it branches on currentMethod, and sign reads
 * only what add stored. The methods differ in whether the PDF comes from file paths or streams,
 * whether the seal is placed by keyword or by coordinates, and whether a PDF password is passed.
 * Results are string status codes, where "0" from each shell step lets the next step run.
 */
package com.gardaza.pdfsign.util;

import com.gardaza.NXServerSignShell;
import com.gardaza.itextpdf.text.pdf.security.auth.AuthValidater;
import com.gardaza.pdfsign.bean.sealBean.SignMethodInfo;
import com.gardaza.pdfsign.bean.sealBean.SignParamInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SealSignFactory {
	private static Logger logger=Logger.getLogger(SealSignFactory.class);
	private static String PARAMERRORONE="传入参数错误";
	private static String PARAMERRORTWO="无法识别签章方法";
	
	/**
	 * Empty until init runs. add and sign compare it with SignMethodInfo constants, and a value
	 * that matches none makes add only log and makes sign return "99".
	 */
	private String currentMethod = "";
	/**
	 * Keyed by SignParamInfo constants, with values held as plain Objects. sign turns them into
	 * text with toString or string concatenation before parsing. Nothing clears the map, so
	 * entries from an earlier add stay in it.
	 */
	private Map<String,Object> paramMap = new HashMap<String,Object>();
	
	/**
	 * Returns this so the calls chain, as in init(method).add(...).sign(). It does not reset
	 * paramMap.
	 */
	public SealSignFactory init(String signMethod){
		this.currentMethod = signMethod;
		logger.info("factory_"+this.toString());
		return this;
	}
	
	/**
	 * The argument count must equal the exact count for the current method, or nothing is stored
	 * and only a log line is written. Order for SIGNBYKEYWORDONE (9 arguments): source path, temp
	 * path, username, pwd, keyword, left offset, flag, seal type code, opacity. The TWO variants
	 * add a PDF password at the end. The THREE to SIX variants put an InputStream and an
	 * OutputStream in place of the two paths.
	 */
	public SealSignFactory add(Object... paramArray){
		int len = paramArray.length;
		if(currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDONE)){
			if(len==9){
				this.paramMap.put(SignParamInfo.SUROCE_PATH, paramArray[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, paramArray[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, paramArray[5]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[6]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, paramArray[7]);
				this.paramMap.put(SignParamInfo.OPACITY, paramArray[8]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONONE)){
			if(len==10){
				this.paramMap.put(SignParamInfo.SUROCE_PATH, paramArray[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.XPOSITION, paramArray[4]);
				this.paramMap.put(SignParamInfo.YPOSITION, paramArray[5]);
				this.paramMap.put(SignParamInfo.PAGENUM, paramArray[6]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[7]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, paramArray[8]);
				this.paramMap.put(SignParamInfo.OPACITY, paramArray[9]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTWO)){
			if(len==10){
				this.paramMap.put(SignParamInfo.SUROCE_PATH, paramArray[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, paramArray[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, paramArray[5]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[6]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, paramArray[7]);
				this.paramMap.put(SignParamInfo.OPACITY, paramArray[8]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, paramArray[9]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTWO)){
			if(len==11){
				this.paramMap.put(SignParamInfo.SUROCE_PATH, paramArray[0]);
				this.paramMap.put(SignParamInfo.TEMP_PATH, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.XPOSITION, paramArray[4]);
				this.paramMap.put(SignParamInfo.YPOSITION, paramArray[5]);
				this.paramMap.put(SignParamInfo.PAGENUM, paramArray[6]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[7]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, paramArray[8]);
				this.paramMap.put(SignParamInfo.OPACITY, paramArray[9]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, paramArray[10]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTHREE)){
			// This stream variant carries no seal type code or opacity, so sign sends "" as the
			// seal type code and uses opacity 1.
			if(len==8){
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, paramArray[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.XPOSITION, paramArray[4]);
				this.paramMap.put(SignParamInfo.YPOSITION, paramArray[5]);
				this.paramMap.put(SignParamInfo.PAGENUM, paramArray[6]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[7]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONFOUR)){
			if(len==9){
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, paramArray[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.XPOSITION, paramArray[4]);
				this.paramMap.put(SignParamInfo.YPOSITION, paramArray[5]);
				this.paramMap.put(SignParamInfo.PAGENUM, paramArray[6]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[7]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, paramArray[8]);
			}else{
				logger.info(PARAMERRORONE);
			}
			
		}else if(currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTHREE)){
			if(len==8){
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, paramArray[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, paramArray[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, paramArray[5]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[6]);
				this.paramMap.put(SignParamInfo.OPACITY, paramArray[7]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFOUR)){
			// Eight arguments ending in the PDF password. There is no seal type code or opacity
			// here either.
			if(len==8){
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, paramArray[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, paramArray[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, paramArray[5]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[6]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, paramArray[7]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFIVE)){
			if(len==9){
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, paramArray[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, paramArray[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, paramArray[5]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[6]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, paramArray[7]);
				this.paramMap.put(SignParamInfo.OPACITY, paramArray[8]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDSIX)){
			if(len==10){
				this.paramMap.put(SignParamInfo.PDFINPUTSTREAM, paramArray[0]);
				this.paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, paramArray[1]);
				this.paramMap.put(SignParamInfo.USERNAME, paramArray[2]);
				this.paramMap.put(SignParamInfo.PWD, paramArray[3]);
				this.paramMap.put(SignParamInfo.KEYWORD, paramArray[4]);
				this.paramMap.put(SignParamInfo.LEFTOFFSET, paramArray[5]);
				this.paramMap.put(SignParamInfo.FLAG, paramArray[6]);
				this.paramMap.put(SignParamInfo.SEALTYPECODE, paramArray[7]);
				this.paramMap.put(SignParamInfo.OPACITY, paramArray[8]);
				this.paramMap.put(SignParamInfo.PDFPASSWORD, paramArray[9]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else{
			// An unknown method is only logged. The chain still continues, and sign then returns
			// "99".
			logger.info(PARAMERRORTWO);
		}
		logger.info("factory_"+this.toString());
		return this;
	}
	
	/**
	 * Returns a status code: "8" for an empty keyword, "10" for a page below 1, "99" for an
	 * unknown method, too few stored parameters or any exception. A server reply of 30 characters
	 * or fewer is returned unchanged. Otherwise the result comes from the shell's init, addSeal or
	 * sign, whichever first returns something other than "0".
	 */
	public String sign(){
		NXServerSignShell signShell = null;
		String result ="99";
		// A rejected add stores nothing, so the map stays empty and this check fails without
		// contacting the server.
		if(paramMap.size()>4){
			try {
				//参数校验
				if(currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDONE) || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTWO) 
						|| currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTHREE) || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFOUR)
						|| currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFIVE)  || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDSIX)){
					// A keyword whose toString is empty is rejected just as a missing one is.
					if(paramMap.get(SignParamInfo.KEYWORD)==null || paramMap.get(SignParamInfo.KEYWORD).toString().length()==0){
						logger.info("关键字不能为空");
						result = "8";
						return result;
					}
				}else if(currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONONE) || currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTWO) 
						|| currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTHREE) || currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONFOUR)){
					// A missing PAGENUM becomes the text "null" here, so parseInt throws and the
					// catch below returns "99". A page of "0" gives "10".
					if(Integer.parseInt(paramMap.get(SignParamInfo.PAGENUM)+"")<=0){
						logger.info("指定签章的页码必须大于0");
						result = "10";
						return result;
					}
				}else{
					logger.info(PARAMERRORTWO);
					return result;
				}
				String username = paramMap.get(SignParamInfo.USERNAME)+"";
				String pwd = paramMap.get(SignParamInfo.PWD)+"";
				// The stream variants that take no seal type code send "" here.
				String sealTypeCode = paramMap.get(SignParamInfo.SEALTYPECODE)==null?"":paramMap.get(SignParamInfo.SEALTYPECODE).toString();
				// This local map shadows the field for the rest of the try block, so reads of the
				// caller's parameters after this point go through this.paramMap.
				Map paramMap = constitueParamMap(username,pwd,sealTypeCode);
				String sealData = getSealImgData(paramMap);
				// Longer replies are taken as seal data in the form name, "=", Base64 image.
				// Shorter ones, such as "2" or "013" from getSealImgData, are returned at the
				// final else. The split uses the first "=", so Base64 padding at the end stays in
				// the encoded part. A reply with no "=" gives index -1, substring throws, and the
				// result is "99".
				if(sealData.length()>30){
					int index = sealData.indexOf("=");
					String sealName = sealData.substring(0,index);
					byte[] sealBytes = Base64Encode.decode(sealData.substring(index+1));
					// Assigned before init, so the finally block closes the shell even when init
					// fails.
					signShell  = new NXServerSignShell();
					//初始化pdf文档
						if(currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTWO) || currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTWO)){//使用文件
							result = signShell.init(this.paramMap.get(SignParamInfo.SUROCE_PATH).toString(), this.paramMap.get(SignParamInfo.TEMP_PATH).toString(), this.paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(), true);
						}else if(currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTHREE) || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTHREE) || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFIVE)){
							result = signShell.init((InputStream) this.paramMap.get(SignParamInfo.PDFINPUTSTREAM), (OutputStream)this.paramMap.get(SignParamInfo.PDFOUTPUTSTREAM), true);
						}else if(currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONFOUR) || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFOUR) || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDSIX)){
							result = signShell.init((InputStream) this.paramMap.get(SignParamInfo.PDFINPUTSTREAM), (OutputStream)this.paramMap.get(SignParamInfo.PDFOUTPUTSTREAM), this.paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(), true);
						}else{
							result = signShell.init(this.paramMap.get(SignParamInfo.SUROCE_PATH).toString(), this.paramMap.get(SignParamInfo.TEMP_PATH).toString(), true);
						}
						
					
					if("0".equals(result)){
						//添加印章
						if(currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDONE) || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTWO) 
								|| currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDTHREE) || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFOUR)
								|| currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDFIVE) || currentMethod.equals(SignMethodInfo.SIGNBYKEYWORDSIX)){
							// The left offset must be an integer string. It is converted as
							// millimetres to PDF points (72 per inch, 25.4 mm per inch): 10 gives
							// 720/25.4 ≈ 28.35, truncated to 28.
							int location = Integer.parseInt(this.paramMap.get(SignParamInfo.LEFTOFFSET).toString());
							float fLoaction = ((float)(72*location))/((float)25.4);
							signShell.setLeftOffset((int)fLoaction);
							// A missing opacity defaults to 1.
							result = signShell.addSeal(sealBytes, this.paramMap.get(SignParamInfo.KEYWORD).toString(),Float.parseFloat(this.paramMap.get(SignParamInfo.OPACITY)==null?"1":this.paramMap.get(SignParamInfo.OPACITY).toString()));
						}else if(currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONONE) || currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTWO) 
								|| currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONTHREE) || currentMethod.equals(SignMethodInfo.SIGNBYPOSITIONFOUR)){
							float xLoaction = Float.parseFloat(this.paramMap.get(SignParamInfo.XPOSITION).toString());
							float yLoaction = Float.parseFloat(this.paramMap.get(SignParamInfo.YPOSITION).toString());
							// The same millimetre-to-point conversion, kept as float: x = 50 gives
							// 3600/25.4 ≈ 141.73.
							xLoaction = ((float)72*xLoaction)/((float)25.4);
							yLoaction = ((float)72*yLoaction)/((float)25.4);
							result = signShell.addSeal(sealBytes, xLoaction, yLoaction, Integer.parseInt(this.paramMap.get(SignParamInfo.PAGENUM).toString()),Float.parseFloat(this.paramMap.get(SignParamInfo.OPACITY)==null?"1":this.paramMap.get(SignParamInfo.OPACITY).toString()));
						}else{
							logger.info(PARAMERRORTWO);
							return "99";
						}
						if("0".equals(result)){
							//签章
							boolean visible = this.paramMap.get(SignParamInfo.FLAG).equals(SignParamInfo.FLAGTRUE);
							result = signShell.sign(sealName, visible);
						}else{
							return result; 
						}
					}else{
						return result; 
					}
				}else{
					return sealData;
				}
			} catch (Exception e) {
				// The stack trace goes to standard error rather than the logger.
				e.printStackTrace();
				result = "99";
			}finally{
				// The finally block also runs on the early returns inside the try block, so the
				// shell is closed on every path once it exists.
				if(signShell!=null){
					signShell.close();
				}
				// The temporary output file is deleted on any non-"0" result except "5". An
				// exception sets result to "99", so a failure after init also removes the file.
				// The stream variants have no temporary file.
				if(!"0".equals(result)){
					// This reads the local result, not the returned value. When a short server
					// reply is returned, result is still "99", so the file is removed. The "8" and
					// "10" returns remove it too.
					if(!"5".equals(result) && paramMap.get(SignParamInfo.TEMP_PATH) != null){
						//删除临时文件
						File tempFile = new File(paramMap.get(SignParamInfo.TEMP_PATH)+"");
						if(tempFile.exists()){
							tempFile.delete();
						}
					}
				}
			}
		}else{
			logger.info("传入的参数内容缺失");
		}
		return result;
	}
	
	/**
	 * The returned HashMap is mutable, and authValidate later overwrites its validateCode entry.
	 */
	private Map constitueParamMap(String username,String pwd,String sealTypeCode){
		Map paramJsonSonObj = new HashMap();
		String ip = IpUtil.getLocalIP();
		String mac = IpUtil.getMac();
		paramJsonSonObj.put("ip", ip);
		paramJsonSonObj.put("mac", mac);
		paramJsonSonObj.put("username", username);
		paramJsonSonObj.put("pwd", pwd);
		paramJsonSonObj.put("sealTypeCode", sealTypeCode);
		// The first request always carries the fixed code "009".
		paramJsonSonObj.put("validateCode", "009");
		
		return paramJsonSonObj;
	}
	
	/**
	 * 从服务器获取印章图片数据
	 */
	public String getSealImgData(Map map)
	{
		// A null or empty reply becomes "2". A reply of exactly "005" triggers the second request
		// in authValidate. Any other reply passes through for sign to judge by length.
		String imgData = ServerUtil.httpPostGetSealImg(map);
		if(imgData==null || imgData.equals("")){
			logger.info("无法获取印模信息");
			imgData = "2";
		}else if(imgData.equals("005")){
			imgData = authValidate(map, imgData);
		}
		return imgData;
	}
	
	private String authValidate(Map secondMap,String validateCode){
		String result;
		//进行本地校验
		if(AuthValidater.validateIp() && AuthValidater.validateMac()){
			//验证通过，本地向服务器获取印章信息
			logger.info("客户端校验通过---");
			// Overwrites the "009" set by constitueParamMap in the same map, so the second request
			// repeats the first with only validateCode changed.
			secondMap.put("validateCode", "002");
			// The second reply is returned as is. sign() then treats it as seal data or as a
			// status code depending on its length; no reply gives "2", as for the first request.
			String secondData = ServerUtil.httpPostGetSealImg(secondMap);
			result = secondData == null ? "2" : new String(secondData.getBytes());
		}else{
			logger.info("本地校验不通过");
			result="013";
		}
		return result;
	}
	
	public void test(){
	}
}
