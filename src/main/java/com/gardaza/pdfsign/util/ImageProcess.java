/*
 * Static helpers that slice, merge, recolour, overlay text on and draw seal images with Java2D and
 * ImageIO, returning encoded BMP or PNG byte arrays or iText Image objects. A typical path runs
 * bytes through cutImage and then toImageList, which may call hollowImage to make near-white
 * pixels transparent before getImage wraps each piece; operateOnImage does the same for one image
 * after an optional text overlay. Generators such as createSealImg, createCircleSealImg and
 * createDoubleSealImg draw text on a translucent canvas and encode it as PNG. The only shared
 * state is the ImageIO plugin registry, which the static initializer may change once at class
 * load, and that change affects every later PNG read and write in the JVM. Many methods catch
 * exceptions, print them and return null, an empty list or zero instead of throwing.
 */
package com.gardaza.pdfsign.util;

import com.esa2000.seal.draw.SealDraw;
import com.esa2000.seal.generator.BmpSealGen;
import com.sun.imageio.plugins.png.PNGImageReaderSpi;
import com.sun.imageio.plugins.png.PNGImageWriterSpi;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Image;
import com.gardaza.pdfsign.draw.EllipseSealDraw;
import com.gardaza.pdfsign.seal.draw.CircleSealDraw_diameter40;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class ImageProcess {
	
	private Logger logger = Logger.getLogger(ImageProcess.class);
	
    //重置png解析器，是否重置由配置项IS_COMPRESS_IMAGE决定
    static{
    	
    	boolean IS_COMPRESS_IMAGE = Config.getBooleanValue("IS_COMPRESS_IMAGE");
    	if(IS_COMPRESS_IMAGE){
			 // Scanning first puts classpath plugins into the default registry before the built-in
			 // PNG reader and writer are removed. The replacement pair registered below then
			 // handles every later ImageIO PNG call in the JVM, including those in hollowImage,
			 // toBlackImage, createSealImg and toBytes.
			 ImageIO.scanForPlugins();  
			 IIORegistry theRegistry = IIORegistry.getDefaultInstance();  
			  try {  
				  theRegistry.deregisterServiceProvider(theRegistry.getServiceProviderByClass(PNGImageReaderSpi.class));  
				  theRegistry.deregisterServiceProvider(theRegistry.getServiceProviderByClass(PNGImageWriterSpi.class));  
			  } catch (Exception e) {  
				// If either built-in provider cannot be found or removed, the error is only
				// printed and the project's providers are still registered next to whatever
				// remains.
				e.printStackTrace();
			} 
			
			theRegistry.registerServiceProvider(new com.gardaza.pdfsign.util.image.PNGImageReaderSpi());
			theRegistry.registerServiceProvider(new com.gardaza.pdfsign.util.image.PNGImageWriterSpi());  
    	}
    }
	
	/**
	 * 图片切割
	 * @param sealPath
	 * @param cutSealNumber 切割的个数
	 * @param isVerticalOrhorizontal true为按宽度切割,false为按高度切割. 
	 * @return 返回已切割的图片
	 */
	public static List  cutImage(String sealPath,int cutSealNumber,boolean isVerticalOrhorizontal){
		// The whole file is read into memory and sliced through the stream overload.
		byte[] sealByte = CommonUtil.readBytesFromFile(sealPath);
		return cutImage(sealByte,cutSealNumber,isVerticalOrhorizontal);
	}
	
	
	public static List  cutImage(byte[] sealByte,int cutSealNumber,boolean isVerticalOrhorizontal){
		return cutImage(new ByteArrayInputStream(sealByte),cutSealNumber,isVerticalOrhorizontal);
	}
	
	public static List  cutImage(InputStream is,int cutSealNumber,boolean isVerticalOrhorizontal){
		List list = new ArrayList();
		try {
			
			BufferedImage newBImage;
			// ImageIO.read returns null for unrecognised data; the NullPointerException that
			// follows is caught below, so undecodable input yields an empty list.
			BufferedImage image = ImageIO.read(is);
			int s_width = image.getWidth();
			int s_height = image.getHeight();
			int start = 0;
			
			// Pixels left over by integer division; the loop gives one extra pixel to each of the
			// first slices until they are used up. Example: width 10 cut into 3 gives base 3 and
			// remainder 1, so slices are 4, 3 and 3 pixels wide, starting at x 0, 4 and 7.
			int width_last = s_width - (s_width/cutSealNumber*cutSealNumber);
			int height_last = s_height - (s_height/cutSealNumber*cutSealNumber);
			// A cutSealNumber of zero has already thrown ArithmeticException above, which is
			// caught, so the list comes back empty; a failure part way through keeps the slices
			// already added.
			for (int i = 0; i < cutSealNumber; i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if(isVerticalOrhorizontal){
					int trueCutSealWidth = s_width/cutSealNumber;
					if(width_last > 0){
						width_last--;
						trueCutSealWidth++;
					}
					// start accumulates slice widths, so the slices tile the image without gap or
					// overlap, and each spans the full height.
					newBImage = image.getSubimage(start, 0, trueCutSealWidth, s_height);
					start += trueCutSealWidth;
				}else{
					int trueCutSealHeight = s_height/cutSealNumber;
					if(height_last > 0){
						height_last--;
						trueCutSealHeight++;
					}
					newBImage = image.getSubimage(0, start, s_width, trueCutSealHeight);
					start += trueCutSealHeight;
				}
				// Each slice becomes a separate BMP byte array, added in left-to-right or
				// top-to-bottom order.
				ImageIO.write(newBImage, "BMP", baos);
				list.add(baos.toByteArray());
				baos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 *  切割后的图片转换为签名域对应的图片列表
	 * @param byteList
	 * @param isHollowImage
	 * @return
	 */
	public static List toImageList(List byteList, boolean isHollowImage) {
		List imageList = new ArrayList();
		for(Iterator iterator = byteList.iterator(); iterator.hasNext();)	
		{
			// Entries must be byte arrays. When hollowing is asked for, each one is first turned
			// into PNG with near-white pixels made transparent, then wrapped by iText, giving one
			// element per input in the same order.
			byte bytes[] = (byte[])iterator.next();
			Image img;
			if(isHollowImage)
			{
				bytes = hollowImage(bytes);
				img = getImage(bytes);
			} else
			{
				img = getImage(bytes);
			}
			imageList.add(img);
		}

		return imageList;
	}
	
	/**
	 * 合并图片方法
	 * @param imageBytes 待合并的图片列表
	 * @param isVerticalOrhorizontal true为横向拼接,false为纵向拼接
	 * @return
	 */
	public static byte[] mergeImage(List imageBytes,boolean isVerticalOrhorizontal){
		byte[] bytes = null;
		int height = 0;
		int width = 0;
		
		//先计算出画布的大小
		for(Iterator iterator = imageBytes.iterator(); iterator.hasNext();){
			byte[] imageByte = (byte[])iterator.next();
			BufferedImage bi = null;
			try{
				bi = ImageIO.read(new ByteArrayInputStream(imageByte));
				if(isVerticalOrhorizontal){
					height = (height<=bi.getHeight() ? bi.getHeight():height);
					width += bi.getWidth();
				}
				else{
					width = (width<=bi.getWidth() ? bi.getWidth():width);
					height += bi.getHeight();
				}
			}catch(Exception ex){
				ex.printStackTrace();
				// Any undecodable entry ends the merge with null before a canvas is allocated.
				return null;
			}
		}
		
		ByteArrayOutputStream baos = null;
		try{
			baos = new ByteArrayOutputStream();
			// A new TYPE_INT_RGB image starts all black and has no alpha, so space next to shorter
			// or narrower pieces stays black and any transparency in the inputs is dropped.
			BufferedImage newImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);  
			int height_plus = 0;
			int width_plus = 0;
			
			//保存图片到画布
			for(Iterator iterator = imageBytes.iterator(); iterator.hasNext();){
				byte[] imageByte = (byte[])iterator.next();
				// The second pass decodes each entry again and copies its pixels as packed ints,
				// using the piece's own width as scan size.
				BufferedImage bi = ImageIO.read(new ByteArrayInputStream(imageByte));
				int width2 = bi.getWidth();  
	            int height2 = bi.getHeight();  
	            int[] rgbs = new int[width2*height2];  
	            rgbs = bi.getRGB(0, 0, width2, height2, rgbs, 0, width2);  
	            if (isVerticalOrhorizontal) {  
	                newImage.setRGB(width_plus, 0, width2, height2, rgbs, 0, width2);  
	            } else {  
	                newImage.setRGB(0, height_plus, width2, height2, rgbs, 0, width2);  
	            }   
	            // Both offsets advance for every piece but only the one for the chosen direction
	            // is used, so each piece lands right after the previous one, aligned to the top or
	            // left edge.
	            height_plus += height2;  
	            width_plus += width2; 
			}
            // The merged image is BMP; a failure in this pass leaves the result null.
            ImageIO.write(newImage, "BMP", baos); 
            bytes = baos.toByteArray();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(baos != null){
				CommonUtil.close(baos);
			}
		}
		return bytes;
	}
	
	/**
	 * Estimates display width in full-width character units: a character whose default-charset
	 * encoding is longer than one byte counts 2, any other counts 1, and the total is halved with
	 * truncation. Example with a UTF-8 default: two Latin letters and one CJK character count 1 +
	 * 1 + 2 = 4, giving 2.
	 */
	private static int getLength(String text) 
    { 
        int length = 0; 
        for (int i = 0; i < text.length(); i++) 
        { 
            if (String.valueOf(text.charAt(i)).getBytes().length > 1) 
            { 
                length += 2; 
            } else 
            { 
                length += 1; 
            } 
        } 
        return length / 2; 
    } 
	
	public static byte[] drawTextOnImage(byte[] sourceImgBytes){
		String SEAL_TEXT_FONT = Config.getValue("SEAL_TEXT_FONT");
		int SEAL_TEXT_FONT_SIZE = 20;
		byte[] imgData = null;
		
		try{
			String sealText = "测试印章";
			if(sealText == null || sealText.length() == 0){
				sealText = DateUtil.dateToString(new Date(), "yyyy.MM.dd");
			}
			// SEAL_TEXT_FONT_COLOR must hold three comma-separated integers read as red, green and
			// blue in 0 to 255; a missing or malformed value throws, is caught, and the method
			// returns null.
			String[] colorRGB = Config.getValue("SEAL_TEXT_FONT_COLOR").split(",");
			Color color = new Color(Integer.valueOf(colorRGB[0]),Integer.valueOf(colorRGB[1]),Integer.valueOf(colorRGB[2]));
			// A trailing comma-and-digits suffix on the font setting is stripped by the regex, and
			// the rest is loaded as a TrueType font file and derived at 20 points.
			Font font = Font.createFont(Font.TRUETYPE_FONT, new File(SEAL_TEXT_FONT.replaceAll(",\\d+$", ""))).deriveFont(Font.PLAIN, SEAL_TEXT_FONT_SIZE);  
			// x 10 and y 1 are passed, so drawText uses them instead of centring or reading
			// SEAL_TEXT_Y; y is a baseline coordinate for drawString, and 0.8 is the text opacity.
			imgData = drawText(sourceImgBytes,sealText,font,color,10,1,0.8f);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	    return imgData;
	}
	
	public static double[] getTextWidthAndHeight1(String text,Graphics2D graphics2D){
		Font font = graphics2D.getFont();
		FontRenderContext frc = graphics2D.getFontRenderContext();
		// The logical bounds of the current font are measured, so the height is the font's line
		// height rather than the ink height of these glyphs.
		Rectangle2D r2D = font.getStringBounds(text, frc);
		double width = r2D.getWidth();
		double height = r2D.getHeight();
		return new double[]{width,height};
	}
	
	public static byte[] drawText(byte[] imgData,String text, Font font, Color color,Integer x,Integer y, float alpha){
		byte[] bytes = null;
		BufferedImage bufferedImage = null;
		
		try {
			// Bytes that ImageIO cannot decode make this method return null without error.
			BufferedImage srcImg = ImageIO.read(new ByteArrayInputStream(imgData));				
            if(srcImg != null){
            	int width = srcImg.getWidth(null);    
	            int height = srcImg.getHeight(null);    
	            // The source is redrawn on an opaque RGB canvas, flattening any transparency
	            // before the text is composited and the result written as BMP.
	            bufferedImage = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);    
	            Graphics2D g = bufferedImage.createGraphics();  
	            g.drawImage(srcImg, 0, 0, width, height, null);  
	            g.setColor(color);
	            g.setFont(font);
	            // SRC_ATOP over an opaque canvas blends the text at the given opacity; with 0.8,
	            // twenty percent of the underlying colour shows through each glyph.
	            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,  
	                        alpha));
	            
	            double[] textWidthAndHeight = getTextWidthAndHeight(text,g);
	            
	            // The default x centres the measured text width: a 200-pixel image and 80-pixel
	            // text give 60. A non-null x replaces it outright.
	            int pos_x = (int)(width - textWidthAndHeight[0])/2;
	            if(x != null){
	            	pos_x = x.intValue();
	            }
	            // SEAL_TEXT_Y is read on every call, even when a non-null y then replaces it; the
	            // value is the baseline, not the top of the text.
	            int pos_y = Config.getIntValue("SEAL_TEXT_Y");
	            if(y != null){
	            	pos_y = y.intValue();
	            }
	            g.drawString(text, pos_x , pos_y);
	            g.dispose();
	            ByteArrayOutputStream os =new ByteArrayOutputStream();
	            ImageIO.write(bufferedImage, "BMP", os);
	            bytes = os.toByteArray();
	            os.close();
            }   
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bytes;
	}
	

	   /**
	    * 给图片添加文字水印
	    * @param imgData 目标图片
	    * @param text 水印文字
	    * @param fontName 字体名称
	    * @param fontStyle 字体样式
	    * @param color 字体颜色
	    * @param fontSize 字体大小
	    * @param x 偏移量
	    * @param y 偏移量
	    * @param alpha 透明度
	    */
	   public static byte[] drawText(byte[] imgData,
	                                  String text, 
	                                  String fontName, 
	                                  int fontStyle, 
	                                  Color color, 
	                                  int fontSize, 
	                                  int x, 
	                                  int y, 
	                                  float alpha) { 
		   byte[] bytes = null;
	       BufferedImage src = null;
	       try {         
	           ByteArrayInputStream is = new ByteArrayInputStream(imgData);
	           src = ImageIO.read(is);
	           if(src != null){
	        	   int width = src.getWidth(null);    
		           int height = src.getHeight(null); 
		           BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);  
		           Graphics2D g = image.createGraphics();  
		           g.drawImage(src, 0, 0, width, height, null);  
		           g.setColor(color);  
		           g.setFont(new Font(fontName, fontStyle, fontSize));   
		           g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,  
		                          alpha)); 
		           // Centring uses getLength's character estimate times the font size instead of
		           // font metrics, then adds the x offset. Example: width 200, four double-byte
		           // characters and size 20 give (200 - 80) / 2 = 60.
		           int pos_x = (width - getLength(text) * fontSize) / 2;

		           pos_x += x;
		           // (height - fontSize) / 2 plus y becomes the baseline, so with y 0 the glyphs
		           // sit above the middle line: height 100 and size 20 give baseline 40.
		           int pos_y = (height - fontSize) / 2;
		           
		           pos_y += y;
		           g.drawString(text, pos_x , pos_y);  
		           g.dispose();
		           ByteArrayOutputStream os =new ByteArrayOutputStream();
		           ImageIO.write(image, "BMP", os);
		           bytes = os.toByteArray();
	           }          
	       } catch (Exception e) {  
	           e.printStackTrace();  
	       } 
	       return bytes;
	   }  
	
	
	public static byte[] getBytesFromImage(java.awt.Image image) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The argument must be a BufferedImage; otherwise the cast throws ClassCastException,
			// which escapes because only IOException is caught. The output is BMP.
			ImageIO.write((BufferedImage) image, "bmp", os);
			os.close();	
			return os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			e.printStackTrace();
			return null;
		}
	}
	
	public static byte[] hollowImage(String imageFile)
	{ 		
		byte bytes[] = null;
		try
		{	
			// The file and byte overloads decode with ImageIO and delegate to the Image overload;
			// an IOException yields null.
			java.awt.Image image = ImageIO.read(new File(imageFile));	
			
			bytes = hollowImage(image);
		} catch(IOException e)
		{
			e.printStackTrace();
		}

		return bytes;
	}
	
	public static byte[] hollowImage(byte[] imageBytes)
	{
		byte bytes[] = null;
		try
		{	
			java.awt.Image image = ImageIO.read(new ByteArrayInputStream(imageBytes));	
			
			bytes = hollowImage(image);
		} catch(IOException e)
		{
			e.printStackTrace();
		}

		return bytes;		
	}
	
	public static byte[] hollowImage(java.awt.Image image){
		byte bytes[] = null;
		try
		{
	    	// ImageIcon loads the image fully, so its width and height are known even for an Image
	    	// that is not yet loaded.
	    	ImageIcon imageIcon = new ImageIcon(image);
	    	int imageWidth = imageIcon.getIconWidth();
		    int imageHeight = imageIcon.getIconHeight();

		    // The 4-byte ABGR canvas gives each pixel its own alpha, which the PNG encoding below
		    // keeps.
		    BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
		    Graphics2D g2D = (Graphics2D)bufferedImage.getGraphics();
		    g2D.drawImage(imageIcon.getImage(), 0, 0, imageWidth, imageHeight, imageIcon.getImageObserver());
		    int alpha = 0;

			for (int y = bufferedImage.getMinY(); y < bufferedImage.getHeight(); y++) {
				for (int x = bufferedImage.getMinX(); x < bufferedImage.getWidth(); x++) {
					int rgb = bufferedImage.getRGB(x, y);

					int r = (rgb & 0xff0000) >> 16;
					int g = (rgb & 0xff00) >> 8;
					int b = (rgb & 0xff) ;

					// A pixel counts as white when every channel is above 225; it gets alpha 1 out
					// of 255, nearly invisible, while its colour bits stay. Example: (230, 240,
					// 250) turns transparent, but (220, 240, 250) stays because 255 - 220 is 35.
					if (255 - r < 30 && 255 - g < 30 && 255 - b < 30)
					{
						rgb = ((alpha + 1) << 24) | (rgb & 0x00ffffff);
					}
					bufferedImage.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// PNG keeps the alpha channel; which PNG writer runs depends on the static
			// initializer.
			ImageIO.write(bufferedImage,"PNG",os);			
			bytes = os.toByteArray();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return bytes;
	}
	
	public static byte[] toBlackImage(byte[] imageBytes)
	{
		byte bytes[] = null;
		try
		{
			// The image is decoded and redrawn on an ABGR canvas the same way hollowImage does it.
			BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
			
	    	ImageIcon imageIcon = new ImageIcon(bufferedImage);
	    	int imageWidth = imageIcon.getIconWidth();
		    int imageHeight = imageIcon.getIconHeight();

		    bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
		    Graphics2D g2D = (Graphics2D)bufferedImage.getGraphics();
		    g2D.drawImage(imageIcon.getImage(), 0, 0, imageWidth, imageHeight, imageIcon.getImageObserver());
		    
		    //统计印章rgb值
		    Map rgbCount = countRGB(bufferedImage);
		    //计算印章颜色转换，不同明暗度的颜色分别使用黑灰白色表示
		    Map rgbConvertMap = getRGBConvertMap(rgbCount);
		    
		    // Traversal here is column by column. Each non-white pixel whose exact colour was
		    // sampled is replaced by its grey, while colours the sampling missed keep their own
		    // value.
		    int alpha = 0;
			for (int x = bufferedImage.getMinX(); x < bufferedImage.getWidth(); x++) {
				for (int y = bufferedImage.getMinY(); y < bufferedImage.getHeight(); y++) {
					int rgb = bufferedImage.getRGB(x, y);
					
					RGB rgbObj = new RGB(rgb); 
					int r = rgbObj.getR();
					int g = rgbObj.getG();
					int b = rgbObj.getB();

					//如果是白色，就透明
					if (255 - r < 30 && 255 - g < 30 && 255 - b < 30)
					{
						// Same threshold as hollowImage: every channel above 225 gives alpha 1
						// with the colour bits kept.
						rgb = ((alpha + 1) << 24) | (rgb & 0x00ffffff);
					}else{
						// The lookup relies on RGB's equals and hashCode. Because the map comes
						// from random samples, two calls on the same image can give different
						// output.
						if(rgbConvertMap.containsKey(rgbObj)){
							RGB convertRGB = (RGB)rgbConvertMap.get(rgbObj);
							rgb = convertRGB.toInteger();
						}
					}
					bufferedImage.setRGB(x, y, rgb);
				}
			}
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage,"PNG",os);
			bytes = os.toByteArray();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return bytes;
	}
	
	
	/**
	 * 统计印章图片rgb值
	 * @param bufferedImage
	 * @return map,key-rgb,value-rgb总数
	 */
	public static Map countRGB(BufferedImage bufferedImage){
		// Takes 1000 random samples with replacement, so a colour's count approximates its share
		// of the image and colours covering few pixels may be missed. A sample equal to RGB.WHITE
		// still uses up a draw but is not counted.
		int wdith = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		
		//随机读取1000个点的颜色值
		Random random = new Random();
		Map rgbCount = new HashMap();
		for(int i=0;i<1000;i++){
			// A zero width or height makes nextInt throw IllegalArgumentException.
			int randomX = random.nextInt(wdith);
			int randomY = random.nextInt(height);
			
			RGB rgb =new RGB(bufferedImage.getRGB(randomX, randomY));
			if(rgb.equals(RGB.WHITE)){
				continue;
			}
			if(rgbCount.containsKey(rgb)){
				int count = (Integer)rgbCount.get(rgb);
				rgbCount.put(rgb, count+1);
			}else{
				rgbCount.put(rgb, 1);
			}
		}
		
		return rgbCount;
	}
	
	/**
	 * 按rgb出现的次数多少进行排序，<p>
	 * 出现次数最多的对应#000000，次数越少颜色越浅
	 * @return 返回rgb对应的新的颜色
	 */
	public static Map getRGBConvertMap(Map rgbCount){
		List list = new ArrayList(rgbCount.entrySet());
		// Entries are sorted by count, highest first; Collections.sort is stable, so ties keep
		// HashMap iteration order.
		Collections.sort(list,new Comparator(){  
		    public int compare(Object obj,Object obj1){  
		        Map.Entry mapping1=(Map.Entry)obj;  
		        Map.Entry mapping2=(Map.Entry)obj1;  
		        return ((Integer)mapping2.getValue()).compareTo((Integer)mapping1.getValue());  
		    }
		});  
		
		Map rgbConvertMap = new HashMap();
		// Grey levels start at black and the step halves after each colour. Trace: ranks get 0,
		// 60, 90, 105, 112, 115 and 116, and every later colour also gets 116 once the step has
		// reached 0.
		int rgbN = 60,startRGB = 0; 
		for(Iterator iterator = list.iterator();iterator.hasNext();){
			Map.Entry entry = (Map.Entry)iterator.next();
			rgbConvertMap.put((RGB)entry.getKey(), new RGB(startRGB,startRGB,startRGB));
			if(startRGB <= 255-rgbN){
				startRGB = startRGB+rgbN;
				rgbN /=2;
			}else{
				startRGB = 255;
			}
		}
		
		
		return rgbConvertMap;
	}
	
	
	public static Image operateOnImage(byte[] sealImgBytes,boolean isHollowImage)
	{
		Image image;
		
		boolean IS_ADD_SEAL_TEXT = Config.getBooleanValue("IS_ADD_SEAL_TEXT");
		if(IS_ADD_SEAL_TEXT){
			// When IS_ADD_SEAL_TEXT is on, the overlay runs first, so hollowing then also acts on
			// the BMP the overlay produced, and near-white pixels there become transparent.
			sealImgBytes = drawTextOnImage(sealImgBytes);
		}
		
		if(isHollowImage)
		{
			byte[] bytes = hollowImage(sealImgBytes);
			image= getImage(bytes);
		} else
		{
			image= getImage(sealImgBytes);
		}
		
		return image;
	}
	 
	
	/**
	 * 生成印章图片。<p>
	 * 印章为带字迹图片
	 * 
	 * @param text
	 * @param font
	 * @param color
	 */
	public static byte[] createSealImg(String text, Font font, Color color){
		
		String texts[] = text.split("\n");
		
		// Width is the widest line and height the sum of line heights, measured with the given
		// font.
		int widthAndHeight[] = getImageWidthAndHeight(text,font,color);
		int imgWidth = widthAndHeight[0];
		int imgHeight = widthAndHeight[1];
		
		if(texts.length == 1){
			//单行的图片高度加大，否则做了切割后图片出现被裁剪了现象
			imgHeight += imgHeight <= 20 ? 10 :imgHeight * 0.3;
			
			// The compound assignment narrows the double back to int: a 50x24 measurement becomes
			// 55x31, since 24 + 7.2 truncates to 31 and 50 + 5 is 55.
			imgWidth += imgWidth <= 20 ? 10 :imgWidth * 0.1;
		}
		
		BufferedImage  image = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);

		Graphics2D g2d = image.createGraphics();
		// The first canvas only supplies a device configuration; the translucent compatible image
		// replaces it, so undrawn areas stay transparent in the PNG.
		image = g2d.getDeviceConfiguration().createCompatibleImage(imgWidth,imgHeight, BufferedImage.TRANSLUCENT);
		g2d.dispose();
		
		//开始重绘图片
		g2d = image.createGraphics();
		// setBackground only affects clearRect, which is not called, so no red background is
		// painted.
		g2d.setBackground(Color.RED);  
		g2d.setPaint(color);  
		g2d.setFont(font);   
	   				   
		int currentLineYPos = 0;
		for(int i=0;i<texts.length;i++){
			String textOne = texts[i];
			double[] widthAndWidth = getTextWidthAndHeight(textOne,g2d);
			double textHeigth = widthAndWidth[1];
			// Adding each line's full bounds height before drawing puts every baseline one line
			// height below the previous one, all starting at x 0.
			currentLineYPos += textHeigth;
			
			g2d.drawString(texts[i], 0, currentLineYPos);
		}  
		
        g2d.setColor(new Color(255,0,0));  
        g2d.setStroke(new BasicStroke(1));  
        
        g2d.dispose();  
        
        byte[] bytes = null;
        try {   
			ByteArrayOutputStream os =new ByteArrayOutputStream();
			ImageIO.write(image, "PNG", os);	
			bytes = os.toByteArray();
        }
        catch (IOException e) {   
			e.printStackTrace();   
		}
		return bytes;
        
	}
	
	/**
	 * 生成矩形的印章图片，带矩形边框，三行文字分别使用各自的字体和颜色。<p>
	 * 文字之间没有行间距。
	 * 
	 * @param firstLine
	 * @param firstFont
	 * @param firstColor
	 */
	public static byte[] createRectSealImg(String firstLine, Font firstFont, Color firstColor,
														String secondLine, Font secondFont, Color secondColor,
														String thirdLine, Font thirdFont, Color thirdColor){
		// w is the border stroke width and padding the inner margin; both are added once to each
		// canvas dimension.
		int w = 10;
		int padding = 10;
		int[] firstWidthAndHeight = getImageWidthAndHeight(firstLine,firstFont,firstColor);
		int[] secondWidthAndHeight = getImageWidthAndHeight(secondLine,secondFont,secondColor);
		int[] thirdWidthAndHeight = getImageWidthAndHeight(thirdLine,thirdFont,thirdColor);
		
		//计算自然宽度
		int imgWidth = firstWidthAndHeight[0] + secondWidthAndHeight[0];
		//计算高度，自然高度
		int imgHeight = firstWidthAndHeight[1] + thirdWidthAndHeight[1];
		
		//起始点（设定）
		int spaceWidth = secondWidthAndHeight[0];
		//起始点（设定）
		int secondWidth = firstWidthAndHeight[1]/2 + secondWidthAndHeight[1];
		// Canvas width is line one plus line two widths plus 20; height is the larger of line one
		// plus line three heights and half of line one's height plus line two's, plus 20. Example:
		// line heights 30, 20 and 25 give max(55, 35) + 20 = 75.
		int planWidth = imgWidth + w + padding;;
		int planHeight = secondWidth <= imgHeight ? imgHeight : secondWidth;
		planHeight += w + padding;;
		
		//创建新画布
		BufferedImage  image = new BufferedImage(planWidth, planHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		image = g2d.getDeviceConfiguration().createCompatibleImage(planWidth, planHeight, BufferedImage.TRANSLUCENT);
		g2d.dispose();
		//开始重绘图片
		g2d = image.createGraphics();
		g2d.setBackground(Color.RED);  
		g2d.setPaint(firstColor);  
		g2d.setFont(firstFont);   
   		
        //绘制矩形边框（使用Rectangle2D,而不是Rectangle）
        Rectangle2D rectangle = new Rectangle2D.Double(0.0, 0.0, planWidth,planHeight);
        // A 10-pixel stroke is centred on the canvas edge, so only its inner half, 5 pixels, is
        // visible.
        g2d.setStroke(new BasicStroke(w));  
        g2d.draw(rectangle);
        
		int currentLineYPos = padding;
		//第一行文字
		currentLineYPos += firstWidthAndHeight[1];      
        // Line one starts at x equal to line two's width, with its baseline at padding plus its
        // own height.
        g2d.drawString(firstLine,spaceWidth, currentLineYPos);
        //第二行文字
        g2d.setPaint(secondColor);
        g2d.setFont(secondFont);
        // Line two starts at x 15; its baseline is line one's baseline divided by 7 with integer
        // division plus its own height, so baseline 40 and height 20 give 5 + 20 = 25.
        g2d.drawString(secondLine, padding+5, currentLineYPos/7+secondWidthAndHeight[1]);
        
        //第三行文字
		currentLineYPos += thirdWidthAndHeight[1];      
        g2d.setPaint(thirdColor);
        g2d.setFont(thirdFont);
        // Line three starts 50 pixels right of line one, with its baseline one line-three height
        // below line one's.
        g2d.drawString(thirdLine, spaceWidth + 50, currentLineYPos);
        
        g2d.setColor(new Color(255,0,0));  
        g2d.setStroke(new BasicStroke(1));  
        g2d.dispose();  
        
        byte[] bytes = null;
        try {   
			ByteArrayOutputStream os =new ByteArrayOutputStream();
			ImageIO.write(image, "PNG", os);	
			bytes = os.toByteArray();
        }
        catch (IOException e) {   
			e.printStackTrace();   
		}
		return bytes;
	}
	
	/**
	 * 获取印章所占的宽高。<p>
	 * 印章文字可以有换行。
	 * @param text
	 * @param font
	 * @param color
	 */
	public static int[] getImageWidthAndHeight(String text, Font font, Color color){
		// The 100x100 image only provides a Graphics2D for font metrics; its size does not limit
		// the result.
		BufferedImage  image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setPaint(color);  
		g2d.setFont(font);   
		double imgWidth = 0, imgHeight = 0;
   		   				   
		String[] texts = text.split("\n");   	
		for(int i=0; i<texts.length;i++){
			String textOne = texts[i];
			double[] widthAndWidth = getTextWidthAndHeight(textOne, g2d);
			double textWidth = widthAndWidth[0];
			double textHeigth = widthAndWidth[1];
			
			// Height adds up the line heights and width keeps the widest line; both are truncated
			// to int on return.
			imgHeight += textHeigth;
			
			if(imgWidth < textWidth){
				imgWidth = textWidth;
			}
		}

		return new int[]{(int)imgWidth, (int)imgHeight};
	}
	
	/**
	 * 获取印章所占的宽高。
	 * 印章文字可以有换行。
	 * @param text
	 * @param font
	 * @param color
	 * @return
	 */
	public static int[] getImageWidthAndHeightNew(String text, Font font, Color color){
		
		String[] texts = text.split("\n");   	

		//计算最长文本
		int textLength = getRowHeight(texts);
		//偏移量
		int offset = font.getSize()/5;
		
		// Estimates size without rendering: width is getRowHeight's byte-based length times half
		// of the font size plus 2, height is line count times font size, each plus a fifth of the
		// size. Example: size 20 and one 6-byte line give 6 * 22 / 2 + 4 = 70 by 20 + 4 = 24.
		int imgWidth = textLength * (font.getSize() + 2) / 2 + offset;
		int imgHeight = font.getSize() * getRowNum(texts) + offset;
		
		return new int[]{imgWidth, imgHeight};
	}
	
	/**
	 * 
	 * @param text 印章文字
	 * @return 返回文字的宽高
	 */
	public static double[] getTextWidthAndHeight(String text,Graphics2D graphics2D){
		Font font = graphics2D.getFont();
		FontRenderContext frc = graphics2D.getFontRenderContext();
		Rectangle2D r2D = font.getStringBounds(text, frc);
		double width = r2D.getWidth();
		double height = r2D.getHeight();
		return new double[]{width,height};
	}
	
	
	/**
	 *  根据文字生成黑色字迹的透明背景图片，并写入指定文件。
	 */
	public static void createImgByText(String text, String fileName, Font font){
		int fontSize = font.getSize();
		
		String texts[] = text.split("\n");
		
		//计算最长文本
		int textLength = getRowHeight(texts);
		//偏移量
		int offset = fontSize/5;
		// Same estimate as getImageWidthAndHeightNew but with half the font size per unit, so the
		// canvas comes out a little narrower for the same text.
		int imgWidth = textLength * fontSize / 2 + offset;
		int imgHeight = fontSize * getRowNum(texts) + offset;
		
		BufferedImage  image = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
		
		Graphics2D g2d = image.createGraphics();
		image = g2d.getDeviceConfiguration().createCompatibleImage(imgWidth,imgHeight, BufferedImage.TRANSLUCENT);
		g2d.dispose();
		
		//开始重绘图片
		g2d = image.createGraphics();
		g2d.setBackground(Color.red);  
		g2d.setPaint(Color.BLACK);  
		g2d.setFont(font);
    	   				   
		for(int i=0;i<texts.length;i++){
			// Baselines fall at multiples of the font size, matching the one-size-per-line height
			// estimate.
			g2d.drawString(texts[i], 0, fontSize*(i+1));
		} 
		
		
        g2d.setColor(new Color(255,0,0));  
        g2d.setStroke(new BasicStroke(1));  
        
        g2d.dispose();  
        
		try {   
			// The PNG goes straight to fileName; an I/O error is printed and the method returns
			// normally.
			ImageIO.write(image, "png", new File(fileName));
        }
        catch (IOException e) {   
			e.printStackTrace();   
		} 
	}
	
	/**
	 * 获取行数
	 * @param texts
	 */
	private static int getRowNum(String texts[]){
		int rowNum = 1;		//默认1行
		// split always returns at least one element, so the fallback of 1 only serves a null or
		// empty array.
		if(texts == null || texts.length == 0){
			return rowNum;
		}else{
			return texts.length;
		}
	}
	
	/**
	 * 根据导入的文本数组，计算出最长一行的宽度
	 * @param texts
	 */
	private static int getRowHeight(String texts[]){
		int textLength = 0;
		if(texts != null && texts.length != 0){
			for(String txt : texts){
				// Length counts default-charset bytes, so double-byte characters weigh more than
				// ASCII; with a UTF-8 default a CJK character counts 3.
				int lenInText = txt.getBytes().length;	//获取中英文字符混合最长文本长度
				
				//若字符串中有数字，则数字的长度相对宋体较短，每4个数字中包含一个中文的长度。
				//因此剩余的数字长度需要除以4再运算。
				int digitNum = getDigitNum(txt);		//获取数字数量
				if(digitNum != 0){
					// Every four digits add one unit, with integer division: "AB1234" gives 6
					// bytes plus 1, so 7.
					lenInText += digitNum/4;
				}					
				if(textLength < lenInText){
					textLength = lenInText;
				}
			}
			
			return textLength;
		}else{
			return textLength;
		}
	}
	
	/**
	 *  获取字符串中的数字数量
	 * @param txt
	 * @return
	 */
	private static int getDigitNum(String txt){
		int len=0;  
        for(int i=0;i<txt.length();i++){  
            // Only ASCII digits 0 to 9 are counted.
            if(txt.charAt(i)>='0' && txt.charAt(i)<='9')  
                len++;  
        }    
		return len;
	}
	
	
	public static int getImageDpiX(String path) {
		int dpiX = 0;
		try {
			// iText reads the resolution from the image; 0 comes back when loading fails.
			Image image = Image.getInstance(path);
			dpiX = image.getDpiX();
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dpiX;
	}

	public static int getImageDpiY(String path) {
		int dpiY = 0;
		try {
			Image image = Image.getInstance(path);
			dpiY = image.getDpiY();			
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dpiY;
	}
	
	public static int getImageDpiX(byte[] imgBytes) {
		int dpiX = 0;
		try {
			Image image = Image.getInstance(imgBytes);
		    dpiX = image.getDpiX();
		    if(dpiX == 0){
		    	// Only this byte overload swaps in DEFAULT_SEAL_DPI for a zero resolution; the
		    	// path overloads and getImageDpiY return 0 instead.
		    	dpiX = Config.getIntValue("DEFAULT_SEAL_DPI");
		    }
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dpiX;
	}

	public static int getImageDpiY(byte[] imgBytes) {
		int dpiY = 0;
		try {
			Image image = Image.getInstance(imgBytes);
		    dpiY = image.getDpiY();			
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dpiY;
	}
	
	public static float calculateScanFactor(int screeDpi,int dpix){
		float factor = 1.0f;
		if(dpix != 0 && screeDpi != 0){
			// Screen DPI is divided by image DPI to 10 decimal places, rounding half up: 96 and
			// 300 give 0.32. When either value is zero the factor stays 1.0.
			BigDecimal r = (new BigDecimal(Math.round(screeDpi))).divide(new BigDecimal(dpix),10, BigDecimal.ROUND_HALF_UP);
			factor = r.floatValue();
			return factor;
		}
		return factor;
	}
	
	public static Image getImage(byte[] bytes) {
		Image img = null;
		try {
			// iText parses the bytes; null is returned when parsing fails with one of the caught
			// exceptions, and callers such as toImageList pass that null on.
			img = Image.getInstance(bytes);
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return img;
	}
	
	/**
	 * 解压图片数据
	 * @param imageStr
	 * @return
	 * @throws Exception
	 */
	public static byte[] uncompressImage(String imageStr) throws Exception {
		// getBytes uses the platform default charset, so the header and ZIP bytes come through
		// only if the string holds them in that charset.
		byte[] b = imageStr.getBytes();
		return uncompressImage(b);
	}
	
	public static byte[] uncompressImage(byte[] image) {
		byte[] ret = null;
		try {
			// The first 16 bytes are a header holding the entry name, decoded with the default
			// charset and cut at the first NUL when it is past position 0; a NUL at position 0
			// leaves all 16 characters.
			String entryName = new String(image, 0, 16);
			int nEnd = entryName.indexOf(0);
			if (nEnd > 0) {
				entryName = new String(image, 0, nEnd);
			}
			// Everything after the header is read as a ZIP stream; input shorter than 16 bytes
			// fails here or above and is rethrown as RuntimeException.
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(image, 16, image.length - 16));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				// The first entry whose name matches ignoring case is copied out whole; if none
				// matches, null is returned.
				if (ze.getName().equalsIgnoreCase(entryName)) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream(500000);
					int nRet;
					byte[] bData = new byte[8192];
					while ((nRet = zis.read(bData)) != -1) {
						bos.write(bData, 0, nRet);
					}
					bos.close();
					ret = bos.toByteArray();
					break;
				}
			}
			zis.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Incorrect compressed image file.");
		}
	}
	
	
	/**
	 * 根据指定的文本生成带代码的椭圆印章（双章条码）
	 * @param companyName
	 * @param centerName
	 * @param code
	 * @return
	 */
	public static byte[] createDoubleSealImg(String companyName, String centerName,String code)  throws Exception{
		//要得到这三个值  
		int imgWidth = 480;  
		int imgHeight = 360;
		int center_x = imgWidth / 2;
		int center_y = imgHeight / 2;
		int radius = 90;
		// a1 and b1 are the semi-axes of the ellipse that carries the company name, 50 pixels
		// inside the canvas half-sizes: 190 and 130 here.
		int a1 = center_x - 50;
		int b1 = center_y - 50;		
		
		double rad = 0.19634954084936207;
		BufferedImage  image = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		image = g2d.getDeviceConfiguration().createCompatibleImage(imgWidth,imgHeight, BufferedImage.TRANSLUCENT);
		g2d.dispose();
		
		//开始重绘图片
		g2d = image.createGraphics();
		g2d.setBackground(Color.red);  
		g2d.setPaint(Color.red);  
		g2d.setFont(new Font("宋体", Font.BOLD, 21)); 
		
		//设置印章线宽
		int thick = 12;
		Stroke stroke = new BasicStroke( thick, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND ); 
		g2d.setStroke( stroke );

		// 画椭圆
		g2d.drawOval(0+thick/2,0+thick/2,imgWidth-thick,imgHeight-thick);
		g2d.setFont(new Font("仿宋", Font.BOLD, 42));
		
		// 写印章中部名称
		if (centerName != null) {
			double[] orgNameWidthAndHeight = getTextWidthAndHeight(centerName, g2d);
			int orgNameX = (int) (imgWidth - orgNameWidthAndHeight[0]) / 2;
			// The middle name's baseline is the centre plus half its height plus a fifth of the
			// canvas height, 72, which puts it below the code line.
			int orgNameY = (int) ((imgHeight + orgNameWidthAndHeight[1])/2 + imgHeight / 5);
			g2d.drawString(centerName, orgNameX, orgNameY);
		}
				
		//算出画条形码字符串的开始位置
		g2d.setFont(new Font("Arial", Font.BOLD, 36));
		if (code != null) {
			double[] orgNameWidthAndHeight = getTextWidthAndHeight(code, g2d);
			int orgNameX = (int) (imgWidth - orgNameWidthAndHeight[0]) / 2;
			// The code is centred horizontally, with its baseline half its height below the
			// vertical centre.
			int orgNameY = (int) (imgHeight + orgNameWidthAndHeight[1]) / 2;
			g2d.drawString(code, orgNameX, orgNameY);
		}

		//画机构名称
		String[] companyNameString = (" " + companyName).split("", 0); // [0] is a placeholder, the characters from [1] on (as split("") gave before Java 8)  	
		String[] companyNameStringNew = new String[companyNameString.length-1];
		System.arraycopy(companyNameString, 1, companyNameStringNew, 0, companyNameString.length-1);
		
		int charNum = companyNameStringNew.length;
		int fontsize = 42;		
		Font f = new Font("宋体", Font.BOLD, fontsize);
		FontRenderContext context = g2d.getFontRenderContext();
		Rectangle2D bounds = f.getStringBounds(companyName, context);
		double charWidth = bounds.getWidth() / charNum;
		double ascent = -bounds.getY();

		double radius2 = radius - ascent;
		
		double x_pos = center_x; 
		double y_pos = center_y - radius + ascent;
		
		double a_2 = 2 * Math.asin(charWidth / (2 * radius2));

		// Angles are in degrees. The first character is rotated 255 and sits at polar angle 165 on
		// the ellipse; step spreads 195 degrees over the gaps between characters, since
		// companyNameString.length - 2 equals character count minus one.
		double jie = 90f+90+75;
		double step = 195f/(companyNameString.length-2);
		double stepRad = Math.toRadians(step);
		
		double rad2 = Math.toRadians(jie);
		double rad1 = Math.toRadians(jie-90);
		
		// Positions are ellipse points, a1 cos and b1 sin of the polar angle, offset from the
		// canvas centre.
		double x1 = a1*Math.cos(rad1);
		double y1 = b1*Math.sin(rad1);
		
		AffineTransform transform=AffineTransform.getRotateInstance(rad2);
		Font f2 = f.deriveFont(transform);
		g2d.setFont(f2);
		g2d.drawString(companyNameString[1], (float)(center_x+x1), (float)(center_y+y1));		
		
		System.out.println("x1:" + (center_x+x1));
		System.out.println("y1:" + (center_y+y1));
		
		//第二个字
		jie = jie + step;

		System.out.println("jie2:" + jie);
		System.out.println(jie);
		// The second character is rotated 10 degrees past its step angle and placed 1 degree
		// before it.
		rad2 = Math.toRadians(jie+10);
		rad1 = Math.toRadians(jie-90-1);
		
		double x2 = a1*Math.cos(rad1);
		double y2 = b1*Math.sin(rad1);
		
		transform=AffineTransform.getRotateInstance(rad2);
		System.out.println(rad2);
		f2 = f.deriveFont(transform);
		g2d.setFont(f2);
		g2d.drawString(companyNameString[2], (float)(center_x+x2), (float)(center_y+y2));	
		
		// Later points follow from the previous two by p(n+1) = 2 p(n) cos(step) - p(n-1), which
		// gives the next point for points spaced evenly by step on the ellipse. Index 2 is read
		// before this loop, so companyName needs at least two characters.
		for(int i=3;i<companyNameString.length;i++)
		{	
			double x = 2*x2*Math.cos(stepRad)-x1;
			double y = 2*y2*Math.cos(stepRad)-y1;

			jie = jie+step;
			double jie1 = jie;			
			if(i < companyNameString.length)
			{
				// Each character's rotation is its step angle plus the number of characters still
				// to come, so earlier ones tilt further; the last character is fixed at 105
				// degrees.
				jie1 = jie+(companyNameString.length-i);
			} else if(i > companyNameString.length)
			{
				jie1 = jie+(i-companyNameString.length/2);
			}
			
			if(i == companyNameString.length - 1)
			{
				jie1 = 360-255;
			}
			rad2 = Math.toRadians(jie1);
			transform=AffineTransform.getRotateInstance(rad2);
			f2 = f.deriveFont(transform);
			g2d.setFont(f2);
			g2d.drawString(companyNameString[i], (float)(x+center_x), (float)(y+center_y));	
			// The window shifts, so the next pass extrapolates from the two most recent points.
			x1 = x2;
			y1 = y2;
			
			x2 = x;
			y2 = y;			
		}
      
        
        g2d.setColor(new Color(255,0,0));  
        g2d.setStroke(new BasicStroke(1));  
        
        g2d.dispose();  
        
        return toBytes(image);
        
	}
	
	
	/**
	 * 生成圆形章
	 * @throws Exception
	 */
	public static byte[] createCircleSealImg(String companyName, String centerName)  throws Exception{
		//要得到这三个值  
		int imgWidth = 158;  
		int imgHeight = 158;
		int center_x = 80;
		int center_y = 80;
		int radius = 70;
		
		BufferedImage  image = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		image = g2d.getDeviceConfiguration().createCompatibleImage(imgWidth,imgHeight, BufferedImage.TRANSLUCENT);
		g2d.dispose();
		
		//开始重绘图片
		g2d = image.createGraphics();
		g2d.setBackground(Color.red);  
		g2d.setPaint(Color.red);  
		g2d.setFont(new Font("宋体", Font.BOLD, 21)); 
		
		//设置印章线宽
		int thick = 4;
		Stroke stroke = new BasicStroke( thick, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND ); 
		g2d.setStroke( stroke );

		// 画圆
		g2d.drawOval(0+thick/2,0+thick/2,imgWidth-thick,imgHeight-thick);
		g2d.setFont(new Font("宋体", Font.BOLD, 15));
		
		// 写印章下部名称
		if (centerName != null) {
			double[] orgNameWidthAndHeight = getTextWidthAndHeight(centerName, g2d);
			int orgNameX = (int) (imgWidth - orgNameWidthAndHeight[0]) / 2;
			// The lower name is centred horizontally in 15-point type with its baseline fixed at
			// 130.
			int orgNameY = 130;
			g2d.drawString(centerName, orgNameX, orgNameY);
		}
				
		//画机构名称
		String[] companyNameString = (" " + companyName).split("", 0); // [0] is a placeholder, the characters from [1] on (as split("") gave before Java 8)  	
		String[] companyNameStringNew = new String[companyNameString.length-1];
		System.arraycopy(companyNameString, 1, companyNameStringNew, 0, companyNameString.length-1);
		
		int charNum = companyNameStringNew.length;
		int fontsize = 16;		
		Font f = new Font("宋体", Font.BOLD, fontsize);
		FontRenderContext context = g2d.getFontRenderContext();
		Rectangle2D bounds = f.getStringBounds(companyName, context);
		// Character width is the average advance over the whole name, so every glyph gets the same
		// arc slot.
		double charWidth = bounds.getWidth() / charNum;
		// getStringBounds places y at minus the ascent, so negating it gives the ascent.
		double ascent = -bounds.getY();
		
		//如果是单数，中心点字正好落在顶部中间，即中心点在字的中心；偶数则中心点在字的边界处
		int first = 0;
		int second = 0;
		boolean odd = false;
		// Example: 5 characters give first 2 with two on each side of it; 4 characters give first
		// 1 and second 2, the pair that straddles the top.
		if(charNum%2 == 1){
			//为单数
			first =  (charNum-1)/2;
			odd = true;
		}else{
			//偶数
			first =  charNum/2 - 1;
			second =  charNum/2;
			odd = false;
		}
		
		// Baselines run on a circle one ascent inside radius 70, so glyph tops reach about radius
		// 70.
		double radius2 = radius - ascent;
		
		double x_pos = 80;
		double y_pos = 10 + ascent;
		
		// a_2 is the angle a chord one character wide subtends on that circle, 2 asin(c / 2r), so
		// neighbouring characters sit one character width apart.
		double a_2 = 2 * Math.asin(charWidth / (2 * radius2));
		if(odd){
			//单数
			//先画中间的字
			g2d.setFont(f);
			g2d.drawString(companyNameStringNew[first], (float)(x_pos-charWidth/2), (float)y_pos);
			
			for(int i=first+1;i<charNum;i++){
				//右边
				double aa = (i-first) * a_2;
				// For angle aa from the top, ax and ay are the sideways and downward offsets of
				// the arc point from the top baseline; rotating the font by aa tilts the glyph to
				// follow the circle.
				double ax = radius2 * Math.sin(aa);
				double ay = radius2 - radius2*Math.cos(aa);
				
				AffineTransform transform=AffineTransform.getRotateInstance(aa);
				Font f2 = f.deriveFont(transform);
				g2d.setFont(f2);
				
				// Subtracting half a character width along the rotated baseline, via cos and sin,
				// moves the glyph origin so the glyph is centred on the arc point.
				g2d.drawString(companyNameStringNew[i], (float)(x_pos+ax-(charWidth/2)*Math.cos(aa)), (float)(y_pos+ay -(charWidth/2)*Math.sin(aa)));
			}
			
			for(int i=first-1;i>-1;i--){
				//左边
				double aa = (first-i) * a_2;
				double ax = radius2 * Math.sin(aa);
				double ay = radius2 - radius2*Math.cos(aa);
				
				// The left side mirrors the right: negative rotation, x offset subtracted, and the
				// half-width shift flipped in y.
				AffineTransform transform=AffineTransform.getRotateInstance(-aa);
				Font f2 = f.deriveFont(transform);
				g2d.setFont(f2);
				
				g2d.drawString(companyNameStringNew[i], (float)(x_pos-ax-(charWidth/2)*Math.cos(aa)), (float)(y_pos+ay +(charWidth/2)*Math.sin(aa)));
			}
		}else{
			//偶数
			for(int i=second;i<charNum;i++){
				//右边
				double aa = (i-second + 0.5) * a_2;
				double ax = radius2 * Math.sin(aa);
				double ay = radius2 - radius2*Math.cos(aa);
				
				AffineTransform transform=AffineTransform.getRotateInstance(aa);
				Font f2 = f.deriveFont(transform);
				g2d.setFont(f2);
				
				g2d.drawString(companyNameStringNew[i], (float)(x_pos+ax-(charWidth/2)*Math.cos(aa)), (float)(y_pos+ay -(charWidth/2)*Math.sin(aa)));
			}
			
			for(int i=first;i>-1;i--){
				//左边
				double aa = (first-i + 0.5) * a_2;
				double ax = radius2 * Math.sin(aa);
				double ay = radius2 - radius2*Math.cos(aa);
				
				AffineTransform transform=AffineTransform.getRotateInstance(-aa);
				Font f2 = f.deriveFont(transform);
				g2d.setFont(f2);
				
				g2d.drawString(companyNameStringNew[i], (float)(x_pos-ax-(charWidth/2)*Math.cos(aa)), (float)(y_pos+ay +(charWidth/2)*Math.sin(aa)));
			}
		}
        
        g2d.setColor(new Color(255,0,0));  
        g2d.setStroke(new BasicStroke(1));  
        
        g2d.dispose();  
        
        return toBytes(image);
        
	}
	
	public static byte[] createCircleSealImgInBaseImg(String companyName, String centerName)  throws IOException{
		//要得到这三个值  
		BufferedImage  image = null;	
		
		// A null companyName skips all drawing and passes null to toBytes, where ImageIO.write
		// throws IllegalArgumentException, which toBytes does not catch.
		if(companyName != null){
			int center_x = 240;
			int center_y = 240;
			int radius = 210;
			// The canvas is the bitmap resource 1.bmp found relative to Config's class, so its
			// size comes from that file, and the text is painted in red on top.
			image = ImageIO.read(Config.class.getResource("1.bmp"));
			
			int imgWidth = image.getWidth(null);
			int imgHeight = image.getHeight(null);
			
			Graphics2D g2 = image.createGraphics();
			g2.setColor(Color.RED);
			g2.setFont(new Font("宋体", Font.BOLD, 45));
			
			// 印章下部名称
			if (centerName != null) {
				double[] orgNameWidthAndHeight = getTextWidthAndHeight(centerName, g2);
				int orgNameX = (int) (imgWidth - orgNameWidthAndHeight[0]) / 2;
				int orgNameY = 400;
				g2.drawString(centerName, orgNameX, orgNameY);
			}
					
			//画机构名称
			String[] companyNameString = (" " + companyName).split("", 0); // [0] is a placeholder, the characters from [1] on (as split("") gave before Java 8)  	
			String[] companyNameStringNew = new String[companyNameString.length-1];
			System.arraycopy(companyNameString, 1, companyNameStringNew, 0, companyNameString.length-1);
			
			int charNum = companyNameStringNew.length;
			int fontsize = 50;		
			Font f = new Font("宋体", Font.BOLD, fontsize);
			FontRenderContext context = g2.getFontRenderContext();
			Rectangle2D bounds = f.getStringBounds(companyName, context);
			double charWidth = bounds.getWidth() / charNum;
			double ascent = -bounds.getY();
			
			//如果是单数，中心点字正好落在顶部中间，即中心点在字的中心；偶数则中心点在字的边界处
			int first = 0;
			int second = 0;
			boolean odd = false;
			if(charNum%2 == 1){
				//为单数
				first =  (charNum-1)/2;
				odd = true;
			}else{
				//偶数
				first =  charNum/2 - 1;
				second =  charNum/2;
				odd = false;
			}
			
			double radius2 = radius - ascent;
			
			double x_pos = 240;
			double y_pos = 30 + ascent;
			
			// Spacing depends on name length: 15 or more characters use 1.5 times the asin term,
			// 10 to 14 use 2, and 2 to 9 use 3, widening gaps for short names. The 2-radian
			// default is never used, because at most one character is drawn at the top.
			double a_2 = 2; 
			if(15<=charNum){
				a_2 = 1.5 * Math.asin(charWidth / (2 * radius2));
			}else if(10<=charNum && charNum<15){
				a_2 = 2 * Math.asin(charWidth / (2 * radius2));
			}else if(2<=charNum && charNum<10){
				a_2= 3 * Math.asin(charWidth / (2 * radius2));
			}
			
			if(odd){
				//单数
				//先画中间的字
				g2.setFont(f);
				g2.drawString(companyNameStringNew[first], (float)(x_pos-charWidth/2), (float)y_pos);
				
				for(int i=first+1;i<charNum;i++){
					//右边
					double aa = (i-first) * a_2;
					double ax = radius2 * Math.sin(aa);
					double ay = radius2 - radius2*Math.cos(aa);
					
					AffineTransform transform=AffineTransform.getRotateInstance(aa);
					Font f2 = f.deriveFont(transform);
					g2.setFont(f2);
					
					g2.drawString(companyNameStringNew[i], (float)(x_pos+ax-(charWidth/2)*Math.cos(aa)), (float)(y_pos+ay -(charWidth/2)*Math.sin(aa)));
				}
				
				for(int i=first-1;i>-1;i--){
					//左边
					double aa = (first-i) * a_2;
					double ax = radius2 * Math.sin(aa);
					double ay = radius2 - radius2*Math.cos(aa);
					
					AffineTransform transform=AffineTransform.getRotateInstance(-aa);
					Font f2 = f.deriveFont(transform);
					g2.setFont(f2);
					
					g2.drawString(companyNameStringNew[i], (float)(x_pos-ax-(charWidth/2)*Math.cos(aa)), (float)(y_pos+ay +(charWidth/2)*Math.sin(aa)));
				}
			}else{
				//偶数
				for(int i=second;i<charNum;i++){
					//右边
					double aa = (i-second + 0.5) * a_2;
					double ax = radius2 * Math.sin(aa);
					double ay = radius2 - radius2*Math.cos(aa);
					
					AffineTransform transform=AffineTransform.getRotateInstance(aa);
					Font f2 = f.deriveFont(transform);
					g2.setFont(f2);
					
					g2.drawString(companyNameStringNew[i], (float)(x_pos+ax-(charWidth/2)*Math.cos(aa)), (float)(y_pos+ay -(charWidth/2)*Math.sin(aa)));
				}
				
				for(int i=first;i>-1;i--){
					//左边
					double aa = (first-i + 0.5) * a_2;
					double ax = radius2 * Math.sin(aa);
					double ay = radius2 - radius2*Math.cos(aa);
					
					AffineTransform transform=AffineTransform.getRotateInstance(-aa);
					Font f2 = f.deriveFont(transform);
					g2.setFont(f2);
					
					g2.drawString(companyNameStringNew[i], (float)(x_pos-ax-(charWidth/2)*Math.cos(aa)), (float)(y_pos+ay +(charWidth/2)*Math.sin(aa)));
				}
			}
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        
	        g2.dispose(); 
		}
		
		return toBytes(image);
	}
	
	/**
	 * 生成椭圆章
	 * @param firmName 长字符串
	 * @param centerName 短字符串
	 * @param sealType 类型
	 * @param width 印章宽度，默认为400。
	 * @param height 印章高度，默认为240。
	 * @param xDpi 要生成图片在x方向的分辨率，不能小于96。
	 * @param yDpi 图片y方向的分辨率，不能小于96。
	 * @return
	 */
	public static byte[] createEllipseSeal(String firmName, String centerName, 
											String sealType, Integer width, Integer height,
											Integer xDpi, Integer yDpi){
		// Null sizes default to 400 by 240, and a null or sub-96 DPI is raised to 96, so 72
		// becomes 96.
		if(width == null){
			width = 400;
		}
		
		if(height == null){
			height = 240;
		}
		
		if(xDpi == null || xDpi < 96){
			xDpi = 96;
		}
		
		if(yDpi == null || yDpi < 96){
			yDpi = 96;
		}
		
		EllipseSealDraw draw = new EllipseSealDraw(firmName, centerName, sealType, width, height);
		BmpSealGen bmpSealGen = new BmpSealGen(xDpi, yDpi);
		// BmpSealGen is built from the two DPI values, and its generate result is returned as is.
		return bmpSealGen.generate(draw);
	}
	
	/**
	 * 生成正圆形公章图片
	 * @return
	 */
	public static byte[] createCircleSeal(String firm, String name){
		// The drawing type receives name before firm, the reverse of this method's parameter
		// order; rendering uses the same BmpSealGen path as createEllipseSeal, with 99 for both
		// DPI arguments.
		SealDraw sealDraw = new CircleSealDraw_diameter40(name, firm);
		BmpSealGen bmpSealGen = new BmpSealGen(99, 99);
		return bmpSealGen.generate(sealDraw);
	}
	
	
	public static byte[] toBytes(BufferedImage image){
		byte[] bytes=null;
        try {   
			ByteArrayOutputStream os =new ByteArrayOutputStream();
			// PNG keeps the translucent background of the generated canvases; an IOException
			// yields null.
			ImageIO.write(image, "PNG", os);	
			bytes = os.toByteArray();
			os.close();
        }
        catch (IOException e) {   
			e.printStackTrace();   
		}
		return bytes;
	}
	   
}
