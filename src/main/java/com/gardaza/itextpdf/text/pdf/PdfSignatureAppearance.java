/*
 * Wraps an iText signature appearance and collects visible seals to place when the signature space
 * is reserved. Callers add SignBeans, each stamped with the current opacity, then call
 * preCloseForMuSign once. It checks every page number, chooses or creates the signature field,
 * draws the first seal into the field or turns every seal into a stamp annotation, and finally
 * reserves the signature space. The other methods pass straight through to the wrapped appearance.
 */
package com.gardaza.itextpdf.text.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import com.gardaza.pdfsign.bean.ImageSignBean;
import com.gardaza.pdfsign.bean.SignBean;
import com.gardaza.pdfsign.bean.TextSignBean;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfAppearance;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfTemplate;

/**
 * iText 签名外观的包装：一个签名可以带多个可见印章（图片或文字，可在不同页）。
 * 第一个印章是签名域自身的外观，其余印章作为带外观的注释加入同一修订版，都在签名范围之内。
 */
public class PdfSignatureAppearance {
	private final com.itextpdf.text.pdf.PdfSignatureAppearance appearance;
	private final List<SignBean> signBeanList = new ArrayList<SignBean>();
	/**
	 * Each bean captures this value when it is added, so later changes leave earlier beans as they
	 * were.
	 */
	private float opacity = 1f;

	public PdfSignatureAppearance(com.itextpdf.text.pdf.PdfSignatureAppearance appearance) {
		this.appearance = appearance;
	}

	/** 被包装的 iText 签名外观 */
	public com.itextpdf.text.pdf.PdfSignatureAppearance getAppearance() {
		return appearance;
	}

	/** 之后加入的印章的不透明度，限制在 0 到 1 之间 */
	public void setOpacity(float opacity) {
		// For example, 1.5 becomes 1 and -0.2 becomes 0.
		this.opacity = Math.max(0f, Math.min(1f, opacity));
	}

	public void addVisivleSignature(SignBean signBean) {
		signBean.setOpacity(opacity);
		signBeanList.add(signBean);
	}

	public List<SignBean> getSignBeanList() {
		return signBeanList;
	}

	public void preCloseForMuSign(HashMap<PdfName, Integer> exc) throws IOException, DocumentException {
		preCloseForMuSign(exc, null);
	}

	/**
	 * 放置所有印章并预留签名空间
	 * @param fieldName 签名域名称；为已有的空白签名域时签在该域上
	 */
	public void preCloseForMuSign(HashMap<PdfName, Integer> exc, String fieldName) throws IOException, DocumentException {
		preCloseForMuSign(exc, fieldName, null);
	}

	/**
	 * 放置所有印章并预留签名空间
	 * @param fieldName 签名域名称；为已有的空白签名域时签在该域上
	 * @param signId 多印章标识；不为空时每个印章都是带 /SignID 的注释，签名域本身不可见
	 */
	public void preCloseForMuSign(HashMap<PdfName, Integer> exc, String fieldName, String signId) throws IOException, DocumentException {
		PdfStamper stamper = appearance.getStamper();
		int pages = stamper.getReader().getNumberOfPages();
		// Every page is checked before any field or annotation is set up.
		for (SignBean bean : signBeanList) {
			if (bean.getPageNum() < 1 || bean.getPageNum() > pages) {
				throw new IllegalArgumentException("页码超出文档页数：" + bean.getPageNum());
			}
		}
		AcroFields fields = stamper.getAcroFields();
		// Only a blank, unsigned signature field with this name is reused. Any other name leads to
		// a new field.
		boolean blankField = fieldName != null && fields.getBlankSignatureNames().contains(fieldName);
		if (blankField) {
			appearance.setVisibleSignature(fieldName);
		}
		// Without signId, the first bean becomes the field's own appearance and annotations start
		// at index 1. With signId, every bean, index 0 included, becomes an annotation.
		int firstAnnotation = signId == null ? 1 : 0;
		if (!signBeanList.isEmpty()) {
			SignBean first = signBeanList.get(0);
			if (!blankField && signId == null) {
				appearance.setVisibleSignature(first.getRectangle(), first.getPageNum(), fieldName);
			} else if (!blankField) {
				// With signId, the new field gets a zero-size rectangle on the first bean's page,
				// so it has no visible area.
				appearance.setVisibleSignature(new Rectangle(0, 0), first.getPageNum(), fieldName);
			}
			if (signId == null) {
				// Layer 2 is drawn at the field's rectangle. For a reused blank field, that is the
				// field's own size, not the bean's.
				draw(appearance.getLayer(2), first, appearance.getRect());
			}
			for (int i = firstAnnotation; i < signBeanList.size(); i++) {
				SignBean bean = signBeanList.get(i);
				Rectangle rect = bean.getRectangle();
				// The appearance is sized to the bean, so drawing uses local coordinates from 0,0.
				// The annotation's rectangle places it on the page.
				PdfAppearance ap = PdfAppearance.createAppearance(stamper.getWriter(), rect.getWidth(), rect.getHeight());
				draw(ap, bean, rect);
				PdfAnnotation annot = new PdfAnnotation(stamper.getWriter(), rect);
				annot.put(PdfName.SUBTYPE, PdfName.STAMP);
				// Printable, locked and read-only, so viewers show the seal but do not let it be
				// moved or edited.
				annot.setFlags(PdfAnnotation.FLAGS_PRINT | PdfAnnotation.FLAGS_LOCKED | PdfAnnotation.FLAGS_READONLY);
				annot.setAppearance(PdfName.N, ap);
				if (signId != null) {
					annot.put(new PdfName("SignID"), new PdfString(signId));
				}
				stamper.addAnnotation(annot, bean.getPageNum());
			}
		}
		// Runs even with no beans. In that case the signature is invisible unless a blank field
		// was reused.
		appearance.preClose(exc);
	}

	private static void draw(PdfTemplate canvas, SignBean bean, Rectangle rect) throws DocumentException {
		PdfGState state = new PdfGState();
		// Fill and stroke opacity both take the bean's value, so images and text fade alike.
		state.setFillOpacity(bean.getOpacity());
		state.setStrokeOpacity(bean.getOpacity());
		canvas.saveState();
		canvas.setGState(state);
		if (bean instanceof ImageSignBean) {
			// The matrix stretches the image to exactly the rectangle's width and height,
			// regardless of the image's aspect ratio.
			canvas.addImage(((ImageSignBean) bean).getImage(), rect.getWidth(), 0, 0, rect.getHeight(), 0, 0);
		} else if (bean instanceof TextSignBean) {
			TextSignBean text = (TextSignBean) bean;
			ColumnText column = new ColumnText(canvas);
			// Text wraps inside the whole rectangle, left-aligned, with leading equal to the font
			// size. Text that does not fit is not drawn.
			column.setSimpleColumn(new Phrase(text.getText(), text.getFont()), 0, 0, rect.getWidth(), rect.getHeight(),
					text.getFont().getSize(), Element.ALIGN_LEFT);
			column.go();
		}
		// Other bean types draw nothing. The state is still restored, so the opacity does not
		// carry over to later drawing.
		canvas.restoreState();
	}

	public void setReason(String reason) {
		appearance.setReason(reason);
	}

	public String getReason() {
		return appearance.getReason();
	}

	public void setLocation(String location) {
		appearance.setLocation(location);
	}

	public String getLocation() {
		return appearance.getLocation();
	}

	public void setContact(String contact) {
		appearance.setContact(contact);
	}

	public String getContact() {
		return appearance.getContact();
	}

	public void setSignatureCreator(String creator) {
		appearance.setSignatureCreator(creator);
	}

	public String getSignatureCreator() {
		return appearance.getSignatureCreator();
	}

	public void setLayer2Text(String text) {
		appearance.setLayer2Text(text);
	}

	public void setLayer4Text(String text) {
		appearance.setLayer4Text(text);
	}

	public Calendar getSignDate() {
		return appearance.getSignDate();
	}

	public void setCryptoDictionary(PdfDictionary dic) {
		appearance.setCryptoDictionary(dic);
	}

	public InputStream getRangeStream() throws IOException {
		return appearance.getRangeStream();
	}

	public void close(PdfDictionary update) throws IOException, DocumentException {
		appearance.close(update);
	}

	public PdfStamper getStamper() {
		return appearance.getStamper();
	}

	/** 第一个印章所在的页 */
	public int getPage() {
		// Falls back to iText's page when no beans were added.
		return signBeanList.isEmpty() ? appearance.getPage() : signBeanList.get(0).getPageNum();
	}
}
