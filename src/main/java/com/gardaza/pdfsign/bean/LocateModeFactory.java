/*
 * Turns a mode number into a new anchor strategy with zeroed fields. Any number outside 1 to 4,
 * including 0 and negatives, yields center mode.
 */
package com.gardaza.pdfsign.bean;

class LocateModeFactory
{
	public static LocateMode getLocateModeInstance(int locateModeType)
	{
		LocateMode locateMode = null;
		switch(locateModeType)
		{
		case 1:
			 locateMode = new LocateModeCenter();
			 break;
		case 2:
			 locateMode = new LocateModeLeftDown();
			 break;
		case 3:
			 locateMode = new LocateModeLeftCenter();
			 break;
		case 4:
			locateMode = new LocateModeLeftUp();
			break;
		default:
				locateMode = new LocateModeCenter();
				break;
		}
		return locateMode;
	}
}
