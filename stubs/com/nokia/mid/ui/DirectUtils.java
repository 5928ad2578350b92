// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // returns a DirectGraphics that draws on g through an RGB image (so g's translation, clip and
    // alpha apply)
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0) {
                    return;
                }
                boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    int src = offset + (flipY ? height - 1 - row : row) * scanlength;
                    for (int col = 0; col < width; col++) {
                        int p = pixels[src + (flipX ? width - 1 - col : col)];
                        // each 4-bit channel n becomes n * 17 (0xF -> 0xFF)
                        rgb[row * width + col] = ((p >> 12) & 0xF) * 0x11000000
                                | ((p >> 8) & 0xF) * 0x110000
                                | ((p >> 4) & 0xF) * 0x1100
                                | (p & 0xF) * 0x11;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
