// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, written from this
// game's calls. DirectUtils.getDirectGraphics gives the implementation that draws on a Graphics.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /**
     * Draws 4444 ARGB pixels read from offset, scanlength apart per row. manipulation holds the
     * flips (0x2000 horizontal, 0x4000 vertical), applied first, and a counter-clockwise rotation
     * of 0, 90, 180 or 270 degrees in its low bits.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
