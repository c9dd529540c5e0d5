/*
 * Exposes static entry points for stamping seals onto PDFs, plus one PDF generation call and one
 * verification call. Each signing overload builds a new factory, picks a method constant with
 * init, passes its arguments in order through add, and runs preSign (mobile) or sign (H5). Mobile
 * results go through ResultCodeHandler before they are returned. The sign overloads turn a numeric
 * reply from SealSignFactoryMobileNew into a small JSON string. The private test methods drive the
 * public overloads with fixture values from InitDataUtil, and the only state they share is the
 * logger.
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

public class SealSignServerMobileNewUtils {
	 /**
	  * Shared by main, the timing tests and signByKeywordH5, which logs the code it gets back.
	  */
	 private static Logger logger = Logger.getLogger(SealSignServerMobileNewUtils.class);
	
	public static void main(String args[]) {
		FileInputStream fis = null;
		long ltime = System.currentTimeMillis();
		logger.info("start============0");
	}


	private static void test1(long ltime) {
		// Seven arguments with a String path match only the path-based keyword overload that takes
		// seal type and opacity, so this runs SIGNBYKEYWORDONE.
		signByKeyword(InitDataUtil.path, InitDataUtil.KEYWORD,InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
		// The elapsed time is measured from the ltime the caller captured before calling, so it
		// includes any work the caller did before this method.
		logger.info("end==============" + (System.currentTimeMillis() - ltime));
	}


	private static void test2() {
		// Eight arguments starting with a path match the path-based position overload without a
		// password, so this runs SIGNBYPOSITIONONE.
		signByPosition(InitDataUtil.path, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, 
				InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
	}


	private static void test12(long ltime) {
		// Goes to the H5 factory rather than the mobile one and also passes the temp path and
		// SIGNDATA.
		signByPositionH5(InitDataUtil.path, InitDataUtil.temp_path, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, 
				InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM, InitDataUtil.SIGNDATA);
		// The timing is taken from the caller's ltime, as in test1.
		logger.info("end==============" + (System.currentTimeMillis() - ltime));
	}


	private static void test3() {
		// Uses the password-protected fixture file and the eight-argument path keyword overload,
		// so this runs SIGNBYKEYWORDTWO with PDFPASSWORD.
		signByKeyword(InitDataUtil.pwd_path, InitDataUtil.KEYWORD,InitDataUtil.OFFSET, 
				InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.PAGENUM, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
	}


	private static void test4() {
		// Nine arguments select the path-based position overload that takes a password, which runs
		// SIGNBYPOSITIONTWO.
		signByPosition(InitDataUtil.pwd_path, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, 
				InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.PAGENUM, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
	}


	private static void test5(FileInputStream fis) {
		try {
		    // Reassigning the parameter does not change the caller's variable, because Java passes
		    // references by value; this method owns the stream it opens here and closes it in the
		    // finally block.
		    fis = new FileInputStream(InitDataUtil.path);
		    // Six stream arguments select the stream position overload without a password, which
		    // runs SIGNBYPOSITIONTHREE.
		    signByPosition(fis, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, 
					InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.CERTNUM);		
		} catch(Exception e) {
		        e.printStackTrace();
		    } finally {
			// The close runs whether signing succeeded or threw. A close failure is only printed
			// and is not rethrown.
			try {
			    if (fis != null) {
			    	fis.close();
			    }
			    } catch(IOException ioe) {	
				ioe.printStackTrace();
	    		}
			}
	}


	private static void test6(FileInputStream fis) {
		try {
		    fis = new FileInputStream(InitDataUtil.pwd_path);
		    // The extra PDFPASSWORD argument selects the password stream position overload, which
		    // runs SIGNBYPOSITIONFOUR.
		    signByPosition(fis, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, 
					InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);		
		} catch(Exception e) {
			        e.printStackTrace();
			    } finally {
				try {
				    if (fis != null) {
				    	fis.close();
				    }
			    } catch(IOException ioe) {	
				    		ioe.printStackTrace();
				    }
			}
	}


	private static void test7(FileInputStream fis) {
		try {
		    fis = new FileInputStream(InitDataUtil.path);
		    // Two six-argument stream keyword overloads exist, and the fifth argument's type
		    // decides between them. OPACITY here picks the opacity variant, SIGNBYKEYWORDTHREE.
		    signByKeyword(fis, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, 
					InitDataUtil.TIMESTAMP, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
		} catch(Exception e) {
				        e.printStackTrace();
				    } finally {
					try {
					    if (fis != null) {
					    	fis.close();
					    }
				    } catch(IOException ioe) {	
					    		ioe.printStackTrace();
					    }
				}
	}


	private static void test8(FileInputStream fis) {
		try {
		    fis = new FileInputStream(InitDataUtil.pwd_path);
		    // PDFPASSWORD in the fifth slot picks the password variant, SIGNBYKEYWORDFOUR, and the
		    // stream is opened on the protected file.
		    signByKeyword(fis, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, 
		    		InitDataUtil.TIMESTAMP, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
		} catch(Exception e) {
				        e.printStackTrace();
				    } finally {
					try {
					    if (fis != null) {
					    	fis.close();
					    }
				    } catch(IOException ioe) {	
					    		ioe.printStackTrace();
					    }
				}
	}


	private static void test9(FileInputStream fis) {
		try {
		    fis = new FileInputStream(InitDataUtil.path);
		    // Seven arguments with both seal type and opacity select SIGNBYKEYWORDFIVE.
		    signByKeyword(fis, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, 
		    		InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
		} catch(Exception e) {
				        e.printStackTrace();
				    } finally {
					try {
					    if (fis != null) {
					    	fis.close();
					    }
				    } catch(IOException ioe) {	
					    		ioe.printStackTrace();
					    }
				}
	}


	private static void test10(FileInputStream fis) {
		try {
		    fis = new FileInputStream(InitDataUtil.pwd_path);
		    // Adding the password to the seal-type and opacity arguments makes eight, which
		    // selects SIGNBYKEYWORDSIX.
		    signByKeyword(fis, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, 
		    		InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
		} catch(Exception e) {
				        e.printStackTrace();
				    } finally {
					try {
					    if (fis != null) {
					    	fis.close();
					    }
				    } catch(IOException ioe) {	
					    		ioe.printStackTrace();
					    }
				}
	}
	/**
	 * 服务器根据传过来的数据生成pdf
	 */
	public static String genealPDF(InvoiceBean model, String filePdfName, String ftlName, Configuration configuration) {		
		// Generation is passed on unchanged to GenealPDF; the return value is
		// its result.
		return com.gardaza.pdf.gen.GenealPDF.genealPDF(model, filePdfName, ftlName, configuration);
	}
	
	// ====================================================================
	// 手机端
	/**
	 * 手机和h5端根据关键字签章
	 */
	public static String signByKeyword(String filePath, String keyword, int leftOffset, boolean flag, String sealTypeCode, float opacity, String userid) {
		// A fresh factory per call means no init or add state carries over between signing
		// requests.
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// The method constant given to init must match the order of the arguments given to add.
		// preSign's result is passed to ResultCodeHandler.doHandlerResult, and that string is what
		// the caller receives.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYKEYWORDONE)
				.add(filePath, keyword, leftOffset, flag, sealTypeCode, opacity, userid).preSign());
	}
	/**
	 * 手机和h5端根据坐标签章
	 */
	public static String signByPosition(String filePath, float xPosition, float yPosition, int pageNum, boolean flag, String sealTypeCode, float opacity, String userid) {
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// This is the same chain as the keyword case, but the page number and x/y coordinates take
		// the place of the keyword and left offset.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYPOSITIONONE)
				.add(filePath, xPosition, yPosition, pageNum, flag, sealTypeCode, opacity, userid).preSign());
	}
	/**
	 * 手机和h5端按照关键字签章加密pdf
	 */
	public static String signByKeyword(String filePath, String keyword, int leftOffset, boolean flag, String sealTypeCode, float opacity, String pdfPassword, String userid) {
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// This is the keyword chain with pdfPassword inserted before userid, so the factory can
		// open an encrypted file.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYKEYWORDTWO)
				.add(filePath, keyword, leftOffset, flag, sealTypeCode, opacity, pdfPassword, userid).preSign());
	}
	/**
	 * 手机和h5端按照坐标签章加密pdf
	 */
	public static String signByPosition(String filePath, float xPosition, float yPosition, int pageNum, boolean flag, String sealTypeCode, float opacity, String pdfPassword, String userid) {
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// This is the position chain with pdfPassword inserted before userid.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYPOSITIONTWO)
				.add(filePath, xPosition, yPosition, pageNum, flag, sealTypeCode, opacity, pdfPassword, userid).preSign());
	}
	/**
	 * 手机和h5端根据坐标签章
	 */
	public static String signByPosition(InputStream pdfInputStream, float xPosition, float yPosition, int pageNum, boolean flag, String userid) {
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// It reads the PDF from the caller's stream rather than from a path. Closing the stream is
		// left to the caller, as the tests do in their finally blocks.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYPOSITIONTHREE)
				.add(pdfInputStream, xPosition, yPosition, pageNum, flag, userid).preSign());
	}
	/**
	 * 手机和h5端按照坐标签章加密pdf
	 */
	public static String signByPosition(InputStream pdfInputStream, float xPosition, float yPosition, int pageNum, boolean flag, String pdfPassword, String userid) {
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// This is the stream position variant that also carries the password.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYPOSITIONFOUR)
				.add(pdfInputStream, xPosition, yPosition, pageNum, flag, pdfPassword, userid).preSign());
	}
	/**
	 * 手机和h5端根据关键字签章
	 */
	public static String signByKeyword(InputStream pdfInputStream, String keyword, int leftOffset, boolean flag, float opacity, String userid) {
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// This stream keyword variant takes no seal type and only an opacity.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYKEYWORDTHREE)
				.add(pdfInputStream, keyword, leftOffset, flag, opacity, userid).preSign());
	}
	/**
	 * 手机和h5端按照关键字签章加密pdf
	 */
	public static String signByKeyword(InputStream pdfInputStream, String keyword, int leftOffset, boolean flag, String pdfPassword, String userid) {
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// This stream keyword variant takes a password but neither seal type nor opacity.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYKEYWORDFOUR)
				.add(pdfInputStream, keyword, leftOffset, flag, pdfPassword, userid).preSign());
	}
	/**
	 * 手机和h5端根据关键字签章
	 */
	public static String signByKeyword(InputStream pdfInputStream, String keyword, int leftOffset, boolean flag, String sealTypeCode, float opacity, String userid) {
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// This stream keyword variant takes both the seal type and the opacity.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYKEYWORDFIVE)
				.add(pdfInputStream, keyword, leftOffset, flag, sealTypeCode, opacity, userid).preSign());
	}
	/**
	 * 手机和h5端按照关键字签章加密pdf
	 */
	public static String signByKeyword(InputStream pdfInputStream, String keyword, int leftOffset, boolean flag, String sealTypeCode, float opacity, String pdfPassword, String userid) {
		SealSignFactoryMobileNew npsf = new SealSignFactoryMobileNew();
		// This is the fullest stream keyword variant: seal type, opacity and password.
		return ResultCodeHandler.doHandlerResult(npsf.init(SignMethodInfoMobile.SIGNBYKEYWORDSIX)
				.add(pdfInputStream, keyword, leftOffset, flag, sealTypeCode, opacity, pdfPassword, userid).preSign());
	}
	
	// ====================================================================
	// h5端
	/**
	 * h5端根据关键字签章
	 */
	public static String signByKeywordH5(String filePath, String tempPath, String keyword, int leftOffset, boolean flag, String sealTypeCode, float opacity, String certno, String signdata) {
		// The H5 path uses a separate factory and calls sign directly, without ResultCodeHandler,
		// so the raw code string reaches the caller.
		SealSignFactoryMobileH5 npsf = new SealSignFactoryMobileH5();
		// Two empty strings fill the third and fourth add slots, between tempPath and keyword.
		String code = npsf.init(SignMethodInfoMobile.SIGNBYKEYWORDH5ONE)
				.add(filePath, tempPath, "", "", keyword, leftOffset, flag, sealTypeCode, opacity, certno, signdata).sign(); 
		logger.info("根据关键字签章返回代码==========" + code);
		return code;
	}
	/**
	 * h5端根据坐标签章
	 */
	public static String signByPositionH5(String filePath, String tempPath, float xPosition, float yPosition, int pageNum, boolean flag, String sealTypeCode, float opacity, String certno, String signdata) {
		SealSignFactoryMobileH5 npsf = new SealSignFactoryMobileH5();
		// The numbers are turned into strings by concatenation. For example, xPosition 100f
		// becomes "100.0", pageNum 1 becomes "1" and opacity 0.5f becomes "0.5". Unlike the
		// keyword H5 method, the result is not logged.
		String sign = npsf.init(SignMethodInfoMobile.SIGNBYPOSITIONH5ONE)
				.add(filePath, tempPath, "", "", xPosition + "", yPosition + "", pageNum + "", flag, sealTypeCode, opacity + "", certno, signdata).sign();
		return sign;
	}
	// ====================================================================
	/**
	 * 手机根据pdf文件路径进行扫码
	 */
	public static String sign(String filePos, String pdfSignedPath) {
		// Defaults flag to true.
		return sign(filePos, pdfSignedPath, true);
	}
	/**
	 * 手机根据pdf文件路径进行扫码
	 */
	public static String sign(String filePos, String pdfSignedPath, boolean flag) {
		// These defaults are what gets reported when the reply is not 0 to 3 or when anything
		// throws.
		String code = "-1";
		String message = "其他错误";
        try {
            // A non-numeric reply makes parseInt throw NumberFormatException, which the catch
            // below turns into code -1.
            int respCode = Integer.parseInt(SealSignFactoryMobileNew.sign(filePos, pdfSignedPath, flag));
            // There is no default branch. A reply such as 7 keeps "-1" and "其他错误", while 2 yields
            // {"code":"2","message":"传入的数据不能为空"}.
            switch (respCode) {
                case 0:
                    code = "0";
                    message = "成功";
                    break;
                case 1:
                    code = "1";
                    message = "获取不到签名数据";
                    break;
                case 2:
                    code = "2";
                    message = "传入的数据不能为空";
                    break;
                case 3:
                    code = "3";
                    message = "解析传入数据失败";
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Only the sign call and parseInt can throw, and both run before the switch assigns
            // anything, so this branch always returns code -1.
            return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
        }
        // The messages are fixed constants, so building the JSON by concatenation needs no
        // escaping here.
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
	}
	// ====================================================================
	/**
	 * 手机根据pdf文件路径和加密证书编号进行扫码
	 */
	public static String sign(String key, String filePos, String pdfSignedPath, boolean flag) {
		String code = "-1";
		String message = "其他错误";
        try {
            // Same mapping as the three-argument form, with key passed to the factory ahead of the
            // file paths.
            int respCode = Integer.parseInt(SealSignFactoryMobileNew.sign(key, filePos, pdfSignedPath, flag));
            switch (respCode) {
                case 0:
                    code = "0";
                    message = "成功";
                    break;
                case 1:
                    code = "1";
                    message = "获取不到签名数据";
                    break;
                case 2:
                    code = "2";
                    message = "传入的数据不能为空";
                    break;
                case 3:
                    code = "3";
                    message = "解析传入数据失败";
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
        }
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
	}
	/**
	 * 手机根据pdf文件路径和加密证书编号进行扫码
	 */
	public static String sign(String key, String filePos, String pdfSignedPath) {
		// Defaults flag to true, like the two-path overload.
		return sign(key, filePos, pdfSignedPath, true);
	}
	
	// ====================================================================
	/**
	 * 校验pdf是否合法
	 */
	public static String verifySignSM2(String filePath) {
    	// Verification is delegated with the SM2CODE constant, and its string is returned
    	// unchanged.
    	return new NXServerSignShellSM2().verifySign(filePath, NXServerSignShellSM2.SM2CODE);		
	}
}
