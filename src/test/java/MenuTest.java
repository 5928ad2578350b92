/*
 * Drives the emulated game's menus by key presses and checks what each panel shows, using Phone to
 * press keys and read the shown labels. The methods run in name order and share one started game,
 * so state carries forward: the options switched off in c are saved to the record store, and the
 * teams and duration picked in d are what e expects a fresh MainCanvas to read back. Each test
 * starts from the main menu through the @Before method.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The same canvas each time, since Phone.start starts the game only once per JVM.
     */
    MainCanvas canvas;

    @Before
    public void startAtTheMainMenu() throws Exception {
        canvas = Phone.start();
        Phone.home();
    }

    @Test
    public void a_upAndDownMoveTheSelectionAndWrap() throws Exception {
        // From Start, one DOWN reaches Options, two reach Help and three reach About.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("Ice hockey for Nokia phones.|Version 1.0|", Phone.shown());
        Phone.home();
        // up from Start wraps to Quit, then About
        Phone.press(Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals("Ice hockey for Nokia phones.|Version 1.0|", Phone.shown());
        // The About text is still shown after DOWN and SOFT_RIGHT.
        Phone.press(Phone.DOWN, Phone.SOFT_RIGHT);
        assertTrue(Phone.shown().startsWith("Ice hockey"));
    }

    @Test
    public void b_helpAndAboutGoBackToTheMenuTheyCameFrom() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue(Phone.shown().startsWith("Three periods of ice hockey"));
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        assertSame(canvas.mainMenu, InfoPanel.current);
        canvas.setCurrentScreen(canvas.gameMenu);
        // Laid out after it is shown, the reverse of Phone.home's order.
        canvas.gameMenu.layout();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SOFT_LEFT);
        assertSame(canvas.gameMenu, InfoPanel.current);
    }

    @Test
    public void c_optionsToggleAndSaveTheSettings() throws Exception {
        GMIDlet midlet = canvas.midlet;
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("Sound|On|Vibration|On|", Phone.shown());
        // RIGHT switches Sound off, which clears flag 1 while flag 8 (Vibration) stays set.
        Phone.press(Phone.RIGHT);
        assertFalse(midlet.isEnabled(1));
        assertTrue(midlet.isEnabled(8));
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertFalse(midlet.isEnabled(8));
        Phone.press(Phone.SOFT_LEFT);
        assertSame(canvas.mainMenu, InfoPanel.current);
        // Opened with createIfNecessary false, so this throws unless leaving the options wrote the
        // store.
        RecordStore store = RecordStore.openRecordStore("s_", false);
        // Both switches are off, so the first saved byte is 0.
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void d_teamChoiceNeverMatchesTheTwoTeams() throws Exception {
        Phone.press(Phone.SELECT);
        // Your team is the first item and the opponent the second; here selectedSpeed holds your
        // team and selectedLevel the opponent.
        assertEquals("  Canada|  Austria|3x 1 min|Play|", Phone.shown());
        // your team takes the opponent's: the opponent steps back
        Phone.press(Phone.RIGHT);
        // Your team moves from 0 to 1, which matches the opponent, so the opponent steps back to
        // 0.
        assertEquals(1, canvas.selectedSpeed);
        assertEquals(0, canvas.selectedLevel);
        Phone.press(Phone.LEFT);
        assertEquals(0, canvas.selectedSpeed);
        // Your team returns to 0, again matching the opponent, which steps back from 0 and wraps
        // to 16.
        assertEquals(16, canvas.selectedLevel);
        // the opponent takes your team: it steps on
        Phone.press(Phone.DOWN, Phone.RIGHT);
        // The opponent moves from 16 and wraps to 0, your team's index, so it steps on to 1.
        assertEquals(1, canvas.selectedLevel);
        Phone.press(Phone.DOWN, Phone.RIGHT);
        // One step right on the third item gives a duration of 120.
        assertEquals(120, canvas.getDuration());
        Phone.press(Phone.SOFT_LEFT);
        assertSame(canvas.mainMenu, InfoPanel.current);
    }

    @Test
    public void e_theNextStartReadsTheSettingsBack() throws Exception {
        GMIDlet midlet = canvas.midlet;
        canvas.saveSettings();
        // Only changed in memory, so the check below shows the new canvas reloading the saved
        // value.
        midlet.setEnabled(1, true);
        MainCanvas next = new MainCanvas(midlet);
        next.run();
        assertFalse(midlet.isEnabled(1));
        assertEquals(canvas.selectedLevel, next.selectedLevel);
        assertEquals(canvas.getDuration(), next.getDuration());
    }
}
