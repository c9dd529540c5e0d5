/*
 * Runs the same request, sign and verify sequence as the mobile demo, but through
 * SealSignServerMobileH5NewUtils, and it always requests by keyword on InitDataUtil.path. The
 * pre-sign JSON response is checked, its hash is logged instead of an image being saved, and the
 * raw string is stored in FilePATH8. sealSign later reads key and filedata from that file. Signing
 * and verification both use FilePATH5, and main skips them when the first step fails.
 */
package com.gardaza.pdf.mobile.sign;

import com.alibaba.fastjson.JSON;
import com.gardaza.pdf.mobile.sign.bean.ResultInfo;
import com.gardaza.pdf.mobile.sign.util.InitDataUtil;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.SealSignServerMobileH5NewUtils;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * H5测试demo
 */
public class MobileInterfacesH5Demo {
    public static Logger logger = Logger.getLogger(MobileInterfacesH5Demo.class);
    private static FileInputStream fis = null;

    public static void main(String[] args) {
        // sealSign depends on the response that genHashCode saved, so it runs only on a true
        // result.
        if (genHashCode()) {
            sealSign();
            verifySign(InitDataUtil.FilePATH5);
        }
    }

    private static boolean genHashCode() {
        String sealMethodData = SealSignServerMobileH5NewUtils.signByKeyword(InitDataUtil.path,
                InitDataUtil.KEYWORD,
                InitDataUtil.OFFSET,
                InitDataUtil.TIMESTAMP,
                InitDataUtil.SEALTYPE,
                InitDataUtil.OPACITY,
                InitDataUtil.CERTNUM);
        // A non-blank response longer than 100 characters counts as success; a shorter one, such
        // as a brief error text, is logged below and returns false.
        if (StringUtils.isNotBlank(sealMethodData) && sealMethodData.length() > 100) {
            logger.info("返回数据长度_" + sealMethodData.length());
            analysisHash(sealMethodData);
            System.out.println("key_" + analysisKey(sealMethodData));
            System.out.println("filePos_" + analysisFilePos(sealMethodData));
            // Stored so that sealSign can recover key and filedata from disk.
            saveData(sealMethodData);
            return true;
        }
        logger.info("返回错误信息_" + sealMethodData);
        return false;
    }

    private static void sealSign() {
        //文件签名的key和filedata,由genHashCode保存的签名前接口的返回数据
        String sealMethodData = getData();
        // Each value is null if the saved data is blank or its own field is blank.
        String key = analysisKey(sealMethodData);
        String filePos = analysisFilePos(sealMethodData);
        String sign = SealSignServerMobileH5NewUtils.sign(key, filePos, InitDataUtil.FilePATH5);
        logger.info("签名结果_" + sign);
    }

    private static void verifySign(String filePath) {
        String verifySignSM2 = SealSignServerMobileH5NewUtils.verifySignSM2(filePath);
        logger.info("校验结果_" + verifySignSM2);
    }

    // 保存二维码和key关系

    private static String getData() {
        try {
            // Decodes with UTF-8, the same charset saveData encodes with; null is returned only if
            // that charset lookup throws.
            return new String(CommonUtil.readBytesFromFile(InitDataUtil.FilePATH8), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void saveData(String sealMethodData) {
        try {
            CommonUtil.writeBytesToFile(sealMethodData.getBytes("utf-8"), InitDataUtil.FilePATH8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    // 解析数据实现

    private static String analysisKey(String signByPosition) {
        if (StringUtils.isNotBlank(signByPosition)) {
            ResultInfo resultInfo = JSON.parseObject(signByPosition, ResultInfo.class);
            // A key that is present but blank gives null, the same as a null parse result.
            if (resultInfo != null && StringUtils.isNotBlank(resultInfo.getKey())) {
                return resultInfo.getKey();
            }
        } else {
            logger.info("解析数据不能为空");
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
            logger.info("解析数据不能为空");
        }
        return null;
    }

    //解析返回数据并打印文件hash
    private static void analysisHash(String signByPosition) {
        if (StringUtils.isNotBlank(signByPosition)) {
            ResultInfo resultInfo = JSON.parseObject(signByPosition, ResultInfo.class);
            // A missing or blank hash is skipped without logging; only a blank input string
            // produces a log line.
            if (resultInfo != null && StringUtils.isNotBlank(resultInfo.getHash())) {
                logger.info("文件hash_" + resultInfo.getHash());
            }
        } else {
            logger.info("解析数据不能为空");
        }
    }
}
