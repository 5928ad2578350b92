/*
 * Checks what starting the game leaves in place, how flipped bitmaps are drawn, and that Quit ends
 * the midlet. The tests run in name order, so z_ comes last: it ends the game that Phone.start
 * starts once and caches.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DirectUtils;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_startShowsTheMainMenuOverTheWholeScreen() throws Exception {
        MainCanvas canvas = Phone.start();
        assertSame(canvas, Display.getDisplay(canvas.midlet).getCurrent());
        // The full-screen canvas covers the whole emulated screen.
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        // The progress bar holds 100 once loading has finished.
        assertEquals(100, ((byte[]) canvas.progressBar.data)[0]);
        assertEquals(17, canvas.messages.length);
        assertEquals("Start", MainCanvas.strings[4]);
        // images 0-35 are loaded; the one after the splash is dropped
        assertNotNull(GMIDlet.images[35]);
        assertNull(GMIDlet.images[1]);
        // The top offset is image 0's height plus two pixels.
        assertEquals(canvas.topOffset, GMIDlet.imageHeight(0) + 2);
    }

    @Test
    public void b_aFlippedBitmapIsDrawnMirrored() throws Exception {
        Image image = Image.createImage(4, 1);
        Graphics g = image.getGraphics();
        // Points GMIDlet's static drawing state at the 4x1 image, so drawBitmap draws into it and
        // not onto the screen.
        GMIDlet.graphics = g;
        GMIDlet.directGraphics = DirectUtils.getDirectGraphics(g);
        short[] bitmap = {2, 1, (short) 0xFF00, (short) 0xF00F};
        GMIDlet.drawBitmap(bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
        // 0x2000 is FLIP_HORIZONTAL, so this copy lands at x 2 and 3 mirrored.
        GMIDlet.drawBitmap(bitmap, 2, 0, Graphics.TOP | Graphics.LEFT | 0x2000);
        int[] rgb = new int[4];
        image.getRGB(rgb, 0, 4, 0, 0, 4, 1);
        // The alpha byte is masked off; the unflipped copy gives red then blue, the flipped copy
        // blue then red.
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[1] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[2] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[3] & 0xFFFFFF);
    }

    @Test
    public void z_quitEndsTheMidlet() throws Exception {
        MainCanvas canvas = Phone.start();
        // up from Start wraps to Quit
        Phone.press(Phone.UP, Phone.SELECT);
        // Quit succeeds once the emulator's current midlet is no longer the game, within five
        // seconds.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != canvas.midlet, 5000);
    }
}
