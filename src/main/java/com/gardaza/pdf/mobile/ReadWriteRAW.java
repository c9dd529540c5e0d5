/*
 * AWT window that loads a GIF, JPEG, PNG or headerless 8-bit gray RAW/DAT image, shows it, and
 * saves the current image as raw gray bytes. The menu items all go to actionPerformed. Open picks
 * readRAW or openImage by the path's last three letters, stores the result in image and sets flag
 * so paint draws it. Save grabs image into pixels at the fixed width and height and passes them to
 * writeRAW. The fields width, height, image and flag are the state these steps share.
 */
package com.gardaza.pdf.mobile;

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

public class ReadWriteRAW extends Frame implements ActionListener {

    private MenuItem openItem, saveItem, exitItem;

    /**
     * Raw files have no header, so this fixed size is the only place dimensions come from, both
     * when reading and when saving.
     */
    int width = 256, height = 256;
    int[] pixels;
    Image image;
    /**
     * Stays false until the first open, so paint draws nothing before an image is chosen.
     */
    boolean flag = false;

    public ReadWriteRAW() {
        super();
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
        fileMenu.add(exitItem = new MenuItem("退出"));
        exitItem.addActionListener(this);
        MenuBar menuBar = new MenuBar();
        menuBar.add(fileMenu);
        setMenuBar(menuBar);
        // The extra 10 by 64 pixels leave room around the 256 by 256 image, which paint draws at
        // offset 5, 50 below the menu bar.
        setSize(256 + 10, 256 + 64);
        setVisible(true);
    }

    public void paint(Graphics g) {
        if (flag)
            g.drawImage(image, 5, 50, this);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == openItem) {
            new MediaTracker(this);
            JFileChooser chooser = new JFileChooser();
            int r = chooseFile(chooser, ".");
            if (r == JFileChooser.APPROVE_OPTION) {
                String name = chooser.getSelectedFile().getAbsolutePath();
                int len = name.length();
                // The last three characters pick the loader, ignoring case: "C:\img\a.RAW" gives
                // "RAW" and goes to readRAW; anything else goes through the toolkit.
                String str = name.substring(len - 3, len);
                if (str.equalsIgnoreCase("raw")
                        || str.equalsIgnoreCase("dat"))
                    readRAW(name, width, height);
                else
                    image = openImage(name);
                // Set even if loading failed, so paint then draws whatever image holds.
                flag = true;
                repaint();
            }
        } else if (e.getSource() == saveItem && image != null) {
            // Saving before any image is loaded does nothing. Images other than 256 by 256 are
            // cropped or padded to that size.
            pixels = new int[width * height];
            try {
                PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height,
                        pixels, 0, width);
                // Blocks until the pixels are delivered. If interrupted, unfilled entries stay 0
                // and are saved as 0.
                pg.grabPixels();
            } catch (InterruptedException e3) {
                e3.printStackTrace();
            }
            // The path is relative to the working directory, and an existing file is overwritten
            // from its start.
            if (writeRAW("../image/test.raw", pixels, width, height))
                JOptionPane.showMessageDialog(null,
                        "在目录image，保存图像test.raw成功!", "Alert",
                        JOptionPane.INFORMATION_MESSAGE);
        } else if (e.getSource() == exitItem) {
            System.exit(0);
        }
    }

    // read a raw file
    public void readRAW(String name, int iw, int ih) {
        // This local array shadows the pixels field, so reading a raw file leaves the field
        // unchanged until the next save.
        int[] pixels = new int[iw * ih];
        try {
            FileInputStream fin = new FileInputStream(name);
            DataInputStream in = new DataInputStream(fin);
            for (int i = 0; i < iw * ih; i++) {
                int c = (int) in.readByte();
                // readByte is signed, so bytes 0x80 to 0xFF arrive as -128 to -1. Adding 256 maps
                // them back to 128 to 255; for example, -128 becomes 128.
                if (c < 0)
                    c += 256;
                // Copies the gray level into red, green and blue with full alpha: c = 128 gives
                // 0xFF808080.
                pixels[i] = 0xFF000000 | (c << 16) | (c << 8) | c;
            }
        } catch (IOException e1) {
            System.out.println("Exception!");
        }
        // The scanline length is iw, so pixels are laid out row by row from the top left.
        ImageProducer ip = new MemoryImageSource(iw, ih, pixels, 0, iw);
        image = createImage(ip);
    }

    // write a raw file
    public boolean writeRAW(String name, int[] pix, int iw, int ih) {
        try {
            RandomAccessFile rf = new RandomAccessFile(name, "rw");
            for (int i = 0; i < iw * ih; i++) {
                // Only the low byte, the blue channel, is kept. For a gray pixel such as
                // 0xFF808080 this is 0x80, the same level readRAW read.
                rf.writeByte((byte) (pix[i] & 0xFF));
            }
            rf.close();
            return true;
        } catch (FileNotFoundException e1) {
            System.err.println(e1);
        } catch (IOException e2) {
            System.err.println(e2);
        }
        return false;
    }

    /**
     * Returns the dialog's result code. The filter also accepts directories, so the user can still
     * move between folders.
     */
    public int chooseFile(JFileChooser jfc, String str) {
        jfc.setCurrentDirectory(new File(str));
        jfc.setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                String name = f.getName().toLowerCase();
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

    /*
     * 打开图象
     */
    public Image openImage(String is) {
        // Waits until the image has fully loaded, so paint has complete data to draw. An
        // interruption is ignored, and a partly loaded image is returned.
        MediaTracker tracker = new MediaTracker(this);
        Image im = Toolkit.getDefaultToolkit().getImage(is);
        tracker.addImage(im, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
        }
        return im;
    }

    public static void main(String[] args) {
        new ReadWriteRAW();
    }
}
