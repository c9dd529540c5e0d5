/*
 * Stamps a seal image onto a PDF and prepares it for a separate signature step, then merges that
 * signature in later. The caller calls init to pick a method and add to fill paramMap with that
 * method's values. preSign then makes a temp output, fetches the seal image by user id, and places
 * it by keyword or by page coordinates through SM3SignShell. It hashes the result and asks a
 * QR-code service for data, returning JSON that carries the temp file's location. The static sign
 * overloads take that location and signature data and call mergeSignPre; the other helpers request
 * seal data and retry after local IP and MAC checks.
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

public class SealSignFactoryMobileH5New {

	private static Logger logger = Logger.getLogger(SealSignFactoryMobileH5New.class);
	/**
	 * Logged when add gets the wrong number of values for the current method.
	 */
	private static String PARAMERRORONE = "传入参数错误";
	/**
	 * Logged when currentMethod matches none of the known method constants.
	 */
	private static String PARAMERRORTWO = "无法识别签章方法";

	/**
	 * Set by init; add and preSign both branch on it with equals, so init must be called before
	 * either.
	 */
	private String currentMethod = "";
	/**
	 * Filled by add and, during preSign, by genTempPath with TEMP_PATH and PDFOUTPUTSTREAM.
	 * Nothing clears it, so a second add on the same instance overwrites matching keys and keeps
	 * the rest.
	 */
	private Map<String,Object> paramMap = new HashMap<String, Object>();
	/**
	 * Opened by genTempPath only for the stream methods; close() releases it.
	 */
	private FileOutputStream fileOutputTempStream = null;

	public SealSignFactoryMobileH5New() {
		super();
	}

	/**
	 * 初始化，并设置当前签章方法
	 * @param signMethod
	 * @return
	 */
	public SealSignFactoryMobileH5New init(String signMethod) {
		// Returns this so that init, add and preSign can be chained on one instance.
		this.currentMethod = signMethod;
		return this;
	}
	
	/**
	 * 根据传入的签章方法添加相应的参数
	 * @param params
	 * @return
	 */
	public SealSignFactoryMobileH5New add(Object... params) {
		
		// Each method accepts exactly one count of values in a fixed order. A wrong count only
		// logs, and nothing is stored. preSign then sees an empty map and returns "36".
		int len = params.length;

		// File-path keyword variant takes 7 values: source path, keyword, left offset, flag, seal
		// type code, opacity, user id.
		if (this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDONE)) {
			if(len == 7) {
				paramMap.put(SignParamInfo.SUROCE_PATH		, params[0]);
				paramMap.put(SignParamInfo.KEYWORD			, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET		, params[2]);
				paramMap.put(SignParamInfo.FLAG				, params[3]);
				paramMap.put(SignParamInfo.SEALTYPECODE		, params[4]);
				paramMap.put(SignParamInfo.OPACITY			, params[5]);
				paramMap.put(SignParamInfo.USERID			, params[6]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONONE)) {
			// File-path position variant takes 8 values: the page is set by x, y and page number
			// instead of a keyword and offset.
			if(len == 8) {
				paramMap.put(SignParamInfo.SUROCE_PATH		, params[0]);
				paramMap.put(SignParamInfo.XPOSITION		, params[1]);
				paramMap.put(SignParamInfo.YPOSITION		, params[2]);
				paramMap.put(SignParamInfo.PAGENUM			, params[3]);
				paramMap.put(SignParamInfo.FLAG				, params[4]);
				paramMap.put(SignParamInfo.SEALTYPECODE		, params[5]);
				paramMap.put(SignParamInfo.OPACITY			, params[6]);
				paramMap.put(SignParamInfo.USERID			, params[7]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)) {
			// Same as the first keyword variant plus a PDF password before the user id, so 8
			// values.
			if(len == 8) {
				paramMap.put(SignParamInfo.SUROCE_PATH		, params[0]);
				paramMap.put(SignParamInfo.KEYWORD			, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET		, params[2]);
				paramMap.put(SignParamInfo.FLAG				, params[3]);
				paramMap.put(SignParamInfo.SEALTYPECODE		, params[4]);
				paramMap.put(SignParamInfo.OPACITY			, params[5]);
				paramMap.put(SignParamInfo.PDFPASSWORD		, params[6]);
				paramMap.put(SignParamInfo.USERID			, params[7]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)) {
			// Same as the first position variant plus a PDF password before the user id, so 9
			// values.
			if(len == 9) {
				paramMap.put(SignParamInfo.SUROCE_PATH		, params[0]);
				paramMap.put(SignParamInfo.XPOSITION		, params[1]);
				paramMap.put(SignParamInfo.YPOSITION		, params[2]);
				paramMap.put(SignParamInfo.PAGENUM			, params[3]);
				paramMap.put(SignParamInfo.FLAG				, params[4]);
				paramMap.put(SignParamInfo.SEALTYPECODE		, params[5]);
				paramMap.put(SignParamInfo.OPACITY			, params[6]);
				paramMap.put(SignParamInfo.PDFPASSWORD		, params[7]);
				paramMap.put(SignParamInfo.USERID			, params[8]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)) {
			// Stream variants from here on read an InputStream instead of SUROCE_PATH. This one
			// has no seal type code or opacity, so preSign uses opacity 1.
			if(len == 6) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM	, params[0]);
				paramMap.put(SignParamInfo.XPOSITION		, params[1]);
				paramMap.put(SignParamInfo.YPOSITION		, params[2]);
				paramMap.put(SignParamInfo.PAGENUM			, params[3]);
				paramMap.put(SignParamInfo.FLAG				, params[4]);
				paramMap.put(SignParamInfo.USERID			, params[5]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)) {
			// Stream position variant with a password, 7 values.
			if(len == 7) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM	, params[0]);
				paramMap.put(SignParamInfo.XPOSITION		, params[1]);
				paramMap.put(SignParamInfo.YPOSITION		, params[2]);
				paramMap.put(SignParamInfo.PAGENUM			, params[3]);
				paramMap.put(SignParamInfo.FLAG				, params[4]);
				paramMap.put(SignParamInfo.PDFPASSWORD		, params[5]);
				paramMap.put(SignParamInfo.USERID			, params[6]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)) {
			// Stream keyword variant without seal type code, 6 values.
			if(len == 6) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM	, params[0]);
				paramMap.put(SignParamInfo.KEYWORD			, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET		, params[2]);
				paramMap.put(SignParamInfo.FLAG				, params[3]);
				paramMap.put(SignParamInfo.OPACITY			, params[4]);
				paramMap.put(SignParamInfo.USERID			, params[5]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)) {
			// Stream keyword variant with a password but no opacity, 6 values.
			if(len == 6) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM	, params[0]);
				paramMap.put(SignParamInfo.KEYWORD			, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET		, params[2]);
				paramMap.put(SignParamInfo.FLAG				, params[3]);
				paramMap.put(SignParamInfo.PDFPASSWORD		, params[4]);
				paramMap.put(SignParamInfo.USERID			, params[5]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)) {
			// Stream keyword variant with seal type code and opacity, 7 values.
			if(len == 7) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM	, params[0]);
				paramMap.put(SignParamInfo.KEYWORD			, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET		, params[2]);
				paramMap.put(SignParamInfo.FLAG				, params[3]);
				paramMap.put(SignParamInfo.SEALTYPECODE		, params[4]);
				paramMap.put(SignParamInfo.OPACITY			, params[5]);
				paramMap.put(SignParamInfo.USERID			, params[6]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)) {
			// Stream keyword variant with seal type code, opacity and password, 8 values.
			if(len == 8) {
				paramMap.put(SignParamInfo.PDFINPUTSTREAM	, params[0]);
				paramMap.put(SignParamInfo.KEYWORD			, params[1]);
				paramMap.put(SignParamInfo.LEFTOFFSET		, params[2]);
				paramMap.put(SignParamInfo.FLAG				, params[3]);
				paramMap.put(SignParamInfo.SEALTYPECODE		, params[4]);
				paramMap.put(SignParamInfo.OPACITY			, params[5]);
				paramMap.put(SignParamInfo.PDFPASSWORD		, params[6]);
				paramMap.put(SignParamInfo.USERID			, params[7]);
			}else {
				logger.info(PARAMERRORONE);
			}
		}else {
			// An unknown method stores nothing, so preSign later returns "36".
			logger.info(PARAMERRORTWO);
		}
		
		return this;
	}
	
	/**
	 * 根据传入的参数内容获取相应数据并完成整个签章
	 * @return
	 */
	public String preSign() {

		SM3SignShell signShell = null;
		String filePos = ""; //格式为：签名位置=临时文件路径的十六进制编码
		String sm3Hash = "";
		String sm3SignPos = "";
		// "99" is the generic failure code. It is returned for unknown methods and for any
		// exception.
		String result = "99";

		// Every branch of add stores at least 6 entries, so this guard catches an add that stored
		// nothing.
		if(paramMap.size() > 4){

			try{
				// Runs before the method checks so that TEMP_PATH, and for the stream methods
				// PDFOUTPUTSTREAM, exist before signShell.init reads them. The stream variant
				// opens a file of its own in the folder of ServerUtil.pdfTempPath, which
				// finally/close() releases.
				genTempPath(); //生成中间文件
				
				// This check runs after genTempPath, but a return inside the try still reaches
				// finally, so the temp stream is closed.
				if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDONE) || 
						this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)|| 
						this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE) ||
						this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR) ||
						this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE) ||
						this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){
					
					// A null or empty keyword gives "8" before any service is called.
					if(paramMap.get(SignParamInfo.KEYWORD) == null || paramMap.get(SignParamInfo.KEYWORD).toString().length() == 0) {
						logger.info("关键字不能为空");
						result = "8";
						return result;
					}
					
				}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONONE) || 
						this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)|| 
						this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE) ||
						this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)){

					// A non-numeric page throws NumberFormatException, which the catch turns into
					// "99". A page of 0 or less gives "10".
					int pageNum = Integer.parseInt(paramMap.get(SignParamInfo.PAGENUM) + "");
					
					if(pageNum <= 0) {
						logger.info("指定签章的页码必须大于0");
						result = "10";
						return result;
					}
					
				}else {
					logger.info(PARAMERRORTWO);
					return result;
				}
				
				// The USERID value is used as the certificate number both for the seal image
				// lookup and for the QR-code request.
				String certno = StringUtil.toS(paramMap.get(SignParamInfo.USERID));

				if(StringUtils.isNotBlank(certno)){

					//获取印模数据
					byte[] imageBytes = getImg(certno);
	
					// A missing image, or one of 30 bytes or fewer, is treated as a failed lookup
					// and gives "34".
					if(imageBytes != null && imageBytes.length > 30) {
	
						signShell = new SM3SignShell();
						
						// The init overload is chosen by input kind and password: file path with
						// password, stream without, stream with, and file path without as the last
						// branch.
						if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO) || 
								this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)) {
							
							// The password bytes come from String.getBytes(), so they use the
							// platform default charset.
							result = signShell.init(paramMap.get(SignParamInfo.SUROCE_PATH).toString(), 
									paramMap.get(SignParamInfo.TEMP_PATH).toString(), 
									paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(), true);
							
						}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE) ||
								 this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE) ||
								 this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)) {
							
							// Writes to the FileOutputStream that genTempPath put under
							// PDFOUTPUTSTREAM.
							result = signShell.init((InputStream)paramMap.get(SignParamInfo.PDFINPUTSTREAM), 
									(OutputStream)paramMap.get(SignParamInfo.PDFOUTPUTSTREAM), true);
							
						}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR) ||
								 this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR) ||
								 this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)) {

							result = signShell.init((InputStream)paramMap.get(SignParamInfo.PDFINPUTSTREAM), 
									(OutputStream)paramMap.get(SignParamInfo.PDFOUTPUTSTREAM),
									paramMap.get(SignParamInfo.PDFPASSWORD).toString().getBytes(), true);
							
						}else {	

							result = signShell.init(paramMap.get(SignParamInfo.SUROCE_PATH).toString() , 
													paramMap.get(SignParamInfo.TEMP_PATH).toString(),
													true);//签名前
						}
						
						// Any init result other than "0" is passed back to the caller unchanged.
						if (!"0".equals(result)) {
							//签章失败
							return result;
						}

						if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDONE) || 
								this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTWO)|| 
								this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDTHREE) ||
								this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFOUR) ||
								this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDFIVE) ||
								this.currentMethod.equals(SignMethodInfoMobile.SIGNBYKEYWORDSIX)){

							// The offset must be a whole number of millimetres, because
							// Integer.parseInt rejects "10.5" and that ends as "99". 10 mm becomes
							// 72*10/25.4 = 28.35 points, which the int cast truncates to 28.
							float _leftOffset = Integer.parseInt(paramMap.get(SignParamInfo.LEFTOFFSET) + "");
							_leftOffset = (72 * _leftOffset / (float) 25.4);
							signShell.setLeftOffset((int) _leftOffset);
							//毫米转换为点
							result = signShell.addSeal(imageBytes, 
									paramMap.get(SignParamInfo.KEYWORD).toString(),
									Float.parseFloat(paramMap.get(SignParamInfo.OPACITY) == null? "1":paramMap.get(SignParamInfo.OPACITY).toString()));

						}else if(this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONONE) || 
								this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTWO)|| 
								this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONTHREE) ||
								this.currentMethod.equals(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)){

							//毫米转换为点
							 float xPosition =72*Float.parseFloat(paramMap.get(SignParamInfo.XPOSITION)+"")/(float)25.4;
							 // Coordinates may be fractional millimetres and stay as floats. For
							 // example 50 mm becomes 141.73 points. A missing OPACITY defaults to
							 // 1.
							 float yPosition =72*Float.parseFloat(paramMap.get(SignParamInfo.YPOSITION)+"")/(float)25.4;
							result = signShell.addSeal(imageBytes,
									xPosition,
									yPosition,
									Integer.parseInt(paramMap.get(SignParamInfo.PAGENUM)+""),
									Float.parseFloat(paramMap.get(SignParamInfo.OPACITY) == null? "1":paramMap.get(SignParamInfo.OPACITY).toString()));

						}else {
							
							logger.info(PARAMERRORTWO);
							return "99";
							
						}
						 
						// A failed addSeal returns its own code before any hashing.
						if (!"0".equals(result)) {
							//签章失败
							return result;
						}

						// The returned map supplies the SM3 hash under HASHSM3 and the signature
						// position under SIGNPOS.
						Map<String, String> map = signShell.signAndGetPdfHash();//签名后
						
						sm3Hash = map.get("HASHSM3");
						sm3SignPos = map.get("SIGNPOS");

						// The shell is closed here, after hashing and before the temp file is
						// checked.
						if(signShell != null) {
							signShell.close();
						}

						if(StringUtils.isNotBlank(sm3Hash) && StringUtils.isNotBlank(certno)){
							
							File file = new File(paramMap.get(SignParamInfo.TEMP_PATH).toString());

							if(file.exists()){
								// filedata has the form SIGNPOS=hex of the temp path's UTF-8
								// bytes. For example, the path a.pdf becomes 612e706466. sign and
								// sealSign later pass this string to mergeSignPre.
								filePos = sm3SignPos + "=" + CommonUtil.bytesToHexString(paramMap.get(SignParamInfo.TEMP_PATH).toString().getBytes("utf-8"));
							}else {
								//合成的签章pdf不存在
								logger.info("合成的临时pdf不存在");
								result = "31";
								return result;
							}
							
							// HASHSM3 is Base64 text. It is decoded and re-encoded as hex, and
							// that hex is sent to the QR service and used as a fallback hash.
							byte[] base64DecodeByte = CommonUtil.base64DecodeByte(sm3Hash.getBytes());
							String byteToHex = CommonUtil.byteToHex(base64DecodeByte);
							
							// getQRCodeData returns null on any exception, which leads to "32".
							String code = getQRCodeData(byteToHex, certno);

							if(StringUtils.isNotBlank(code)){

								// The service reply is reshaped before it is returned. filedata is
								// always set, the image data is removed, and a blank hash is
								// filled with the local hex hash. If the reply has no code,
								// resultCode.equals throws and the catch returns "99".
								ResultInfo parseObject = com.alibaba.fastjson.JSON.parseObject(code, ResultInfo.class);				
								String resultCode  =  parseObject.getCode();

								parseObject.setFiledata(filePos);
								
								if(resultCode.equals("0")){
									parseObject.setCode(resultCode);
									parseObject.setMessage("成功");
								}
								
								if(StringUtils.isNotBlank(parseObject.getImgdata())) {
									parseObject.setImgdata(null);
								}
								
								if(StringUtils.isBlank(parseObject.getHash())){
									parseObject.setHash(byteToHex);
								}
								
								// This JSON is the input that the first static sign overload
								// expects.
								return com.alibaba.fastjson.JSON.toJSONString(parseObject);
							}else {
								logger.info("调用服务返回值错误");
								result = "32";
							}
						}else {
							logger.info("传入的必填参数不能为空" + "_sm3Hash_" + sm3Hash + ";certno_" + certno);
							result = "33";
						}
					}else {
						logger.info("获取印模信息错误");
						result = "34";
					}

				}else {
					logger.info("证书序列号不能为空");
					result = "35";
				}

			}catch(Exception e){
				// Any exception gives "99".
				e.printStackTrace();
				result = "99";
			} finally {
				close();
			}
		}else {
			logger.info("传入的参数内容缺失");
			result = "36";
		}

		// Reached with a numeric code: 36 for too few params, 35 for a blank user id, 34 for a bad
		// image, 33 for an empty hash, 32 for no QR data, or 99.
		return result;
	}
	
	/**
	 * 生成签章临时文件
	 */
	private void genTempPath() {
		
		// A source path gets a derived temp file path. Otherwise an input stream gets a new temp
		// file with its own output stream. With neither, nothing is stored, and later reads of
		// TEMP_PATH throw, which ends as "99".
		String sourcePath = StringUtil.toS(paramMap.get(SignParamInfo.SUROCE_PATH));
		if(StringUtils.isNotBlank(sourcePath)) {
			String temp_path = FileUtil.genTempFilePath(sourcePath);	
			paramMap.put(SignParamInfo.TEMP_PATH, temp_path);
		}else {
			Object inputObj = paramMap.get(SignParamInfo.PDFINPUTSTREAM);
			if(inputObj != null) { //如果是原IO签章，则生成临时OutputStream
				try {
					// Every signing writes to a file of its own in the configured folder.
					String tempPath = File.createTempFile("pdfsign_tmp", ".pdf", new File(ServerUtil.pdfTempPath).getAbsoluteFile().getParentFile()).getPath();
					this.fileOutputTempStream = new FileOutputStream(new File(tempPath));
					paramMap.put(SignParamInfo.PDFOUTPUTSTREAM, fileOutputTempStream);
					paramMap.put(SignParamInfo.TEMP_PATH, tempPath);
				} catch (IOException e) {
					// If file creation fails, PDFOUTPUTSTREAM stays unset and the stream init
					// receives null.
					e.printStackTrace();
				}
			}else {
				logger.info("filepath或者filestream参数错误");
			}
		}	
	}
	
	/**
	 * Takes the JSON returned by preSign and reads filedata and key from it. Blank input gives
	 * "2". Unparsable JSON, or JSON without hash or filedata, gives "3". Otherwise the code from
	 * sealSign is returned.
	 */
	public static String sign(String signByPosition, String pdfSignedPath, boolean isHT) {
		
		String code = "-1"; //1 表示get失败  //2 表示参数传入为空  //3 表示jsonpaser失败  -1未知失败 0 成功
		
		if(StringUtils.isNotBlank(signByPosition)) {
			
			ResultInfo parseObject = com.alibaba.fastjson.JSON.parseObject(signByPosition, ResultInfo.class);
			
			if(parseObject != null && parseObject.getHash() != null && parseObject.getFiledata() != null) {
				
				String filedata = parseObject.getFiledata();
				String key = parseObject.getKey();
				
				code = sealSign(filedata, pdfSignedPath, key, isHT);
				
			}else {
				code = "3";
				logger.info("解析传入数据失败");
			}
		}else {
			code = "2";
			logger.info("传入的数据不能为空");
		}
		
		return code;
	}

	/**
	 * Overload for callers that already hold the key and filedata separately. Both must be
	 * non-blank, or the result is "2".
	 */
	public static String sign(String key, String filePos, String pdfSignedPath, boolean isHT) {
		String code = "-1"; // 1 表示get失败 2 表示参数传入为空 0 成功
		if(StringUtils.isNotBlank(key) && StringUtils.isNotBlank(filePos)) {
			code = sealSign(filePos, pdfSignedPath, key, isHT);
		}else {
			code = "2";
			logger.info("传入的数据不能为空");
		}
		return code;
	}

	/**
	 * When isHT is false, the fixed InitDataUtil.mobiledata is used and the key is ignored. When
	 * it is true, the signature data is fetched by key. The data is hex text that is turned into
	 * bytes for mergeSignPre.
	 */
	private static String sealSign(String filedata, String pdfSignedPath, String key, boolean isHT){

		String code = "-1"; //1 表示 get key 失败  -1未知原因失败 0 成功
		String signdata = com.gardaza.pdf.mobile.sign.util.InitDataUtil.mobiledata;		
		if(isHT){
			signdata = getSigndata(key); //根据key从服务获取签名数据
		}
		
		if(signdata != null) {

			SM3SignShell signShell = new SM3SignShell();
	        
	        // mergeSignPre returning true is the only path to "0".
	        boolean mergeSignPre = signShell.mergeSignPre(filedata, pdfSignedPath, CommonUtil.hexStringToBytes(signdata));

	        if(mergeSignPre){
				code = "0";
			}else {
				code = "-1";
			}
		
		}else {
			code = "1";
			logger.info("获取不到签名数据");
		}
		
		return code;
	}

	/**
	 * Returns null for a blank key or a short reply. Only replies longer than 100 characters are
	 * accepted as signature data, and shorter non-blank ones are logged as error text.
	 */
	private static String getSigndata(String key) {

		if(StringUtils.isBlank(key)) {
			logger.info("key不能为空");
			return null;
		}

		Map<String, String> getParam = new HashMap<String, String>();
		getParam.put("mobileKey",key);

		String httpPostGetSigndataByKeyMobile = ServerUtil.httpPostGetSigndataBykeyMobile(getParam);

		if(httpPostGetSigndataByKeyMobile != null && httpPostGetSigndataByKeyMobile.length() > 100) {
			return httpPostGetSigndataByKeyMobile;
		}else {
			logger.info(StringUtils.isNotBlank(httpPostGetSigndataByKeyMobile) ? "无法获取签名数据，错误信息_" + httpPostGetSigndataByKeyMobile 
					: "连接服务失败" + "_" + ServerUtil.getSealImgMobileKeyServletUrl);
			return null;
		}
	}
	
	/**
	 * Builds the request fields for a seal lookup. The local IP and MAC go with the credentials,
	 * and validateCode starts at "009".
	 */
	private Map constitueParamMap(String username, String pwd, String sealTypeCode, String mobileKey) {
		
    	Map<String,String> params = new HashMap<String, String>();
        
    	String ip = IpUtil.getLocalIP();
    	String mac = IpUtil.getMac();
        
		params.put("ip" , ip);
        params.put("mac" , mac);
        params.put("username" , username);
        params.put("pwd" , pwd);
        params.put("sealTypeCode" , sealTypeCode);
        params.put(SignParamInfo.MOBILEKEY,mobileKey);
        params.put("validateCode" , "009");

		return params;
	}

    /**
     * A reply of "005" is retried through authValidate. A null or empty reply becomes "2". Any
     * other reply is returned as is.
     */
    public String getSealImgData(Map params) {
    	
        String content = ServerUtil.httpPostGetSealImg(params);

		if(content != null && !content.equals("")){
			
			if(content.equals("005")){
				return authValidate(params, content, false);
			}
				
		}else{
			content = "2";
			logger.info("无法获取印模信息");
		}

		return content;
	}

    /**
     * The first "005" reply goes through authValidate. Its result then passes through the same
     * checks, so a second "005" is retried once more. On an exception, the content last assigned
     * is returned, which is "-1" if the first request threw.
     */
    public String getSealImgMobileData(Map params) {

		String content = "-1";
		try {
			
			content = ServerUtil.httpPostGetSealImgMobile(params);
			if("005".equals(content)) {
				// 本地校验通过后手机端重取的数据同样截取
				content = authValidate(params, content, true);
				// "013" means the local check failed and "2" means the retry got no reply; both
				// are final.
				if("013".equals(content) || "2".equals(content)) {
					return content;
				}
			}

			if(content != null && !content.equals("")) {
				if(content.equals("005")) {
					return authValidate(params, content, true);
				}else {
					// A reply must contain both "=" and "_". Anything else becomes "-1".
					if(content.contains("=") && content.contains("_")) {
						// Only the first two parts are used. For example, "a=b_c_d" returns "a=b"
						// and stores "c" as SIGNDATA in the caller's params map.
						String[] split = content.split("_");
						content = split[0];
						params.put(SignParamInfo.SIGNDATA, split[1]);
					}else{
						logger.info("返回信息格式错误");
						content = "-1";
					}
				}
			}else {
				content = "2";
				logger.info("无法获取印模信息");
			}
		}catch (Exception e) {

			logger.info("接口获取数据异常");
			e.printStackTrace();
		}
		
		return content;
	}
    
    /**
     * Both AuthValidater checks must pass. On success, validateCode in the caller's map is changed
     * to "002" before the request is repeated. On failure, "013" is returned without a request.
     */
    private String authValidate(Map params, String content, boolean mobile) {
    	
		String rs = "0";
		if(AuthValidater.validateIp() && AuthValidater.validateMac()){
			logger.info("客户端校验通过---");
			params.put("validateCode", "002");
			// The retry goes to the service of the first request; no reply gives "2".
			rs = mobile ? ServerUtil.httpPostGetSealImgMobile(params) : ServerUtil.httpPostGetSealImg(params); //本地校验返回完整印模信息
			// The reply is copied through getBytes and new String, both in the default charset.
			return rs == null ? "2" : new String(rs.getBytes());
		}
		
		logger.info("本地校验不通过");
		return "013";
	}

	/**
	 * 通过证书序列号获取印模信息(不通过sdk直接获取印模)
	 * @param certno
	 * @return
	 */
	private static byte[] getImg(String certno) {

		// Used by preSign. A blank id or a reply of 30 characters or fewer gives null, which
		// preSign reports as "34".
		if(StringUtils.isBlank(certno)) {
			logger.info("证书序列号不能为空");
			return null;
		}

		Map<String, String> getParam = new HashMap<String, String>();
		getParam.put("userId", certno);

		String httpPostGetSealImgMobileH5 = ServerUtil.httpPostGetSealImgMobileH5(getParam);

		if(httpPostGetSealImgMobileH5 != null && httpPostGetSealImgMobileH5.length() > 30) {
			// The part after the first "=" is Base64-decoded. If the reply has no "=", indexOf
			// gives -1 and the whole reply is decoded.
			int idx = httpPostGetSealImgMobileH5.indexOf("=");
			return Base64Encode.decode(httpPostGetSealImgMobileH5.substring(idx + 1));
		}else {
			logger.info(StringUtils.isNotBlank(httpPostGetSealImgMobileH5) ? "无法获取印模数据，错误信息_" + httpPostGetSealImgMobileH5 
					: "连接服务失败" + "_" + ServerUtil.getSealImgMobileH5ServletUrl);
			return null;
		}
	}
    
	public static String getQRCodeData(String hashData,String barcodeUserid) {
		
        try {
        	
			// The user id and hex hash are packed as JSON, Base64-encoded as UTF-8, then
			// URL-encoded before the POST.
			BarcodeInfo barcode = new BarcodeInfo(barcodeUserid, hashData);

			String jsonString = com.alibaba.fastjson.JSON.toJSONString(barcode);

			String desJsonStr = URLEncoder.encode(CommonUtil.base64EncodeString(jsonString, "utf-8"), "utf-8");

			return ServerUtil.httpPostQRCodeData(desJsonStr, ServerUtil.getQrcodeGenMobileServletUrl());

		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return null;
	}

	/**
	 * Called from the finally block of preSign. It does not reset the field, so a later call
	 * closes the same stream again.
	 */
	public void close() {
		
		if(this.fileOutputTempStream != null) {
			try {
				this.fileOutputTempStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
