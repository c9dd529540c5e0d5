/*
 * The anchor is the lower-left corner. The box extends right by the width and up by the height.
 */
package com.gardaza.pdfsign.bean;

/**
 * 左下角定位模式
 */
class LocateModeLeftDown extends LocateMode 
{

	@Override
	float getLowerLeftX() 
	{
		return xPosition;
	}

	@Override
	float getLowerLeftY() 
	{
		return yPosition;
	}

	@Override
	float getUpperLeftX() 
	{
		return xPosition + imageWidth;
	}

	@Override
	float getUpperLeftY() 
	{
		return yPosition + imageHeight;
	}
}
