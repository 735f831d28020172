import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
    The canvas and the frame loop. state holds what the loop runs:

      0: Front end (GameScreen's menus)
      1: Race countdown
      2: Racing

    Keys reach GameScreen as it reads them: '\b' for fire and the left
    soft key, -7 for the right soft key, game actions for the pad.
*/
final class GameCanvas extends Canvas implements Runnable
{
    //Frame length in ms: front end, race
    private static final int[] frameLength = { 40, 50 };

    //Bits of keys
    static final int KEY_LEFT  = 1;
    static final int KEY_RIGHT = 2;
    static final int KEY_UP    = 4;
    static final int KEY_DOWN  = 8;

    //Race: distances and sideways positions in ft, speeds in mph, all 24.8 fixed point
    private static final int LAPS          = 3;
    private static final int SEGMENT       = 200 << 8;  //A stretch of road with one curve
    private static final int ROAD_HALF     = 20 << 8;   //Half the road's width
    private static final int VERGE_EDGE    = 40 << 8;   //As far out as the verge goes
    private static final int HORIZON       = 40;
    private static final int ROWS          = 64;        //Road rows from the horizon down to the panel
    private static final int DEPTH         = 640;       //ft ahead at the horizon
    private static final int STEER         = 256;       //Sideways per frame
    private static final int CURVE_PX      = 3;         //How far a curve bends each row
    private static final int SLIDE_WINDOW  = 6;         //Frames to press the steering key again
    private static final int SLIDE_MAX     = 30;        //Frames of slide before a crash
    private static final int CRASH_FRAMES  = 30;        //Frames on the ground
    private static final int COUNTDOWN     = 60;
    private static final int VERGE_SPEED   = 40 << 8;
    private static final int VERGE_CRASH   = 100 << 8;
    private static final int VERGE_WEAR    = 3277;      //A twentieth of 1% a frame
    private static final int CRASH_WEAR    = 5 << 16;
    private static final int OPPONENT_ACCEL = 256;
    private static final int[] gearRatio   = { 35, 55, 72, 87, 100 };

    //Hundredths of a mile, the distances of GameScreen's trackDetails
    private static final int[] trackDistance = { 210, 202, 430, 197, 220, 395, 196, 223, 403 };

    private static Image    screen;
    public  static Graphics graphics;

    public  static int      state;
    public  static int      keys;
    public  static long     pulse;

    private static int      frameMode;
    private static long     frameTime;

    //Bike: wear 16.16 fixed point of wheels, suspension, exhaust, engine
    public  static final int[] wear = new int[ 4 ];
    public  static int      power;
    public  static int      homePower;
    public  static int      cornerSpeed;
    public  static int      acceleration;

    //Race slots: 0 = player, 1..6 = opponents
    public  static final int[] speed       = new int[ 7 ];
    public  static final int[] points      = new int[ 7 ];
    public  static final int[] finishOrder = new int[ 7 ];
    public  static final int[] xOffsets    = new int[ 7 ];

    //0 Dry, 1 Wet, 2 Variable
    public  static final int[] trackWeather = { 0, 1, 0, 2, 0, 1, 2, 0, 2 };

    public  static long     raceTime;
    public  static long     bestRunTime;

    //Worked out by calculatePerformance
    private static final int[] gearTop = new int[ 5 ];
    private static int      accel;
    private static int      cornerLimit;

    private static int      pausedState;
    private static int      countdown;
    private static int      lapLength;
    private static int      lapsDone;
    private static long     lapStart;
    private static int[]    curve;
    private static final int[]  distance   = new int[ 7 ];
    private static final int[]  velocity   = new int[ 7 ];
    private static final int[]  lane       = new int[ 7 ];
    private static final long[] finishTime = new long[ 7 ];
    private static int      gear;
    private static int      releasedKey;
    private static int      releaseFrames;
    private static int      slide;
    private static int      crash;
    private static int      cityX;
    private static final int[] rowCentre = new int[ ROWS ];
    private static final int[] rowScale  = new int[ ROWS ];

    public GameCanvas()
    {
        //The game draws its own soft key labels; soft keys come as key codes
        setFullScreenMode( true );
        GameCanvas.screen   = Image.createImage( 128, 128 );
        GameCanvas.graphics = GameCanvas.screen.getGraphics();
        GameScreen.initialize();
    }

    //One frame; queues itself again
    public void run()
    {
        // Sleeps out the rest of the frame. A late frame runs at once and is not made up.
        long wait = GameCanvas.frameTime + frameLength[ GameCanvas.frameMode ] - System.currentTimeMillis();

        if ( wait > 0 )
        {
            try
            {
                Thread.sleep( wait );
            }
            catch ( Exception e )
            { }
        }

        GameCanvas.frameTime = System.currentTimeMillis();
        GameCanvas.pulse = GameCanvas.frameTime >> 2;

        if ( GameCanvas.state == 0 )
        {
            int action = GameScreen.paintStep( GameCanvas.graphics );

            if ( action == 1 )
                GameCanvas.startRace();
            else if ( action == -1 )
            {
                // No callSerially follows, so the loop ends here.
                Ducati.midlet.notifyDestroyed();
                return;
            }
        }
        else
        {
            GameCanvas.raceStep();

            if ( GameCanvas.state != 0 )
                GameCanvas.paintRace();
        }

        repaint();
        // Each frame is painted before the next one is queued.
        serviceRepaints();
        Display.getDisplay( Ducati.midlet ).callSerially( this );
    }

    protected void paint( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        // The 128 x 128 buffer sits in the middle; a larger screen shows black around it.
        g.drawImage( GameCanvas.screen, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER );
    }

    //Turns a key code into what GameScreen reads
    private int mapKey( int key )
    {
        // Canvas.FIRE is 8, the same value as '\b', so the left soft key reads exactly like fire.
        if ( key == -6 )
            return '\b';

        // On the betting screen, digits are typed. Elsewhere 2, 4, 6 and 8 act as the pad, and the
        // other digits stay digits without reaching getGameAction.
        if ( key >= '0' && key <= '9' )
        {
            if ( GameScreen.isBettingActive() )
                return key;

            switch ( key )
            {
                case '2':
                    return UP;
                case '4':
                    return LEFT;
                case '6':
                    return RIGHT;
                case '8':
                    return DOWN;
                default:
                    return key;
            }
        }

        // -7 keeps its own code so GameScreen sees the right soft key. getGameAction throws
        // IllegalArgumentException for a code that is no key, hence the catch.
        if ( key != -7 )
        {
            try
            {
                int action = getGameAction( key );

                if ( action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE )
                    return action;
            }
            catch ( Exception e )
            { }
        }

        return key;
    }

    //The bit of keys that an action holds
    private static int keyBit( int action )
    {
        switch ( action )
        {
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            default:
                return 0;
        }
    }

    public void keyPressed( int keyCode )
    {
        int key = mapKey( keyCode );
        // Only pad actions set bits; fire and digits give 0.
        GameCanvas.keys |= keyBit( key );

        if ( GameCanvas.state == 0 )
            GameScreen.handleKey( key, this );
        else if ( keyCode == -6 || keyCode == -7 )
            pause();
        else if ( GameCanvas.state == 2 && GameCanvas.crash == 0 )
        {
            // Gears shift only while racing and upright, within 0..4, shown as G1..G5.
            if ( key == UP && GameCanvas.gear < 4 )
                GameCanvas.gear++;
            else if ( key == DOWN && GameCanvas.gear > 0 )
                GameCanvas.gear--;
            else if ( key == GameCanvas.releasedKey && GameCanvas.releaseFrames < SLIDE_WINDOW
                && GameCanvas.curve[ segment( GameCanvas.distance[ 0 ] ) ] != 0 )
            {
                //Power slide: the steering key pressed again quickly in a bend
                GameCanvas.slide = 1;
            }
        }
    }

    protected void keyReleased( int keyCode )
    {
        int key = mapKey( keyCode );
        GameCanvas.keys &= ~keyBit( key );

        // Releasing a steering key opens the window for a slide and ends any slide under way.
        if ( key == LEFT || key == RIGHT )
        {
            GameCanvas.releasedKey   = key;
            GameCanvas.releaseFrames = 0;
            GameCanvas.slide         = 0;
        }
    }

    //A call coming in pauses the race
    protected void hideNotify()
    {
        if ( GameCanvas.state != 0 )
        {
            pause();
            GameScreen.pressAnyKey = true;
        }
    }

    //The front end paints and takes keys while the race waits
    private void pause()
    {
        // With state at 0 the loop runs the front end; pausedState keeps 1 or 2 for resume.
        GameCanvas.pausedState = GameCanvas.state;
        GameCanvas.state = 0;
        GameScreen.pauseGame();
    }

    //Goes on with the race after the pause menu
    void resume()
    {
        GameCanvas.state = GameCanvas.pausedState;
        GameCanvas.changeFrameMode( 1 );
    }

    //0 = front end pacing, 1 = race pacing; restarts the frame clock
    static void changeFrameMode( int mode )
    {
        GameCanvas.frameMode = mode;
        // The next frame's wait counts from now.
        GameCanvas.frameTime = System.currentTimeMillis();
    }

    //Works out what the race rides on from power, cornerSpeed, acceleration and wear
    static void calculatePerformance()
    {
        //Engine wear takes up to a quarter of the top speed
        GameCanvas.power = GameCanvas.homePower - GameCanvas.homePower * ( GameCanvas.wear[ 3 ] >> 16 ) / 400;

        // Each gear's top in 24.8 mph. Power 112 gives 39.2 mph (10035) in first and 112 mph
        // (28672) in fifth.
        for ( int i = 0; i < 5; ++i )
            GameCanvas.gearTop[ i ] = ( GameCanvas.power << 8 ) * gearRatio[ i ] / 100;

        //Exhaust wear takes up to half the acceleration, suspension and wheel wear the grip
        GameCanvas.accel = GameCanvas.acceleration * 32 * ( 200 - ( GameCanvas.wear[ 2 ] >> 16 ) ) / 200;
        // Suspension and wheel wear each take up to half; both fully worn leave a quarter.
        GameCanvas.cornerLimit = ( GameCanvas.cornerSpeed << 8 ) * ( 200 - ( GameCanvas.wear[ 1 ] >> 16 ) ) / 200
            * ( 200 - ( GameCanvas.wear[ 0 ] >> 16 ) ) / 200;
    }

    //Track, weather, the player's character and six opponents on the grid
    private static void startRace()
    {
        GameCanvas.selectBike( GameScreen.character );
        // Hundredths of a mile to 24.8 ft per lap, multiplying before dividing. 210 gives 210 *
        // 5280 * 256 / 100 / 3 = 946176, about 3696 ft. The largest, 430 * 5280 * 256, still fits
        // an int.
        GameCanvas.lapLength = trackDistance[ GameScreen.startLevel ] * 5280 * 256 / 100 / LAPS;
        // One slot per whole stretch and one for the part stretch at the lap's end, since segment
        // stays under lapLength / SEGMENT + 1. 946176 / 51200 + 1 = 19 slots.
        GameCanvas.curve = new int[ GameCanvas.lapLength / SEGMENT + 1 ];

        //Straight over the line, then bends and straights of one to three stretches
        Random random = new Random( GameScreen.startLevel );

        // Slots 0, 1 and the last stay 0, straight, around the line. c runs -3..3, and a positive
        // c bends right.
        for ( int s = 2; s < GameCanvas.curve.length - 1; )
        {
            int c   = random.nextInt( 7 ) - 3;
            int run = 1 + random.nextInt( 3 );

            while ( run-- > 0 && s < GameCanvas.curve.length - 1 )
                GameCanvas.curve[ s++ ] = c;
        }

        for ( int k = 0; k < 7; ++k )
        {
            // Opponents start 10 to 60 ft ahead, across -15..15 ft in 6 ft steps; the player
            // starts at 0, in the middle.
            GameCanvas.distance[ k ]   = ( 10 * k ) << 8;
            GameCanvas.lane[ k ]       = ( k == 0 ? 0 : ( k - 1 ) * 6 - 15 ) << 8;
            GameCanvas.velocity[ k ]   = 0;
            GameCanvas.finishTime[ k ] = 0;
        }

        GameCanvas.raceTime     = 0;
        GameCanvas.bestRunTime  = 0;
        GameCanvas.lapStart     = 0;
        GameCanvas.lapsDone     = 0;
        GameCanvas.gear         = 0;
        GameCanvas.slide        = 0;
        GameCanvas.crash        = 0;
        GameCanvas.releasedKey  = 0;
        GameCanvas.countdown    = COUNTDOWN;
        GameCanvas.calculatePerformance();
        GameCanvas.changeFrameMode( 1 );
        GameCanvas.state = 1;
    }

    //Stretch of the lap at a distance
    private static int segment( int at )
    {
        return ( at % GameCanvas.lapLength ) / SEGMENT;
    }

    private static boolean isWet()
    {
        int weather = GameCanvas.trackWeather[ GameScreen.startLevel ];
        // Variable turns wet after the first lap.
        return ( weather == 1 || ( weather == 2 && GameCanvas.lapsDone > 0 ) );
    }

    //Adds wear to the first parts, at most 100%, and works the bike out again
    private static void addWear( int parts, int amount )
    {
        for ( int i = 0; i < parts; ++i )
        {
            GameCanvas.wear[ i ] += amount;

            // Capped at 100%; the halves and the quarter in calculatePerformance rely on it.
            if ( GameCanvas.wear[ i ] > ( 100 << 16 ) )
                GameCanvas.wear[ i ] = ( 100 << 16 );
        }

        GameCanvas.calculatePerformance();
    }

    private static void crashBike()
    {
        GameCanvas.velocity[ 0 ] = 0;
        GameCanvas.gear  = 0;
        GameCanvas.slide = 0;
        GameCanvas.crash = CRASH_FRAMES;
        // 5% on all four parts, with the bike worked out again at once.
        GameCanvas.addWear( 4, CRASH_WEAR );
    }

    //One race frame; race time advances a fixed step
    static void raceStep()
    {
        // 60 frames of countdown, 3 s at 50 ms.
        if ( GameCanvas.state == 1 && --GameCanvas.countdown <= 0 )
            GameCanvas.state = 2;

        if ( GameCanvas.state != 2 )
            return;

        // Race time steps 50 ms a frame however long the frame really took, so late frames slow
        // the race clock along with the race.
        GameCanvas.raceTime += frameLength[ 1 ];
        GameCanvas.releaseFrames++;
        GameCanvas.movePlayer();

        for ( int k = 1; k < 7; ++k )
        {
            //Opponents slow for bends by their own limits and do not crash
            int top    = ( GameCanvas.speed[ k ] != 0 ? GameCanvas.speed[ k ] : GameCanvas.homePower ) << 8;
            // Bends take |c| ninths off: a 140 mph top (35840) aims for 23893, about 93 mph, in a
            // c = 3 bend. OPPONENT_ACCEL moves 1 mph a frame toward the target.
            int target = top * ( 9 - Math.abs( GameCanvas.curve[ segment( GameCanvas.distance[ k ] ) ] ) ) / 9;

            if ( GameCanvas.velocity[ k ] < target )
                GameCanvas.velocity[ k ] = Math.min( target, GameCanvas.velocity[ k ] + OPPONENT_ACCEL );
            else
                GameCanvas.velocity[ k ] = Math.max( target, GameCanvas.velocity[ k ] - OPPONENT_ACCEL );

            GameCanvas.distance[ k ] += GameCanvas.velocity[ k ] * 22 / 300;

            if ( GameCanvas.finishTime[ k ] == 0 && GameCanvas.distance[ k ] >= GameCanvas.lapLength * LAPS )
                GameCanvas.finishTime[ k ] = GameCanvas.raceTime;
        }

        int lap = GameCanvas.distance[ 0 ] / GameCanvas.lapLength;

        if ( lap > GameCanvas.lapsDone )
        {
            long lapTime = GameCanvas.raceTime - GameCanvas.lapStart;

            if ( GameCanvas.bestRunTime == 0 || lapTime < GameCanvas.bestRunTime )
                GameCanvas.bestRunTime = lapTime;

            GameCanvas.lapStart = GameCanvas.raceTime;
            GameCanvas.lapsDone = lap;

            if ( lap >= LAPS )
            {
                GameCanvas.finishTime[ 0 ] = GameCanvas.raceTime;
                GameCanvas.rankFinish();
                GameScreen.computeRaceResults();
            }
        }
    }

    //Gears, steering, bends, slides, the verge and crashes
    private static void movePlayer()
    {
        if ( GameCanvas.crash > 0 )
        {
            //Back on the road after a moment
            if ( --GameCanvas.crash == 0 )
                GameCanvas.lane[ 0 ] = 0;

            return;
        }

        int v   = GameCanvas.velocity[ 0 ];
        int top = GameCanvas.gearTop[ GameCanvas.gear ];

        //Each gear tops out at its own speed and pulls weakly from too low a speed
        if ( v > top )
            v = Math.max( top, v - GameCanvas.accel );
        else if ( GameCanvas.gear > 0 && v < GameCanvas.gearTop[ GameCanvas.gear - 1 ] * 3 / 4 )
            v += GameCanvas.accel >> 2;
        else
            v = Math.min( top, v + GameCanvas.accel );

        int steer = ( GameCanvas.slide > 0 ? STEER << 1 : STEER );

        if ( ( GameCanvas.keys & KEY_LEFT ) != 0 )
            GameCanvas.lane[ 0 ] -= steer;

        if ( ( GameCanvas.keys & KEY_RIGHT ) != 0 )
            GameCanvas.lane[ 0 ] += steer;

        //Bends push outwards: as hard as the steering at the bend's limit
        int c = GameCanvas.curve[ segment( GameCanvas.distance[ 0 ] ) ];

        if ( c != 0 )
        {
            // At v equal to limit the push is STEER, as strong as the steering, and it grows with
            // the square of speed. cornerLimit 20480 (80 mph) in a c = 3 bend pushes 256 at 80 mph
            // and 64 at 40 mph. A c = 1 bend has three times the limit. Wet cuts the limit by a
            // quarter, making the push at the same speed 16/9 as hard.
            long limit = GameCanvas.cornerLimit * 3 / Math.abs( c );

            if ( GameCanvas.isWet() )
                limit = limit * 3 / 4;

            // Worked in long: in an int, v * v alone overflows above about 181 mph (46340).
            int push = ( int ) ( ( long ) STEER * v * v / ( limit * limit ) );
            // A bend to the right pushes the bike left, to the outside.
            GameCanvas.lane[ 0 ] -= ( c > 0 ? push : -push );
            // v >> 12 is mph / 16; the skyline shifts against the bend.
            GameCanvas.cityX -= c * ( v >> 12 );
        }

        GameCanvas.velocity[ 0 ] = v;

        // slide starts at 1 and gains one a frame, so the crash comes at 31, 30 frames (1.5 s) on.
        // Releasing the steering key ends the slide before that.
        if ( GameCanvas.slide > 0 && ++GameCanvas.slide > SLIDE_MAX )
        {
            GameCanvas.crashBike();
            return;
        }

        // More than 20 ft from the middle. Over 100 mph the bike crashes. At 100 mph or under it
        // loses a sixteenth of its speed above 40 mph each frame, wears wheels and suspension, and
        // stays within 40 ft.
        if ( Math.abs( GameCanvas.lane[ 0 ] ) > ROAD_HALF )
        {
            if ( v > VERGE_CRASH )
            {
                GameCanvas.crashBike();
                return;
            }

            //The verge slows the bike and wears wheels and suspension
            if ( v > VERGE_SPEED )
                GameCanvas.velocity[ 0 ] -= ( v - VERGE_SPEED ) >> 4;

            // A second on the verge (20 frames) wears both parts 1%.
            GameCanvas.addWear( 2, VERGE_WEAR );
            GameCanvas.lane[ 0 ] = Math.max( -VERGE_EDGE, Math.min( VERGE_EDGE, GameCanvas.lane[ 0 ] ) );
        }

        // 22/300 turns mph into ft per 50 ms frame (5280 / 3600 / 20). At 100 mph, 25600, the bike
        // goes 1877, about 7.3 ft, a frame.
        GameCanvas.distance[ 0 ] += GameCanvas.velocity[ 0 ] * 22 / 300;
    }

    //Finishing position of each slot: those home by their time, the rest by distance covered
    private static void rankFinish()
    {
        for ( int i = 0; i < 7; ++i )
        {
            int place = 1;

            for ( int j = 0; j < 7; ++j )
            {
                long ti = GameCanvas.finishTime[ i ];
                long tj = GameCanvas.finishTime[ j ];

                // j is ahead of i when j is home and i is not, or j was home first. When neither
                // is home, j is ahead if it is further on. Ties go to the lower slot, so places 1
                // to 7 are each given once.
                if ( j != i && ( tj != 0 ? ( ti == 0 || tj < ti || ( tj == ti && j < i ) )
                    : ( ti == 0 && ( GameCanvas.distance[ j ] > GameCanvas.distance[ i ]
                    || ( GameCanvas.distance[ j ] == GameCanvas.distance[ i ] && j < i ) ) ) ) )
                    place++;
            }

            GameCanvas.finishOrder[ i ] = place;
        }
    }

    //View from behind the bike down the road, then the panel
    private static void paintRace()
    {
        Graphics g = GameCanvas.graphics;
        Image[] icons = GameScreen.icons;
        g.setClip( 0, 0, 128, 128 );
        g.setColor( GameCanvas.isWet() ? 0x707888 : 0x60a0e0 );
        g.fillRect( 0, 0, 128, HORIZON );

        //City skyline, moving sideways in bends
        int cityY = HORIZON - icons[ 7 ].getHeight();
        int cityW = icons[ 7 ].getWidth();
        // Java's % can be negative, and adding cityW keeps x in 0..cityW-1. The two copies cover
        // the seam.
        int x = ( ( GameCanvas.cityX % cityW ) + cityW ) % cityW;
        g.drawImage( icons[ 7 ], x - cityW, cityY, 0 );
        g.drawImage( icons[ 7 ], x, cityY, 0 );

        //Road rows from near to far, each row bent by the curve at its distance
        int bend  = 0;
        int shift = 0;

        for ( int i = ROWS - 1; i >= 0; --i )
        {
            // Row i looks DEPTH / (i + 1) ft ahead: 10 ft at the bottom row, 63, and 640 ft at row
            // 0.
            int ahead = GameCanvas.distance[ 0 ] + ( ( DEPTH / ( i + 1 ) ) << 8 );
            // bend adds up the curve row by row, and shift adds up bend, so the offset grows
            // faster with distance. shift is in 256ths of a pixel.
            bend  += GameCanvas.curve[ segment( ahead ) ] * CURVE_PX;
            shift += bend;
            // Pixels per ft in 24.8: 768 (3 px) at row 63 and 12 at row 0. That makes the road's
            // half 60 px near and 1 px at the horizon.
            int scale = 30 * 256 * ( i + 1 ) / DEPTH;
            // The player's lane moves the road the other way, more near than far.
            int centre = 64 + ( shift >> 8 ) - ( ( GameCanvas.lane[ 0 ] >> 8 ) * scale >> 8 );
            int half = Math.max( 1, ( ROAD_HALF >> 8 ) * scale >> 8 );
            // Stripes go by distance along the road, 40 ft each, so they run toward the viewer.
            boolean stripe = ( ( ahead >> 8 ) / 40 & 1 ) == 0;
            GameCanvas.rowCentre[ i ] = centre;
            GameCanvas.rowScale[ i ]  = scale;

            g.setColor( stripe ? 0x30a030 : 0x208020 );
            g.fillRect( 0, HORIZON + i, 128, 1 );
            g.drawRegion( icons[ stripe ? 8 : 9 ], 0, i, Math.min( half << 1, icons[ 8 ].getWidth() ), 1,
                Sprite.TRANS_NONE, centre - half, HORIZON + i, Graphics.TOP | Graphics.LEFT );
        }

        //Signs before sharp bends, on the outside
        int start = GameCanvas.distance[ 0 ] - GameCanvas.distance[ 0 ] % SEGMENT;

        // Each stretch start within view, plus one stretch.
        for ( int at = start + SEGMENT; at - GameCanvas.distance[ 0 ] < ( DEPTH << 8 ) + SEGMENT; at += SEGMENT )
        {
            int c = GameCanvas.curve[ segment( at ) ];

            // Only the first stretch of a sharp bend (|c| = 3) gets a sign. It stands 60 ft before
            // the bend and 6 ft outside the road edge, on the left for a right bend, with its
            // arrow pointing into the bend.
            if ( Math.abs( c ) == 3 && Math.abs( GameCanvas.curve[ segment( at - SEGMENT ) ] ) != 3 )
            {
                int row = GameCanvas.rowAt( at - ( 60 << 8 ) );

                if ( row >= 0 )
                {
                    int size = 2 + ( row >> 3 );
                    int side = ( ( ROAD_HALF >> 8 ) + 6 ) * GameCanvas.rowScale[ row ] >> 8;
                    int sx = GameCanvas.rowCentre[ row ] + ( c > 0 ? -side : side );
                    g.setColor( 0xffd000 );
                    g.fillRect( sx - ( size >> 1 ), HORIZON + row - size, size, size );
                    g.setColor( 0 );
                    g.fillTriangle( sx - ( size >> 2 ), HORIZON + row - size + 1, sx - ( size >> 2 ), HORIZON + row - 1,
                        sx + ( c > 0 ? size >> 2 : -( size >> 2 ) ), HORIZON + row - ( size >> 1 ) );
                }
            }
        }

        //Opponents from far to near: 16, 12 or 8 px cells of oppobikes
        int[] order = { 1, 2, 3, 4, 5, 6 };

        for ( int n = 1; n < 6; ++n )
        {
            // Insertion sort, furthest first, so nearer bikes are drawn over further ones.
            for ( int m = n; m > 0 && GameCanvas.distance[ order[ m ] ] > GameCanvas.distance[ order[ m - 1 ] ]; --m )
            {
                int k = order[ m ];
                order[ m ] = order[ m - 1 ];
                order[ m - 1 ] = k;
            }
        }

        for ( int n = 0; n < 6; ++n )
        {
            int k   = order[ n ];
            int row = GameCanvas.rowAt( GameCanvas.distance[ k ] );

            if ( row >= 0 )
            {
                // Row 32 and nearer (about 19 ft) draws 16 px, rows 12..31 draw 12 px, and further
                // rows 8 px. The cells sit 16 px apart.
                int cell = ( row >= 32 ? 0 : row >= 12 ? 1 : 2 );
                int size = 16 - ( cell << 2 );
                int bx   = GameCanvas.rowCentre[ row ] + ( ( GameCanvas.lane[ k ] >> 8 ) * GameCanvas.rowScale[ row ] >> 8 ) - ( size >> 1 );
                int by   = HORIZON + row - size;
                g.setClip( bx, by, size, size );
                g.drawImage( icons[ 3 ], bx - ( cell << 4 ), by, 0 );
                g.setClip( 0, 0, 128, 128 );
            }
        }

        //Player's bike: upright, leaning, sliding or crashed
        int steering = GameCanvas.keys & ( KEY_LEFT | KEY_RIGHT );
        // Frames, 24 px apart: 0 upright, 1 and 2 leaning, 3 and 4 sliding, 5 crashed. Holding
        // both steering keys draws upright.
        int frame = ( GameCanvas.crash > 0 ? 5 : steering == KEY_LEFT ? 1 : steering == KEY_RIGHT ? 2 : 0 );

        if ( GameCanvas.slide > 0 && frame > 0 )
        {
            frame += 2;
            g.drawImage( icons[ 4 ], frame == 3 ? 66 : 50, HORIZON + ROWS - icons[ 4 ].getHeight(), 0 );
        }

        g.setClip( 52, HORIZON + ROWS - 26, 24, 24 );
        g.drawImage( icons[ 0 ], 52 - 24 * frame, HORIZON + ROWS - 26, 0 );
        g.setClip( 0, 0, 128, 128 );

        //Panel and speedo: speed, gear, place, lap and time
        int place = 0;

        // A 0-based place by distance only, not the finishing order rankFinish gives.
        for ( int k = 1; k < 7; ++k )
        {
            if ( GameCanvas.distance[ k ] > GameCanvas.distance[ 0 ] )
                place++;
        }

        int panelY = HORIZON + ROWS;
        g.drawImage( icons[ 5 ], 0, panelY, 0 );
        g.drawImage( icons[ 6 ], 0, panelY, 0 );
        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        g.setColor( 0xffffff );
        g.drawString( "" + ( GameCanvas.velocity[ 0 ] >> 8 ), 20, panelY + 1, Graphics.TOP | Graphics.HCENTER );
        g.drawString( "G" + ( GameCanvas.gear + 1 ), 20, 127, Graphics.BOTTOM | Graphics.HCENTER );
        g.drawString( GameScreen.position[ place ], 44, panelY + 1, Graphics.TOP | Graphics.LEFT );
        g.drawString( "Lap " + Math.min( LAPS, GameCanvas.lapsDone + 1 ) + "/" + LAPS, 44, 127, Graphics.BOTTOM | Graphics.LEFT );
        g.drawString( GameCanvas.formatTime( GameCanvas.raceTime ), 126, panelY + 1, Graphics.TOP | Graphics.RIGHT );

        if ( GameCanvas.state == 1 || GameCanvas.raceTime < 1000 )
        {
            // countdown 59..40 shows 3, 39..20 shows 2, and 19..1 shows 1. GO! stays for the first
            // second of racing.
            String text = ( GameCanvas.state == 1 ? "" + ( GameCanvas.countdown / 20 + 1 ) : "GO!" );
            g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE ) );
            // The black copy goes one pixel down and right, as a shadow.
            g.setColor( 0 );
            g.drawString( text, 65, 21, Graphics.TOP | Graphics.HCENTER );
            g.setColor( 0xffff00 );
            g.drawString( text, 64, 20, Graphics.TOP | Graphics.HCENTER );
        }
    }

    //Road row of a distance ahead of the player, -1 when not in view
    private static int rowAt( int at )
    {
        int ahead = ( at - GameCanvas.distance[ 0 ] ) >> 8;

        if ( ahead < DEPTH / ROWS || ahead >= DEPTH )
            return -1;

        // The inverse of the rows: 100 ft ahead is row 640 / 100 - 1 = 5. Under 10 ft, including
        // behind, or 640 ft and beyond, gives -1.
        return DEPTH / ahead - 1;
    }

    //Slot 0 is the player's character, the others follow in order
    static void selectBike( int character )
    {
        GameCanvas.xOffsets[ 0 ] = character;

        for ( int k = 1; k < 7; ++k )
            GameCanvas.xOffsets[ k ] = ( k - 1 < character ? k - 1 : k );
    }

    //Draws a character's face
    static void drawFace( int character, int x, int y )
    {
        Image faces = GameScreen.icons[ 2 ];
        GameCanvas.graphics.setClip( x, y, 16, faces.getHeight() );
        // Faces sit 16 px apart, one per character.
        GameCanvas.graphics.drawImage( faces, x - ( character << 4 ), y, 0 );
        GameCanvas.graphics.setClip( 0, 0, 128, 128 );
    }

    //e.g. 1:05.32
    static String formatTime( long time )
    {
        // Truncated, not rounded: 65329 ms gives 1:05.32. Minutes have no upper limit.
        int hundredths = ( int ) ( time / 10 ) % 100;
        int seconds    = ( int ) ( time / 1000 ) % 60;

        return ( time / 60000 ) + ":" + ( seconds < 10 ? "0" : "" ) + seconds
            + "." + ( hundredths < 10 ? "0" : "" ) + hundredths;
    }
}
