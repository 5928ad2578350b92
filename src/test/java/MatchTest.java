/*
 * Plays whole matches on an emulated phone through key presses and checks the game state they lead
 * to. The tests run in name order and share one phone started in the first, so each picks up the
 * screen the previous one left: the running match, the main menu after End game, or a fresh match
 * after a restart. playing, frames, pause and hold wait on the game loop's state and frame
 * counter, with time limits, and set up positions between frames.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * Counts vibrate calls seen by the device proxy from e_; nothing resets it.
     */
    static int vibrations;

    static GameLoop playing() throws Exception {
        // A match is in play once a game exists, its state is 1 and no menu panel covers it.
        Phone.waitFor(() -> Player.game != null && Player.game.state == 1 && InfoPanel.current == null, 15000);
        return Player.game;
    }

    static void frames(int count) throws Exception {
        // Counted from the frame number at the call, so it waits for count more frames whatever
        // ran before.
        int end = GameLoop.frameCount + count;
        Phone.waitFor(() -> GameLoop.frameCount >= end, 10000);
    }

    // pauses the match between two frames: a frame that began before the pause has ended
    static void pause(GameLoop game) throws Exception {
        game.pause();
        frames(1);
    }

    // pauses the match and gives the unit in control the puck at x, y; while it holds the puck it
    // keeps control, and the grab cooldown lets no other unit take it
    static Player hold(GameLoop game, int x, int y) throws Exception {
        pause(game);
        Player unit = game.activePlayer;
        unit.setPosition(x, y);
        unit.setHeading(0, 0);
        game.puck.holder = unit;
        game.receiver = null;
        game.grabCooldown = 1000;
        return unit;
    }

    @Test
    public void a_confirmingShowsTheHelpOnceThenStartsTheMatch() throws Exception {
        MainCanvas canvas = Phone.start();
        // These keys reach the help page, whose only line is strings[22]; g_ presses them again
        // and gets no help, since it shows once.
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(MainCanvas.strings[22] + "|", Phone.shown());
        Phone.press(Phone.SELECT);
        GameLoop game = playing();
        assertEquals(0, game.playerType);
        assertEquals(1, game.opponentType);
        // Restart from the pause menu starts the next match at once
        Phone.press(Phone.SOFT_LEFT);
        assertSame(canvas.gameMenu, InfoPanel.current);
        // SELECT picks the first pause-menu item, Restart, which replaces the GameLoop.
        Phone.press(Phone.SELECT);
        assertNotSame(game, playing());
    }

    @Test
    public void b_yourUnitSkatesStopsAndShoots() throws Exception {
        GameLoop game = playing();
        Player unit = hold(game, 96, 250);
        game.resume();
        // keys alone steer the unit once the camera shows it (or control switches) and a speed
        // burst from its own AI has run out (or Player.update restarts it then)
        frames(2);
        Phone.waitFor(() -> unit.onScreen && unit.cooldown <= 0, 10000);
        int x = unit.posX;
        Phone.press(Phone.RIGHT);
        frames(3);
        assertEquals(64, unit.angle);
        assertTrue(unit.posX > x);
        // '5' stops the unit within two frames; '0' shoots, which clears the holder and records
        // lastShooter.
        Phone.press('5');
        frames(2);
        assertEquals(0, unit.currentSpeed);
        Phone.press('0');
        frames(1);
        assertSame(unit, game.lastShooter);
        assertNotSame(unit, game.puck.holder);
    }

    @Test
    public void c_theOtherUnitsSkateOnTheirOwn() throws Exception {
        GameLoop game = playing();
        int[] x = new int[12];
        for (int i = 0; i < 12; i++) {
            // posX + posY serves as a cheap per-unit fingerprint of position.
            x[i] = game.players[i].posX + game.players[i].posY;
        }
        frames(10);
        int moved = 0;
        for (int i = 0; i < 12; i++) {
            if (game.players[i] != game.activePlayer && x[i] != game.players[i].posX + game.players[i].posY) {
                moved++;
            }
        }
        // At least four units besides the one in control must move within ten frames.
        assertTrue(moved > 3);
        // the top goalie with the puck puts it 20 px ahead along its facing (down), then passes
        pause(game);
        Player goalie = game.players[0];
        // Player.update skips the AI of the receiver, so it is cleared for the goalie to act.
        game.receiver = null;
        game.puck.holder = goalie;
        // The goalie turns to its home heading, 128 for sides below 6, and puts the puck 0x50000
        // along it; cos 128 is 0 and sin 128 is 1.0, so y grows by 20 and x stays, then it passes
        // to side 1.
        goalie.update();
        assertEquals(goalie.posX, game.puck.posX);
        assertEquals(goalie.posY + (20 << 14), game.puck.posY);
        assertTrue(goalie.isTeammate(game.receiver));
        game.resume();
    }

    @Test
    public void d_theLoosePuckBouncesOffTheBoardsAndSlowsToAStop() throws Exception {
        GameLoop game = playing();
        pause(game);
        game.grabCooldown = 1000;
        game.puck.holder = null;
        // Twelve columns from the right board at 3 units a frame, the puck would reach column 204
        // after eight frames if nothing stopped it.
        game.puck.setPosition(180, 200);
        game.puck.setHeading(64, 0x30000);
        game.resume();
        frames(8);
        assertTrue(game.puck.getX() <= 192);
        assertTrue(game.puck.velocityX < 0);
        Phone.waitFor(() -> game.puck.currentSpeed == 0, 15000);
    }

    @Test
    public void e_aGoalCountsPlaysItsSoundAndVibrates() throws Exception {
        GameLoop game = playing();
        GMIDlet midlet = Phone.canvas.midlet;
        Device device = DeviceFactory.getDevice();
        // The proxy counts vibrate calls and forwards every call to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations++;
                    }
                    return method.invoke(device, args);
                }));
        midlet.setEnabled(1, true);
        midlet.setEnabled(8, true);
        pause(game);
        int score = game.playerScore;
        game.grabCooldown = 1000;
        game.puck.holder = null;
        // The puck heads up into the top goal from row 40, and no unit can take it.
        game.puck.setPosition(96, 40);
        game.puck.setHeading(0, 0x30000);
        game.resume();
        // Scoring moves the game to state 5.
        Phone.waitFor(() -> game.state == 5, 5000);
        assertEquals(score + 1, game.playerScore);
        assertNotNull(Phone.get(midlet, "sound"));
        assertEquals(1, vibrations);
        // with both off, the face-off after the goal is silent
        midlet.setEnabled(1, false);
        midlet.setEnabled(8, false);
        // Pausing the app must still let the game reach the face-off, state 0, with no sound and
        // no second vibration.
        midlet.pauseApp();
        Phone.waitFor(() -> game.state == 0, 10000);
        assertNull(Phone.get(midlet, "sound"));
        assertEquals(1, vibrations);
    }

    @Test
    public void f_theSoftKeyOrACallPausesThePlay() throws Exception {
        GameLoop game = playing();
        MainCanvas canvas = Phone.canvas;
        Phone.press(Phone.SOFT_LEFT);
        assertSame(canvas.gameMenu, InfoPanel.current);
        assertEquals("Restart|Options|Help|End game|", Phone.shown());
        // Fingerprint of the puck and two units; unchanged after five frames means play is frozen
        // behind the menu.
        int x = game.puck.posX + game.players[3].posX + game.players[8].posY;
        frames(5);
        assertEquals(x, game.puck.posX + game.players[3].posX + game.players[8].posY);
        Phone.press(Phone.SOFT_LEFT);
        assertSame(game, playing());
        Display display = Display.getDisplay(canvas.midlet);
        // Another screen over the canvas, as during a call, brings up the pause menu by itself.
        display.setCurrent(new Form("call"));
        Phone.waitFor(() -> InfoPanel.current == canvas.gameMenu, 5000);
        display.setCurrent(canvas);
        // End game leads back to the main menu
        Phone.press(Phone.UP, Phone.SELECT);
        assertSame(canvas.mainMenu, InfoPanel.current);
        // loopActive is read by reflection: the game loop must stop after End game.
        Phone.waitFor(() -> !(Boolean) Phone.get(game, "loopActive"), 5000);
    }

    @Test
    public void g_theThirdPeriodEndsWithTheResult() throws Exception {
        MainCanvas canvas = Phone.canvas;
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        GameLoop game = playing();
        // One-unit periods let all three periods pass within the 40 s wait.
        game.periodLength = 1;
        // The result panel is known by its alternate item, restartItem.
        Phone.waitFor(() -> InfoPanel.current != null && InfoPanel.current.alternateItem == canvas.restartItem, 40000);
        assertEquals(3, game.roundCount);
        assertEquals("  Canada|" + game.playerScore + "|  Austria|" + game.opponentScore + "|", Phone.shown());
        assertSame(canvas.mainMenuItem, InfoPanel.current.defaultItem);
        // From the result panel SOFT_RIGHT starts a new match.
        Phone.press(Phone.SOFT_RIGHT);
        assertNotSame(game, playing());
    }

    @Test
    public void h_selectPassesToTheTeammateAhead() throws Exception {
        GameLoop game = playing();
        Player unit = hold(game, 96, 250);
        // Sides 7 and 8 are teammates; the mate stands 50 rows ahead of the unit.
        game.players[unit.side == 7 ? 8 : 7].setPosition(96, 200);
        game.resume();
        frames(2);
        // A non-null passTarget shows a mate has been picked.
        assertNotNull(game.passTarget);
        // a pause queued right behind the key holds the pass in the air until it is checked: a
        // key held over is still handled (GameLoop.run)
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SELECT);
        Display.getDisplay(Phone.canvas.midlet).callSerially(game::pause);
        Phone.waitFor(() -> game.receiver != null, 5000);
        assertSame(unit, game.lastShooter);
        assertTrue(unit.isTeammate(game.receiver));
        game.resume();
    }

    @Test
    public void i_boardsCornersAndCreasesKeepTheUnitsOnTheRink() throws Exception {
        GameLoop game = playing();
        pause(game);
        Player unit = game.players[2];
        // As receiver the unit skips its AI but keeps the physics and edge handling.
        game.receiver = unit;
        unit.setPosition(-10, 200);
        unit.setHeading(192, unit.speed);
        // Heading left from column -10, the left-bound clamp sets posX to 0.
        unit.update();
        assertEquals(0, unit.posX);
        unit.setPosition(5, 5);
        unit.update();
        // At 5, 5 the unit is inside the top-left corner cut, so y snaps to 38 - x.
        assertEquals(38 << 14, unit.posX + unit.posY);
        // a step into the crease in front of the top goal is taken back
        unit.setPosition(96, 40);
        unit.setHeading(0, 10 << 14);
        // The step up into the strip in front of the top goal is rolled back, and keeping the
        // smaller component, velocityX of 0, leaves the unit at rest.
        unit.update();
        assertEquals(40, unit.getY());
        assertEquals(96, unit.getX());
        game.resume();
    }
}
