/*
 * Collects a seal's anchor point, anchor mode, size and offsets, and produces the iText rectangle
 * to draw it in. Size may first be replaced from an image, capped by the SEAL_IMG_MAX_SIZE
 * setting, scaled by a factor, or converted from image DPI to points. getRectangle rebuilds the
 * anchor strategy from the current fields before reading the edges. The separate edge getters
 * instead use whatever strategy the last caculate call built.
 */
package com.gardaza.pdfsign.bean;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.gardaza.pdfsign.util.Config;

import java.math.BigDecimal;

public class SealPosition
{
	/**
	 * A mode of 1 means the anchor is the seal's center.
	 */
	private int locateMode = 1;//印章或者数字签名图片的定位模式默认是中心定位模式
	/**
	 * This initial instance has all fields at 0 until caculate replaces it.
	 */
	private LocateMode locateModeClass = new LocateModeCenter();
	private float xPosition;//用户输入印章的x位置
	private float yPosition;//用户输入印章的y位置
	private float imageWidth;//印章的宽度
	private float imageHeight;//印章的高度
	private float leftOffset;//印章X方向的偏移量
	private float upOffset;//印章 Y方向的偏移量
	private float scalingFactor = 2;//图片缩放尺寸
	
	public void setLocateMode(int locateMode)
	{
		// A mode of 0 is treated as center. Other unknown values reach center through the
		// factory's default.
		if(locateMode == 0)
			locateMode = 1;
		this.locateMode = locateMode;
	}
	public void setxPosition(float xPosition)
	{
		this.xPosition = xPosition;
	}
	public void setyPosition(float yPosition)
	{
		this.yPosition = yPosition;
	}
	public void setImageWidth(float imageWidth)
	{
		this.imageWidth = imageWidth;
	}
	public void setImageHeight(float imageHeight)
	{
		this.imageHeight = imageHeight;
	}
	public void setLeftOffset(float leftOffset)
	{
		this.leftOffset = leftOffset;
	}
	public void setUpOffset(float upOffset)
	{
		this.upOffset = upOffset;
	}
	/**
	 * This overwrites any size set earlier, so call it before limiting or rescaling the size.
	 */
	public void setImage(Image image)
	{
		//获取印章的高度与宽度
		this.imageHeight = image.getHeight();
		this.imageWidth = image.getWidth();
	}
	
	public float getImageWidth() {
		return imageWidth;
	}
	public float getImageHeight() {
		return imageHeight;
	}
	
	public float getLowerLeftX()
	{
		// The offsets are added to both opposite edges, so they shift the box without resizing it.
		return locateModeClass.getLowerLeftX() + leftOffset;
	}
	
	public float getLowerLeftY()
	{
		return locateModeClass.getLowerLeftY() + upOffset;
	}
	
	public float getUpperLeftX()
	{
		return locateModeClass.getUpperLeftX() + leftOffset;
	}
	
	public float getUpperLeftY()
	{
		return locateModeClass.getUpperLeftY() + upOffset;
	}

	public Rectangle getRectangle()
	{
		// Rebuilding first means that setters called since the last rebuild take effect in the
		// returned rectangle.
		caculate();
		return new Rectangle(getLowerLeftX(),getLowerLeftY(),getUpperLeftX(),getUpperLeftY());
	}

	public void caculate()
	{
		locateModeClass = LocateModeFactory.getLocateModeInstance(locateMode);
		locateModeClass.setImageHeight(imageHeight);
		locateModeClass.setImageWidth(imageWidth);
		locateModeClass.setxPosition(xPosition);
		locateModeClass.setyPosition(yPosition);
	}
	
	/**
	 * 限制图片印章的大小,如果超过最大限制则缩放
	 */
	public void  limitSealSize()
	{
		// A zero side returns early, which also avoids dividing by zero below.
		if(this.imageHeight == 0 || this.imageWidth == 0)
			return;
		float maxSize = Config.getFloatValue("SEAL_IMG_MAX_SIZE");
		if(Math.max(this.imageHeight,this.imageWidth)>maxSize)
		{
			//进行图片的压缩处理
			BigDecimal scale_factor = new BigDecimal(Math.round(maxSize)).divide(new BigDecimal(Math.max(imageHeight, imageWidth)), 5,BigDecimal.ROUND_HALF_UP);
		    this.imageHeight = this.imageHeight * scale_factor.floatValue();
		    this.imageWidth = this.imageWidth * scale_factor.floatValue();
		}
	}
	
	/**
	 * 系数化印章
	 */
	public void chageImgSize(float scale_factor)
	{
      // This multiplies the current size, so repeated calls compound.
      this.imageHeight = this.imageHeight * scale_factor;
	  this.imageWidth = this.imageWidth * scale_factor;
	}
	
	/**
	 * 按DPI比例缩放图片
	 * @param imgDpi 图片DPI
	 */
	public void resizeByDPI(int imgDpi)
	{
		if(imgDpi != 0)
		{
			// Pixels become points at 72 per inch. At 300 DPI the factor is 0.24, so 500 by 500
			// pixels becomes 120 by 120.
			BigDecimal scale_factor = new BigDecimal(Math.round(72.0F)).divide(new BigDecimal(imgDpi),10,BigDecimal.ROUND_HALF_UP);
		    this.imageHeight = this.imageHeight * scale_factor.floatValue();
		    this.imageWidth = this.imageWidth * scale_factor.floatValue();
		}
	}
	
}
