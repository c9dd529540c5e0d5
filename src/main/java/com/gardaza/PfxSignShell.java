/*
 * Keeps one seal image plus a PKCS#12 certificate and its password, and passes them to the
 * inherited sealControl to place seal images and then sign the PDF. One of the initSoftSeal
 * variants fills these three values. Each initSoftSeal variant ends by checking the certificate
 * bytes against the password through PFXControl. The add methods pass only the image and
 * positioning data. The sign variants build a PFXCertSource from the certificate pair and, when
 * SEAL_LOG is on, report the signing to a long-certificate or short-certificate log, chosen by the
 * certificate's validity span. Callers init, add seals and then sign, as addSealMoreParams does
 * for a chain of seals.
 */
package com.gardaza;

import com.esa2000.seal.draw.SealDraw;
import com.esa2000.seal.generator.BmpSealGen;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.gardaza.itextpdf.text.pdf.security.auth.AuthValidater;
import com.gardaza.itextpdf.text.pdf.security.auth.PFXControl;
import com.gardaza.pdfsign.cert.CertSource;
import com.gardaza.pdfsign.cert.PFXCertSource;
import com.gardaza.pdfsign.pfxseal.SealParser;
import com.gardaza.pdfsign.seal.draw.CircleSealDraw_diameter40;
import com.gardaza.pdfsign.server.Esa2012Util;
import com.gardaza.pdfsign.server.ShellExtendForSubCerter;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.Config;
import com.gardaza.pdfsign.util.ImageProcess;
import com.gardaza.pdfsign.util.PFXUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class PfxSignShell extends SignShell {
    private final static Logger logger = Logger.getLogger(PfxSignShell.class);
    /**
     * Only the two byte-array seal-file parsers assign this, and each call replaces it with a new
     * parser.
     */
    private SealParser sealParser = null;
    /**
     * All three values are replaced by each initSoftSeal variant; the add methods read only the
     * image, while the sign methods read the certificate pair and, for short-certificate logs, the
     * image too.
     */
    private byte[] sealImgBytes;//印章图片文件
    private byte[] pfxCertBytes;//证书文件
    private String pfxCertPwd;//证书口令


    /**
     * The string is turned into bytes with the platform default charset before parsing, so its
     * content must survive that conversion unchanged.
     */
    public void initSoftSealByString(String pfx) {
        initSoftSeal(pfx.getBytes());
    }

    //直接根据证书生产印章
    public void initSoftSealCreateImage(String fpxPath, String pfxPwd, String sealType) {
        // Reads the PKCS#12 file and uses its certificate CN as the seal text for a round seal
        // rendered as a 99 by 99 BMP. The password is stored before the file is read. Any
        // exception is only printed. This path neither calls validatePfxCert nor sets sealCode or
        // operLoginName.
        try {
            this.pfxCertPwd = pfxPwd;
            this.pfxCertBytes = CommonUtil.readBytesFromFile(fpxPath);
            //证书获取用户名
            PFXUtil pfxUtil = new PFXUtil(this.pfxCertBytes, pfxPwd);
            String cn = pfxUtil.getCertificateCN();
            SealDraw sealDraw = new CircleSealDraw_diameter40(sealType, cn);
            this.sealImgBytes = new BmpSealGen(99, 99).generate(sealDraw);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /*
     * 解析软印章文件，取出印章图片、证书及口令
     * pfxSealBytes 软印章文件
     * */
    public void initSoftSeal(byte[] pfxSealBytes) {
        // A parse failure is logged in full and rethrown as a RuntimeException; the image,
        // certificate and password fields keep their earlier values because they are assigned only
        // after parsing succeeds.
        try {
            sealParser = new SealParser();
            sealParser.parser(pfxSealBytes);
        } catch (Exception e) {
            logger.error(CommonUtil.getExceptionInfo(e));
            throw new RuntimeException("解析软印章文件失败！");
        }
        sealImgBytes = sealParser.getSealImageData();
        pfxCertBytes = sealParser.getPfxCertBytes();
        pfxCertPwd = sealParser.getPfxCertPwd();
        // sealCode and operLoginName are needed later only by the long-certificate log in the sign
        // methods.
        this.sealCode = sealParser.getSealCode();
        this.operLoginName = sealParser.getOperLoginName();
        // Validation runs after the fields are assigned, so the shell already holds the new values
        // whatever validatePfxCert does with a bad pair.
        PFXControl pfxControl = new PFXControl();
        pfxControl.validatePfxCert(pfxCertBytes, pfxCertPwd);
    }

    /*
     * 解析软印章文件，并在印章图片上写入验章码
     * pfxSealBytes： 软印章文件
     * ID: 验章码
     * */
    public void initSoftSeal(byte[] pfxSealBytes, String ID, Font font, Color color, Integer x, Integer y, float alpha) {
        // Same as the single-argument parser, except that ID is stamped onto the seal image before
        // any seal is placed.
        try {
            sealParser = new SealParser();
            sealParser.parser(pfxSealBytes);
        } catch (Exception e) {
            logger.error(CommonUtil.getExceptionInfo(e));
            throw new RuntimeException("解析软印章文件失败！");
        }
        sealImgBytes = sealParser.getSealImageData();
        // 在印章图片上添加水印文字，返回新的印章图片流
        sealImgBytes = ImageProcess.drawText(sealImgBytes, ID, font, color, x, y, alpha);
        pfxCertBytes = sealParser.getPfxCertBytes();
        pfxCertPwd = sealParser.getPfxCertPwd();
        this.sealCode = sealParser.getSealCode();
        this.operLoginName = sealParser.getOperLoginName();
        PFXControl pfxControl = new PFXControl();
        pfxControl.validatePfxCert(pfxCertBytes, pfxCertPwd);
    }

    /**
     * Takes a raw image and PKCS#12 pair without a seal file; sealCode and operLoginName are left
     * as they were, and long-certificate logging in sign sends those values.
     */
    public void initSoftSeal(byte[] pfxBytes, byte[] imgBytes, String pfxPassword) {
        this.sealImgBytes = imgBytes;
        this.pfxCertBytes = pfxBytes;
        this.pfxCertPwd = pfxPassword;
        PFXControl pfxControl = new PFXControl();
        pfxControl.validatePfxCert(pfxCertBytes, pfxCertPwd);
    }

    /**
     * The extend object must already hold its image, PKCS#12 bytes and password; addSealMoreParams
     * fills them through initCACert before calling this.
     */
    public void initSoftSeal(ShellExtendForSubCerter extendForSubCerter) {
        this.sealImgBytes = extendForSubCerter.getImageBytes();
        this.pfxCertBytes = extendForSubCerter.getPfxBytes();
        this.pfxCertPwd = extendForSubCerter.getPassword();
        PFXControl pfxControl = new PFXControl();
        pfxControl.validatePfxCert(pfxCertBytes, pfxCertPwd);
    }

    /**
     * Reads the whole seal file into memory and then takes the byte-array parsing path, including
     * its RuntimeException on a bad file.
     */
    public void initSoftSeal(String pfxSealPath) {
        byte[] pfxSealBytes = CommonUtil.readBytesFromFile(pfxSealPath);
        initSoftSeal(pfxSealBytes);
    }

    /**
     * Each add method forwards the current sealImgBytes plus its own placement arguments to
     * sealControl, so an init call must come first; the boolean comes straight from sealControl.
     */
    public boolean addSeal(String keyText) {
        return sealControl.addSeal(sealImgBytes, keyText);
    }

    public boolean addSealByKeyText(String keyText, int pageNum) {
        return sealControl.addSealByKeyText(sealImgBytes, keyText, pageNum);
    }

    public boolean addSeal(String keyText, int defaultXPos, int defaultYPos) {
        return sealControl.addSeal(sealImgBytes, keyText, defaultXPos, defaultYPos);
    }

    public boolean addSeal(String keyText, int index) {
        return sealControl.addSeal(sealImgBytes, keyText, index);
    }

    /**
     * Coordinate-based placements on a given page; the type and dic variants pass their extra ints
     * through unchanged.
     */
    public boolean addSeal(float xPosition, float yPosition, int pageNum) {
        return sealControl.addSeal(sealImgBytes, xPosition, yPosition,
                pageNum);
    }

    public boolean addSeal(float xPosition, float yPosition, int pageNum,
                           int type) {
        return sealControl.addSeal(sealImgBytes, xPosition, yPosition,
                pageNum, type);
    }

    public boolean addSeal(float xPosition, float yPosition, int pageNum,
                           int type, int dic) {
        return sealControl.addSeal(sealImgBytes, xPosition, yPosition,
                pageNum, type, dic);
    }

    /**
     * Watermark placements pass imgFactor with the seal image, and in the second form a type as
     * well.
     */
    public boolean addSeal_Water(float xPosition, float yPosition, int pageNum,
                                 float imgFactor) {
        return sealControl.addSeal_Water(sealImgBytes, xPosition, yPosition,
                pageNum, imgFactor);
    }

    public boolean addSeal_Water(float xPosition, float yPosition, int pageNum,
                                 float imgFactor, int type) {
        return sealControl.addSeal_Water(sealImgBytes, xPosition, yPosition,
                pageNum, imgFactor, type);
    }

    // 公文软印章
    public boolean addMuPageSealByImg(int leftOrRight, float yPosition,
                                      int cutCount) {
        // Both multi-page seal forms pass the side selector, vertical position and cutCount to
        // sealControl together with the current image.
        return sealControl.addMuPageSealByImg(sealImgBytes, leftOrRight,
                yPosition, cutCount);
    }

    // 公文软印章
    public boolean addMuPageSeal(int leftOrRight, float yPosition, int cutCount) {
        return sealControl.addMuPageSeal(sealImgBytes, leftOrRight, yPosition,
                cutCount);
    }

    public boolean addMuPageSeal(int leftOrRight, float yPosition, int cutCount,
                                 int muSealType) {
        return sealControl.addMuPageSeal(sealImgBytes, leftOrRight, yPosition,
                cutCount, muSealType);
    }

    /**
     * Each string in xyPosition goes to sealControl as given; its format is parsed there.
     */
    public boolean addPageSeals(String[] xyPosition) {
        return sealControl.addPageSeals(sealImgBytes, xyPosition);
    }

    /**
     * The return value comes only from signWithCert. Any exception in the logging that follows is
     * caught and logged, which leaves result as already set.
     */
    public boolean sign() {
        boolean result = false;
        try {
            // A new PFXCertSource is built from the stored bytes on every call, so a later init
            // call changes the certificate used by the next sign.
            CertSource certSource = new PFXCertSource(pfxCertBytes, pfxCertPwd);
            result = sealControl.signWithCert(certSource);
            if (Config.getBooleanValue("SEAL_LOG")) {
                PFXControl pfxControl = new PFXControl();
                // The key store is opened again from the same bytes just to get the certificate
                // for logging.
                KeyStore keyStore = pfxControl.getKeyStore(pfxCertBytes, pfxCertPwd);
                Certificate cert = pfxControl.getCertificate(keyStore);
                X509Certificate x509Cert = (X509Certificate) cert;
                // is_logn_cert decides the branch from notBefore and notAfter. The long branch
                // sends the seal code, operator login name, PDF file name and encoded certificate
                // to SEAL_LOG_URL.
                boolean is_long_cert = CommonUtil.is_logn_cert(x509Cert.getNotBefore(), x509Cert.getNotAfter());
                if(is_long_cert) {
                    Esa2012Util.logToESA2012New(Config.getValue("SEAL_LOG_URL"), sealCode, operLoginName, new File(pdfPath).getName(), cert.getEncoded());
                } else {
                    // The short branch sends the project number, encoded certificate, decimal
                    // serial number, PDF file name and seal image, with isUser derived from the
                    // issuer CN.
                    String projectNum = AuthValidater.getProjectNo();
                    String issuerDn = CommonUtil.getCN((x509Cert).getIssuerDN().toString(), "CN");
                    String certNum = ((X509Certificate) cert).getSerialNumber().toString();
                    byte[] certPubKey = cert.getEncoded();
                    String isUser = "";
                    // isUser is "2" when the issuer CN starts with this four-character prefix and
                    // "1" otherwise. A CN shorter than four characters throws in subSequence; the
                    // catch then logs the error and the signing result is still returned.
                    if (issuerDn.subSequence(0, 4).equals("CFCA")) {
                        isUser = "2";
                    } else {
                        isUser = "1";
                    }
                    boolean logResult = Esa2012Util.shortCertLogs(Config.getValue("SHORTCERT_SEAL_LOG_URL"), certPubKey, certNum, new File(pdfPath).getName(), sealImgBytes, projectNum, isUser);
                    // The log outcome is only written at info level and never changes the return
                    // value.
                    if (logResult) {
                        logger.info("短期证书签章日志记录成功");
                    } else {
                        logger.info("短期证书签章日志记录失败");
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(CommonUtil.getExceptionInfo(ex));
        }
        return result;
    }
    /**
     * Same logging sequence as sign(), with regCoord and the page number passed to signWithCert.
     */
    public boolean sign(float[] regCoord, int pageNmu) {
        boolean result = false;
        try {
            CertSource certSource = new PFXCertSource(pfxCertBytes, pfxCertPwd);
            result = sealControl.signWithCert(certSource, regCoord, pageNmu);
            if (Config.getBooleanValue("SEAL_LOG")) {
                PFXControl pfxControl = new PFXControl();
                KeyStore keyStore = pfxControl.getKeyStore(pfxCertBytes, pfxCertPwd);
                Certificate cert = pfxControl.getCertificate(keyStore);
                X509Certificate x509Cert = (X509Certificate) cert;
                boolean is_long_cert = CommonUtil.is_logn_cert(x509Cert.getNotBefore(), x509Cert.getNotAfter());
                if(is_long_cert) {
                    Esa2012Util.logToESA2012New(Config.getValue("SEAL_LOG_URL"), sealCode, operLoginName, new File(pdfPath).getName(), cert.getEncoded());
                } else {
                    String projectNum = AuthValidater.getProjectNo();
                    String issuerDn = CommonUtil.getCN((x509Cert).getIssuerDN().toString(), "CN");
                    String certNum = ((X509Certificate) cert).getSerialNumber().toString();
                    byte[] certPubKey = cert.getEncoded();
                    String isUser = "";
                    if (issuerDn.subSequence(0, 4).equals("CFCA")) {
                        isUser = "2";
                    } else {
                        isUser = "1";
                    }
                    boolean logResult = Esa2012Util.shortCertLogs(Config.getValue("SHORTCERT_SEAL_LOG_URL"), certPubKey, certNum, new File(pdfPath).getName(), sealImgBytes, projectNum, isUser);
                    if (logResult) {
                        logger.info("短期证书签章日志记录成功");
                    } else {
                        logger.info("短期证书签章日志记录失败");
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(CommonUtil.getExceptionInfo(ex));
        }
        return result;
    }

    /**
     * Same logging sequence as sign(), with the field names string passed to signWithCert.
     */
    public boolean sign(String fliedNames) {
        boolean result = false;
        try {
            CertSource certSource = new PFXCertSource(pfxCertBytes, pfxCertPwd);
            result = sealControl.signWithCert(certSource, fliedNames);
            if (Config.getBooleanValue("SEAL_LOG")) {
                PFXControl pfxControl = new PFXControl();
                KeyStore keyStore = pfxControl.getKeyStore(pfxCertBytes, pfxCertPwd);
                Certificate cert = pfxControl.getCertificate(keyStore);
                X509Certificate x509Cert = (X509Certificate) cert;
                boolean is_long_cert = CommonUtil.is_logn_cert(x509Cert.getNotBefore(), x509Cert.getNotAfter());
                if(is_long_cert) {
                    Esa2012Util.logToESA2012New(Config.getValue("SEAL_LOG_URL"), sealCode, operLoginName, new File(pdfPath).getName(), cert.getEncoded());
                } else {
                    String projectNum = AuthValidater.getProjectNo();
                    String issuerDn = CommonUtil.getCN((x509Cert).getIssuerDN().toString(), "CN");
                    String certNum = ((X509Certificate) cert).getSerialNumber().toString();
                    byte[] certPubKey = cert.getEncoded();
                    String isUser = "";
                    if (issuerDn.subSequence(0, 4).equals("CFCA")) {
                        isUser = "2";
                    } else {
                        isUser = "1";
                    }
                    boolean logResult = Esa2012Util.shortCertLogs(Config.getValue("SHORTCERT_SEAL_LOG_URL"), certPubKey, certNum, new File(pdfPath).getName(), sealImgBytes, projectNum, isUser);
                    if (logResult) {
                        logger.info("短期证书签章日志记录成功");
                    } else {
                        logger.info("短期证书签章日志记录失败");
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(CommonUtil.getExceptionInfo(ex));
        }
        return result;
    }
    /**
     * Same logging sequence as sign(), with isProtect passed to signWithCert.
     */
    public boolean sign(boolean isProtect) {
        boolean result = false;
        try {
            CertSource certSource = new PFXCertSource(pfxCertBytes, pfxCertPwd);
            result = sealControl.signWithCert(certSource, isProtect);
            if (Config.getBooleanValue("SEAL_LOG")) {
                PFXControl pfxControl = new PFXControl();
                KeyStore keyStore = pfxControl.getKeyStore(pfxCertBytes, pfxCertPwd);
                Certificate cert = pfxControl.getCertificate(keyStore);
                X509Certificate x509Cert = (X509Certificate) cert;
                boolean is_long_cert = CommonUtil.is_logn_cert(x509Cert.getNotBefore(), x509Cert.getNotAfter());
                if(is_long_cert) {
                    Esa2012Util.logToESA2012New(Config.getValue("SEAL_LOG_URL"), sealCode, operLoginName, new File(pdfPath).getName(), cert.getEncoded());
                } else {
                    String projectNum = AuthValidater.getProjectNo();
                    String issuerDn = CommonUtil.getCN((x509Cert).getIssuerDN().toString(), "CN");
                    String certNum = ((X509Certificate) cert).getSerialNumber().toString();
                    byte[] certPubKey = cert.getEncoded();
                    String isUser = "";
                    if (issuerDn.subSequence(0, 4).equals("CFCA")) {
                        isUser = "2";
                    } else {
                        isUser = "1";
                    }
                    boolean logResult = Esa2012Util.shortCertLogs(Config.getValue("SHORTCERT_SEAL_LOG_URL"), certPubKey, certNum, new File(pdfPath).getName(), sealImgBytes, projectNum, isUser);
                    if (logResult) {
                        logger.info("短期证书签章日志记录成功");
                    } else {
                        logger.info("短期证书签章日志记录失败");
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(CommonUtil.getExceptionInfo(ex));
        }
        return result;
    }

    /**
     * Text watermark: only the text and opacity are passed, with no seal image or certificate.
     */
    public boolean addFontWater(String waterMarkName, float opacity) {
        return sealControl.addFontWater(waterMarkName, opacity);
    }

    /**
     * Both removal calls take their own source and target paths and return sealControl's int
     * unchanged.
     */
    public int deleteSign(String pdfPath, String dpdfPath, String fieldid) {
        return sealControl.deleteSign(pdfPath, dpdfPath, fieldid);
    }

    public int deleteSignMSeal(String pdfPath, String dpdfPath, String sid) {
        return sealControl.deleteSignMSeal(pdfPath, dpdfPath, sid);
    }

    /**
     * Produces an image-only copy of the PDF. Each page is rendered to a temporary JPEG, and the
     * images are written into a new A4 PDF, one per page. For example, a three-page input yields
     * tempPic_0_, tempPic_1_ and tempPic_2_ files and a three-page output.
     */
    public boolean createPDF(String pdfFile, String amiPdfFile) {
        boolean result = false;
        // Starts as an empty array so that, if PdfReader fails, the cleanup loop in finally has
        // nothing to delete.
        String[] picFile = new String[0];
        try {
            PdfReader reader = new PdfReader(pdfFile);
            // The reader is used only to count pages; pdfToPic works from the file path.
            int pagecount = reader.getNumberOfPages();
            reader.close();
            picFile = new String[pagecount];
            for (int i = 0; i < pagecount; i++) {
                // The temp files are created first so that pdfToPic can write page i into
                // picFile[i].
                picFile[i] = File.createTempFile("tempPic_" + i + "_", ".jpg").getPath();
            }
            CommonUtil.pdfToPic(pdfFile, 1.0f, 0f, picFile);
            FileOutputStream out = new FileOutputStream(amiPdfFile);
            Rectangle rect = new Rectangle(PageSize.A4);
            rect.setBackgroundColor(BaseColor.WHITE);
            Document doc = new Document(rect);
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            writer.setPdfVersion(PdfWriter.PDF_VERSION_1_2);
            // Zero margins together with scaleToFit let each page image fill the A4 page.
            doc.setMargins(0f, 0f, 0f, 0f);
            doc.open();
            for (int i = 0; i < pagecount; i++) {
                doc.newPage();
                Image img = Image.getInstance(picFile[i]);
                img.setAlignment(5);
                img.setBorder(Rectangle.BOX);
                img.setBorderWidth(0);
                img.setBorderColor(BaseColor.WHITE);
                // scaleToFit keeps the aspect ratio while fitting inside the A4 size of 595 by 842
                // points.
                img.scaleToFit(rect.getWidth(), rect.getHeight());//大小
                img.setRotationDegrees(0);// 旋转 
                doc.add(img);
                // Each image is deleted right after it is added; the finally block deletes every
                // path again, on both success and failure.
                CommonUtil.deleteFile(picFile[i]);
            }
            // result is set before doc.close, so an exception thrown by close still leads to the
            // catch and a false return.
            result = true;
            doc.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("");
            return false;
        } finally {
            for (String pic : picFile) {
                CommonUtil.deleteFile(pic);
            }
        }
    }
    /**
     * <Pre>
     * 说明
     * 按顺序对文件加盖多个印章，返回签章后的文件
     * </Pre>
     */
    public byte[] addSealMoreParams(String[] sealParams, byte[] inPutFileByte, byte[] outPutFileByte,String downSealCodeUrl,String downCertIdUrl){
        //创建对象，验证参数是否合法
        try{
            // Chains the seals: the output of each step becomes the input of the next. Each entry
            // holds five comma-separated fields: source type, id, key text, left offset and up
            // offset. For example, "1,S001,Party A,10,0" downloads seal S001, places it at the
            // text "Party A" and sets only the left offset to 10. Entries that do not have five
            // fields are skipped. With no usable entry, the outPutFileByte argument is returned as
            // passed in.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(inPutFileByte);
            ByteArrayOutputStream tempoutputStream = new ByteArrayOutputStream();
            for(int i = 0; i < sealParams.length; i++){
                ShellExtendForSubCerter shellExtendForSubCerter = new ShellExtendForSubCerter();
                String seal = sealParams[i];
                String[] params = seal.split(",");
                if(params != null && params.length == 5){
                    // A new shell is used for each entry, reading the current input stream and
                    // writing into a fresh buffer.
                    PfxSignShell pfxSignShell = new PfxSignShell();
                    pfxSignShell.init(inputStream, tempoutputStream, true);
                    //证书对象
                    if("2".equals(params[0])) {//调用证书id的接口
                        shellExtendForSubCerter.setCharsetName("UTF-8");
                        shellExtendForSubCerter.setFont(new Font("宋体", Font.BOLD, 25));//设置字体
                        shellExtendForSubCerter.setColor(Color.red);//设置颜色
                        //设置P12证书文件和证书密码
                        shellExtendForSubCerter.initCACert(downCertIdUrl,params[1],"mca");
                        pfxSignShell.initSoftSeal(shellExtendForSubCerter);
                        pfxSignShell.setLocateMode(3);
                    } else if("1".equals(params[0])){//调用印章id的接口
                        // Type "1" Base64-encodes the id, downloads the seal file as a string and
                        // parses it through its default-charset bytes.
                        String sealcode = CommonUtil.base64EncodeString(params[1]);
                        String dat = Esa2012Util.downloadPfxSealFromEsa2012(downSealCodeUrl, sealcode, 1);
                        pfxSignShell.initSoftSeal(dat.getBytes());
                    }
                    // Non-numeric offsets throw NumberFormatException, which the outer catch turns
                    // into a null return.
                    int leftOffset = Integer.parseInt(params[3]);//左偏移量
                    int upOffset = Integer.parseInt(params[4]);//上偏移量
                    // Zero offsets skip the setters and leave the shell's defaults in place.
                    if(leftOffset != 0 ){
                        pfxSignShell.setLeftOffset(leftOffset);
                    }
                    if(upOffset != 0){
                        pfxSignShell.setUpOffset(upOffset);                    }
                    // sign is not called if addSeal fails. Either failure ends the whole chain
                    // with null, and the output of earlier seals is dropped.
                    if(!pfxSignShell.addSeal(params[2]) || !pfxSignShell.sign()) {
                        pfxSignShell.close();
                        return null;
                    }
                    // The signed bytes become the next input. Closing these in-memory streams has
                    // no effect, so the new streams stay usable.
                    outPutFileByte = tempoutputStream.toByteArray();
                    inputStream = new ByteArrayInputStream(outPutFileByte);
                    tempoutputStream = new ByteArrayOutputStream();
                    inputStream.close();
                    tempoutputStream.close();
                    pfxSignShell.close();
                    if(i>= sealParams.length){
                        return outPutFileByte;
                    }
                }
            }
            // Holds the bytes produced by the last successful entry.
            return outPutFileByte;
        } catch (Exception e){
            // Any exception is printed and leads to the null return below.
            e.printStackTrace();
        }
        return null;
    }

}
