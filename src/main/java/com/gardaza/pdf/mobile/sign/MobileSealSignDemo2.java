/*
 * Runs a two-step mobile seal signing demo. Step one fetches a seal image by certificate number,
 * stamps it onto a PDF through a signing shell, and reads back a hash and sign position. It sends
 * the hash to a QR service and saves the combined JSON result to a text file, and the QR image to
 * disk. Step two reads that file back and fetches signature data by the result's key. It merges
 * that data into a signed PDF, then verifies the PDF and logs the result. The text file is the
 * only state shared between the steps, so step one must run first.
 */
package com.gardaza.pdf.mobile.sign;

import com.alibaba.fastjson.JSON;
import com.gardaza.ClientSignShell;
import com.gardaza.NXServerSignShellSM2;
import com.gardaza.SM3SignShell;
import com.gardaza.pdf.mobile.BarcodeInfo;
import com.gardaza.pdf.mobile.sign.bean.ResultInfo;
import com.gardaza.pdf.mobile.sign.util.InitDataUtil;
import com.gardaza.pdfsign.util.Base64Encode;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.FileUtil;
import com.gardaza.pdfsign.util.SealSignServerMobileUtils;
import com.gardaza.pdfsign.util.ServerUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MobileSealSignDemo2 {

	private static Logger logger = Logger
			.getLogger(MobileSealSignDemo2.class);
	
	private static String FilePATH = "d:/pdfsign/111_temp2.pdf";
	private static String FilePATH22 = "d:/pdfsign/111_temp222.pdf";
	
	private static String FilePATH2 = "d:/pdfsign/111_temp3.pdf";
	private static String FilePATH3 = "d:/pdfsign/111_temp5.pdf";
	
	/**
	 * Source PDF that test1 stamps.
	 */
	private static String FilePATH4 = "d:/pdfsign/111.pdf";
	private static String FilePATH5 =  "d:/pdfsign/111_tmp.pdf";
	private static String FilePATH6 = "d:/pdfsign/111_sign.pdf";
	private static String FilePATH7 = "D:\\mywork\\pdf文件\\mobile\\测试数据2\\111_temp3.pdf";
	/**
	 * Hand-off file carrying test1's JSON result to test2; both sides use UTF-8.
	 */
	private static String FilePATH8 = "d:/pdfsign/222_tmp.txt";
	/**
	 * Destination for the QR image bytes that analysisQRImg decodes from the result.
	 */
	private static String IMGPATH3 = "d:/pdfsign/123.bmp";
	
	/**
	 * test2 reads whatever test1 last wrote to the hand-off file, so running test2 alone works on
	 * an earlier run's result.
	 */
	public static void main(String[] args){
		//第一步电子签章，返回ResultInfo
		test1();
		//第二步数字签章,入参为ResultInfo返回的字符串,pdf生成的绝对路径
		test2();
	}

	//demo2 读取电子签章结果生成签章pdf文件并验签
	private static void test2(){	
		//得到key
		String signByPosition = "";
		try {
			// The JVM must support UTF-8, so the catch below does not fire in practice.
			signByPosition = new String(CommonUtil.readBytesFromFile(FilePATH8),"utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} //读取电子签章生成的key
		// A signed file from an earlier run is removed first, so the result logged below refers
		// to this run.
		new File(FilePATH6).delete();
		genSealSignPdf(signByPosition, FilePATH6);
		//验签
		NXServerSignShellSM2 serverSign = new NXServerSignShellSM2();
	    // The verify result string is only logged; nothing here checks it for success.
	    String ret = serverSign.verifySign(FilePATH6, NXServerSignShellSM2.SM2CODE);	
		logger.info(ret);
	}
	
	//demo1 生成电子签章返回字符串
	private static void test1() {

		//第一步，传入pdf文件路径得到返回字符串，这个字符串包含电子签章字节流和key
        String signByPosition = signByPosition(FilePATH4, InitDataUtil.XPOSITION,
        		InitDataUtil.YPOSITION, InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
        
        //保存返回字符串，供test2读取
        try {
			// A failed first step (null) saves an empty string, so test2 signs nothing.
			CommonUtil.writeBytesToFile(StringUtils.defaultString(signByPosition).getBytes("utf-8"), FilePATH8);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        // The raw string, possibly null, is passed on; the isNotBlank guard inside handles null.
        analysisQRImg(signByPosition,IMGPATH3);
       //且慢，到这里只是得到了电子签章和key，ResultInfo里还有其他信息下面会用，并不是完整的pdf有效性还没有
	}
	//二维码图片生成并保存
	private static void analysisQRImg(String signByPosition, String imgPath) {
		if(StringUtils.isNotBlank(signByPosition)) {
			ResultInfo parseObject = JSON.parseObject(signByPosition, ResultInfo.class);
			// A result is used only when both imgdata and filedata are present; otherwise nothing
			// is written and nothing is logged.
			if(parseObject != null && parseObject.getImgdata() != null && parseObject.getFiledata() != null) {
				String imgdata = parseObject.getImgdata();
				// imgdata travels as hex text and is turned back into raw bytes, e.g. "0A1B"
				// becomes the two bytes 0x0A and 0x1B.
				CommonUtil.writeBytesToFile(CommonUtil.hexToByte(imgdata), imgPath);
			}
		} 
	}
	//2.生成签章pdf文件
	private static void genSealSignPdf(String signByPosition, String pdfSignedPath) {
		
		//解析结果字符串，可以拿到签章字节流和key，imgdata再这里没有用到，是二维码pdf流而已
		if(StringUtils.isNotBlank(signByPosition)) {
			ResultInfo parseObject = JSON.parseObject(signByPosition, ResultInfo.class);
			// Same guard as analysisQRImg; a parsed result failing it is skipped silently, unlike
			// blank input, which is logged below.
			if(parseObject != null && parseObject.getImgdata() != null && parseObject.getFiledata() != null) {
				String filedata = parseObject.getFiledata();
				// filedata is still the "position=hex" string from step one and goes to sealSign
				// unchanged.
				System.out.println("filedata_".concat(filedata));//签章字符串
				String key = parseObject.getKey();
				System.out.println("key_" + key);//key
				//核心方法，将签章字节流和key传入服务器生成数字签章
				sealSign(filedata, pdfSignedPath/*完整路径pdf文件*/, key);
			}
		} else {
			logger.info("解析数据不能为空");
		}
	}

	//3.生成签章
	private static void sealSign(String filedata, String pdfSignedPath, String key) {
		//核心方法，将签章字节流和key传入服务器生成数字签章
		String signedata = getSigndata(key);
		logger.info("signedata_" + signedata);
		// A blank key or a rejected reply gives null, so no signed PDF is written and the verify
		// step then runs against a missing file.
		if(signedata != null) {
			SM3SignShell serverSign = new SM3SignShell();
			// The signature data arrives as hex and is converted to bytes before merging, e.g.
			// "0A1B" becomes {0x0A, 0x1B}.
			serverSign.mergeSignPre(filedata, pdfSignedPath, CommonUtil.hexStringToBytes(signedata));
		}
	}

    // 根据关键字签章
    private static String signByKeyword(String suroce_Path, String temp_path,
            String Keyword, int leftOffset, boolean flag,String sealTypeCode,float opacity, String mobileKey) {
            //调用
            String code = SealSignServerMobileUtils.signByKeyword(suroce_Path,  
            		temp_path, Keyword, leftOffset, flag, sealTypeCode , opacity, mobileKey);
            // The service's code is only logged and handed back; this method does not interpret
            // it.
            logger.info("根据关键字签章返回代码" + "==========" + code);

        return code;
    }
    
    /**
     * Works like signByPosition but with ClientSignShell, and it embeds the temp PDF's full bytes
     * as hex instead of its path.
     */
    private static String signByPosition2(String suroce_path, float xPosition, float yPosition,
            			int pageNum, boolean flag, String sealTypeCode, float opacity, String certno) {
    	    //生成签章和key都保存到filedata里
    	    String filedata = "";
    		byte[] imgdata = null;
		    String errorCode = "0";
		    String errorMsg = "";
		    String temp_path = FileUtil
		    .genTempFilePath(suroce_path);
		    try {
			         imgdata = getImg(certno);
			        //根据userId得到电子签章字节流
			        if(imgdata == null) {
			        	return null;
			        }
		        String sm3SignPos = "";
				String sm3Hash = "";
				//数字签名
				ClientSignShell serverSign = new ClientSignShell();
				//添加pdf路径
			    serverSign.init(suroce_path, temp_path, true);
			    //定位方式，4-坐标定位
			    serverSign.setLocateMode(4);
			    //参数分别表示图片字节流，x坐标，y坐标，第几页
			    serverSign.addSeal(imgdata, xPosition, yPosition,pageNum, 2.0F);
			    //上下-左右移动距离
			    serverSign.setLeftOffset(-10);
			    Map<String, String> map = serverSign.signAndGetPdfHash();
			    serverSign.close();
			    sm3Hash = map.get("HASHSM3");
			    sm3SignPos = map.get("SIGNPOS");//位置和时间
			    System.out.println("temp_path_" + temp_path);
			    System.out.println("sm3Hash_" + sm3Hash);
			    System.out.println("SIGNPOS_" + sm3SignPos);
			    if(StringUtils.isNotBlank(sm3Hash) && StringUtils.isNotBlank(certno)) {
			    //1.电子签名pdf字节流
			    File file = new File(temp_path);
			    if(file.exists()) {		    	
			    	byte[] filedataByte = CommonUtil.readBytesFromFile(file);//签名
			    	// Hex doubles the size, so a 50 KB temp PDF yields about 100,000 characters in
			    	// filedata.
			    	filedata = sm3SignPos + "="+CommonUtil.bytesToHexString(filedataByte);//签章位置=临时pdf十六进制
			    } else {
			    	logger.info("合成的临时pdf不存在");
			    	errorCode = "1";
			    	errorMsg = "合成的临时pdf不存在";
			    }
			    //2.二维码数据
				String hash = CommonUtil.byteToHex(CommonUtil.base64DecodeByte(sm3Hash.getBytes()));//编码hash
				//根据签名数据、证书序列号调用二维码服务器生成二维码
				String qrCodeData = getQRCodeData(hash, certno);
				if (StringUtils.isNotBlank(qrCodeData)) {
					ResultInfo parseObject = JSON.parseObject(qrCodeData, ResultInfo.class);
					String code = parseObject.getCode();
					//3.返回签名串和key和imgdata保存到ResultInfo
					parseObject.setFiledata(filedata);
					// Same error rule as in signByPosition: the missing-PDF error only replaces a
					// success code from the QR service.
					if(code.equals("0") && !errorCode.equals("0")) {
						parseObject.setCode(errorCode);
						parseObject.setMessage(errorMsg);
					}
					return JSON.toJSONString(parseObject);
				} else {
					logger.info("调用服务返回值错误");
				}
			    }else {
				logger.info("传入的必填参数不能为空" +
						"_sm3Hash_" + sm3Hash + ";certno_" + certno);
				}
		    } catch (Exception ex) {
			ex.printStackTrace();
		    } finally {
				System.out.println("temp_path_"+temp_path);
			} 
		    return null;
	    }
    
    //将传入的参数得到电子签章和key串返回
    private static String signByPosition(String suroce_path, float xPosition, float yPosition,
	    			int pageNum, boolean flag, String sealTypeCode, float opacity, String certno) {
	    //生成签章和key都保存到filedata里
	    String filedata = "";
		byte[] imgdata = null;
	    String errorCode = "0";
	    String errorMsg = "";
	    String temp_path = FileUtil.genTempFilePath(suroce_path);
	    try {
			         imgdata = getImg(certno);
			        //根据userId得到电子签章字节流
			        if(imgdata == null) {
			        	return null;
			        }
	        String sm3SignPos = "";
			String sm3Hash = "";
			//数字签名
			SM3SignShell serverSign = new SM3SignShell();
			//添加pdf路径
		    serverSign.init(suroce_path, temp_path, true);
		    //定位方式，4-坐标定位
		    serverSign.setLocateMode(4);
		    //参数分别表示图片字节流，x坐标，y坐标，第几页
		    serverSign.addSeal(imgdata, xPosition, yPosition,pageNum, 2.0F);
		    //上下-左右移动距离
		    serverSign.setLeftOffset(-10);
		    // The hash and position are taken from the returned map, which stays readable after
		    // close.
		    Map<String, String> map = serverSign.signAndGetPdfHash();
		    serverSign.close();
		    sm3Hash = map.get("HASHSM3");
		    sm3SignPos = map.get("SIGNPOS");//位置和时间
		    // Both the hash and the cert number must be non-blank. The hash arrives as base64 and
		    // is re-encoded as hex for the QR request, e.g. "AAE=" decodes to bytes 00 01 and
		    // becomes "0001".
		    if(StringUtils.isNotBlank(sm3Hash) && StringUtils.isNotBlank(certno)) {
		    //1.电子签名pdf字节流
		    File file = new File(temp_path);
		    if(file.exists()) {		    	
		    	// filedata is the sign position, then "=", then the temp PDF's UTF-8 path as hex, as
		    	// SM3SignShell.mergeSignPre reads it.
		    	filedata = sm3SignPos + "="+CommonUtil.bytesToHexString(temp_path.getBytes("utf-8"));//签章位置=临时pdf路径十六进制
		    } else {
		    	logger.info("合成的临时pdf不存在");
		    	errorCode = "1";
		    	errorMsg = "合成的临时pdf不存在";
		    }
		    //2.二维码数据
			String hash = CommonUtil.byteToHex(CommonUtil.base64DecodeByte(sm3Hash.getBytes()));//编码hash
			//根据签名数据、证书序列号调用二维码服务器生成二维码
			String qrCodeData = getQRCodeData(hash, certno);
			// A blank QR reply falls through to the final return null, so the caller gets no
			// result even if the temp PDF was made.
			if (StringUtils.isNotBlank(qrCodeData)) {
				ResultInfo parseObject = JSON.parseObject(qrCodeData, ResultInfo.class);
				String code = parseObject.getCode();
				//3.返回签名串和key和imgdata保存到ResultInfo
				parseObject.setFiledata(filedata);
				// A missing temp PDF overrides the code only when the service reported "0", so the
				// service's own error wins. With service code "0" and no PDF the result is code
				// "1" with the message; with service code "2" it stays "2".
				if(code.equals("0") && !errorCode.equals("0")) {
					parseObject.setCode(errorCode);
					parseObject.setMessage(errorMsg);
				}
				// The QR service's JSON, with filedata added, becomes the single string that test1
				// saves and test2 parses.
				return JSON.toJSONString(parseObject);
			} else {
				logger.info("调用服务返回值错误");
			}
		    }else {
			logger.info("传入的必填参数不能为空" +
					"_sm3Hash_" + sm3Hash + ";certno_" + certno);
			}
	    } catch (Exception ex) {
		// Any exception from the shell, the QR request or JSON parsing ends here, and the method
		// returns null below.
		ex.printStackTrace();
	    } finally {
			// The temp PDF stays for the second step, whose mergeSignPre deletes it.
			System.out.println("temp_path_"+temp_path);
		} 
	    return null;
    }
	
    //根据参数得到印模字节流
	private static byte[] getImg(String userId) {
		byte[] imgdata = null;
		String imgStr = "";
	    // Without a cert number no request is made.
	    if(StringUtils.isBlank(userId)) {
	    	logger.info("证书序列号不能为空");
	    	return null;
	    }
		//根据userId得到图片数据
	    Map<String, String> maps = new HashMap<String, String>();
	    maps.put("userId", userId);
	    imgStr = ServerUtil.httpPostGetSealImgMobileH5(maps);   	 	
	    // A reply longer than 30 characters counts as success, and the text after its first "=" is
	    // base64-decoded. With no "=", indexOf gives -1 and substring(0) keeps the whole reply.
	    if(imgStr != null && imgStr.length() > 30) {
	    	int indexOfcode = imgStr.indexOf("=");
	    	imgStr = imgStr.substring(indexOfcode + 1);
	    	imgdata = Base64Encode.decode(imgStr);
	    } else {
	    	// A blank reply is logged as a connection failure naming the service URL; a short
	    	// non-blank reply is logged as the error text.
	    	logger.info(StringUtils.isNotBlank(imgStr)?("无法获取印模数据，错误信息_" + imgStr):("连接服务失败_" + ServerUtil.getSealImgMobileH5ServletUrl));
	    	return null;
	    }
		return imgdata;
	}
	//调用 mobile key得到的字符串
	private static String getSigndata(String key){
		String resultMsg = "";
	    if(StringUtils.isBlank(key)) {
	    	logger.info("key不能为空");
	    	return null;
	    }
	    //根据key得到签名数据
	    Map<String, String> map = new HashMap<String, String>();
	    map.put("mobileKey", key);
	    resultMsg = ServerUtil.httpPostGetSigndataBykeyMobile(map);	    
	    // Only replies longer than 100 characters are treated as signature data; shorter ones are
	    // logged as errors, the same way getImg logs its failures.
	    if(resultMsg != null && resultMsg.length() > 100) {
	    	return resultMsg;
	    } else {
	    	logger.info(StringUtils.isNotBlank(resultMsg)?("无法获取签名数据，错误信息_" + resultMsg):("连接服务失败_" + ServerUtil.getSealImgMobileKeyServletUrl));
	    	return null;
	    }	
    }
    
    /**
     * Wraps the hash and cert number in a BarcodeInfo, sends it as JSON, and returns the service's
     * raw reply, or null if encoding or the request throws.
     */
    public static String getQRCodeData(String hashData, String barcodeUserid) {
        try {
            BarcodeInfo barcode = new BarcodeInfo(barcodeUserid, hashData);
            String jsonStr = JSON.toJSONString(barcode);
            System.out.println(jsonStr);
            String descJsonStr = "";
            // The JSON is base64-encoded as UTF-8 and then URL-encoded, because base64 output can
            // hold '+', '/' and '=', which would otherwise be altered in form data.
            descJsonStr = URLEncoder.encode(CommonUtil.base64EncodeString(jsonStr, "utf-8"),"utf-8");
            String resultMsg = ServerUtil.httpPostQRCodeData(descJsonStr, ServerUtil.getQrcodeGenMobileServletUrl());
            return resultMsg;
        } catch (Exception e) {
		e.printStackTrace();
        }
        return null;
    }
}
