/*
 * The anchor is the top-left corner. Because PDF y grows upward, the bottom edge is y minus the
 * height.
 */
package com.gardaza.pdfsign.bean;

/**
 * 左上角定位模式
 */
class LocateModeLeftUp extends LocateMode 
{

	@Override
	float getLowerLeftX() 
	{
		return xPosition;
	}

	@Override
	float getLowerLeftY() 
	{
		return yPosition - imageHeight;
	}

	@Override
	float getUpperLeftX() 
	{
		return xPosition + imageWidth;
	}

	@Override
	float getUpperLeftY()
	{
		return yPosition;
	}

}
