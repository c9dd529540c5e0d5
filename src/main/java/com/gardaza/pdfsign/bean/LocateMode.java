package com.gardaza.pdfsign.bean;

/**
 * Base for seal anchor strategies. It holds an anchor point and a seal size, and each subclass
 * turns them into box edges. The fields stay 0 until set, so set them before reading any edge.
 */
abstract class LocateMode
{
	protected float xPosition; //用户设置的X坐标位置
	protected float yPosition;//用户设置的y坐标位置
	protected float imageWidth;//用户的印章图片的宽度
	protected float imageHeight; //用户印章图片的高度
	
	protected void setxPosition(float xPosition)
	{
		this.xPosition = xPosition;
	}

	protected void setyPosition(float yPosition)
	{
		this.yPosition = yPosition;
	}

	protected void setImageWidth(float imageWidth)
	{
		this.imageWidth = imageWidth;
	}

	protected void setImageHeight(float imageHeight)
	{
		this.imageHeight = imageHeight;
	}

	abstract float getLowerLeftX();
	abstract float getLowerLeftY();
	/**
	 * Every subclass shown returns the right-hand edge here, computed as the left x plus the
	 * width.
	 */
	abstract float getUpperLeftX();
	abstract float getUpperLeftY();
}
