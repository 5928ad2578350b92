import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

// the MIDlet: starts the main canvas, holds the image table, draws bitmaps and plays sounds
public class GMIDlet extends MIDlet {
    // set by MainCanvas.paint before anything is drawn
    public static Graphics graphics;
    public static DirectGraphics directGraphics;

    public static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

    // image table: each entry is {width, height, pixels...} in ARGB 4444
    public static short[][] images;

    // settings flags: 1 = sound, 8 = vibration
    public int volume = 9;

    private MainCanvas canvas;

    // set once loading is done, so startApp may show the canvas again
    private boolean started;

    // sound table: standard MIDI files, empty for no sound
    private byte[][] sounds;

    private javax.microedition.media.Player sound;

    protected void startApp() {
        if ( canvas == null ) {
            canvas = new MainCanvas(this);
            new Thread(canvas).start();
        } else if ( started ) {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        stopSound();
    }

    protected void destroyApp( boolean unconditional ) {
        stopSound();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void startGame() {
        started = true;
    }

    public boolean isEnabled( int flag ) {
        return (volume & flag) != 0;
    }

    public void setEnabled( int flag, boolean on ) {
        if ( on ) {
            volume |= flag;
        } else {
            volume &= ~flag;
        }
    }

    // reads the sound table: byte count, then each entry as short length and that many bytes
    public void loadSounds( DataInputStream in ) throws IOException {
        sounds = new byte[in.readByte()][];
        for ( int i=0; i < sounds.length; i++ ) {
            sounds[i] = new byte[in.readShort()];
            in.readFully( sounds[i] );
        }
    }

    // sound numbers: 0 title, 1 won, 2 lost, 3 goal, 5 period over, 6 match over, 7 face-off
    public void playSound( int n ) {
        if ( isEnabled(1) && sounds != null && n >= 0 && n < sounds.length && sounds[n].length > 0 ) {
            stopSound();
            try {
                sound = Manager.createPlayer( new ByteArrayInputStream(sounds[n]), "audio/midi" );
                sound.realize();
                sound.prefetch();
                sound.start();
            } catch ( Exception ex ) {}   // no audio device (e.g. headless)
        }
        if ( isEnabled(8) ) {
            try {
                Display.getDisplay(this).vibrate(200);
            } catch ( Exception ex ) {}
        }
    }

    private void stopSound() {
        if ( sound != null ) {
            try {
                sound.stop();
            } catch ( Exception ex ) {}
            sound.close();
            sound = null;
        }
    }

    public static void setImageCount( int n ) {
        images = new short[n][];
    }

    // reads short width, short height, then width*height ARGB 4444 pixels row by row;
    // index >= 0 also stores the bitmap in images[index]
    public static short[] readBitmap( DataInputStream in, int index ) throws IOException {
        int width = in.readShort();
        int height = in.readShort();
        short[] bitmap = new short[2 + width*height];
        bitmap[0] = (short)width;
        bitmap[1] = (short)height;
        for ( int i=2; i < bitmap.length; i++ ) {
            bitmap[i] = in.readShort();
        }
        if ( index >= 0 ) {
            images[index] = bitmap;
        }
        return bitmap;
    }

    public static String[] readStrings( DataInputStream in ) throws IOException {
        String[] result = new String[in.readShort()];
        for ( int i=0; i < result.length; i++ ) {
            result[i] = in.readUTF();
        }
        return result;
    }

    public static int imageWidth( int i ) {
        return images[i] == null ? 0 : images[i][0];
    }

    public static int imageHeight( int i ) {
        return images[i] == null ? 0 : images[i][1];
    }

    public static void drawImage( int index, int x, int y, int anchor ) {
        drawBitmap( images[index], x, y, anchor );
    }

    // anchor: MIDP anchor bits (0 = TOP|LEFT), plus the Nokia flips 0x2000 / 0x4000
    public static void drawBitmap( short[] bitmap, int x, int y, int anchor ) {
        if ( bitmap == null ) {
            return;
        }
        int width = bitmap[0];
        int height = bitmap[1];
        if ( (anchor & Graphics.HCENTER) != 0 ) {
            x -= width >> 1;
        } else if ( (anchor & Graphics.RIGHT) != 0 ) {
            x -= width;
        }
        if ( (anchor & Graphics.VCENTER) != 0 ) {
            y -= height >> 1;
        } else if ( (anchor & Graphics.BOTTOM) != 0 ) {
            y -= height;
        }
        directGraphics.drawPixels( bitmap, true, 2, width, x, y, width, height,
                anchor & (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL),
                DirectGraphics.TYPE_USHORT_4444_ARGB );
    }

    // draws cell (column, row) of image index split into columns x rows, top-left at x, y
    public static void drawFrame( int index, int x, int y, int columns, int rows, int column, int row ) {
        drawCell( images[index], x, y, columns, rows, column, row );
    }

    // draws cell (column, row) of a bitmap split into columns x rows, top-left at x, y
    public static void drawCell( short[] bitmap, int x, int y, int columns, int rows, int column, int row ) {
        if ( bitmap == null ) {
            return;
        }
        int width = bitmap[0];
        int cellWidth = width / columns;
        int cellHeight = bitmap[1] / rows;
        directGraphics.drawPixels( bitmap, true, 2 + row*cellHeight*width + column*cellWidth, width,
                x, y, cellWidth, cellHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
    }

    // Image index holds 11 glyphs side by side: 0-9, then a blank. The last of the 'digits' glyphs
    // ends at rightX and each glyph is followed by 'gap' px. Without zeroPad, leading zeros are
    // skipped, but 0 still shows one 0.
    public static void drawNumber( int index, int value, int digits, int rightX, int y, int gap, boolean zeroPad ) {
        short[] bitmap = images[index];
        if ( bitmap == null ) {
            return;
        }
        int width = bitmap[0];
        int glyphWidth = width / 11;
        value = Math.abs( value );
        int x = rightX - glyphWidth;
        for ( int i=0; i < digits; i++ ) {
            if ( i == 0 || value > 0 || zeroPad ) {
                directGraphics.drawPixels( bitmap, true, 2 + (value % 10)*glyphWidth, width,
                        x, y, glyphWidth, bitmap[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
            }
            value /= 10;
            x -= glyphWidth + gap;
        }
    }
}
