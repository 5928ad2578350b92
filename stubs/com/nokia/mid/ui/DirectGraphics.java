// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

// pixel drawing on a Graphics, as DirectUtils.getDirectGraphics returns it
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int TYPE_USHORT_4444_ARGB = 4444;

    // draws width x height pixels read from pixels[offset], scanlength apart per row, at x, y;
    // manipulation may hold FLIP_HORIZONTAL and FLIP_VERTICAL; format is TYPE_USHORT_4444_ARGB
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);
}
