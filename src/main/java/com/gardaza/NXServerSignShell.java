/*
 * Signs PDFs through a remote signing service and checks the signatures already in a PDF,
 * reporting outcomes as string codes. Signing takes the appearance prepared by the inherited
 * sealControl and reserves a Contents placeholder. It sends the document's byte ranges to the
 * service named by srvContainer, optionally wraps the returned PKCS#7 with a timestamp token, and
 * writes it into the placeholder. Verification scans every object for signature and free-text
 * annotations and uses their cross-reference values to flag signatures followed by a later
 * annotation. It then checks each signature locally and through the service. Timestamp server host
 * and port are read once, at class load, from a properties file.
 */
package com.gardaza;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.gardaza.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.gardaza.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.gardaza.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;
import com.gardaza.itextpdf.text.pdf.security.TSAClientForGuoShui;
import com.gardaza.pdfsign.cert.CertSource;
import com.gardaza.pdfsign.cert.DefaultCertSource;
import com.gardaza.pdfsign.exceptions.PdfSignException;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.Config;
import com.gardaza.pdfsign.util.FileUtil;
import com.gardaza.pdfsign.util.ServerUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Callers must let the inherited sealControl build its signature appearance first; both signing
 * entry points take it from there and return code 9 when it is missing or holds no seal beans.
 */
public class NXServerSignShell extends SignShell {

    /**
     * 服务端签名
     *
     * @param srvContainer
     * @param flag     是否增加时间戳
     * @return 返回错误代码
     */
    public String sign(String srvContainer, boolean flag) {

        // Stays 99 when an IOException, DocumentException or GeneralSecurityException escapes the
        // helper; the other catches set their own codes.
        String result = "99";

        PdfSignatureAppearance sap = sealControl.getSap();
        try {
            if (sap == null || sap.getSignBeanList().size() <= 0) {
                logger.info("签章缺少印章对象");
                return "9";
            }

            logger.info("srvContainer=" + srvContainer);

            // With the flag the timestamping path runs on the hex-decoded service reply; without
            // it the plain path first posts a probe to size the placeholder. Either helper's code
            // (0, 011 or -1) is returned as is.
            if (flag) {
                result = signDetachedForNXServerSign(sap, srvContainer, flag);
            } else {
                result = signDetachedForServerSign(sap, srvContainer, flag);
            }

        } catch (IllegalArgumentException e) {
            logger.error("指定签章的页码超过了文档的最大页数");
            result = "11";
        } catch (PdfSignException e) {
            logger.error(CommonUtil.getExceptionInfo(e));
            result = "6";
        } catch (IOException e) {
            logger.error(CommonUtil.getExceptionInfo(e));
        } catch (DocumentException e) {
            logger.error(CommonUtil.getExceptionInfo(e));
        } catch (GeneralSecurityException e) {
            logger.error(CommonUtil.getExceptionInfo(e));
        }
        return result;
    }

    /**
     * @param flag     是否增加时间戳
     * @param fieldName 预定义签名域的名称
     * @return String  返回错误代码
     */
    public String sginForRegion(String srvContainer, boolean flag, String fieldName) {

        String result = "99";

        PdfSignatureAppearance sap = sealControl.getSap();
        try {
            if (sap == null || sap.getSignBeanList().size() <= 0) {
                logger.info("签章缺少印章对象");
                return "9";
            }
            logger.info("srvContainer=" + srvContainer);
            if (flag) {
                // fieldName is passed on to preCloseForMuSign as the predefined field to sign
                // into.
                signDetachedForNXServerSignForRegion(sap, srvContainer, flag, fieldName);
            } else {
                signDetachedForServerSignForResion(sap, srvContainer, flag, fieldName);
            }
            // Code 0 is set whenever the chosen helper returns, because the region helpers return
            // nothing and signal failure only by throwing, for example the Not enough space
            // IOException.
            result = "0";
        } catch (IllegalArgumentException e) {
            logger.error("指定签章的页码超过了文档的最大页数");
            result = "11";
        } catch (PdfSignException e) {
            logger.error(CommonUtil.getExceptionInfo(e));
            result = "6";
        } catch (IOException e) {
            logger.error(CommonUtil.getExceptionInfo(e));
        } catch (DocumentException e) {
            logger.error(CommonUtil.getExceptionInfo(e));
        } catch (GeneralSecurityException e) {
            logger.error(CommonUtil.getExceptionInfo(e));
        }
        return result;
    }


    /**
     * 签名验证
     *
     * @param pdfPath
     * @param srvContainer
     * @return 返回错误代码
     */
    public String verifySign(String pdfPath, String srvContainer) {
        // Codes: 13 missing file, 99 unreadable PDF or failed scan, 18 no entries or an unnamed
        // non-free-text entry, 30 no entry yielding a PKCS#7, 31 failed local check, 14 service
        // rejection, 17 signature followed by a later annotation, 0 every checked signature
        // passes.
        String result = "0";
        if (!FileUtil.exists(pdfPath)) {
            logger.info("文件不存在，验证失败");
            result = "13";
            return result;
        }

        PdfReader reader = null;
        boolean flag = false;
        try {
            reader = new PdfReader(pdfPath);
            AcroFields af = reader.getAcroFields();
            ArrayList names = (ArrayList) getSignatureNames(reader);
            if (names == null) {
                result = "99";
            } else if (names.size() > 0) {
                for (Iterator i = names.iterator(); i.hasNext(); ) {
                    String[] name = (String[]) i.next();
                    // Unnamed entries are skipped only when they are free-text annotations;
                    // getSignatureNames gives every entry five slots, so the length test never
                    // stops a free-text entry.
                    if (name[0] == null || "".equals(name[0])) {
                        if (name.length <= 3 || !"freetext".equals(name[1])) {
                            result = "18";
                            break;
                        }
                        continue;
                    }

                    // Uses the library's stock PdfPKCS7 rather than the project's class imported
                    // above.
                    com.itextpdf.text.pdf.security.PdfPKCS7 pk = af.verifySignature(name[0]);
                    // A null result is passed over without setting flag, so it cannot change the
                    // code by itself.
                    if (pk == null) continue;
                    flag = true;
                    // The local check must pass before the service is asked; slot 3 then separates
                    // untouched signatures (0) from ones set to 1 because a free-text annotation
                    // sits after them.
                    if (pk.verify()) {
                        // 调接口
                        boolean p7Flag = ServerUtil.httpPostPdfSignValidateData(pk, srvContainer);
                        // A passing signature leaves result at 0 and the loop goes on, so 0
                        // survives only if every later entry passes too.
                        if (p7Flag && "0".equals(name[3])) {
                            result = "0";
                        } else if (p7Flag && "1".equals(name[3])) {
                            result = "17";
                            break;
                        } else {
                            result = "14";
                            break;
                        }
                    } else {
                        result = "31";
                        break;
                    }
                }
                // Runs after any break, so when no signature produced a PKCS#7 this also replaces
                // an earlier 18; a file holding only free-text annotations ends here with 30.
                if (!flag) {
                    result = "30";
                }
            } else {
                result = "18";
            }
        } catch (IOException | GeneralSecurityException e) {
            result = "99";
            logger.error(CommonUtil.getExceptionInfo(e));
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }


    /**
     * 签名验证
     *
     * @param pdfPath
     * @param srvContainer
     * @return 返回签名信息
     */
    public String getSignInfo(String pdfPath, String srvContainer) {
        // Returned only as 13 for a missing file, or unchanged when building the text throws.
        String result = "0";

        // Each signature adds {certNumber:<serial>,holderName:<CN>,cn:<CN>,signDate:<yy-MM-dd
        // HH:mm:ss>} and a comma that is trimmed below; keys and values are not quoted.
        StringBuffer returnMsg = new StringBuffer("[");

        if (!FileUtil.exists(pdfPath)) {
            logger.info("文件不存在，验证失败");
            result = "13";
            return result;
        }

        PdfReader reader = null;
        try {
            reader = new PdfReader(pdfPath);
        } catch (IOException e1) {
            e1.printStackTrace();
            return "99";
        }
        AcroFields af = reader.getAcroFields();
        // Unlike verifySign, unnamed entries and signatures without a PKCS#7 are skipped silently
        // here.
        ArrayList names = (ArrayList) getSignatureNames(reader);
        if (names == null) {
            reader.close();
            return "99";
        }
        for (Iterator i = names.iterator(); i.hasNext(); ) {
            String[] name =(String[])i.next();
   if(name[0]!=null&&!"".equals(name[0])){
            com.itextpdf.text.pdf.security.PdfPKCS7 pk = af.verifySignature(name[0]);
            if(pk!=null){
            // Only the first certificate of the PKCS#7 is read; its serial is printed in decimal
            // and its subject CN fills both holderName and cn.
            Certificate cert = pk.getCertificates()[0];
            String certNumber = ((X509Certificate)cert).getSerialNumber().toString();

            String cn = CommonUtil.getCN(((X509Certificate)cert).getSubjectDN().toString(), "CN");
            String holderName = CommonUtil.getCN(((X509Certificate)cert).getSubjectDN().toString(), "CN");
            String date=new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(pk
                    .getSignDate().getTime());

            returnMsg.append("{certNumber:");
            returnMsg.append(certNumber);
            returnMsg.append(",holderName:");
            returnMsg.append(holderName);
            returnMsg.append(",cn:");
            returnMsg.append(cn);
            returnMsg.append(",signDate:");
            returnMsg.append(date);
            returnMsg.append("},");
            }
            }
        }

        try{
            String _returnMsg = returnMsg.toString();
            // With no usable signature the output is []; otherwise the final comma is cut, so two
            // signatures give [{...},{...}].
            if(_returnMsg.equals("[")){
                _returnMsg += "]";
            }else{
                _returnMsg = _returnMsg.substring(0, _returnMsg.length() - 1);
                _returnMsg += "]";
            }
            return _returnMsg;
        }catch (Exception e) {
            e.printStackTrace();
            return result;
        }finally {
            // Closes the reader on the normal path as well, since the return value is computed
            // before finally runs.
            if (reader != null) {
                reader.close();
            }
        }
    }


    /**
     * 标识pdf文档中的所有的签名域
     *
     * @param reader
     * @return
     */
    public List getSignatureNames(PdfReader reader) {
        // Entries come in object-number order; null is returned if anything throws, which
        // verifySign and getSignInfo report as 99.
        try {
            ArrayList aList = new ArrayList();

            long[] xrefs = reader.getXref();
            if (xrefs == null) {
                return aList;
            }
            // Keeps the even-indexed values of the reader's xref array so xrefs2[i] lines up with
            // object i; e.g. a six-value array gives xrefs2 of length 4 holding xrefs[0],
            // xrefs[2], xrefs[4] and a final 0.
            long[] xrefs2 = new long[xrefs.length / 2 + 1];
            int j = 0;
            for (int i = 0; i < xrefs.length; i++) {
                long x = xrefs[i];
                if (i % 2 == 0) {
                    if (j < xrefs2.length) {
                        xrefs2[j] = x;
                        j++;
                    }
                }
            }

            // Object 0 is skipped; every other object is loaded and checked for an Annot
            // dictionary.
            for (int i = 1; i < reader.getXrefSize(); i++) {
                PdfObject object = reader.getPdfObject(i); // 获取对象
                PdfReader.releaseLastXrefPartial(object);
                if (!(object instanceof PdfDictionary))// 判断是否是PdfDictionary的实例
                    continue;
                PdfDictionary dictionary = (PdfDictionary) object;
                PdfName type = (PdfName) PdfReader.getPdfObject(dictionary.get(PdfName.TYPE));// 返回一个对象，去掉了间接引用(TYPE,Annot)
                if (!PdfName.ANNOT.equals(type)) {//false  不是注释
                    continue;
                }
                String[] annot = new String[5]; // [0]签名域名称 [1]注释类型 [2]对象编号 [3]状态 [4]xref位置
                // A free-text annotation is recorded with an empty name and state 2, and
                // updateState first marks any signature already listed with a smaller xref value
                // as modified.
                if (PdfName.FREETEXT
                        .equals(dictionary.getAsName(PdfName.SUBTYPE))) {
                    annot[0] = "";
                    annot[1] = "freetext";
                    annot[2] = String.valueOf(i);
                    annot[3] = "2";
                    long lxref = xrefs2[i];
                    annot[4] = String.valueOf(lxref);
                    updateState(aList, lxref);
                    aList.add(annot);
                }

                // An annotation that is also a signature field is read for its T name; a missing T
                // leaves name null and the resulting exception makes the method return null.
                if (PdfName.SIG.equals(dictionary.get(PdfName.FT))) {
                    PdfString name = (PdfString) dictionary.get(PdfName.T);// 得到印章名称
                    annot[0] = name.toUnicodeString();
                    annot[1] = "sig";
                    annot[2] = String.valueOf(i);
                    long lxref = xrefs2[i];
                    // updateState1 covers free-text annotations listed before this signature and
                    // updateState those found after, so the state comes out the same whichever
                    // object number is lower. E.g. signature xref 1200 and free text 3400 give
                    // state 1 in either order.
                    if (updateState1(aList, lxref) == -1) {
                        annot[3] = "0";
                    } else {
                        annot[3] = "1";
                    }
                    annot[4] = String.valueOf(lxref);
                    aList.add(annot);
                }

            }
            return aList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns 0 as soon as a listed free-text entry has a larger xref value than the given one,
     * otherwise -1; the signature scan turns 0 into state 1.
     */
    public int updateState1(ArrayList annots, long xref) {
     for(int i=0;i<annots.size();i++){
    String[] annot=(String[])annots.get(i);
    // 判断是否有注释且注释在印章之后
    if("freetext".equals(annot[1])){
    long  xref_1=Long.valueOf(annot[4]);
    if(xref<xref_1){
    return  0;
    }
    }
    }
    return -1;
    }
    // 注释在已有印章之后时，将印章标记为被修改
    public void updateState(ArrayList annots, long xref) {
    for(int i=0;i<annots.size();i++){
    String[] annot=(String[])annots.get(i);
    if("sig".equals(annot[1])&&"0".equals(annot[3])){
    long  xref_1=Long.valueOf(annot[4]);
    if(xref>xref_1){
    annot[3]="1";
    }
    }
    }
    }
    /**
     * 服务端签名
     *
     * @param sap
     * @throws IOException
     * @throws DocumentException
     * @throws GeneralSecurityException
     */
    public static String signDetachedForServerSign(PdfSignatureAppearance sap,
                                            String srvContainer, boolean flag) throws IOException, DocumentException,
            GeneralSecurityException {

        // Returns 0 on success, 011 when the service gives no usable signature, and stays -1 when
        // an IOException or DocumentException is caught.
        String resultStr = "-1";

        try {
            int estimatedSize = 6000;

            CertSource certif = new DefaultCertSource();

            certif.getExternalSignature();

            InputStream data = null;
            byte[] hash = (byte[]) null;

            // 用测试数据获取签名长度，以预留签名空间
            byte[] ocsp = CommonUtil.hexToByte(ServerUtil
                    .httpPostPdfSignData("123456".getBytes(), srvContainer));

            if (ocsp == null) return "011"; //数字签名失败

            // The probe reply's decoded length sets the reservation: a 1800-byte probe reserves
            // 1800*2+2 = 3602 characters below, two hex digits per byte plus the angle brackets of
            // a hex string.
            estimatedSize = ocsp.length;

            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
                    PdfName.ADBE_PKCS7_DETACHED);
            dic.setReason(sap.getReason());
            dic.setLocation(sap.getLocation());
            dic.setSignatureCreator(sap.getSignatureCreator());
            dic.setContact(sap.getContact());
            dic.setDate(new PdfDate(sap.getSignDate()));
            // Set before preCloseForMuSign so the dictionary carrying these reason, location,
            // creator, contact and date values is part of the document it prepares.
            sap.setCryptoDictionary(dic);

            HashMap exc = new HashMap();
            exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));
            sap.preCloseForMuSign(exc);
            logger.info("开始进行签名");
            // The range stream covers the prepared document except the Contents gap; its bytes go
            // to the service in full, so hash holds document content, not a digest.
            data = sap.getRangeStream();


            hash = CommonUtil.transInputstreamToBytes(data);
            data.close();

            logger.info("srvContainer=" + srvContainer);

            byte[] encodedSig = CommonUtil.hexToByte(ServerUtil
                    .httpPostPdfSignData(hash, srvContainer));

            // 数字签名失败，请检查！(服务端签名为空)
            if (encodedSig == null) return "011";

            PdfDictionary dic2 = new PdfDictionary();
            dic2.put(PdfName.CONTENTS, new PdfString(encodedSig)
                    .setHexWriting(true));
            // Here the decoded signature is written as returned, without padding to the reserved
            // size.
            sap.close(dic2);

            resultStr = "0";
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    public static void signDetachedForServerSignForResion(
            PdfSignatureAppearance sap, String srvContainer, boolean flag,
            String fieldName) throws IOException, DocumentException,
            GeneralSecurityException {
        int estimatedSize = 6000;

        CertSource certif = new DefaultCertSource();

        // Of the external signature only its hash algorithm name is used, and only for logging.
        ExternalSignature pks = certif.getExternalSignature();
        String hashAlgorithm = pks.getHashAlgorithm();

        logger.info("开始计算Hash值 algorithm === " + hashAlgorithm);

        InputStream data = new ByteArrayInputStream("123".getBytes());
        byte[] hash = (byte[]) null;

        // 用测试数据获取签名长度，以预留签名空间
        byte[] ocsp = ServerUtil.httpPostPdfSignBytes("123".getBytes(), srvContainer);

        // The raw probe reply sets both the reservation and the exact size every real signature is
        // padded to below.
        estimatedSize = ocsp.length;

        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
                PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);

        HashMap exc = new HashMap();
        exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));
        sap.preCloseForMuSign(exc, fieldName);
        logger.info("开始进行签名");
        data = sap.getRangeStream();


        hash = CommonUtil.transInputstreamToBytes(data);
        data.close();

        logger.info("srvContainer=" + srvContainer);

        byte[] encodedSig = ServerUtil.httpPostPdfSignBytes(hash, srvContainer);
        PdfDictionary dic2 = new PdfDictionary();
        // A signature longer than the probe reply is refused and a shorter one is zero-padded:
        // with a 1800-byte probe, a 1790-byte signature gets ten zero bytes and an 1810-byte one
        // throws.
        if (estimatedSize < encodedSig.length)
            throw new IOException("Not enough space");

        byte[] paddedSig = new byte[estimatedSize];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        sap.close(dic2);
    }

    /**
     * 服务端签名
     *
     * @param sap
     * @throws IOException
     * @throws DocumentException
     * @throws GeneralSecurityException
     */

    private static void signDetachedForNXServerSignForRegion(
            PdfSignatureAppearance sap, String srvContainer, boolean flag,
            String fieldName) throws IOException, DocumentException,
            GeneralSecurityException, PdfSignException {
        // No probe is sent here: the size must be fixed before preCloseForMuSign, while the
        // timestamp token is only added after the service replies.
        int estimatedSize = 6000;

        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
                PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);

        HashMap exc = new HashMap();
        // This path reserves a fixed 6000 bytes, which the signature, timestamp token included,
        // must fit within; a longer one is refused.
        exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));
        sap.preCloseForMuSign(exc, fieldName);
        logger.info("开始进行签名");
        InputStream data = sap.getRangeStream();


        byte[] hash = CommonUtil.transInputstreamToBytes(data);
        data.close();

        logger.info("srvContainer=" + srvContainer);

        byte[] encodedSig = ServerUtil.httpPostPdfSignBytes(hash, srvContainer);
        byte[] sigb = encodedSig;

        // 是否增加时间戳
        if (flag) {
            logger.info("正在增加时间戳信息");
            TSAClient tsc = null;
            tsc = new TSAClientForGuoShui(Config.getValue("TSA_IP"), Config
                    .getValue("TSA_PORT"));
            // The service reply is parsed as a PKCS#7 with the project's PdfPKCS7 and re-encoded
            // with a token obtained from the TSA.
            PdfPKCS7 sgn = new PdfPKCS7(sigb);
            //encodedSig 为PKCS7后的签名
            encodedSig = sgn.getEncodedPKCS7(tsc);

        }
        if (estimatedSize < encodedSig.length)
            throw new IOException("Not enough space");
        // paddedSig starts all zero, so the unused tail of the reservation stays zero bytes.
        byte[] paddedSig = new byte[estimatedSize];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
        PdfDictionary dic2 = new PdfDictionary();

        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        sap.close(dic2);
        logger.info("签名完成");
    }

    /**
     * 服务端签名
     *
     * @param sap
     * @throws IOException
     * @throws DocumentException
     * @throws GeneralSecurityException
     */

    private static String signDetachedForNXServerSign(PdfSignatureAppearance sap,
                                               String srvContainer, boolean flag) throws IOException, DocumentException,
            GeneralSecurityException, PdfSignException {

        // Stays -1 when an IOException, DocumentException or GeneralSecurityException is caught,
        // including the Not enough space IOException thrown below; PdfSignException is not caught
        // here and reaches sign as code 6.
        String resultStr = "-1";

        try {
            int estimatedSize = 6000;

            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
                    PdfName.ADBE_PKCS7_DETACHED);
            dic.setReason(sap.getReason());
            dic.setLocation(sap.getLocation());
            dic.setSignatureCreator(sap.getSignatureCreator());
            dic.setContact(sap.getContact());
            dic.setDate(new PdfDate(sap.getSignDate()));
            sap.setCryptoDictionary(dic);

            HashMap exc = new HashMap();
            exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));
            sap.preCloseForMuSign(exc);
            logger.info("开始进行签名");
            InputStream data = sap.getRangeStream();

            byte[] hash = CommonUtil.transInputstreamToBytes(data);
            data.close();

            logger.info("srvContainer=" + srvContainer);

            // The service reply here is hex text decoded to bytes; a null result returns 011
            // before any timestamping.
            byte[] encodedSig = CommonUtil.hexToByte(ServerUtil
                    .httpPostPdfSignData(hash, srvContainer));
            // 数字签名失败，请检查！(服务端签名为空)
            if (encodedSig == null) return "011";

            byte[] sigb = encodedSig;

            // 是否增加时间戳
            if (flag) {
                logger.info("正在增加时间戳信息");
                TSAClient tsc = null;
                // Uses the host and port read from timestamp.properties; both are null if the
                // static block could not load them.
                tsc = new TSAClientForGuoShui(TSA_IP, TSA_PORT);
                PdfPKCS7 sgn = new PdfPKCS7(sigb);
                // encodedSig 为PKCS7后的签名
                encodedSig = sgn.getEncodedPKCS7(tsc);
            }

            // The limit is the fixed 6000 bytes reserved above, checked after any timestamp token
            // has been added.
            if (estimatedSize < encodedSig.length)
                throw new IOException("Not enough space");
            byte[] paddedSig = new byte[estimatedSize];
            System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

            PdfDictionary dic2 = new PdfDictionary();

            dic2.put(PdfName.CONTENTS, new PdfString(paddedSig)
                    .setHexWriting(true));

            sap.close(dic2);
            logger.info("签名完成");

            resultStr = "0";
        } catch (IOException | DocumentException | GeneralSecurityException e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Writes the given bytes to a fixed file path, replacing any earlier content.
     */
    public static void writeFile(byte[] p7Bytes) throws Exception {
        File file = new File("D:\\p7.txt");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(p7Bytes);
        logger.info("写入成功");
        fos.close();
    }

    /**
     * Declared before the static block so it is already set when the block logs; static
     * initializers run in textual order.
     */
    private final static Logger logger = Logger
            .getLogger(NXServerSignShell.class);
    /**
     * Left null when loading timestamp.properties fails, since the static block only prints the
     * exception.
     */
    private static String TSA_IP;
    private static String TSA_PORT;

    // 从lib目录下的timestamp.properties读取时间戳服务器配置
    static {
        try {
            // Finds the jar or directory holding the log4j Logger class, URL-decoded so escapes
            // such as %20 become plain characters.
            String path = Logger.class.getProtectionDomain().getCodeSource().getLocation().getFile();
            path= URLDecoder.decode(path,"UTF-8");
            // Keeps the text up to the last lib plus one separator: /app/lib/log4j.jar gives index
            // 9 and /app/lib/timestamp.properties. With no lib in the path, index is 3 and only
            // the first three characters are kept.
            int index = path.lastIndexOf("lib") + 4;
            String desPath = path.substring(0, index) + "timestamp.properties";
            logger.info("获取的时间戳配置文件路径_" + desPath);

            Properties prop = new Properties();
            FileInputStream in = new FileInputStream(desPath);
            prop.load(in);
            in.close();
            TSA_IP = (String) prop.get("TSA_IP");
            TSA_PORT = (String) prop.get("TSA_PORT");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
