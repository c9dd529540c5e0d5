/*
 * Helpers for laying out a seal on a PDF page through iText. They read page size with rotation
 * taken into account, measure text with a base font, and estimate the box a multi-line text needs.
 * The zero-byte check looks only at the first ten bytes of an array.
 */
package com.gardaza.pdfsign;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;

public class PdfReaderUtil
{
	public static float getPdfWidth(PdfReader pdfReader ,int pageNumber)
	{
		float pdfWidth = 0.0f;
		Rectangle rectangle = pdfReader.getPageSize(pageNumber);
		int rotation = pdfReader.getPageRotation(pageNumber);
		// At 90 or 270 degrees the displayed width is the stored height. For example, a 595 by 842
		// page rotated 90 reports 842. Rotations of 0 and 180 keep the stored values.
		if(rotation == 90 || rotation == 270)
		{
			pdfWidth = rectangle.getHeight();
		}
		else
		{
			pdfWidth = rectangle.getWidth();
		}
		return pdfWidth;
	}
	
	public static float getPdfHeight(PdfReader pdfReader ,int pageNumber)
	{
		float pdfHeight = 0.0f;
		Rectangle rectangle = pdfReader.getPageSize(pageNumber);
		int rotation = pdfReader.getPageRotation(pageNumber);
		if(rotation == 90 || rotation == 270)
		{
			pdfHeight = rectangle.getWidth();
		}
		else
		{
			pdfHeight = rectangle.getHeight();
		}
		return pdfHeight;
	}
	
	/**
	 * 检查前10个字节是否全为0
	 * @param pdfSign 待检查的字节
	 * @return 前10个字节全为0时返回true
	 */
	public static boolean isNewSign(byte[] pdfSign)
	{
		boolean flag = true;
		// Indices 0 to 9 are read, so an array shorter than ten bytes throws
		// ArrayIndexOutOfBoundsException.
		for(int i=0;i<10;i++)
		{
			if(pdfSign[i] != 0)
				flag = false;
		}
		return flag;
	}
	
	/**
	 * 获取文本高度
	 */
	public static float getTextHeight(BaseFont bf,String text,float char_size)
	{
		float aPoint = bf.getAscentPoint(text, char_size);
		float dPoint = bf.getDescentPoint(text, char_size);
		// iText reports descent as a negative value below the baseline, so subtracting it adds its
		// size to the ascent.
		return  aPoint - dPoint;
	}
	
	/**
	 * 获取文本宽度
	 */
	public static float getTextWidth(BaseFont bf,String text,float char_size)
	{
		float width = bf.getWidthPoint(text, char_size);
		return width;
	}
	
	public static float[] getImageWidthAndHeight(String content,BaseFont bf,int text_font_size)
	{
		float imgWidth = 0;
		float imgHeight = 0;
		// Width is taken from the widest line and height from the line count.
		String[] strList = content.split("\n");
		for(int i=0;i<strList.length;i++)
		{
			float width = getTextWidth(bf, strList[i], text_font_size);
			if(imgWidth < width)
				imgWidth = width;
		}
		// Integer division drops the remainder of half the font size. With size 11 and three
		// lines, the height is 11*3+5=38, and the widest line gains 5 in width.
		imgHeight = text_font_size * strList.length + text_font_size/2;
		imgWidth += text_font_size/2;
		return new float[]{imgWidth,imgHeight};
	}
}
