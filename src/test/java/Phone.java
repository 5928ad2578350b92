import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game as the phone does (MicroEmulator without a window, once per test JVM), presses
// its keys and waits for what they do.
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    public static MainCanvas canvas;

    public static MainCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
            waitFor(() -> InfoPanel.canvas != null && InfoPanel.current != null
                    && InfoPanel.current == InfoPanel.canvas.mainMenu, 30000);
            canvas = InfoPanel.canvas;
        }
        return canvas;
    }

    // presses keys as the phone's keypad does, one after another
    public static void press(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            Thread.sleep(150);
        }
    }

    public static void waitFor(Callable<Boolean> check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    // back to the main menu with Start selected
    public static void home() throws Exception {
        canvas.mainMenu.layout();
        canvas.setCurrentScreen(canvas.mainMenu);
    }

    // the texts of the shown panel's items
    public static String shown() throws Exception {
        Field field = InfoPanel.class.getDeclaredField("items");
        field.setAccessible(true);
        StringBuffer text = new StringBuffer();
        for (Object item : (Vector) field.get(InfoPanel.current)) {
            Label label = (Label) item;
            Object data = label.data;
            if (data instanceof String[] || data instanceof Label[]) {
                // a choice shows its selected entry
                data = ((Object[]) data)[label.getSelected()];
            }
            if (data instanceof Label) {
                data = ((Label) data).data;
            }
            text.append(data instanceof Object[] ? ((Object[]) data)[0] : data).append('|');
        }
        return text.toString();
    }

    public static Object get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
