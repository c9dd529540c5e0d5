/*
 * Runs a three-step mobile PDF sealing flow through SealSignServerMobileNewUtils: ask for a
 * pre-sign response, complete the signature, then verify the signed file. The pre-sign response is
 * a JSON string that is parsed into ResultInfo. Its imgdata is written out as an image, and the
 * whole string is stored in InitDataUtil.FilePATH8 so the signing step reads key and filedata back
 * from disk instead of taking them as arguments. Signing and verification both use
 * InitDataUtil.FilePATH5, and main goes past the first step only when that step reports success.
 */
package com.gardaza.pdf.mobile.sign;

import com.alibaba.fastjson.JSON;
import com.gardaza.pdf.mobile.sign.bean.ResultInfo;
import com.gardaza.pdf.mobile.sign.util.InitDataUtil;
import com.gardaza.pdf.mobile.sign.util.InitMethod;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.SealSignServerMobileNewUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MobileInterfacesDemo {
    public static Logger logger = Logger.getLogger(MobileInterfacesDemo.class);
    /**
     * Shared by every stream-based case in sealMethod; each case reassigns it and closes it in its
     * own finally block, so it holds no open stream between calls.
     */
    private static FileInputStream fis = null;

    public static void main(String[] args) {
        // sealSign reads the response that genQRCode saved, so it runs only when genQRCode
        // returned true; otherwise nothing is signed or verified.
        if (genQRCode()) {
            sealSign();
            verifySign(InitDataUtil.FilePATH5);
        }
    }

    //-- 获取二维码操作 --//

    /**
     * 获取二维码操作
     */
    private static boolean genQRCode() {
        //获取二维码接口
        int method = InitMethod.SIGNBYKEYWORDONE;
        // The result is a JSON string, or null when sealMethod gets an unknown code or a
        // stream-based request throws.
        String sealMethodData = sealMethod(method);
        // Only a non-blank response longer than 100 characters counts as success; anything
        // shorter, such as a 40-character error text, goes to the error log below and makes main
        // stop.
        if (StringUtils.isNotBlank(sealMethodData) && sealMethodData.length() > 100) {
            logger.info("返回数据长度_" + sealMethodData.length());
            //解析二维码
            analysisQRImg(sealMethodData, InitDataUtil.IMGPATH3);
            System.out.println("key_" + analysisKey(sealMethodData));
            System.out.println("filePos_" + analysisFilePos(sealMethodData));
            // Storing the raw response is what links this step to sealSign, which parses key and
            // filedata from this file.
            saveData(sealMethodData);
            return true;
        }
        // On a null response this logs the text "null", because string concatenation turns null
        // into that word.
        logger.info("返回错误信息_" + sealMethodData);
        return false;
    }

    /**
     * 印章服务器签名接口
     */
    private static void sealSign() {
        //文件签名的key和filedata，由genQRCode保存的签名二维码前的接口返回数据
        String sealMethodData = getData();
        // Both values come from separate parses of the same JSON, and each is null when the saved
        // data or its own field is blank.
        String key = analysisKey(sealMethodData);
        String filePos = analysisFilePos(sealMethodData);
        // main later passes this same FilePATH5 to verifySign.
        String sign = SealSignServerMobileNewUtils.sign(key, filePos, InitDataUtil.FilePATH5);
        logger.info("签名结果_" + sign);
    }

    private static void verifySign(String filePath) {
        String verifySignSM2 = SealSignServerMobileNewUtils.verifySignSM2(filePath);
        logger.info("校验结果_" + verifySignSM2);
    }

    // -- 保存二维码和key关系 -- //

    private static String getData() {
        try {
            // Decoding with UTF-8, the charset saveData encodes with, keeps non-ASCII characters
            // in the JSON intact; null is returned only if that charset lookup throws.
            return new String(CommonUtil.readBytesFromFile(InitDataUtil.FilePATH8), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void saveData(String sealMethodData) {
        try {
            // Encodes as UTF-8 so getData can decode the bytes back into the identical JSON
            // string.
            CommonUtil.writeBytesToFile(sealMethodData.getBytes("utf-8"), InitDataUtil.FilePATH8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    //--解析数据实现--//

    private static void analysisQRImg(String signByPosition, String imgPath) {
        if (StringUtils.isNotBlank(signByPosition)) {
            ResultInfo resultInfo = JSON.parseObject(signByPosition, ResultInfo.class);
            // The image is written only when both imgdata and filedata are present, so a response
            // without filedata saves no image even if it carries one.
            if (resultInfo != null && resultInfo.getImgdata() != null && resultInfo.getFiledata() != null) {
                // imgdata is passed through CommonUtil.hexToByte and the resulting bytes are
                // written to imgPath.
                CommonUtil.writeBytesToFile(CommonUtil.hexToByte(resultInfo.getImgdata()), imgPath);
            }
        } else {
            logger.info("解析数据qr二维码不能为空");
        }
    }

    private static String analysisKey(String signByPosition) {
        if (StringUtils.isNotBlank(signByPosition)) {
            ResultInfo resultInfo = JSON.parseObject(signByPosition, ResultInfo.class);
            // A key that is present but blank is treated as missing and gives null, the same as a
            // null parse result.
            if (resultInfo != null && StringUtils.isNotBlank(resultInfo.getKey())) {
                return resultInfo.getKey();
            }
        } else {
            logger.info("解析数据key不能为空");
        }
        return null;
    }

    private static String analysisFilePos(String signByPosition) {
        if (StringUtils.isNotBlank(signByPosition)) {
            ResultInfo resultInfo = JSON.parseObject(signByPosition, ResultInfo.class);
            if (resultInfo != null && StringUtils.isNotBlank(resultInfo.getFiledata())) {
                return resultInfo.getFiledata();
            }
        } else {
            logger.info("解析数据filedata不能为空");
        }
        return null;
    }

    //-- 获取二维码接口 --//

    private static String sealMethod(int key) {
        // Codes 1 to 4 pass a file path to the util, and codes 5 to 10 open a stream here. Codes
        // 3, 4, 6, 8 and 10 use pwd_path together with PDFPASSWORD, and the rest use path. Any
        // other code returns null, which genQRCode reports as failure.
        switch (key) {
            case 1: // 根据关键字签署pdf
                return SealSignServerMobileNewUtils.signByKeyword(InitDataUtil.path, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
            case 2: // 根据位置坐标签署pdf
                return SealSignServerMobileNewUtils.signByPosition(InitDataUtil.path, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
            case 3: // 根据关键字签署加密pdf
                return SealSignServerMobileNewUtils.signByKeyword(InitDataUtil.pwd_path, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
            case 4: // 根据位置坐标签署加密pdf
                return SealSignServerMobileNewUtils.signByPosition(InitDataUtil.pwd_path, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
            // Each stream case returns from inside try, so no case falls through to the next. The
            // finally block still closes fis after the util call has produced its string and
            // before the method exits. Compared with code 2, this position variant passes no
            // SEALTYPE or OPACITY.
            case 5:
                try {
                    fis = new FileInputStream(InitDataUtil.path);
                    return SealSignServerMobileNewUtils.signByPosition(fis, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.CERTNUM);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a file that cannot be opened, becomes a null result
                    // instead of propagating.
                    return null;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            case 6:
                try {
                    fis = new FileInputStream(InitDataUtil.pwd_path);
                    return SealSignServerMobileNewUtils.signByPosition(fis, InitDataUtil.XPOSITION, InitDataUtil.YPOSITION, InitDataUtil.PAGENUM, InitDataUtil.TIMESTAMP, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            // Unlike code 9, this keyword variant passes no SEALTYPE. Code 8 likewise leaves out
            // both SEALTYPE and OPACITY compared with code 10.
            case 7:
                try {
                    fis = new FileInputStream(InitDataUtil.path);
                    return SealSignServerMobileNewUtils.signByKeyword(fis, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            case 8:
                try {
                    fis = new FileInputStream(InitDataUtil.pwd_path);
                    return SealSignServerMobileNewUtils.signByKeyword(fis, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            case 9:
                try {
                    fis = new FileInputStream(InitDataUtil.path);
                    return SealSignServerMobileNewUtils.signByKeyword(fis, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.CERTNUM);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            case 10:
                try {
                    fis = new FileInputStream(InitDataUtil.pwd_path);
                    return SealSignServerMobileNewUtils.signByKeyword(fis, InitDataUtil.KEYWORD, InitDataUtil.OFFSET, InitDataUtil.TIMESTAMP, InitDataUtil.SEALTYPE, InitDataUtil.OPACITY, InitDataUtil.PDFPASSWORD, InitDataUtil.CERTNUM);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            // Covers every code outside 1 to 10.
            default:
                return null;
        }
    }
}
