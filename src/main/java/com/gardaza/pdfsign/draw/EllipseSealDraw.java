/*
 * Renders a red elliptical seal into an indexed-colour image of the requested size. It draws a
 * white background, an oval border, a centre text, a code line and a company name along the upper
 * arc. Fonts are loaded on each draw call from a TTF resource next to CircleSealDraw_diameter40,
 * with a system font for the code line. The company name is placed outward from the top in
 * mirrored pairs. To place each pair, the angle is stepped in small increments until the point on
 * the ellipse lies one character spacing from the last glyph.
 */
package com.gardaza.pdfsign.draw;

import com.esa2000.seal.draw.CircleSealDraw_diameter40;
import com.esa2000.seal.draw.SealDraw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EllipseSealDraw extends SealDraw{

	/**
	 * 印章中间的内容
	 */
	private String centerName;
	
	/**
	 * 公司名称
	 */
	private String companyName;

	/**
	 * 机构代码等...
	 */
	private String code;
	
	/**
	 * 生成印章的图片的宽度
	 */
	private int imgWidth;
	
	/**
	 * 生成印章的图片的高度
	 */
	private int imgHeight;
	
	/**
	 * Filled by draw on each call; if loading the TTF resource fails the error is printed and
	 * these fonts keep their earlier values, null on a first call.
	 */
	private Font centerNameFont = null;
	
	private Font codeFont = null;	
	
	private Font companyNameFont = null;
	
	public EllipseSealDraw(String companyName, String code, String centerName, int width, int height) {
		this.companyName = companyName;
		this.code = code;
		this.centerName = centerName;
		this.imgWidth = width;
		this.imgHeight = height;
	}
	
	public BufferedImage draw(){
		int center_x = imgWidth/2;
		int center_y = imgHeight/2;
		// Text size follows the height: a 240x120 image gives fontsize 20 and a code font of
		// (20-5)*4/5 = 12.
		int fontsize = imgHeight/6;
		int thick = 6;
		
		InputStream fi = null;
		try {
			fi = CircleSealDraw_diameter40.class.getResourceAsStream("cfst.ttf");  //加载ttf字体
			BufferedInputStream fb= new BufferedInputStream( fi);  
			Font nf = Font.createFont(Font.TRUETYPE_FONT, fb);  
			centerNameFont = nf.deriveFont(Font.BOLD, fontsize);
			codeFont = new Font("仿宋",Font.BOLD, (fontsize-5)*4/5);
			companyNameFont = nf.deriveFont(Font.BOLD, fontsize); 		
			} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(fi!=null){
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
       // TYPE_BYTE_INDEXED uses the default 256-entry palette, so the white and red fills map to
       // the nearest palette colours.
       BufferedImage image = new BufferedImage(imgWidth,imgHeight,BufferedImage.TYPE_BYTE_INDEXED);  
       Graphics2D g2d = image.createGraphics();  
       g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  
               RenderingHints.VALUE_ANTIALIAS_ON);  
       g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,  
               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);  
       g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,  
               RenderingHints.VALUE_STROKE_NORMALIZE);  
       g2d.setBackground(Color.WHITE);  
       g2d.clearRect(0, 0, imgWidth, imgHeight);  
       g2d.setBackground(new Color(205,0,0));
       g2d.setPaint(new Color(205,0,0)  ); 
       //画椭圆边框
       g2d.setStroke(new BasicStroke(thick,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_ROUND)); 
       // The 6-pixel stroke is centred on the path, so starting at 3 and shrinking by 6 puts the
       // stroke's outer edge on the image border.
       g2d.drawOval(3, 3, imgWidth -thick, imgHeight -thick);
       
       //印章中间的内容
       g2d.setFont(centerNameFont);
        if (centerName != null){
        	double[] orgNameWidthAndHeight = getTextWidthAndHeight(centerName,g2d);
        	// The text is centred horizontally, with its baseline a quarter of the height below
        	// the middle: a 120-high image and a 24-high text give (120+24)/2+30 = 102.
        	int orgNameX = (int)(imgWidth-orgNameWidthAndHeight[0]) / 2;
        	int orgNameY = (int)((imgHeight + orgNameWidthAndHeight[1])/2+imgHeight/4);
        	g2d.drawString(centerName , orgNameX, orgNameY);
        }
        
        //印章中间的内容2
        g2d.setFont(codeFont);
        if (code != null){
         	double[] orgNameWidthAndHeight = getTextWidthAndHeight(code,g2d);
        	int orgNameX = (int)(imgWidth-orgNameWidthAndHeight[0]) / 2;
        	// A baseline at (height + text height)/2 centres this line vertically around the
        	// middle.
        	int orgNameY = (int)(imgHeight + orgNameWidthAndHeight[1])/2;
        	g2d.drawString(code , orgNameX, orgNameY);
        }

        //沿椭圆循环打印公司名称
		double jie = 0.0; //度数
        
        String [] companyNameString = (" " + companyName).split("", 0); // [0] is a placeholder, the characters from [1] on (as split("") gave before Java 8)
        // companyName.length() needs a non-null name; unlike centerName and code, it is not
        // null-checked.
        int countOfMsg = companyName.length();
        
        // These are the semi-axes of the text path, inset fontsize+12 from the centre: 240x120
        // with fontsize 20 gives a = 88 and b = 28.
        double a= center_x-fontsize-12;
        double b= center_y-fontsize-12;
        
        // Approximate perimeter, e.g. 2π·28 + 4·60 ≈ 415.9.
        double L = 2*Math.PI*b+4*(a-b);
        // Spreads the characters over half the perimeter plus one font size: nine characters give
        // (207.96+20)/8 ≈ 28.5. With one character this is Infinity, but the loop then never runs.
        double interval = (L/2+fontsize)/(countOfMsg-1);

        // The start point is the top of the ellipse (y = -b once the origin moves to the centre),
        // shifted half a font size left to where the first glyph begins.
        double x_pos = 0-fontsize/2.0;
        double y_pos = b *Math.sin(Math.toRadians(jie-90));

        // All later coordinates are relative to the image centre.
        g2d.translate(center_x, center_y);
        if (countOfMsg % 2 == 1){//如果名称长度是奇数
            AffineTransform transform = AffineTransform.getRotateInstance(0);
            Font f2 = companyNameFont.deriveFont(transform);
            g2d.setFont(f2);
            // For an odd count the middle character, e.g. index 5 of 9, is drawn upright at the
            // top, and msgNum counts rightward from it.
            g2d.drawString(companyNameString[countOfMsg/2 +1],(float)x_pos,(float)y_pos);
            int msgNum = countOfMsg/2 +1;  
            // Each pass advances the angle by i thousandths of a degree, so the steps grow until a
            // match resets i. After 1000 steps without a point in the window the loop ends and any
            // characters left are not drawn.
            for (double i = 1 ; i <= 1000 && msgNum < countOfMsg ;i++){
                double rad2 = Math.toRadians(jie);
                double rad1 = Math.toRadians(jie-90);
                double x = a* Math.cos(rad1);
                double y =b* Math.sin(rad1);
                double distance = getDistance(x_pos,y_pos,x,y);
                // A point whose distance from the last glyph falls just under interval gets
                // character msgNum on the right, rotated by the current angle.
                if (distance>interval-1 && distance<interval){
                    msgNum++;
                    transform= AffineTransform.getRotateInstance(rad2);
                    f2 = companyNameFont.deriveFont(transform);
                    g2d.setFont(f2);
                    g2d.drawString(companyNameString[msgNum],(float)x,(float)y);

                    // This is the mirror point on the left, shifted one font size along the
                    // tangent so its glyph covers the mirror of the right glyph's span; at the top
                    // (rad1 = -90°) it is x1 = -x - fontsize. For nine characters, 6 pairs with 4
                    // and 9 pairs with 1.
                    double x1 = -(x - fontsize*Math.sin(rad1));
                    double y1 = y + fontsize*Math.cos(rad1);
                    transform= AffineTransform.getRotateInstance(Math.toRadians(-jie));
                    f2 = companyNameFont.deriveFont(transform);
                    g2d.setFont(f2);
                    g2d.drawString(companyNameString[countOfMsg-msgNum+1],(float)x1,(float)y1);

                    x_pos = x;
                    y_pos = y;
                    i=1;
                }
                jie = jie + i * 0.001;
            }
           
        }else {                                            //如果名称长度是偶数
            // For an even count no character sits at the top. The search starts 3 degrees left,
            // and the first pair uses half the interval and a rotation 3 degrees larger, so
            // characters count/2 and count/2+1 (e.g. 4 and 5 of 8) become the pair nearest the
            // top.
            int msgNum = countOfMsg/2;  
            jie = -3;
            for (double i = 1 ; i <= 1000 && msgNum < countOfMsg ;i++){
                double rad1 = Math.toRadians(jie-90);
                double x = a* Math.cos(rad1);
                double y =b* Math.sin(rad1);
                double distance = getDistance(x_pos,y_pos,x,y);
                double step = interval;
                double jie1 = jie;
                if(msgNum == countOfMsg/2){
                    step = interval /2.0;
                    jie1 = jie + 3;
                }

                // The even branch accepts a wider window, from step-1 to step+2.
                if (distance>(step - 1) && distance<(step + 2)){
                    msgNum++;
                    double rad2 = Math.toRadians(jie1);
                    AffineTransform transform= AffineTransform.getRotateInstance(rad2);
                    Font f2 = companyNameFont.deriveFont(transform);
                    g2d.setFont(f2);
                    g2d.drawString(companyNameString[msgNum],(float)x,(float)y);

                    double x1 = -(x - fontsize*Math.sin(rad1));
                    double y1 = y + fontsize*Math.cos(rad1);
                    transform= AffineTransform.getRotateInstance(Math.toRadians(-jie1));
                    f2 = companyNameFont.deriveFont(transform);
                    g2d.setFont(f2);
                    g2d.drawString(companyNameString[countOfMsg-msgNum+1],(float)x1,(float)y1);

                    x_pos = x;
                    y_pos = y;
                    i = 1;
                }
                jie = jie + i * 0.001;
            }
        }
        
       g2d.setColor(new Color(205,0,0)); 
       g2d.setStroke(new BasicStroke(1));  
       g2d.dispose();  
       return image;
	}
	
	/** 
	 * 返回字符串的宽度和高度，可根据字符串的宽度和高度进行定位
	 * @param text 字符串 
	 * @return double[x,y]
	 */
	private static double[] getTextWidthAndHeight(String text,  
	        Graphics2D graphics2D) {  
	    // Measures with the graphics' current font, so callers set the font first; the height is
	    // the font's logical line height from getStringBounds, not the ink height.
	    Font font = graphics2D.getFont();  
	    Rectangle2D rectangle2D = font.getStringBounds(text,  
	            graphics2D.getFontRenderContext());  
	    double width = rectangle2D.getWidth();  
	    double height = rectangle2D.getHeight();  
	    return new double[] { width, height };  
	}
	/**
	 * 计算给定两点间的距离
	 */
	public static double getDistance(double x1,double y1,double x2,double y2){
        // Plain Euclidean distance between the two points.
        double  d  =   (x2-x1)*(x2-x1) + (y2-y1)*(y2-y1);
        return   Math.abs(Math.sqrt(d));
    }
}
