import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
    The canvas and the frame loop. state holds what the loop runs:

      0: Front end (GameScreen's menus)

    Keys reach GameScreen as it reads them: '\b' for fire and the left
    soft key, -7 for the right soft key, game actions for the pad.
*/
final class GameCanvas extends Canvas implements Runnable
{
    //Frame length in ms: front end, race
    private static final int[] frameLength = { 40, 50 };

    //Bits of keys
    private static final int KEY_LEFT  = 1;
    private static final int KEY_RIGHT = 2;
    private static final int KEY_UP    = 4;
    private static final int KEY_DOWN  = 8;
    private static final int KEY_FIRE  = 16;

    private static Image    screen;
    public  static Graphics graphics;

    public  static int      state;
    public  static int      keys;
    public  static long     pulse;

    private static int      frameMode;
    private static long     frameTime;
    private static long     startTime;

    //Bike: wear 16.16 fixed point of wheels, suspension, exhaust, engine
    public  static final int[] wear = new int[ 4 ];
    public  static int      power;
    public  static int      homePower;
    public  static int      mph;
    public  static int      fps;

    //Race slots: 0 = player, 1..6 = opponents
    public  static final int[] speed       = new int[ 7 ];
    public  static final int[] points      = new int[ 7 ];
    public  static final int[] finishOrder = new int[ 7 ];
    public  static final int[] xOffsets    = new int[ 7 ];

    //0 Dry, 1 Wet, 2 Variable
    public  static final int[] trackWeather = { 0, 1, 0, 2, 0, 1, 2, 0, 2 };

    public  static long     raceTime;
    public  static long     bestRunTime;

    public GameCanvas()
    {
        //The game draws its own soft key labels; soft keys come as key codes
        setFullScreenMode( true );
        GameCanvas.screen   = Image.createImage( 128, 128 );
        GameCanvas.graphics = GameCanvas.screen.getGraphics();
        GameCanvas.startTime = System.currentTimeMillis();
        GameScreen.initialize();
    }

    //One frame; queues itself again
    public void run()
    {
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
        GameCanvas.pulse = ( GameCanvas.frameTime - GameCanvas.startTime ) >> 2;

        if ( GameCanvas.state == 0 )
        {
            int action = GameScreen.paintStep( GameCanvas.graphics );

            if ( action == -1 )
            {
                Ducati.midlet.notifyDestroyed();
                return;
            }
        }

        repaint();
        serviceRepaints();
        Display.getDisplay( Ducati.midlet ).callSerially( this );
    }

    protected void paint( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        g.drawImage( GameCanvas.screen, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER );
    }

    //Turns a key code into what GameScreen reads
    private int mapKey( int key )
    {
        if ( key == -6 )
            return '\b';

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
            case FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    public void keyPressed( int keyCode )
    {
        int key = mapKey( keyCode );
        GameCanvas.keys |= keyBit( key );

        if ( GameCanvas.state == 0 )
            GameScreen.handleKey( key, this );
    }

    protected void keyReleased( int keyCode )
    {
        GameCanvas.keys &= ~keyBit( mapKey( keyCode ) );
    }

    //Goes on with the race after the pause menu
    void resume()
    {
    }

    //0 = front end pacing, 1 = race pacing; restarts the frame clock
    static void changeFrameMode( int mode )
    {
        GameCanvas.frameMode = mode;
        GameCanvas.frameTime = System.currentTimeMillis();
    }

    //Works out what the race rides on from power, mph, fps and wear
    static void calculatePerformance()
    {
    }

    //Slot 0 is the player's character, the others follow in order
    static void selectBike( int character )
    {
        GameCanvas.xOffsets[ 0 ] = character;

        for ( int k = 1; k < 7; ++k )
            GameCanvas.xOffsets[ k ] = ( k - 1 < character ? k - 1 : k );
    }

    //Draws a character's face
    static void drawBike( int character, int x, int y )
    {
        Image faces = GameScreen.icons[ 2 ];
        GameCanvas.graphics.setClip( x, y, 16, faces.getHeight() );
        GameCanvas.graphics.drawImage( faces, x - ( character << 4 ), y, 0 );
        GameCanvas.graphics.setClip( 0, 0, 128, 128 );
    }

    //e.g. 1:05.32
    static String formatTime( long time )
    {
        int hundredths = ( int ) ( time / 10 ) % 100;
        int seconds    = ( int ) ( time / 1000 ) % 60;

        return ( time / 60000 ) + ":" + ( seconds < 10 ? "0" : "" ) + seconds
            + "." + ( hundredths < 10 ? "0" : "" ) + hundredths;
    }
}
