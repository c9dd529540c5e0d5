/*
 * Treats the anchor as the seal's center. For example, x=100 with width 60 gives edges 70 and 130.
 */
package com.gardaza.pdfsign.bean;

/**
 * 印章的中心定位也就是用户输入的就是印章的中心位置
 */
class LocateModeCenter extends LocateMode 
{
	@Override
	public float getLowerLeftX()
	{
		return xPosition - imageWidth/2;
	}

	@Override
	public float getLowerLeftY()
	{
		return yPosition -  imageHeight/2;
	}

	@Override
	public float getUpperLeftX()
	{
		return xPosition + imageWidth/2;
	}

	@Override
	public float getUpperLeftY()
	{
		return yPosition + imageHeight/2;
	}

}
