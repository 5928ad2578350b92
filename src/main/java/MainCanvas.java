/*
 * Runs the MIDlet's screens and the game around them. run() executes on its own thread and does
 * the startup work. It loads strings, a splash bitmap, images, sounds and boards from resources
 * while advancing a progress bar. It then restores saved settings, builds the main and pause
 * menus, and ends by showing the main menu. After that, the state field decides what paint and
 * keyPressed do: in state 1 they go to the current GameLoop, in state 2 the current InfoPanel is
 * drawn over a tiled background and receives the keys, and state 0 covers loading. Menu selections
 * come back through onItemSelected, which builds option screens, writes the four settings bytes to
 * record store "s_", and starts, pauses, resumes or stops the game loop.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// main canvas of the MIDlet
// - displays application menus and implements different options
public class MainCanvas extends FullCanvas implements Runnable {
    // index into 'durations' of the selected round length
    private int difficultyIndex;

    // minutes per round for each option (shown as "3x N min")
    private final byte[] durations = {1,2,3};

    // the opponent's team, an index into messages
    public int selectedLevel = 1;

    // the player's team, an index into messages
    public int selectedSpeed = 0;

    private final boolean paused = false;

    // main MIDlet
    public GMIDlet midlet;

    // string literals loaded from '/st'
    public static String[] strings;

    // messages loaded from '/msg'
    public String[] messages;

    /**
     * Both are built once near the end of run() and use the start board as their background;
     * gameMenu is the pause menu, and playItem, its default item, resumes the game.
     */
    public InfoPanel mainMenu;
    public InfoPanel gameMenu;

    // menu items handled by the canvas
    public Label playItem;
    public Label startItem;
    private Label soundToggle;
    private Label vibrateToggle;

    /**
     * Built in run() from durations, with one "3x N min" entry per option; its selection is copied
     * into difficultyIndex.
     */
    private Label durationList;
    public Label scoreItem;
    public Label quitItem;
    private Label saveItem;
    public Label restartItem;
    public Label mainMenuItem;
    private Label confirmItem;
    public Label helpItem;
    public Label aboutItem;
    public Label closeItem;
    public Label optionsItem;
    public Label progressBar;

    /**
     * Recreated each time the start screen opens; both show the same team labels, and the handlers
     * in onItemSelected keep the two selections different.
     */
    private Label speedList;
    private Label levelSelector;

    public Display display;

    /**
     * The panel painted and given keys outside state 1; setCurrentScreen links each new panel to
     * the one before it through previous.
     */
    private InfoPanel currentScreen;
    private GameLoop currentGame;

    // index of the string shown before a game starts (-1 for none)
    private int helpIndex = -1;

    // splash bitmap
    private short[] splashBitmap;

    // round length in seconds
    public int getDuration() {
        // difficultyIndex must be 0..2; for example, index 2 gives durations[2] = 3, which is 180
        // seconds.
        return durations[difficultyIndex] * 60;
    }

    /**
     * Only the MIDlet and its Display are kept here; strings, menus, topOffset and the progress
     * bar are created in run(), so the screens depend on run() having completed.
     */
    public MainCanvas(GMIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
    }

    /**
     * Called by the platform when the canvas becomes visible, and directly by
     * setCurrentScreen(null); the game is resumed only in state 1.
     */
    public void showNotify() {
        repaintNeeded = true;
        if ( state == 1 ) {
            currentGame.resume();
        }
    }

    /**
     * When the canvas is hidden mid-game, the game is paused and the pause menu is put in front,
     * so returning to the canvas shows the menu rather than resuming play at once.
     */
    public void hideNotify() {
        if ( state != 1 ) return;
        currentGame.pause();
        repaintNeeded = true;
        setCurrentScreen( gameMenu );
        state = 2;
        repaint();
    }

    /**
     * The resource holds a short count followed by that many UTF strings, each added as type-2
     * text. Any exception, such as a missing or truncated resource, is swallowed and the current
     * screen stays as it is.
     */
    private void loadScreen( String name ) {
        try {
            DataInputStream input = new DataInputStream( getClass().getResourceAsStream("/"+name) );
            // The panel height leaves out topOffset, the header strip that paint draws above
            // panels in state 2.
            InfoPanel res = new InfoPanel( getWidth()-6, getHeight()-topOffset );
            res.spacing = 20;
            res.columns = 1;
            // Pre-decrementing runs the body exactly count times; a count of zero or less adds no
            // text.
            for ( short count = input.readShort(); --count>=0; ) {
                res.addText( 2, input.readUTF() );
            }
            input.close();
            res.defaultItem = InfoPanel.DEFAULT_ITEM;
            res.layout();
            setCurrentScreen(res);
        } catch ( Exception ex ) {}
        
    }

    /**
     * Writes volume, difficultyIndex, selectedLevel and selectedSpeed, one byte each, in the same
     * order run() reads them back. Each cast keeps only the low 8 bits.
     */
    public void saveSettings() {
        byte[] data = new byte[4];
        int dataPos = 0;
        data[dataPos++] = (byte)midlet.volume;
        data[dataPos++] = (byte)difficultyIndex;
        data[dataPos++] = (byte)selectedLevel;
        data[dataPos++] = (byte)selectedSpeed;

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore( "s_", true);
            // In a new store the first addRecord gets record ID 1, so every later save overwrites
            // that same record.
            if ( store.getNumRecords() == 0 ) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord( 1, data, 0, data.length );
            }
            store.closeRecordStore();
        } catch ( RecordStoreException ex) {
            // If saving fails, the store is closed if it was opened and the error is dropped,
            // leaving the old settings in place.
            try {
                if ( store != null )
                    store.closeRecordStore();
            } catch ( RecordStoreException __ ) {}
        }

    }

    // shows the panel that ends a game and stops the game loop
    public void showResult( InfoPanel panel, boolean success ) {
        // The result panel offers the main menu as its default and restart as its alternate. The
        // loop is stopped and released, and sound 1 is played on success, sound 2 otherwise.
        repaintNeeded = true;
        panel.defaultItem = mainMenuItem;
        panel.alternateItem = restartItem;
        panel.listener = this;
        setCurrentScreen(panel);
        state = 2;
        currentGame.stop();
        currentGame = null;
        midlet.playSound( success ? 1 : 2 );
    }

    public void paint( Graphics g ) {
        // force clip region
        g.translate( -g.getTranslateX(), -g.getTranslateY() );
        // translate() adds to the current origin, so it is first reset to zero and the clip
        // widened to the whole canvas before anything is drawn.
        g.setClip( 0, 0, getWidth(), getHeight() );

        // The GMIDlet drawing helpers use these static fields, so they must be set before any
        // drawImage or drawBitmap call.
        GMIDlet.graphics = g;
        GMIDlet.directGraphics = DirectUtils.getDirectGraphics( GMIDlet.graphics );

        // draw current game state
        if ( state == 1 ) {
            // While the game runs it draws the whole frame itself; no panel or background is
            // painted.
            currentGame.paint(g);
        } else if ( currentScreen != null ) {
            // Menus in state 2 get a tiled background and header; the loading screen of state 0 is
            // drawn on plain white.
            if ( state != 0 ) {
                // fill background with tile 12
                int by = GMIDlet.imageHeight( 12 );
                int bx = GMIDlet.imageWidth( 12 );
                // Steps by the tile's own size, so the last row and column may extend past the
                // canvas edge and be clipped.
                for ( int y=0; y<getHeight(); y += by ) {
                    for ( int x=0; x<getWidth(); x += bx ) {
                        GMIDlet.drawImage( 12, x, y, Graphics.TOP|Graphics.LEFT );
                    }
                }
                // Image 0 is the header, centred at the top; run() sets topOffset to its height
                // plus 2.
                GMIDlet.drawImage( 0, getWidth()>>1, 2, Graphics.TOP|Graphics.HCENTER );
                // Moves the origin below the header, matching the panel heights of
                // getHeight()-topOffset.
                g.translate( -g.getTranslateX(), topOffset - g.getTranslateY() );
            } else {
                g.setColor( 0xffffff );
                g.fillRect(0,0, getWidth(), getHeight() );
            }
            // Panels are built getWidth()-6 wide, so a 3-pixel x offset centres them.
            g.translate( 3-g.getTranslateX(), 0 );
            currentScreen.paint(g);
        } else if ( splashBitmap != null ) {
            // The splash appears only when no panel exists yet, on a black background.
            g.setColor(0x000000);
            g.fillRect( 0,0, getWidth(), getHeight() );
            GMIDlet.drawBitmap(splashBitmap, getWidth()>>1, getHeight()>>1, Graphics.HCENTER|Graphics.VCENTER);
            g.setFont( GMIDlet.font );
        }
    }


    // 0 = loading, 1 = game running, 2 = menus
    private int state = 0;

    private boolean repaintNeeded;
    
    /**
     * Set in run() to the header image height plus 2; panels and paint use it to sit below the
     * header.
     */
    public int topOffset;
    /**
     * Share of the progress bar filled while images load; boards add up to 20 more, after which it
     * is set to fixed steps of 90, 94, 97 and 100.
     */
    private final int progressTotal = 70;
    private final int barHeight = 20;

    /**
     * The order matters: strings and InfoPanel statics come before any panel, the first two images
     * before the loading screen, and the boards before the menus that use one as their background.
     */
    public void run() {
        Entity board;
        byte boardIndex = 0;

        short boardCount;
        long splashTime = 0;

        try {
            {
                DataInputStream st = new DataInputStream( getClass().getResourceAsStream("/st") );
                strings = GMIDlet.readStrings( st);
                st.close();

                DataInputStream messageStream = new DataInputStream( getClass().getResourceAsStream("/msg") );
                messages = GMIDlet.readStrings( messageStream);
                messageStream.close();

                // Static context for every InfoPanel, so it must be set before the first panel is
                // created.
                InfoPanel.display = display;
                InfoPanel.canvas = this;

                try {
                    // Shows the splash for 2 seconds. If /br is missing or unreadable, the
                    // exception skips the splash entirely.
                    DataInputStream bitmap = new DataInputStream( getClass().getResourceAsStream("/br") );
                    splashBitmap = GMIDlet.readBitmap(bitmap, -1);
                    bitmap.close();
                    // setCurrent() makes the canvas visible, which triggers a paint; if it is
                    // already current, a repaint is requested instead.
                    if ( display.getCurrent() != this ) {
                        display.setCurrent(this);
                    } else {
                        repaint();
                    }
                    try {
                        Thread.sleep(2000);
                    } catch ( InterruptedException ex) {}
                    splashBitmap = null;
                } catch ( Exception ex) {}

            
                // Deadline for leaving the loading screen; the end of run() sleeps until it has
                // passed, so loading lasts at least 3 seconds from this point.
                splashTime = System.currentTimeMillis() + 3000;            
                DataInputStream levels = new DataInputStream( getClass().getResourceAsStream("/l") );
            
                // /l starts with the image count, then the bitmaps in order, the board index byte
                // and the sound data.
                short levelCount = levels.readShort();
                GMIDlet.setImageCount( levelCount );

                {
                    int level = 0;
                    // Images 0 and 1 must be loaded before the loading screen: image 0 sets
                    // topOffset and image 1's height sets the gaps. Image 1 is dropped at the end
                    // of run().
                    GMIDlet.readBitmap( levels, level++ );
                    GMIDlet.readBitmap( levels, level++ );
                    topOffset = GMIDlet.imageHeight(0)+2;

                    InfoPanel screen = new InfoPanel(getWidth()-6, getHeight());
                    screen.margin = 0;
                    Label tempItem = new Label(6, new byte[] {1,17});
                    screen.addItem( tempItem );
                    // Splits the height left over after image 1, less 4 pixels, into thirds used
                    // as spacing.
                    tempItem.gap = (getHeight()-GMIDlet.imageHeight(1) -4)/3;
                    // data[0] is the value advanced during loading; the same label is later reused
                    // as the game screen's bar.
                    progressBar = new Label(7, new byte[]{0, 50, 4} );
                    progressBar.gap = tempItem.gap;
                    screen.addItem( progressBar);
                    screen.layout();

                    if ( display.getCurrent() != this ) {
                        display.setCurrent(this);
                    }
                    setCurrentScreen(screen);
                    // Spreads progressTotal over the remaining images; for example, with 16 images
                    // and 2 already read, 70/14 = 5 per image. Integer division can leave the
                    // total below 70, and levelCount must be greater than 2.
                    int increment = progressTotal / (levelCount-level);

                    // The 200 ms pause after each image lets the bar visibly advance.
                    while ( level < GMIDlet.images.length ) {
                        GMIDlet.readBitmap( levels, level++ );
                        ((byte[])progressBar.data)[0] += increment;
                        repaint();
                        try {
                            Thread.sleep(200);
                        } catch ( InterruptedException ex) {}
                    }
                }
            
                    
                // The byte after the bitmaps picks which board serves as the menu background.
                boardIndex = levels.readByte();
                midlet.loadSounds( levels);
                levels.close();

                DataInputStream sprites = new DataInputStream( getClass().getResourceAsStream("/spr") );

                // /spr starts with the board count; each board adds 20/boardCount to the bar, so 4
                // boards add 5 each.
                boardCount = sprites.readShort();
                Entity.allocate(boardCount);

                int max = 20 / boardCount;

                for ( int i=0; i < boardCount; i++ ) {
                    Entity.loadBoard( sprites );
                    ((byte[])progressBar.data)[0] += max;
                    repaint();
                }
                sprites.close();
            } 
        } catch ( IOException ex ) {}

        ((byte[])progressBar.data)[0] = 90;

        // get current level and speed settings (if they exist)
        // from raw data store with name 's_'
        {
            // The store is opened without creating it, so on first run this throws and the field
            // defaults stay. The byte order matches saveSettings.
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("s_",false);
                byte[] data = store.getRecord( 1 );
                if ( data != null ) {
                    int dataPos = 0;
                    midlet.volume = data[dataPos++];
                    difficultyIndex = data[dataPos++];
                    selectedLevel = data[dataPos++];
                    selectedSpeed = data[dataPos++];
                }
                store.closeRecordStore();
            } catch ( RecordStoreException ex ) {
                if ( store != null ) {
                    try {
                        store.closeRecordStore();
                    } catch ( RecordStoreException __ ) {}
                }
            }
        }

        ((byte[])progressBar.data)[0] = 94;
        repaint();

        // The board is initialised against the canvas size; setCurrentScreen(null) later switches
        // these values to the game's size.
        Entity.screenWidth = getWidth();
        Entity.screenHeight = getHeight();

        // initialize current board
        board = Entity.boards[boardIndex];
        board.reset();
        board.setVisible(true);
        board.init();
        // owner is set to -1 after init(), so it is not left at whatever init() assigned.
        board.owner = -1;

        // create main menu
        mainMenu = new InfoPanel(getWidth()-6, getHeight()-topOffset);
        mainMenu.background = Entity.boards[boardIndex];

        // Menu texts come from the /st strings by index.
        startItem = new Label(0, strings[4]);
        optionsItem = new Label(0, strings[3]);
        helpItem = new Label(0, strings[7]);
        aboutItem = new Label(0, strings[8]);
        quitItem = new Label(0, strings[1]);

        mainMenu.addItem(startItem);
        mainMenu.addItem(optionsItem);
        mainMenu.addItem(helpItem);
        mainMenu.addItem(aboutItem);
        mainMenu.addItem(quitItem);
        mainMenu.layout();

        // Setting listener routes this menu's selections to onItemSelected.
        mainMenu.listener = this;
        mainMenu.wrapping = true;

        // build pause menu
        playItem = new Label(    0, strings[20]);
        scoreItem = new Label(   0, strings[6]);
        // This label carries its text together with the main menu panel; several screens use it as
        // their default item.
        mainMenuItem = new Label(5, new Object[] { strings[2], mainMenu });
            
        restartItem = new Label(   0, strings[5]);
        closeItem = new Label(   0, strings[9]);
            
        gameMenu = new InfoPanel(getWidth()-6, getHeight()-topOffset);
        gameMenu.background = Entity.boards[boardIndex];
        // optionsItem and helpItem are the same objects used in mainMenu, so onItemSelected treats
        // them alike from either menu.
        gameMenu.addItem(restartItem);
        gameMenu.addItem(optionsItem);
        gameMenu.addItem(helpItem);
        gameMenu.addItem(closeItem);
        // playItem is not in the list; it is reachable only as the default item.
        gameMenu.defaultItem = playItem;
        gameMenu.layout();

        gameMenu.listener = this;
        gameMenu.wrapping = true;

        midlet.playSound(0);
        ((byte[])progressBar.data)[0] = 97;
        repaint();
        
        // Both toggles share one pair of strings; selection 0 means the feature is on, as
        // onItemSelected reads it.
        final String[] checkboxStrings = new String[] {strings[18], strings[19]};
        soundToggle = new Label( 0, checkboxStrings);
        vibrateToggle = new Label(0, checkboxStrings);
        String[] levelOptions = new String[durations.length];
        for ( int i=0; i < levelOptions.length; i++ ) {
            // Builds, for example, "3x 2 min" for durations[1].
            levelOptions[i] = "3x "+durations[i]+" min";
        }
        durationList = new Label(0, levelOptions);
        // A non-negative helpIndex makes the first confirm show strings[22] before the game
        // starts; a height of exactly 65 skips it.
        if ( getHeight() != 65 ) {
            helpIndex = 22;
        }
        ((byte[])progressBar.data)[0] = 100;
        repaint();

        // Sleeps only for whatever remains of the 3-second deadline, if anything.
        long sleepTime = splashTime - System.currentTimeMillis();
      
        if ( sleepTime > 0 ) {
            try {
                Thread.sleep( sleepTime );
            } catch ( InterruptedException ex) {}
        }

        // Image 1 was needed only for the loading screen.
        GMIDlet.images[1] = null;

        midlet.startGame();

        // Menus become active only after all loading is done; until then keys go to the loading
        // panel.
        state = 2;
        setCurrentScreen(mainMenu);
    }

    /**
     * In state 1 the key coded -6 opens the pause menu and every other key goes to the game; in
     * other states the current panel handles the key.
     */
    public void keyPressed( int code ) {
        if ( state == 1 ) {
            if ( code == -6 ) {   // pause menu
                currentGame.pause();
                // Laid out again before showing, since the pause menu is reused after every pause.
                gameMenu.layout();
                setCurrentScreen( gameMenu );
                repaintNeeded = true;
                state = 2;
                repaint();
            } else {
                currentGame.keyPressed(code);
            }
        } else {
            if ( currentScreen != null ) {
                currentScreen.handleKey(code);
            }
        }
    }

    /**
     * Dispatches on the identity of the selected label, so each branch matches only the exact
     * instance created here or in run().
     */
    public void onItemSelected( Label item, InfoPanel panel ) {
        if ( item == null ) {
            return;
        } else if ( item == startItem ) {
            currentScreen = new InfoPanel(getWidth()-6, getHeight()-topOffset);
            Label[] levels = new Label[messages.length];
            for ( int i=0; i < levels.length; i++ ) {
                // Entry i pairs the team name with a byte pair beginning 19+i, so every entry
                // carries a different value.
                levels[i] = new Label( 6, new Object[] { "  "+messages[i], new byte[] {(byte)(19+i), 6 }});
            }
            speedList = currentScreen.addChoice( 0, levels );
            speedList.setSelected( selectedSpeed );
            levelSelector = currentScreen.addChoice( 0, levels );
            levelSelector.setSelected( selectedLevel );
            durationList.setSelected( difficultyIndex );
            currentScreen.addItem(durationList);
            confirmItem = currentScreen.addText( 0, strings[24] );
            currentScreen.defaultItem = mainMenuItem;
            currentScreen.wrapping = true;
            currentScreen.layout();
            currentScreen.listener = this;
            setCurrentScreen(currentScreen);
        } else if ( item == speedList ) {
            // Keeps the teams distinct. If the player picks the opponent's team, the opponent
            // moves down one, wrapping to the last; for example, with 3 teams and both at 0, the
            // opponent becomes 2.
            selectedSpeed = speedList.getSelected();
            if ( selectedSpeed == selectedLevel ) {
                selectedLevel--;
                if ( selectedLevel < 0 ) {
                    selectedLevel = ((Object[])levelSelector.data).length - 1;
                }
                levelSelector.setSelected( selectedLevel );
            }
        } else if ( item == levelSelector ) {
            // If the opponent is set to the player's team, it moves up one, wrapping to 0; with 3
            // teams and both at 2, it becomes 0.
            selectedLevel = levelSelector.getSelected();
            if ( selectedSpeed == selectedLevel ) {
                selectedLevel++;
                if ( selectedLevel >= ((Object[])levelSelector.data).length ) {
                    selectedLevel  = 0;
                }
                levelSelector.setSelected( selectedLevel );
            }
        } else if ( item == confirmItem || item == restartItem ) {
            
            // Settings are saved on every confirm or restart, before the help screen or the game
            // appears.
            saveSettings();
            confirmItem = null;
            levelSelector = null;

            // With helpIndex set, the help text is shown once and this returns without creating a
            // game loop; selecting the text confirms again and starts the game.
            if ( helpIndex >= 0 ) {
                currentScreen = new InfoPanel(getWidth()-6, getHeight()-topOffset);
                currentScreen.spacing = 20;
                currentScreen.columns = 1;
                confirmItem = currentScreen.addText( 2, strings[helpIndex] );
                helpIndex = -1;
                currentScreen.listener = this;
                currentScreen.defaultItem = mainMenuItem;
                currentScreen.layout();
                setCurrentScreen(currentScreen);
                return;
            } else if ( currentGame != null ) {
                currentGame.stop();
                currentGame = null;
            }
            currentGame = new GameLoop(this);
            // Passing the shared progressBar reuses the loading bar, reset to 0, instead of
            // creating a new label.
            setCurrentScreen( buildGameScreen(progressBar) );
            currentGame.start();
        } else if ( item == playItem ) {
            // A null screen switches to state 1, and setCurrentScreen's call to showNotify resumes
            // the game.
            setCurrentScreen(null);
            currentGame.resume();
        } else if ( item == aboutItem ) {
            loadScreen( "ab" );
        } else if ( item == helpItem ) {
            loadScreen( "he" );
        } else if ( item == quitItem ) {
            midlet.quit();
        } else if ( item == closeItem ) {
            // Ends the game and shows the main menu; the state stays 2.
            currentGame.stop();
            currentGame = null;
            setCurrentScreen(mainMenu);
        } else if ( item == optionsItem ) {
            // Each toggle is set from the MIDlet's current flags, bit 1 and bit 8, with index 0
            // meaning enabled.
            InfoPanel current = new InfoPanel( getWidth()-6, getHeight()-topOffset );
            current.wrapping = true;

            current.addText(1, strings[14]);
            soundToggle.setSelected( midlet.isEnabled(1) ? 0 : 1 );
            current.addItem( soundToggle);
            vibrateToggle.setSelected( midlet.isEnabled(8) ? 0 : 1 );
            current.addText( 1,strings[17] );
            current.addItem( vibrateToggle );

            // A fresh save label each time, so the identity check only matches this options
            // screen.
            saveItem = new Label(0, strings[10]);
            current.defaultItem = saveItem;
            current.listener = this;
            current.layout();

            setCurrentScreen(current);
        } else if ( item == soundToggle  ) {
            midlet.setEnabled(1, soundToggle.getSelected() == 0 );
        } else if ( item == vibrateToggle ) {
            midlet.setEnabled(8, vibrateToggle.getSelected() == 0 );
        } else if ( item == saveItem ) {
            saveItem = null;
            saveSettings();
            // Returns to the screen that opened the options; the argument is read before
            // setCurrentScreen clears the link.
            setCurrentScreen( panel.previous );
        } else if ( item == durationList ) {
            difficultyIndex = durationList.getSelected();
        }
    }

    /**
     * With a label given, it is reused; with null, a new bar is created and the panel wraps. The
     * gap divides the free height into thirds, using the status label's existing gap in the
     * calculation before it is overwritten.
     */
    private InfoPanel buildGameScreen( Label progressDisplay ) {
        InfoPanel current = new InfoPanel( getWidth()-6, getHeight()-topOffset );
        Label status = new Label(1, strings[0]);
        current.addItem(status);
        if ( progressDisplay == null ) {
            progressDisplay = new Label(7, new byte[] {0, 50, 4, 10});
            current.wrapping = true;
        }
        status.gap = (current.height -current.margin - status.gap - status.getHeight() - progressDisplay.gap - progressDisplay.getHeight())/3;

        progressDisplay.gap = status.gap;
        current.addItem( progressDisplay );
        ((byte[])progressDisplay.data)[0] = 0;

        current.listener = this;
        current.layout();
        return current;
    }

    /**
     * Codes 48 to 57 are the MIDP keys '0' to '9' and 35 is '#', so 2, 4, 6 and 8 act as
     * directions and '#' as select; unlisted keys give 0.
     */
    public int keyToIndex( int key ) {
        switch ( key ) {
        case -1: case 50: return 3;  // up
        case -5: case 35: return 9;  // select
        case -4: case 54: return 2;  // right
        case -3: case 52: return 1;  // left
        case -2: case 56: return 4;  // down

        case 48: return 10;
        case 49: return 5;
        case 51: return 6;
        case 53: return 11;
        case 55: return 7;
        case 57: return 8;

        default: return 0;
        }
    }

    // shows a panel, or returns to the running game when p is null
    public void setCurrentScreen( InfoPanel p ) {
        // Clearing the outgoing panel's link keeps the back-chain one step long.
        if ( currentScreen != null && currentScreen.previous != null ) {
            currentScreen.previous = null;
        }

        if ( p != null ) {
            p.previous = currentScreen;
            currentScreen = p;
            currentScreen.onShow();
            // Menus use the canvas size, while the game branch below uses the game's own size.
            Entity.screenWidth = getWidth();
            Entity.screenHeight = getHeight();
            repaint();
        } else {
            // The state is set to 1 before showNotify() because showNotify() resumes the game only
            // in state 1. Entity then takes the game's screen size instead of the canvas size.
            InfoPanel.current = null;
            state = 1;
            Entity.screenWidth = currentGame.width;
            Entity.screenHeight = currentGame.height;
            showNotify();
        }
    }
}
