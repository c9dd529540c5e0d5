/*
 * Signs PDF documents through a remote signing service, and checks or lists the signatures already
 * in a file. Each signing path takes the same steps in order: it sets a signature dictionary on
 * the appearance, reserves hex space for /Contents with preCloseForMuSign, reads the range stream
 * and posts it to the service named by srvContainer, zero-pads the returned signature bytes
 * (optionally re-encoded with a timestamp) to the reserved size, and writes them with close. The
 * public sign and sginForRegion methods wrap these steps and turn their outcomes into string
 * codes. Verification and info listing both start from getSignatureNames, which records signature
 * fields and free-text annotations with an xref value, so that verifySign can flag signatures that
 * have a free-text annotation at a larger xref value.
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
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.gardaza.itextpdf.text.pdf.security.PdfPKCS7;
import com.gardaza.itextpdf.text.pdf.security.PdfPKCS7SM2;
import com.itextpdf.text.pdf.security.TSAClient;
import com.gardaza.itextpdf.text.pdf.security.TSAClientForGuoShui;
import com.gardaza.pdfsign.cert.CertSource;
import com.gardaza.pdfsign.cert.DefaultCertSource;
import com.gardaza.pdfsign.cert.SM2CertSource;
import com.gardaza.pdfsign.exceptions.PdfSignException;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.Config;
import com.gardaza.pdfsign.util.FileUtil;
import com.gardaza.pdfsign.util.ServerUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 国密(SM2)服务器签章
 * 
 */
public class NXServerSignShellSM2 extends SignShell
{

    public static String SM2CODE = "#ecc1";

    /**
     * Signs with signDetachedForNXServerSign, using the appearance held by sealControl, and maps
     * the outcome to a code. "0" means done. "9" means there is no appearance or its sign-bean
     * list is empty. "11" comes from an IllegalArgumentException, logged as a page number beyond
     * the document. "6" comes from a PdfSignException. "99" stays in place for I/O, document and
     * security failures, which are only logged.
     */
    @Override
    public String sign(String srvContainer, boolean timeFlag)
    {

        String result = "99";

        PdfSignatureAppearance sap = sealControl.getSap();

        try
        {
            // The null test comes first, so getSignBeanList is never called on a null appearance.
            if ((null != sap) && (sap.getSignBeanList().size() > 0))
            {
                logger.info("srvContainer=" + srvContainer);
                signDetachedForNXServerSign(sap, srvContainer, timeFlag);
                result = "0";
            }
            else
            {
                logger.info("签章缺少印章对象");
                result = "9";
            }
        }
        catch (IllegalArgumentException e)
        {
            logger.error("指定签章的页码超过了文档的最大页数");
            result = "11";
        }
        catch (PdfSignException e)
        {
            logger.error(CommonUtil.getExceptionInfo(e));
            result = "6";
        }
        catch (IOException e)
        {
            logger.error(CommonUtil.getExceptionInfo(e));
        }
        catch (DocumentException e)
        {
            logger.error(CommonUtil.getExceptionInfo(e));
        }
        catch (GeneralSecurityException e)
        {
            logger.error(CommonUtil.getExceptionInfo(e));
        }
        return result;
    }

    /**
     * 自定义控件签名接口
     * 
     * @param srvContainer
     * @param timeFlag
     * @param fieldName
     * @return
     */
    public String sginForRegion(String srvContainer, boolean timeFlag,
            String fieldName)
    {
        // Uses the same codes as sign, but signs into the named field.
        String result = "99";

        PdfSignatureAppearance sap = sealControl.getSap();

        try
        {
            if ((null != sap) && (sap.getSignBeanList().size() > 0))
            {
                logger.info("srvContainer=" + srvContainer);

                // With timeFlag set, this takes the fixed-size path, which can add a timestamp;
                // otherwise it takes the path that first asks the service for a probe signature to
                // size the reservation.
                if (timeFlag)
                {
                    // 带时间戳
                    signDetachedForNXServerSignForRegion(sap, srvContainer, timeFlag,
                            fieldName);
                }
                else
                {
                    // This probe-sized path adds no timestamp.
                    signDetachedForServerSignForResion(sap, srvContainer, timeFlag,
                            fieldName);
                }

                result = "0";
            }
            else
            {
                logger.info("签章缺少印章对象");
                result = "9";
            }
        }
        catch (IllegalArgumentException e)
        {
            logger.error("指定签章的页码超过了文档的最大页数");
            result = "11";
        }
        catch (PdfSignException e)
        {
            logger.error(CommonUtil.getExceptionInfo(e));
            result = "6";
        }
        catch (IOException e)
        {
            logger.error(CommonUtil.getExceptionInfo(e));
        }
        catch (DocumentException e)
        {
            logger.error(CommonUtil.getExceptionInfo(e));
        }
        catch (GeneralSecurityException e)
        {
            logger.error(CommonUtil.getExceptionInfo(e));
        }

        return result;
    }

    /**
     * [数字签名方法][不带时间戳签名] pdf在线签名
     * 
     * @param sap
     * @param srvContainer
     * @param timeFlag
     * @throws IOException
     * @throws DocumentException
     * @throws GeneralSecurityException
     */
    public static void signDetachedForServerSign(PdfSignatureAppearance sap, String srvContainer,
            boolean timeFlag)
            throws IOException, DocumentException, GeneralSecurityException
    {
        // 设置需要的Contents空间大小
        int estimatedSize = 6000;
        // SM2CertSource is asked only for its hash algorithm; the digest computed below covers a
        // fixed probe and is only logged, never placed in the signature.
        CertSource sm2CertSource = new SM2CertSource();
        // 得到签名者的证书链信息
        ExternalSignature externalSignature = sm2CertSource.getExternalSignature();
        String hashAlgorithm = externalSignature.getHashAlgorithm();
        logger.info("开始计算Hash值 algorithm === " + hashAlgorithm);
        InputStream data = new ByteArrayInputStream("123".getBytes());

        byte hash[] = DigestAlgorithms.digest(data, DigestAlgorithms.getMessageDigest(hashAlgorithm, "BC"));
        logger.info("Hash值：" + CommonUtil.bytesToHexString(hash));
        data.close();
        // Posting the probe bytes to the service returns a real signature, and its length sizes
        // the /Contents reservation before the document is prepared.
        byte encodedSig[] = ServerUtil.httpPostPdfSignBytes("123".getBytes(), srvContainer);
        // 估算Content空间长度
        estimatedSize = encodedSig.length + 8; // an SM2 signature (DER r and s) may be a few bytes longer than the probe
        // The dictionary copies reason, location, creator, contact and signing date from the
        // appearance and must be set before preCloseForMuSign reserves space.
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate())); // 时间戳
        sap.setCryptoDictionary(dic);

        HashMap exc = new HashMap();

        // Each byte needs two hex digits and the brackets add two characters, so a 120-byte probe
        // gives estimatedSize 128 and 258 reserved characters.
        exc.put(PdfName.CONTENTS, estimatedSize * 2 + 2);
        // 调用预签名
        sap.preCloseForMuSign(exc);

        logger.info("开始进行签名");
        // The bytes from the range stream prepared by preCloseForMuSign are read into memory and
        // posted as they are; despite the variable name, no digest is taken here.
        data = sap.getRangeStream();
        hash = CommonUtil.transInputstreamToBytes(data);
        data.close();

        logger.info("srvContainer=" + srvContainer);

        encodedSig = ServerUtil.httpPostPdfSignBytes(hash, srvContainer);

        PdfDictionary dic2 = new PdfDictionary();
        // If the second signature is more than 8 bytes longer than the probe, it does not fit, and
        // the method aborts with an IOException before close.
        if (estimatedSize < encodedSig.length)
        {
            throw new IOException("Not enough space");
        }

        // Zero bytes fill the rest, so the hex string matches the reserved length exactly.
        byte[] paddedSig = new byte[estimatedSize];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));

        // close writes this /Contents value into the space reserved earlier and finishes the
        // output.
        sap.close(dic2);

    }

    /**
     * 自动调服务器签名服务进行签名
     * 
     * @param sap
     * @param srvContainer
     * @param timeFlag
     * @throws IOException
     * @throws DocumentException
     * @throws GeneralSecurityException
     * @throws PdfSignException
     */
    private static void signDetachedForNXServerSign(PdfSignatureAppearance sap, String srvContainer,
            boolean timeFlag)
            throws IOException, DocumentException, GeneralSecurityException,
            PdfSignException
    {
        // 定义需要的Contents空间大小
        int estimatedSize = 6000;
        // The dictionary must be set before the reservation is made.
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate())); // 时间戳
        sap.setCryptoDictionary(dic);

        HashMap exc = new HashMap();

        // A fixed 10240 characters are reserved here instead of a size derived from estimatedSize.
        exc.put(PdfName.CONTENTS, 10240);
        // 调用预签名
        sap.preCloseForMuSign(exc);

        logger.info("开始进行签名");
        InputStream data = sap.getRangeStream();
        byte hash[] = CommonUtil.transInputstreamToBytes(data);
        data.close();

        logger.info("srvContainer=" + srvContainer);

        byte encodedSig[] = ServerUtil.httpPostPdfSignBytes(hash, srvContainer);

        // The service's signature bytes are parsed and re-encoded with a token from the TSA client
        // built from the configured TSA_IP and TSA_PORT, so the size check below applies to the
        // timestamped bytes.
        if (timeFlag)
        {
            logger.info("正在增加时间戳信息");
            TSAClient tsc = null;
            tsc = new TSAClientForGuoShui(Config.getValue("TSA_IP"),
                    Config.getValue("TSA_PORT"));

            PdfPKCS7 sgn = new PdfPKCS7(encodedSig);
            encodedSig = sgn.getEncodedPKCS7(tsc);
        }

        // Padded to the reserved space: 10240 characters hold (10240 - 2) / 2 bytes.
        if ((10240 - 2) / 2 < encodedSig.length)
        {
            throw new IOException("Not enough space");
        }
        byte[] paddedSig = new byte[(10240 - 2) / 2];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));

        // close writes this /Contents value into the reserved space.
        sap.close(dic2);

        logger.info("签名完成");

    }

    /**
     * 写入文件
     * 
     * @throws Exception
     */
    public static void writeFile(byte[] p7Bytes) throws Exception
    {
        // Writes the given bytes to a fixed path, replacing any earlier content, and logs once the
        // write returns.
        File file = new File("D:\\p7.txt");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(p7Bytes);
        logger.info("写入成功");
        fos.close();
    }

    /**
     * Codes: "13" for a missing file; "18" for an empty list or a signature entry without a name;
     * "30" when no named signature yields a PKCS#7 object; "14" when the service rejects a
     * signature, which stops the loop. "17" or "0" reflects the state of the last signature
     * checked, and any exception, including a null list, gives "99".
     */
    @Override
    public String verifySign(String pdfPath, String srvContainer)
    {

        String result = "0";

        if (!FileUtil.exists(pdfPath))
        {
            logger.info("文件不存在，验证失败");
            result = "13";
            return result;
        }

        PdfReader reader = null;

        try
        {
            // flag records whether any signature produced an object to verify, and decides the
            // "30" code after the loop.
            boolean flag = false;
            reader = new PdfReader(pdfPath);
            AcroFields af = reader.getAcroFields();
            ArrayList names = (ArrayList) this.getSignatureNames(reader);

            if (names.size() > 0)
            {
                for (Iterator iterator = names.iterator(); iterator.hasNext();)
                {
                    String[] name = (String[]) iterator.next();
                    // Entries without a field name are either free-text annotations, which are
                    // skipped, or unnamed signatures, which end the check with "18";
                    // getSignatureNames builds five-element arrays, so the length test passes for
                    // its entries.
                    if ((name[0] == null) || ("".equals(name[0])))
                    {
                        if ((name.length > 3) && ("freetext".equals(name[1])))
                        {
                            continue;
                        }
                        result = "18";
                        break;
                    }

                    // 获取PdfPKCS7对象
                    PdfPKCS7SM2 pk = PdfPKCS7SM2.verifySignatureSM2(af, name[0]);
                    // A field that yields no object is skipped without touching result.
                    if (pk == null)
                    {
                        continue;
                    }
                    flag = true;
                    // 服务器验证
                    boolean p7Flag = ServerUtil.httpPostPdfSignValidateDataSm2(pk,
                            srvContainer);
                    // name[3] is "0" when no free-text annotation has a larger xref value than the
                    // signature, and "1" when one does; each passing signature overwrites result,
                    // so a later "0" can replace an earlier "17".
                    if (p7Flag && "0".equals(name[3]))
                    {
                        result = "0";
                    }
                    else if (p7Flag && "1".equals(name[3]))
                    {
                        result = "17";
                    }
                    else
                    {
                        result = "14";
                        break;
                    }
                }
                // A list holding only free-text entries or unusable signature fields ends here
                // with "30".
                if (!flag)
                {
                    result = "30";
                }
            }
            else
            {
                // 没有数字签名
                result = "18";
            }
        }
        catch (Exception e)
        {

            e.printStackTrace();
            result = "99";
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        return result;
    }

    /**
     * Applies the same checks and codes as the two-argument form, with these differences: a null
     * list gives "99" directly, there is no "30" code, and only IOException is caught, so other
     * exceptions reach the caller.
     */
    @Override
    public String verifySign(String pdfPath, String srvContainer, boolean timestamp)
    {

        String result = "0";

        if (!FileUtil.exists(pdfPath))
        {
            logger.info("文件不存在，验证失败");
            result = "13";
            return result;
        }

        PdfReader reader = null;

        try
        {
            reader = new PdfReader(pdfPath);
            AcroFields af = reader.getAcroFields();
            ArrayList names = (ArrayList) this.getSignatureNames(reader);

            if (names == null)
            {
                result = "99";
            }
            else if (names.size() > 0)
            {

                for (Iterator iterator = names.iterator(); iterator.hasNext();)
                {
                    String[] name = (String[]) iterator.next();
                    if ((name[0] == null) || ("".equals(name[0])))
                    {
                        if ((name.length > 3) && ("freetext".equals(name[1])))
                        {
                            continue;
                        }
                        result = "18";
                        break;
                    }

                    // 获取PdfPKCS7对象
                    PdfPKCS7SM2 pk = PdfPKCS7SM2.verifySignatureSM2(af, name[0]);

                    // The service's boolean is turned into "0" or "14" and then compared as a
                    // string.
                    String p7Flag = ServerUtil.httpPostPdfSignValidateDataSm2(pk, srvContainer) ? "0" : "14";
                    if (p7Flag.equals("0") && "0".equals(name[3]))
                    {
                        result = "0";
                    }
                    else if (p7Flag.equals("0") && "1".equals(name[3]))
                    {
                        result = "17";
                    }
                    else
                    {
                        result = "14";
                        break;
                    }
                }
            }
            else
            {
                // 没有数字签名
                result = "18";
            }
        }
        catch (IOException e)
        {
            result = "99";
            logger.error(CommonUtil.getExceptionInfo(e));
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        return result;
    }

    /**
     * Returns bracketed text with one unquoted {certNumber,holderName,cn,signDate} group per named
     * signature field; free-text entries, whose name is empty, are skipped. A missing file gives
     * "13", and any exception, including a null list from getSignatureNames, gives "99".
     */
    @Override
    public String getSignInfo(String pdfPath, String srvContainer)
    {
        String result = "0";
        StringBuffer returnMsg = new StringBuffer("[");

        if (!FileUtil.exists(pdfPath))
        {
            logger.info("文件不存在，验证失败");
            result = "13";
            return result;
        }

        PdfReader reader = null;

        try
        {
            reader = new PdfReader(pdfPath);
            AcroFields af = reader.getAcroFields();
            ArrayList names = (ArrayList) this.getSignatureNames(reader);

            for (Iterator iterator = names.iterator(); iterator.hasNext();)
            {
                String[] name = (String[]) iterator.next();
                if ((name[0] == null) || ("".equals(name[0])))
                {
                    continue;
                }

                // 获取PdfPKCS7对象
                PdfPKCS7SM2 pk = PdfPKCS7SM2.verifySignatureSM2(af, name[0]);

                // The first certificate of the object is reported, and its serial number is
                // written in decimal.
                Certificate cert = pk.getCertificates()[0];

                // 证书序列号
                String certNumber = ((X509Certificate) cert).getSerialNumber()
                        .toString();

                // 证书持有者
                String cn = CommonUtil.getCN(
                        ((X509Certificate) cert).getSubjectDN().toString(), "CN");

                // 证书持有者名称
                String holderName = CommonUtil.getCN(
                        ((X509Certificate) cert).getSubjectDN().toString(), "CN");
                // 签名日期
                String date = new SimpleDateFormat("yy-MM-dd HH:mm:ss")
                        .format(pk.getSignDate().getTime());

                // Entries use a two-digit year and a 24-hour clock, and each group ends with a
                // comma that is trimmed after the loop.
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

            // This drops the trailing comma left after the final entry, if there is one, and
            // closes the bracket; a file without signatures gives "[]".
            returnMsg = new StringBuffer(returnMsg.toString().substring(0,
                    returnMsg.toString().length() - (returnMsg.length() > 1 ? 1 : 0)) + "]");
            return returnMsg.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = "99";
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        return result;
    }

    /**
     * 原生方法获取签章名称.
     * 
     * @param reader
     *            the reader
     * @return the signature names
     */
    public List getSignatureNames(PdfReader reader)
    {
        try
        {
            // Each entry is a String[5] holding the field name (empty for free text), the kind
            // "freetext" or "sig", the object number, a state, and the xref value used for
            // ordering. State "2" marks free text; for signatures, "0" means no free-text entry
            // has a larger xref value and "1" means one does. Any exception makes the method
            // return null.
            ArrayList aList = new ArrayList();
            long[] xref = reader.getXref();
            // xref1[k] takes xref[2k], the first of each pair: {a0,b0,a1,b1,a2,b2} gives
            // {a0,a1,a2,0}, and the extra slot keeps odd-length arrays in range, since length 5
            // needs three slots.
            long[] xref1 = new long[xref.length / 2 + 1];
            int index = 0;
            for (int i = 0; i < xref.length; i++)
            {
                long x = xref[i];
                if (i % 2 == 0)
                {
                    int j = index;
                    if (j < xref1.length)
                    {
                        xref1[j] = x;
                        index++;
                    }
                }
            }
            // Objects are fetched by number from 1, and xref1[i] supplies the ordering value for
            // object i.
            for (int i = 1; i < reader.getXrefSize(); i++)
            {
                PdfObject object = reader.getPdfObject(i);
                PdfReader.releaseLastXrefPartial(object);
                if (object instanceof PdfDictionary)
                {
                    PdfDictionary dictionary = (PdfDictionary) object;
                    PdfName type = (PdfName) PdfReader.getPdfObject(dictionary
                            .get(PdfName.TYPE));
                    // Only dictionaries whose /Type resolves to /Annot are examined.
                    if (PdfName.ANNOT.equals(type))
                    {
                        String[] annot = new String[5];

                        if (PdfName.FREETEXT
                                .equals(dictionary.getAsName(PdfName.SUBTYPE)))
                        {
                            annot[0] = "";
                            annot[1] = "freetext";
                            annot[2] = String.valueOf(i);
                            annot[3] = "2";
                            long lxref = xref1[i];
                            annot[4] = String.valueOf(lxref);
                            // A free-text entry found after a signature turns that signature to
                            // "1" when its own xref value is larger.
                            updateState(aList, lxref);
                            aList.add(annot);
                        }

                        if (PdfName.SIG.equals(dictionary.get(PdfName.FT)))
                        {

                            // The field name /T is read as a text string and becomes the entry's
                            // name.
                            PdfString name = (PdfString) dictionary.get(PdfName.T);

                            annot[0] = name.toUnicodeString();
                            annot[1] = "sig";
                            annot[2] = String.valueOf(i);

                            long lxref = xref1[i];
                            // A free-text entry found before the signature is judged by the same
                            // rule, so the state does not depend on scan order.
                            if (updateState1(aList, lxref) == -1)
                            {
                                annot[3] = "0";
                            }
                            else
                            {
                                annot[3] = "1";
                            }
                            annot[4] = String.valueOf(lxref);
                            aList.add(annot);
                        }
                    }
                }
            }
            return aList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns 0 when any free-text entry already listed has an xref value greater than xref,
     * otherwise -1, ignoring signature entries; for example, free text at 900 against xref 500
     * gives 0.
     */
    public int updateState1(ArrayList annots, long xref)
    {
        for (int i = 0; i < annots.size(); i++)
        {
            String[] annot = (String[]) annots.get(i);
            if ("freetext".equals(annot[1]))
            {
                long xref_1 = Long.valueOf(annot[4]);
                if (xref < xref_1)
                {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Sets to "1" every signature entry still at "0" whose xref value is below xref; for example,
     * signatures at 300 and 1200 with xref 900 change only the first.
     */
    public void updateState(ArrayList annots, long xref)
    {
        for (int i = 0; i < annots.size(); i++)
        {
            String[] annot = (String[]) annots.get(i);
            if (("sig".equals(annot[1])) && "0".equals(annot[3]))
            {
                long xref_1 = Long.valueOf(annot[4]);
                if (xref > xref_1)
                {
                    annot[3] = "1";
                }
            }
        }
    }

    /**
     * Shared by the static signing helpers and the instance methods.
     */
    private static final Logger logger = Logger.getLogger(NXServerSignShellSM2.class);

    /**
     * 自定义控件签名
     * 自动调服务器签名服务进行签名
     * 
     * @param sap
     * @param srvContainer
     * @param timeFlag
     * @param fieldName
     * @throws IOException
     * @throws DocumentException
     * @throws GeneralSecurityException
     * @throws PdfSignException
     */
    private static void signDetachedForNXServerSignForRegion(
            PdfSignatureAppearance sap, String srvContainer, boolean timeFlag,
            String fieldName)
            throws IOException, DocumentException, GeneralSecurityException,
            PdfSignException
    {
        // 定义需要的Contents空间大小
        int estimatedSize = 6000;
        // The dictionary must be set before the reservation is made.
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate())); // 时间戳
        sap.setCryptoDictionary(dic);

        HashMap exc = new HashMap();

        // Reserves 12002 hex characters, exactly enough for the 6000 padded bytes; the fieldName
        // overload of preCloseForMuSign targets the named field.
        exc.put(PdfName.CONTENTS, estimatedSize * 2 + 2);
        // 调用预签名
        sap.preCloseForMuSign(exc, fieldName);

        logger.info("开始进行签名");
        InputStream data = sap.getRangeStream();
        byte hash[] = CommonUtil.transInputstreamToBytes(data);
        data.close();

        logger.info("srvContainer=" + srvContainer);

        byte encodedSig[] = ServerUtil.httpPostPdfSignBytes(hash, srvContainer);

        // Uses the same timestamp re-encoding as the fixed-size path above, but the limit here is
        // 6000 bytes instead of 5119.
        if (timeFlag)
        {
            logger.info("正在增加时间戳信息");
            TSAClient tsc = null;
            tsc = new TSAClientForGuoShui(Config.getValue("TSA_IP"),
                    Config.getValue("TSA_PORT"));

            PdfPKCS7 sgn = new PdfPKCS7(encodedSig);
            encodedSig = sgn.getEncodedPKCS7(tsc);
        }

        // Padding to the reserved 6000 bytes: a signature longer than that is refused.
        if (estimatedSize < encodedSig.length)
        {
            throw new IOException("Not enough space");
        }
        byte[] paddedSig = new byte[estimatedSize];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));

        sap.close(dic2);

        logger.info("签名完成");

    }

    /**
     * 自定义控件的服务器签名
     *
     * @param sap
     * @param srvContainer
     * @param timeFlag
     * @param fieldName
     * @throws IOException
     * @throws DocumentException
     * @throws GeneralSecurityException
     */
    public static void signDetachedForServerSignForResion(
            PdfSignatureAppearance sap, String srvContainer, boolean timeFlag,
            String fieldName) throws IOException, DocumentException,
            GeneralSecurityException
    {
        // 设置需要的Contents空间大小
        int estimatedSize = 6000;
        // Differs from signDetachedForServerSign only in taking the hash algorithm from
        // DefaultCertSource and digesting through BouncyCastleDigest; the probe digest is still
        // only logged.
        CertSource defaultCertSource = new DefaultCertSource();
        // 得到签名者的证书链信息
        ExternalSignature externalSignature = defaultCertSource
                .getExternalSignature();
        String hashAlgorithm = externalSignature.getHashAlgorithm();
        logger.info("开始计算Hash值 algorithm === " + hashAlgorithm);
        InputStream data = new ByteArrayInputStream("123".getBytes());

        byte hash[] = DigestAlgorithms.digest(data, new BouncyCastleDigest()
                .getMessageDigest(hashAlgorithm));
        logger.info("Hash值：" + CommonUtil.bytesToHexString(hash));
        data.close();

        // The probe signature fixes the space: estimatedSize becomes its length plus 8, and
        // 2*estimatedSize+2 characters are reserved.
        byte encodedSig[] = ServerUtil.httpPostPdfSignBytes("123".getBytes(), srvContainer);
        // 估算Content空间长度
        estimatedSize = encodedSig.length + 8; // an SM2 signature (DER r and s) may be a few bytes longer than the probe

        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate())); // 时间戳
        sap.setCryptoDictionary(dic);

        HashMap exc = new HashMap();

        // The fieldName overload of preCloseForMuSign prepares the named field.
        exc.put(PdfName.CONTENTS, estimatedSize * 2 + 2);
        // 调用预签名
        sap.preCloseForMuSign(exc, fieldName);

        logger.info("开始进行签名");
        data = sap.getRangeStream();
        hash = CommonUtil.transInputstreamToBytes(data);
        data.close();

        logger.info("srvContainer=" + srvContainer);

        // The service's bytes are used directly, with no timestamp added on this path.
        encodedSig = ServerUtil.httpPostPdfSignBytes(hash, srvContainer);

        PdfDictionary dic2 = new PdfDictionary();
        // A signature longer than the probe-based reservation aborts before close.
        if (estimatedSize < encodedSig.length)
        {
            throw new IOException("Not enough space");
        }

        byte[] paddedSig = new byte[estimatedSize];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));

        // close writes the padded /Contents value into the named field's reserved space.
        sap.close(dic2);

    }

}
