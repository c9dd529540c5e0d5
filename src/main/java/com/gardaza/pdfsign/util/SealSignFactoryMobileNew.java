/*
 * Stamps a seal image onto a PDF and signs it in two phases for mobile signing. A caller picks a
 * method with init, then passes positional arguments with add, which files them under fixed keys
 * in one shared map. preSign then sets up a temporary output, checks the keyword or page, fetches
 * the seal image for the user id and places it through SM3SignShell. It also obtains the SM3 hash
 * and signature position, asks a QR-code service for a result and returns that JSON with the file
 * data attached. The static sign methods take that JSON, or a key and file data, get signature
 * bytes from a fixed default or from a service, and merge them into the final PDF; close releases
 * the temp stream.
 */
package com.gardaza.pdfsign.util;

import com.alibaba.fastjson.JSON;
import com.gardaza.SM3SignShell;
import com.gardaza.itextpdf.text.pdf.security.auth.AuthValidater;
import com.gardaza.pdf.mobile.BarcodeInfo;
import com.gardaza.pdf.mobile.sign.bean.ResultInfo;
import com.gardaza.pdfsign.bean.sealBean.SignMethodInfoMobile;
import com.gardaza.pdfsign.bean.sealBean.SignParamInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SealSignFactoryMobileNew {
	private static Logger logger = Logger.getLogger(SealSignFactoryMobileNew.class);
	/**
	 * Empty until init is called. An unset or unknown name makes add store nothing, so preSign
	 * then answers "36".
	 */
	private String currentMethod;
	/**
	 * Never cleared, so values from an earlier add stay. genTempPath adds TEMP_PATH and, for
	 * stream input, PDFOUTPUTSTREAM, and preSign reads every entry back.
	 */
	private Map<String, Object> paramMap;
	private static String PARAMERRORONE = "传入参数错误";
	private static String PARAMERRORTWO = "无法识别签章方法";
	private FileOutputStream fileOutputTempStream;	//如果pdfstream转为临时文件，需要定义一个输出流，在之后进行关闭
	
	public SealSignFactoryMobileNew(){
		currentMethod = "";
		paramMap = new HashMap<String, Object>();
		fileOutputTempStream = null;
	}
	
	/**
	 * Returns this so calls chain as init(...).add(...).preSign(). It must come before add, whose
	 * branch depends on the method.
	 */
	public SealSignFactoryMobileNew init(String signMethod){
		this.currentMethod = signMethod;
		return this;
	}
	
	/**
	 * Each method constant expects an exact argument count and order, with the user id always
	 * last. A wrong count only logs and stores nothing, and preSign then fails with "36" unless
	 * earlier calls filled the map. Positions and offsets are given in millimetres and converted
	 * in preSign.
	 */
	public SealSignFactoryMobileNew add(Object... params){
		int len = params.length;
		if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDONE)){
			if(len == 7){
				paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				paramMap.put(SignParamInfo.KEYWORD, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[2]);
				paramMap.put(SignParamInfo.FLAG, params[3]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[4]);
				paramMap.put(SignParamInfo.OPACITY, params[5]);
				paramMap.put(SignParamInfo.USERID, params[6]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONONE)){
			if (len == 8) {
				paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				paramMap.put(SignParamInfo.XPOSITION, params[1]);
				paramMap.put(SignParamInfo.YPOSITION, params[2]);
				paramMap.put(SignParamInfo.PAGENUM, params[3]);
				paramMap.put(SignParamInfo.FLAG, params[4]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[5]);
				paramMap.put(SignParamInfo.OPACITY, params[6]);
				paramMap.put(SignParamInfo.USERID, params[7]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)){
			if (len == 8) {
				paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				paramMap.put(SignParamInfo.KEYWORD, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[2]);
				paramMap.put(SignParamInfo.FLAG, params[3]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[4]);
				paramMap.put(SignParamInfo.OPACITY, params[5]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[6]);
				paramMap.put(SignParamInfo.USERID, params[7]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)){
			if (len == 9) {
				paramMap.put(SignParamInfo.SUROCE_PATH, params[0]);
				paramMap.put(SignParamInfo.XPOSITION, params[1]);
				paramMap.put(SignParamInfo.YPOSITION, params[2]);
				paramMap.put(SignParamInfo.PAGENUM, params[3]);
				paramMap.put(SignParamInfo.FLAG, params[4]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[5]);
				paramMap.put(SignParamInfo.OPACITY, params[6]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[7]);
				paramMap.put(SignParamInfo.USERID, params[8]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)){
			// From here on the first argument is a PDF InputStream, not a path, and genTempPath
			// sends the output to a new temp file.
			if (len == 6) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.XPOSITION, params[1]);
				paramMap.put(SignParamInfo.YPOSITION, params[2]);
				paramMap.put(SignParamInfo.PAGENUM, params[3]);
				// No opacity is stored for this variant or the next, so preSign uses 1.
				paramMap.put(SignParamInfo.FLAG, params[4]);
				paramMap.put(SignParamInfo.USERID, params[5]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)){
			if (len == 7) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.XPOSITION, params[1]);
				paramMap.put(SignParamInfo.YPOSITION, params[2]);
				paramMap.put(SignParamInfo.PAGENUM, params[3]);
				paramMap.put(SignParamInfo.FLAG, params[4]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[5]);
				paramMap.put(SignParamInfo.USERID, params[6]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)){
			if(len == 6){
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.KEYWORD, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[2]);
				paramMap.put(SignParamInfo.FLAG, params[3]);
				paramMap.put(SignParamInfo.OPACITY, params[4]);
				paramMap.put(SignParamInfo.USERID, params[5]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)){
			if(len == 6){
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.KEYWORD, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[2]);
				paramMap.put(SignParamInfo.FLAG, params[3]);
				// This variant stores no opacity either, so addSeal receives 1.
				paramMap.put(SignParamInfo.PDFPASSWORD, params[4]);
				paramMap.put(SignParamInfo.USERID, params[5]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)){
			if(len == 7){
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.KEYWORD, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[2]);
				paramMap.put(SignParamInfo.FLAG, params[3]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[4]);
				paramMap.put(SignParamInfo.OPACITY, params[5]);
				paramMap.put(SignParamInfo.USERID, params[6]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else if (currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){
			if(len == 8){
				paramMap.put(SignParamInfo.PDFINPUTSTREAM, params[0]);
				paramMap.put(SignParamInfo.KEYWORD, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET, params[2]);
				paramMap.put(SignParamInfo.FLAG, params[3]);
				paramMap.put(SignParamInfo.SEALTYPECODE, params[4]);
				paramMap.put(SignParamInfo.OPACITY, params[5]);
				paramMap.put(SignParamInfo.PDFPASSWORD, params[6]);
				paramMap.put(SignParamInfo.USERID, params[7]);
			}else{
				logger.info(PARAMERRORONE);
			}
		}else{
			logger.info(PARAMERRORTWO);
		}
		return this;
	}
	//预签章
	public String preSign(){
		SM3SignShell signShell = null;

		String fileData = "";
		// Possible results are "8" (empty keyword), "10" (page below 1), "35" (blank user id),
		// "34" (no seal image), "31" (temp PDF missing), "32" (no QR reply), "33" (blank hash) and
		// "36" (too few parameters). "99" covers an unknown method or any exception, any non-"0"
		// code from SM3SignShell is passed back unchanged, and on success the QR service's JSON is
		// returned.
		String result = "99";
		// Every add variant stores at least six entries, so more than four means add succeeded for
		// some method.
		if(paramMap.size()>4){
			
			try {
				//将filePath转化为临时路径
				genTempPath();
				//校验参数
				if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDONE) 
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){
					if(paramMap.get(SignParamInfo.KEYWORD)==null || paramMap.get(SignParamInfo.KEYWORD).toString().length()==0){
						logger.info("关键字不能为空");
						result = "8";
						return result;
					}
				}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONONE) 
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)){
					// Appending "" turns a missing page into "null", whose parse throws and ends
					// in "99". A page of 0 or less gives "10".
					if(Integer.parseInt(paramMap.get(SignParamInfo.PAGENUM)+"")<=0){
						logger.info("指定签章的页码必须大于0");
						result = "10";
						return result;
					}
				}else{
					logger.info(PARAMERRORTWO);
					return result;
				}
				// USERID is used as the certificate serial number for both the image lookup and
				// the QR request.
				String certno = StringUtil.toS(paramMap.get(SignParamInfo.USERID));
				
				if(!StringUtils.isNotBlank(certno)){
					logger.info("证书序列号不能为空");
					result = "35";
					return result;
				}
				
				//获取印模数据
				byte[] imageBytes = getImg(certno);
				// getImg already needs a reply longer than 30 characters. This check also rejects
				// decoded images of 30 bytes or fewer.
				if(imageBytes==null || imageBytes.length<=30){
					logger.info("获取印模信息错误");//无印模标志
					result = "34";
					return result;
				}
				
				//进行pdf签章  	
				signShell = new SM3SignShell();
				//判断密码
				if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)){
					//初始化pdf密码和路径
					result = signShell.init(paramMap.get(SignParamInfo.SUROCE_PATH).toString(),
							paramMap.get(SignParamInfo.TEMP_PATH).toString(),
							paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(),
							true);
				}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)
						||currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)){
					//初始化pdf输入输出流
					result = signShell.init((InputStream)paramMap.get(SignParamInfo.PDFINPUTSTREAM), 
							(OutputStream)paramMap.get(SignParamInfo.PDFOUTPUTSTREAM),
							true);
				}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR) 
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){
					//初始化pdf输入输出流和密码
					result = signShell.init((InputStream)paramMap.get(SignParamInfo.PDFINPUTSTREAM),
							(OutputStream)paramMap.get(SignParamInfo.PDFOUTPUTSTREAM),
							paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(),
							true);
				}else{
					//初始化pdf路径
					result = signShell.init(paramMap.get(SignParamInfo.SUROCE_PATH).toString(), 
							paramMap.get(SignParamInfo.TEMP_PATH).toString(),
							true);
				}
				// The TWO variants open by path with a password, the stream variants use the
				// output stream from genTempPath, and the remaining path variant opens by path
				// alone. Only "0" lets signing go on.
				if(!"0".equals(result)){
					return result;
				}
				//签章
				if(currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDONE) 
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)
						|| currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){
					//毫米转化为pt
					float _leftOffset = 72 * Integer.parseInt(paramMap.get(SignParamInfo.LEFTOFFSET).toString()) / 25.4f;
					// LEFTOFFSET must be whole millimetres: 10 mm gives 720 / 25.4 ≈ 28.35 pt,
					// truncated to 28. A value like "10.5" fails parseInt and ends in "99".
					signShell.setLeftOffset((int) _leftOffset);
					
					// A null opacity means the variant stored none, and 1 is used instead.
					result = signShell.addSeal(imageBytes, paramMap.get(SignParamInfo.KEYWORD).toString(), 
							Float.parseFloat(paramMap.get(SignParamInfo.OPACITY)==null?"1":paramMap.get(SignParamInfo.OPACITY).toString()));
						
				}else if(currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONONE) 
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)
					|| currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)){
					//转化为pt
					float xPosition = 72 * Float.parseFloat(paramMap.get(SignParamInfo.XPOSITION).toString()) /25.4f;
					float yPosition = 72 * Float.parseFloat(paramMap.get(SignParamInfo.YPOSITION).toString()) /25.4f;
					
					// Coordinates may be fractional millimetres and arrive here in points, for
					// example 25.4 mm becomes 72 pt.
					result = signShell.addSeal(imageBytes, xPosition, 
							yPosition, 
							Integer.parseInt(paramMap.get(SignParamInfo.PAGENUM).toString()), 
							Float.parseFloat(paramMap.get(SignParamInfo.OPACITY)==null?"1":paramMap.get(SignParamInfo.OPACITY).toString())
							);	
				}else{
					logger.info(PARAMERRORTWO);
					return "99";
				}
				// The seal placement must also return "0" before the hash is computed.
				if(!"0".equals(result)){
					return result;
				}
				
				
				// HASHSM3 holds the hash in Base64, which is decoded further down. SIGNPOS is the
				// signature field name that starts the file data.
				Map<String, String> map = signShell.signAndGetPdfHash();
				String sm3Hash = map.get("HASHSM3");
				String sm3SignPos = map.get("SIGNPOS");
				
				if(null != signShell){
    				signShell.close();
    			}
				
				// 设置签名域名，签名数据
				if(StringUtils.isNotBlank(sm3Hash) && StringUtils.isNotBlank(certno)) {
					File file = new File(paramMap.get(SignParamInfo.TEMP_PATH).toString());
					if(file.exists()){
						// fileData carries the temp PDF's path, not its content: SIGNPOS, "=",
						// then the hex of the path's UTF-8 bytes, for example "/a" yields the hex
						// of 0x2F 0x61. sealSign later hands this string to mergeSignPre.
						fileData = sm3SignPos + "=" + CommonUtil.bytesToHexString(paramMap.get(SignParamInfo.TEMP_PATH).toString().getBytes("utf-8"));
					}else{
						logger.info("合成的临时pdf不存在");
						result = "31";
						return result;
					}
					
					// 获取二维码信息
					String rawHash = CommonUtil.byteToHex(CommonUtil.base64DecodeByte(sm3Hash.getBytes()));// 传入二维码信息要解码一次
					// A blank reply, including the null that getQRCodeData returns on an
					// exception, leads to "32".
					String objects = getQRCodeData(rawHash,certno);
					if(StringUtils.isNotBlank(objects)){
						// The service's JSON becomes the result with filedata attached. Only code
						// "0" gets its message replaced, and other codes keep the service's own
						// message.
						ResultInfo resultInfo = JSON.parseObject(objects, ResultInfo.class);
						String code = resultInfo.getCode();
						resultInfo.setFiledata(fileData);
						if (code.equals("0")) {
							resultInfo.setCode(code);// 成功
							resultInfo.setMessage("成功");
						}
						return JSON.toJSONString(resultInfo);
					}else{
						logger.info("调用服务返回值错误");
						result = "32";
					}
				}else {
					// certno was already checked non-blank, so only a blank hash reaches this
					// branch.
					logger.info("传入的必填参数不能为空_sm3Hash_" + sm3Hash + ";certno_" + certno);
					result = "33";
				}
				
			} catch (Exception e) {
				// Any exception gives "99".
				e.printStackTrace();
				result = "99";
			}finally{
				// The finally also runs for every early return inside the try, so a temp stream
				// opened by genTempPath is closed on each path past the size check.
				close();
			}
		}else{
			logger.info("传入的参数内容缺失");
			result = "36";
		}
		return result;
	}
	//生成临时文件路径，对于inputstream的情况，打开临时文件的输出流
	private void genTempPath(){
		// A non-blank source path takes precedence over a stream, and the temp path is then
		// derived from it by FileUtil.
		String sourcePath = StringUtil.toS(paramMap.get(SignParamInfo.SUROCE_PATH));
		if(StringUtils.isNotBlank(sourcePath)){
			String temp_path = FileUtil.genTempFilePath(sourcePath);
			paramMap.put(SignParamInfo.TEMP_PATH, temp_path);
		}else{
			Object  inputObj = paramMap.get(SignParamInfo.PDFINPUTSTREAM);
			if(inputObj!=null){
				try {
					// 每次签章在临时文件目录下使用各自的文件
					String tempPath = File.createTempFile("pdfsign_tmp", ".pdf", new File(ServerUtil.pdfTempPath).getAbsoluteFile().getParentFile()).getPath();
					// Kept in a field so close can release it after preSign, and placed in the map
					// because SM3SignShell.init receives it as the output. TEMP_PATH lets preSign
					// check the file and encode its path.
					fileOutputTempStream = new FileOutputStream(new File(tempPath));
					paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, fileOutputTempStream);
					paramMap.put(SignParamInfo.TEMP_PATH, tempPath);
				} catch (IOException e) {
					// On failure neither key is stored and only the stack trace is printed.
					e.printStackTrace();
				}
			}else{
				// With neither a path nor a stream, nothing is stored.
				logger.info("filepath或者filestream参数错误");
			}
		}
	}
	/**
	 * 签章
	 * @param signByPosition	预签章返回的数据
	 * @param pdfSignedPath		签章后保存到本地路径
	 * @param flag				是否从服务器获取签名数据
	 * @return 结果码
	 */
	public static String sign(String signByPosition, String pdfSignedPath, boolean flag){
		String code = "-1";
		if(StringUtils.isNotBlank(signByPosition)){
			// Expects the JSON returned by preSign, whose filedata and key drive the merge. Blank
			// input gives "2", and a result without filedata gives "3".
			ResultInfo resultInfo = JSON.parseObject(signByPosition, ResultInfo.class);
			if(resultInfo!=null && resultInfo.getFiledata()!=null){
				String filedata = resultInfo.getFiledata();
				String key = resultInfo.getKey();
				//签章
				code = sealSign(filedata, pdfSignedPath, key, flag);
			}else{
				code = "3";
				logger.info("解析传入数据失败");
			}
		}else{
			code = "2";
			logger.info("传入的数据不能为空");
		}
		return code;
	}
	/**
	 * 签章
	 * @param key				身份key值
	 * @param filePos			文件签名域名和数据
	 * @param pdfSignedPath		签章后保存到本地路径
	 * @param flag				是否从服务器获取签名数据
	 * @return 结果码
	 */
	public static String sign(String key, String filePos, String pdfSignedPath, boolean flag){
		String code = "-1";
		// Both values are required even when flag is false, though the key is then not used.
		if(StringUtils.isNotBlank(key) && StringUtils.isNotBlank(filePos)){
			//签章
			code = sealSign(filePos, pdfSignedPath, key, flag);
		}else{
			code = "2";
			logger.info("传入的数据不能为空");
		}
		return code;
	}
	
	
	private static String sealSign(String filedata, String pdfSignedPath, String key,boolean flag) {
		String code = "-1";
		// This default signature data is used when flag is false. With flag true it is replaced by
		// data fetched for the key.
		String signdata = com.gardaza.pdf.mobile.sign.util.InitDataUtil.mobiledata;
		if(flag){
			signdata = getSigndata(key);
		}
		if(signdata!=null){
			//进行签章合并
			boolean mergeSignPre = new SM3SignShell().mergeSignPre(filedata, pdfSignedPath, CommonUtil.hexStringToBytes(signdata));
			code = mergeSignPre?"0":"-1";
		}else{
			code = "1";
			logger.info("获取不到签名数据");
		}
		return code;
	}
	private static String getSigndata(String key){
		// A blank key returns null, which sealSign turns into "1".
		if(!StringUtils.isBlank(key)){}else{logger.info("key不能为空");return null;}
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("mobileKey", key);
		// 从服务获取签名数据
		String content = ServerUtil.httpPostGetSigndataBykeyMobile(paramMap);
		// Replies of 100 characters or fewer count as error text and are logged. A null or blank
		// reply is logged with the service URL.
		if(content!=null && content.length()>100){
			return content;
		}else{
			logger.info(StringUtils.isNotBlank(content)? "无法获取签名数据，错误信息_" + content:"连接服务失败_" + ServerUtil.getSealImgMobileKeyServletUrl);
			return null;
		}
	}
	
	/**
	 * Builds request parameters with the local IP and MAC, the credentials, seal type and mobile
	 * key. validateCode starts as "009", and authValidate overwrites it with "002" before
	 * retrying.
	 */
	private Map constitueParamMap(String username, String pwd, String sealTypeCode, String mobileKey){
		Map map = new HashMap();
		String ip = IpUtil.getLocalIP();
		String mac = IpUtil.getMac();
		map.put("ip", ip);
		map.put("mac", mac);
		map.put("username", username);
		map.put("pwd", pwd);
		map.put("sealTypeCode", sealTypeCode);
		map.put(SignParamInfo.MOBILEKEY, mobileKey);
		map.put("validateCode", "009");
		return map;
	}

	/**
	 * 获取印模信息
	 * @param paramMap
	 * @return
	 */
	public String getSealImgData(Map paramMap){
		// "005" starts the local check and a retry. An empty or null reply becomes "2", and any
		// other reply is returned unchanged.
		String content = ServerUtil.httpPostGetSealImg(paramMap);
		if(content!=null && !content.equals("") ){
			if(content.equals("005")){
				return authValidate(paramMap, content, false);
			}
		}else{
			logger.info("无法获取印模信息");
			content = "2";
		}
		return content;
	}
	
	/**
	 * 获取印模信息，以及“签名数据”P7
	 * @param paramMap
	 * @return
	 */
	public String getSealImgMobileData(Map paramMap){
		String content = "-1";
		try{
			content = ServerUtil.httpPostGetSealImgMobile(paramMap);
			// After "005" the local check and retry run. "013" (check failed) or "2" (no reply) is
			// returned at once, and any other retry reply goes through the parsing below.
			if("005".equals(content)){
				// 本地校验通过后手机端重取的数据同样截取
				content = authValidate(paramMap, content, true);
				if("013".equals(content) || "2".equals(content)){
					return content;
				}
			}
			if(content!=null && !content.equals("") ){
				if(!content.equals("005")){
					// A usable reply contains both "=" and "_". It is split on "_", the first
					// piece is returned and the second is stored under SIGNDATA in the caller's
					// map. For example "A=B_C" returns "A=B" and stores "C", and pieces after a
					// second underscore are dropped.
					if(content.contains("=") && content.contains("_")){
						String result[] = content.split("_");
						content = result[0];
						paramMap.put(SignParamInfo.SIGNDATA, result[1]);
					}else{
						logger.info("返回信息格式错误");
						content = "-1";
					}
				}else{
					// A reply that is still "005" after the retry leads to one more check and
					// retry, whose result is returned as is.
					return authValidate(paramMap, content, true);
				}
			}else{
				logger.info("无法获取印模信息");
				content = "2";
			}
		}catch(Exception e){
			// content keeps its last value, so the result is "-1" if the first request threw.
			logger.info("接口获取数据异常");
			e.printStackTrace();
		}
		return content;
	}
	
	private String authValidate(Map paramMap, String content, boolean mobile){
		// Both the IP and the MAC check must pass, otherwise the result is "013". On success
		// validateCode is set to "002" in the caller's map, so it stays changed there, and the
		// request is resent.
		if(AuthValidater.validateIp()){
			if(AuthValidater.validateMac()){
				logger.info("客户端校验通过---");
				paramMap.put("validateCode", "002");
				// The retry goes to the service of the first request; no reply gives "2".
				String imgData = mobile ? ServerUtil.httpPostGetSealImgMobile(paramMap) : ServerUtil.httpPostGetSealImg(paramMap);
				content = imgData == null ? "2" : new String(imgData.getBytes());
			}else{
				logger.info("本地校验不通过");
				content = "013";
			}
		}else{
			logger.info("本地校验不通过");
			content = "013";
		}
		return content;
	}
	
	private static byte[] getImg(String certno) {
		String content = "";
		if(!StringUtils.isBlank(certno)){}else{logger.info("证书序列号不能为空");return null;}
		// 获取印模信息 
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("userId", certno);
		content = ServerUtil.httpPostGetSealImgMobileH5(paramMap);
		// The reply must be longer than 30 characters, and the image is the Base64 after the first
		// "=". With no "=", indexOf gives -1, so the whole reply is decoded.
		if(content!=null && content.length()>30){
			int idx = content.indexOf("=");
			byte[] imgByte = Base64Encode.decode(content.substring(idx + 1));
			return imgByte;
		}else{
			logger.info(StringUtils.isNotBlank(content)? "无法获取印模数据，错误信息_" + content:"连接服务失败_" + ServerUtil.getSealImgMobileH5ServletUrl);
		}
		return null;
	}
	public static String getQRCodeData(String hashData,String barcodeUserid) {
		try {
			// The user id and hex hash are serialised to JSON, Base64-encoded as UTF-8, then
			// URL-encoded and posted to the QR service. Any exception gives null.
			BarcodeInfo barcodeInfo = new BarcodeInfo(barcodeUserid, hashData);
			
			String jsonString = JSON.toJSONString(barcodeInfo);
			System.out.println(jsonString);
			String descJsonStr = URLEncoder.encode(CommonUtil.base64EncodeString(jsonString,"utf-8"),"utf-8");
			
			return ServerUtil.httpPostQRCodeData(descJsonStr, ServerUtil.getQrcodeGenMobileServletUrl());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void close(){
		// Only set when genTempPath opened a temp file for stream input, so path-based runs have
		// nothing to close here.
		if(fileOutputTempStream!=null){
			try {
				fileOutputTempStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
