/*
 * An AWT window whose File menu opens an image, shows it and saves it as one grey byte per pixel.
 * GIF, JPEG and PNG files load through Toolkit. Files ending in raw or dat are read as a fixed 256
 * by 256 grid of grey bytes. Opening sets the shared image field and the flag, then repaint lets
 * paint draw it. Saving grabs the same fixed area of pixels from the current image and writes the
 * low byte of each pixel to ../image/test.raw.
 */
package com.gardaza.pdf.test;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

 /**
  * Image reading display RAW file, Save RAW images. 
  */

public class ReadWriteRAW extends Frame
                           implements ActionListener {
	/**
	 * The frame registers itself as the listener for all three menu items, so actionPerformed
	 * tells them apart by event source.
	 */
	public ReadWriteRAW() {
		setTitle("图像载入与存储 保存为RAW文件");
		setBackground(Color.lightGray);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		Menu fileMenu = new Menu("文件");

		openItem = new MenuItem("打开");
		openItem.addActionListener(this);
		fileMenu.add(openItem);

		saveItem = new MenuItem("保存");
		saveItem.addActionListener(this);
		fileMenu.add(saveItem);

		exitItem = new MenuItem("退出");
		exitItem.addActionListener(this);
		fileMenu.add(exitItem);

		MenuBar menuBar = new MenuBar();
		menuBar.add(fileMenu);
		setMenuBar(menuBar);
		setSize(266, 320);
		setVisible(true);
	}

	/**
	 * flag stays false until the first approved file choice, so nothing is drawn before then.
	 */
	public void paint(Graphics g) {
		if (flag)
			g.drawImage(image, 5, 50, this);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == openItem) {
			MediaTracker mediaTracker = new MediaTracker(this);
			JFileChooser chooser = new JFileChooser();
			int r = chooseFile(chooser, ".");

			if (r == JFileChooser.APPROVE_OPTION) {
				String name = chooser.getSelectedFile().getAbsolutePath();
				int len = name.length();
				// The extension is the last three characters of the path, so "a.raw" gives "raw"
				// while "b.jpeg" gives "peg" and goes to openImage.
				String str = name.substring(len - 3, len);
				// A raw or dat file carries no size, so the fixed width and height decide how many
				// bytes are read.
				if (str.equalsIgnoreCase("raw") || str.equalsIgnoreCase("dat"))
					readRAW(name, width, height);
				else
					image = openImage(name);

				flag = true;
				repaint();
			}
		} else if (e.getSource() == saveItem && image != null) {
			// Saving grabs width by height pixels from the current image; with no image opened,
			// Save does nothing.
			pixels = new int[width * height];
			try {
				// The scan stride is width, so pixel (x, y) lands at pixels[y * width + x].
				PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
			    pg.grabPixels();
			} catch (InterruptedException ex1) {
				ex1.printStackTrace();
			}
			// The relative path resolves against the working directory, and the dialog appears
			// only when writeRAW returns true.
			if (writeRAW("../image/test.raw", pixels, width, height))
				JOptionPane.showMessageDialog(null, "在目录image，保存图像test.raw成功!", "Alert",
						JOptionPane.INFORMATION_MESSAGE);
		} else if (e.getSource() == exitItem) {
			System.exit(0);
		}
	}

	public void readRAW(String name, int iw, int ih) {
		int pixels[] = new int[iw * ih];
		try {
			FileInputStream fin = new FileInputStream(name);
			DataInputStream in = new DataInputStream(fin);
			for (int i = 0; i < iw * ih; i++) {
				int c = in.readByte();
				// readByte is signed, so a stored byte 0xC8 arrives as -56 and becomes 200.
				if (c < 0)
					c += 256;
				// The grey value is copied into red, green and blue with full alpha: c = 200 gives
				// 0xFFC8C8C8.
				pixels[i] = (0xff << 24) | (c << 16) | (c << 8) | c;
			}
		} catch (IOException ex) {
			System.out.println("Exception!");
		}
		ImageProducer ip = new MemoryImageSource(iw, ih, pixels, 0, iw);
		image = createImage(ip);
	}

	/**
	 * Only the low byte, the blue channel, is written: 0xFFC8C8C8 & 0xFF gives 200, so grey images
	 * read by readRAW save back unchanged.
	 */
	public boolean writeRAW(String name, int pix[], int iw, int ih) {
		try {
			// Mode "rw" writes from offset 0 and does not shorten a longer existing file.
			RandomAccessFile rf = new RandomAccessFile(name, "rw");
			for (int i = 0; i < iw * ih; i++) { // lowest 8 bits
				rf.writeByte((byte) (pix[i] & 0xFF));
			}
			rf.close();
			return true;
		} catch (FileNotFoundException ex) {
			System.err.println(ex);
		} catch (IOException ioe) {
			System.err.println(ioe);
		}
		return false;
	}

	public int chooseFile(JFileChooser jfc, String str) {
		jfc.setCurrentDirectory(new File(str));
		//--- Filter ----------------
		jfc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				String name = f.getName().toLowerCase();
				// Directories pass the filter so the user can still move through folders.
				if (name.endsWith(".gif") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg") || name.endsWith(".png")
						|| name.endsWith(".raw") || name.endsWith(".dat")
						|| f.isDirectory())
					return true;
				else
					return false;
			}

			public String getDescription() {
				return "Image files(*.gif, *.jpg, *.jpeg, *.png, *.raw, *.dat)";
			}
		});
		return jfc.showOpenDialog(this);
	}

	public Image openImage(String is) {
		MediaTracker mediaTracker = new MediaTracker(this);
		// Toolkit loads the image asynchronously, and waitForID blocks until it is done so paint
		// and PixelGrabber see the pixels; if interrupted, the image may still be incomplete.
		Image im = Toolkit.getDefaultToolkit().getImage(is);
		mediaTracker.addImage(im, 0);
		try {
			mediaTracker.waitForID(0);
		} catch (InterruptedException e) {
		} ;
		return im;
	}

	public static void main(String[] args) {
		new  ReadWriteRAW();
	}

	int[] pixels;
	Image image;
	private MenuItem openItem, saveItem, exitItem;
	/**
	 * The fixed 256 by 256 size is shared by the raw read path and the save path.
	 */
	int width = 256;
	int height = 256; 
	boolean flag = false;
}
