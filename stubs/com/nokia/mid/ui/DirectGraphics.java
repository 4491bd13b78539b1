// Stand-in for the phone's Nokia UI API (not served for MicroEmulator): only what this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Reads and draws 16-bit ARGB 4444 pixels on a MIDP 2.0 Graphics. */
public class DirectGraphics {
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Reads the pixels of an image made by DirectUtils.createImage, through its Graphics. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        Image image = ((DirectUtils.ImageGraphics) graphics).image;
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((p >>> 28) << 12) | (((p >> 20) & 0xF) << 8)
                        | (((p >> 12) & 0xF) << 4) | ((p >> 4) & 0xF));
            }
    }

    /** Draws ARGB 4444 pixels at (x, y), mirrored as manipulation asks. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) * 0x11 : 0xFF;
                int toCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int toRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                argb[toRow * width + toCol] = (a << 24) | (((p >> 8) & 0xF) * 0x11 << 16)
                        | (((p >> 4) & 0xF) * 0x11 << 8) | ((p & 0xF) * 0x11);
            }
        // drawImage clips to the clip and the screen, which MicroEmulator's drawRGB does not.
        graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
