/*
 * Signs PDF files and streams with seals, either at a page position or next to a keyword, and
 * verifies SM2 signatures. Each signByKeyword or signByPosition overload builds a fresh
 * SealSignFactoryMobileH5New. It selects a SignMethodInfoMobile constant through init, passes its
 * own arguments to add, and returns what preSign produces. The H5 variants use
 * SealSignFactoryMobileH5 and call sign instead of preSign. The sign overloads write the signed
 * result to pdfSignedPath, and the four-argument one turns the numeric result into a JSON string.
 * Every call creates its own factory and the only shared field is the logger, so calls need no
 * particular order.
 */
package com.gardaza.pdfsign.util;

import com.gardaza.NXServerSignShellSM2;
import com.gardaza.pdf.gen.bean.InvoiceBean;
import com.gardaza.pdf.mobile.sign.util.InitDataUtil;
import com.gardaza.pdf.mobile.sign.util.ResultCodeHandler;
import com.gardaza.pdfsign.bean.sealBean.SignMethodInfoMobile;

import freemarker.template.Configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class SealSignServerMobileH5NewUtils {

	/**
	 * Shared logger that records start markers, elapsed times and the H5 keyword result code.
	 */
	private static Logger logger = Logger.getLogger(SealSignServerMobileH5NewUtils.class);


	/**
	 * Records a start time and logs a start marker.
	 */
	public static void main(String[] args) {
		FileInputStream fis = null;
		long start = System.currentTimeMillis();
		logger.info("start============0");
    }

    /**
     * Signs the file at InitDataUtil.path by keyword through the seven-argument path overload,
     * then logs the elapsed milliseconds; for example, with start at 1000 and a clock of 1350 it
     * logs "end==============350".
     */
    private static void test1(long start) {signByKeyword(InitDataUtil.path, 
        InitDataUtil.KEYWORD, 
        InitDataUtil.OFFSET,                  
            InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
    logger.info(new StringBuilder("end==============").append(System.currentTimeMillis() - start).toString());}
    
    /**
     * Signs the file at InitDataUtil.path by page position, without a password.
     */
    private static void test2() {signByPosition(InitDataUtil.path,
            InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE,InitDataUtil.OPACITY, InitDataUtil.CERTNUM);}
    
    /**
     * Runs H5 position signing with a temporary path and signature data, then logs the elapsed
     * milliseconds the same way test1 does.
     */
    private static void test12(long start) {
        signByPositionH5(InitDataUtil.path, InitDataUtil.temp_path, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, InitDataUtil.PAGENUM, 
            InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM, InitDataUtil.SIGNDATA);
    logger.info(new StringBuilder("end==============").append(System.currentTimeMillis() - start).toString());}
    
    /**
     * Targets the password-protected file at InitDataUtil.pwd_path; the declared types of the
     * InitDataUtil fields decide at compile time which eight-argument overload this resolves to.
     */
    private static void test3() {signByKeyword(InitDataUtil.pwd_path,
            InitDataUtil.KEYWORD, InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE,
            InitDataUtil.PAGENUM, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);}
    
    /**
     * Position signing of the password-protected file; as in test3, the InitDataUtil field types
     * decide which overload is called.
     */
    private static void test4() {signByPosition(InitDataUtil.pwd_path,
            InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, 
            InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.PAGENUM, InitDataUtil.PDFPASSWORD,
            InitDataUtil.CERTNUM);}
    
    /**
     * 根据流进行按位置签名
     * 
     * @param fis
     */
    private static void test5(FileInputStream fis) {
        // The parameter is overwritten with a newly opened stream, so whatever the caller passed
        // in is ignored.
        try {
            fis = new FileInputStream(InitDataUtil.path);
            // Signs the open stream by position without a password, which selects
            // SIGNBYPOSITIONTHREE.
            signByPosition(fis, InitDataUtil.XPOSITION,
                    InitDataUtil.YPOSITION, InitDataUtil.PAGENUM,
                    InitDataUtil.TIMESTAMP, InitDataUtil.CERTNUM);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file handle even when signing throws; a failure to
            // close is only printed.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 根据流进行按位置签名(有密码)
     * 
     * @param fis
     */
    private static void test6(FileInputStream fis) {
        try {
            fis = new FileInputStream(InitDataUtil.pwd_path);
            // The extra password argument selects the SIGNBYPOSITIONFOUR overload, and the stream
            // is closed in finally as in test5.
            signByPosition(fis, InitDataUtil.XPOSITION,
                    InitDataUtil.YPOSITION, InitDataUtil.PAGENUM,
                    InitDataUtil.TIMESTAMP, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据流进行按关键字签名
     * 
     * @param fis
     */
    private static void test7(FileInputStream fis) {
        try {
            fis = new FileInputStream(InitDataUtil.path);
            // With OPACITY in the fifth position, this resolves to the opacity overload of stream
            // keyword signing (SIGNBYKEYWORDTHREE), provided that field is numeric.
            signByKeyword(fis, InitDataUtil.KEYWORD,
                    InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, 
                    InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     * @param fis
     */
    private static void test8(FileInputStream fis) {
        try {
            fis = new FileInputStream(InitDataUtil.pwd_path);
            // With PDFPASSWORD in the fifth position, this resolves to the password overload
            // (SIGNBYKEYWORDFOUR), provided that field is a String.
            signByKeyword(fis, InitDataUtil.KEYWORD,
                    InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, 
                    InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     * @param fis
     */
    private static void test9(FileInputStream fis) {
        try {
            fis = new FileInputStream(InitDataUtil.path);
            // Passes a seal type before the opacity, which matches the SIGNBYKEYWORDFIVE overload.
            signByKeyword(fis, InitDataUtil.KEYWORD,
                    InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, 
                    InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     * @param fis
     */
    private static void test10(FileInputStream fis) {
        try {
            fis = new FileInputStream(InitDataUtil.pwd_path);
            // Passes a seal type, an opacity and a password, which matches the SIGNBYKEYWORDSIX
            // overload.
            signByKeyword(fis, InitDataUtil.KEYWORD,
                    InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, 
                    InitDataUtil.SEALTYPE, InitDataUtil.OPACITY,
                    InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * 需要模板路径,生成pdf发票
	 * 
	 * @param model
	 *            发票对象
	 * @param filePdfName
	 *            发票的路径
	 * @param ftlName
	 *            ftl模板名字
	 * @param configuation
	 *            freemarker配置对象
	 * @return
	 */
	public static String genealPDF(InvoiceBean model, String filePdfName, String ftlName, Configuration configuation) {
		// Delegates PDF generation from the freemarker template to GenealPDF,
		// using the same arguments.
		return com.gardaza.pdf.gen.GenealPDF.genealPDF(model, filePdfName, ftlName, configuation);
	}

//按关键字签名
	public static String signByKeyword(String suroce_Path, String Keyword, int leftOffset, boolean flag,
			String sealTypeCode, float opacity, String userid) {
		// Only this overload and the next pass the preSign output through
		// ResultCodeHandler.doHandlerResult; the password and stream overloads return the preSign
		// value unchanged.
		return ResultCodeHandler.doHandlerResult(new SealSignFactoryMobileH5New()
				.init(SignMethodInfoMobile.SIGNBYKEYWORDONE).add(suroce_Path, Keyword, leftOffset,
						flag, sealTypeCode, opacity, userid)
				.preSign());
	}

//按位置签名(pageNum)
	public static String signByPosition(String suroce_path, float xPosition, float yPosition, int pageNum,
			boolean flag, String sealTypeCode, float opacity, String userid) {
		// Uses the same wrapping as the keyword version, with SIGNBYPOSITIONONE selecting
		// page-position placement.
		return ResultCodeHandler.doHandlerResult(new SealSignFactoryMobileH5New()
				.init(SignMethodInfoMobile.SIGNBYPOSITIONONE)
				.add(suroce_path, xPosition, yPosition, pageNum, flag, sealTypeCode, opacity, userid)
				.preSign());
	}

//按关键字签名(有密码)
	public static String signByKeyword(String suroce_Path, String Keyword, int leftOffset, boolean flag,
			String sealTypeCode, float opacity, String pdfPassword, String userid) {
		// Returns the raw preSign value without passing it through ResultCodeHandler, unlike the
		// unprotected path overload above.
		return new SealSignFactoryMobileH5New().init(SignMethodInfoMobile.SIGNBYKEYWORDTWO)
				.add(suroce_Path, Keyword, leftOffset, flag, sealTypeCode, opacity, pdfPassword, userid)
				.preSign();
	}

//按位置签名(pageNum)(有密码)
	public static String signByPosition(String suroce_path, float xPosition, float yPosition, int pageNum,
			boolean flag, String sealTypeCode, float opacity, String pdfPassword, String userid) {
		// Adds pdfPassword before userid in the argument list handed to add; the raw preSign value
		// is returned.
		return new SealSignFactoryMobileH5New().init(SignMethodInfoMobile.SIGNBYPOSITIONTWO)
				.add(suroce_path, xPosition, yPosition, pageNum, flag, sealTypeCode, opacity, pdfPassword,
						userid)
				.preSign();
	}

//根据流进行按位置签名
	public static String signByPosition(InputStream pdfInputStream, float xPosition, float yPosition, int pageNum,
			boolean flag, String userid) {
		// The caller owns the stream and must close it; in test5 the stream is closed in finally
		// after this returns.
		return new SealSignFactoryMobileH5New().init(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)
				.add(pdfInputStream, xPosition, yPosition, pageNum, flag, userid).preSign();
	}

//根据流进行按位置签名(有密码)
	public static String signByPosition(InputStream pdfInputStream, float xPosition, float yPosition, int pageNum,
			boolean flag, String pdfPassword, String userid) {
		// Identical to the stream overload above except for the pdfPassword argument and the
		// SIGNBYPOSITIONFOUR selector.
		return new SealSignFactoryMobileH5New().init(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)
				.add(pdfInputStream, xPosition, yPosition, pageNum, flag, pdfPassword, userid).preSign();
	}

//根据流进行按关键字签名
	public static String signByKeyword(InputStream pdfInputStream, String Keyword, int leftOffset, boolean flag,
			float opacity, String userid) {
		// This overload and the next differ only in the fifth parameter. A numeric opacity
		// selects SIGNBYKEYWORDTHREE, and a String password selects SIGNBYKEYWORDFOUR.
		return new SealSignFactoryMobileH5New().init(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)
				.add(pdfInputStream, Keyword, leftOffset, flag, opacity, userid).preSign();
	}

//根据流进行按关键字签名(有密码)
	public static String signByKeyword(InputStream pdfInputStream, String Keyword, int leftOffset, boolean flag,
			String pdfPassword, String userid) {
		// Because the opacity in the sibling overload is a primitive float, a null passed as the
		// fifth argument can only bind here.
		return new SealSignFactoryMobileH5New().init(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)
				.add(pdfInputStream, Keyword, leftOffset, flag, pdfPassword, userid).preSign();
	}

//根据流进行按关键字签名(带印章类型)
	public static String signByKeyword(InputStream pdfInputStream, String Keyword, int leftOffset, boolean flag,
			String sealTypeCode, float opacity, String userid) {
		// The seal type code comes before the opacity, so a call with a String followed by a float
		// lands here rather than in the password overload.
		return new SealSignFactoryMobileH5New().init(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)
				.add(pdfInputStream, Keyword, leftOffset, flag, sealTypeCode, opacity, userid).preSign();
	}

//根据流进行按关键字签名(带印章类型，有密码)
	public static String signByKeyword(InputStream pdfInputStream, String Keyword, int leftOffset, boolean flag,
			String sealTypeCode, float opacity, String pdfPassword, String userid) {
		// Combines a seal type, an opacity and a password under SIGNBYKEYWORDSIX; the password
		// comes just before userid.
		return new SealSignFactoryMobileH5New().init(SignMethodInfoMobile.SIGNBYKEYWORDSIX)
				.add(pdfInputStream, Keyword, leftOffset, flag, sealTypeCode, opacity, pdfPassword, userid)
				.preSign();
	}

//H5按关键字签名
	public static String signByKeywordH5(String suroce_Path, String temp_path, String Keyword, int leftOffset,
			boolean flag, String sealTypeCode, float opacity, String certno,String signdata) {
		// Uses the H5 factory with sign rather than preSign, and inserts two empty strings between
		// temp_path and the keyword in the add arguments.
		String result = new SealSignFactoryMobileH5().init(SignMethodInfoMobile.SIGNBYKEYWORDH5ONE).add(
				suroce_Path, temp_path, "", "", Keyword, leftOffset, flag, sealTypeCode, opacity, certno,signdata).sign();
		// Logs the H5 keyword result before returning it.
		logger.info("根据关键字签章返回代码==========" + result);
		return result;
	}

//H5按位置签名(pageNum)
	public static String signByPositionH5(String suroce_path, String temp_path, float xPosition, float yPosition,
			int pageNum, boolean flag, String sealTypeCode, float opacity, String certno,String signdata) {
		// Converts each number to text with String.valueOf before calling add; for example,
		// xPosition 100.5f becomes "100.5" and pageNum 1 becomes "1". This result is not logged.
		return new SealSignFactoryMobileH5()
				.init(SignMethodInfoMobile.SIGNBYPOSITIONH5ONE).add(suroce_path, temp_path, "", "",
						String.valueOf(xPosition), String.valueOf(yPosition), String.valueOf(pageNum),
						flag, sealTypeCode, String.valueOf(opacity), certno,signdata)
				.sign();
	}
	
	/**
	 * 给pdf的文档签名
	 * @param signByPosition
	 * @param pdfSignedPath
	 * @return
	 */
	public static String sign(String signByPosition, String pdfSignedPath) {
		// Passes flag as true and returns the factory result without converting it to JSON.
		return SealSignFactoryMobileH5New.sign(signByPosition, pdfSignedPath, true); 
    }
	
	/**
	 * 给pdf文档签名一份签名的key和一份位置信息
	 * @param key
	 * @param filePos
	 * @param pdfSignedPath
	 * @return
	 */
	public static String sign(String key,String filePos,String pdfSignedPath) {
		// Goes through the four-argument overload, so the caller gets a JSON code and message
		// string rather than the bare result.
		return sign(key, filePos, pdfSignedPath, true);
	}
	
	/**
	 * 给pdf的文档签名
	 * @param signByPosition
	 * @param pdfSignedPath
	 * @param flag
	 * @return
	 */
	public static String sign(String signByPosition, String pdfSignedPath, boolean flag) {
		// Returns whatever the factory produces, with no parsing of the result.
		return SealSignFactoryMobileH5New.sign(signByPosition, pdfSignedPath, flag); 
    }
	
	public static String sign(String key,String filePos,String pdfSignedPath, boolean flag) {
		// These defaults remain in place when the result is a number other than 0 to 3, because
		// the switch has no default branch.
		String code = "-1";
		String message = "其他错误";
		try {
			String result = SealSignFactoryMobileH5New.sign(key, filePos, pdfSignedPath, flag); 
			// A null or non-numeric result makes parseInt throw, and the catch below returns the
			// -1 JSON. A result of "0" gives {"code":"0","message":"成功"}.
			switch(Integer.parseInt(result)){
			   	 case 0 :
			   		code = "0";
			   	    message ="成功";
			   	    break ;
			   	case 1 :
			   		code = "1";
			   		message ="获取不到签名数据";
			   	    break ;
			   	case 2 :
			   		code = "2";
				    message ="传入的数据不能为空";
				    break ;	
			   	case 3 :
			   		code = "3";
			   		message ="解析传入数据失败";
		   	    	break ;		
			 }
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception comes either from the factory call or from parseInt, both before the
			// switch, so the JSON here always carries code -1.
			return new StringBuilder("{\"code\":\"").append(code).append("\",\"message\":\"").append(message).append("\"}").toString();
		}
		// The JSON is built by hand; this is sound only because every message is a fixed string
		// with no quote or backslash.
		return new StringBuilder("{\"code\":\"").append(code).append("\",\"message\":\"").append(message).append("\"}").toString();
    }
	
	/**
	 * 验证签名
	 * @param filePath
	 * @return
	 */
	public static String verifySignSM2(String filePath) {
		// Creates a new NXServerSignShellSM2 for each call and returns its verification result for
		// the file, using the SM2CODE constant.
		return new NXServerSignShellSM2().verifySign(filePath,NXServerSignShellSM2.SM2CODE);
	}

}
