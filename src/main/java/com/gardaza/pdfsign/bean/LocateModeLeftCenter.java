/*
 * The anchor is the midpoint of the seal's left edge. For example, y=200 with height 40 spans 180
 * to 220.
 */
package com.gardaza.pdfsign.bean;

/**
 * 左边中心定位模式，用户输入坐标为印章左边的中点
 */
class LocateModeLeftCenter extends LocateMode 
{
	@Override
	float getLowerLeftX()
	{
		return xPosition;
	}

	@Override
	float getLowerLeftY() 
	{
		return yPosition - imageHeight/2;
	}

	@Override
	float getUpperLeftX() 
	{
		return xPosition + imageWidth;
	}

	@Override
	float getUpperLeftY() 
	{
		return yPosition + imageHeight/2;
	}

}
