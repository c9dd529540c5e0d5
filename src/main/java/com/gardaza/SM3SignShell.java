/*
 * Splits signing into two phases: the signAndGetPdfHash variants return a map from sealControl for
 * an external signer, and mergeSign writes the returned signature bytes at a given position into a
 * pending PDF through the static SealControl.mergeSign.
 */
package com.gardaza;

import com.gardaza.pdfsign.SealControl;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.FileUtil;

import java.io.File;
import java.util.Map;

public class SM3SignShell extends SignShell {
    //预处理
    public boolean mergeSignPre(String fileData,String signedPdfPath,byte[] signData){
        // fileData has the form "position=hex"; only the first two parts after splitting are used,
        // and the hex part decodes as UTF-8 into the path of the pending PDF. Input without "=" is
        // logged and gives false, as does a missing pending file.
        String genTempFile = "";
        try{
            if(fileData.contains("=")){
                String[] split = fileData.split("=");
                String pos = split[0];
                String fileHexData = split[1];
                genTempFile = new String(CommonUtil.hexToByte(fileHexData),"utf-8");
                File file = new File(genTempFile);
                if(!file.exists()){
                    logger.info("中间临时pdf文件不存在");
                } else{
                    File signedPdfFile = new File(signedPdfPath);
                    if (signedPdfFile.exists()) {
                        // An existing output file is deleted first so that the merge writes a new
                        // file.
                        FileUtil.deleteFile(signedPdfPath);
                    }
                    return SealControl.mergeSign(genTempFile,signedPdfPath,signData,pos);
                }
            } else {
                logger.info("传入的参数错误_signedPdfPath_"+signedPdfPath+";fileData_"+fileData);
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            //删除中间pdf文件
            FileUtil.deleteFile(genTempFile);
        }
        return false;
    }
    public boolean mergeSign(String pdfPath, String signedPdfPath, byte[] signData,
                             String signPos) {
        return SealControl.mergeSign(pdfPath, signedPdfPath, signData, signPos);
    }

    /**
     * The map comes straight from sealControl; the fieldid, name and cn variants only add
     * arguments.
     */
    public Map signAndGetPdfHash() {
        return sealControl.signAndGetPdfHash();
    }


    public Map signAndGetPdfHashCN(String cn) {
        return sealControl.signAndGetPdfHashCN(cn);
    }

    public Map signAndGetPdfHash(String fieldid) {
        return sealControl.signAndGetPdfHash(fieldid);
    }

    public Map signAndGetPdfHash(String fieldid, String name) {
        return sealControl.signAndGetPdfHash(fieldid, name);
    }

    /**
     * @param id :自定义Id
     */
    public Map signAndGetPdfHashMseal(String id) {
        return sealControl.signAndGetPdfHashMseal(id);
    }

    public Map signAndGetPdfHashMseal(String id, String name) {
        return sealControl.signAndGetPdfHashMseal(id, name);

    }
}
