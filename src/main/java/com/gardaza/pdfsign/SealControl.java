/*
 * Stamps seals, text, images, barcodes and watermarks onto a PDF and signs it, around one
 * PdfReader, one PdfStamper and, in signing mode, one PdfSignatureAppearance that an init overload
 * creates and close releases. The expected order is init, then any number of add* calls, then one
 * sign* or signAndGetPdfHash* call, then close. The add* methods that build visible signatures
 * only queue SignBean entries on sap, while the drawing methods write straight into a page's
 * over-content. Placement runs through SealPosition: each call sets the point, image size, DPI and
 * the locateMode/leftOffset/upOffset fields, then calls caculate() and reads the rectangle or
 * lower-left corner. Keyword overloads first collect TextLocal hits with findKeyWord and then call
 * the coordinate overloads. Static helpers open their own readers to verify, count, merge or
 * inspect signatures in files on disk.
 */
package com.gardaza.pdfsign;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RASInputStream;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BarcodeCodabar;
import com.itextpdf.text.pdf.BarcodePDF417;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.gardaza.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.parser.ContentByteUtils;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;
import com.itextpdf.text.pdf.qrcode.EncodeHintType;
import com.itextpdf.text.pdf.qrcode.ErrorCorrectionLevel;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;
import com.gardaza.pdfsign.bean.ImageSignBean;
import com.gardaza.pdfsign.bean.SealPosition;
import com.gardaza.pdfsign.bean.SignBean;
import com.gardaza.pdfsign.bean.TextLocal;
import com.gardaza.pdfsign.bean.TextSignBean;
import com.gardaza.pdfsign.cert.CertSource;
import com.gardaza.pdfsign.external.FindAllTextListener;
import com.gardaza.pdfsign.server.SignOneServerSignature;
import com.gardaza.pdfsign.util.CommonUtil;
import com.gardaza.pdfsign.util.Config;
import com.gardaza.pdfsign.util.FileUtil;
import com.gardaza.pdfsign.util.ImageProcess;
import com.gardaza.pdfsign.util.Log4jLoader;
import com.gardaza.pdfsign.util.MyArraysUtil;
import com.gardaza.pdfsign.util.ServerUtil;
import com.gardaza.pdfsign.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;


/**
 * An instance holds one open document from init until close, and its fields carry state from call
 * to call. The static methods use none of that state and open their own readers on the path they
 * are given.
 */
public class SealControl {
	private final static Logger logger = Logger.getLogger(SealControl.class);

	/**
	 * Set only when init runs with isIncludeSign true and null otherwise, so every method that
	 * queues a SignBean, sets opacity or signs needs signing mode.
	 */
	private PdfSignatureAppearance sap;

	/**
	 * Replaced by each init. Page counts, page sizes, annotation scans and keyword searches all
	 * read from this reader.
	 */
	private PdfReader pdfReader;
	/**
	 * In signing mode it is created by createSignature in append mode; otherwise it rewrites the
	 * whole document. Each over-content drawing call goes through it, and close() on it writes the
	 * output.
	 */
	private PdfStamper pdfStamper;

	/**
	 * After a successful init this object owns the stream, keeps it open while stamping and closes
	 * it in close().
	 */
	private OutputStream signedPdfOS;
	/**
	 * Set only by the path-based init; generateAztSignDoc takes the file name for its XML from it,
	 * so the stream-based init leaves it null.
	 */
	private String signedPdfPath;
	/**
	 * Built once by generateAztSignDoc and then reused, because that method builds a new document
	 * only while this field is still null.
	 */
	private Document aztSignDoc;

	/**
	 * Written into the OpType attribute of the signature XML. The value "3" also makes
	 * generateAztSignDoc drop every queued SignBean except the first.
	 */
	private String opType = "1";

	/**
	 * Copied into each SealPosition by the overloads that honour them, and all three start at 0.
	 * The overloads taking a type argument replace a 0 here with 1, and that new value stays for
	 * later calls on the same object.
	 */
	private int locateMode;
	private int leftOffset;
	private int upOffset;

	static {
		// 设置log4j属性
		if (Config.getBooleanValue("USE_LOG4J")) {
			// Runs once when the class loads, before any instance exists, so the configured
			// logging applies from the first log line on. The BouncyCastle provider registered
			// next is what verifySignOnline's lookup of a "BC" digest depends on.
			Log4jLoader.loadLog4j();
		}
		// 加载BouncyCastle
		Security.addProvider(new BouncyCastleProvider());
	}

	public SealControl setOpType(String type) {
		// Returns this so the call can be chained before init. The value only matters when
		// signWithServer is called with a non-zero type.
		opType = type;
		return this;
	}

	/***
	 * <p>初始化，pdf阅读器</p>
	 * @param pdfPath 待签章文件路径（包括文件名）
	 * @param signedPdfPath 签章后文件路径（包括文件名）
	 * @param isIncludeSign 是否是签名
	 * @return "0"表示成功，"3"表示文件不存在，"99"表示失败
	 */
	public String init(String pdfPath, String signedPdfPath, boolean isIncludeSign) {
		// Passes a null password, which the stream overload treats like an empty one, so the PDF
		// is opened without a password.
		return init(pdfPath, signedPdfPath, null, isIncludeSign);
	}

	/***
	 * <p>初始化，pdf阅读器</p>
	 * @param pdfPath 待签章文件路径（包括文件名）
	 * @param signedPdfPath 签章后文件路径（包括文件名）
	 * @param pdfPassword 打开pdf文件的密码
	 * @param isIncludeSign 是否是签名
	 * @return "0"表示成功，"3"表示文件不存在，"99"表示失败
	 */
	public String init(String pdfPath, String signedPdfPath, byte[] pdfPassword, boolean isIncludeSign) {
		InputStream is = null;
		// Returns "3" before any stream is opened, so a missing input file never creates an empty
		// output file.
		if (!new File(pdfPath).exists()) {
			logger.info("待签章文件不存在，文件路径：" + pdfPath);
			return "3";
		}
		// Stored before the streams open, so generateAztSignDoc can take the output file name from
		// it later.
		this.signedPdfPath = signedPdfPath;
		logger.info("待签章文件路径：" + pdfPath + ",签章后文件路径：" + signedPdfPath);
		// Stays "99" if opening either stream throws, because that exception is only printed.
		String result = "99";
		FileOutputStream fos = null;
		try {
			is = new FileInputStream(pdfPath);
			// Opening the output creates or truncates signedPdfPath at once, even if reading the
			// input fails afterwards.
			fos = new FileOutputStream(signedPdfPath);
			result = init(is, fos, pdfPassword, isIncludeSign);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The output stream is closed only on failure. On success the stamper still writes to
			// it, and close() releases it later.
			if (!"0".equals(result)) {
				CommonUtil.close(fos);
			}
			// The input stream is always closed here; PdfReader has read the whole stream by the
			// time the stream init returns.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/***
	 * <p>初始化，pdf阅读器</p>
	 * @param pdfInputStream
	 * @param pdfOutputStream
	 * @param pdfPassword
	 * @param isIncludeSign
	 * @return "0"表示成功，"99"表示失败
	 */
	public String init(InputStream pdfInputStream, OutputStream pdfOutputStream, byte[] pdfPassword, boolean isIncludeSign) {
		// Any failure while reading or building the stamper ends in the catch and leaves "99",
		// including the RuntimeException from createPdfStamper.
		String result = "99";
		try {
			logger.info("初始化PDF阅读器");
			// An empty array counts as no password, so new byte[0] opens the file the same way
			// null does.
			if (pdfPassword != null && pdfPassword.length > 0) {
				pdfReader = new PdfReader(pdfInputStream, pdfPassword);
			} else {
				pdfReader = new PdfReader(pdfInputStream);
			}
			logger.info("初始化PDF阅读器成功");
			// Kept so close() can release it and getSignedPdfOS can expose it.
			this.signedPdfOS = pdfOutputStream;
			// Must run after pdfReader is assigned, because the stamper wraps that reader.
			createPdfStamper(isIncludeSign, this.signedPdfOS);
			result = "0";
		} catch (Exception e) {
			logger.error("初始化PDF阅读器异常");
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return result;
	}

	/***
	 * <p>创建PDF文件操作对象</p>
	 * @param isIncludeSign 是否是签名
	 * @param os 输出文件流
	 */
	private void createPdfStamper(boolean isIncludeSign, OutputStream os) {
		try {
			logger.info("初始化 PdfStamper 对象");
			// Signing mode: createSignature with '\0' keeps the input's PDF version, and append
			// true writes an incremental update, so signatures already in the file stay valid.
			if (isIncludeSign) {
				File tempFile = null;
				// With USE_TEMP_FILE the signed output is buffered in a file with a ten-character
				// random name at the file-system root; otherwise tempFile stays null and iText
				// buffers in memory.
				if (Config.getBooleanValue("USE_TEMP_FILE")) {
					tempFile = new File("/" + CommonUtil.randomString(10));
				}

				pdfStamper = PdfStamper.createSignature(pdfReader, os, '\0', tempFile, true);
				// Wraps iText's appearance in the project's own PdfSignatureAppearance, whose
				// SignBean queue the add* methods fill.
				sap = new PdfSignatureAppearance(pdfStamper.getSignatureAppearance());

				// The reason, location, contact, layer texts and creator all start empty, so only
				// the seal images or texts queued later show.
				sap.setReason("");
				sap.setLocation("");
				// 批注中的联系方式
				sap.setContact("");
				// 图章内容，也即签章域的内容
				sap.setLayer2Text("");
				// 图章2内容，显示图章内容
				sap.setLayer4Text("");
				// 签章软件
				sap.setSignatureCreator("");

				// The default opacity comes from SEAL_IMG_OPACITY, "1" when unset; a value such as
				// "0.5" parses to 0.5f. The addSeal overloads with an opacity argument overwrite
				// it.
				sap.setOpacity(Float.valueOf(Config.getValue("SEAL_IMG_OPACITY", "1")));
			} else {
				// Plain mode has no signature appearance, so only the methods that draw directly
				// into page content work.
				pdfStamper = new PdfStamper(pdfReader, os);
			}
			logger.info("初始化 PdfStamper 对象成功");
		} catch (Exception e) {
			logger.error("初始化 PdfStamper 对象失败");
			logger.error(CommonUtil.getExceptionInfo(e));
			// Rethrown so the calling init turns it into "99" instead of carrying on with a null
			// stamper.
			throw new RuntimeException(e);
		}
	}

	/***
	 * <p>关闭流</p>
	 */
	public void close() {
		try {
			// Closing the stamper writes the final PDF. It comes before closing signedPdfOS so the
			// stream is still open while the stamper writes.
			if (pdfStamper != null) {
				pdfStamper.close();
				logger.info("关闭签名对象");
			}
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		// Runs even when closing the stamper failed, so the output stream is released in every
		// case.
		CommonUtil.close(signedPdfOS);
		try {
			if (pdfStamper != null) {
				pdfReader.close();
				logger.info("关闭PDF阅读器");
			}
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
	}

	/***
	 * <p>根据关键字确定签章位置</p>
	 * @param sealImgBytes
	 * @param keyText
	 * @param opacity 透明度（0-1）
	 * @return
	 */
	public String addSeal(byte[] sealImgBytes, String keyText, float opacity) {
		// Puts a seal at the right end of every hit, x = hit x + hit length, e.g. x 100 and length
		// 48 give 148. Only the last call's code is returned, so a later success hides an earlier
		// failure; "7" means no hit was found.
		String result = "99";
		List allTextLocal = findKeyWord(keyText);
		if (allTextLocal != null && allTextLocal.size() > 0) {
			try {
				Iterator iterator = allTextLocal.iterator();
				while (iterator.hasNext()) {
					TextLocal textLocal = (TextLocal) iterator.next();
					float x = textLocal.getX() + textLocal.getLength();
					result = addSeal(sealImgBytes, x, textLocal.getY(), textLocal.getPageNum(), opacity);
				}
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			logger.info("addSeal:" + result);
			return result;
		} else {
			logger.info("未匹配到关键字");
			result = "7";
			return result;
		}
	}

	public String addSeal(byte[] sealImgBytes, String keyText, float xOffset, float yOffset, float opacity) {
		// Same as the previous overload, but the point is shifted by the offsets, e.g. a hit at
		// (100, 700) with length 48 and offsets (10, -20) gives (158, 680).
		String result = "99";
		List allTextLocal = findKeyWord(keyText);
		if (allTextLocal != null && allTextLocal.size() > 0) {
			try {
				Iterator iterator = allTextLocal.iterator();
				while (iterator.hasNext()) {
					TextLocal textLocal = (TextLocal) iterator.next();
					float x = textLocal.getX() + textLocal.getLength() + xOffset;
					float y = textLocal.getY() + yOffset;
					result = addSeal(sealImgBytes, x, y, textLocal.getPageNum(), opacity);
				}
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			logger.info("addSeal:" + result);
			return result;
		} else {
			logger.info("未匹配到关键字");
			result = "7";
			return result;
		}
	}

	public String addSeal(byte[] sealImgBytes, String keyText, int index, float opacity) {
		// index picks one hit: a positive value counts from 1, a negative one counts from the end,
		// and 0 means the first. With three hits, 2 gives position 1 and -1 gives position 2. An
		// index outside the list throws inside the try, so the result stays "99".
		String result = "99";
		List allTextLocal = findKeyWord(keyText);
		if (allTextLocal != null && allTextLocal.size() > 0) {
			try {
				int newIndex = 0;
				if (index > 0) {
					newIndex = index - 1;
				} else if (index < 0) {
					newIndex = allTextLocal.size() + index;
				}
				TextLocal textLocal = (TextLocal) allTextLocal.get(newIndex);
				if (textLocal != null) {
					float x = textLocal.getX() + textLocal.getLength();
					result = addSeal(sealImgBytes, x, textLocal.getY(), textLocal.getPageNum(), opacity);
				}
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			return result;
		} else {
			logger.info("未匹配到关键字");
			result = "7";
			return result;
		}
	}

	/***
	 * <p>根据坐标签章</p>
	 * @param sealImgBytes 印章图片字节码
	 * @param xPosition 签章位置x坐标
	 * @param yPosition 签章位置y坐标
	 * @param pageNum 签章页
	 * @param opacity 透明度（0-1）
	 * @return "0"表示成功，"99"表示失败
	 */
	public String addSeal(byte[] sealImgBytes, float xPosition, float yPosition, int pageNum, float opacity) {
		// Queues one visible signature; nothing is drawn until signing. operateOnImage gets true
		// as its second argument here, whereas several other overloads pass IS_HOLLOW_IMAGE.
		String result = "99";
		try {
			int imageDpiX = ImageProcess.getImageDpiX(sealImgBytes);
			Image image = ImageProcess.operateOnImage(sealImgBytes, true);
			SealPosition sealPosition = new SealPosition();
			sealPosition.setImage(image);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);
			// The size is adjusted with the X DPI read from the original image bytes, before the
			// placement fields are applied.
			sealPosition.resizeByDPI(imageDpiX);

			// All placement inputs are set before caculate(), and the rectangle read next comes
			// from that call.
			sealPosition.setLocateMode(locateMode);
			sealPosition.setLeftOffset(leftOffset);
			sealPosition.setUpOffset(upOffset);
			sealPosition.caculate();
			SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), pageNum);
			// The opacity is set on the shared sap and not on the SignBean, so a later call with
			// another value replaces it.
			sap.setOpacity(opacity);
			sap.addVisivleSignature(signBean);
			result = "0";
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return result;
	}

	/***
	 * <p>根据关键字位置添加签章文字</p>
	 * @param text
	 * @param keyText
	 * @return
	 */
	public boolean addSealText(String text, String keyText) {
		// Text goes at the middle of each hit, x = hit x + length / 2, truncated to int: 100 + 49
		// / 2 = 124.5 becomes 124. The returned flag reflects only the last hit.
		boolean result = false;
		List allTextLocal = findKeyWord(keyText);
		if (allTextLocal != null && allTextLocal.size() > 0) {
			try {
				Iterator iterator = allTextLocal.iterator();
				while (iterator.hasNext()) {
					TextLocal textLocal = (TextLocal) iterator.next();
					float x = textLocal.getX() + textLocal.getLength() / 2;
					result = addSealText(text, (int) x, (int) textLocal.getY(), textLocal.getPageNum());
				}
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			logger.info("addSeal:" + result);
			return result;
		} else {
			logger.info("未匹配到关键字");
			result = false;
			return result;
		}
	}

	/***
	 * <p>根据关键字位置添加签章文字</p>
	 * @param text
	 * @param keyText
	 * @param index
	 * @return
	 */
	public boolean addSealText(String text, String keyText, int index) {
		// Index handling matches the indexed addSeal. Unlike the all-hits variant, this one
		// anchors the text at the right end of the chosen hit.
		boolean result = false;
		List allTextLocal = findKeyWord(keyText);
		if (allTextLocal != null && allTextLocal.size() > 0) {
			try {
				int newIndex = 0;
				if (index > 0) {
					newIndex = index - 1;
				} else if (index < 0) {
					newIndex = allTextLocal.size() + index;
				}
				TextLocal textLocal = (TextLocal) allTextLocal.get(newIndex);
				if (textLocal != null) {
					float x = textLocal.getX() + textLocal.getLength();
					result = addSealText(text, (int) x, (int) textLocal.getY(), textLocal.getPageNum());
				}
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			logger.info("addSealText:" + result);
			return result;
		} else {
			logger.info("未匹配到关键字");
			result = false;
			return result;
		}
	}

	/***
	 * <p>根据坐标添加签章文字</p>
	 * @param text
	 * @param xPosition
	 * @param yPosition
	 * @param pageNum
	 * @return
	 */
	public boolean addSealText(String text, int xPosition, int yPosition, int pageNum) {
		boolean result = false;
		try {
			// SEAL_TEXT_FONT_COLOR must hold three comma-separated integers such as "255,0,0";
			// fewer parts or non-numbers throw, and the method returns false.
			String[] colorRGB = Config.getValue("SEAL_TEXT_FONT_COLOR").split(",");
			BaseColor baseColor = new BaseColor(Integer.valueOf(colorRGB[0]), Integer.valueOf(colorRGB[1]), Integer.valueOf(colorRGB[2]));
			Font font_cn = null;
			int text_font_size = Config.getIntValue("SEAL_TEXT_FONT_SIZE");
			BaseFont baseFont = null;
			// A font that fails to load with an IOException is only printed, which leaves baseFont
			// and font_cn null for the steps below.
			try {
				baseFont = BaseFont.createFont(Config.getValue("SEAL_TEXT_FONT"), "Identity-H", false);
				font_cn = new Font(baseFont, text_font_size);
				font_cn.setColor(baseColor);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// The measured width and height of the text are given to SealPosition as the image
			// size, so text is positioned by the same rules as a seal image.
			float[] widthAndHeight = PdfReaderUtil.getImageWidthAndHeight(text, baseFont, text_font_size);
			float imgWidth = widthAndHeight[0];
			float imgHeight = widthAndHeight[1];

			SealPosition sealPosition = new SealPosition();
			sealPosition.setImageHeight(imgHeight);
			sealPosition.setImageWidth(imgWidth);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);

			sealPosition.setLocateMode(locateMode);
			sealPosition.setLeftOffset(leftOffset);
			sealPosition.setUpOffset(upOffset);

			sealPosition.caculate();

			// A TextSignBean joins the same queue as the image seals and is rendered when the
			// document is signed.
			SignBean signBean = new TextSignBean(text, font_cn, sealPosition.getRectangle(), pageNum);
			sap.addVisivleSignature(signBean);
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addSealText:" + result);
		return result;
	}

	/***
	 * <p>批量添加骑缝章</p>
	 * @param imgBytes
	 * @param leftOrRight 靠那边,0=left,1=right
	 * @param yPosition
	 * @param cutCount
	 * @return
	 */
	public boolean addMuPageSealByImg(byte[] imgBytes, int leftOrRight, float yPosition, int cutCount) {
		// Draws the pieces straight onto each page's over-content, not as signatures, and cycles
		// through them by page: piece = (page − 1) mod cutCount, so with cutCount 3, page 5 gets
		// piece 1. Locate mode 2 is fixed here, and the instance placement fields are ignored.
		boolean result = false;
		try {
			int imageDpiX = ImageProcess.getImageDpiX(imgBytes);

			logger.info("切割印章图片");
			// The image list is indexed with a modulus of cutCount, which assumes the cut produced
			// that many pieces.
			List imageBytesList = ImageProcess.cutImage(imgBytes, cutCount, true);
			List imageList = ImageProcess.toImageList(imageBytesList, Config.getBooleanValue("IS_HOLLOW_IMAGE"));

			logger.info("在PDF中添加签名域");
			Image img;
			int imgIndex;
			int pageCount = pdfReader.getNumberOfPages();
			for (int pageNum = 1; pageNum <= pageCount; pageNum++) {
				imgIndex = (pageNum - 1) % cutCount;
				img = (Image) imageList.get(imgIndex);
				float xPosition = 0;
				// 0 keeps the left edge. For 1, x = page width − piece width ×
				// calculateScanFactor(72, dpi); if that factor is 0.24, a 100-pixel piece on a
				// 595-wide page gives 571. Any other value keeps x at 0.
				if (leftOrRight == 0) {
					xPosition = 0;
				}
				if (leftOrRight == 1) {
					xPosition = PdfReaderUtil.getPdfWidth(pdfReader, pageNum) - img.getWidth() * ImageProcess.calculateScanFactor(72, imageDpiX);
				}

				SealPosition sealPosition = new SealPosition();
				sealPosition.setLocateMode(2);
				sealPosition.setxPosition(xPosition);
				sealPosition.setyPosition(yPosition);
				sealPosition.setImage(img);
				sealPosition.resizeByDPI(imageDpiX);
				sealPosition.caculate();

				// Despite the variable name, this is the over-content, so the pieces are painted
				// above the existing page content.
				PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
				underContent.addImage(img, sealPosition.getImageWidth(), 0, 0, sealPosition.getImageHeight(), sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY());
			}

			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addMuPageSealByImg:" + result);
		return result;
	}

	/***
	 * <p>批量添加章（使用骑缝章图片进行拆分）</p>
	 * @param imgBytes 骑缝章图片
	 * @param leftOrRight 骑缝章位置（左、右）参数：0,1
	 * @param yPosition 相对PDF页面顶部距离
	 * @param cutCount 骑缝张拆成的张数
	 * @return
	 */
	public boolean addMuPageSeal(byte[] imgBytes, int leftOrRight, float yPosition, int cutCount) {
		// Queues one ImageSignBean per page, cycling through the pieces with imgIndex, which wraps
		// to 0 after the last one. With MUSEAL_IS_WHOLE_IMG the last page gets every piece from
		// imgIndex to the end merged into one image: with 4 pieces and 2 pages, page 1 gets piece
		// 0 and page 2 gets pieces 1 to 3 merged.
		boolean result = false;
		try {
			int imageDpiX = ImageProcess.getImageDpiX(imgBytes);

			logger.info("切割印章图片");
			List imageBytesList = ImageProcess.cutImage(imgBytes, cutCount, true);
			List imageList = ImageProcess.toImageList(imageBytesList, Config.getBooleanValue("IS_HOLLOW_IMAGE"));

			logger.info("在PDF中添加签名域");
			Image img;
			List lastImageBytesList;
			int imgIndex = 0;
			int pageCount = pdfReader.getNumberOfPages();
			for (int pageNum = 1; pageNum <= pageCount; pageNum++) {
				img = (Image) imageList.get(imgIndex);
				if (pageNum == pageCount && Config.getBooleanValue("MUSEAL_IS_WHOLE_IMG")) {
					lastImageBytesList = new ArrayList();
					for (int j = imgIndex; j < imageBytesList.size(); j++) {
						lastImageBytesList.add((byte[]) imageBytesList.get(j));
					}
					img = ImageProcess.getImage(ImageProcess.mergeImage(lastImageBytesList, true));
				}
				float xPosition = 0;
				if (leftOrRight == 0) {
					xPosition = 0;
				}
				if (leftOrRight == 1) {
					// On the last page with merging on, this uses the merged image's width, so a
					// wider merged strip sits further left.
					xPosition = PdfReaderUtil.getPdfWidth(pdfReader, pageNum) - img.getWidth() * ImageProcess.calculateScanFactor(72, imageDpiX);
				}
				SealPosition sealPosition = new SealPosition();
				sealPosition.setLocateMode(2);
				sealPosition.setImage(img);
				// Here the size is adjusted before the position is set; caculate() still runs
				// after both.
				sealPosition.resizeByDPI(imageDpiX);
				sealPosition.setxPosition(xPosition);
				sealPosition.setyPosition(yPosition);
				sealPosition.caculate();
				SignBean signBean = new ImageSignBean(img, sealPosition.getRectangle(), pageNum);
				sap.addVisivleSignature(signBean);
				imgIndex++;
				if (imgIndex >= imageList.size()) {
					imgIndex = 0;
				}
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addMuPageSeal:" + result);
		return result;
	}

	/***
	 * <p>批量添加章（使用骑缝章图片进行拆分）</p>
	 * @param imgBytes 骑缝章图片
	 * @param leftOrRight 骑缝章位置（左、右）参数：0,1
	 * @param yPosition 相对PDF页面顶部距离
	 * @param cutCount 骑缝张拆成的张数
	 * @param muSealType 1=只在奇数页盖章，其他值=只在偶数页盖章
	 * @return
	 */
	public boolean addMuPageSeal(byte[] imgBytes, int leftOrRight, float yPosition, int cutCount, int muSealType) {
		// muSealType 1 stamps only odd pages, and any other value only even pages. imgIndex moves
		// on only on stamped pages, so with two pieces, 5 pages and type 1, pages 1, 3 and 5 get
		// pieces 0, 1 and 0.
		boolean result = false;
		try {
			int imageDpiX = ImageProcess.getImageDpiX(imgBytes);

			logger.info("切割印章图片");
			List imageBytesList = ImageProcess.cutImage(imgBytes, cutCount, true);
			List imageList = ImageProcess.toImageList(imageBytesList, Config.getBooleanValue("IS_HOLLOW_IMAGE"));

			logger.info("在PDF中添加签名域");
			Image img;
			List lastImageBytesList;
			int imgIndex = 0;
			int pageCount = pdfReader.getNumberOfPages();
			for (int pageNum = 1; pageNum <= pageCount; pageNum++) {
				if (muSealType == 1) {
					if (StringUtil.isEvenNum(pageNum)) {// 偶数页不添加
						continue;
					}
				} else {
					if (!StringUtil.isEvenNum(pageNum)) {// 奇数页不添加
						continue;
					}
				}
				img = (Image) imageList.get(imgIndex);
				// The merge only happens when the last page is stamped itself. With type 1 and an
				// even page count the last page is skipped, so nothing is merged.
				if (pageNum == pageCount && Config.getBooleanValue("MUSEAL_IS_WHOLE_IMG")) {
					lastImageBytesList = new ArrayList();
					for (int j = imgIndex; j < imageBytesList.size(); j++) {
						lastImageBytesList.add((byte[]) imageBytesList.get(j));
					}
					img = ImageProcess.getImage(ImageProcess.mergeImage(lastImageBytesList, true));
				}
				float xPosition = 0;
				if (leftOrRight == 0) {
					xPosition = 0;
				}
				if (leftOrRight == 1) {
					xPosition = PdfReaderUtil.getPdfWidth(pdfReader, pageNum) - img.getWidth() * ImageProcess.calculateScanFactor(72, imageDpiX);
				}
				SealPosition sealPosition = new SealPosition();
				sealPosition.setLocateMode(2);
				sealPosition.setImage(img);
				sealPosition.resizeByDPI(imageDpiX);
				sealPosition.setyPosition(yPosition);
				sealPosition.setxPosition(xPosition);
				sealPosition.caculate();
				SignBean signBean = new ImageSignBean(img, sealPosition.getRectangle(), pageNum);
				sap.addVisivleSignature(signBean);
				imgIndex++;
				if (imgIndex >= imageList.size()) {
					imgIndex = 0;
				}
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addMuPageSeal:" + result);
		return result;
	}

	/***
	 * <p>在传输好的PDF文档上添加文本，区别于添加文字签名，该功能是将文本直接写到PDF页面上</p>
	 * @param text 待添加的文本
	 * @param xPosition 文本位置横坐标，相对与当前pdf页
	 * @param yPosition 文本位置纵坐标，相对与当前pdf页
	 * @param pageNum 当前pdf页页码
	 * @return
	 */
	public boolean addText(String text, int xPosition, int yPosition, int pageNum) {
		// Writes plain black text into the page over-content at 13 pt, or 11 pt for text longer
		// than 13 characters, so 14 characters give 11. The point goes through SealPosition in
		// mode 2 with no image size set.
		boolean result = false;
		try {
			int fontSize = 13;
			if (text.length() > 13) {
				fontSize = 11;
			}
			String[] colorRGB = { "0", "0", "0" };
			BaseColor fontColor = new BaseColor(Integer.valueOf(colorRGB[0]), Integer.valueOf(colorRGB[1]), Integer.valueOf(colorRGB[2]));
			String simfangPath = ServerUtil.getSimfangttfPath();
			// The font file comes from ServerUtil.getSimfangttfPath, with Identity-H encoding and
			// not embedded.
			BaseFont baseFont = BaseFont.createFont(simfangPath, "Identity-H", false);
			SealPosition sealPosition = new SealPosition();
			sealPosition.setLocateMode(2);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);
			sealPosition.caculate();

			PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
			underContent.beginText();
			underContent.setFontAndSize(baseFont, fontSize);
			underContent.setColorFill(fontColor);

			// A fresh graphics state sets fill opacity 1, so a lower opacity set earlier in the
			// same content stream does not fade this text.
			PdfGState gs = new PdfGState();
			gs.setFillOpacity(1f);
			underContent.setGState(gs);

			// Left-aligned at the computed lower-left point, with no rotation.
			underContent.showTextAligned(PdfContentByte.ALIGN_LEFT, text, sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY(), 0);
			underContent.endText();
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addText:" + result);
		return result;
	}

	/***
	 * <p>在传输好的PDF文档上添加文本，区别于添加文字签名，该功能是将文本直接写到PDF页面上</p>
	 * @param text
	 * @param xPosition
	 * @param yPosition
	 * @param pageNum
	 * @param fontSize
	 * @return
	 */
	public boolean addText(String text, int xPosition, int yPosition, int pageNum, int fontSize) {
		// Same as the four-argument addText, except that the caller sets the size and the font
		// path is normalised first.
		boolean result = false;
		try {
			String[] colorRGB = { "0", "0", "0" };
			BaseColor fontColor = new BaseColor(Integer.valueOf(colorRGB[0]), Integer.valueOf(colorRGB[1]), Integer.valueOf(colorRGB[2]));
			String simfangPath = ServerUtil.getSimfangttfPath();
			// Removes a slash before a drive letter, so "/C:/fonts/f.ttf" becomes
			// "C:/fonts/f.ttf". If any forward slash remains, the backslashes are then turned into
			// forward slashes so the separators match.
			if (simfangPath.matches("[/\\\\][A-Za-z]:.*")) {
				simfangPath = simfangPath.substring(1, simfangPath.length());
			}
			if (simfangPath.contains("/")) {
				simfangPath = simfangPath.replace("\\", "/");
			}
			BaseFont baseFont = BaseFont.createFont(simfangPath, "Identity-H", false);
			SealPosition sealPosition = new SealPosition();
			sealPosition.setLocateMode(2);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);
			sealPosition.caculate();

			PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
			underContent.beginText();
			underContent.setFontAndSize(baseFont, fontSize);
			underContent.setColorFill(fontColor);

			PdfGState gs = new PdfGState();
			gs.setFillOpacity(1f);
			underContent.setGState(gs);

			underContent.showTextAligned(PdfContentByte.ALIGN_LEFT, text, sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY(), 0);
			underContent.endText();
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addText:" + result);
		return result;
	}

	/***
	 * <p>在传输好的PDF文档上添加文本，区别于添加文字签名，该功能是将文本直接写到PDF页面上</p>
	 * @param text 待添加的文本
	 * @param xPosition 文本位置横坐标，相对与当前pdf页
	 * @param yPosition 文本位置纵坐标，相对与当前pdf页
	 * @param pageNum 当前pdf页页码
	 * @return
	 */
	public boolean addNumberText(String text, int xPosition, int yPosition, int pageNum) {
		// Same steps as the four-argument addText, including the 13 pt / 11 pt rule based on text
		// length.
		boolean result = false;
		try {
			int fontSize = 13;
			if (text.length() > 13) {
				fontSize = 11;
			}
			String[] colorRGB = { "0", "0", "0" };
			BaseColor fontColor = new BaseColor(Integer.valueOf(colorRGB[0]), Integer.valueOf(colorRGB[1]), Integer.valueOf(colorRGB[2]));
			String simfangPath = ServerUtil.getSimfangttfPath();
			BaseFont baseFont = BaseFont.createFont(simfangPath, "Identity-H", false);
			SealPosition sealPosition = new SealPosition();

			sealPosition.setLocateMode(2);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);

			sealPosition.caculate();

			PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
			underContent.beginText();
			underContent.setFontAndSize(baseFont, fontSize);
			underContent.setColorFill(fontColor);

			PdfGState gs = new PdfGState();
			gs.setFillOpacity(1f);
			underContent.setGState(gs);

			underContent.showTextAligned(PdfContentByte.ALIGN_LEFT, text, sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY(), 0);
			underContent.endText();
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addText:" + result);
		return result;
	}

	/***
	 * <p>在传输好的PDF文档上添加文本，区别于添加文字签名，该功能是将文本直接写到PDF页面上</p>
	 * @param text
	 * @param xPosition
	 * @param yPosition
	 * @param pageNum
	 * @param fontSize
	 * @return
	 */
	public boolean addNumberText(String text, int xPosition, int yPosition, int pageNum, int fontSize) {
		// Same as addNumberText with a caller-chosen font size; unlike the matching addText, it
		// uses the font path unchanged.
		boolean result = false;
		try {
			String[] colorRGB = { "0", "0", "0" };
			BaseColor fontColor = new BaseColor(Integer.valueOf(colorRGB[0]), Integer.valueOf(colorRGB[1]), Integer.valueOf(colorRGB[2]));
			String simfangPath = ServerUtil.getSimfangttfPath();
			BaseFont baseFont = BaseFont.createFont(simfangPath, "Identity-H", false);
			SealPosition sealPosition = new SealPosition();
			sealPosition.setLocateMode(2);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);

			sealPosition.caculate();

			PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
			underContent.beginText();
			underContent.setFontAndSize(baseFont, fontSize);
			underContent.setColorFill(fontColor);

			PdfGState gs = new PdfGState();
			gs.setFillOpacity(1f);
			underContent.setGState(gs);

			underContent.showTextAligned(PdfContentByte.ALIGN_LEFT, text, sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY(), 0);
			underContent.endText();
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addNumberText:" + result);
		return result;
	}

	/***
	 * <p>在传输好的PDF文档上添加文字批注</p>
	 * @param text
	 * @param xPosition
	 * @param yPosition
	 * @param pageNum
	 * @return
	 */
	public boolean addAnnotation(String text, int xPosition, int yPosition, int pageNum) {
		// No PDF annotation object is created: the text goes into the over-content as in addText,
		// with size, colour, encoding and embedding taken from the TEXT_FONT_* settings. A fixed
		// 100×100 box is given to SealPosition, so caculate() places the anchor as it would for a
		// 100-unit image.
		boolean result = false;
		try {
			int fontSize = Config.getIntValue("TEXT_FONT_SIZE");
			String[] colorRGB = Config.getValue("TEXT_FONT_COLOR").split(",");
			// TEXT_FONT_COLOR follows the same "r,g,b" rule as the seal text colour; a malformed
			// value makes the method return false.
			BaseColor fontColor = new BaseColor(Integer.valueOf(colorRGB[0]), Integer.valueOf(colorRGB[1]), Integer.valueOf(colorRGB[2]));
			String simfangPath = ServerUtil.getSimfangttfPath();
			BaseFont baseFont = BaseFont.createFont(simfangPath, Config.getValue("TEXT_FONT_ENCODING"), Config.getBooleanValue("TEXT_FONT_EMBEDDED"));
			SealPosition sealPosition = new SealPosition();

			sealPosition.setImageWidth(100);
			sealPosition.setImageHeight(100);
			sealPosition.setLocateMode(2);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);

			sealPosition.caculate();

			PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
			underContent.beginText();
			underContent.setFontAndSize(baseFont, fontSize);
			underContent.setColorFill(fontColor);

			PdfGState gs = new PdfGState();
			gs.setFillOpacity(1f);
			underContent.setGState(gs);

			underContent.showTextAligned(PdfContentByte.ALIGN_LEFT, text, sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY(), 0);
			underContent.endText();
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addText:" + result);
		return result;
	}

	/***
	 * <p>在传输好的PDF文档上添加图片</p>
	 * @param imgBytes
	 * @param imgWidth 为0时使用图片宽度
	 * @param imgHeight 为0时使用图片高度
	 * @param xPosition
	 * @param yPosition
	 * @param pageNum
	 * @return
	 */
	public boolean addImage(byte[] imgBytes, int imgWidth, int imgHeight, int xPosition, int yPosition, int pageNum) {
		// Draws an image straight onto the over-content in mode 2. A width or height of 0 falls
		// back to the image's own pixel size before resizeByDPI.
		boolean result = false;
		try {
			Image img = ImageProcess.operateOnImage(imgBytes, Config.getBooleanValue("IS_HOLLOW_IMAGE"));

			SealPosition sealPosition = new SealPosition();
			sealPosition.setLocateMode(2);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);
			sealPosition.setImageHeight(imgHeight != 0 ? imgHeight : img.getHeight());
			sealPosition.setImageWidth(imgWidth != 0 ? imgWidth : img.getWidth());

			sealPosition.resizeByDPI(ImageProcess.getImageDpiX(imgBytes));
			sealPosition.caculate();

			PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
			// The matrix form (w, 0, 0, h, x, y) stretches the image to w by h and puts its
			// lower-left corner at (x, y).
			underContent.addImage(img, sealPosition.getImageWidth(), 0, 0, sealPosition.getImageHeight(), sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY());
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addImage:" + result);
		return result;
	}

	/***
	 * <p>在传输好的PDF文档上按透明度添加图片</p>
	 * @param imgBytes
	 * @param imgWidth
	 * @param imgHeight
	 * @param xPosition
	 * @param yPosition
	 * @param pageNum
	 * @param opacity
	 * @return
	 */
	public boolean addImage(byte[] imgBytes, int imgWidth, int imgHeight, float xPosition, float yPosition, int pageNum, float opacity) {
		// Draws through a graphics state at the given opacity and uses the instance placement
		// fields. The size comes from the image and its DPI, and the drawn box is 0.1 unit smaller
		// in each direction than the computed size.
		boolean result = false;
		try {
			Image img = ImageProcess.operateOnImage(imgBytes, true);
			SealPosition sealPosition = new SealPosition();
			sealPosition.setImage(img);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);

			sealPosition.resizeByDPI(ImageProcess.getImageDpiX(imgBytes));

			sealPosition.setLocateMode(locateMode);
			sealPosition.setLeftOffset(leftOffset);
			sealPosition.setUpOffset(upOffset);
			sealPosition.caculate();

			PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
			PdfGState gs = new PdfGState();
			gs.setFillOpacity(opacity);
			// This graphics state stays in force for later drawing in the same page's
			// over-content, because no state is saved or restored around it.
			underContent.setGState(gs);
			underContent.addImage(img, sealPosition.getImageWidth() - 0.1f, 0, 0, sealPosition.getImageHeight() - 0.1f, sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY());
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addImage:" + result);
		return result;
	}

	/***
	 * <p>在关键字出现的每个位置添加图片</p>
	 * @param sealImgBytes
	 * @param imgWidth
	 * @param imgHeight
	 * @param keyText
	 * @return
	 */
	public boolean addImage(byte[] sealImgBytes, int imgWidth, int imgHeight, String keyText) {
		// Anchors the image at each hit's midpoint, x = hit x + length / 2, truncated to int.
		// result turns true once the loop ends, whatever the single addImage calls return; if
		// findKeyWord returned null, the iterator call would throw and give false.
		boolean result = false;
		try {
			List allTextLocal = findKeyWord(keyText);
			Iterator iterator = allTextLocal.iterator();
			while (iterator.hasNext()) {
				TextLocal textLocal = (TextLocal) iterator.next();
				float x = textLocal.getX() + textLocal.getLength() / 2;
				addImage(sealImgBytes, imgWidth, imgHeight, (int) x, (int) textLocal.getY(), textLocal.getPageNum());
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addSeal:" + result);
		return result;
	}

	/***
	 * <p>添加二维码或者条形码</p>
	 * @param text 条形码内容
	 * @param barcodeType QRCode,PDF417,CodaBar
	 * @param xPosition
	 * @param yPosition
	 * @param pageNum
	 * @return
	 */
	public boolean addBarcode(String text, String barcodeType, int barcodeWidth, int barcodeHeight, int xPosition, int yPosition, int pageNum) {
		// Builds a QRCode, PDF417 or CodaBar image and draws it stretched to barcodeWidth ×
		// barcodeHeight on the over-content, with the lower-left corner from SealPosition in mode
		// 1. Any other type leaves image null, addImage then throws, and false is returned.
		boolean result = false;
		try {
			Image image = null;
			if (barcodeType.equals("QRCode")) {
				Map hints = new HashMap();
				// UTF-8 lets non-ASCII text be encoded, and level H is the highest QR
				// error-correction level.
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
				BarcodeQRCode barcodeQRCode = new BarcodeQRCode(text, 0, 0, hints);
				image = barcodeQRCode.getImage();
			} else if (barcodeType.equals("PDF417")) {
				BarcodePDF417 barcodePDF417 = new BarcodePDF417();
				barcodePDF417.setText(text);
				// The row height is set to three times the module width.
				barcodePDF417.setYHeight(3f);
				image = barcodePDF417.getImage();
			} else if (barcodeType.equals("CodaBar")) {
				BarcodeCodabar barcodeCodabar = new BarcodeCodabar();
				// Codabar data needs start and stop characters, so A and D wrap the text, and the
				// alt text shows the bare text as the readable line.
				barcodeCodabar.setCode("A" + text + "D");
				barcodeCodabar.setAltText(text);
				image = barcodeCodabar.createImageWithBarcode(pdfStamper.getOverContent(pageNum), BaseColor.BLACK, BaseColor.BLACK);
			}
			SealPosition sealPosition = new SealPosition();
			sealPosition.setLocateMode(1);
			sealPosition.setImageHeight(barcodeHeight);
			sealPosition.setImageWidth(barcodeWidth);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);
			sealPosition.caculate();
			PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
			PdfGState gs = new PdfGState();
			gs.setFillOpacity(1f);
			underContent.setGState(gs);
			underContent.addImage(image, barcodeWidth, 0, 0, barcodeHeight, sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY());
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addBarcode:" + result);
		return result;
	}

	/***
	 * <p>生成二维码或者条形码图片</p>
	 * @param text 条形码内容
	 * @param barcodeType QRCode,PDF417
	 * @return
	 */
	public Image addBarcode(String text, String barcodeType) {
		// Returns the barcode image without drawing it. The result is null for CodaBar, for any
		// unknown type or on failure; result only feeds the log line.
		boolean result = false;
		Image image = null;
		try {
			if (barcodeType.equals("QRCode")) {
				Map hints = new HashMap();
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
				BarcodeQRCode barcodeQRCode = new BarcodeQRCode(text, 0, 0, hints);
				image = barcodeQRCode.getImage();
			} else if (barcodeType.equals("PDF417")) {
				BarcodePDF417 barcodePDF417 = new BarcodePDF417();
				barcodePDF417.setText(text);
				barcodePDF417.setYHeight(3f);
				image = barcodePDF417.getImage();
			} else if (barcodeType.equals("CodaBar")) {
				logger.error("the method is not support yet!");
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addBarcode:" + result);
		return image;
	}

	/***
	 * <p>在传输好的PDF文档上添加水印图片</p>
	 * @param imgBytes
	 * @param xPosition
	 * @param yPosition
	 * @param pageNum
	 * @param imgFactor
	 * @return
	 */
	public boolean addWaterMark(byte[] imgBytes, int xPosition, int yPosition, int pageNum, float imgFactor) {
		// Draws the image on one page scaled by imgFactor before resizeByDPI: 400×200 pixels with
		// factor 0.5 become 200×100.
		boolean result = false;
		try {
			Image image = Image.getInstance(imgBytes);
			float imgWidth = image.getWidth();
			float imgHeight = image.getHeight();
			imgWidth *= imgFactor;
			imgHeight *= imgFactor;
			SealPosition sealPosition = new SealPosition();
			sealPosition.setLocateMode(2);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);
			sealPosition.setImageHeight(imgHeight);
			sealPosition.setImageWidth(imgWidth);

			sealPosition.resizeByDPI(ImageProcess.getImageDpiX(imgBytes));
			sealPosition.caculate();

			PdfContentByte underContent = pdfStamper.getOverContent(pageNum);
			underContent.addImage(image, sealPosition.getImageWidth(), 0, 0, sealPosition.getImageHeight(), sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY());
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addWaterMark:" + result);
		return result;
	}

	/***
	 * <p>在传输好的PDF文档上所有页面添加水印图片</p>
	 * @param imgBytes
	 * @param xPosition
	 * @param yPosition
	 * @param imgFactor
	 * @return
	 */
	public boolean addWaterMarkAllPage(byte[] imgBytes, int xPosition, int yPosition, float imgFactor) {
		// Computes the box once and draws it at the same coordinates on every page, so pages of
		// different sizes all get the same absolute position.
		boolean result = false;
		try {
			Image image = Image.getInstance(imgBytes);
			float imgWidth = image.getWidth();
			float imgHeight = image.getHeight();
			imgWidth *= imgFactor;
			imgHeight *= imgFactor;
			SealPosition sealPosition = new SealPosition();
			sealPosition.setLocateMode(2);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);
			sealPosition.setImageHeight(imgHeight);
			sealPosition.setImageWidth(imgWidth);

			sealPosition.resizeByDPI(ImageProcess.getImageDpiX(imgBytes));
			sealPosition.caculate();

			int pageCount = getPageCount();
			for (int i = 1; i <= pageCount; i++) {
				PdfContentByte underContent = pdfStamper.getOverContent(i);
				underContent.addImage(image, sealPosition.getImageWidth(), 0, 0, sealPosition.getImageHeight(), sealPosition.getLowerLeftX(), sealPosition.getLowerLeftY());
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addWaterMarkAllPage:" + result);
		return result;
	}

	/***
	 * <p>使用证书签名，生成数字签名域</p>
	 * @param certSource
	 * @return
	 */
	public boolean signWithCert(CertSource certSource) {
		// Signs the queued appearances with the certificate source's signer and chain as detached
		// CMS, with no CRL or OCSP clients. A timestamp client is added only when TSA_USE is true.
		// This overload passes 6000 where the other signWithCert overloads pass 3000.
		boolean result = false;
		try {
			ExternalSignature es = certSource.getExternalSignature();
			Certificate[] chain = certSource.getCertChain();
			TSAClient tsc = null;

			//是否使用时间戳
			if (Config.getBooleanValue("TSA_USE")) {
				// The timestamp server URL, user name and password all come from config.
				tsc = new TSAClientBouncyCastle(Config.getValue("TSA_URL"), Config.getValue("TSA_USERNAME"), Config.getValue("TSA_PASSWORD"));
			}

			MakeSign.signDetached(sap, new BouncyCastleDigest(), es, chain, null, null, tsc, 6000, MakeSignature.CryptoStandard.CMS);

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("signWithCert:" + result);
		return result;
	}

	/***
	 * <p>使用证书签名，签名时一并锁定指定的表单域</p>
	 * @param certSource
	 * @param mark 表单域名称，形如 ";name1;name2"
	 * @return
	 */
	public boolean signWithCert(CertSource certSource, String mark) {
		// mark is passed to MakeSign.signDetachedField as a semicolon-prefixed list of field
		// names, the same form the region overload builds; signer, chain and timestamp setup match
		// the other overloads.
		boolean result = false;
		try {
			ExternalSignature es = certSource.getExternalSignature();
			Certificate[] chain = certSource.getCertChain();
			TSAClient tsc = null;

			//是否使用时间戳
			if (Config.getBooleanValue("TSA_USE")) {
				tsc = new TSAClientBouncyCastle(Config.getValue("TSA_URL"), Config.getValue("TSA_USERNAME"), Config.getValue("TSA_PASSWORD"));
			}

			MakeSign.signDetachedField(sap, new BouncyCastleDigest(), es, chain, null, null, tsc, 3000, MakeSignature.CryptoStandard.CMS, mark);

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("signWithCert:" + result);
		return result;
	}

	/***
	 * <p>使用证书签名，生成保护所有域的签名域</p>
	 * @param certSource
	 * @return
	 */
	public boolean signWithCert(CertSource certSource, boolean isProtect) {
		// Same setup as the other certificate overloads, with isProtect passed to MakeSign; it
		// does not log the outcome at the end.
		logger.info("signWithCert: 开始签章");
		boolean result = false;
		try {
			ExternalSignature es = certSource.getExternalSignature();
			Certificate[] chain = certSource.getCertChain();
			TSAClient tsc = null;

			//是否使用时间戳
			if (Config.getBooleanValue("TSA_USE")) {
				tsc = new TSAClientBouncyCastle(Config.getValue("TSA_URL"), Config.getValue("TSA_USERNAME"), Config.getValue("TSA_PASSWORD"));
			}

			MakeSign.signDetachedField(sap, new BouncyCastleDigest(), es, chain, null, null, tsc, 3000, MakeSignature.CryptoStandard.CMS, isProtect);

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return result;
	}

	/***
	 * <p>使用远程签名服务器签名</p>
	 * @param certSource
	 * @param type 0-普通签名(默认)，其他-附带签名值域文档的签名
	 * @return
	 */
	public boolean signWithServer(CertSource certSource, int type, byte[] imageBytes) {
		// The certificate source must return a SignOneServerSignature; any other ExternalSignature
		// throws ClassCastException, which is caught and gives false. Type 0 signs directly. Any
		// other type first builds the signature-value XML from the single queued seal and
		// imageBytes and passes it along.
		boolean result = false;
		try {
			// 获取ExternalSignature并且转化为SignOneServerSignature
			ExternalSignature es = certSource.getExternalSignature();
			SignOneServerSignature signOneServerSignature = (SignOneServerSignature) es;
			// 使用外部远程签名

			if (type == 0) {//默认远程签名类型
				MakeSign.signDetachedForServerSign(sap, new BouncyCastleDigest(), signOneServerSignature, null, null, null);
			} else {
				generateAztSignDoc(sap, signedPdfPath, imageBytes);
				MakeSign.signDetachedForServerSign(sap, new BouncyCastleDigest(), signOneServerSignature, null, null, aztSignDoc);
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("signWithCert:" + result);
		return result;
	}

	/***
	 * <p>签章并且在签名值后面留白，供服务端使用时间戳进行签名</p>
	 */
	public Map signAndGetPdfHash() {
		// Returns an empty map when no SignBean is queued or when signing throws; otherwise it
		// returns what MakeSign.signDetachedForClientSign produces.
		Map returnMap = new HashMap();
		try {
			if (sap.getSignBeanList() != null && sap.getSignBeanList().size() > 0) {
				returnMap = MakeSign.signDetachedForClientSign(sap);
			} else {
				logger.info("没有签名数据，不计算Hash");
			}
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return returnMap;
	}

	/***
	 * <p>签章并且在签名值后面留白，供服务端使用时间戳进行签名</p>
	 */
	public Map signAndGetPdfHashCN(String cn) {
		// Same guard as signAndGetPdfHash, with cn passed to MakeSign. Only IOException,
		// DocumentException and GeneralSecurityException are caught here, so runtime exceptions
		// reach the caller.
		Map returnMap = new HashMap();
		try {
			if (sap.getSignBeanList() != null && sap.getSignBeanList().size() > 0) {
				returnMap = MakeSign.signDetachedForClientSign(sap, cn);
			} else {
				logger.info("没有签名数据，不计算Hash");
			}
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (DocumentException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (GeneralSecurityException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return returnMap;
	}

	/***
	 * <p>签名服务器合并签名数据到PDF上，成功直接替换原来的PDF文件</p>
	 * @param pdfPath
	 * @param signedPdfPath
	 * @param signData
	 * @param signPos
	 */
	public static boolean mergeSign(String pdfPath, String signedPdfPath, byte[] signData, String signPos) {
		// Writes signData as hex text into a copy of the prepared PDF starting one byte after
		// signPos, then moves the copy to signedPdfPath. Returns false for empty data, a missing
		// input, position 0, an existing output that cannot be deleted, or an I/O error.
		if (signData == null || signData.length == 0) {
			logger.info("签名数据为空");
			return false;
		}

		//检测签名临时文件是否存在
		if (!FileUtil.exists(pdfPath)) {
			logger.info("签名临时文件不存在");
			return false;
		}

		// signPos must be a decimal number; a non-numeric value throws NumberFormatException to
		// the caller, because this line is outside the try.
		long start = Long.valueOf(signPos);
		if (start == 0) {
			logger.info("获取到的签名坐标错误");
			return false;
		}

		//检测是否存在签名后文件，存在就先删除
		if (FileUtil.exists(signedPdfPath)) {
			logger.info("开始删除文件");
			boolean result = FileUtil.delFile(signedPdfPath);
			if (!result) {
				logger.info("文件：" + signedPdfPath + "被其他软件占用，合并失败");
				return false;
			}
			logger.info("删除文件成功");
		}

		try {
			// Each byte becomes two hex characters, so 100 signature bytes write 200 bytes into
			// the file.
			byte[] newBytes = MyArraysUtil.transToHex(signData).getBytes();
			// Writing into a temporary copy leaves pdfPath untouched if the write fails.
			String tempPath = File.createTempFile("azt", ".pdf").getAbsolutePath();
			FileUtil.copyFile(pdfPath, tempPath);
			RandomAccessFile raf = new RandomAccessFile(tempPath, "rw");
			// Writing starts one byte after signPos, so signPos 1000 writes from offset 1001
			// onward.
			raf.seek(start + 1);
			raf.write(newBytes);
			raf.close();

			// Files.move without options fails if the target exists, which is why any existing
			// output was deleted first. It returns the target path, so success gives true and
			// failure throws into the catch.
			boolean renameResult = java.nio.file.Files.move(new File(tempPath).toPath(), new File(signedPdfPath).toPath()) != null;
			logger.info("合并签名" + (renameResult ? "成功" : "失败"));
			return renameResult;
		} catch (FileNotFoundException e) {
			logger.info("写入签名信息出错，文件不存在");
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (IOException e) {
			logger.info("写入签名信息出错，定位不到签名所在位置");
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return false;
	}

	/***
	 * <p>验证签名</p>
	 * @param pdfPath
	 * @return
	 */
	public static boolean verifySign(String pdfPath) {
		// Returns true only when every signature's PKCS#7 check passes and at least one signature
		// covers the whole document. A file with no signatures returns false, because isCovered
		// stays false.
		boolean isNotModified = true;
		boolean isCovered = false;
		PdfReader reader = null;
		if (!FileUtil.exists(pdfPath)) {
			logger.info("文件不存在，验证失败");
			return false;
		}
		try {
			reader = new PdfReader(pdfPath);
			AcroFields af = reader.getAcroFields();
			ArrayList names = af.getSignatureNames();
			Iterator iterator = names.iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				isCovered = isCovered || af.signatureCoversWholeDocument(name);
				PdfPKCS7 pk = af.verifySignature(name);
				try {
					if (!pk.verify()) {
						isNotModified = false;
					}
				} catch (GeneralSecurityException e) {
					isNotModified = false;
					logger.error(CommonUtil.getExceptionInfo(e));
				}
			}
		} catch (IOException e) {
			isNotModified = false;
			logger.error(CommonUtil.getExceptionInfo(e));
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return isNotModified && isCovered;
	}

	/***
	 * <p>验证签名在线服务</p>
	 * @param pdfPath
	 * @return
	 */
	public static boolean verifySignOnline(String pdfPath) {
		// Sends each AcroForm field's embedded signature data to the ONLINEVERIFY_URL service and
		// returns its verdict, stopping at the first false. Any exception, such as a field without
		// the custom string entry, ends the loop and keeps the verdict gathered so far, which is
		// false if no reply arrived.
		boolean isNotModified = false;
		if (!FileUtil.exists(pdfPath)) {
			logger.info("文件不存在，验证失败");
			return false;
		}
		PdfReader reader = null;
		try {
			reader = new PdfReader(pdfPath);
			PdfDictionary top = (PdfDictionary) PdfReader.getPdfObjectRelease(reader.getCatalog().get(PdfName.ACROFORM));
			PdfArray arrfds = (PdfArray) PdfReader.getPdfObjectRelease(top.get(PdfName.FIELDS));
			for (int i = 0; i < arrfds.size(); i++) {
				PdfDictionary annot = arrfds.getAsDict(i);
				PdfString aztString = annot.getAsString(new PdfName("AZTSign"));
				// The stored string is cut after its last '>' so trailing bytes after the XML are
				// not parsed.
				String xmlString = new String(aztString.getOriginalBytes());

				int realLength = xmlString.lastIndexOf(">");
				xmlString = xmlString.substring(0, realLength + 1);

				// 解析PDF中的XML时不加载外部实体
				SAXReader saxReader = new SAXReader();
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = saxReader.read(new StringReader(xmlString));
				Element rootElement = doc.getRootElement();
				Element aztSigEle = rootElement.element("AZTSign");
				// SignSize holds the byte count of the file as it was before signing; only that
				// leading part is hashed below.
				long digestSize = new Long(aztSigEle.attributeValue("SignSize"));
				String signString = aztSigEle.elementText("Signdat");
				String certString = aztSigEle.elementText("Cert");

				// The algorithm name comes from SIGNONE_hashAlgorithm, and the lookup needs the BC
				// provider registered in the static block.
				MessageDigest digest = DigestAlgorithms.getMessageDigest(Config.getValue("SIGNONE_hashAlgorithm"), "BC");
				RandomAccessFileOrArray rf = reader.getSafeFile();
				RandomAccessSourceFactory factory = new RandomAccessSourceFactory();

				RandomAccessSource source = rf.createSourceView();
				// ranges holds offset and length pairs: start 0 and length digestSize, so 52000
				// hashes bytes 0 to 51999.
				long[] ranges = new long[2];
				ranges[1] = digestSize;
				InputStream rg = new RASInputStream(factory.createRanged(source, ranges));
				int readNum = 0;
				// Reads the range in 6000-byte chunks until read returns -1.
				byte[] buffer = new byte[6000];
				while ((readNum = rg.read(buffer)) >= 0) {
					digest.update(buffer, 0, readNum);
				}
				byte[] hash = digest.digest();
				String hashString = CommonUtil.bytesToHexString(hash);

				//向服务器端发数据
				Document docSend = DocumentHelper.createDocument();
				Element rootEle = docSend.addElement("Verify");
				Element hashEle = rootEle.addElement("hash");
				hashEle.setText(hashString);
				Element signDataEle = rootEle.addElement("signData");
				signDataEle.setText(signString);
				Element publicKeyEle = rootEle.addElement("cert");
				publicKeyEle.setText(certString);
				URL url = new URL(Config.getValue("ONLINEVERIFY_URL"));
				URLConnection tsaConnection = url.openConnection();
				tsaConnection.setDoInput(true);
				tsaConnection.setDoOutput(true);
				tsaConnection.setUseCaches(false);
				// The headers name a timestamp-query content type, although the body sent is the
				// XML text.
				tsaConnection.setRequestProperty("Content-Type", "application/timestamp-query");
				tsaConnection.setRequestProperty("Content-Transfer-Encoding", "binary");

				OutputStream out = tsaConnection.getOutputStream();
				out.write(docSend.asXML().getBytes());
				out.close();

				logger.debug("服务端验签内容 ----- " + docSend.asXML());

				InputStream in = tsaConnection.getInputStream();
				byte[] rcvMsg = CommonUtil.transInputstreamToBytes(in);
				String msg = new String(rcvMsg);
				// The reply text between offset 15 and the end marker is parsed as a boolean, so
				// anything other than "true" gives false. A reply without the marker makes
				// substring throw, which ends the loop.
				int endIndex = msg.indexOf("<EasysignEnd>");
				msg = msg.substring(15, endIndex);
				isNotModified = new Boolean(msg.toLowerCase());
				in.close();
				if (!isNotModified) {
					break;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return isNotModified;
	}

	public int getPageCount() {
		return pdfReader.getNumberOfPages();
	}

	/**
	 * Opens its own reader and returns 0 when the file cannot be read.
	 */
	public static int getPageCount(String pdfPath) {
		int pageNum = 0;
		try {
			PdfReader reader = new PdfReader(pdfPath);
			pageNum = reader.getNumberOfPages();
			reader.close();
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return pageNum;
	}

	/**
	 * Counts the signature fields AcroFields reports by name, and returns 0 on a read failure.
	 */
	public static int getSignCount(String pdfPath) {
		int signCount = 0;
		try {
			PdfReader reader = new PdfReader(pdfPath);
			AcroFields af = reader.getAcroFields();
			ArrayList names = af.getSignatureNames();
			signCount = names.size();
			reader.close();
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return signCount;
	}

	/**
	 * Same count from a stream; the reader is closed here, and the stream belongs to the caller.
	 */
	public static int getSignCount(InputStream is) {
		int signCount = 0;
		try {
			PdfReader reader = new PdfReader(is);
			AcroFields af = reader.getAcroFields();
			ArrayList names = af.getSignatureNames();
			signCount = names.size();
			reader.close();
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return signCount;
	}

	/***
	 * <p>输出PDF中各签名域的信息（修改不会保存）</p>
	 * @param pdfPath
	 */
	public static void deleteSeal(String pdfPath) {
		// Nothing is saved: clearSignatureField changes only the in-memory reader, which is closed
		// at the end. The loop just logs revision count, blank fields and verification state for
		// each signature.
		PdfReader reader = null;
		try {
			reader = new PdfReader(pdfPath);
			AcroFields af = reader.getAcroFields();
			ArrayList names = af.getSignatureNames();

			Iterator iterator = names.iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				logger.info(af.getTotalRevisions());
				logger.info(af.getBlankSignatureNames());
				logger.info(af.clearSignatureField(name));
				logger.info(af.getField("name"));
				logger.info(af.verifySignature(name));
			}
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/***
	 * <p>查找关键字在PDF所有页中出现的位置</p>
	 * @param keyText
	 * @return
	 */
	public List findKeyWord(String keyText) {
		// One listener collects hits across all pages: setPageNumber tags each hit with its page,
		// and resetting listener and processor between pages keeps text state from carrying over.
		// A page whose content fails to parse is logged and skipped.
		logger.info("开始匹配关键字，[" + keyText + "]");
		FindAllTextListener find = new FindAllTextListener(pdfReader, keyText);
		PdfContentStreamProcessor processor = new PdfContentStreamProcessor(find);
		int pageNumbers = pdfReader.getNumberOfPages();

		for (int i = 1; i <= pageNumbers; i++) {
			find.setPageNumber(i);
			PdfDictionary pageDic = pdfReader.getPageN(i);
			PdfDictionary resourcesDic = pageDic.getAsDict(PdfName.RESOURCES);
			try {
				processor.processContent(ContentByteUtils.getContentBytesForPage(pdfReader, i), resourcesDic);
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			find.reset();
			processor.reset();
		}
		logger.info("结束匹配关键字");
		return find.getLocalList();
	}

	/****
	 * <p>设置查找方式<br>
	 *     @param locateMode 相对于固定位置的查找方式：1（表示左下角boolean），2（表示左上角boolean），3（表示中心boolean）
	 * @param leftOffset 默认为0，表示矩形框的偏移，如果是两个框框的位置重合在一起，会覆盖，可以选择偏移框框
	 * @param upOffset 默认为0，表示矩阵框的偏移
	 */
	public void setLocateMode(int locateMode) {
		this.locateMode = locateMode;
	}

	/**
	 * These offsets reach SealPosition only through the overloads that call setLeftOffset and
	 * setUpOffset.
	 */
	public void setLeftOffset(int leftOffset) {
		this.leftOffset = leftOffset;
	}

	public void setUpOffset(int upOffset) {
		this.upOffset = upOffset;
	}

	/***
	 * <p>对pdf进行加密</p>
	 * @param pdfPath 待加密的pdf路径
	 * @param enPdfPath 加密后的pdf路径
	 * @param password 加密密码
	 * @return
	 */
	public boolean encryPdf(String pdfPath, String enPdfPath, String password) {
		// Uses its own local reader and stamper, so the instance fields are left untouched.
		// Success means the output file exists afterwards; a DocumentException returns false
		// straight away.
		boolean encryResult = false;
		try {
			PdfReader pdfReader = new PdfReader(pdfPath);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(enPdfPath);
				PdfStamper pdfStamper = new PdfStamper(pdfReader, fos);
				// User and owner password are the same bytes, with AES-128 and printing as the
				// only permission. getBytes uses the platform charset, so non-ASCII passwords
				// depend on it.
				pdfStamper.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
				pdfStamper.close();
			} catch (DocumentException e) {
				e.printStackTrace();
				return false;
			} finally {
				CommonUtil.close(fos);
				pdfReader.close();
			}
			File file = new File(enPdfPath);
			if (file.exists()) {
				encryResult = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encryResult;
	}

	/***
	 * <p>生成签名值域</p>
	 * @param sap
	 * @param fileName
	 * @param imageBytes
	 * @return
	 */
	private Document generateAztSignDoc(PdfSignatureAppearance sap, String fileName, byte[] imageBytes) {
		// Builds the XML once, from the first queued SignBean. With opType "3" all later beans are
		// removed from the live queue first; otherwise more than one bean throws. A TextSignBean
		// also throws, so only a single image seal can reach the server signing path.
		List signBeanList = sap.getSignBeanList();

		if ("3".equals(opType)) {
			int start = signBeanList.size() - 1;
			// With four beans this removes indices 3, 2 and 1 and keeps index 0; walking downward
			// keeps the remaining indices valid while removing.
			for (int i = start; i > 0; i--) {
				signBeanList.remove(i);
			}
		}

		if (signBeanList.size() > 1) {
			throw new UnsupportedOperationException("签名不支持多个印章图片同时签章");
		}
		SignBean bean = (SignBean) signBeanList.get(0);
		if (bean instanceof ImageSignBean) {
			// Built only once; later calls return the cached document even if the queue has
			// changed since.
			if (aztSignDoc == null) {
				Element rootElement = DocumentHelper.createElement("root");
				Document document = DocumentHelper.createDocument(rootElement);
				Element aztSign = rootElement.addElement("AZTSign");
				aztSign.addAttribute("sealCertID", "");//印章证书编号
				aztSign.addAttribute("sealName", "PdfSign");//印章名称
				aztSign.addAttribute("sealUser", "");//使用者
				aztSign.addAttribute("sealType", "1");//印章类型
				// The page count also feeds PageRange as "1-N", e.g. "1-12" for a 12-page file.
				aztSign.addAttribute("sealMultPage", String.valueOf(sap.getStamper().getReader().getNumberOfPages()));//骑缝盖章页数
				aztSign.addAttribute("sealMultPageOddEven", "0");//奇偶页
				Float x = sap.getSignBeanList().get(0).getRectangle().getLeft();
				// Coordinates and size are truncated to int, so 123.8 becomes 123.
				aztSign.addAttribute("x", String.valueOf(x.intValue()));//印章X坐标位置
				Float y = sap.getSignBeanList().get(0).getRectangle().getBottom();
				aztSign.addAttribute("y", String.valueOf(y.intValue()));//印章Y坐标位置
				Float w = sap.getSignBeanList().get(0).getRectangle().getWidth();
				aztSign.addAttribute("w", String.valueOf(w.intValue()));//印章宽度
				Float h = sap.getSignBeanList().get(0).getRectangle().getHeight();
				aztSign.addAttribute("h", String.valueOf(h.intValue()));//印章高度
				aztSign.addAttribute("pn", String.valueOf(sap.getPage()));//印章盖在第几页
				aztSign.addAttribute("protectType", "0");//保护类型
				aztSign.addAttribute("protectScope", "");//保护范围
				aztSign.addAttribute("ProofNumber", "");//使用验证码验证
				aztSign.addAttribute("signstyle", "0");//签名类型
				aztSign.addAttribute("sealCode", "");//印章编码
				aztSign.addAttribute("time", CommonUtil.getCurrTimeString("yyyy/MM/dd HH:mm:ss"));//签名时间
				aztSign.addAttribute("OpType", opType);//操作类型
				aztSign.addAttribute("IP", CommonUtil.getSysIp() + ";" + CommonUtil.getSysMac()); //加盖者IP
				aztSign.addAttribute("sealID", UUID.randomUUID().toString());//印章编号，用于区分唯一印章
				aztSign.addAttribute("SignSoftCode", "1");//签章软件码
				aztSign.addAttribute("PDFVer", "Power PDF Reader V3.01");//PDF阅读器版本
				File fullFile = new File(fileName);
				aztSign.addAttribute("filename", fullFile.getName());//当前用印的文件
				// The input file length; verifySignOnline later hashes exactly this many leading
				// bytes of the signed file.
				long size = sap.getStamper().getReader().getFileLength();
				aztSign.addAttribute("SignSize", String.valueOf(size));//当前用印文件大小
				aztSign.addAttribute("PageRange", "1-" + String.valueOf(sap.getStamper().getReader().getNumberOfPages())); //用印范围
				aztSign.addAttribute("TSA", "");//时间戳
				aztSign.addAttribute("AztSignType", "1");//签名值域类型标识
				aztSign.addElement("Signdat");
				aztSign.addElement("Cert");
				Element image = aztSign.addElement("SealImage");
				// The seal image is stored as hex text, which doubles its size.
				image.setText(CommonUtil.bytesToHexString(imageBytes));

				String result = document.asXML();
				// This string, with line breaks removed, is only logged; the Document object is
				// what gets cached.
				result = result.replaceAll("[\\r\\n]", "");
				logger.debug(result);
				aztSignDoc = document;
			}
		} else {
			throw new UnsupportedOperationException("签名不支持对文字进行签名");
		}
		return aztSignDoc;
	}

	public PdfSignatureAppearance getSap() {
		return sap;
	}

	/**
	 * Collects the Rect of every signature widget on the page as strings in the order left, right,
	 * bottom, top, which is the order isOk reads. Returns null when the page has no annotations or
	 * on any error, and an empty list when none of them is a signature widget.
	 */
	public ArrayList getAllXPosi(int pageNum) {
		//取得页面上签名域的坐标（左、右、下、上）
		ArrayList al = new ArrayList();
		PdfDictionary pd = pdfReader.getPageN(pageNum);
		PdfArray pa = pd.getAsArray(PdfName.ANNOTS); //取出页面的注释数组
		if (pa != null && pa.size() != 0) {
			try {
				for (int i = 0; i < pa.size(); i++) {
					PdfObject po = pa.getPdfObject(i);
					PdfObject po1 = PdfReader.getPdfObject(po);
					PdfDictionary tg = null;
					if (po1.isDictionary()) {
						tg = (PdfDictionary) po1;
						PdfName type = (PdfName) PdfReader.getPdfObject(tg.get(PdfName.SUBTYPE));
						if (PdfName.WIDGET.equals(type)) {
							type = (PdfName) PdfReader.getPdfObject(tg.get(PdfName.FT));
							if (PdfName.SIG.equals(type)) {
								PdfObject red = tg.get(PdfName.RECT);
								if (red.isArray()) {
									PdfArray papa = (PdfArray) red;
									PdfObject plx = papa.getPdfObject(0);
									PdfObject ply = papa.getPdfObject(1);
									PdfObject prx = papa.getPdfObject(2);
									PdfObject pry = papa.getPdfObject(3);
									// getBytes gives the PDF text of each number, such as "150.5",
									// which isOk parses back with Float.parseFloat.
									byte[] lx = plx.getBytes();
									byte[] ly = ply.getBytes();
									byte[] rx = prx.getBytes();
									byte[] ry = pry.getBytes();
									String[] posi = new String[4];
									posi[0] = new String(lx);
									posi[1] = new String(rx);
									posi[2] = new String(ly);
									posi[3] = new String(ry);
									al.add(posi);
								}
							}
						}
					}
				}
				return al;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/***
	 * <p>无签章人，签名</p>
	 */
	public Map signAndGetPdfHash(String fieldid) {
		// Returns an empty map when getFieldid gives anything but 0, including -2 on a lookup
		// error; otherwise it signs with the id and an empty name.
		Map returnMap = new HashMap();
		logger.info("无签章人，签章T内容：" + fieldid + "    " + CommonUtil.getCurrTimeString("yyyy-MM-dd HH:mm:ss"));
		int fieldcount = getFieldid(fieldid);
		if (fieldcount != 0) {
			logger.info("存在相同的T内容：" + fieldid);
			return new HashMap();
		}
		try {
			if (sap.getSignBeanList() != null && sap.getSignBeanList().size() > 0) {
				returnMap = MakeSign.signDetachedForClientSign(sap, fieldid, "");
			} else {
				logger.info("没有签名数据，不计算Hash");
			}
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (DocumentException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (GeneralSecurityException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return returnMap;
	}

	/**
	 * Returns 1 when a field in the AcroForm Fields array has a title T equal to fieldid, 0 when
	 * none does or there is no form, and -2 on any exception. Only the top-level Fields array is
	 * searched.
	 */
	public int getFieldid(String fieldid) {
		PdfArray array = null;
		try {
			//判断T凭证是否存在
			PdfDictionary dictionary = pdfReader.getCatalog();
			if (dictionary == null) {
				return 0;
			}
			PdfDictionary object = (PdfDictionary) PdfReader.getPdfObject(dictionary.get(PdfName.ACROFORM), dictionary);
			if (object == null) {
				return 0;
			}
			array = (PdfArray) object.get(PdfName.FIELDS);
			if (array == null || array.size() == 0) {
				return 0;
			}
			for (int i = 0; i < array.size(); i++) {
				PdfDictionary dictionary2 = array.getAsDict(i);
				PdfString fiedname = (PdfString) dictionary2.get(PdfName.T);
				// PdfString.toString() gives the title text, which is compared exactly, including
				// case.
				if (fieldid.equals(fiedname.toString())) {
					return 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
		return 0;
	}

	/**
	 * Same duplicate-title guard as the one-argument form; name is passed on to MakeSign.
	 */
	public Map signAndGetPdfHash(String fieldid, String name) {
		Map returnMap = new HashMap();
		logger.info("签章T内容：" + fieldid + "    " + CommonUtil.getCurrTimeString("yyyy-MM-dd HH:mm:ss"));
		int fieldcount = getFieldid(fieldid);
		if (fieldcount != 0) {
			logger.info("存在相同的T内容：" + fieldid);
			return new HashMap();
		}
		try {
			if (sap.getSignBeanList() != null && sap.getSignBeanList().size() > 0) {
				returnMap = MakeSign.signDetachedForClientSign(sap, fieldid, name);
			} else {
				logger.info("没有签名数据，不计算Hash");
			}
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (DocumentException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (GeneralSecurityException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return returnMap;
	}

	/***
	 * <p>签章并且在签名值后面留白，供服务端使用时间戳进行签名</p>
	 */
	public Map signAndGetPdfHashMseal(String id) {
		// Uses the multi-seal client signing path with id and an empty name. There is no
		// duplicate-title check, unlike signAndGetPdfHash(fieldid).
		Map returnMap = new HashMap();
		try {
			if (sap.getSignBeanList() != null && sap.getSignBeanList().size() > 0) {
				returnMap = MakeSign.signDetachedForClientSignMseal(sap, id, "");
			} else {
				logger.info("没有签名数据，不计算Hash");
			}
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (DocumentException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (GeneralSecurityException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return returnMap;
	}

	/***
	 * <p>签章并且在签名值后面留白，供服务端使用时间戳进行签名</p>
	 */
	public Map signAndGetPdfHashMseal(String id, String name) {
		// Same as the one-argument multi-seal form, with name passed through.
		Map returnMap = new HashMap();
		try {
			if (sap.getSignBeanList() != null && sap.getSignBeanList().size() > 0) {
				returnMap = MakeSign.signDetachedForClientSignMseal(sap, id, name);
			} else {
				logger.info("没有签名数据，不计算Hash");
			}
		} catch (IOException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (DocumentException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} catch (GeneralSecurityException e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return returnMap;
	}

	/***
	 * <p>根据关键字确定签章位置<br>
	 *如果关键字有多个，则每个关键字后面都盖一个章</p>
	 * @param sealImgBytes
	 * @param keyText
	 * @return
	 */
	public boolean addSeal(byte[] sealImgBytes, String keyText) {
		// Boolean form of the keyword addSeal at full opacity: each hit gets a seal at its right
		// end, and the return says only whether the last one succeeded.
		boolean result = false;
		List allTextLocal = findKeyWord(keyText);
		if (allTextLocal != null && allTextLocal.size() > 0) {
			try {
				Iterator iterator = allTextLocal.iterator();
				while (iterator.hasNext()) {
					TextLocal textLocal = (TextLocal) iterator.next();
					float x = textLocal.getX() + textLocal.getLength();
					float opacity = 1;
					result = "0".equals(addSeal(sealImgBytes, x, textLocal.getY(), textLocal.getPageNum(), opacity));
				}
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			logger.info("addSeal:" + result);
			return result;
		} else {
			logger.info("未匹配到关键字");
			result = false;
			return result;
		}
	}

	/***
	 * <p>根据坐标签章</p>
	 * @param sealImgBytes
	 * @param xPosition
	 * @param yPosition
	 * @param pageNum
	 * @return
	 */
	public boolean addSealByKeyWord(byte[] sealImgBytes, float xPosition, float yPosition, int pageNum) {
		// Converts the image's pixel size to points with 72 / dpi, so 300 dpi and 400 pixels give
		// 96 points; a dpi of 0 leaves both sizes 0. CommonUtil.calcPosition with type 1 then
		// adjusts the point against the page size before SealPosition places it.
		boolean result = false;
		try {
			int imageDpiX = ImageProcess.getImageDpiX(sealImgBytes);
			Image image = ImageProcess.operateOnImage(sealImgBytes, Config.getBooleanValue("IS_HOLLOW_IMAGE"));

			float imgWidht = 0f;
			float imgHeight = 0f;
			if (imageDpiX != 0) {
				// The factor is divided with BigDecimal and rounded half-up to 10 decimal places
				// before the conversion to float.
				float dpiFactor = new BigDecimal(Math.round(72)).divide(new BigDecimal(imageDpiX), 10, BigDecimal.ROUND_HALF_UP).floatValue();
				imgWidht = dpiFactor * image.getWidth();
				imgHeight = dpiFactor * image.getHeight();
			}

			float height = PdfReaderUtil.getPdfHeight(pdfReader, pageNum);
			float width = PdfReaderUtil.getPdfWidth(pdfReader, pageNum);
			int type = 1;

			float[] position = new float[] { xPosition, yPosition };
			float[] newPosition = CommonUtil.calcPosition(position, imgWidht, imgHeight, width, height, type);

			logger.info("转换后的坐标  xPosition:" + xPosition + "  yPosition:" + yPosition);

			SealPosition sealPosition = new SealPosition();
			sealPosition.setImage(image);

			sealPosition.resizeByDPI(imageDpiX);
			sealPosition.setxPosition(newPosition[0]);
			sealPosition.setyPosition(newPosition[1]);

			sealPosition.setLocateMode(locateMode);
			sealPosition.setLeftOffset(leftOffset);
			sealPosition.setUpOffset(upOffset);
			sealPosition.caculate();
			SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), pageNum);
			sap.addVisivleSignature(signBean);
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addSeal:" + result);
		return result;
	}

	/***
	 * <p>根据指定页关键字位置添加印章图片</p>
	 * @param sealImgBytes
	 * @param keyText
	 * @param pageNum
	 * @return
	 */
	public boolean addSealByKeyText(byte[] sealImgBytes, String keyText, int pageNum) {
		// Searches only pageNum and places a seal after each hit through addSealByKeyWord; the
		// flag reflects the last hit.
		boolean result = false;
		List allTextLocal = findKeyWord(keyText, pageNum);
		if (allTextLocal != null && allTextLocal.size() > 0) {
			try {
				Iterator iterator = allTextLocal.iterator();
				while (iterator.hasNext()) {
					TextLocal textLocal = (TextLocal) iterator.next();
					float x = textLocal.getX() + textLocal.getLength();
					result = addSealByKeyWord(sealImgBytes, x, textLocal.getY(), textLocal.getPageNum());
				}
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			logger.info("addSeal:" + result);
			return result;
		} else {
			logger.info("未匹配到关键字");
			result = false;
			return result;
		}
	}

	/***
	 * <p>查找关键字在指定页上出现的位置</p>
	 * @param keyText
	 * @param pageNum
	 */
	private List findKeyWord(String keyText, int pageNum) {
		// Single-page form of findKeyWord. A parse error is logged, and whatever hits were
		// gathered before it are still returned.
		logger.info("开始匹配关键字，[" + keyText + "]");
		FindAllTextListener find = new FindAllTextListener(pdfReader, keyText);
		PdfContentStreamProcessor processor = new PdfContentStreamProcessor(find);

		find.setPageNumber(pageNum);
		PdfDictionary pageDic = pdfReader.getPageN(pageNum);
		PdfDictionary resourcesDic = pageDic.getAsDict(PdfName.RESOURCES);
		try {
			processor.processContent(ContentByteUtils.getContentBytesForPage(pdfReader, pageNum), resourcesDic);
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		find.reset();
		processor.reset();
		logger.info("结束匹配关键字");
		return find.getLocalList();
	}

	/***
	 * <p>根据关键字确定签章位置<br>
	 * 如果关键字有多个，则每个关键字后面都盖一个章，没有关键字的页在默认位置盖章</p>
	 * @param sealImgBytes
	 * @param keyText
	 * @param defaultXPos
	 * @param defaultYPos
	 * @return
	 */
	public boolean addSeal(byte[] sealImgBytes, String keyText, int defaultXPos, int defaultYPos) {
		// Stamps after every hit, then puts a seal at the default position on each page without a
		// hit. If the document has no hit at all, nothing is stamped. With 5 pages and hits on
		// pages 2 and 4, default seals go on pages 1, 3 and 5.
		boolean result = false;
		List allTextLocal = findKeyWord(keyText);
		if (allTextLocal != null && allTextLocal.size() > 0) {
			try {
				int pages = pdfReader.getNumberOfPages();
				Set pagesSet = new HashSet();
				for (int i = 1; i <= pages; i++) {
					pagesSet.add(i);
				}
				Iterator iterator = allTextLocal.iterator();
				while (iterator.hasNext()) {
					TextLocal textLocal = (TextLocal) iterator.next();
					float x = textLocal.getX() + textLocal.getLength();
					int p = textLocal.getPageNum();
					result = addSealByKeyWord(sealImgBytes, x, textLocal.getY(), p);
					// Pages with at least one hit leave the set here; the default seals below do
					// not change the returned flag.
					if (pagesSet.contains(p)) {
						pagesSet.remove(p);
					}
				}
				Iterator iPages = pagesSet.iterator();
				while (iPages.hasNext()) {
					addSealByKeyWord(sealImgBytes, defaultXPos, defaultYPos, (Integer) iPages.next());
				}
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			logger.info("addSeal:" + result);
			return result;
		} else {
			logger.info("未匹配到关键字");
			result = false;
			return result;
		}
	}

	/***
	 * <p>根据关键字确定签章位置</p>
	 * @param sealImgBytes
	 * @param keyText
	 * @param index 第几个关键字（从1开始，负数表示倒数）
	 * @return
	 */
	public boolean addSeal(byte[] sealImgBytes, String keyText, int index) {
		// Picks one hit as the other indexed overloads do, but anchors at the hit's start x rather
		// than its end.
		boolean result = false;
		List allTextLocal = findKeyWord(keyText);
		if (allTextLocal != null && allTextLocal.size() > 0) {
			try {
				int newIndex = 0;
				if (index > 0) {
					newIndex = index - 1;
				} else if (index < 0) {
					newIndex = allTextLocal.size() + index;
				}
				TextLocal textLocal = (TextLocal) allTextLocal.get(newIndex);
				if (textLocal != null) {
					float x = textLocal.getX();
					result = addSealByKeyWord(sealImgBytes, x, textLocal.getY(), textLocal.getPageNum());
				}
			} catch (Exception e) {
				logger.error(CommonUtil.getExceptionInfo(e));
			}
			logger.info("addSeal:" + result);
			return result;
		} else {
			logger.info("未匹配到关键字");
			result = false;
			return result;
		}
	}

	/***
	 * <p>根据坐标签章</p>
	 * @param sealImgBytes 印章图片字节码
	 * @param xPosition 签章位置x坐标
	 * @param yPosition 签章位置y坐标
	 * @param pageNum 签章页
	 * @return boolean
	 */
	public boolean addSeal(byte[] sealImgBytes, float xPosition, float yPosition, int pageNum) {
		// pageNum above 0 stamps that page, 0 stamps every page, and a negative value counts from
		// the end: -1 on 10 pages gives page 10. Negative x or y are measured from the right or
		// top edge of the first target page, so x -100 on a 595-wide page becomes 495. One
		// rectangle is computed and used for every target page.
		boolean result = false;
		try {
			List sealPages = new ArrayList();
			if (pageNum > 0) {
				sealPages.add(pageNum);
			} else {
				int pages = pdfReader.getNumberOfPages();
				if (pageNum >= 0) {
					for (int i = 0; i < pages; i++) {
						sealPages.add(i + 1);
					}
				} else {
					sealPages.add(pageNum + 1 + pages);
				}
			}
			if (xPosition < 0) {
				float widthP = PdfReaderUtil.getPdfWidth(pdfReader, (Integer) sealPages.get(0));
				xPosition = xPosition + widthP;
			}
			if (yPosition < 0) {
				float heightP = PdfReaderUtil.getPdfHeight(pdfReader, (Integer) sealPages.get(0));
				yPosition = yPosition + heightP;
			}
			int imageDpiX = ImageProcess.getImageDpiX(sealImgBytes);
			Image image = ImageProcess.operateOnImage(sealImgBytes, Config.getBooleanValue("IS_HOLLOW_IMAGE"));
			SealPosition sealPosition = new SealPosition();
			sealPosition.setImage(image);

			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);
			sealPosition.resizeByDPI(imageDpiX);

			sealPosition.setLocateMode(locateMode);
			sealPosition.setLeftOffset(leftOffset);
			sealPosition.setUpOffset(upOffset);
			sealPosition.caculate();
			for (int i = 0; i < sealPages.size(); i++) {
				SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), (Integer) sealPages.get(i));
				sap.addVisivleSignature(signBean);
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addSeal:" + result);
		return result;
	}

	/***
	 * <p>根据坐标签章</p>
	 * @param sealImgBytes 印章图片字节码
	 * @param xPosition 签章位置x坐标
	 * @param yPosition 签章位置y坐标
	 * @param pageNum 签章页 (0:所有页)
	 * @param type 坐标原点：1（及其他值）：左下角  2：左上角  3：右上角  4：右下角
	 * @return boolean
	 */
	public boolean addSeal(byte[] sealImgBytes, float xPosition, float yPosition, int pageNum, int type) {
		// type names the corner the caller measured from, and the point is turned into bottom-left
		// terms: type 3 on a 595×842 page turns (100, 50) into (495, 792). calcPosition then
		// adjusts for the seal's size in points and locateMode, and the page box's left and bottom
		// are added.
		boolean result = false;
		try {
			int imageDpiX = ImageProcess.getImageDpiX(sealImgBytes);
			Image image = ImageProcess.operateOnImage(sealImgBytes, Config.getBooleanValue("IS_HOLLOW_IMAGE"));
			float imgWidht = 0f;
			float imgHeight = 0f;
			if (imageDpiX != 0) {
				float dpiFactor = new BigDecimal(Math.round(72)).divide(new BigDecimal(imageDpiX), 10, BigDecimal.ROUND_HALF_UP).floatValue();
				imgWidht = dpiFactor * image.getWidth();
				imgHeight = dpiFactor * image.getHeight();
			}
			// A locateMode of 0 is changed to 1 in the field itself, so later calls on this object
			// see 1 as well.
			locateMode = (locateMode != 0) ? locateMode : 1;
			if (pageNum == 0) {// 全部页
				for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
					float height = PdfReaderUtil.getPdfHeight(pdfReader, i);
					float width = PdfReaderUtil.getPdfWidth(pdfReader, i);

					SealPosition sealPosition = new SealPosition();
					sealPosition.setImage(image);
					sealPosition.resizeByDPI(imageDpiX);
					float xPos = xPosition;
					float yPos = yPosition;
					if (type != 1) {
						if (type == 2) {
							yPos = height - yPos;
						} else if (type == 3) {
							xPos = width - xPos;
							yPos = height - yPos;
						} else if (type == 4) {
							xPos = width - xPos;
						}
					}
					float[] position = new float[] { xPos, yPos };
					float[] newPosition = CommonUtil.calcPosition(position, imgWidht, imgHeight, width, height, locateMode);
					// Adding the rotated page box's left and bottom moves page-relative values
					// into user space; a box starting at (0, 50) raises y by 50.
					Rectangle pageSize = pdfReader.getPageSizeWithRotation(i);
					xPos = pageSize.getLeft() + newPosition[0];
					yPos = pageSize.getBottom() + newPosition[1];
					sealPosition.setxPosition(xPos);
					sealPosition.setyPosition(yPos);
					sealPosition.setLocateMode(locateMode);
					sealPosition.setLeftOffset(leftOffset);
					sealPosition.setUpOffset(upOffset);
					sealPosition.caculate();
					SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), i);
					sap.addVisivleSignature(signBean);
				}
			} else {// 指定页
				float height = PdfReaderUtil.getPdfHeight(pdfReader, pageNum);
				float width = PdfReaderUtil.getPdfWidth(pdfReader, pageNum);
				SealPosition sealPosition = new SealPosition();
				sealPosition.setImage(image);
				sealPosition.resizeByDPI(imageDpiX);
				if (type != 1) {
					if (type == 2) {
						yPosition = height - yPosition;
					} else if (type == 3) {
						xPosition = width - xPosition;
						yPosition = height - yPosition;
					} else if (type == 4) {
						xPosition = width - xPosition;
					}
				}
				float[] position = new float[] { xPosition, yPosition };
				float[] newPosition = CommonUtil.calcPosition(position, imgWidht, imgHeight, width, height, locateMode);
				Rectangle pageSize = pdfReader.getPageSizeWithRotation(pageNum);
				xPosition = pageSize.getLeft() + newPosition[0];
				yPosition = pageSize.getBottom() + newPosition[1];
				sealPosition.setxPosition(xPosition);
				sealPosition.setyPosition(yPosition);
				sealPosition.setLocateMode(locateMode);
				sealPosition.setLeftOffset(leftOffset);
				sealPosition.setUpOffset(upOffset);
				sealPosition.caculate();
				SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), pageNum);
				sap.addVisivleSignature(signBean);
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addSeal:" + result);
		return result;
	}

	/***
	 * <p>根据坐标签章并且，防止重叠</p>
	 * @param sealImgBytes 印章图片字节码
	 * @param xPosition 签章位置x坐标
	 * @param yPosition 签章位置y坐标
	 * @param pageNum 签章页 (0:所有页)
	 * @param type 坐标原点：1（及其他值）：左下角  2：左上角  3：右上角  4：右下角
	 * @param dic 0-往右，1-往左，2-往上，3-往下
	 * @return boolean
	 */
	public boolean addSeal(byte[] sealImgBytes, float xPosition, float yPosition, int pageNum, int type, int dic) {
		// Same origin handling as the previous overload, then moves away from existing signature
		// fields. If any exist, the seal box centred on the point is shifted in direction dic
		// until isOk finds no overlap, and the centre is rebuilt from the returned lower-left
		// corner. A dic outside 0 to 3 leaves flPos at zeros, so the centre becomes half the seal
		// size.
		boolean result = false;
		try {
			Image image = ImageProcess.operateOnImage(sealImgBytes, Config.getBooleanValue("IS_HOLLOW_IMAGE"));
			locateMode = (locateMode != 0) ? locateMode : 1;
			float imageWidth = 0;
			float imageHeight = 0;
			int imageDpiX = ImageProcess.getImageDpiX(sealImgBytes);
			if (imageDpiX != 0) {
				float dpiFactor = new BigDecimal(Math.round(72)).divide(new BigDecimal(imageDpiX), 10, BigDecimal.ROUND_HALF_UP).floatValue();
				imageWidth = dpiFactor * image.getWidth();
				imageHeight = dpiFactor * image.getHeight();
			}
			if (pageNum == 0) {// 全部页
				for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
					float height = PdfReaderUtil.getPdfHeight(pdfReader, i);
					float width = PdfReaderUtil.getPdfWidth(pdfReader, i);
					SealPosition sealPosition = new SealPosition();
					sealPosition.setImage(image);
					sealPosition.resizeByDPI(imageDpiX);
					float xPos = xPosition;
					float yPos = yPosition;
					Rectangle pageSize = pdfReader.getPageSizeWithRotation(i);
					// In this branch the page box offset is added before the origin flip, whereas
					// the previous overload adds it after calcPosition.
					xPos = pageSize.getLeft() + xPos;
					yPos = pageSize.getBottom() + yPos;
					ArrayList al = getAllXPosi(i);
					float flPos[] = new float[4];
					if (type != 1) {
						if (type == 2) {
							yPos = height - yPos;
						} else if (type == 3) {
							xPos = width - xPos;
							yPos = height - yPos;
						} else if (type == 4) {
							xPos = width - xPos;
						}
					}
					if (al != null && al.size() > 0) {
						// The box is centred on the point: point (300, 400) with a 100×100 seal
						// gives x 250 to 350 and y 350 to 450.
						float lx = xPos - imageWidth / 2;
						float rx = xPos + imageWidth / 2;
						float by = yPos - imageHeight / 2;
						float ty = yPos + imageHeight / 2;
						float[] w = new float[] { lx, rx };
						float[] h = new float[] { by, ty };
						if (dic == 0) {// 向右移
							flPos = moveRight(w, h, al);
						} else if (1 == dic) {// 向左移
							flPos = moveLeft(w, h, (int) width, al);
						} else if (2 == dic) {// 向上移
							flPos = moveTop(w, h, (int) height, al);
						} else if (3 == dic) {// 向下移
							flPos = moveDown(w, h, al);
						}
						// flPos[0] and flPos[1] are the shifted left and bottom, so adding half
						// the size gives the new centre back.
						xPos = flPos[0] + imageWidth / 2;
						yPos = flPos[1] + imageHeight / 2;
					}
					float[] position = new float[] { xPos, yPos };
					float[] newPosition = CommonUtil.calcPosition(position, imageWidth, imageHeight, width, height, locateMode);
					sealPosition.setxPosition(newPosition[0]);
					sealPosition.setyPosition(newPosition[1]);
					sealPosition.setLocateMode(locateMode);
					sealPosition.setLeftOffset(leftOffset);
					sealPosition.setUpOffset(upOffset);
					sealPosition.caculate();
					SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), i);
					sap.addVisivleSignature(signBean);
				}
			} else {// 指定页
				float height = PdfReaderUtil.getPdfHeight(pdfReader, pageNum);
				float width = PdfReaderUtil.getPdfWidth(pdfReader, pageNum);
				SealPosition sealPosition = new SealPosition();
				sealPosition.setImage(image);
				sealPosition.resizeByDPI(imageDpiX);
				ArrayList al = getAllXPosi(pageNum);
				Rectangle pageSize = pdfReader.getPageSizeWithRotation(pageNum);
				xPosition = pageSize.getLeft() + xPosition;
				yPosition = pageSize.getBottom() + yPosition;
				float flPos[] = new float[4];
				if (type != 1) {
					if (type == 2) {
						yPosition = height - yPosition;
					} else if (type == 3) {
						xPosition = width - xPosition;
						yPosition = height - yPosition;
					} else if (type == 4) {
						xPosition = width - xPosition;
					}
				}
				if (al != null && al.size() > 0) {
					float lx = xPosition - imageWidth / 2;
					float rx = xPosition + imageWidth / 2;
					float by = yPosition - imageHeight / 2;
					float ty = yPosition + imageHeight / 2;
					float[] w = new float[] { lx, rx };
					float[] h = new float[] { by, ty };
					if (dic == 0) {// 向右移
						flPos = moveRight(w, h, al);
					} else if (1 == dic) {// 向左移
						flPos = moveLeft(w, h, (int) width, al);
					} else if (2 == dic) {// 向上移
						flPos = moveTop(w, h, (int) height, al);
					} else if (3 == dic) {// 向下移
						flPos = moveDown(w, h, al);
					}
					xPosition = flPos[0] + imageWidth / 2;
					yPosition = flPos[1] + imageHeight / 2;
				}
				// In the single-page branch the page box offset is also added to width and height
				// before calcPosition.
				width = pageSize.getLeft() + width;
				height = pageSize.getBottom() + height;
				float[] position = new float[] { xPosition, yPosition };
				float[] newPosition = CommonUtil.calcPosition(position, imageWidth, imageHeight, width, height, locateMode);
				sealPosition.setxPosition(newPosition[0]);
				sealPosition.setyPosition(newPosition[1]);
				sealPosition.setLocateMode(locateMode);
				sealPosition.setLeftOffset(leftOffset);
				sealPosition.setUpOffset(upOffset);
				sealPosition.caculate();
				SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), pageNum);
				sap.addVisivleSignature(signBean);
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addSeal:" + result);
		return result;
	}

	/***
	 * <p>将印章向左移动，防止两个印章重叠</p>
	 * @param w 文本矩阵框的左右坐标
	 * @param h 文本矩阵框的上下坐标
	 * @param width 当前PDF页面的宽度
	 * @param al 当前PDF页面已存在的签章域（用于判断印章的摆放位置）
	 * @return 文本矩阵框的左坐标、下坐标、右坐标、上坐标
	 */
	public float[] moveLeft(float w[], float h[], int width, ArrayList al) {
		// Recursively places the box so its right edge meets the left edge of whichever field it
		// overlaps, until isOk returns null, and returns left, bottom, right, top. A box at 200 to
		// 300 that hits a field starting at 250 moves to 150 to 250, then is checked again.
		float ss[] = new float[4];
		ss = isOk(w, h, al); // 判断是否与已有签章位置重叠，如果不重叠就返回原来的位置，
		if (ss == null) {
			ss = new float[4];
			ss[0] = w[0];
			ss[1] = h[0];
			ss[2] = w[1];
			ss[3] = h[1];
			return ss;
		}
		float lx = ss[0];
		float rx = ss[2];
		float ly = ss[1];
		float ry = ss[3];//当前已经存在章的位置
		float len = w[1] - w[0];//印章的长度
		w[1] = lx;//右坐标移到已有章的左边
		w[0] = lx - len;//左坐标随之移动
		return moveLeft(w, h, width, al);
	}

	/***
	 * <p>将印章向右移动，防止两个印章重叠</p>
	 * @param w 文本矩阵框的左右坐标
	 * @param h 文本矩阵框的上下坐标
	 * @param al 当前PDF页面已存在的签章域（用于判断印章的摆放位置）
	 * @return 文本矩阵框的左坐标、下坐标、右坐标、上坐标
	 */
	public float[] moveRight(float w[], float h[], ArrayList al) {
		// Moves the box's left edge to the right edge of the overlapping field and keeps its
		// length, so 100 to 200 against a field ending at 180 becomes 180 to 280. It repeats until
		// no field overlaps.
		float ss[] = new float[4];
		ss = isOk(w, h, al); // 判断是否与已有签章位置重叠，如果不重叠就返回原来的位置，
		if (ss == null) {
			ss = new float[4];
			ss[0] = w[0];
			ss[1] = h[0];
			ss[2] = w[1];
			ss[3] = h[1];
			return ss;
		}
		float lx = ss[0];
		float rx = ss[2];
		float ly = ss[1];
		float ry = ss[3];
		// len is the shift distance, applied to both edges so the width is kept.
		float len = rx - w[0];
		w[0] = rx;
		w[1] = w[1] + len;
		return moveRight(w, h, al);
	}

	/***
	 * <p>将印章向上移动，防止两个印章重叠</p>
	 * @param w 文本矩阵框的左右坐标
	 * @param h 文本矩阵框的上下坐标
	 * @param height 当前PDF页面的高度
	 * @param al 当前PDF页面已存在的签章域（用于判断印章的摆放位置）
	 * @return
	 */
	public float[] moveTop(float w[], float h[], int height, ArrayList al) {
		// Puts the box's bottom on the overlapping field's top and keeps its height, so 100 to 200
		// against a top of 250 becomes 250 to 350. It repeats until clear.
		float ss[] = new float[4];
		ss = isOk(w, h, al); // 判断是否与已有签章位置重叠，如果不重叠就返回原来的位置，
		if (ss == null) {
			ss = new float[4];
			ss[0] = w[0];
			ss[1] = h[0];
			ss[2] = w[1];
			ss[3] = h[1];
			return ss;
		}
		float lx = ss[0];
		float rx = ss[2];
		float ly = ss[1];
		float ry = ss[3];
		float len = h[1] - h[0];
		h[0] = ry;
		h[1] = h[0] + len;
		return moveTop(w, h, height, al);
	}

	/***
	 * <p>将印章向下移动，防止两个印章重叠</p>
	 * @param w 文本矩阵框的左右坐标
	 * @param h 文本矩阵框的上下坐标
	 * @param al 当前PDF页面已存在的签章域（用于判断印章的摆放位置）
	 * @return
	 */
	public float[] moveDown(float w[], float h[], ArrayList al) {
		// Puts the box's top on the overlapping field's bottom and moves the bottom by the same
		// amount, so 100 to 200 against a field bottom of 150 becomes 50 to 150. It repeats until
		// clear.
		float ss[] = new float[4];
		ss = isOk(w, h, al);
		if (ss == null) {
			ss = new float[4];
			ss[0] = w[0];
			ss[1] = h[0];
			ss[2] = w[1];
			ss[3] = h[1];
			return ss;
		}
		float lx = ss[0];
		float rx = ss[2];
		float ly = ss[1];
		float ry = ss[3];
		float len = h[1] - ly; // 需要移动的距离
		h[1] = ly;
		h[0] = h[0] - len;
		return moveDown(w, h, al);
	}

	/***
	 * <p>
	 * 判断是否与已有签章位置重叠，不重叠返回null，
	 * 重叠时返回该签章的左坐标、下坐标、右坐标、上坐标</p>
	 * @param w
	 * @param h
	 * @param al
	 * @return
	 */
	public float[] isOk(float w[], float h[], ArrayList al) {
		// Returns the first field in al that overlaps the box, as left, bottom, right, top, or
		// null. The four tests cover an edge of the box inside the field on both axes, the box
		// spanning the field across with a horizontal edge inside, the box spanning it vertically
		// with a vertical edge inside, or the box enclosing it. Boxes that only touch, such as 100
		// to 200 beside a field at 200 to 300, do not count.
		for (int i = 0; i < al.size(); i++) {
			String ss[] = (String[]) al.get(i);
			float lx = Float.parseFloat(ss[0]);
			float rx = Float.parseFloat(ss[1]);
			float ly = Float.parseFloat(ss[2]);
			float ry = Float.parseFloat(ss[3]);
			float fss[] = new float[4];
			fss[0] = lx;
			fss[1] = ly;
			fss[2] = rx;
			fss[3] = ry;
			float w0 = w[0];
			float w1 = w[1];
			float h0 = h[0];
			float h1 = h[1];
			if (((w0 >= lx && w0 < rx) || (w1 > lx && w1 <= rx)) && ((h0 >= ly && h0 < ry) || (h1 > ly && h1 <= ry))) {
				return fss;
			} else if (w0 <= lx && w1 >= rx && ((h0 > ly && h0 < ry) || (h1 > ly && h1 < ry))) {
				return fss;
			} else if (((w0 > lx && w0 < rx) || (w1 > lx && w1 < rx)) && (h0 <= ly && h1 >= ry)) {
				return fss;
			} else if (w0 <= lx && w1 >= rx && h0 <= ly && h1 >= ry) {
				return fss;
			}
		}
		return null;
	}

	/***
	 * <p>根据坐标签章</p>
	 * @param sealImgBytes 印章图片字节码
	 * @param xPosition 签章位置x坐标
	 * @param yPosition 签章位置y坐标
	 * @param pageNum 签章页
	 * @param imgFactor 图片缩放比例
	 * @return boolean
	 */
	public boolean addSeal_Water(byte[] sealImgBytes, float xPosition, float yPosition, int pageNum, float imgFactor) {
		// Queues the image as a signature, scaled by imgFactor and then by DPI, in locate mode 2;
		// the instance placement fields are ignored.
		boolean result = false;
		try {
			float height = PdfReaderUtil.getPdfHeight(pdfReader, pageNum);
			float width = PdfReaderUtil.getPdfWidth(pdfReader, pageNum);

			Image image = Image.getInstance(sealImgBytes);
			float imgWidth = image.getWidth();
			float imgHeight = image.getHeight();
			imgWidth = imgWidth * imgFactor;
			imgHeight = imgHeight * imgFactor;
			SealPosition sealPosition = new SealPosition();

			sealPosition.setLocateMode(2);
			sealPosition.setxPosition(xPosition);
			sealPosition.setyPosition(yPosition);
			sealPosition.setImageHeight(imgHeight);
			sealPosition.setImageWidth(imgWidth);

			sealPosition.resizeByDPI(ImageProcess.getImageDpiX(sealImgBytes));
			sealPosition.caculate();
			SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), pageNum);
			sap.addVisivleSignature(signBean);
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addSeal:" + result);
		return result;
	}

	/***
	 * <p>根据坐标签章</p>
	 * @param sealImgBytes 印章图片字节码
	 * @param xPosition 签章位置x坐标
	 * @param yPosition 签章位置y坐标
	 * @param pageNum 签章页
	 * @param imgFactor 图片缩放比例
	 * @param type 坐标原点：1：左下角  2：左上角  3：右上角  4：右下角
	 * @return boolean
	 */
	public boolean addSeal_Water(byte[] sealImgBytes, float xPosition, float yPosition, int pageNum, float imgFactor, int type) {
		// type picks the origin as in the other type overloads. Any value outside 1 to 4 sets no
		// position, so SealPosition keeps its own defaults.
		boolean result = false;
		try {
			float height = PdfReaderUtil.getPdfHeight(pdfReader, pageNum);
			float width = PdfReaderUtil.getPdfWidth(pdfReader, pageNum);

			Image image = Image.getInstance(sealImgBytes);
			float imgWidth = image.getWidth();
			float imgHeight = image.getHeight();
			imgWidth = imgWidth * imgFactor;
			imgHeight = imgHeight * imgFactor;
			SealPosition sealPosition = new SealPosition();
			sealPosition.setLocateMode(2);
			if (type == 1) {
				sealPosition.setxPosition(xPosition);
				sealPosition.setyPosition(yPosition);
			} else if (type == 2) {
				sealPosition.setxPosition(xPosition);
				sealPosition.setyPosition(height - yPosition);
			} else if (type == 3) {
				sealPosition.setxPosition(width - xPosition);
				sealPosition.setyPosition(height - yPosition);
			} else if (type == 4) {
				sealPosition.setxPosition(width - xPosition);
				sealPosition.setyPosition(yPosition);
			}

			sealPosition.setImageHeight(imgHeight);
			sealPosition.setImageWidth(imgWidth);

			sealPosition.resizeByDPI(ImageProcess.getImageDpiX(sealImgBytes));
			sealPosition.caculate(); // 计算坐标
			SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), pageNum);
			sap.addVisivleSignature(signBean);
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addSeal:" + result);
		return result;
	}

	/***
	 * <p>按多组坐标签章，每组参数以空格分隔：<br>
	 * 3个参数：页码 x坐标 y坐标<br>
	 * 5个参数：页码 x坐标 y坐标 坐标原点(1：左下角 2：左上角 3：右上角 4：右下角) 防重叠移动方向(0.往右，1.往左，2.往上，3.往下)<br>
	 * 7个参数：页码 x坐标 y坐标 坐标原点 二维码宽度 二维码高度 二维码内容的base64编码</p>
	 * @param sealImgBytes 印章图片字节码
	 * @param xyPosition 各组签章参数
	 * @return boolean 是否完成
	 */
	public boolean addPageSeals(byte[] sealImgBytes, String xyPosition[]) {
		// Each entry is split on single spaces. Page, x and y are parsed before the field count is
		// checked, so a malformed entry throws and ends the whole batch with false; seals queued
		// by earlier entries stay queued. Entries with a field count other than 3, 5 or 7 are
		// skipped.
		boolean result = false;
		try {
			int pages = pdfReader.getNumberOfPages();
			for (int xyp = 0; xyp < xyPosition.length; xyp++) {
				String pos = xyPosition[xyp];
				String params[] = pos.split(" ");
				int pageNum = Integer.valueOf(params[0]);
				float xPos = Float.valueOf(params[1]);
				float yPos = Float.valueOf(params[2]);
				if (params.length == 3) {
					// The page check accepts any value from 0 up to the page count.
					if (pageNum >= 0 && pageNum <= pages) {
						int imageDpiX = ImageProcess.getImageDpiX(sealImgBytes);
						Image image = ImageProcess.operateOnImage(sealImgBytes, Config.getBooleanValue("IS_HOLLOW_IMAGE"));
						float height = PdfReaderUtil.getPdfHeight(pdfReader, pageNum);
						SealPosition sealPosition = new SealPosition();
						sealPosition.setLocateMode(2);
						sealPosition.setImage(image);
						sealPosition.resizeByDPI(imageDpiX);
						sealPosition.setxPosition(xPos);
						sealPosition.setyPosition(yPos);
						sealPosition.caculate();
						sealPosition.setLocateMode(locateMode);
						sealPosition.setLeftOffset(leftOffset);
						sealPosition.setUpOffset(upOffset);
						SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), pageNum);
						sap.addVisivleSignature(signBean);
					}
				} else if (params.length == 5) {
					int type = Integer.valueOf(params[3]);
					int dic = Integer.valueOf(params[4]);
					if (pageNum >= 0 && pageNum <= pages) {
						int imageDpiX = ImageProcess.getImageDpiX(sealImgBytes);
						Image image = ImageProcess.operateOnImage(sealImgBytes, Config.getBooleanValue("IS_HOLLOW_IMAGE"));
						SealPosition sealPosition = new SealPosition();
						sealPosition.setImage(image);
						sealPosition.resizeByDPI(imageDpiX);

						float height = PdfReaderUtil.getPdfHeight(pdfReader, pageNum);
						float width = PdfReaderUtil.getPdfWidth(pdfReader, pageNum);
						// Read after resizeByDPI, so the overlap box uses the adjusted seal size.
						float imageWidth = sealPosition.getImageWidth();
						float imageHeight = sealPosition.getImageHeight();
						ArrayList al = getAllXPosi(pageNum);
						float flPos[] = new float[4];
						// Type 1 keeps the point, 2 measures y from the top, 3 measures both from
						// the top-right corner, and 4 measures x from the right. The overlap shift
						// then works as in the six-argument addSeal; any other type leaves the
						// position unset.
						if (type == 1) {
							if (al != null && al.size() > 0) {
								float lx = xPos - imageWidth / 2;
								float rx = xPos + imageWidth / 2;
								float by = yPos - imageHeight / 2;
								float ty = yPos + imageHeight / 2;
								float[] w = new float[] { lx, rx };
								float[] h = new float[] { by, ty };
								if (dic == 0) {// 向右移
									flPos = moveRight(w, h, al);
								} else if (1 == dic) {// 向左移
									flPos = moveLeft(w, h, (int) width, al);
								} else if (2 == dic) {// 向上移
									flPos = moveTop(w, h, (int) height, al);
								} else if (3 == dic) {// 向下移
									flPos = moveDown(w, h, al);
								}
								xPos = flPos[0] + imageWidth / 2;
								yPos = flPos[1] + imageHeight / 2;
							}
							sealPosition.setxPosition(xPos);
							sealPosition.setyPosition(yPos);
						} else if (type == 2) {
							yPos = height - yPos;
							if (al != null && al.size() > 0) {
								float lx = xPos - imageWidth / 2;
								float rx = xPos + imageWidth / 2;
								float by = yPos - imageHeight / 2;
								float ty = yPos + imageHeight / 2;
								float[] w = new float[] { lx, rx };
								float[] h = new float[] { by, ty };
								if (dic == 0) {// 向右移
									flPos = moveRight(w, h, al);
								} else if (1 == dic) {// 向左移
									flPos = moveLeft(w, h, (int) width, al);
								} else if (2 == dic) {// 向上移
									flPos = moveTop(w, h, (int) height, al);
								} else if (3 == dic) {// 向下移
									flPos = moveDown(w, h, al);
								}
								xPos = flPos[0] + imageWidth / 2;
								yPos = flPos[1] + imageHeight / 2;
							}
							sealPosition.setxPosition(xPos);
							sealPosition.setyPosition(yPos);
						} else if (type == 3) {
							xPos = width - xPos;
							yPos = height - yPos;
							if (al != null && al.size() > 0) {
								float lx = xPos - imageWidth / 2;
								float rx = xPos + imageWidth / 2;
								float by = yPos - imageHeight / 2;
								float ty = yPos + imageHeight / 2;
								float[] w = new float[] { lx, rx };
								float[] h = new float[] { by, ty };
								if (dic == 0) {// 向右移
									flPos = moveRight(w, h, al);
								} else if (1 == dic) {// 向左移
									flPos = moveLeft(w, h, (int) width, al);
								} else if (2 == dic) {// 向上移
									flPos = moveTop(w, h, (int) height, al);
								} else if (3 == dic) {// 向下移
									flPos = moveDown(w, h, al);
								}
								xPos = flPos[0] + imageWidth / 2;
								yPos = flPos[1] + imageHeight / 2;
							}
							sealPosition.setxPosition(xPos);
							sealPosition.setyPosition(yPos);
						} else if (type == 4) {
							xPos = width - xPos;
							if (al != null && al.size() > 0) {
								float lx = xPos - imageWidth / 2;
								float rx = xPos + imageWidth / 2;
								float by = yPos - imageHeight / 2;
								float ty = yPos + imageHeight / 2;
								float[] w = new float[] { lx, rx };
								float[] h = new float[] { by, ty };
								if (dic == 0) {// 向右移
									flPos = moveRight(w, h, al);
								} else if (1 == dic) {// 向左移
									flPos = moveLeft(w, h, (int) width, al);
								} else if (2 == dic) {// 向上移
									flPos = moveTop(w, h, (int) height, al);
								} else if (3 == dic) {// 向下移
									flPos = moveDown(w, h, al);
								}
								xPos = flPos[0] + imageWidth / 2;
								yPos = flPos[1] + imageHeight / 2;
							}
							sealPosition.setxPosition(xPos);
							sealPosition.setyPosition(yPos);
						}

						sealPosition.caculate(); // 计算坐标
						sealPosition.setLocateMode(locateMode);
						sealPosition.setLeftOffset(leftOffset);
						sealPosition.setUpOffset(upOffset);
						SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), pageNum);
						sap.addVisivleSignature(signBean);
					}
				} else if (params.length == 7) {
					int type = Integer.valueOf(params[3]);
					int barcodeWidth = Integer.valueOf(params[4]);
					int barcodeHeight = Integer.valueOf(params[5]);
					String content = params[6];
					// The MIME decoder ignores line breaks in the Base64 text; the decoded bytes
					// are read as UTF-8 and encoded as a QR code with level H correction.
					java.util.Base64.Decoder bd = java.util.Base64.getMimeDecoder();
					byte bcontent[] = bd.decode(content);
					content = new String(bcontent, "UTF-8");
					Image image = null;
					Map hints = new HashMap();
					hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
					hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
					BarcodeQRCode barcodeQRCode = new BarcodeQRCode(content, 0, 0, hints);
					image = barcodeQRCode.getImage();
					if (pageNum >= 0 && pageNum <= pages) {
						float height = PdfReaderUtil.getPdfHeight(pdfReader, pageNum);
						float width = PdfReaderUtil.getPdfWidth(pdfReader, pageNum);
						SealPosition sealPosition = new SealPosition();
						// The QR code is placed in locate mode 1 at the given size, separately
						// from the seal image.
						sealPosition.setLocateMode(1);
						sealPosition.setImageHeight(barcodeHeight);
						sealPosition.setImageWidth(barcodeWidth);
						if (type == 1) {
							sealPosition.setxPosition(xPos);
							sealPosition.setyPosition(yPos);
						} else if (type == 2) {
							sealPosition.setxPosition(xPos);
							sealPosition.setyPosition(height - yPos);
						} else if (type == 3) {
							sealPosition.setxPosition(width - xPos);
							sealPosition.setyPosition(height - yPos);
						} else if (type == 4) {
							sealPosition.setxPosition(width - xPos);
							sealPosition.setyPosition(yPos);
						}
						sealPosition.caculate(); // 计算坐标
						SignBean signBean = new ImageSignBean(image, sealPosition.getRectangle(), pageNum);
						sap.addVisivleSignature(signBean);
					}
				} else {
					continue;
				}
			}
			result = true;
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		logger.info("addMuPageSeal:" + result);
		return result;
	}

	/***
	 * <p>使用证书签名，签名时一并保护指定区域内的文本域</p>
	 * @param regCoord 区域坐标（x0, y0, x1, y1）
	 * @param pageNum 签章页
	 * @return  false表示失败，true表示成功
	 */
	public boolean signWithCert(CertSource certSource, float[] regCoord, int pageNum) {
		// Collects every text-field widget on pageNum whose lower-left or upper-right corner lies
		// strictly inside the region, joins their names as ";a;b", and signs with that list.
		// Region (0, 0, 300, 300) includes a field with Rect 100 100 400 150, because its
		// lower-left corner is inside. A page without annotations throws, so the result is false.
		logger.info("signWithCert: 开始签章");
		boolean result = false;
		try {
			ExternalSignature es = certSource.getExternalSignature();
			Certificate[] chain = certSource.getCertChain();
			TSAClient tsc = null;

			//是否使用时间戳
			if (Config.getBooleanValue("TSA_USE")) {
				tsc = new TSAClientBouncyCastle(Config.getValue("TSA_URL"), Config.getValue("TSA_USERNAME"), Config.getValue("TSA_PASSWORD"));
			}
			float x0 = regCoord[0];
			float y0 = regCoord[1];
			float x1 = regCoord[2];
			float y1 = regCoord[3];
			String fieldNames = "";
			PdfDictionary pd = pdfReader.getPageN(pageNum);
			PdfArray pa = pd.getAsArray(PdfName.ANNOTS); //取出页面的注释数组
			if (pa != null) {
				for (int i = 0; i < pa.size(); i++) {
					PdfObject po = pa.getPdfObject(i);
					PdfDictionary tg = (PdfDictionary) PdfReader.getPdfObject(po);
					PdfName type = (PdfName) PdfReader.getPdfObject(tg.get(PdfName.SUBTYPE));
					if (PdfName.WIDGET.equals(type)) {
						type = (PdfName) PdfReader.getPdfObject(tg.get(PdfName.FT));
						if (PdfName.TX.equals(type)) {
							PdfArray dicarry = tg.getAsArray(PdfName.RECT);
							PdfObject plx = dicarry.getPdfObject(0);
							PdfObject ply = dicarry.getPdfObject(1);
							PdfObject prx = dicarry.getPdfObject(2);
							PdfObject pry = dicarry.getPdfObject(3);
							byte[] lx = plx.getBytes();
							byte[] ly = ply.getBytes();
							byte[] rx = prx.getBytes();
							byte[] ry = pry.getBytes();
							String posi[] = new String[4];
							posi[0] = new String(lx);
							posi[1] = new String(ly);
							posi[2] = new String(rx);
							posi[3] = new String(ry);
							float flx = Float.parseFloat(posi[0]);
							float fly = Float.parseFloat(posi[1]);
							float frx = Float.parseFloat(posi[2]);
							float fry = Float.parseFloat(posi[3]);
							if ((x0 < flx && flx < x1 && y0 < fly && fly < y1) || ((x0 < frx && frx < x1 && y0 < fry && fry < y1))) {
								// Each matching field title is added after a ';', giving the same
								// form that signWithCert(certSource, mark) takes.
								fieldNames = fieldNames + ";" + tg.get(PdfName.T).toString();
							}
						}
					}
				}
				MakeSign.signDetachedField(sap, new BouncyCastleDigest(), es, chain, null, null, tsc, 3000, MakeSignature.CryptoStandard.CMS, fieldNames);
				result = true;
			} else {
				logger.error("该文档没有表单域字段！");
				throw new Exception("该文档没有表单域字段！");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(CommonUtil.getExceptionInfo(e));
		}
		return result;
	}

	/***
	 * <p>把文字变成是水印,用在预览的图片上</p>
	 * @param waterMarkName 水印文字
	 * @param opacity 透明度
	 */
	public boolean addFontWater(String waterMarkName, float opacity) {
		// Tiles gray 20 pt text at 45 degrees over every page's over-content, starting at 10 and
		// stepping 100 both ways, so a 595×842 page gets 6 columns by 9 rows. STSongStd-Light with
		// UniGB-UCS2-H is an iText CJK font and needs the iText Asian font resources on the
		// classpath.
		PdfContentByte content = null;
		BaseFont base = null;
		Rectangle pageRect = null;

		try {
			PdfGState gs = new PdfGState();
			base = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);

			if (base == null || pdfStamper == null)
				return false;

			// The same opacity applies to fill and stroke.
			gs.setFillOpacity(opacity);//透明度
			gs.setStrokeOpacity(opacity);//透明度
			int toPage = pdfStamper.getReader().getNumberOfPages();


			for (int i = 1; i <= toPage; i++) {
				pageRect = pdfStamper.getReader().getPageSizeWithRotation(i);
				content = pdfStamper.getOverContent(i);//在内容上方加水印
				content.saveState();
				content.setGState(gs);

				content.beginText();
				content.setColorFill(BaseColor.GRAY);
				content.setFontAndSize(base, 20);
				for (int j = 10; j <= pageRect.getWidth(); j += 100) {
					for (int j2 = 10; j2 <= pageRect.getHeight(); j2 += 100) {
						content.showTextAligned(PdfContentByte.ALIGN_CENTER, waterMarkName, j, j2, 45);
					}
				}
				content.endText();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/***
	 * <p>根据field删除指定印章</p>
	 * @param pdfPath
	 * @param dpdfPath
	 * @param fieldid
	 * @return
	 */
	public int deleteSign(String pdfPath, String dpdfPath, String fieldid) {
		// Opens the file in append mode, and for the first top-level field titled fieldid removes
		// its value V and appearance AP. Returns -1 when the file, catalog or AcroForm is missing,
		// 0 when there are no fields or no match, 1 when a field was cleared, and -2 on error. The
		// stamper is closed in finally, so dpdfPath is written on every path after it opens.
		if (!FileUtil.exists(pdfPath)) {
			logger.info("文件不存在，验证失败");
			return -1;
		}
		PdfReader reader = null;
		PdfStamper pdfStamper = null;
		try {
			reader = new PdfReader(pdfPath);
			FileOutputStream fos = new FileOutputStream(dpdfPath);
			pdfStamper = new PdfStamper(reader, fos, '\0', true);//以追加方式打开
			PdfDictionary dictionary = reader.getCatalog();
			if (dictionary == null) {
				return -1;
			}
			PdfDictionary object = (PdfDictionary) PdfReader.getPdfObject(dictionary.get(PdfName.ACROFORM), dictionary);
			if (object == null) {
				return -1;
			}
			PdfArray array = (PdfArray) object.get(PdfName.FIELDS);
			if (array == null || array.size() == 0) {
				return 0;
			}
			int delCount = 0;
			for (int i = 0; i < array.size(); i++) {
				PdfDictionary dictionary2 = array.getAsDict(i);
				PdfString fiedname = (PdfString) dictionary2.get(PdfName.T);
				if (fieldid.equals(fiedname.toString())) {
					dictionary2.remove(PdfName.V);
					dictionary2.remove(PdfName.AP);

					// In append mode only objects marked as used are written into the new
					// revision, so without this the removal would not reach the output.
					if (dictionary2 != null)
						pdfStamper.markUsed(dictionary2);//标记为已修改

					delCount = 1;
					break;
				}
			}
			return delCount;
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		} finally {
			if (pdfStamper != null) {
				try {
					pdfStamper.close();
				} catch (DocumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				reader.close();
			}
		}

	}

	/***
	 * <p>删除所有页上指定SignID的印章</p>
	 * @param pdfPath
	 * @param dpdfPath
	 * @param sid
	 * @return
	 */
	public int deleteSignMSeal(String pdfPath, String dpdfPath, String sid) {
		// Walks every page's annotations, clears V and AP on each one whose custom SignID entry
		// matches sid, and returns how many were cleared; -1 means a missing file and -2 an error.
		// The stamper is closed in finally, as in deleteSign.
		if (!FileUtil.exists(pdfPath)) {
			logger.info("文件不存在，验证失败");
			return -1;
		}
		PdfReader reader = null;
		PdfStamper pdfStamper = null;
		try {
			reader = new PdfReader(pdfPath);
			FileOutputStream fos = new FileOutputStream(dpdfPath);
			pdfStamper = new PdfStamper(reader, fos, '\0', true);//以追加方式打开
			int pages = reader.getNumberOfPages();
			int delCount = 0;
			for (int i = 1; i <= pages; i++) {
				PdfDictionary pd = reader.getPageN(i);
				PdfArray pa = pd.getAsArray(PdfName.ANNOTS); //取出页面的注释数组
				if (pa != null && pa.size() > 0)
					for (int j = 0; j < pa.size(); j++) {
						PdfDictionary object = pa.getAsDict(j);
						PdfObject object2 = object.get(new PdfName("SignID"));
						// The stored entry's toString() text is compared with sid exactly.
						if (object2 != null && sid.equals(object2.toString())) {
							object.remove(PdfName.V);
							object.remove(PdfName.AP);
							pdfStamper.markUsed(object);//标记为已修改
							delCount++;
						}
					}
			}
			return delCount;
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		} finally {
			if (pdfStamper != null) {
				try {
					pdfStamper.close();
				} catch (DocumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				reader.close();
			}
		}

	}

	//返回pdf验签结果
	public static ArrayList verifySignInfo(String pdfPath) {
		// Returns null for a missing file. Otherwise it returns one string per signature joined
		// with "#_": Base64 certificate, subject DN, signing date as yyyy-MM-dd HH:mm:ss, field
		// name, then 0 if verify passes or -1 if not. A signature whose verify throws is left out,
		// and a read error ends the list where it stands.
		boolean isNotModified = true;
		if (!FileUtil.exists(pdfPath)) {
			logger.info("文件不存在，验证失败");
			return null;
		}
		ArrayList alist = new ArrayList();
		PdfReader reader = null;
		try {
			reader = new PdfReader(pdfPath);
			AcroFields af = reader.getAcroFields();
			ArrayList names = af.getSignatureNames();
			Iterator iterator = names.iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				PdfPKCS7 pk = af.verifySignature(name);
				X509Certificate cert = pk.getSigningCertificate();
				String strcert = CommonUtil.base64EncodeString(cert.getEncoded());
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String signDate = df.format(pk.getSignDate().getTime());
				String dn = cert.getSubjectDN().toString();

				try {
					if (!pk.verify()) {
						alist.add(strcert + "#_" + dn + "#_" + signDate + "#_" + name + "#_-1");
						continue;
					}

					alist.add(strcert + "#_" + dn + "#_" + signDate + "#_" + name + "#_0");
				} catch (GeneralSecurityException e) {
					isNotModified = false;
					logger.error(CommonUtil.getExceptionInfo(e));
				}
			}
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionInfo(e));
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return alist;
	}

	public OutputStream getSignedPdfOS() {
		// The stream given to init; close() closes it, so callers should read from it only before
		// that.
		return signedPdfOS;
	}

}
