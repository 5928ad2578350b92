/*
 * Runs a two-team match on a 192 by 360 pixel rink. start() launches run() on its own thread,
 * which loads the puck, the target and twelve Player objects, then ticks about every 100 ms until
 * stop() or the final result clears the thread field. Each tick that is not paused first applies
 * at most one key buffered by keyPressed and checks the period clock. It then settles who holds
 * the puck, picks a pass target, updates the entities and advances a state machine: 0 face-off
 * message, 1 play, 5 after a goal, 6 and 7 between periods, 8 match over. The camera then eases
 * toward the puck or a point ahead of its holder, and paint draws the rink, entities and score bar
 * relative to it. Positions are fixed point with 14 fractional bits, so pixel p appears as p <<
 * 14, and angles run 0-255 per turn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLoop implements Runnable {
    /**
     * One row per team type and one column per stat index, statSpeed through statMorale (0-8). The
     * values are used as percentages by rollChance.
     */
    public static final int[][] hitChances = {
        {95, 80, 95, 50, 85, 80, 95, 80, 95}, {20, 30, 30, 25, 25, 20, 60, 50, 65}, {40, 50, 50, 30, 60, 50, 70, 60, 70},
        {85, 70, 80, 50, 70, 70, 80, 70, 85}, {95, 80, 95, 55, 85, 80, 95, 80, 95}, {20, 30, 30, 20, 25, 20, 60, 50, 60},
        {40, 50, 50, 35, 60, 50, 70, 60, 75}, {20, 30, 30, 20, 25, 20, 60, 50, 50}, {20, 30, 30, 20, 25, 20, 60, 50, 50},
        {40, 50, 50, 40, 60, 50, 70, 60, 70}, {85, 70, 80, 50, 70, 70, 80, 70, 85}, {40, 50, 50, 30, 60, 50, 70, 60, 70},
        {85, 70, 80, 40, 70, 70, 80, 70, 85}, {20, 30, 30, 20, 25, 20, 60, 50, 60}, {95, 80, 95, 50, 85, 80, 95, 80, 90},
        {40, 50, 50, 30, 60, 50, 60, 60, 70}, {85, 70, 80, 45, 70, 70, 80, 70, 80}
    };

    /**
     * Selects the hitChances row for units 0-5; the constructor copies it from view.selectedLevel.
     */
    public int opponentType;
    /**
     * Selects the hitChances row for units 6-11; the constructor copies it from
     * view.selectedSpeed.
     */
    public int playerType;
    /**
     * Column indexes into a hitChances row. The possession code here reads statAim for the grab
     * score and statAccuracy for role-0 takers.
     */
    public static int statSpeed = 0;
    public static int statArmor = 1;
    public static int statPower = 2;
    public static int statAccuracy = 3;
    public static int statRange = 4;
    public static int statAim = 5;
    public static int statReload = 6;
    public static int statMobility = 7;
    public static int statMorale = 8;
    /**
     * Image id that paint draws centred, or -1 for none. While it is 0 or more, the run loop
     * counts messageTimer down and keeps input locked.
     */
    public int messageId;
    public int opponentScore = 0;
    public int playerScore = 0;
    /**
     * Eight x,y pairs in pixels, picked by the holder's direction in attachPuck, so that direction
     * has to stay within 0-7.
     */
    private static final byte[] aimOffsets = {-7, -10, 8, -11, 12, -4, 10, -4, 6, 8, -10, -2, -12, -4, -9, -12};
    public int roundCount;
    public GMIDlet midlet;
    private MainCanvas view;
    /**
     * Divides 21 in load to build the target's path bytes.
     */
    private static byte arrowStep = 7;
    private boolean paused;
    /**
     * True while a message is showing; keyPressed drops keys then.
     */
    private boolean inputLocked;
    /**
     * World pixel shown at the screen's top-left corner; the run loop keeps it between the
     * cameraMin and cameraMax values.
     */
    private int cameraX;
    private int cameraY;
    private int cameraMaxX;
    private int cameraMaxY;
    private int cameraMinX;
    private int cameraMinY;
    /**
     * Its holder field names the player carrying it, or is null when the puck is loose.
     */
    public Entity puck;
    /**
     * Entity with graphic 1 placed at one goal line; handleKey aims shots at it while it is on
     * screen.
     */
    public Entity target;
    public Player[] players;
    public Player activePlayer;
    /**
     * Teammate the controlled player would pass to. It is recomputed every unpaused frame and is
     * null whenever that player lacks the puck.
     */
    public Player passTarget;
    /**
     * Player that may take the puck without waiting out grabCooldown and with the wider reach. It
     * is cleared when receiverTimer reaches exactly 0 or when anyone else takes the puck.
     */
    public Player receiver;
    /**
     * While true, each frame steers activePlayer at the puck until it holds it; every movement key
     * clears it.
     */
    public boolean autoChase;
    /**
     * Frames before anyone but the receiver may take the puck. It is set to 3 on each successful
     * grab and decremented every unpaused frame.
     */
    public int grabCooldown;
    public int receiverTimer;
    /**
     * Index of the first unit of the player's team; load sets it to 6 at its very end.
     */
    private int playerTeamStart;
    /**
     * Six x,y home spots in pixels, one per slot i % 6. load jitters them and mirrors them for
     * units 6-11.
     */
    private static final short[] formation = {96, 29, 64, 90, 128, 90, 96, 120, 48, 158, 144, 158};
    /**
     * Full-screen image that paint draws into when it is not null.
     */
    private Image backBuffer = null;
    private int focusX;
    private int focusY;
    /**
     * Current time in ms masked to 31 bits, shared statically and refreshed once per frame.
     */
    public static int now;
    public static int frameCount;
    /**
     * Time at which the latest period ended.
     */
    public static int periodEndTime;
    /**
     * Screen translation that paint applies before drawing.
     */
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    /**
     * Holds one key until the next frame; a newer key arriving before then overwrites it.
     */
    private int pendingKey;
    private boolean keyPending;
    private Thread thread;
    private boolean started;
    /**
     * Time in ms at which the current period's clock started. Paused or frozen spans are added to
     * it so they do not count.
     */
    private int periodStart;
    /**
     * Time at which a pause or clock freeze began, or 0 while the clock runs. While it is set, the
     * period check reads it instead of now.
     */
    private int pauseTime;
    /**
     * Static, so a new GameLoop's run waits until the previous loop has exited.
     */
    private static boolean loopActive;
    public static Random random = new Random(System.currentTimeMillis());
    public Player lastShooter;
    /**
     * Frames until control may be reassigned again.
     */
    private int switchTimer;
    public Player closestPlayer;
    private int markerMaxX;
    private int markerMaxY;
    /**
     * Match state: 0 face-off message, 1 play, 5 after a goal, 6 and 7 break after a period, 8
     * final message before showResult.
     */
    public int state = 0;
    /**
     * Period length in real seconds, taken from view.getDuration.
     */
    public int periodLength;
    /**
     * Number of periods; when roundCount reaches it, the match ends.
     */
    public int periodCount = 3;

    // Units 0-5 belong to the opponent team, 6-11 to the player's team.
    public int getStat(int index, int stat) {
        // A negative type index is not clamped. Example: getStat(8, statAim) with playerType 3
        // returns hitChances[3][5], which is 70.
        int opponent = opponentType;
        if (opponent >= hitChances.length) {
            opponent = 0;
        }
        int player = playerType;
        if (player >= hitChances.length) {
            player = 0;
        }
        return hitChances[index < 6 ? opponent : player][stat];
    }

    public boolean rollChance(int index, int stat) {
        // nextInt() % 100 lies in -99..99, so its absolute value is 0-99. Comparing it with the
        // stat turns the stat into a percentage; for example, a stat of 95 passes for values 0-94.
        return Math.abs(random.nextInt() % 100) < getStat(index, stat);
    }

    public GameLoop(MainCanvas view) {
        // Reseeds the shared static generator each time a game is built.
        random = new Random(System.currentTimeMillis());
        this.view = view;
        midlet = view.midlet;
        width = ((Canvas) view).getWidth();
        height = ((Canvas) view).getHeight();
        periodLength = view.getDuration();
        opponentType = view.selectedLevel;
        playerType = view.selectedSpeed;
        // On a canvas that does not double buffer, paint draws into this image and copies it to
        // the screen in one call.
        if (!((Canvas) view).isDoubleBuffered()) {
            backBuffer = Image.createImage(width, height);
        }
    }

    public void faceOff() {
        // Puts the puck and every player back in place for a restart. It runs after load, after
        // each goal message and at each period start.
        autoChase = false;
        puck.reset();
        puck.moveBy(0, 0);
        puck.setVisible(true);
        for (int i = 0; i < players.length; i++) {
            Player player = players[i];
            player.setHeading(player.homeAngle(), 0);
            player.reset();
            // nextInt() % 8192 adds up to 8191 either way, so players restart at slightly
            // different speeds.
            player.speed += random.nextInt() % 8192;
            // Units 4 and 10 move 17 pixels right (278528 is 17 << 14) and units 5 and 11 move the
            // same distance left. Unit 3 goes to (103,171) and unit 9 to (89,189), around the
            // puck's home at (96,180), with opposite headings 160 and 32. Unit 9 becomes the
            // controlled player.
            if (i != 4 && i != 10) {
                if (i != 5 && i != 11) {
                    if (i == 3) {
                        player.angle = 160;
                        player.posX = 1687552;
                        player.posY = 2801664;
                    } else if (i == 9) {
                        activePlayer = player;
                        player.angle = 32;
                        player.posX = 1458176;
                        player.posY = 3096576;
                    }
                } else {
                    player.posX -= 278528;
                }
            } else {
                player.posX += 278528;
            }
        }
        midlet.playSound(7);
    }

    public void load() throws IOException {
        // Called once from run before the first face-off. It builds the puck, the target and the
        // twelve players, reads sprite data from the /spr1 resource, then sets the camera and
        // marker limits.
        Entity.screenWidth = width;
        Entity.screenHeight = height;
        Player.game = this;
        puck = new Entity();
        puck.setGraphic(0);
        puck.homeX = 96;
        puck.homeY = 180;
        puck.frame = 0;
        puck.frameTimer = 0;
        // 393216 is 24 << 14.
        puck.speed = 393216;
        puck.resetToHome();
        puck.setVisible(true);
        puck.reset();
        target = new Entity();
        target.setGraphic(1);
        target.homeX = 96;
        // playerTeamStart is assigned only at the end of this method, so this reads the value it
        // held before the call. A value of 0 puts the target at y 14 facing down; a positive value
        // puts it at y 326 facing up.
        target.homeY = (short) (playerTeamStart > 0 ? 326 : 14);
        target.pathIndex = 0;
        // With arrowStep 7, step is 3 and the path becomes 1,7,0, 4,-7,0, 10,7,0, 12,7,0.
        byte step = (byte) (21 / arrowStep);
        target.path = new byte[]{1, arrowStep, 0, (byte) (step + 1), (byte) -arrowStep, 0, (byte) (3 * step + 1), arrowStep, 0, (byte) (4 * step),
                arrowStep, 0};
        target.resetToHome();
        target.setVisible(true);
        target.reset();
        target.facing = playerTeamStart > 0 ? Entity.FACING_UP : Entity.FACING_DOWN;
        players = new Player[12];
        Player template = new Player(-1);
        // Two bytes are skipped before template.load reads the stream.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/spr1"));
        stream.skipBytes(2);
        template.load(stream);
        stream.close();
        Player player = null;
        for (int i = 0; i < players.length; i++) {
            // Units 0-5 are built in a chain starting from the template. Unit 6 starts a new chain
            // with graphic 3, and units 7-11 are built from it.
            if (i == 0) {
                player = new Player(template, i);
                player.angle = 128;
            } else if (i == players.length / 2) {
                player = new Player(i);
                player.setGraphic(3);
            } else {
                player = new Player(player, i);
            }
            player.frame = 0;
            player.frameTimer = 0;
            // Units 0 and 6 share slot 0. nextInt() % 5 adds -4 to 4 pixels of jitter; for
            // example, unit 7 gets home (64,90) plus jitter with y then mirrored to about 270.
            int slot = i % (players.length >> 1);
            player.homeX = (short) (formation[slot << 1] + random.nextInt() % 5);
            player.homeY = (short) (formation[(slot << 1) + 1] + random.nextInt() % 5);
            if (i >= players.length >> 1) {
                // The second team mirrors the formation onto the other half of the rink.
                player.homeY = (short) (360 - player.homeY);
            }
            player.resetToHome();
            player.setVisible(true);
            player.reset();
            // Slot 0 gets role 0, slots 1-2 role 1, slot 3 role 2 and slots 4-5 role 3. Role-0
            // units get the wider grab reach in the run loop, and selectActivePlayer never hands
            // them control.
            if (slot == 0) {
                player.setRole(0);
            } else if (slot < 3) {
                player.setRole(1);
            } else if (slot < 4) {
                player.setRole(2);
            } else {
                player.setRole(3);
            }
            players[i] = player;
        }
        playerTeamStart = players.length / 2;
        // The camera may scroll 3 pixels past the left edge, 23 above the top where the top images
        // are drawn, and 4 past the right and bottom edges.
        cameraMinX = -3;
        cameraMaxX = 192 - width + 4;
        cameraMinY = -23;
        cameraMaxY = 360 - height + 4;
        // Off-screen markers are clamped so they keep room for the marker image's width and half
        // its height.
        markerMaxX = width - GMIDlet.imageWidth(3);
        markerMaxY = height - GMIDlet.imageHeight(3) / 2;
    }

    private void showResult() {
        // Clearing thread makes the run loop exit after this frame. The panel lists each team's
        // name from view.messages, image 19 + type and the score. A draw passes false to the view
        // as the result.
        thread = null;
        InfoPanel panel = new InfoPanel(view.getWidth() - 6, view.getHeight() - view.topOffset);
        panel.addItem(new Label(6,
                new Object[]{new StringBuffer().append("  ").append(view.messages[playerType]).toString(),
                new byte[]{(byte) (19 + playerType), 6}}));
        panel.addText(1, Integer.toString(playerScore));
        panel.addItem(new Label(6,
                new Object[]{new StringBuffer().append("  ").append(view.messages[opponentType]).toString(),
                new byte[]{(byte) (19 + opponentType), 6}}));
        panel.addText(1, Integer.toString(opponentScore));
        panel.layout();
        view.showResult(panel, playerScore > opponentScore);
    }

    public void resume() {
        // Adds the paused span to periodStart so the clock skips it. Example: a pause at 5000 ms
        // resumed at 8000 ms moves periodStart from 1000 to 4000, so elapsed time reads 4000 ms
        // both before and after.
        started = true;
        paused = false;
        if (pauseTime > 0) {
            periodStart += now - pauseTime;
            pauseTime = 0;
        }
    }

    public void pause() {
        // A second call keeps the earlier time, including one set by a goal or period freeze.
        paused = true;
        if (pauseTime == 0) {
            pauseTime = now;
        }
    }

    public void keyPressed(int key) {
        // Called from the UI thread. The key waits in pendingKey so that handleKey runs on the
        // loop thread; keys that arrive during a pause or a message are dropped.
        if (!paused && !inputLocked) {
            this.pendingKey = key;
            keyPending = true;
            return;
        }
    }

    private void handleKey(int key) {
        // Outside state 1, only actions 9 and 10 pass this check, and they still act only when the
        // controlled player holds the puck. Actions 1-8 set one of eight headings 32 units apart
        // at the player's own speed and end autoChase.
        int action = view.keyToIndex(key);
        if (state != 1 && action != 9 && action != 10) {
            return;
        }
        switch (action) {
            case 1:
                activePlayer.setHeading(192, activePlayer.speed);
                autoChase = false;
                break;
            case 2:
                activePlayer.setHeading(64, activePlayer.speed);
                autoChase = false;
                break;
            case 3:
                activePlayer.setHeading(0, activePlayer.speed);
                autoChase = false;
                break;
            case 4:
                activePlayer.setHeading(128, activePlayer.speed);
                autoChase = false;
                break;
            case 5:
                activePlayer.setHeading(224, activePlayer.speed);
                autoChase = false;
                break;
            case 6:
                activePlayer.setHeading(32, activePlayer.speed);
                autoChase = false;
                break;
            case 7:
                activePlayer.setHeading(160, activePlayer.speed);
                autoChase = false;
                break;
            case 8:
                activePlayer.setHeading(96, activePlayer.speed);
                autoChase = false;
                break;
            case 9:
            case 10:
                // Action 9 passes if a pass target exists. Otherwise, and always for action 10,
                // the puck is shot at 196608 (12 << 14): toward the target when it is on screen,
                // else along the player's facing.
                if (puck.holder == activePlayer) {
                    if (action != 10 && passTarget != null) {
                        autoChase = false;
                        activePlayer.passTo(passTarget);
                        break;
                    }
                    if (target.onScreen) {
                        puck.turnTowards(target);
                        activePlayer.shoot(puck.angle, 196608);
                        break;
                    }
                    activePlayer.shoot(activePlayer.angle, 196608);
                }
                break;
            case 11:
                // Keeps the facing and sets speed 0.
                activePlayer.setHeading(activePlayer.angle, 0);
                autoChase = false;
                break;
            default:
                break;
        }
    }

    public void paint(Graphics graphics) {
        // Drawing goes to backBuffer when it exists. The translate call subtracts the current
        // translation, so the origin lands exactly at offsetX, offsetY whatever translation is
        // already in place.
        Graphics screen = graphics;
        if (backBuffer != null) {
            graphics = backBuffer.getGraphics();
        }
        graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
        graphics.setClip(0, 0, width, height);
        // A world point (x, y) is drawn at (x - cameraX, y - cameraY). Board lines at the rink
        // edges are drawn only when the camera reaches that edge.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, width, height);
        if (cameraX <= 0) {
            graphics.setColor(0);
            graphics.fillRect(-3 - cameraX, 0, 2, height);
            graphics.setColor(1118481);
            graphics.drawLine(-cameraX, 0, -cameraX, height);
        } else if (cameraX >= 192 - width) {
            graphics.setColor(0);
            graphics.fillRect(194 - cameraX, 0, 2, height);
            graphics.setColor(1118481);
            graphics.drawLine(192 - cameraX, 0, 192 - cameraX, height);
        }
        if (cameraY <= 0) {
            // Tiles image 16 along the top, from just inside image 14 to the rink's right edge.
            for (int x = GMIDlet.imageWidth(14) - 4 - cameraX; x < 192 - cameraX; x += GMIDlet.imageWidth(16)) {
                GMIDlet.drawImage(16, x, -23 - cameraY, 20);
            }
        } else if (cameraY >= 360 - height) {
            graphics.setColor(0);
            graphics.fillRect(0, 362 - cameraY, width, 2);
            graphics.setColor(1118481);
            graphics.drawLine(0, 360 - cameraY, width, 360 - cameraY);
        }
        GMIDlet.drawImage(14, -4 - cameraX, -23 - cameraY, 20);
        GMIDlet.drawImage(14, 196 - cameraX, -23 - cameraY, 8216);
        GMIDlet.drawImage(15, -4 - cameraX, 364 - cameraY, 36);
        GMIDlet.drawImage(15, 196 - cameraX, 364 - cameraY, 8232);
        // Horizontal markings: the centre line at y 180, lines at y 120 and 240, and goal lines at
        // y 24 and 336, each two pixels thick.
        graphics.setColor(12730428);
        int centerLineY = 180 - cameraY;
        graphics.drawLine(1 - cameraX, centerLineY, 192 - cameraX - 1, centerLineY);
        graphics.drawLine(1 - cameraX, centerLineY + 1, 192 - cameraX - 1, centerLineY + 1);
        graphics.setColor(7177368);
        int topBlueLineY = 120 - cameraY;
        graphics.drawLine(1 - cameraX, topBlueLineY, 192 - cameraX - 1, topBlueLineY);
        graphics.drawLine(1 - cameraX, topBlueLineY + 1, 192 - cameraX - 1, topBlueLineY + 1);
        int bottomBlueLineY = 240 - cameraY;
        graphics.drawLine(1 - cameraX, bottomBlueLineY, 192 - cameraX - 1, bottomBlueLineY);
        graphics.drawLine(1 - cameraX, bottomBlueLineY + 1, 192 - cameraX - 1, bottomBlueLineY + 1);
        graphics.setColor(12685420);
        int topGoalLineY = 24 - cameraY;
        graphics.drawLine(10 - cameraX, topGoalLineY, 192 - cameraX - 10, topGoalLineY);
        graphics.drawLine(9 - cameraX, topGoalLineY + 1, 192 - cameraX - 9, topGoalLineY + 1);
        int bottomGoalLineY = 336 - cameraY;
        graphics.drawLine(10 - cameraX, bottomGoalLineY, 192 - cameraX - 10, bottomGoalLineY);
        graphics.drawLine(9 - cameraX, bottomGoalLineY + 1, 192 - cameraX - 9, bottomGoalLineY + 1);
        GMIDlet.drawFrame(6, (192 - GMIDlet.imageWidth(6) >> 1) - cameraX, 24 - cameraY, 1, 2, 0, 0);
        GMIDlet.drawFrame(6, (192 - GMIDlet.imageWidth(6) >> 1) - cameraX, 360 - GMIDlet.imageHeight(6) / 2 - 24 - cameraY, 1, 2, 0, 1);
        graphics.setColor(12730428);
        // Four filled dots of radius 3 at x 48 and 144 (48 * 3), on y 130 and y 230.
        int radius = 3;
        int upperSpotX = 48;
        int upperSpotY = 130;
        graphics.fillArc(upperSpotX - radius - cameraX, upperSpotY - radius - cameraY, radius << 1, radius << 1, 0, 360);
        graphics.fillArc(upperSpotX * 3 - radius - cameraX, upperSpotY - radius - cameraY, radius << 1, radius << 1, 0, 360);
        int lowerSpotX = 48;
        int lowerSpotY = 230;
        graphics.fillArc(lowerSpotX - radius - cameraX, lowerSpotY - radius - cameraY, radius << 1, radius << 1, 0, 360);
        graphics.fillArc(lowerSpotX * 3 - radius - cameraX, lowerSpotY - radius - cameraY, radius << 1, radius << 1, 0, 360);
        GMIDlet.drawImage(17, 96 - cameraX, 180 - cameraY, 3);
        GMIDlet.drawImage(17, 48 - cameraX, 60 - cameraY, 3);
        GMIDlet.drawImage(18, 144 - cameraX, 60 - cameraY, 3);
        GMIDlet.drawImage(17, 48 - cameraX, 300 - cameraY, 3);
        GMIDlet.drawImage(18, 144 - cameraX, 300 - cameraY, 3);
        GMIDlet.drawFrame(4, (192 - GMIDlet.imageWidth(4) >> 1) - cameraX, 24 - (GMIDlet.imageHeight(4) >> 1) - cameraY, 1, 2, 0, 0);
        graphics.setClip(0, 0, width, height);
        // Each player gets a grey 12 by 10 ellipse beneath it. The controlled player's ellipse is
        // ringed in red and the pass target's in blue.
        for (int i = 0; i < players.length; i++) {
            Entity player = players[i];
            int shadowX = player.getX() - 6 - cameraX;
            int shadowY = player.getY() - 4 - cameraY;
            graphics.setColor(10066329);
            graphics.fillArc(shadowX, shadowY, 12, 10, 0, 360);
            if (player == activePlayer || player == passTarget) {
                if (player == activePlayer) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(255);
                }
                graphics.drawArc(shadowX, shadowY, 12, 10, 0, 360);
                graphics.drawArc(shadowX + 1, shadowY + 1, 10, 8, 0, 360);
            }
        }
        // During play, a clamped marker shows the controlled player (frame 0) and the receiver
        // (frame 1) when they are off screen.
        if (state == 1) {
            if (!activePlayer.onScreen) {
                drawMarker(activePlayer, 0);
            }
            if (receiver != null && !receiver.onScreen) {
                drawMarker(receiver, 1);
            }
        }
        if (puck.visible) {
            puck.draw(-cameraX, -cameraY);
        }
        // Players are drawn after the puck, in the order sortByDepth last left them.
        Entity.drawAll(players, -cameraX, -cameraY);
        GMIDlet.drawFrame(4, (192 - GMIDlet.imageWidth(4) >> 1) - cameraX, 330 - cameraY, 1, 2, 0, 1);
        graphics.setClip(0, 0, width, height);
        target.draw(-cameraX, -cameraY);
        // A digit cell is one eleventh of image 10's width. Each score takes one or two cells by
        // value, so everything after it shifts right once a score reaches 10.
        int digitWidth = 1 + GMIDlet.imageWidth(10) / 11;
        int left = 1;
        GMIDlet.drawImage(19 + playerType, left, height, 36);
        int scoreX = left + (GMIDlet.imageWidth(19) + 1) + (playerScore >= 10 ? 2 : 1) * digitWidth;
        GMIDlet.drawNumber(10, playerScore, playerScore >= 10 ? 2 : 1, scoreX, height - GMIDlet.imageHeight(10), 1, false);
        scoreX++;
        GMIDlet.drawImage(11, scoreX, height - 1, 36);
        int opponentX = scoreX + (GMIDlet.imageWidth(11) + 1) + (opponentScore >= 10 ? 2 : 1) * digitWidth;
        GMIDlet.drawNumber(10, opponentScore, opponentScore >= 10 ? 2 : 1, opponentX, height - GMIDlet.imageHeight(10), 1, false);
        opponentX++;
        GMIDlet.drawImage(19 + opponentType, opponentX, height, 36);
        if (state == 1) {
            // Game clock: the real period length is scaled to 20 minutes.
            int elapsed = 1200 * ((state != 6 && state != 7 && state != 8 ? now : periodEndTime) - periodStart) / (1000 * periodLength);
            int clockX = width;
            // Example: with periodLength 120, 60000 ms elapsed gives 1200 * 60000 / 120000 = 600,
            // shown as 10:00. Seconds are right-aligned at the screen edge, minutes sit left of
            // the colon, and frame roundCount of image 7 comes before them.
            GMIDlet.drawNumber(10, elapsed % 60, 2, clockX, height - GMIDlet.imageHeight(10), 1, true);
            int colonX = clockX - (2 * digitWidth + 1);
            GMIDlet.drawImage(11, colonX, height - 1, 40);
            int minutesX = colonX - (GMIDlet.imageWidth(11) + 1);
            GMIDlet.drawNumber(10, elapsed / 60, 2, minutesX, height - GMIDlet.imageHeight(10), 1, false);
            GMIDlet.drawFrame(7, minutesX - (2 * digitWidth + 1 + GMIDlet.imageWidth(7)), height - GMIDlet.imageHeight(7) / 3, 1, 3, 0, roundCount);
        }
        if (messageId >= 0) {
            // The message is drawn 20 pixels higher during the face-off state.
            GMIDlet.drawImage(messageId, width >> 1, state != 0 ? height >> 1 : (height >> 1) - 20, 3);
        }
        // Copies the finished back buffer to the real screen in one draw.
        if (graphics != screen) {
            screen.drawImage(backBuffer, 0, 0, 20);
        }
    }

    private void drawMarker(Player player, int frame) {
        // Clamps the player's screen position to the visible area, so the marker sits at the edge
        // nearest the player.
        int x = player.getX() - cameraX;
        if (x < 0) {
            x = 0;
        }
        if (x > markerMaxX) {
            x = markerMaxX;
        }
        int y = player.getY() - cameraY;
        if (y < 0) {
            y = 0;
        }
        if (y > markerMaxY) {
            y = markerMaxY;
        }
        GMIDlet.drawFrame(3, x, y, 1, 2, 0, frame);
    }

    public void run() {
        try {
            ((Canvas) this.view).serviceRepaints();
            // Waits in 200 ms steps while an earlier loop still holds the static loopActive flag.
            while (loopActive) {
                Thread.sleep(200L);
            }
            loopActive = true;
            try {
                // A failed load is swallowed, and the progress bar is set to 100 either way.
                load();
            } catch (Exception e) {}
            ((byte[]) this.view.progressBar.data)[0] = 100;
            ((Canvas) this.view).repaint();
            faceOff();
            started = true;
            paused = true;
            // The camera starts centred on the puck. resume clears paused while pauseTime is still
            // 0, so periodStart is not shifted.
            cameraX = puck.getX() - (width >> 1);
            cameraY = puck.getY() - (height >> 1);
            resume();
            ((Canvas) this.view).repaint();
            periodStart = (int) (System.currentTimeMillis() & 0x7fffffffL);
            frameCount = 0;
            // Image 5 shows for 40 frames, about 4 seconds at the 100 ms pace; state 0 switches to
            // play once messageTimer has reached 0.
            messageId = 5;
            int messageTimer = 40;
            Player scorer = null;
            roundCount = 0;
            int overlayCleared = 0;
            Thread current = Thread.currentThread();
            // Ends once stop() or showResult replaces the thread field.
            while (thread == current) {
                // After the second frame, the view's current screen is cleared once, with an
                // immediate repaint.
                if (overlayCleared == 0 && frameCount > 1) {
                    overlayCleared = 1;
                    this.view.setCurrentScreen(null);
                    ((Canvas) this.view).repaint();
                    ((Canvas) this.view).serviceRepaints();
                }
                long frameStart = System.currentTimeMillis();
                // Masking to 31 bits keeps now non-negative after the cast to int.
                now = (int) (frameStart & 0x7fffffffL);
                frameCount++;
                // messageTimer only counts down while a message shows, and it stays at 0 after the
                // message ends.
                if (messageId >= 0) {
                    this.inputLocked = true;
                    if (--messageTimer == 0) {
                        messageId = -1;
                    }
                }
                if (keyPending) {
                    handleKey(pendingKey);
                    keyPending = false;
                }
                this.inputLocked = messageId >= 0;
                if (!paused) {
                    // States 6-8 skip this check so a finished period cannot end again. While the
                    // clock is frozen, time is measured to pauseTime. Example: with periodLength
                    // 120, the check fires on the first frame where (now - periodStart) reaches
                    // 120000 ms.
                    if (state != 8 && state != 6 && state != 7 && ((pauseTime > 0 ? pauseTime : now) - periodStart) / 1000 >= periodLength) {
                        messageTimer = 50;
                        periodEndTime = now;
                        puck.setHeading(puck.angle, 0);
                        // Reaching periodCount ends the match with message 13 in state 8. Earlier
                        // periods show message 8 and enter state 6 after the first period or state
                        // 7 after later ones, each for 50 frames.
                        if (++roundCount == periodCount) {
                            midlet.playSound(6);
                            state = 8;
                            messageId = 13;
                        } else {
                            midlet.playSound(5);
                            if (roundCount == 1) {
                                state = 6;
                            } else {
                                state = 7;
                            }
                            messageId = 8;
                        }
                    }
                    // receiver is dropped only when the counter hits exactly 0.
                    if (--receiverTimer == 0) {
                        receiver = null;
                    }
                    grabCooldown--;
                    if (state == 1) {
                        // Pick the non-holding player best placed to take the puck.
                        Player taker = null;
                        int bestScore = -1;
                        for (int i = 0; i < players.length; i++) {
                            Player candidate = players[i];
                            // A candidate qualifies when grabCooldown has run out or it is the
                            // receiver, it is not a teammate of the holder, and it is within 6
                            // pixels (98304) of the puck on both axes. The reach is 12 pixels
                            // (196608) for the receiver or a role-0 unit. Its score is its team's
                            // statAim plus -19 to 19, with 20 more for the current holder; the
                            // highest score wins.
                            if ((grabCooldown < 0 || candidate == receiver) && !candidate.isTeammate((Player) puck.holder)
                                    && Math.abs(candidate.posX - puck.posX) < (candidate != receiver && candidate.role != 0 ? 98304 : 196608)
                                    && Math.abs(candidate.posY - puck.posY) < (candidate != receiver && candidate.role != 0 ? 98304 : 196608)) {
                                int score = getStat(candidate.side, statAim) + random.nextInt() % 20;
                                if (candidate == puck.holder) {
                                    score += 20;
                                }
                                if (bestScore < score) {
                                    bestScore = score;
                                    taker = candidate;
                                }
                            }
                        }
                        // Takers other than role 0 always succeed. A role-0 taker succeeds once
                        // the puck has been held for more than 7 ticks or on a statAccuracy roll.
                        // A change of holder clears receiver and holdTicks, and runs
                        // selectActivePlayer when the taker is the controlled player.
                        if (taker != null && (taker.role != 0 || puck.holdTicks > 7 || rollChance(taker.side, statAccuracy))) {
                            grabCooldown = 3;
                            if (puck.holder != taker) {
                                receiver = null;
                                puck.holder = taker;
                                puck.holdTicks = 0;
                                if (taker == activePlayer) {
                                    selectActivePlayer();
                                }
                            }
                        }
                    }
                    switchTimer--;
                    // At most once every 6 frames, control is reassigned in three cases. These are
                    // when the controlled player is off screen, when it lacks the puck and its
                    // team is not the receiver's, or when the puck lies loose and still.
                    if (state == 1 && switchTimer < 0 && (!activePlayer.onScreen || puck.holder != activePlayer && !activePlayer.isTeammate(receiver) || puck.holder == null && puck.currentSpeed == 0)) {
                        switchTimer = 5;
                        selectActivePlayer();
                    }
                    // Once the chasing player has the puck, it turns to its home angle and the
                    // chase ends.
                    if (autoChase) {
                        if (puck.holder == activePlayer) {
                            activePlayer.setHeading(activePlayer.homeAngle(), activePlayer.speed);
                            autoChase = false;
                        } else {
                            activePlayer.chase(puck);
                        }
                    }
                    if (puck.holder == null || activePlayer.isTeammate((Player) puck.holder)) {
                        // When the puck is loose or held by the controlled player's team, the
                        // nearest of five units of the other team is found. With playerTeamStart 6
                        // these are units 1-5, and mode 1 limits the search to units beyond the
                        // puck while it is held. If none qualifies and the puck is within 102
                        // pixels (1671168) of y 0, a mode-0 search takes the nearest unit in any
                        // direction.
                        this.closestPlayer = findPlayer(puck, playerTeamStart < 6 ? 7 : 1, 5, puck.holder == null ? 0 : 1);
                        if (this.closestPlayer == null && (playerTeamStart >= 6 ? puck.posY : 5898240 - puck.posY) < 1671168) {
                            this.closestPlayer = findPlayer(puck, activePlayer.side < 6 ? 7 : 1, 5, 0);
                        }
                    }
                    passTarget = null;
                    if (puck.holder == activePlayer) {
                        // Choose the teammate most in line with the skating direction as pass target.
                        int bestOffset = Integer.MAX_VALUE;
                        int bestDistance = Integer.MAX_VALUE;
                        for (int i = playerTeamStart + 1; i < playerTeamStart + players.length / 2; i++) {
                            Player mate = players[i];
                            if (mate != activePlayer) {
                                int distance = activePlayer.distanceTo(mate);
                                if (distance < 1572864) {
                                    int direction = Entity.angleOf(mate.posX - activePlayer.posX, mate.posY - activePlayer.posY);
                                    // The difference is folded to 0-128; for example, facing 250
                                    // with a direction of 10 gives 240, then 16.
                                    int offset = Math.abs(activePlayer.angle - direction);
                                    if (offset > 128) {
                                        offset = 256 - offset;
                                    }
                                    if (offset < 64) {
                                        if (Math.abs(offset - bestOffset) < 32) {
                                            if (distance < bestDistance) {
                                                bestOffset = offset;
                                                passTarget = mate;
                                                bestDistance = distance;
                                            }
                                        } else if (offset < bestOffset) {
                                            bestOffset = offset;
                                            passTarget = mate;
                                            bestDistance = distance;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Order matters: players and target move first, then the puck is placed at its
                    // holder during play, and only then does the puck itself update.
                    for (int i = 0; i < players.length; i++) {
                        players[i].update();
                    }
                    target.update();
                    if (state == 1) {
                        attachPuck();
                    }
                    puck.update();
                    // The puck animates while it moves loose or while its holder moves.
                    // accelerate(0, -2048) is applied unless the puck is held while a receiver is
                    // set.
                    if (puck.holder == null && puck.currentSpeed > 0 || puck.holder != null && ((Player) puck.holder).currentSpeed > 0) {
                        if (puck.holder == null || receiver == null) {
                            puck.accelerate(0, -2048);
                        }
                        if (!puck.isAnimating()) {
                            puck.startAnimation();
                        }
                    } else {
                        puck.stopAnimation();
                    }
                    switch (state) {
                        case 0:
                            // The face-off message has ended, so play starts. A clock frozen at a
                            // period start or after a goal is released by adding the frozen span
                            // to periodStart.
                            if (messageTimer <= 0) {
                                state = 1;
                                if (pauseTime > 0) {
                                    periodStart += now - pauseTime;
                                    pauseTime = 0;
                                }
                            }
                            break;
                        case 1:
                            {
                                Entity.sortByDepth(players);
                                int puckX = puck.getX();
                                int puckY = puck.getY();
                                int goal = 0;
                                // The puck is past goal line y 24 and moving up. crossX is where
                                // its path meets y 24: posX + (velocityX / velocityY) * (24 << 14
                                // - posY), shifted back to pixels. Example: at (100, 22) with
                                // velocity (1, -2) pixels the path meets y 24 at x 99, within 12
                                // of 96, so a goal is placed at (99, 24).
                                if (puckY < 24) {
                                    if (puck.velocityY < 0) {
                                        int crossX = Entity.mul(Entity.div(puck.velocityX, puck.velocityY), 393216 - puck.posY) + puck.posX >> 14;
                                        if (Math.abs(crossX - 96) < 12) {
                                            goal = 1;
                                            puck.setPosition(crossX, 24);
                                            puck.setHeading(puck.angle, 0);
                                        }
                                    }
                                    // Otherwise, a loose puck between x 85 and 107 and below y 14
                                    // is stepped back by one velocity step and stopped.
                                    if (goal == 0 && puck.holder == null && Math.abs(puckX - 96) < 12 && puckY > 14) {
                                        puck.posX -= puck.velocityX;
                                        puck.posY -= puck.velocityY;
                                        puck.setHeading(puck.angle, 0);
                                    }
                                }
                                // The same two tests mirrored for goal line y 336 (5505024 is 336
                                // << 14), with the stop zone reaching down to y 346.
                                if (puckY > 336) {
                                    if (puck.velocityY > 0) {
                                        int crossX = Entity.mul(Entity.div(puck.velocityX, puck.velocityY), 5505024 - puck.posY) + puck.posX >> 14;
                                        if (Math.abs(crossX - 96) < 12) {
                                            goal = 1;
                                            puck.setPosition(crossX, 336);
                                            puck.setHeading(puck.angle, 0);
                                        }
                                    }
                                    if (goal == 0 && puck.holder == null && Math.abs(puckX - 96) < 12 && puckY < 346) {
                                        puck.posX -= puck.velocityX;
                                        puck.posY -= puck.velocityY;
                                        puck.setHeading(puck.angle, 0);
                                    }
                                }
                                if (goal != 0) {
                                    // goalie is unit 0 for a goal in the top half and unit 6
                                    // otherwise. If its side is 0 the player scores; otherwise the
                                    // opponent does.
                                    Player goalie = players[puck.getY() < 180 ? 0 : 6];
                                    for (int i = 0; i < players.length; i++) {
                                        Entity player = players[i];
                                        player.moveBy(0, 0);
                                        player.stopAnimation();
                                    }
                                    // The scorer is the holder, or lastShooter for a loose puck.
                                    // Play freezes for 30 frames with message 9, pauseTime stops
                                    // the clock, and the scorer's teammates other than role 0 turn
                                    // toward it.
                                    if (puck.holder != null) {
                                        scorer = (Player) puck.holder;
                                    } else {
                                        scorer = lastShooter;
                                    }
                                    midlet.playSound(3);
                                    state = 5;
                                    pauseTime = now;
                                    messageTimer = 30;
                                    messageId = 9;
                                    puck.setVisible(false);
                                    puck.setHeading(puck.angle, 0);
                                    for (int i = 0; i < players.length; i++) {
                                        Player player = players[i];
                                        if (player.isTeammate(scorer) && player.role != 0) {
                                            player.turnTowards(scorer);
                                        }
                                    }
                                    if (goalie.side == 0) {
                                        playerScore++;
                                        break;
                                    }
                                    opponentScore++;
                                    break;
                                }
                                // Rounded corners of the rink deflect the puck.
                                if (puckX < 38 && puckY < 38 && puckY < 38 - puckX) {
                                    // Each corner is a diagonal cut: top-left x + y = 38,
                                    // top-right y = x - 154, bottom-left y = x + 322, bottom-right
                                    // y = 514 - x. A puck past a cut is put back on it (622592 is
                                    // 38 << 14) and given one of two fixed headings chosen by its
                                    // incoming angle. Example: a puck at (10, 20) has 20 < 28, so
                                    // it moves to y 28.
                                    puck.posY = 622592 - puck.posX;
                                    int angle = puck.angle;
                                    int bounce;
                                    if (angle >= 160 && angle <= 224) {
                                        bounce = 160;
                                    } else {
                                        bounce = 32;
                                    }
                                    puck.setHeading(bounce, puck.currentSpeed);
                                    break;
                                }
                                // Each corner branch leaves the switch, so the edge checks below
                                // are skipped on that frame.
                                if (puckX > 154 && puckY < 38 && puckY < -154 + puckX) {
                                    puck.posY = -2523136 + puck.posX;
                                    int angle = puck.angle;
                                    int bounce;
                                    if (angle >= 32 && angle <= 96) {
                                        bounce = 96;
                                    } else {
                                        bounce = 224;
                                    }
                                    puck.setHeading(bounce, puck.currentSpeed);
                                    break;
                                }
                                if (puckX < 38 && puckY > 322 && puckY > 322 + puckX) {
                                    puck.posY = 5275648 + puck.posX;
                                    int angle = puck.angle;
                                    int bounce;
                                    if (angle >= 96 && angle <= 160) {
                                        bounce = 96;
                                    } else {
                                        bounce = 224;
                                    }
                                    puck.setHeading(bounce, puck.currentSpeed);
                                    break;
                                }
                                if (puckX > 154 && puckY > 322 && puckY > 514 - puckX) {
                                    puck.posY = 8421376 - puck.posX;
                                    int angle = puck.angle;
                                    int bounce;
                                    if (angle >= 96 && angle <= 160) {
                                        bounce = 160;
                                    } else {
                                        bounce = 32;
                                    }
                                    puck.setHeading(bounce, puck.currentSpeed);
                                    break;
                                }
                                // Inside the rink nothing more happens. Past a side board, posX is
                                // pinned to 0 or 192 pixels and moveBy gets one eighth of the x
                                // velocity reversed, with y unchanged. Past an end, the same is
                                // done for y with 0 or 360.
                                if (puckY >= 0 && puckY <= 360) {
                                    if (puckX >= 0 && puckX <= 192) {
                                        break;
                                    }
                                    if (puck.posX < 0) {
                                        puck.posX = 0;
                                    } else {
                                        puck.posX = 3145728;
                                    }
                                    puck.moveBy(-(puck.velocityX >> 3), puck.velocityY);
                                    break;
                                }
                                if (puck.posY < 0) {
                                    puck.posY = 0;
                                } else {
                                    puck.posY = 5898240;
                                }
                                puck.moveBy(puck.velocityX, -(puck.velocityY >> 3));
                                break;
                            }
                        case 5:
                            // After the goal message, the helpers are cleared and a face-off
                            // starts with a 40-frame message. The clock stays frozen until state 0
                            // ends.
                            if (messageTimer <= 0) {
                                scorer = null;
                                autoChase = false;
                                passTarget = null;
                                this.closestPlayer = null;
                                messageId = 5;
                                messageTimer = 40;
                                state = 0;
                                puck.setVisible(true);
                                faceOff();
                                break;
                            }
                            // Until then, the scorer's teammates other than role 0 move to points
                            // up to 69 either way from the scorer's posX and posY.
                            for (int i = 0; i < players.length; i++) {
                                Player player = players[i];
                                if (player.isTeammate(scorer) && player.role != 0) {
                                    player.moveTo(scorer.posX + random.nextInt() % 70, scorer.posY + random.nextInt() % 70);
                                }
                            }
                            Entity.sortByDepth(players);
                            break;
                        case 6:
                        case 7:
                            // A new period restarts its clock at now and freezes it at once
                            // through pauseTime, so elapsed time counts from the end of the
                            // face-off message.
                            if (messageTimer <= 0) {
                                messageId = 5;
                                messageTimer = 40;
                                state = 0;
                                periodStart = now;
                                pauseTime = now;
                                faceOff();
                            }
                            break;
                        case 8:
                            // showResult clears thread, which ends this loop after the frame.
                            if (messageTimer <= 0) {
                                showResult();
                            }
                            break;
                        default:
                            break;
                    }
                    // For a holder, the aim point lies 10 pixels (163840) ahead horizontally and
                    // 16 pixels (262144) ahead vertically, scaled by the cosine and sine of its
                    // facing. Otherwise the camera aims at the puck. That point is then centred on
                    // screen.
                    if (activePlayer == puck.holder) {
                        this.focusX = activePlayer.getX() + (Entity.mul(Entity.cos(activePlayer.angle), 163840) >> 14);
                        focusY = activePlayer.getY() + (Entity.mul(Entity.sin(activePlayer.angle), 262144) >> 14);
                    } else {
                        this.focusX = puck.getX();
                        focusY = puck.getY();
                    }
                    this.focusX -= width >> 1;
                    focusY -= height >> 1;
                    // A gap over 3 pixels is halved each frame; a smaller gap is closed at once.
                    // Example: a 40-pixel gap moves 20, 10, 5, 2 and then 3.
                    int deltaX = this.focusX - cameraX;
                    if (Math.abs(deltaX) > 3) {
                        deltaX >>= 1;
                    }
                    cameraX += deltaX;
                    if (cameraX < cameraMinX) {
                        cameraX = cameraMinX;
                    }
                    if (cameraX > cameraMaxX) {
                        cameraX = cameraMaxX;
                    }
                    int deltaY = focusY - cameraY;
                    if (Math.abs(deltaY) > 3) {
                        deltaY >>= 1;
                    }
                    cameraY += deltaY;
                    if (cameraY < cameraMinY) {
                        cameraY = cameraMinY;
                    }
                    if (cameraY > cameraMaxY) {
                        cameraY = cameraMaxY;
                    }
                    ((Canvas) this.view).repaint();
                    ((Canvas) this.view).serviceRepaints();
                }
                // Frames are paced to 100 ms: the loop waits on its own monitor for the remaining
                // time and starts at once if a frame overran. Repaints happen only while not
                // paused.
                long delay = frameStart + 100L - System.currentTimeMillis();
                if (delay > 0L) {
                    synchronized (this) {
                        wait(delay);
                    }
                }
            }
        } catch (InterruptedException e) {}
        // Lets a waiting later run proceed.
        loopActive = false;
    }

    // Keeps the puck at the holder's stick, offset by the holder's facing direction.
    private void attachPuck() {
        // aimOffsets holds pixels, so the shift by 14 puts them in posX and posY units. Example:
        // direction 1 places the puck 8 pixels right of the holder and 11 pixels toward smaller y.
        Entity holder = puck.holder;
        if (holder != null) {
            puck.posX = holder.posX + (aimOffsets[2 * holder.direction] << 14);
            puck.posY = holder.posY + (aimOffsets[2 * holder.direction + 1] << 14);
            puck.moveBy(0, 0);
        }
    }

    public void selectActivePlayer() {
        // If a teammate outside role 0 holds the puck, control goes to it and it heads toward its
        // home angle. Otherwise the nearest of units playerTeamStart+1 to +5 takes control and
        // chases the puck: any of them when the puck is loose, mode 1 when it is held. This
        // happens unless that nearest unit is already in control.
        if (activePlayer.isTeammate((Player) puck.holder) && ((Player) puck.holder).role != 0) {
            activePlayer = (Player) puck.holder;
            activePlayer.setHeading(activePlayer.homeAngle(), activePlayer.speed);
            autoChase = false;
        } else {
            Player nearest = findPlayer(puck, playerTeamStart + 1, 5, puck.holder == null ? 0 : 1);
            if (nearest != null && nearest != activePlayer) {
                activePlayer = nearest;
                activePlayer.chase(puck);
                autoChase = true;
            }
        }
    }

    public void stop() {
        // The run loop notices at its next check and ends after the current frame; loopActive
        // stays set until then.
        thread = null;
    }

    public void start() {
        // A thread left from an earlier call stops at its next check, because thread no longer
        // names it, and the new run waits on loopActive until it has.
        thread = new Thread(this);
        thread.start();
    }

    public Player findPlayer(Entity from, int first, int count, int mode) {
        // Scans units first to first + count - 1, which must stay inside the 12-entry array,
        // skipping from itself. Mode 0 takes the nearest unit. Mode 1 takes only units with side
        // below 6 at smaller y than from, or side 6 or more at larger y. Mode 2 takes only units
        // ahead along from's vertical velocity, with zero counting as downward. Mode 3 returns the
        // first unit within distance 100. Returns null when none qualifies.
        int bestDistance = Integer.MAX_VALUE;
        Player best = null;
        for (int i = first; i < first + count; i++) {
            Player player = players[i];
            if (player != from) {
                switch (mode) {
                    case 0:
                        {
                            int distance = from.distance(player);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = player;
                            }
                            break;
                        }
                    case 1:
                        if (player.side < 6 && player.posY < from.posY || player.side >= 6 && player.posY > from.posY) {
                            int distance = from.distance(player);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = player;
                            }
                        }
                        break;
                    case 2:
                        if (from.velocityY >= 0 && player.posY > from.posY || from.velocityY < 0 && player.posY < from.posY) {
                            int distance = from.distance(player);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = player;
                            }
                        }
                        break;
                    case 3:
                        if (from.distance(player) < 100) {
                            return player;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return best;
    }

    public boolean hasClearPath(Player player) {
        // For a side below 6, checks units 7-11, otherwise units 1-5. It reports a blocker when
        // one is within 15 pixels (245760) sideways and up to 20 pixels (327680) ahead: toward
        // larger y for a side below 6, toward smaller y otherwise.
        int first = player.side < 6 ? 7 : 1;
        for (int i = first; i < first + 5; i++) {
            Entity opponent = players[i];
            if (Math.abs(player.posX - opponent.posX) < 245760 && (player.side < 6 && opponent.posY > player.posY && opponent.posY < player.posY + 327680
                    || player.side >= 6 && opponent.posY < player.posY && opponent.posY > player.posY - 327680)) {
                return false;
            }
        }
        return true;
    }
}
