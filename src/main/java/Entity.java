import java.io.DataInputStream;
import java.io.IOException;

// a sprite on the screen: the puck, the target arrow, every unit (Player extends it) and the
// menu sprite
// - positions and speeds are 14-bit fixed point (1 << 14 is one pixel)
// - headings run 0-255 a turn: 0 up, 64 right, 128 down, 192 left
public class Entity {
    // goalies and the target arrow at the top goal face down, the ones at the bottom face up
    public static final int FACING_DOWN = 1;
    public static final int FACING_UP = 2;

    // size of the screen that draw() checks onScreen against
    public static int screenWidth;
    public static int screenHeight;

    // menu sprites loaded from '/spr'
    public static Entity[] boards;
    private static int boardCount;

    // sprite graphics shared by all entities: 0 puck, 1 target arrow, 2 opponent unit,
    // 3 player's unit, 4 menu sprite
    private static final int GRAPHIC_COUNT = 8;
    private static short[][] bitmaps = new short[GRAPHIC_COUNT][];
    private static int[] columns = new int[GRAPHIC_COUNT];
    private static int[] rows = new int[GRAPHIC_COUNT];

    // drawing order made by sortByDepth, as indices into the sorted list
    private static int[] drawOrder;

    // sine of a quarter turn in 64 steps, 14-bit fixed point
    private static final short[] SINES = {
        0,402,804,1205,1606,2006,2404,2801,3196,3590,3981,4370,4756,5139,5520,5897,
        6270,6639,7005,7366,7723,8076,8423,8765,9102,9434,9760,10080,10394,10702,11003,11297,
        11585,11866,12140,12406,12665,12916,13160,13395,13623,13842,14053,14256,14449,14635,14811,14978,
        15137,15286,15426,15557,15679,15791,15893,15986,16069,16143,16207,16261,16305,16340,16364,16379,
        16384
    };

    // tangent of (k + 0.5) steps for k = 0..31, 14-bit fixed point: the bounds between
    // neighbouring headings in the first eighth of a turn, used by angleOf
    private static final short[] TANGENT_BOUNDS = {
        201,603,1007,1411,1817,2225,2636,3050,3469,3891,4318,4751,5190,5636,6090,6552,
        7023,7504,7997,8501,9018,9549,10096,10659,11241,11842,12466,13113,13786,14487,15220,15987
    };

    // position, pixels << 14
    public int posX;
    public int posY;

    // motion a frame, fixed point
    public int velocityX;
    public int velocityY;

    // heading 0-255 (callers may push it out of range, so it is masked when used)
    public int angle;

    // own top speed and the speed it moves at now, fixed point
    public int speed = 0xC000;
    public int currentSpeed;

    // home spot in pixels
    public int homeX;
    public int homeY;

    // heading in eighths of a turn (0 up, 2 right, 4 down, 6 left), picks the sprite column
    public int direction;

    // animation frame (sprite row) and the updates counted towards the next frame
    public int frame;
    public int frameTimer;

    // FACING_DOWN, FACING_UP or 0 (drawn by direction)
    public int facing;

    public boolean visible;

    // set by draw(): whether the entity's centre lies on the screen
    public boolean onScreen;

    // the unit holding the puck (used on the puck)
    public Entity holder;

    // updates since the puck was taken or shot; also the tick of the path
    public int holdTicks;

    // (start tick, dx, dy) triples moved along while holdTicks runs, and the current triple
    public byte[] path;
    public int pathIndex;

    public int owner;

    // index into the graphic table, -1 for none
    private int graphic = -1;

    private boolean animating;

    public Entity() {
    }

    public Entity(Entity e) {
        graphic = e.graphic;
        speed = e.speed;
        homeX = e.homeX;
        homeY = e.homeY;
        facing = e.facing;
        visible = e.visible;
        animating = e.animating;
        frame = e.frame;
        frameTimer = e.frameTimer;
        posX = e.posX;
        posY = e.posY;
    }

    public static int mul( int a, int b ) {
        return (int)(((long)a * b) >> 14);
    }

    public static int div( int a, int b ) {
        if ( b == 0 ) {
            return 0;
        }
        return (int)(((long)a << 14) / b);
    }

    public static int sqrt( int x ) {
        if ( x <= 0 ) {
            return 0;
        }
        return (int)isqrt( (long)x << 14 );
    }

    // x component of heading a
    public static int cos( int a ) {
        return sine( a );
    }

    // y component of heading a (screen y grows down, so heading 0 gives -1.0)
    public static int sin( int a ) {
        return -sine( a + 64 );
    }

    // heading 0-255 of the vector (dx, dy); (0, 0) gives 0
    public static int angleOf( int dx, int dy ) {
        if ( dx == 0 && dy == 0 ) {
            return 0;
        }
        long ax = Math.abs( (long)dx );
        long ay = Math.abs( (long)dy );
        // angle away from the vertical axis, 0-64
        int v;
        if ( ax <= ay ) {
            v = eighth( ax, ay );
        } else {
            v = 64 - eighth( ay, ax );
        }
        if ( dx >= 0 ) {
            return dy <= 0 ? v : 128 - v;
        }
        return dy > 0 ? 128 + v : (256 - v) & 255;
    }

    // heading steps 0-32 whose tangent is nearest n / d (0 <= n <= d, d > 0)
    private static int eighth( long n, long d ) {
        long ratio = (n << 14) / d;
        int low = 0;
        int high = TANGENT_BOUNDS.length;
        // counts the bounds not above ratio
        while ( low < high ) {
            int mid = (low + high) >> 1;
            if ( TANGENT_BOUNDS[mid] <= ratio ) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    // mathematical sine of heading a, read off the quarter-wave table
    private static int sine( int a ) {
        a &= 255;
        if ( a <= 64 ) {
            return SINES[a];
        } else if ( a <= 128 ) {
            return SINES[128 - a];
        } else if ( a <= 192 ) {
            return -SINES[a - 128];
        }
        return -SINES[256 - a];
    }

    private static long isqrt( long n ) {
        long root = 0;
        long bit = 1L << 62;
        while ( bit > n ) {
            bit >>= 2;
        }
        while ( bit != 0 ) {
            if ( n >= root + bit ) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    // fixed-point length of (x, y), as sqrt(mul(x,x) + mul(y,y)) but with the sum kept in a long
    // so that vectors longer than 362 px do not overflow
    private static int length( int x, int y ) {
        long sum = (((long)x * x) >> 14) + (((long)y * y) >> 14);
        // each square is at most 2^48 after the shift, so only this shift could overflow
        if ( sum > (Long.MAX_VALUE >> 14) ) {
            sum = Long.MAX_VALUE >> 14;
        }
        long root = isqrt( sum << 14 );
        return root > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)root;
    }

    private void setAngle( int a ) {
        angle = a & 255;
        direction = ((angle + 16) & 255) >> 5;
    }

    // steer: heading and current speed
    public void setHeading( int a, int newSpeed ) {
        setAngle( a );
        currentSpeed = newSpeed;
        velocityX = mul( newSpeed, cos( angle ) );
        velocityY = mul( newSpeed, sin( angle ) );
    }

    /**
     * Sets the motion from a fixed-point vector. (0, 0) stops and keeps the heading. A vector
     * longer than the top speed is scaled down to it; a shorter one is kept exactly.
     */
    public void moveBy( int vx, int vy ) {
        if ( vx == 0 && vy == 0 ) {
            velocityX = 0;
            velocityY = 0;
            currentSpeed = 0;
            return;
        }
        setAngle( angleOf( vx, vy ) );
        int top = speed < 0 ? 0 : speed;
        int len = length( vx, vy );
        if ( len > top ) {
            vx = (int)((long)vx * top / len);
            vy = (int)((long)vy * top / len);
            len = top;
        }
        velocityX = vx;
        velocityY = vy;
        currentSpeed = len;
    }

    // heads for the fixed-point point (x, y)
    public void moveTo( int x, int y ) {
        moveBy( x - posX, y - posY );
    }

    public void chase( Entity e ) {
        moveTo( e.posX, e.posY );
    }

    // turns to face e, keeping the current speed
    public void turnTowards( Entity e ) {
        setHeading( angleOf( e.posX - posX, e.posY - posY ), currentSpeed );
    }

    // turns by turn and changes the current speed by delta (never below 0)
    public void accelerate( int turn, int delta ) {
        int s = currentSpeed + delta;
        setHeading( angle + turn, s < 0 ? 0 : s );
    }

    // places the entity at pixel (x, y)
    public void setPosition( int x, int y ) {
        posX = x << 14;
        posY = y << 14;
    }

    public int getX() {
        return posX >> 14;
    }

    public int getY() {
        return posY >> 14;
    }

    public void resetToHome() {
        posX = homeX << 14;
        posY = homeY << 14;
    }

    // back on the home spot, stopped (heading kept), holding nothing, path restarted
    public void reset() {
        resetToHome();
        velocityX = 0;
        velocityY = 0;
        currentSpeed = 0;
        holder = null;
        holdTicks = 0;
        pathIndex = 0;
    }

    // fixed-point distance to e
    public int distanceTo( Entity e ) {
        return length( e.posX - posX, e.posY - posY );
    }

    // distance to e in pixels
    public int distance( Entity e ) {
        return distanceTo( e ) >> 14;
    }

    public void update() {
        posX += velocityX;
        posY += velocityY;
        direction = ((angle + 16) & 255) >> 5;
        if ( path != null ) {
            // the next triple takes over at its start tick; after the last one the path and the
            // tick start again
            if ( pathIndex + 3 < path.length && holdTicks >= path[pathIndex + 3] ) {
                pathIndex += 3;
            }
            if ( holdTicks >= path[pathIndex] ) {
                posX += path[pathIndex + 1] << 14;
                posY += path[pathIndex + 2] << 14;
            }
            if ( pathIndex + 3 >= path.length && holdTicks >= path[pathIndex] ) {
                pathIndex = 0;
                holdTicks = -1;
            }
        }
        holdTicks++;
        if ( animating ) {
            // one frame every 2 updates, wrapping at the graphic's row count
            if ( ++frameTimer >= 2 ) {
                frameTimer = 0;
                frame++;
                if ( frame >= rowCount() ) {
                    frame = 0;
                }
            }
        }
    }

    private int rowCount() {
        if ( graphic < 0 || rows[graphic] <= 0 ) {
            return 1;
        }
        return rows[graphic];
    }

    public boolean isAnimating() {
        return animating;
    }

    public void startAnimation() {
        animating = true;
    }

    public void stopAnimation() {
        animating = false;
        frame = 0;
        frameTimer = 0;
    }

    public void setVisible( boolean v ) {
        visible = v;
    }

    public void setGraphic( int n ) {
        graphic = n;
    }

    /**
     * Sprite format: byte graphic (the one this entity shows), short homeX, short homeY, byte
     * count, then count entries of byte slot, byte columns, byte rows and a bitmap, each stored
     * in the shared graphic table at slot.
     */
    public void load( DataInputStream in ) throws IOException {
        int shown = in.readByte();
        homeX = in.readShort();
        homeY = in.readShort();
        for ( int count = in.readByte(); --count >= 0; ) {
            int slot = in.readByte();
            int c = in.readByte();
            int r = in.readByte();
            bitmaps[slot] = GMIDlet.readBitmap( in, -1 );
            columns[slot] = c;
            rows[slot] = r;
        }
        setGraphic( shown );
    }

    public static void allocate( int n ) {
        boards = new Entity[n];
        boardCount = 0;
    }

    // reads one menu sprite into the next free slot of boards
    public static void loadBoard( DataInputStream in ) throws IOException {
        Entity board = new Entity();
        board.load( in );
        boards[boardCount++] = board;
    }

    // starts the menu sprite's animation
    public void init() {
        startAnimation();
    }

    /**
     * Draws the current cell centred on the position shifted by (dx, dy), and records whether
     * that point lies on the screen.
     */
    public void draw( int dx, int dy ) {
        if ( !visible ) {
            onScreen = false;
            return;
        }
        int x = getX() + dx;
        int y = getY() + dy;
        onScreen = x >= 0 && x < screenWidth && y >= 0 && y < screenHeight;

        short[] bitmap = graphic < 0 ? null : bitmaps[graphic];
        if ( bitmap == null ) {
            return;
        }
        int c = columns[graphic];
        int r = rows[graphic];
        // eight columns hold the eight directions; goalies and the arrow keep to one of them
        int column = 0;
        if ( c == 8 ) {
            if ( facing == FACING_DOWN ) {
                column = 4;
            } else if ( facing != FACING_UP ) {
                column = direction;
            }
        }
        GMIDlet.drawCell( bitmap, x - (bitmap[0] / c >> 1), y - (bitmap[1] / r >> 1), c, r, column, frame % r );
    }

    /**
     * Orders the drawing of list by posY, lower on the screen drawn later. list itself keeps its
     * order, because units are found by their index in it.
     */
    public static void sortByDepth( Entity[] list ) {
        int n = list.length;
        if ( drawOrder == null || drawOrder.length != n ) {
            drawOrder = new int[n];
            for ( int i = 0; i < n; i++ ) {
                drawOrder[i] = i;
            }
        }
        // insertion sort: the order from the last frame is nearly right already
        for ( int i = 1; i < n; i++ ) {
            int index = drawOrder[i];
            int depth = depthOf( list[index] );
            int j = i - 1;
            while ( j >= 0 && depthOf( list[drawOrder[j]] ) > depth ) {
                drawOrder[j + 1] = drawOrder[j];
                j--;
            }
            drawOrder[j + 1] = index;
        }
    }

    private static int depthOf( Entity e ) {
        return e == null ? Integer.MIN_VALUE : e.posY;
    }

    // draws list in the order of the last sortByDepth (list order when that was another length)
    public static void drawAll( Entity[] list, int dx, int dy ) {
        boolean sorted = drawOrder != null && drawOrder.length == list.length;
        for ( int i = 0; i < list.length; i++ ) {
            Entity e = list[sorted ? drawOrder[i] : i];
            if ( e != null ) {
                e.draw( dx, dy );
            }
        }
    }
}
