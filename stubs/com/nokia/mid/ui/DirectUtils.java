// Stand-in for the phone's Nokia UI API (not served for MicroEmulator): only what this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** Decodes a PNG into an image whose pixels, alpha included, can be read back through its Graphics. */
    public static Image createImage(byte[] data, int offset, int length) {
        final Image decoded = Image.createImage(data, offset, length);
        return new Image() {
            public int getWidth() {
                return decoded.getWidth();
            }

            public int getHeight() {
                return decoded.getHeight();
            }

            public Graphics getGraphics() {
                return new ImageGraphics(decoded);
            }
        };
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** The Graphics of an image made by createImage: it only lets the image's pixels be read. */
    static class ImageGraphics extends Graphics {
        final Image image;

        ImageGraphics(Image image) {
            this.image = image;
        }
    }
}
