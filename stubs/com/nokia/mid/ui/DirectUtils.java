// Stand-in for the Nokia UI API's DirectUtils, which no registry serves, written from this game's
// calls: its DirectGraphics draws through the MIDP 2.0 Graphics that it is given.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // format is ignored here and pixels are always decoded as 4444 ARGB, while Nokia's
            // DirectGraphics reads them in the format that argument names.
            public void drawPixels(short[] pixels, boolean transparency, int offset,
                    int scanlength, int x, int y, int width, int height, int manipulation,
                    int format) {
                int rotation = (manipulation & 0x1FFF) % 360;
                boolean quarter = rotation == 90 || rotation == 270;
                int outWidth = quarter ? height : width;
                int outHeight = quarter ? width : height;
                int[] rgb = new int[outWidth * outHeight];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        int alpha = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                        int argb = alpha << 24 | (p >> 8 & 0xF) * 0x110000
                                | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                        int sx = (manipulation & 0x2000) != 0 ? width - 1 - col : col;
                        int sy = (manipulation & 0x4000) != 0 ? height - 1 - row : row;
                        int dx = sx;
                        int dy = sy;
                        if (rotation == 90) {
                            dx = sy;
                            dy = width - 1 - sx;
                        } else if (rotation == 180) {
                            dx = width - 1 - sx;
                            dy = height - 1 - sy;
                        } else if (rotation == 270) {
                            dx = height - 1 - sy;
                            dy = sx;
                        }
                        rgb[dy * outWidth + dx] = argb;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, outWidth, outHeight, true), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3,
                    int argbColor) {
                int saved = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(saved);
            }
        };
    }
}
