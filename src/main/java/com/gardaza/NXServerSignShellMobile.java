/*
 * Signs PDFs with detached PKCS#7 signatures and checks the signatures already in a PDF. Each
 * signing helper sets a signature dictionary on the appearance, reserves a fixed-size Contents
 * placeholder through preCloseForMuSign, and reads the byte-range stream. It then takes the
 * signature bytes from a hex argument or from a server post, may add a timestamp, and closes the
 * appearance with the padded bytes. sign and sginForRegion choose a helper by the boolean flag and
 * turn exceptions into string result codes. verifySign and getSignInfo both rely on
 * getSignatureNames, which walks objects by number to collect signature fields and FreeText
 * annotations and sets each signature's state by comparing xref offsets.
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The instance methods read the appearance from sealControl on each call; the signing work is done
 * in the static helpers below.
 */
public class NXServerSignShellMobile extends SignShell {
    /**
     * Returns "0" once a signature is written and "9" when there is no appearance or it holds no
     * sign beans. It returns "11" on IllegalArgumentException and "6" on PdfSignException. With
     * flag true the hex string is used as the finished container and timestamped; with false it
     * goes to signDetachedForServerSign.
     */
    public String sign(
            String srvContainer,
            boolean flag
    ) {
        // "99" is the fallback: the IO, document and security catches only log, so it is what
        // those failures return.
        String result = "99";
        PdfSignatureAppearance sap = sealControl.getSap();
        try {
            // getSignBeanList is called only after the null check, so a null appearance yields "9"
            // rather than a NullPointerException.
            if (sap != null && sap.getSignBeanList().size() > 0) {
                logger.info("srvContainer=" + srvContainer);
                if (flag) {
                    signDetachedForNXServerSign(sap, srvContainer, flag);
                } else {
                    signDetachedForServerSign(sap, srvContainer, flag);
                }
                result = "0";
            } else {
                logger.info("签章缺少印章对象");
                result = "9";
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
     * Uses the same result codes as sign, but the signature lands in the named field. In both
     * branches the signature comes from the server via srvContainer instead of being decoded from
     * hex.
     */
    public String sginForRegion(
            String srvContainer,
            boolean flag,String fieldName
    ) {
        String result = "99";
        PdfSignatureAppearance sap = sealControl.getSap();
        try {
            if (sap != null && sap.getSignBeanList().size() > 0) {
                logger.info("srvContainer=" + srvContainer);
                if (flag) {
                    signDetachedForNXServerSignForRegion(sap, srvContainer, flag,fieldName);
                } else {
                    signDetachedForServerSignForResion(sap, srvContainer, flag,fieldName);
                }
                result = "0";
            } else {
                logger.info("签章缺少印章对象");
                result = "9";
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
     * 验证签名
     *
     * @param pdfPath PDF文档名（包含全路径）
     */
    public String verifySign(String pdfPath, String srvContainer) {
        // Possible results: "13" missing file, "99" collection or read failure, "18" empty list or
        // a nameless non-FreeText entry, "30" no entry gave a PKCS7 object, "31" digest check
        // failed, "17" server accepted but state is "1", "14" server rejected.
        String result = "0";
        if (!FileUtil.exists(pdfPath)) {
            logger.info("文件不存在，验证失败");
            result = "13";
            return result;
        }
        PdfReader reader = null;
        // Set once any entry yields a PdfPKCS7; if none does, the result becomes "30" even when
        // the loop left "0".
        boolean flag = false;
        try {
            reader = new PdfReader(pdfPath);
            AcroFields af = reader.getAcroFields();
            List names1 = getSignatureNames(reader);
            // getSignatureNames returns either an ArrayList or null, so this cast holds and the
            // null check below catches its failure case.
            ArrayList names = (ArrayList) names1;
            if (names == null) {
                result = "99";
            } else if (names.size() > 0) {
                Iterator iterator = names.iterator();
                while (iterator.hasNext()) {
                    String[] name = (String[]) iterator.next();
                    // FreeText entries carry an empty name, so they always take the else branch.
                    if (name[0] != null && !"".equals(name[0])) {
                        com.itextpdf.text.pdf.security.PdfPKCS7 pk = af.verifySignature(name[0]);
                        if(pk == null){
                            continue;
                        }
                        flag = true;
                        // verify checks the signed digest locally; only on success is the same
                        // object posted to the server for its own check.
                        if (pk.verify()) {
                            boolean p7Flag = ServerUtil.httpPostPdfSignValidateData(pk, srvContainer);
                            // State "0" means no FreeText annotation has a larger xref offset than
                            // this signature; "1" means one does, which gives "17" and stops the
                            // loop.
                            if (p7Flag && "0".equals(name[3])) {
                                // A "0" does not break, so a later entry can still overwrite it
                                // with a failure code.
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
                    } else {
                        /*如果get到的签章不为freetext类型的注释且签名域名称为空则认为这个签名域已经被删除了故报错*/
                        if (name.length > 3 && "freetext".equals(name[1])) {
                            // Entries from getSignatureNames always have five slots, so in
                            // practice only the "freetext" type decides this.
                            continue;
                        } else {
                            result = "18";
                            break;
                        }
                    }
                }
                if (!flag) {
                    result = "30";
                }
            } else {
                // A list with no signature fields and no FreeText annotations is reported as "18".
                result = "18";
            }
        } catch (IOException | GeneralSecurityException e) {
            result = "99";
            logger.error(CommonUtil.getExceptionInfo(e));
        } finally {
            if (reader != null) {
                // The reader is closed on every path once it has been opened, including exception
                // paths.
                reader.close();
            }
        }
        return result;
    }

    public String getSignInfo(String pdfPath, String srvContainer) {
        // On success the result is a bracketed list of brace records with certNumber, holderName,
        // cn and signDate. Values are appended as they are, without quoting, and the date uses a
        // two-digit year pattern yy-MM-dd HH:mm:ss.
        String result = "0";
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
            // A read failure returns before any reader exists, so nothing needs closing here.
            return "99";
        }
        AcroFields af = reader.getAcroFields();
        List names2 = getSignatureNames(reader);
        ArrayList names = (ArrayList) names2;
        if (names == null) {
            // The reader is closed before the early return, because the finally block below is
            // only reached later.
            reader.close();
            return "99";
        }
        Iterator iterator = names.iterator();
        while (iterator.hasNext()) {
            String[] name = (String[]) iterator.next();
            if (name[0] != null && !"".equals(name[0])) {
                com.itextpdf.text.pdf.security.PdfPKCS7 pk = af.verifySignature(name[0]);
                // Entries without a PKCS7 object are skipped silently and add nothing to the list.
                if (pk != null) {
                    // Only the first certificate of the set is read, and it is cast to
                    // X509Certificate.
                    Certificate cert = pk.getCertificates()[0];
                    String certNumber = ((X509Certificate) cert).getSerialNumber().toString();
                    String cn = CommonUtil.getCN(((X509Certificate) cert).getSubjectDN().toString(), "CN");
                    // holderName and cn are both taken from the subject DN's CN value, so the two
                    // fields carry the same text.
                    String holderName = CommonUtil.getCN(((X509Certificate) cert).getSubjectDN().toString(), "CN");
                    String date = new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(pk.getSignDate().getTime());
                    returnMsg.append("{");
                    returnMsg.append("certNumber:");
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

        try {
            String _returnMsg = returnMsg.toString();
            // This trims the trailing comma: "[" with nothing appended becomes "[]", while
            // "[{...}," becomes "[{...}]" by replacing its last character.
            if (_returnMsg.equals("[")) {
                _returnMsg = _returnMsg + "]";
            } else {
                _returnMsg = _returnMsg.substring(0, _returnMsg.length() - 1) + "]";
            }
            result = _returnMsg;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return result;

    }


    /**
     * 遍历文档中的对象，收集签名域和FreeText注释，每项为
     * [签名域名称, 类型, 对象号, 状态, xref偏移]
     */
    public List getSignatureNames(PdfReader reader) {
        // Any exception, such as a ClassCastException on an unexpected Type or T value, makes this
        // return null; a reader without an xref array yields an empty list.
        try {
            ArrayList aList = new ArrayList();
            long[] xref = reader.getXref();
            if (xref == null) {
                return aList;
            }
            //2，把xref长度数组转换成1/2长度+1的数组
            long[] xref1 = new long[xref.length / 2 + 1];
            // The xref array holds two longs per object. Only the even positions, the first value
            // of each pair, are kept, so xref1[n] belongs to object n. For example, a length of 10
            // fills slots 0 to 4 and leaves slot 5 at 0.
            int index = 0;
            for (int i = 0; i < xref.length; i++) {
                long x = xref[i];
                //1，保留xref偶数位的元素
                if (i % 2 == 0) {
                    int j = index;
                    // This guard keeps index inside xref1; with an even xref length one slot stays
                    // spare.
                    if (j < xref1.length) {
                        xref1[j] = x;
                        index++;
                    }
                }
            }
            // The bound keeps xref1[i] in range. The loop starts at 1 because entry 0 of a PDF
            // cross-reference table is the head of the free list.
            int objectCount = Math.min(reader.getXrefSize(), xref1.length);
            for (int i = 1; i < objectCount; ++i) {
                PdfObject object = reader.getPdfObject(i);
                // Releases the object just loaded when the reader is partial, so walking every
                // object does not keep them all in memory.
                PdfReader.releaseLastXrefPartial(object);
                if (object instanceof PdfDictionary) {
                    PdfDictionary dictionary = (PdfDictionary) object;
                    // Type may be an indirect reference, so it is resolved before the comparison.
                    PdfName type = (PdfName) PdfReader.getPdfObject(dictionary.get(PdfName.TYPE));
                    if (PdfName.ANNOT.equals(type)) {
                        //判断获取到的签名域是不是Annotation
                        String[] annot = new String[5];
                        if (PdfName.FREETEXT.equals(dictionary.getAsName(PdfName.SUBTYPE))) {
                            annot[0] = "";
                            annot[1] = "freetext";
                            annot[2] = String.valueOf(i);
                            annot[3] = "2";
                            long lxref = xref1[i];
                            annot[4] = String.valueOf(lxref);
                            // Any signature collected earlier with state "0" and a smaller offset
                            // is flipped to "1". The check at 308 handles FreeText collected
                            // before the signature, so the final state does not depend on object
                            // order. Example: a signature at 500 and FreeText at 900 ends as "1"
                            // in either order.
                            updateState(aList, lxref);
                            aList.add(annot);
                        }
                        if (PdfName.SIG.equals(dictionary.get(PdfName.FT))) {
                            // A missing T makes toUnicodeString throw, which the outer catch turns
                            // into a null result.
                            PdfString name = (PdfString) dictionary.get(PdfName.T);
                            annot[0] = name.toUnicodeString();
                            annot[1] = "sig";
                            annot[2] = String.valueOf(i);
                            long lxref = xref1[i];
                            if (updateState1(aList, lxref) == -1) {
                                annot[3] = "0";
                            } else {
                                annot[3] = "1";
                            }
                            annot[4] = String.valueOf(lxref);
                            aList.add(annot);
                        }
                    }
                }
            }
            return aList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 as soon as one FreeText entry has a strictly larger offset than xref, otherwise
     * -1; equal offsets do not count.
     */
    public int updateState1(ArrayList annots, long xref) {
        for (int i = 0; i < annots.size(); i++) {
            String[] annot = (String[]) annots.get(i);
            //判断是否是FreeText
            if ("freetext".equals(annot[1])) {
                //拿到FreeText的索引
                long xref_1 = Long.valueOf(annot[4]);
                //如果是被撤销的签章返回0
                if (xref < xref_1) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Changes the entry arrays in place, and only signature entries still at "0" can become "1".
     */
    public void updateState(ArrayList annots, long xref) {
        for (int i = 0; i < annots.size(); i++) {
            String[] annot = (String[]) annots.get(i);
            //判断是否是sig
            if ("sig".equals(annot[1]) && "0".equals(annot[3])) {
                //拿到签名域的索引
                long xref_1 = Long.valueOf(annot[4]);
                //如果是被撤销的签章则标记为1
                if (xref > xref_1) {
                    annot[3] = "1";
                }
            }
        }
    }

    /**
     * srvContainer must be the finished signature as hex; it is decoded and written with no server
     * call.
     */
    public static void signDetachedForServerSign(PdfSignatureAppearance sap,
                                                 String srvContainer,
                                                 boolean flag) throws IOException, DocumentException, GeneralSecurityException {
        if (StringUtils.isBlank(srvContainer)) {
            // This reaches sign's PdfSignException catch, giving "6".
            throw new PdfSignException("签名数据不能为空");
        }
        int estimatedSize = 6000;
        CertSource certSource = new DefaultCertSource();
        ExternalSignature pks = certSource.getExternalSignature();
        pks.getHashAlgorithm();
        // 进行签名方法
        InputStream data = null;
        byte[] hash = null;
        // Two hex characters make one byte, so 12000 hex characters give 6000 bytes. The
        // placeholder then becomes 6000*2+2 = 12002 characters: the hex digits plus the two angle
        // brackets of a PDF hex string.
        estimatedSize = srvContainer.length() / 2;
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);
        HashMap exc = new HashMap();
        exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));
        // preCloseForMuSign fixes the byte ranges, so it must follow setCryptoDictionary and
        // precede getRangeStream and close.
        sap.preCloseForMuSign(exc);
        // 开始进行签名
        logger.info("开始进行签名");
        data = sap.getRangeStream();
        hash = CommonUtil.transInputstreamToBytes(data);
        data.close();
        logger.info("signData=" + srvContainer);
        byte[] sign = CommonUtil.hexToByte(srvContainer);
        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(sign).setHexWriting(true));
        // close fills the reserved Contents space; the signature is written without padding here.
        sap.close(dic2);
    }

    /**
     * Calls the server twice. The first call, on fixed probe bytes, only measures the signature
     * length to size the placeholder; the second signs the real byte range.
     */
    public static void signDetachedForServerSignForResion(PdfSignatureAppearance sap,
                                                 String srvContainer,
                                                 boolean flag,String fieldName) throws IOException, DocumentException, GeneralSecurityException {
        int estimatedSize = 6000;
        // 调用服务器签名接口
        CertSource certSource = new DefaultCertSource();
        ExternalSignature pks = certSource.getExternalSignature();
        String digestAlgorithm = pks.getHashAlgorithm();
        logger.info("开始计算Hash值 algorithm === " + digestAlgorithm);
        InputStream data = new ByteArrayInputStream("123".getBytes());
        byte[] hash = null;
        byte[] encodedSig = ServerUtil.httpPostPdfSignBytes("123".getBytes(),srvContainer);
        // The real signature must not be longer than this probe result, or the check below throws
        // "Not enough space".
        estimatedSize = encodedSig.length;
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);
        HashMap exc = new HashMap();
        exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));
        sap.preCloseForMuSign(exc,fieldName);
        // 开始进行签名
        logger.info("开始进行签名");
        data = sap.getRangeStream();
        hash = CommonUtil.transInputstreamToBytes(data);
        data.close();
        logger.info("srvContainer=" + srvContainer);
        encodedSig = ServerUtil.httpPostPdfSignBytes(hash,srvContainer);
        PdfDictionary dic2 = new PdfDictionary();
        if (estimatedSize < encodedSig.length) {
            throw new IOException("Not enough space");
        }
        // The remaining bytes stay zero so the hex string fills the placeholder exactly. For
        // example, with 3000 bytes reserved and a 2900-byte signature, 100 zeros follow it.
        byte[] paddedSig = new byte[estimatedSize];//预留位置
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        sap.close(dic2);
    }

    private static void signDetachedForNXServerSignForRegion(PdfSignatureAppearance sap,
                                                 String srvContainer,
                                                 boolean flag,String fieldName) throws IOException, DocumentException, GeneralSecurityException, PdfSignException {
        // Fixed at 6000 bytes, so the signature, timestamp included, must not exceed this; a
        // longer one is refused.
        int estimatedSize = 6000;
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);
        HashMap exc = new HashMap();
        exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));
        sap.preCloseForMuSign(exc,fieldName);
        // 开始进行签名
        logger.info("开始进行签名");
        InputStream data = sap.getRangeStream();
        byte[] hash = CommonUtil.transInputstreamToBytes(data);
        data.close();
        logger.info("srvContainer=" + srvContainer);
        // The server returns the PKCS7 container for the byte-range bytes read above.
        byte[] encodedSig = ServerUtil.httpPostPdfSignBytes(hash,srvContainer);
        if (flag) {
            logger.info("正在增加时间戳信息");
            TSAClient tsc = null;
            // Host and port are read through Config on each call, unlike the other timestamp path,
            // which uses the static fields.
            tsc = new TSAClientForGuoShui(Config.getValue("TSA_IP"), Config.getValue("TSA_PORT"));
            // 加入时间戳信息
            PdfPKCS7 sgn = new PdfPKCS7(encodedSig);
            encodedSig = sgn.getEncodedPKCS7(tsc);
        }
        if (estimatedSize < encodedSig.length) {
            throw new IOException("Not enough space");
        }
        byte[] paddedSig = new byte[estimatedSize];//预留位置
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        sap.close(dic2);
        logger.info("签名完成");
    }

    /**
     * srvContainer is the finished container as hex, and flag is always true when this is reached
     * from sign.
     */
    private static void signDetachedForNXServerSign(PdfSignatureAppearance sap,
                                                    String srvContainer,
                                                    boolean flag) throws IOException, DocumentException, GeneralSecurityException, PdfSignException {
        // 6000 bytes becomes a placeholder of 12002 hex characters.
        int estimatedSize = 6000;
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);
        HashMap exc = new HashMap();
        exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));
        sap.preCloseForMuSign(exc);
        // 开始进行签名
        logger.info("开始进行签名");
        InputStream data = sap.getRangeStream();
        CommonUtil.transInputstreamToBytes(data);
        data.close();
        logger.info("signData=" + srvContainer);
        byte[] encodedSig = CommonUtil.hexToByte(srvContainer);
        if (flag) {
            logger.info("正在增加时间戳信息");
            TSAClient tsc = null;
            // Uses the values loaded in the static block, which stay null if that block failed.
            tsc = new TSAClientForGuoShui(TSA_IP, TSA_PORT);
            // 加入时间戳信息
            PdfPKCS7 sgn = new PdfPKCS7(encodedSig);
            encodedSig = sgn.getEncodedPKCS7(tsc);
        }
        if (estimatedSize < encodedSig.length) {
            throw new IOException("Not enough space");
        }
        byte[] paddedSig = new byte[estimatedSize];//预留位置
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        sap.close(dic2);
        logger.info("签名完成");
    }

    private static final Logger logger = Logger.getLogger(NXServerSignShellMobile.class);
    /**
     * Both fields are set only by the static block and remain null when the properties file cannot
     * be read.
     */
    private static String TSA_IP;
    private static String TSA_PORT;

    static {
        try {
            // Finds the code-source location of the jar or directory holding Logger and
            // URL-decodes it, so an escaped space becomes a real space.
            String path = URLDecoder.decode(Logger.class.getProtectionDomain().getCodeSource().getLocation().getFile(),"UTF-8");
            // Keeps the text up to "lib" plus one character. For "/app/lib/log4j.jar", lastIndexOf
            // gives 5 and 5+4 gives 9, so the result is "/app/lib/". Without "lib", the index is
            // -1 and only the first three characters remain.
            String lastNumPath = path.substring(0,path.lastIndexOf("lib")+4);
            String desPath = lastNumPath+ "timestamp.properties";
            logger.info("获取的时间戳配置文件路径_"+desPath);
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

    /**
     * Writes the bytes to a fixed path, replacing any earlier content; the stream is not closed if
     * write throws.
     */
    public static void writeFile(byte[] p7Bytes) throws Exception {
        File file = new File("D:\\p7.txt");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(p7Bytes);
        logger.info("写入成功");
        fos.close();
    }
}
