/*
 * Runs every front-end screen of a 128-pixel-square racing game as one static state machine.
 * changeScreen sets screenState and builds that screen's menu items, title and wrapped text. paint
 * draws the screen each frame through paintStep, and handleKey reacts to keys and moves between
 * screens. All state lives in shared static fields, so initialize must run first, because the
 * fonts and layout heights are set there. Progress (money, bike, fitted parts and their wear, best
 * times and championship points) is packed into one '~'-separated record and reloaded at start-up.
 * The shop screens keep the riding stats on GameCanvas in step with each purchase, and race
 * results come back through computeRaceResults.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/*
    Menu and front-end screens. screenState holds the current screen:

      5: Intro sequence           10: Main menu
     20: Pause menu               30: Help
     40: Choose character         50: Race menu
     60: Shop                     80: Choose difficulty
     90: Choose / next track     100: Race complete
    110: Choose bike             120: Confirm bike purchase
    130: Parts menu              140: Part shop
    150: Repair shop             160: Betting
    170: Racing                  190: About
    200: Championship table      210: Championship over
    230: Exit confirmation

    While paused is set, the current screen shows the options menu instead.
*/
final class GameScreen
{
    private static boolean introDone;

    /**
     * Splash and logo images for the intro; each is set back to null once drawn so its memory can
     * be collected.
     */
    private static Image    splashImage;
    private static Image    logoImage;

    /**
     * MIDI player created again by each playMusic call through loadMusic and released by
     * stopMusic.
     */
    private static Player   midiPlayer;

    /**
     * Height in pixels of the horizontal band that drawLogoAnimation clips the second logo image
     * to, centred on row 64.
     */
    private static int      frameHeight = 22;
    /**
     * Left edge of the sliding window in the logo animation; it starts at 128, just off the right
     * of the screen, and falls with time to a floor of -65.
     */
    private static int      scrollX = 128;
    /**
     * Time in milliseconds when the current intro step began; the intro timers compare
     * System.currentTimeMillis() against it.
     */
    private static long     stateTime;

    /**
     * Layout bands worked out in initialize: dlgHeight is the red header height, maxY the top of
     * the footer, bodyHeight the area between them and bodyCentreY its middle row.
     */
    private static int      dlgHeight;
    private static int      bodyHeight;
    private static int      maxY;
    private static int      bodyCentreY;

    /**
     * Rider indices sorted by championship points, best first, filled by sortChampionship; index 0
     * is the player.
     */
    private static final int[] championshipOrder = new int[ 7 ];
    /**
     * Points each rider earned in the last scored race, shown as (+n) beside the total on the
     * championship table.
     */
    private static final int[] pointsGained      = new int[ 7 ];
    /**
     * Player's row in championshipOrder, where 0 is first place; found when the table opens and
     * used for the final reward.
     */
    private static int      champPos;

    /**
     * Bold font for titles, menus and soft-key labels; fs is the plain font for body text.
     */
    private static Font     f;
    private static Font     fs;
    /**
     * Vertical pitch between menu items: the bold font height plus three pixels of gap.
     */
    private static int      fontHeight;

    /**
     * Current screen code from the table above; held as a char so it can be passed straight back
     * to changeScreen.
     */
    private static char     screenState;
    private static int      counter;
    /**
     * Number of entries in itemList, used by moveHighlight to wrap; zero when the screen has no
     * menu.
     */
    private static short    numItems;
    /**
     * Highlighted menu row; changeScreen sets it from its id argument, so returning to a menu can
     * re-highlight the item that led away from it. The repair shop uses 0-3 for a part and 4 for
     * repair all.
     */
    private static short    selIndex;

    /**
     * Y of the first menu item; layoutMenu centres it, while the picker screens (character, bike,
     * part, track) pin it near the footer.
     */
    private static int      menuY;

    /**
     * Labels of the current menu; null means no highlight bar and no items are drawn.
     */
    private static String[] itemList;
    private static String   title;
    private static boolean  paused = false;
    /**
     * Saved in bit 0 of the flags field of the record.
     */
    private static boolean  assist = false;
    /**
     * Sound switch, saved in bit 1 of the flags field; when false, playTone and playMusic do
     * nothing.
     */
    public  static boolean  sound  = true;

    private static final Random random = new Random();

    /**
     * Current y of the menu highlight in 16.16 fixed point, so paintItems can ease it towards the
     * selected row in sub-pixel steps.
     */
    private static int      curDestY;
    /**
     * Scroll offset in pixels of the text or table in the body; updateScroll changes it while up
     * or down is held.
     */
    private static int      infoPos;
    /**
     * Largest useful infoPos; drawInfoText recomputes it from the number of lines each time it
     * draws.
     */
    private static int      maxScroll;
    /**
     * Wrapped lines drawn by drawInfoText; it must hold at least one line, because that loop draws
     * the first line before testing the count.
     */
    private static String[] infoLines;

    //Game
    public  static int      character = -1;
    /**
     * True for a single practice race with betting, false for a championship race that pays prizes
     * and points.
     */
    private static boolean  practice;
    /**
     * Difficulty 0-2 (Amateur, Intermediate, Professional); it multiplies prize money and picks
     * the engineData row used for rival speeds.
     */
    public  static int      level;
    /**
     * Index 0-8 of the next championship race, or -1 when no championship is running; reaching 9
     * ends the championship.
     */
    private static int      champRace;
    /**
     * Track index 0-8 into trackDetails, GameCanvas.trackWeather and the best-time tables.
     */
    public  static int      startLevel;
    /**
     * Cash, saved with the record; a new game starts with 100.
     */
    public  static int      money;
    /**
     * Wager of 0-50 typed on the betting screen; it is taken from money when the race starts and
     * paid back doubled on a win.
     */
    private static int      bet;
    /**
     * Opponent slot 0-5 that the bet is against, or -1 when no bet is placed; computeRaceResults
     * reads slot racer + 1 of finishOrder.
     */
    public  static int      racer;

    //Shop
    private static int      bike        = 0;
    /**
     * Trade-in value of the owned bike: its list price plus the costs of the fitted engine and
     * parts. Buying a bike is charged against this value.
     */
    private static int      bikePrice;
    /**
     * Fitted grade for each slot: 0 wheels, 1 suspension and 2 exhaust index rows of partData, and
     * 3 engine indexes the current bike's rows in engineData.
     */
    private static final int[] inv      = { 0, 0, 0, 0 };
    /**
     * Best run time and best total time per track, where 0 means no time recorded yet; both are
     * saved with the record.
     */
    private static final int[] bestRun  = new int[  9 ];
    private static final int[] bestTime = new int[  9 ];
    /**
     * Saved and reloaded with the record, and restored from oldBP when a bike purchase is
     * confirmed.
     */
    private static int      disPrice    = 0;
    /**
     * Copy of disPrice taken on entering the bike shop.
     */
    private static int      oldBP;

    /**
     * Text for the race complete screen; '~' separates lines and '~ ~' gives a blank line once
     * wrapText splits it.
     */
    private static String   resultText;

    /**
     * Item being browsed: a bike index on screens 110 and 120, a part or engine grade on screen
     * 140.
     */
    private static int      shopIndex = 0;
    /**
     * Shared page number: help topic 0-3, or -1 for the topic list, on screen 30; part slot 0-3 on
     * screens 130 and 140.
     */
    private static short    page = 0;

    /**
     * Ordinal labels indexed by zero-based place.
     */
    public static final String[] position =
    { "1st", "2nd", "3rd", "4th", "5th", "6th", "7th" };

    /**
     * Opponent lines for the betting screen; one is picked at random each time that screen opens.
     */
    private static final String[] taunts =
    {
        "Do you want to make the race more interesting with a little bet?",
        "Let's say we spice this race up with a wager.",
        "Do you want to put your money where your mouth is?",
        "Fancy losing some cash after I've beaten you?",
        "I'd like to make some easy money, and you seem like a sucker.",
        "Gambling is for fools, and since you're a fool...."
    };

    /**
     * Rider names indexed by character, in the same order as bios.
     */
    public  static final String[] names =
    { "Max",     "Elvira", "James", "Simone", "Sito",   "Mia",    "Dr. Bo"  };

    /**
     * Character descriptions shown under the faces on the character screen.
     */
    public  static final String[] bios  =
    {
        "Fighter pilot by trade, Max rides to fly.",
        "Gorgeous and every man's dream.  They call her the shredder.",
        "Known as King James - King of the road.",
        "She's smooth, she's fast, oh please don't crash this beautiful thing.",
        "A Spaniard born to ride, Sito wears knee-pucks on his elbows.",
        "Corporate exec by day, Ducati Extreme by bike.",
        "A rocket scientist, Dr. Bo takes his theory to the road."
    };

    /**
     * Track name and displayed distance per track, nine entries to match startLevel 0-8.
     */
    private static final String[][] trackDetails =
    {
        { "Milan Autostrada",   "2.1m" },
        { "Piedmont",           "2.02m" },
        { "Calabria",           "4.3m" },
        { "Sicily",             "1.97m" },
        { "Veneto",             "2.2m" },
        { "Sardinia",           "3.95m" },
        { "Po Valley",          "1.96m" },
        { "Tuscan Autostrada",  "2.23m" },
        { "Centopassi",         "4.03m" },
    };

    /**
     * Weather labels indexed by the value GameCanvas.trackWeather holds for a track.
     */
    private static final String[] raceStartWeather =
    {
        "Dry", "Wet", "Variable"
    };

    /**
     * Bike models, in the same order as bikePrices, stats and engineData.
     */
    private static final String[] bikeNames =
    {
        "Monster", "MultiStrada", "Paul Smart Replica", "SuperSport",    "Superbike"
    };

    //Front and rear wheel weights
    private static final String[][] wheelWeights =
    {
        { "17.5", "13.5" },
        { "12.2", "10.6" },
        { "8.8",   "6.4" }
    };

    /**
     * List prices per bike; bike 0 costs nothing and is the default.
     */
    private static final int[] bikePrices = { 0, 750, 1500, 2500, 4000 };
    /**
     * Display names of each slot's three grades; rows match partData and inv slots 0-2.
     */
    private static final String[][] partNames =
    {
        { "Street Wheel (DOT)", "Aluminum Wheel",   "Magnesium Wheel" },
        { "Standard Shock",     "Racing Shock",     "Corse Racing Shock" },
        { "Stainless Steel",    "Carbon Fibre",     "Titanium Race" }
    };

    /**
     * Per slot and grade: cost, speed added to power, weight shown as a difference, and a bonus
     * added to cornerSpeed for suspension or to acceleration for exhaust. Example: the racing
     * shock costs 200 and adds 2 power and 10 cornering.
     */
    private static final int[][][] partData =
    {
        /*  Cost        Speed   Weight  Bonus   */
        { { 0,        0,      31,     0  }, { 100,  2,    23,     0  },
          { 125,      4,      15,     0  } },
        { { 0,        0,      0,      0  }, { 200,  2,    -10,    10 },
          { 300,      3,      -15,    20 } },
        { { 0,        0,      0,      0  }, { 150,  3,    -5,     1  },
          { 300,      4,      -9,     2  } }
    };

    /**
     * Display strings per bike and engine grade: engine name, horsepower, torque and weight; the
     * rows line up with engineData.
     */
    private static final String[][][] stats =
    {
        { { "620 cc Engine",    "60",   "53.3",     "389"   },
          { "800 cc Engine",    "73",   "69",       "394"   },
          { "DS 1000 cc Engine","84",   "84",       "416"   } },
        { { "DS 1000 cc Engine","84",   "84",       "441"   } },
        { { "DS 1000 cc Engine","84",   "84",       "422.6" } },
        { { "800 cc Engine",    "74.5", "70",       "409.3" },
          { "DS 1000 cc Engine","85.5", "87.5",     "415.6" } },
        { { "Testastretta 999", "124",  "102",      "438"   },
          { "Testastretta 999S","136",  "106",      "438"   },
          { "Testastretta 999R","150",  "116.7",    "423"   } },
    };

    //Per bike and engine: speed, cost, cornering speed and acceleration
    private static final int[][][] engineData =
    {
        { { 110,    0,      60,     5   }, { 120,    200,    85,     7   },
          { 136,    400,    100,    10  } },
        { { 130,    0,      90,     8   } },
        { { 136,    0,      100,    9   } },
        { { 122,    0,      85,     7   }, { 142,    600,    110,   11   } },
        { { 162,    0,      120,    12  }, { 165,    800,    130,   14   },
          { 172,    1200,   140,    16  } }
    };

    /**
     * Help pages in the same order as helpItems; each is wrapped to 126 pixels when opened.
     */
    private static final String[] helpText =
    {
        "Use the direction pad up and down or keys 8 and 2 to shift gears. Acceleration is automatic so gear selection is very important. To turn left and right use the direction controls on the pad or keys 4 and 6 to steer your bike. To make your bike turn even sharper on tight bends use the power slide by releasing the steering key and quickly pressing it again when turning. If you successfully power slide the back end of the bike will kick out and a drift of smoke will come from your back tire, but be careful; sliding can be dangerous, as sliding for too long will cause you to lose control resulting in a crash.",
        "Use left and right on the direction pad or keys 4 and 6 to choose the item you wish to purchase. The parts available will affect the performance of your bike so visit whenever you've got money to spare! Also keep an eye on the condition of your bike parts in the repair shop, pay for repairs to keep your bike in top condition.",
        "Stay on the track! Running onto the road verge will cause your bike to wear quickly and at high speeds may even cause a bad crash. Look out for road signs indicating sharp bends and try to use the drift whenever possible. Correct gear selection is essential to navigate the courses safely but quickly.",
        "When you practice you get a chance to gamble up to $50. If you have enough cash and you take the wager make sure to beat your opponent to double your original bet."
    };

    /**
     * Help topics; choosing one sets page to its index.
     */
    private static final String[] helpItems     = { "Controls", "Shop", "Racing", "Betting" };
    /**
     * Labels for the four part slots, also used as the part shop title.
     */
    private static final String[] partItems     = { "Wheels", "Suspension", "Exhaust", "Engine" };

    /**
     * Images loaded one per frame by loadNextIcon in iconNames order; icons[1] holds the 20-pixel
     * part pictures and icons[2] the faces.
     */
    public  static final Image[]icons           = new Image[ 10 ];
    /**
     * Two logo images for the animation, loaded in intro step 1 or on demand by drawLogoAnimation
     * and released in step 3.
     */
    private static Image[]      mfImages        = new Image[ 2 ];
    /**
     * Number of icons loaded so far; loading is complete at 10.
     */
    private static int          imgCount        = 0;
    private static final String[]iconNames      = {
        "pbike", "parts", "faces", "oppobikes", "smoke",
        "panel", "speedo", "city", "road1", "road2" };
    /**
     * When set, the pause screen shows a press-a-key prompt instead of its menu; the next key
     * clears it after a two-second wait.
     */
    static boolean pressAnyKey = false;

    //Paints the current screen; returns 1 when a race should start and -1 to exit
    public static final int paintStep( Graphics graphics )
    {
        int  action = 0;
        paint( graphics );

        if ( GameScreen.screenState == 170 )
            action = 1;
        else if ( GameScreen.screenState == 5 && 7 == counter )
            action = -1;

        return action;
    }

    public static void initialize()
    {
        mfImages[ 0 ] = null;
        mfImages[ 1 ] = null;

        // Both fonts must exist before any layout or wrapping, because the heights below and
        // wrapText's fallback font come from them.
        GameScreen.f   = Font.getFont( Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL );
        GameScreen.fs  = Font.getFont( Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL );
        // Adds three pixels of gap so highlighted menu rows don't touch.
        GameScreen.fontHeight = ( f.getHeight() + 3 );
        GameScreen.champRace = -1;
        GameScreen.racer = -1;

        // Layout for a 128-pixel screen. Example with a 12-pixel bold font: dlgHeight 13, maxY
        // 115, bodyHeight 102 and bodyCentreY 13 + 51 = 64.
        dlgHeight = ( GameScreen.f.getHeight() + 1 );
        maxY      = ( 128 - dlgHeight );
        bodyHeight = ( maxY - dlgHeight );
        bodyCentreY = dlgHeight + ( bodyHeight >> 1 );

        // Records load before the intro, so money, bike and stats are ready; screen 5 with step 0
        // then starts the splash.
        loadRecords();
        changeScreen( ( char ) 5, 0 );
    }

   //Load saved records
   private static void loadRecords()
   {
      // Stays null when the store has no records.
      byte[]          raw     = null;

      try
      {
         // Opening with createIfNecessary false throws when no store exists yet; that lands in the
         // catch block below, which sets up a new game.
         RecordStore rs = RecordStore.openRecordStore( "ducatiextreme", false );
         System.out.println( "Got rms " + rs.getName() );

         if ( rs != null )
         {
            int numRecords = rs.getNumRecords();
            System.out.println( "Got records " + numRecords );

            if ( numRecords > 0 )
            {
               // The whole save lives in record 1.
               raw = rs.getRecord( 1 );
               System.out.println( "Got data" );
            }

            rs.closeRecordStore();
            System.out.println( "Closed rms" );

            //Fields are separated by '~': money, flags, bike, disPrice,
            //parts and wear, best times, points and speeds, champRace

            if ( raw.length > 1 )
            {
               // A width no string can reach makes wrapText act as a plain split on '~', giving
               // the 45 fields in the order saveRecords writes them.
               String[] fields = wrapText( new String( raw ), Integer.MAX_VALUE - 1 );

               money = Integer.parseInt( fields[ 0 ] );
               int flags = Integer.parseInt( fields[ 1 ] );

               // Flags unpack as saveRecords packs them: bit 0 assist, bit 1 sound, bits 2-3
               // level, the rest character. Example: 59 gives assist on, sound on, level (59 >> 2)
               // % 4 = 2 and character 59 >> 4 = 3.
               GameScreen.assist = ( ( flags & 1 ) == 1 );
               GameScreen.sound  = ( ( flags & 2 ) == 2 );
               level     = ( ( flags >> 2 ) % 4 );
               character = ( flags >> 4 );

               bike      = Integer.parseInt( fields[ 2 ] );
               disPrice  = Integer.parseInt( fields[ 3 ] );

               // Fields 4-11 are inventory and wear pairs, 12-29 best run and best time pairs,
               // 30-43 points and speed pairs, and field 44 is champRace.
               int      index  = 4;

               for ( int i = 0; i < 4; ++i )
               {
                  inv[ i ] = Integer.parseInt( fields[ index++ ] );
                  GameCanvas.wear[ i ] = Integer.parseInt( fields[ index++ ] );
               }

               for ( int i = 0; i < 9; ++i )
               {
                  bestRun[ i ] = Integer.parseInt( fields[ index++ ] );
                  bestTime[ i ] = Integer.parseInt( fields[ index++ ] );
               }

               for ( int i = 0; i < 7; ++i )
               {
                  GameCanvas.points[ i ] = Integer.parseInt( fields[ index++ ] );
                  GameCanvas.speed[ i ] = Integer.parseInt( fields[ index++ ] );
               }

               // Reads the last of the 45 fields.
               champRace = Integer.parseInt( fields[ index ] );

               // A value of 9 or more means the saved championship had already finished, so it is
               // cleared.
               if ( champRace >= 9 )
                  champRace = -1;

               // Passes the loaded character on to GameCanvas.selectBike.
               GameCanvas.selectBike( character );
            }

         }
         else
         {
            character   = -1;
            money       = 100;
            champRace   = -1;
            bike        = 0;

            for ( int i = 0; i < 4; ++i )
            {
               inv[ i ]    = 0;
               GameCanvas.wear[ i ] = 0;
            }

            for ( int i = 0; i < 9; ++i )
            {
               bestRun[ i ]     = 0;
               bestTime[ i ]    = 0;
            }

            System.out.println( "Set default" );
         }
      }
      catch ( Exception e )
      {
         // Any failure, including a missing store or a malformed field, resets progress to a new
         // game with 100 money, no character and no championship.
         character   = -1;
         money       = 100;
         champRace   = -1;
         bike        = 0;

         for ( int i = 0; i < 4; ++i )
         {
            inv[ i ]    = 0;
            GameCanvas.wear[ i ] = 0;
         }

         for ( int i = 0; i < 9; ++i )
         {
            bestRun[ i ]     = 0;
            bestTime[ i ]    = 0;
         }

         System.out.println( "Read: " + e.toString() );
         System.out.println( "Exception so made default" );
      }

      System.out.println( "Done rms" );
      // Rebuilds the derived stats from the saved bike and fitted grades on every path: start from
      // the engine's row, then add each part.
      bikePrice = bikePrices[ bike ];
      GameCanvas.power = engineData[ bike ][ inv[ 3 ]  ][ 0 ];
      bikePrice += engineData[ bike ][ inv[ 3 ]  ][ 1 ];

      GameCanvas.cornerSpeed = GameScreen.engineData[ GameScreen.bike ][ GameScreen.inv[ 3 ] ][ 2 ];
      GameCanvas.acceleration = GameScreen.engineData[ GameScreen.bike ][ GameScreen.inv[ 3 ] ][ 3 ];

      for ( int i = 0; i < 3; ++i )
      {
         // Each part adds its speed value to power and its cost to the trade-in value. Example:
         // bike 0 with engine 0 and aluminium wheels gives power 110 + 2 = 112 and bikePrice 0 + 0
         // + 100 = 100.
         GameCanvas.power += GameScreen.partData[ i ][ inv[ i ] ][ 1 ];
         bikePrice += GameScreen.partData[ i ][ inv[ i ] ][ 0 ];
      }

      // Only the suspension bonus feeds cornering and only the exhaust bonus feeds acceleration.
      GameCanvas.cornerSpeed += GameScreen.partData[ 1 ][ inv[ 1 ] ][ 3 ];
      GameCanvas.acceleration += GameScreen.partData[ 2 ][ inv[ 2 ] ][ 3 ];

      // homePower keeps this total; repairing the engine slot copies it back into power.
      GameCanvas.homePower = GameCanvas.power;
      GameCanvas.calculatePerformance();
   }

    //Save records
    public static void saveRecords()
    {
        GameCanvas.changeFrameMode( 0 );

        try
        {
            // Packs the flags as character << 4 plus level << 2 plus sound in bit 1, with assist
            // added in bit 0, the inverse of loadRecords. Example: character 3, level 2, sound and
            // assist on gives 48 + 8 + 2 + 1 = 59.
            int     firstSettings = ( ( character << 4 ) + ( level << 2 ) + ( GameScreen.sound ? 2 : 0 ) );
            int     assistFlag    = ( GameScreen.assist ? 1 : 0 );

            // Fields are written in exactly the order loadRecords reads them, so adding a field
            // means changing both methods together.
            String record = ( "" + money + "~" + ( firstSettings + assistFlag ) +
                "~" + bike + "~" + disPrice );

            for ( int i = 0; i < 4; ++i )
            {
                record = ( record + "~" + inv[ i ] + "~" +
                    GameCanvas.wear[ i ] );
            }

            for ( int i = 0; i < 9; ++i )
            {
                record = ( record + "~" + bestRun[ i ] + "~" +
                    bestTime[ i ] );
            }

            for ( int i = 0; i < 7; ++i )
            {
                record = ( record + "~" + GameCanvas.points[ i ] + "~" +
                    GameCanvas.speed[ i ] );
            }

            // getBytes uses the platform default encoding, the same one new String(raw) uses when
            // the record is read back.
            byte[] data = ( record + "~" + champRace ).getBytes();
            RecordStore rs = RecordStore.openRecordStore( "ducatiextreme", true );

            // The first save adds record 1 and later saves overwrite it, so the store holds one
            // record.
            if ( rs.getNumRecords() == 0 )
                rs.addRecord( data, 0, data.length );
            else
                rs.setRecord( 1, data, 0, data.length );

            rs.closeRecordStore();
            System.out.println( "Record store written" );
        }
        catch( Exception e )
        {
            // A failed save is only logged; the state in memory stays as it is.
            System.out.println( "Write failed: " + e.toString() );
        }
    }

    //Splits on '~' and wraps each part to the given pixel width
    private static String[] wrapText( String str, int charMaxWidth )
    {
        // Measures with the current Graphics font when there is one, so the width check matches
        // what will be drawn.
        Graphics    graph = GameCanvas.graphics;
        Font        font  = ( graph != null ) ? graph.getFont() : fs;
        // Each '~' forces a line break: the text before and after the first one are wrapped
        // separately and joined. Example: 'a~ ~b' gives the lines a, a blank line and b.
        int         index = str.indexOf( "~", 0 );

        if ( index >= 0 )
        {
            // A leading '~' adds no empty line; it is just dropped.
            if ( index == 0 )
                return wrapText( str.substring( 1 ), charMaxWidth );

            // The split happens only when something follows the '~'.
            if ( index != str.length() - 1 )
            {
                String[] part1 = wrapText( str.substring( 0, index ), charMaxWidth );
                String[] part2 = wrapText( str.substring( index + 1 ), charMaxWidth );
                String[] rval = new String[ part1.length + part2.length ];
                System.arraycopy( part1, 0, rval, 0, part1.length );
                System.arraycopy( part2, 0, rval, part1.length, part2.length );
                return rval;
            }

            //Trailing separator
            str = str.substring( 0, str.length() - 1 );
        }

        // Text strictly narrower than the width stays on one line.
        if ( font.stringWidth( str ) < charMaxWidth )
        {
            String[] rval = new String[ 1 ];
            rval[ 0 ] = str;
            return rval;
        }

        // A trailing space makes the last word end in a space too, so the loop below can find it.
        str = ( str + " " );
        Vector lines = new Vector();
        int lineEnd = 0;

        // lineEnd marks the space after the last word that still fits; each pass tries to extend
        // the line to the next space.
        while ( ( index = str.indexOf( " ", lineEnd + 1 ) ) > 0 )
        {
            if ( font.substringWidth( str, 0, index ) < charMaxWidth )
            {
                //Can we add another word?
                lineEnd = index;
                continue;
            }

            // When not even the first word fits, characters are taken one by one; the last one
            // taken is the one that reaches or passes the width.
            if ( lineEnd == 0 )
            {
                //A word is too big for the screen.
                int width = 0;

                while ( width < charMaxWidth )
                {
                    width += font.charWidth( str.charAt( lineEnd ) );
                    lineEnd++;
                }

                lines.addElement( str.substring( 0, lineEnd ) );
                // Stepping back one makes the cut below start at the first character not yet
                // emitted, so none is skipped.
                --lineEnd;
            }
            else
            {
                // Emits the words up to lineEnd; the space at lineEnd is dropped by the cut below.
                lines.addElement( str.substring( 0, lineEnd ) );
            }

            // Cuts off the emitted part plus its separating space and scans the remainder from its
            // start.
            str = str.substring( lineEnd + 1 );
            lineEnd = 0;
        }

        // What remains is the final line, unless it is only the added space.
        if ( str.length() > 0 && !str.equals( " " ) )
            lines.addElement( str );

        String[] rval = new String[ lines.size() ];

        for ( int i = rval.length - 1; i >= 0; --i )
            rval[ i ] = ( String ) lines.elementAt( i );

        return rval;
    }

    private static void changeScreen( char state, int id )
    {
        // Every screen change beeps except the intro steps.
        if ( state != 5 )
            playTone();

        // Clears the previous screen's menu and title before the new one is built, then asks for
        // garbage collection, since many screens allocate strings and images.
        GameScreen.itemList   = null;
        GameScreen.title      = null;
        GameScreen.selIndex   = ( short ) id;
        GameScreen.numItems   = 0;
        GameScreen.infoPos    = 0;
        GameScreen.screenState = state;
        System.gc();

        // While paused, the requested state picks between the in-race pause menu (20) and the
        // options menu shown over any other screen; screenState keeps its value, so leaving
        // options returns to the same screen.
        if ( GameScreen.paused )
        {
            if ( GameScreen.screenState == 20 )
            {
                // Item order matters: handleKey maps keys 1-3 to resume, sound and forfeit.
                GameScreen.itemList = new String[] { "Resume Race",
                    "Sound Off", "Forfeit Race" };

                if ( GameScreen.sound )
                    GameScreen.itemList[ 1 ] = "Sound On";

                layoutMenu( GameScreen.itemList.length );
                GameScreen.title = "Pause Menu";
            }
            else
            {
                // handleKey maps keys 1 and 2 here to toggling sound and resetting the game.
                GameScreen.itemList = new String[] { "Sound Off", "Reset Game" };

                if ( GameScreen.sound )
                    GameScreen.itemList[ 0 ] = "Sound On";

                layoutMenu( GameScreen.itemList.length );
                GameScreen.title = "Options";
            }
        }
        else
        {
            switch ( GameScreen.screenState )
            {
                case 5: //Intro sequence
                {
                    // Intro steps with a still picture draw it once here; paint only watches their
                    // timer afterwards.
                    Graphics g = GameCanvas.graphics;
                    // For screen 5 the id argument is the intro step.
                    GameScreen.counter = id;
                    GameScreen.selIndex = 0;

                    switch ( id )
                    {
                        case 0:
                        {
                            // Both images are loaded here; paint draws the splash on its first
                            // frame and then releases it.
                            splashImage  = loadImage( "splash" );
                            GameScreen.stateTime = System.currentTimeMillis();
                            logoImage = loadImage( "vir2l" );
                            break;
                        }
                        case 1:
                        {
                            g.setColor( 0x0 );
                            g.fillRect( 0, 0, 128, 128 );
                            g.drawImage( logoImage, 64, 64, 17 );
                            g.setFont( GameScreen.fs );
                            g.setColor( 0xc0c0c0 );
                            g.drawString( "Published &", 64, 64 - ( 3 * GameScreen.fs.getHeight() ), 17 );
                            g.drawString( "developed by", 64, 64 - ( 2 * GameScreen.fs.getHeight() ), 17 );
                            GameScreen.stateTime = System.currentTimeMillis();
                            logoImage = null;
                            System.gc();

                            // Resetting scrollX to 128 lets drawLogoAnimation reload the logo
                            // images itself if loading them here failed.
                            GameScreen.scrollX = 128;

                            for ( int i = 0; i < 2; ++i )
                            {
                                try
                                {
                                    GameScreen.mfImages[ i ] =
                                        Image.createImage( "/mf" + i );
                                }
                                catch ( Exception e )
                                { }
                            }

                            break;
                        }
                        case 2:
                        {
                            GameScreen.stateTime = System.currentTimeMillis();
                            break;
                        }
                        case 3:
                        case 6:
                        {
                            if ( id == 3 )
                            {
                                mfImages[ 0 ] = null;
                                mfImages[ 1 ] = null;
                                System.gc();
                            }

                            GameScreen.infoLines = wrapText( "Ducati Extreme \u00a9 2004 " +
                                "Quillon Interactive Co., a Harrowgate Group company. " +
                                "Quillon and Harrowgate are trademarks of Harrowgate Group Corp." +
                                ". Official Product under license of Ducati\u00ae Motor " +
                                "Holding S.p.A.. Copyright\u00a9 2004 Ducati\u00ae. All " +
                                "rights reserved.", 128 );

                            GameScreen.stateTime = System.currentTimeMillis();
                            // Height of the wrapped text plus a 2-pixel margin; text taller than
                            // the 128-pixel screen has to scroll, otherwise paintIntro just holds
                            // it.
                            GameScreen.maxScroll = ( ( GameScreen.fs.getHeight() + 1 ) *
                                GameScreen.infoLines.length ) + 2;

                            if ( GameScreen.maxScroll > 128 )
                                introDone = false;
                            else
                                introDone = true;

                            break;
                        }
                        // Drawn once centred (anchor 3 is HCENTER | VCENTER); the image is
                        // released at once and only the timer runs after that.
                        case 4:
                        {
                            logoImage = loadImage( "esrb" );
                            g.setColor( 0x0 );
                            g.fillRect( 0, 0, 128, 128 );
                            g.drawImage( logoImage, 64, 64, 3 );
                            GameScreen.stateTime = System.currentTimeMillis();
                            logoImage = null;
                            break;
                        }
                        // Loading screen: the splash is drawn once with a label, then paint loads
                        // one icon per frame until all ten are ready.
                        case 5:
                        {
                            splashImage = loadImage( "splash" );
                            g.drawImage( splashImage, 0, 0, 0 );
                            splashImage = null;
                            logoImage = null;

                            System.gc();

                            g.setColor( 0xffffff );
                            // Anchor 24 is RIGHT | TOP, which puts the label in the top-right
                            // corner.
                            g.drawString( "Loading", 126, 2, 24 );
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 10: //Main menu
                {
                    GameScreen.itemList = new String[] { "Start", "Options",
                        "Help", "About", "Exit" };
                    GameScreen.title = "Main Menu";
                    layoutMenu( GameScreen.itemList.length );
                    break;
                }
                case 30: //Help
                {
                    // page -1 shows the topic list; 0-3 shows that topic's text with scrolling.
                    if ( GameScreen.page < 0 )
                    {
                        GameScreen.itemList = GameScreen.helpItems;
                        GameScreen.layoutMenu( GameScreen.itemList.length );
                        GameScreen.title = "Help";
                    }
                    else
                    {
                        GameScreen.itemList = null;
                        GameScreen.infoLines = GameScreen.wrapText(
                            GameScreen.helpText[ GameScreen.page ], 126 );
                    }

                    break;
                }
                case 40: //Choose character
                {
                    GameScreen.itemList = new String[] { "< Select >" };
                    // Picker screens keep a single < Select > item pinned one row above the
                    // footer; left and right change the choice instead of moving the highlight.
                    menuY = maxY - fontHeight;
                    curDestY = ( menuY << 16 );
                    GameScreen.title    = "Choose Character";
                    // character must already be 0-6 here; the main menu sets it to 0 before coming
                    // to this screen.
                    GameScreen.infoLines = GameScreen.wrapText( GameScreen.bios[ GameScreen.character ], 126 );
                    break;
                }
                case 50: //Race menu
                {
                    // With a championship running, Resume and Forfeit take items 2 and 3 and push
                    // Shop to 4; handleKey and the shop's Back target both allow for this.
                    if ( GameScreen.champRace == -1 )
                    {
                        GameScreen.itemList = new String[] { "Practice",
                            "Championship", "Shop" };
                    }
                    else
                    {
                        GameScreen.itemList = new String[] { "Practice",
                            "Resume Champ", "Forfeit Champ", "Shop" };
                    }

                    GameScreen.title = "Race Menu";
                    layoutMenu( GameScreen.itemList.length );
                    break;
                }
                case 60: //Shop
                {
                    GameScreen.itemList = new String[] { "Parts", "Repair", "Bike Shop" };
                    layoutMenu( GameScreen.itemList.length );
                    GameScreen.title = "Shop";
                    break;
                }
                case 80: //Difficulty
                {
                    GameScreen.itemList = new String[] { "Amateur",
                        "Intermediate", "Professional" };
                    layoutMenu( GameScreen.itemList.length );
                    GameScreen.title = "Choose Difficulty";
                    break;
                }
                case 90: //Track
                {
                    // Practice lets the player browse tracks; a championship race shows its fixed
                    // track with no menu.
                    if ( GameScreen.practice )
                    {
                        GameScreen.itemList = new String[] { "< Select >" };
                        menuY = maxY - fontHeight;
                        GameScreen.title = "Choose Track";
                        break;
                    }

                    GameScreen.itemList = null;
                    GameScreen.title = "Next Race";
                    break;
                }
                case 100: //Race complete
                {
                    // Setting the bold font first makes wrapText measure with the font paint uses
                    // for this screen.
                    GameCanvas.graphics.setFont( f );
                    GameScreen.itemList = null;
                    GameScreen.title = "Race complete";
                    GameScreen.infoLines = GameScreen.wrapText( GameScreen.resultText, 124 );
                    break;
                }
                case 110: //Choose bike
                {
                    GameScreen.itemList = new String[] { "< Select >" };
                    // Two rows above the footer, so the cost line drawn just above maxY stays
                    // clear of the highlight.
                    menuY = ( maxY - ( fontHeight << 1 ) );
                    GameScreen.curDestY = ( menuY << 16 );
                    GameScreen.title    = "Choose Bike";
                    break;
                }
                case 130: //Parts
                {
                    GameScreen.itemList = partItems;
                    GameScreen.layoutMenu( GameScreen.itemList.length );
                    GameScreen.title = "Parts";
                    break;
                }
                case 140: //Part shop
                {
                    GameScreen.itemList = new String[] { "< Select >" };
                    menuY = ( maxY - ( fontHeight << 1 ) );
                    GameScreen.curDestY = ( menuY << 16 );
                    GameScreen.title = partItems[ GameScreen.page ];
                    break;
                }
                case 150: //Repair
                {
                    GameScreen.itemList = null;
                    GameScreen.title = "Repair";
                    break;
                }
                case 160: //Betting
                {
                    GameScreen.itemList = null;
                    // Picks one of the six taunts at random; Math.abs is applied so the remainder
                    // can index the array.
                    GameScreen.infoLines = GameScreen.wrapText(
                        taunts[ Math.abs( random.nextInt() ) % taunts.length ], 126 );
                    GameScreen.title = "Betting";
                    // Each visit starts with no wager.
                    GameScreen.bet = 0;
                    break;
                }
                case 190: //About
                {
                    GameScreen.title        = "About";
                    GameScreen.itemList     = null;
                    // '~' breaks the credits into lines and '~ ~' adds a blank line between
                    // groups.
                    GameScreen.infoLines    = GameScreen.wrapText(
                        "Ducati Extreme \u00a9 2004 Quillon Interactive Co., a " +
                        "Harrowgate Group company. Quillon and Harrowgate " +
                        "are trademarks of Harrowgate Group Corp.. " +
                        "Official Product under license of Ducati\u00ae " +
                        "Motor Holding S.p.A.. Copyright\u00a9 2004 Ducati\u00ae. " +
                        "All rights reserved." +
                        "~ ~Development Team:" +
                        "~Ashcombe Software~ ~Lead Programmer~Sam Ridley" +
                        "~ ~Lead Artist~Jo Kestrel~ ~Ashcombe QA" +
                        "~Lee Farrow~ ~Ashcombe Production~Kim Ostrander" +
                        "~ ~Many thanks to Pellucid and Quillon", 126 );

                    break;
                }
                case 200: //Championship table
                {
                    // Sorted first so champPos can be found and the rows painted in order.
                    sortChampionship();
                    GameScreen.itemList = null;
                    GameScreen.title    = "Championship";
                    // Seven rows of 20 pixels plus a margin, less the visible body height.
                    GameScreen.maxScroll    = 144 - bodyHeight;
                    GameScreen.champPos    = 0;

                    // Finds the player's (index 0) place in the sorted table.
                    while ( championshipOrder[ GameScreen.champPos ] != 0 )
                        ++GameScreen.champPos;

                    // Scrolls so the player's row sits about two rows down, clamped to
                    // 0..maxScroll. Example: fifth place (champPos 4) gives 40.
                    GameScreen.infoPos = ( GameScreen.champPos - 2 ) * 20;

                    if ( GameScreen.infoPos < 0 )
                        GameScreen.infoPos = 0;
                    else if ( GameScreen.infoPos > GameScreen.maxScroll )
                        GameScreen.infoPos = GameScreen.maxScroll;

                    break;
                }
                case 210: //Championship over
                {
                    GameScreen.itemList = null;
                    GameScreen.title = "Championship";

                    // Fourth place or lower gets a message only; the top three are paid 400, 200
                    // or 100 times (level + 1).
                    if ( GameScreen.champPos > 2 )
                    {
                        GameScreen.infoLines = GameScreen.wrapText(
                            "You finished " + position[ GameScreen.champPos ] +
                            " in the Championship.", 126 );
                    }
                    else
                    {
                        String  message;
                        int     reward;

                        if ( GameScreen.champPos == 0 )
                        {
                            message = "You won!";
                            reward  = 400;
                        }
                        else if ( GameScreen.champPos == 1 )
                        {
                            message = "You came second";
                            reward  = 200;
                        }
                        else
                        {
                            message = "You managed third";
                            reward  = 100;
                        }

                        // Example: second place on Intermediate (level 1) pays 200 * 2 = 400.
                        reward *= ( GameScreen.level + 1 );
                        GameScreen.infoLines = GameScreen.wrapText( message +
                            "~Your winnings are $" + reward, 126 );
                        GameScreen.money += reward;
                    }

                    // The championship is closed and saved as soon as this screen opens, before
                    // any key is pressed.
                    GameScreen.champRace = -1;
                    GameCanvas.points[ 0 ] = -1;
                    saveRecords();
                    break;
                }
                case 230: //Exit
                {
                    GameScreen.itemList = new String[] { "Yes", "No" };
                    GameScreen.layoutMenu( GameScreen.itemList.length );
                    GameScreen.title = "Exit";
                    break;
                }
                default:
                {
                    GameScreen.itemList = null;
                    break;
                }
            }
        }

      // Any screen with a menu snaps the highlight to the selected item, so it doesn't slide in
      // from the old screen's position.
      if ( GameScreen.itemList != null )
      {
         GameScreen.numItems = ( short ) GameScreen.itemList.length;
         // The shift applies to the whole sum, because + binds tighter than <<, giving a 16.16
         // fixed-point row.
         GameScreen.curDestY = ( GameScreen.menuY + ( GameScreen.fontHeight * GameScreen.selIndex ) << 16 );
      }
    }

    //Paint menu
    private static void paintItems( Graphics graphics )
    {
        if ( GameScreen.itemList != null )
        {
            graphics.setFont( f );
            // Target row in 16.16 fixed point.
            int     offset = ( GameScreen.menuY + ( GameScreen.fontHeight * GameScreen.selIndex ) << 16 );
            //Slide the highlight towards the selected item
            GameScreen.curDestY += ( offset - GameScreen.curDestY >> 1 );
            // Half the remaining distance is covered each frame: moving from row 40 to 50, the bar
            // sits at 45, 47.5, 48.75 and so on. The bar starts two pixels above the text.
            offset  = ( GameScreen.curDestY >> 16 ) - 2;
            int bottom  = offset + f.getHeight();

            // A light top edge, a dark fill down to the text bottom, then a darker bottom edge.
            graphics.setColor( 0x6088c0 );
            graphics.drawLine( 0, offset, 128, offset++ );
            graphics.setColor( 0x3974 );

            do
            {
                graphics.drawLine( 0, offset, 128, offset );
            }
            while ( ++offset <= bottom  );

            graphics.setColor( 0x1828 );
            graphics.drawLine( 0, offset, 128, offset );

            // Each item is drawn twice, black one pixel down and right and then white, for a
            // shadow; (128 - width) >> 1 centres it across the screen.
            for ( int i = 0; i < GameScreen.numItems; ++i )
            {
                int x = ( 128 - graphics.getFont().stringWidth( GameScreen.itemList[ i ] ) >> 1 );
                graphics.setColor( 0 );
                graphics.drawString( GameScreen.itemList[ i ], x + 1, GameScreen.menuY + ( GameScreen.fontHeight * i ) + 1, 0 );
                graphics.setColor( 0xffffff );
                graphics.drawString( GameScreen.itemList[ i ], x, GameScreen.menuY + ( GameScreen.fontHeight * i ), 0 );
            }
        }
    }

    private static void paint( Graphics graphics )
    {
        graphics.setFont( f );

        // Screen 20 is drawn only while paused; once resumed it draws nothing here.
        if ( GameScreen.screenState != 20 || GameScreen.paused )
        {
            graphics.setColor( 0xffffff );
            graphics.setFont( f );

            switch ( GameScreen.screenState )
            {
                case 5: //Intro sequence
                {
                    // Each timed step compares the clock with stateTime and calls changeScreen
                    // with the next counter.
                    switch ( GameScreen.counter )
                    {
                        case 0: //Splash screen
                        {
                            if ( splashImage != null )
                            {
                                graphics.drawImage( splashImage, 0, 0, 0 );
                                splashImage = null;
                                System.gc();
                            }

                            // The splash is drawn on the first frame only, then held for three
                            // seconds.
                            if ( System.currentTimeMillis() - GameScreen.stateTime > 3000 )
                                changeScreen( ( char ) 5, ++GameScreen.counter );

                            break;
                        }
                        case 1: //Published and developed by
                        case 4: //Rating screen
                        {
                            if ( System.currentTimeMillis() - GameScreen.stateTime > 3000 )
                                changeScreen( ( char ) 5, ++GameScreen.counter );

                            break;
                        }
                        case 2:
                        {
                            // The logo animation runs for four seconds.
                            drawLogoAnimation( graphics, true );

                            if ( System.currentTimeMillis() - GameScreen.stateTime > 4000 )
                                changeScreen( ( char ) 5, ++GameScreen.counter );

                            break;
                        }
                        case 3:
                        case 6:
                        {
                            //Copyright text
                            paintIntro();
                            break;
                        }
                        case 5:
                        {
                            // One icon per frame keeps the loading screen updating; once all ten
                            // are loaded the main menu opens.
                            if ( loadNextIcon() )
                                changeScreen( ( char ) 10, 0 );
                        }
                        default:
                            break;
                    }

                    break;
                }
                case 30: //Help
                {
                    // A help topic scrolls with up and down; with page -1 only the backdrop is
                    // drawn here and the topic menu is drawn further down.
                    if ( GameScreen.page >= 0 )
                    {
                        GameScreen.paintTiledBackdrop( graphics, true );
                        GameScreen.title = GameScreen.helpItems[ GameScreen.page ];
                        graphics.setFont( GameScreen.fs );
                        GameScreen.drawInfoText( dlgHeight + 2 - GameScreen.infoPos, true );
                        GameScreen.drawScrollArrows();
                        break;
                    }

                    GameScreen.paintTiledBackdrop( graphics, false );
                    break;
                }
                case 40: //Choose character
                {
                    GameScreen.paintTiledBackdrop( graphics, true );

                    // Seven faces 18 pixels apart from x 2; the pulsing box frames the current
                    // character at the same spacing.
                    for ( int i = 0; i < 7; i++ )
                        GameCanvas.drawFace( i, 2 + 18 * i, GameScreen.dlgHeight + 2 );

                    // Name and bio start six pixels below the faces.
                    int textY = GameScreen.dlgHeight + 8 + icons[ 2 ].getHeight();
                    graphics.setFont( GameScreen.fs );
                    GameScreen.drawCenteredText( GameScreen.names[ GameScreen.character ], 64, textY, 17, graphics, 0xff0000 );
                    graphics.setColor( 0xffffff );
                    GameScreen.drawPulsingBox( graphics, 2 + 18 * GameScreen.character, GameScreen.dlgHeight + 2, 16, icons[ 2 ].getHeight() );
                    GameScreen.drawInfoText( textY + GameScreen.fs.getHeight() + 2, true );
                    break;
                }
                case 90: //Track
                {
                    GameScreen.paintTiledBackdrop( graphics, false );
                    // Three lines of track info centred around the body's middle row.
                    int textY = bodyCentreY - fontHeight - ( fontHeight >> 1 );
                    graphics.setFont( GameScreen.f );
                    GameScreen.drawCenteredText( trackDetails[ startLevel ][ 0 ], 64, textY, 17, graphics, 0xffffff );
                    GameScreen.drawCenteredText( "Weather: " + raceStartWeather[ GameCanvas.trackWeather[ startLevel ] ], 64,
                        textY + fontHeight, 17, graphics, 0xffffff );
                    GameScreen.drawCenteredText( "Distance: " + trackDetails[ startLevel ][ 1 ], 64, textY + fontHeight * 2,
                        17, graphics, 0xffffff );
                    break;
                }
                case 100: //Race complete
                {
                    GameScreen.paintTiledBackdrop( graphics, true );
                    graphics.setFont( GameScreen.f );
                    graphics.setColor( 0xffffff );
                    GameScreen.drawInfoText( dlgHeight + 2 - GameScreen.infoPos, true );
                    GameScreen.drawScrollArrows();
                    break;
                }
                case 110: //Choose bike
                {
                    GameScreen.paintTiledBackdrop( graphics, true );
                    GameScreen.paintTitle( graphics );
                    graphics.setFont( GameScreen.f );
                    // Font height that spaces the stats rows.
                    int height = graphics.getFont().getHeight();
                    graphics.setColor( 0x00ff00 );
                    graphics.drawString( bikeNames[ shopIndex ], 64, dlgHeight + 4, 17 );
                    GameScreen.drawCash();

                    if ( shopIndex == bike )
                    {
                        graphics.setColor( 0xffff00 );
                        graphics.drawString( "Owned", 126, maxY - 2, 40 );
                    }
                    else
                    {
                        graphics.setColor( 0xffffff );
                        // Cost is the list price less the trade-in value of the current bike and
                        // parts. Example: with 300 of bike and parts, the 750 bike shows Cost
                        // $450.
                        graphics.drawString( "Cost $" + ( bikePrices[ shopIndex ] - GameScreen.bikePrice ), 126, maxY - 2, 40 );
                    }

                    graphics.setColor( 0xffffff );
                    graphics.drawString( "Back", 126, 127, 40 );

                    // Buy is white only when the bike is not already owned and money plus trade-in
                    // covers its price, the same test handleKey applies.
                    if ( shopIndex != bike && bikePrices[ shopIndex ] <= money + GameScreen.bikePrice )
                        graphics.setColor( 0xffffff );
                    else
                        graphics.setColor( 0xa0a0a0 );

                    graphics.drawString( "Buy", 2, 127, 36 );
                    GameScreen.drawBikeStats( graphics, height );
                    break;
                }
                case 120: //Confirm bike purchase
                {
                    GameScreen.paintTiledBackdrop( graphics, true );
                    GameScreen.drawBikeStats( graphics, f.getHeight() );
                    graphics.setFont( GameScreen.f );
                    graphics.setColor( 0x00ff00 );
                    graphics.drawString( bikeNames[ shopIndex ], 64, dlgHeight + 4, 17 );
                    break;
                }
                case 140: //Part shop
                {
                    GameScreen.paintTiledBackdrop( graphics, true );
                    graphics.setFont( GameScreen.f );
                    int lineHeight = graphics.getFont().getHeight() + 2;
                    int top = dlgHeight + 4;
                    GameScreen.drawCash();
                    graphics.setColor( 0xffffff );
                    int reclaim;

                    // Page 3 is the engine, priced and described from the current bike's rows in
                    // engineData.
                    if ( page == 3 )
                    {
                        int left = 36;
                        // The fitted engine refunds its cost less one percent per whole unit of
                        // wear; wear is 16.16 fixed point, so >> 16 gives units. Example: cost 400
                        // with 25 units gives 300.
                        reclaim = engineData[ bike ][ inv[ page ] ][ 1 ] * ( 100 - ( GameCanvas.wear[ 3 ] >> 16 ) ) / 100;
                        GameScreen.drawPartSlot( graphics, 3, 8, top + ( lineHeight << 1 ) + ( lineHeight >> 1 ) - 10, true );
                        graphics.setColor( 0xff0000 );
                        graphics.drawString( stats[ bike ][ shopIndex ][ 0 ], 64, top, 17 );
                        graphics.setColor( 0xffffff );
                        graphics.setFont( GameScreen.fs );
                        graphics.drawString( "Power: " + stats[ bike ][ shopIndex ][ 1 ] + "HP", left, top + lineHeight, 0 );
                        graphics.drawString( "Torque: " + stats[ bike ][ shopIndex ][ 2 ] + "Nm", left, top + ( lineHeight << 1 ), 0 );
                        graphics.drawString( "Speed: " + engineData[ bike ][ shopIndex ][ 0 ], left,
                            top + lineHeight + ( lineHeight << 1 ), 0 );
                        graphics.setFont( GameScreen.f );

                        if ( shopIndex == inv[ page ] )
                        {
                            graphics.setColor( 0xffff00 );
                            graphics.drawString( "Owned", 126, maxY - 2, 40 );
                        }
                        else
                        {
                            graphics.setColor( 0xffffff );
                            graphics.drawString( "Cost $" + ( engineData[ bike ][ shopIndex ][ 1 ] - reclaim ), 126, maxY - 2, 40 );
                        }
                    }
                    else
                    {
                        int left = 44;
                        GameScreen.drawPartSlot( graphics, page, 16, top + lineHeight * 3 - 10, true );
                        // The same refund rule for a part: aluminium wheels (100) with 20 units of
                        // wear return 80.
                        reclaim = partData[ page ][ inv[ page ] ][ 0 ] * ( 100 - ( GameCanvas.wear[ page ] >> 16 ) ) / 100;
                        graphics.setColor( 0x00ff00 );
                        graphics.drawString( partNames[ page ][ shopIndex ], 64, top, 17 );
                        graphics.setFont( GameScreen.fs );
                        graphics.setColor( 0xffffff );

                        if ( page == 0 )
                        {
                            // Wheels show the browsed grade's front and rear weights as they are.
                            graphics.drawString( "Front: " + wheelWeights[ shopIndex ][ 0 ] + "lb", left, top + lineHeight, 0 );
                            graphics.drawString( "Rear: " + wheelWeights[ shopIndex ][ 1 ] + "lb", left, top + ( lineHeight << 1 ), 0 );
                        }
                        else
                        {
                            // Other parts show weight and speed relative to the fitted grade: a
                            // racing shock over the standard one shows Weight: -10 and Speed: 2.
                            graphics.drawString( "Weight: " + ( partData[ page ][ shopIndex ][ 2 ]
                                - partData[ page ][ inv[ page ] ][ 2 ] ), left, top + ( lineHeight << 1 ), 0 );
                        }

                        graphics.drawString( "Speed: " + ( partData[ page ][ shopIndex ][ 1 ]
                            - partData[ page ][ inv[ page ] ][ 1 ] ), left, top + lineHeight * 3, 0 );
                        graphics.setFont( GameScreen.f );

                        if ( shopIndex == inv[ page ] )
                        {
                            graphics.setColor( 0xffff00 );
                            graphics.drawString( "Owned", 126, maxY - 2, 40 );
                        }
                        else
                        {
                            graphics.setColor( 0xffffff );
                            graphics.drawString( "Cost $" + ( partData[ page ][ shopIndex ][ 0 ] - reclaim ), 126, maxY - 2, 40 );
                        }
                    }

                    // Buy is white only when a different grade is chosen and money plus the refund
                    // covers its price, parts checked against partData and the engine against
                    // engineData, matching the purchase test in handleKey.
                    if ( shopIndex != inv[ page ]
                        && ( page >= 3 || partData[ page ][ shopIndex ][ 0 ] <= money + reclaim )
                        && ( page != 3 || engineData[ bike ][ shopIndex ][ 1 ] <= money + reclaim ) )
                        graphics.setColor( 0xffffff );
                    else
                        graphics.setColor( 0xa0a0a0 );

                    graphics.drawString( "Buy", 2, 127, 36 );
                    break;
                }
                case 150: //Repair shop
                {
                    GameScreen.paintTiledBackdrop( graphics, true );
                    int height = f.getHeight();
                    GameScreen.paintTitle( graphics );
                    graphics.drawString( "Back", 126, 127, 40 );
                    GameScreen.drawCash();

                    for ( int i = 0; i < 4; ++i )
                        GameScreen.drawPartSlot( graphics, i, 5, dlgHeight + 1 + 21 * i, false );

                    int cost;

                    //Item 4 repairs everything
                    if ( 4 == selIndex )
                    {
                        // The box spans all four rows: 4 * 21 - 1 = 83 pixels.
                        GameScreen.drawPulsingBox( graphics, 5, dlgHeight + 1, 20, 83 );
                        // Repair all costs one per whole unit of wear with no cap; wear of 3, 0, 7
                        // and 2 units costs 12.
                        cost = ( GameCanvas.wear[ 0 ] >> 16 ) + ( GameCanvas.wear[ 1 ] >> 16 )
                            + ( GameCanvas.wear[ 2 ] >> 16 ) + ( GameCanvas.wear[ 3 ] >> 16 );
                    }
                    else
                    {
                        GameScreen.drawPulsingBox( graphics, 5, dlgHeight + 1 + 21 * selIndex, 20, 20 );
                        // A single repair costs one per unit, capped at 5, because it removes at
                        // most 5 units.
                        cost = GameCanvas.wear[ selIndex ] >> 16;

                        if ( cost >= 5 )
                            cost = 5;
                    }

                    if ( cost > 0 )
                    {
                        graphics.setColor( 0xffffff );
                        graphics.drawString( "Cost $" + cost, 126, maxY - 2, 40 );
                    }

                    // O.K. is greyed when nothing needs repair or money is short.
                    if ( money >= cost && cost != 0 )
                        graphics.setColor( 0xffffff );
                    else
                        graphics.setColor( 0xa0a0a0 );

                    graphics.drawString( "O.K.", 2, 127, 36 );

                    for ( int i = 0; i < 4; ++i )
                    {
                        // Rows are 21 pixels apart, matching the part pictures drawn above.
                        int rowY = 21 * i + dlgHeight + 1;
                        int damage = GameCanvas.wear[ i ] >> 16;

                        if ( damage == 0 )
                        {
                            graphics.setColor( 0xffffff );
                            // (20 - height) >> 1 centres the text in the 20-pixel row.
                            graphics.drawString( "No damage", 44, rowY + ( 20 - height >> 1 ), 0 );
                        }
                        else
                        {
                            //Damage bar fading from green to red
                            int green = 255;
                            int red = 0;
                            int x = 44;

                            // One pixel column per unit of wear, each shifted 4 towards red.
                            // Example: the tenth column is drawn with red 36 and green 219.
                            for ( ; damage > 0; damage-- )
                            {
                                graphics.setColor( red, green, 0 );
                                graphics.fillRect( x, rowY, 1, 20 );
                                x++;
                                red += 4;
                                green -= 4;
                            }
                        }
                    }

                    break;
                }
                case 160: //Pick opponent + bet
                {
                    GameScreen.paintTiledBackdrop( graphics, true );
                    //Opponent slots skip the player's own character
                    int opponent = ( GameScreen.racer < GameScreen.character ) ? GameScreen.racer : GameScreen.racer + 1;
                    // The face is placed 16 pixels above y, with the name at y and the taunt lines
                    // just below.
                    int y     = ( GameScreen.dlgHeight + 2 + icons[ 2 ].getHeight() );
                    GameCanvas.drawFace( opponent, 4, y - 16 );
                    graphics.setFont( GameScreen.f );
                    GameScreen.drawCenteredText( GameScreen.names[ opponent ], 32, y, 36, graphics, 0xff00 );
                    graphics.setFont( GameScreen.f );
                    graphics.setColor( 0xffffff );
                    graphics.drawString( "O.K.", 2, 127, 36 );
                    graphics.drawString( "Clear", 126, 127, 40 );
                    int lineHeight = ( f.getHeight() + 1 );
                    GameScreen.drawCash();
                    graphics.setColor( 0xffff00 );
                    graphics.drawString( "Bet $" + bet, 126, maxY - 2, 40 );
                    graphics.setColor( 0xffffff );
                    // Anchor 33 is HCENTER | BOTTOM, which centres the prompt one line above the
                    // bet line.
                    graphics.drawString( "Enter bet amount", 64, maxY - 2 - lineHeight, 33 );
                    GameScreen.drawInfoText( y + 2, true );
                    break;
                }
                case 190: //About
                {
                    GameScreen.paintTiledBackdrop( graphics, true );
                    graphics.setFont( GameScreen.fs );
                    GameScreen.drawInfoText( dlgHeight + 2 - GameScreen.infoPos, true );
                    GameScreen.drawScrollArrows();

                    if ( Ducati.version != null )
                    {
                        graphics.setFont( GameScreen.f );
                        graphics.setColor( 0xffff );
                        graphics.drawString( "Ver:" + Ducati.version, 2, 1, 0 );
                    }

                    break;
                }
                case 200: //Championship table
                {
                    GameScreen.paintTiledBackdrop( graphics, true );
                    graphics.setColor( 0xffff );
                    graphics.drawString( "Race " + ( GameScreen.champRace ), 2, 1, 0 );
                    graphics.setFont( GameScreen.fs );

                    for ( int i = 0; i < 7; ++i )
                    {
                        // Rows are 20 pixels apart and shifted up by infoPos.
                        int index = GameScreen.championshipOrder[ i ];
                        int y = dlgHeight + 2 + ( i * 20 ) - GameScreen.infoPos;
                        int x = 22;
                        // Faces are 16-pixel cells of icons[2]; xOffsets picks the cell, << 4
                        // turns it into a pixel offset, and the 16-pixel clip shows only that
                        // cell.
                        graphics.setClip( x, dlgHeight, 16, bodyHeight );
                        graphics.drawImage( GameScreen.icons[ 2 ], x - ( GameCanvas.xOffsets[ index ] << 4 ), y, 0 );
                        graphics.setClip( 0, dlgHeight, 128, bodyHeight );

                        // The player's row gets the pulsing frame.
                        if ( 0 == index )
                            GameScreen.drawPulsingBox( graphics, 22, y, 16, icons[ 2 ].getHeight() );

                        y += 16;
                        graphics.setColor( 0xffffff );
                        graphics.drawString( GameScreen.position[ i ], 4, y, 36 );

                        if ( GameScreen.pointsGained[ index ] > 0 )
                        {
                            graphics.drawString( GameCanvas.points[ index ] + " Points"
                                + " (+" + GameScreen.pointsGained[ index ] + ")", 42, y, 36 );
                        }
                        else
                        {
                            graphics.drawString( GameCanvas.points[ index ] + " Points", 42, y, 36 );
                        }
                    }

                    // Scrolling runs after drawing, so a held key moves the table on the next
                    // frame.
                    GameScreen.updateScroll();
                    graphics.setClip( 0, 0, 128, 128 );
                    drawScrollArrows();
                    break;
                }
                case 210: //Championship Over
                {
                    GameScreen.paintTiledBackdrop( graphics, true );
                    graphics.setFont( GameScreen.f );
                    GameScreen.drawCenteredText( "Championship over", 64, dlgHeight + 2, 17, graphics, 0xff00 );
                    GameScreen.drawInfoText( dlgHeight + 2 + f.getHeight(), true );
                    break;
                }
                case 230: //Exit?
                {
                    GameScreen.paintTiledBackdrop( graphics, false );
                    GameScreen.paintTitle( graphics );
                    GameScreen.paintItems( graphics );
                    GameScreen.drawCenteredText( "Are you sure?", 64, dlgHeight + 4, 17, graphics, 0xffffff );
                    break;
                }
                default:
                    GameScreen.paintTiledBackdrop( graphics, false );
                    break;
            }

            // Every screen except the intro gets the title, then either the menu or the resume
            // prompt on top.
            if ( GameScreen.screenState != 5 )
            {
                GameScreen.paintTitle( graphics );

                if ( GameScreen.pressAnyKey )
                {
                    graphics.setFont( GameScreen.f );
                    graphics.setColor( 0 );
                    graphics.drawString( "Press a key", 66, 42, 17 );
                    graphics.setColor( 0xffffff );
                    graphics.drawString( "Press a key", 64, 40, 17 );
                    graphics.setColor( 0 );
                    graphics.drawString( "to resume.", 66, 56, 17 );
                    graphics.setColor( 0xffffff );
                    graphics.drawString( "to resume.", 64, 54, 17 );
                }
                else
                    GameScreen.paintItems( graphics );

                // Back is drawn on every screen except the pause menu, the main menu (unless the
                // options overlay is up) and the screens that only go on with O.K.
                if ( GameScreen.screenState != 20 && ( GameScreen.paused || GameScreen.screenState != 10 )
                    && GameScreen.screenState != 100 && GameScreen.screenState != 210
                    && GameScreen.screenState != 160 && GameScreen.screenState != 200 )
                {
                    graphics.drawString( "Back", 126, 127, 40 );
                }

                // O.K. is left off screens that draw their own left label (betting, part shop,
                // bike shop, repair) and off the about screen and an open help topic, where only
                // Back does anything.
                if ( GameScreen.screenState != 160 && GameScreen.screenState != 140 && GameScreen.screenState != 110 && GameScreen.screenState != 190
                    && GameScreen.screenState != 150 && ( GameScreen.screenState != 30 || GameScreen.page == -1 ) )
                {
                    graphics.drawString( "O.K.", 2, 127, 36 );
                }
            }
        }
    }
    
    private static void moveHighlight( int action )
    {
      
      // Up and down move the highlight with wrap-around and a beep: up from item 0 goes to the
      // last item. Other keys do nothing.
      if ( action == Canvas.UP )
      {
         if ( GameScreen.selIndex > 0 )
            GameScreen.selIndex--;
         else
            GameScreen.selIndex = ( short ) ( GameScreen.numItems - 1 );
         
         GameScreen.playTone();
      }
      
      if ( action == Canvas.DOWN )
      {
         if ( GameScreen.selIndex < GameScreen.numItems - 1 )
            GameScreen.selIndex++;
         else
            GameScreen.selIndex = 0;
         
         GameScreen.playTone();
      }
   }

    public static final void handleKey( int key, GameCanvas canvas )
    {
        //Fire picks the highlighted item
        if ( ( GameScreen.screenState != 160 ) && ( GameScreen.selIndex >= 0 ) && key == '\b' )
            key = '1' + GameScreen.selIndex;

        // Fire ('\b') has already been turned into the digit of the highlighted item, so '1' means
        // the first item whether typed or selected. While paused there are two menus: the race
        // pause menu (20) and the options overlay on any other screen.
        if ( GameScreen.paused )
        {
            if ( GameScreen.screenState == 20 )
            {
                // The resume prompt takes the first non-zero key, then blocks the calling thread
                // for two seconds before the menu comes back.
                if ( GameScreen.pressAnyKey )
                {
                    if ( key != 0 )
                    {
                        try
                        {
                            Thread.sleep( 2000 );
                        }
                        catch( Exception e )
                        { }

                        GameScreen.pressAnyKey = false;
                    }
                }
                else if ( key == '1' ) //Resume
                {
                    // Resume clears paused, resumes the canvas and restarts the music.
                    GameScreen.paused = false;
                    canvas.resume();
                    GameScreen.playMusic();
                }
                else if ( key == '2' ) //Sound
                {
                    GameScreen.sound = !GameScreen.sound;

                    // Only the label updates here; the new setting is not saved at this point.
                    if ( GameScreen.sound )
                        GameScreen.itemList[ 1 ] = "Sound On";
                    else
                        GameScreen.itemList[ 1 ] = "Sound Off";
                }
                else if ( key == '3' ) //Forfeit
                {
                    // Forfeiting practice, or any race outside a championship, saves and goes back
                    // to the main menu.
                    if ( GameScreen.practice || GameScreen.champRace < 0 )
                    {
                        GameScreen.saveRecords();
                        GameScreen.paused = false;
                        GameScreen.changeScreen( ( char ) 10, 0 );
                    }
                    else
                    {
                        GameScreen.paused = false;
                        // Forfeiting a championship race scores it with the player last and the
                        // others placed by the current standings, then shows the table.
                        GameScreen.assignRacePositions();

                        GameScreen.awardPoints();

                        GameScreen.changeScreen( ( char ) 200, 0 );
                        GameScreen.saveRecords();
                    }

                }
                else
                    GameScreen.moveHighlight( key );
            }
            else if ( key == '1' ) //Toggle sound
            {
                // In options the toggle is saved at once and the menu rebuilt, so its label
                // changes.
                GameScreen.sound = !GameScreen.sound;
                GameScreen.saveRecords();
                GameScreen.changeScreen( GameScreen.screenState, 0 );
            }
            else if ( key == '2' ) //Reset game
            {
                try
                {
                    // Deleting the store makes loadRecords fail to open it and fall back to a new
                    // game.
                    RecordStore.deleteRecordStore( "ducatiextreme" );
                    loadRecords();
                }
                catch ( Exception e )
                { }

                GameScreen.paused = false;
                GameScreen.changeScreen( GameScreen.screenState, 1 );
            }
            else if ( ( key == -7 ) ) //Right soft
            {
                // Leaving options rebuilds the screen underneath with item 1 highlighted, which on
                // the main menu is Options.
                GameScreen.paused = false;
                GameScreen.changeScreen( GameScreen.screenState, 1 );
            }
            else
                GameScreen.moveHighlight( key );
        }
        else
        {
            switch ( GameScreen.screenState )
            {
                case 5: //Intro, a key skips ahead
                {
                    // Key 1 or fire skips the current intro step, except icon loading, which has
                    // to finish.
                    if ( key == '1' && GameScreen.counter != 5 )
                        GameScreen.changeScreen( ( char ) 5, ++GameScreen.counter );

                    break;
                }
                case 10: //Main Menu
                {
                    switch ( key )
                    {
                        case '1':
                        {
                            // Start with no character goes to character select, starting at
                            // character 0.
                            if ( GameScreen.character == -1 )
                            {
                                GameScreen.character = 0;
                                GameScreen.changeScreen( ( char ) 40, 0 );
                                break;
                            }

                            GameScreen.changeScreen( ( char ) 50, 0 );
                            break;
                        }
                        case '2':
                        {
                            // Options opens as an overlay on the main menu by setting paused and
                            // rebuilding this screen.
                            GameScreen.paused = true;
                            GameScreen.changeScreen( GameScreen.screenState, 0 );
                            break;
                        }
                        case '3':
                            // page -1 opens the help topic list.
                            GameScreen.page = -1;
                            GameScreen.changeScreen( ( char ) 30, 0 );
                            break;
                        case '4':
                            GameScreen.changeScreen( ( char ) 190, 0 );
                            break;
                        case '5':
                            // The exit check opens with No highlighted.
                            GameScreen.changeScreen( ( char ) 230, 1 );
                            break;
                        default:
                            GameScreen.moveHighlight( key );
                            break;
                    }

                    break;
                }
                case 30: //Help
                {
                    if ( GameScreen.page < 0 )
                    {
                        // Back returns to the main menu with Help highlighted.
                        if ( key == -7 )
                            GameScreen.changeScreen( ( char ) 10, 2 );
                        else if ( key > '0' && key < '5' )
                        {
                            // page is taken from selIndex, not from the digit, so any of keys 1-4
                            // opens the highlighted topic.
                            GameScreen.page = GameScreen.selIndex;
                            GameScreen.changeScreen( GameScreen.screenState, 0 );
                        }
                        else
                            GameScreen.moveHighlight( key );
                    }
                    else if ( key == -7 )
                    {
                        // Back from a topic returns to the list with that topic highlighted.
                        short oldIndex = GameScreen.page;
                        GameScreen.page = -1;
                        GameScreen.changeScreen( GameScreen.screenState, oldIndex );
                    }
                    break;
                }
                case 40: //Select character
                {
                    if ( key == -7 ) //Right soft
                    {
                        // Backing out clears the character, so the next Start comes back here.
                        GameScreen.character = -1;
                        GameScreen.changeScreen( ( char ) 10, 0 );
                    }
                    else if ( key == '1' ) //1
                    {
                        // Confirming saves the character before going to the race menu.
                        GameScreen.saveRecords();
                        GameScreen.changeScreen( ( char ) 50, 0 );
                    }
                    else if ( key == Canvas.RIGHT )
                    {
                        // Left and right cycle through the seven characters, updating the bike on
                        // GameCanvas and the bio text.
                        if ( GameScreen.character == 6 )
                            GameScreen.character = 0;
                        else
                            GameScreen.character++;

                        GameCanvas.selectBike( GameScreen.character );
                        GameScreen.infoLines = GameScreen.wrapText( GameScreen.bios[ GameScreen.character ], 126 );
                    }
                    else if ( key == Canvas.LEFT )
                    {
                        if ( GameScreen.character == 0 )
                            GameScreen.character = 6;
                        else
                            GameScreen.character--;

                        GameCanvas.selectBike( GameScreen.character );
                        GameScreen.infoLines = GameScreen.wrapText( GameScreen.bios[ GameScreen.character ], 126 );
                    }

                    break;
                }
                case 50: //Practice, championship, shop
                {
                    if ( key == -7 )
                        GameScreen.changeScreen( ( char ) 10, 0 );
                    else if ( key == '1' )
                    {
                        // Practice keeps the championship difficulty if one is running, otherwise
                        // uses level 0, and opens the track picker on track 0.
                        GameScreen.practice = true;

                        if ( GameScreen.champRace == -1 )
                            GameScreen.level = 0;

                        GameScreen.startLevel = 0;
                        GameScreen.changeScreen( ( char ) 90, 0 );
                    }
                    else if ( key == '2' )
                    {
                        GameScreen.practice = false;

                        // Championship opens the difficulty choice for a new one, or resumes at
                        // the track of its next race.
                        if ( GameScreen.champRace == -1 )
                            GameScreen.changeScreen( ( char ) 80, 0 );
                        else
                        {
                            GameScreen.startLevel = GameScreen.champRace;
                            GameScreen.changeScreen( ( char ) 90, 0 );
                        }
                    }
                    else if ( key == '3' && GameScreen.champRace >= 0 )
                    {
                        // Forfeit ends the championship, resets the player's points and saves; the
                        // race menu is rebuilt without the championship items.
                        GameScreen.champRace = -1;
                        GameCanvas.points[ 0 ] = 0;
                        GameScreen.saveRecords();
                        GameScreen.changeScreen( GameScreen.screenState, 0 );
                    }
                    else if ( ( key == '3' && GameScreen.champRace == -1 ) || ( key == '4' && GameScreen.champRace >= 0 ) )
                        GameScreen.changeScreen( ( char ) 60, 0 );
                    else
                        GameScreen.moveHighlight( key );

                    break;
                }
                case 60: //Shop
                {
                    // Back lands on Shop, which is item 2 or 3 depending on the race menu layout.
                    if ( key == -7 )
                        GameScreen.changeScreen( ( char ) 50, GameScreen.champRace == -1 ? 2 : 3 );
                    else if ( key == '1' )
                        GameScreen.changeScreen( ( char ) 130, 0 );
                    else if ( key == '2' )
                        GameScreen.changeScreen( ( char ) 150, 0 );
                    else if ( key == '3' )
                    {
                        // The bike shop opens on the owned bike.
                        GameScreen.shopIndex = GameScreen.bike;
                        GameScreen.oldBP = GameScreen.disPrice;
                        GameScreen.changeScreen( ( char ) 110, 0 );
                    }
                    else
                        GameScreen.moveHighlight( key );

                    break;
                }
                case 80: //Select level
                {
                    // Back returns to the race menu with Championship highlighted.
                    if ( key == -7 )
                        GameScreen.changeScreen( ( char ) 50, 1 );
                    else if ( ( key > '0' ) && ( key < '4' ) )
                    {
                        // Keys 1-3 set level 0-2 and start a new championship at race 0 with every
                        // rider on zero points.
                        GameScreen.level = key - '1';
                        GameScreen.startLevel = 0;
                        GameScreen.champRace = 0;

                        for ( int i = 0; i < 7; ++i )
                        {
                            GameCanvas.points[ i ] = 0;
                            // Each rider's speed is a random top speed from engineData row level
                            // plus 0-9; on level 0 that is 110, 120 or 136 plus up to 9.
                            GameCanvas.speed[ i ] = GameScreen.engineData[ GameScreen.level ][ Math.abs( random.nextInt() ) % GameScreen.engineData[ GameScreen.level ].length ][ 0 ] + ( Math.abs( random.nextInt() ) % 10 );
                        }

                        GameScreen.saveRecords();
                        GameScreen.changeScreen( ( char ) 90, 0 );
                    }
                    else
                        GameScreen.moveHighlight( key );

                    break;
                }
                case 90: //Select track
                {
                    if ( key == -7 )
                        GameScreen.changeScreen( ( char ) 50, 0 );
                    else if ( key == '1' )
                    {
                        GameScreen.racer = -1;

                        // Practice with more than 10 money offers a bet against a random opponent
                        // slot 0-5; otherwise the race starts at once.
                        if ( GameScreen.practice && GameScreen.money > 10 )
                        {
                            GameScreen.racer = Math.abs( random.nextInt() ) % 6;
                            GameScreen.changeScreen( ( char ) 160, 0 );
                        }
                        else
                            GameScreen.startRace();
                    }
                    else if ( key == Canvas.RIGHT && GameScreen.practice )
                    {
                        // Left and right cycle through the nine tracks, in practice only.
                        GameScreen.startLevel++;

                        if ( GameScreen.startLevel >= 9 )
                            GameScreen.startLevel = 0;
                    }
                    else if ( key == Canvas.LEFT && GameScreen.practice )
                    {
                        GameScreen.startLevel--;

                        if ( GameScreen.startLevel < 0 )
                            GameScreen.startLevel = 8;
                    }

                    break;
                }
                case 100: //Display of last race info
                {
                    if ( key == '1' ) //1
                    {
                        // Practice returns to the race menu; a championship race goes on to the
                        // table.
                        if ( GameScreen.practice )
                            GameScreen.changeScreen( ( char ) 50, 0 );
                        else
                            GameScreen.changeScreen( ( char ) 200, 0 );
                    }

                    break;
                }
                case 110: //Select bike
                {
                    // Back returns to the shop with Bike Shop highlighted.
                    if ( key == -7 ) //Right soft
                        GameScreen.changeScreen( ( char ) 60, 2 );
                    else if ( key == '1' ) //1
                    {
                        // Needs a different bike, and money plus trade-in value that covers its
                        // price.
                        if ( GameScreen.bikePrices[ GameScreen.shopIndex ] <= ( GameScreen.money + GameScreen.bikePrice ) &&
                                GameScreen.shopIndex != GameScreen.bike )
                        {
                            // The confirm screen is entered without changeScreen, so the layout
                            // and highlight of screen 110 are kept and only the item label
                            // changes.
                            GameScreen.screenState = ( char ) 120;
                            GameScreen.itemList = new String[] { "Purchase?" };
                        }
                    }
                    else if ( key == Canvas.RIGHT )
                    {
                        GameScreen.shopIndex++;

                        // Right and left wrap around the five bikes.
                        if ( GameScreen.shopIndex == GameScreen.bikePrices.length )
                            GameScreen.shopIndex = 0;
                    }
                    else if ( key == Canvas.LEFT )
                    {
                        --GameScreen.shopIndex;

                        if ( GameScreen.shopIndex < 0 )
                            GameScreen.shopIndex = GameScreen.bikePrices.length - 1;
                    }

                    break;
                }
                case 120: //Confirm bike purchase
                {
                    if ( key == -7 )
                        GameScreen.changeScreen( ( char ) 110, 0 );
                    else if ( key == '1' )
                    {
                        // The old bike and its parts are sold at bikePrice, then the new list
                        // price is paid. Example: 300 trade-in and a 750 bike change money by
                        // -450.
                        GameScreen.disPrice = GameScreen.oldBP;
                        GameScreen.bike = GameScreen.shopIndex;
                        //Trade in the old bike and its parts
                        GameScreen.money += GameScreen.bikePrice;
                        GameScreen.bikePrice = GameScreen.bikePrices[ GameScreen.bike ];
                        GameScreen.money -= GameScreen.bikePrice;
                        // The new bike starts with grade 0 engine and parts, so its stats come
                        // straight from its first engineData row, and all wear is cleared.
                        GameCanvas.homePower = GameScreen.engineData[ GameScreen.bike ][ 0 ][ 0 ];
                        GameCanvas.power = GameCanvas.homePower;
                        GameCanvas.cornerSpeed = GameScreen.engineData[ GameScreen.bike ][ 0 ][ 2 ];
                        GameCanvas.acceleration = GameScreen.engineData[ GameScreen.bike ][ 0 ][ 3 ];

                        for ( int i = GameScreen.inv.length - 1; i >= 0; --i )
                        {
                            GameScreen.inv[ i ] = 0;
                            GameCanvas.wear[ i ] = 0;
                        }

                        GameScreen.saveRecords();
                        // Back to the shop with Bike Shop highlighted.
                        GameScreen.changeScreen( ( char ) 60, 2 );
                    }

                    break;
                }
                case 130: //Part selection
                {
                    if ( key == -7 ) //Right soft
                        GameScreen.changeScreen( ( char ) 60, 0 );
                    else if ( key >= '1' && key <= '4' )
                    {
                        // Keys 1-4 open the part shop on that slot, starting on the fitted grade.
                        GameScreen.page = ( short ) ( key - '1' );
                        GameScreen.shopIndex = GameScreen.inv[ GameScreen.page ];
                        GameScreen.changeScreen( ( char ) 140, 0 );
                    }
                    else
                        GameScreen.moveHighlight( key );

                    break;
                }
                case 140: //Buy part
                {
                    if ( key == -7 ) //Right soft
                    {
                        //Back to part selection
                        GameScreen.shopIndex = 0;
                        // Returns to the parts list with the slot just visited highlighted.
                        GameScreen.changeScreen( ( char ) 130, GameScreen.page );
                    }
                    else if ( key == '1' ) //1
                    {
                        // Work out the refund for the fitted part
                        final int cost = ( GameScreen.page < 3 ? GameScreen.partData[ GameScreen.page ][ GameScreen.inv[ GameScreen.page ] ][ 0 ] : GameScreen.engineData[ GameScreen.bike ][ GameScreen.inv[ GameScreen.page ] ][ 1 ] );
                        // Refund for the fitted item: its cost less one percent per whole unit of
                        // wear.
                        int reclaim = ( cost * ( 100 - ( GameCanvas.wear[ GameScreen.page ] >> 16 ) ) ) / 100;
                        
                        // Nothing changes when the fitted grade is chosen or money plus the refund
                        // can't cover the new price.
                        if ( GameScreen.inv[ GameScreen.page ] == GameScreen.shopIndex || ( GameScreen.page < 3 && GameScreen.partData[ GameScreen.page ][ GameScreen.shopIndex ][ 0 ] > ( GameScreen.money + reclaim ) )
                            || ( GameScreen.page == 3 && GameScreen.engineData[ GameScreen.bike ][ GameScreen.shopIndex ][ 1 ] > ( GameScreen.money + reclaim ) ) )
                        {
                            return;
                        }

                        // For parts, the old grade's effect on money, trade-in value, power and
                        // bonus is taken off first, then the new grade's is added.
                        if ( GameScreen.page < 3 ) //Upgrade parts
                        {
                            // Example: aluminium wheels (100, no wear) swapped for magnesium (125)
                            // change money by +100 - 125 and power by -2 + 4.
                            GameScreen.money              += reclaim;
                            GameScreen.bikePrice          -= cost;
                            GameCanvas.power              -= GameScreen.partData[ GameScreen.page ][ GameScreen.inv[ GameScreen.page ] ][ 1 ];
                            GameCanvas.homePower          -= GameScreen.partData[ GameScreen.page ][ GameScreen.inv[ GameScreen.page ] ][ 1 ];

                            if ( GameScreen.page == 1 )
                                GameCanvas.cornerSpeed         -= GameScreen.partData[ GameScreen.page ][ GameScreen.inv[ GameScreen.page ] ][ 3 ];
                            else if ( GameScreen.page == 2 )
                                GameCanvas.acceleration        -= GameScreen.partData[ GameScreen.page ][ GameScreen.inv[ GameScreen.page ] ][ 3 ];

                            // The new part starts with no wear.
                            GameScreen.inv[ GameScreen.page ]         = GameScreen.shopIndex;
                            GameCanvas.wear[ GameScreen.page ]        = 0;
                            GameScreen.money                               -= GameScreen.partData[ GameScreen.page ][ GameScreen.shopIndex ][ 0 ];
                            GameScreen.bikePrice                          += GameScreen.partData[ GameScreen.page ][ GameScreen.shopIndex ][ 0 ];
                            GameCanvas.power                              += GameScreen.partData[ GameScreen.page ][ GameScreen.shopIndex ][ 1 ];
                            GameCanvas.homePower                          += GameScreen.partData[ GameScreen.page ][ GameScreen.shopIndex ][ 1 ];

                            if ( GameScreen.page == 1 )
                                GameCanvas.cornerSpeed  += GameScreen.partData[ GameScreen.page ][ GameScreen.shopIndex ][ 3 ];
                            else if ( GameScreen.page == 2 )
                                GameCanvas.acceleration += GameScreen.partData[ GameScreen.page ][ GameScreen.shopIndex ][ 3 ];
                        }
                        else //Engine
                        {
                            // For the engine, the same remove-then-add steps apply to homePower,
                            // cornering and acceleration; power is then set to the new homePower
                            // instead of adjusted.
                            GameScreen.money               += reclaim;
                            GameScreen.bikePrice           -= cost;
                            GameCanvas.homePower           -= GameScreen.engineData[ GameScreen.bike ][ GameScreen.inv[ GameScreen.page ] ][ 0 ];
                            GameCanvas.cornerSpeed         -= GameScreen.engineData[ GameScreen.bike ][ GameScreen.inv[ GameScreen.page ] ][ 2 ];
                            GameCanvas.acceleration        -= GameScreen.engineData[ GameScreen.bike ][ GameScreen.inv[ GameScreen.page ] ][ 3 ];
                            GameScreen.inv[ GameScreen.page ]         = GameScreen.shopIndex;
                            GameCanvas.wear[ GameScreen.page ]        = 0;
                            GameScreen.money                        -= GameScreen.engineData[ GameScreen.bike ][ GameScreen.shopIndex ][ 1 ];
                            GameScreen.bikePrice                   += GameScreen.engineData[ GameScreen.bike ][ GameScreen.shopIndex ][ 1 ];
                            GameCanvas.homePower                   += GameScreen.engineData[ GameScreen.bike ][ GameScreen.shopIndex ][ 0 ];
                            GameCanvas.power                       = GameCanvas.homePower;
                            GameCanvas.cornerSpeed                 += GameScreen.engineData[ GameScreen.bike ][ GameScreen.shopIndex ][ 2 ];
                            GameCanvas.acceleration                += GameScreen.engineData[ GameScreen.bike ][ GameScreen.shopIndex ][ 3 ];
                        }

                        // Every completed purchase is saved at once.
                        GameScreen.saveRecords();
                    }
                    else if ( key == Canvas.RIGHT )
                    {
                        ++GameScreen.shopIndex;

                        // Wraps at the number of grades: three for parts, and for the engine as
                        // many rows as the current bike has in engineData.
                        if ( ( GameScreen.page < 3 && GameScreen.shopIndex == GameScreen.partNames[ GameScreen.page ].length )
                            || ( GameScreen.page == 3 && GameScreen.shopIndex == GameScreen.engineData[ GameScreen.bike ].length ) )
                            GameScreen.shopIndex = 0;
                    }
                    else if ( key == Canvas.LEFT )
                    {
                        --GameScreen.shopIndex;

                        if ( GameScreen.shopIndex < 0 )
                        {
                            if ( GameScreen.page < 3 )
                                GameScreen.shopIndex = GameScreen.partNames[ GameScreen.page ].length - 1;
                            else
                                GameScreen.shopIndex = GameScreen.engineData[ GameScreen.bike ].length - 1;
                        }
                    }
                    else
                        GameScreen.moveHighlight( key );

                    break;
                }
                case 150: //Repair shop
                {
                    // Back returns to the shop with Repair highlighted.
                    if ( key == -7 ) //Right soft
                        GameScreen.changeScreen( ( char ) 60, 1 );
                    else if ( key >= '1' && key <= '5' )
                    {
                        // Keys 1-5 or fire act on the highlighted row; selIndex 4 is repair all.
                        if ( GameScreen.selIndex == 4 ) //Repair all
                        {
                            int cost = ( GameCanvas.wear[ 0 ] >> 16 ) + ( GameCanvas.wear[ 1 ] >> 16 )
                                + ( GameCanvas.wear[ 2 ] >> 16 ) + ( GameCanvas.wear[ 3 ] >> 16 );

                            // Repair all happens only when the whole cost can be paid; it clears
                            // all wear, restores power and saves.
                            if ( GameScreen.money >= cost )
                            {
                                GameScreen.money -= cost;
                                GameCanvas.wear[ 0 ] = 0;
                                GameCanvas.wear[ 1 ] = 0;
                                GameCanvas.wear[ 2 ] = 0;
                                GameCanvas.wear[ 3 ] = 0;
                                GameCanvas.power = GameCanvas.homePower;
                                GameScreen.saveRecords();
                            }

                            break;
                        }

                        //A single repair costs at most 5 and removes 5 units of wear
                        int cost = GameCanvas.wear[ GameScreen.selIndex ] >> 16;

                        if ( cost > 5 )
                            cost = 5;

                        // Example: 12 units of wear cost 5 and leave 7; 3 units cost 3 and clear
                        // it.
                        if ( GameCanvas.wear[ GameScreen.selIndex ] > 0 && GameScreen.money >= cost )
                        {
                            GameScreen.money -= cost;

                            if ( GameCanvas.wear[ GameScreen.selIndex ] > ( 5 << 16 ) )
                                GameCanvas.wear[ GameScreen.selIndex ] -= ( 5 << 16 );
                            else
                                GameCanvas.wear[ GameScreen.selIndex ] = 0;

                            // Only the engine slot resets power to homePower.
                            if ( GameScreen.selIndex == 3 )
                                GameCanvas.power = GameCanvas.homePower;

                            GameScreen.saveRecords();
                        }
                    }
                    else if ( key == Canvas.UP )
                    {
                        // This screen has no itemList, so up and down wrap over five rows (four
                        // parts and repair all) here instead of through moveHighlight.
                        if ( GameScreen.selIndex > 0 )
                            GameScreen.selIndex--;
                        else
                            GameScreen.selIndex = 4;
                    }
                    else if ( key == Canvas.DOWN )
                    {
                        if ( GameScreen.selIndex < 4 )
                            GameScreen.selIndex++;
                        else
                            GameScreen.selIndex = 0;
                    }

                    break;
                }
                case 160: //Bet on own racing ability
                {

                    // The right soft key clears the typed bet.
                    if ( key == -7 ) //Clear
                        GameScreen.bet = 0;
                    else if ( key >= '0' && key <= '9' ) //Make a bet
                    {
                        key -= '0';

                        // Digits append to the bet; a leading zero is ignored.
                        if ( GameScreen.bet != 0 || key != 0 )
                        {
                            int previous = GameScreen.bet;
                            GameScreen.bet *= 10;
                            GameScreen.bet += key;

                            // A digit that would take the bet over 50 or over the player's money
                            // is undone. Example: with bet 4, pressing 7 gives 47; a further 5
                            // would make 475 and is undone.
                            if ( GameScreen.bet > 50 || GameScreen.bet > GameScreen.money )
                                GameScreen.bet = previous;
                        }
                    }
                    else if ( key == '\b' ) //Use O.K. to set bet
                    {
                        // Fire confirms: a positive bet is paid now and doubled back on a win, and
                        // a zero bet cancels the wager by clearing racer.
                        if ( GameScreen.bet > 0 )
                            GameScreen.money -= GameScreen.bet;
                        else
                            GameScreen.racer = -1;

                        System.gc();
                        GameScreen.startRace();
                    }

                    break;
                }
                case 190: //About
                {
                    if ( key == -7 ) //Right soft
                        GameScreen.changeScreen( ( char ) 10, 3 );

                    break;
                }
                case 200: //Championship table
                {
                    if ( key == '1' ) //O.K.
                    {
                        // Once race 9 is scored, champRace is 9 and the championship ends;
                        // otherwise it's back to the race menu with Resume highlighted.
                        if ( GameScreen.champRace == 9 )
                            GameScreen.changeScreen( ( char ) 210, 0 );
                        else
                            GameScreen.changeScreen( ( char ) 50, 1 );
                    }

                    break;
                }
                case 210: //Championship over
                {
                    if ( key == '1' ) //O.K.
                        GameScreen.changeScreen( ( char ) 10, 0 );

                    break;
                }
                case 230: //Yes / No exit
                {
                    if ( key == -7 ) //Right soft
                        GameScreen.changeScreen( ( char ) 10, 4 );
                    else if ( key == '1' ) //Yes
                        GameScreen.changeScreen( ( char ) 5, 6 );
                    else if ( key == '2' ) //Main menu
                        GameScreen.changeScreen( ( char ) 10, 4 );
                    else
                        GameScreen.moveHighlight( key );

                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void startRace()
    {
        // Set directly, so paintStep reports 1 on its next call; music starts with the race.
        GameScreen.screenState = ( char ) 170;
        GameScreen.playMusic();
    }

    public static void computeRaceResults()
    {
        // Music stops and GameCanvas.state is set to 0 before the results are worked out.
        GameScreen.stopMusic();
        GameCanvas.state = 0;

        if ( GameScreen.racer != -1 )
        {
            // finishOrder holds finishing places, lower being better; the bet is won when the
            // player finishes ahead of slot racer + 1. The stake was already taken, so paying
            // double nets +bet.
            if ( GameCanvas.finishOrder[ 0 ] < GameCanvas.finishOrder[ GameScreen.racer + 1 ] )
            {
                GameScreen.money += ( GameScreen.bet << 1 );
                GameScreen.resultText = "You won your bet! You get $" + GameScreen.bet;
            }
            else
                GameScreen.resultText = "You lost your bet. You hand over $" + GameScreen.bet;
        }
        else
            GameScreen.resultText = "";

        if ( !GameScreen.practice )
        {
            int multiplier = ( GameScreen.level + 1 );
            int prize;

            // Prizes for the top three in a championship race: 100, 50 or 20 times (level + 1).
            if ( 1 == GameCanvas.finishOrder[ 0 ] )
            {
                prize = 100 * multiplier;
                GameScreen.resultText += "~ ~You won!~Your winnings are $" + prize;
            }
            else if ( 2 == GameCanvas.finishOrder[ 0 ] )
            {
                prize = 50 * multiplier;
                GameScreen.resultText += "~ ~You came second~Your winnings are $" + prize;
            }
            else if ( 3 == GameCanvas.finishOrder[ 0 ] )
            {
                prize = 20 * multiplier;
                GameScreen.resultText += "~ ~You managed third~Your winnings are $" + prize;
            }
            else
                prize = 0;

            GameScreen.money += prize;
        }

        // '~ ~' becomes a blank line when the text is wrapped.
        GameScreen.resultText += "~ ~Time: " + GameCanvas.formatTime( GameCanvas.raceTime );

        // A time counts as a record when it beats the stored one or none is stored yet (0).
        if ( GameCanvas.raceTime < GameScreen.bestTime[ GameScreen.startLevel ] || 0 == GameScreen.bestTime[ GameScreen.startLevel ] )
        {
            GameScreen.bestTime[ GameScreen.startLevel ] = ( int ) GameCanvas.raceTime;
            GameScreen.resultText += "~New best time!~ ";
        }

        GameScreen.resultText += "~Best Run: " + GameCanvas.formatTime( GameCanvas.bestRunTime );

        if ( GameCanvas.bestRunTime < GameScreen.bestRun[ GameScreen.startLevel ] || 0 == GameScreen.bestRun[ GameScreen.startLevel ] )
        {
            GameScreen.bestRun[ GameScreen.startLevel ] = ( int ) GameCanvas.bestRunTime;
            GameScreen.resultText += "~New best time!";
        }

        // Championship races also score points and move champRace on.
        if ( !GameScreen.practice )
            GameScreen.awardPoints();

        // Results are saved before the result screen opens.
        GameScreen.saveRecords();
        GameScreen.changeScreen( ( char ) 100, 0 );
    }

    private static void awardPoints()
    {
        // finishOrder[i] is rider i's place; places 1-5 earn 12 - 2 * place, that is 10, 8, 6, 4
        // and 2, and 6th and 7th earn nothing.
        for ( int i = 0; i < 7; ++i )
        {
            if ( GameCanvas.finishOrder[ i ] <= 5 )
            {
                GameScreen.pointsGained[ i ] = 12 - ( GameCanvas.finishOrder[ i ] << 1 );
                GameCanvas.points[ i ] += GameScreen.pointsGained[ i ];
            }
            else
                GameScreen.pointsGained[ i ] = 0;
        }

        // Each scored race moves on to the next; at 9 the table leads to the championship over
        // screen.
        GameScreen.champRace++;
    }

    public static void pauseGame()
    {
        // paused is set before changeScreen so that it builds the pause menu.
        GameScreen.paused = true;
        GameScreen.changeScreen( ( char ) 20, 1 );
        GameScreen.stopMusic();
    }

    //Utility methods
    private static void layoutMenu( int numItems )
    {
        // Centres the items in the body below the header. Example with a 12-pixel font (fontHeight
        // 15, dlgHeight 13, bodyHeight 102): five items give (102 - 75) / 2 + 17 = 30.
        GameScreen.menuY = ( GameScreen.bodyHeight - ( numItems * GameScreen.fontHeight ) ) / 2;
        GameScreen.menuY += ( GameScreen.dlgHeight + 4 );
        GameScreen.curDestY = ( GameScreen.menuY + ( GameScreen.fontHeight * GameScreen.selIndex ) << 16 );
    }

    //Shadowed text; anchor 17 centres it on the screen
    private static void drawCenteredText( String string, int x, int y, int anchor, Graphics g, int color )
    {
        // Anchor 17 (HCENTER | TOP) ignores x and centres the text across the screen; other
        // anchors are passed on. A black copy one pixel down and right gives the shadow.
        if ( anchor == 17 )
        {
            x = ( 128 - g.getFont().stringWidth( string ) >> 1 );
            g.setColor( 0 );
            g.drawString( string, x + 1, y + 1, 0 );
            g.setColor( color );
            g.drawString( string, x, y, 0 );
        }
        else
        {
            g.setColor( 0 );
            g.drawString( string, x + 1, y + 1, anchor );
            g.setColor( color );
            g.drawString( string, x, y, anchor );
        }
    }

    private static void paintTitle( Graphics graphics )
    {
        // Right-aligned in the header; anchor 24 is RIGHT | TOP.
        if ( GameScreen.title != null )
        {
            graphics.setColor( 0xffffff );
            graphics.setFont( GameScreen.f );
            graphics.drawString( GameScreen.title, 126, 1, 24 );
        }
    }

    private static void drawInfoText( int y, boolean clip )
    {
        Graphics graphics = GameCanvas.graphics;

        // With clipping on, text stays inside the body, so scrolled lines don't draw over the
        // header or footer.
        if ( clip )
            graphics.setClip( 0, dlgHeight, 128, bodyHeight );

        graphics.setColor( 0xffffff );

        int     i = 0;

        // Lines are drawn centred, one font height plus one pixel apart.
        do
        {
            graphics.drawString( GameScreen.infoLines[ i ], 64, y, 17 );
            i++;
            y += graphics.getFont().getHeight() + 1;
        }
        while ( i < GameScreen.infoLines.length );

        graphics.setClip( 0, 0, 128, 128 );
        // maxScroll is worked out again each frame: total height, less the visible body when
        // clipped, plus 2. Example: 12 lines at 13 pixels in a 102-pixel body give 156 - 102 + 2 =
        // 56.
        GameScreen.maxScroll = ( ( graphics.getFont().getHeight() + 1 ) * i );

        if ( clip )
            GameScreen.maxScroll -= ( GameScreen.bodyHeight );

        GameScreen.maxScroll += 2;
        GameScreen.updateScroll();
    }

    private static void drawPulsingBox( Graphics graph, int x0, int y0, int width, int height )
    {
        // pulse & 255 becomes a triangle wave 0..127..0, lifted by 120 to a grey of 120-247.
        // Example: pulse 200 gives 55 + 120 = 175.
        int     color = ( int ) ( GameCanvas.pulse & 255 );
        color = ( color > 127 ? 255 - color : color );
        color += 120;

        graph.setColor( color, color, color );

        //Blinks off every other 256 ticks
        if ( ( GameCanvas.pulse & 256 ) == 0 )
        {
            // Moving x0 and y0 back and growing the size draws the rectangle one pixel outside the
            // area; the four lines add a second ring without corners beyond it.
            graph.drawRect( --x0, --y0, ++width, ++height );
            graph.drawLine( x0, y0 - 1, x0 + width, y0 - 1 );
            graph.drawLine( x0, y0 + height + 1, x0 + width, y0 + height + 1 );
            graph.drawLine( x0 - 1, y0, x0 - 1, y0 + height );
            graph.drawLine( x0 + width + 1, y0, x0 + width + 1, y0 + height );
        }
    }

    private static void drawLogoAnimation( Graphics g, boolean updateAnim )
    {
        // Loads the logo images if step 1 could not, but only before the slide starts, and
        // restarts the timer.
        if ( GameScreen.mfImages[ 0 ] == null && GameScreen.scrollX == 128 )
        {
            for ( int i = 0; i < 2; ++i )
            {
                try
                {
                    GameScreen.mfImages[ i ] = Image.createImage( "/mf" + i );
                }
                catch ( Exception e )
                {
                }
            }

            GameScreen.stateTime = System.currentTimeMillis();
        }

        // The window slides left one pixel every 16 ms from x 128; after about three seconds it
        // passes -64 and is held at -65.
        GameScreen.scrollX = ( int ) ( 128 - ( System.currentTimeMillis() - GameScreen.stateTime >> 4 ) );

        if ( GameScreen.scrollX < -64 )
            GameScreen.scrollX = -65;

        if ( GameScreen.mfImages[ 0 ] != null )
        {
            // The second image sits in a band frameHeight high, centred on the screen; right is
            // its right edge less 10 pixels.
            int y = 64 - ( GameScreen.frameHeight >> 1 );
            int x = 64 - ( GameScreen.mfImages[ 1 ].getWidth() >> 1 );
            int right = x + GameScreen.mfImages[ 1 ].getWidth() - 10;

            g.setColor( 0 );
            g.fillRect( 0, 0, 128, 128 );
            g.drawImage( GameScreen.mfImages[ 0 ], 64, 64, 3 );

            g.setColor( 0xffffff );
            g.setFont( GameScreen.fs );
            g.setClip( 0, y, 128, GameScreen.frameHeight );

            // While the window is still over the image, the part right of the window is drawn in
            // place and a 24-pixel slice at the window shows the image's left edge; once the
            // window passes x, the image is drawn whole.
            if ( GameScreen.scrollX >= x )
            {
                g.clipRect( GameScreen.scrollX + 22, y, right - ( GameScreen.scrollX + 22 ), GameScreen.frameHeight );
                g.drawImage( GameScreen.mfImages[ 1 ], 64, y, 17 );
                g.setClip( 0, y, 128, GameScreen.frameHeight );
                g.clipRect( GameScreen.scrollX, y, 24, GameScreen.frameHeight );
                g.drawImage( GameScreen.mfImages[ 1 ], GameScreen.scrollX, y, 20 );
            }
            else
                g.drawImage( GameScreen.mfImages[ 1 ], 64, y, 17 );
        }
    }
    
    private static final void drawScrollArrows()
   {
       Graphics g = GameCanvas.graphics;
       
        // A down arrow right of centre in the footer while more text lies below, and an up arrow
        // to the left while scrolled down.
        if ( GameScreen.infoPos < GameScreen.maxScroll )
        {
          g.setColor( 0xffff );
          g.drawLine( 66, maxY + 4, 74, maxY + 4 );
          g.drawLine( 74, maxY + 4, 70, 127 );
          g.drawLine( 66, maxY + 4, 70, 127 );
        }
        
        if ( GameScreen.infoPos > 0 )
        {
          g.setColor( 0xffff );
          g.drawLine( 62, 127, 54, 127 );
          g.drawLine( 54, 127, 58, maxY + 4 );
          g.drawLine( 62, 127, 58, maxY + 4 );
        }
   }
    
    //Orders the riders by points, highest first
    private static final void sortChampionship()
    {
        // Counting sort by points: each pass takes a total from 0 upward and places the riders
        // with it from the bottom of the table up. In a tie the lower index ranks higher, so the
        // player leads a tie. The loop ends only when all seven are placed, so every points value
        // must be zero or more.
        int     total   = 0;
        int     place   = 6;

        do
        {
            for ( int i = 6; i >= 0; --i )
            {
                if ( GameCanvas.points[ i ] == total )
                {
                    championshipOrder[ place-- ] = i;
                }
            }

            ++total;
        }
        while ( place >= 0 );
    }

    //Used when forfeiting: the player finishes last, the others keep championship order
    private static final void assignRacePositions()
    {
        // The player is left out of the ranking and given place 7; the others get 1-6 in
        // championship order.
        GameScreen.sortChampionship();

        int     pos     = 1;

        for ( int i = 0; i < 7; ++i )
        {
            if ( championshipOrder[ i ] != 0 )
                GameCanvas.finishOrder[ championshipOrder[ i ] ] = pos++;
        }

        GameCanvas.finishOrder[ 0 ] = 7;
    }

    private static final void paintTiledBackdrop( Graphics g, boolean area )
    {
        // area true paints the body black between the bands; false paints the yellow disc backdrop
        // over the whole screen. The header and footer are drawn either way.
        final int py = 14;

        if ( area )
        {
            GameCanvas.graphics.setColor( 0x000000 );
            GameCanvas.graphics.fillRect( 0, dlgHeight, 128, bodyHeight );
        }
        else
        {
            //Background
            g.setColor( 0xcba91a );
            g.fillRect( 0, 0, 128, 128 );

            g.setColor( 0xffd520 );
            g.fillArc( py, py, 100, 100, 0, 360 );

            //Background central stripe
            g.setColor( 0xcba91a );

            // Six one-pixel diagonal lines form a slanted stripe through the disc.
            for ( int i = 0; i < 6; ++i )
                g.drawLine( 64 - i, py, 64 - i - 25, py + 100 );
        }

        //Header + Footer
        g.setColor( 0xec1b2d );
        // Red header and footer bands, with lighter lines along their inner edges.
        g.fillRect( 0, 0, 128, dlgHeight );
        g.fillRect( 0, maxY, 128, 128 - maxY );

        g.setColor( 0xf2606c );
        g.fillRect( 0, dlgHeight - 1, 128, 1 );
        g.fillRect( 0, dlgHeight - 3, 128, 1 );
        g.fillRect( 0, maxY + 1, 128, 1 );
        g.fillRect( 0, maxY + 3, 128, 1 );

        g.setColor( 0xf6919a );
        g.fillRect( 0, dlgHeight - 2, 128, 1 );
        g.fillRect( 0, maxY + 2, 128, 1 );
    }

    //Loads one image per call; true once all are loaded
    private static boolean loadNextIcon()
    {
        boolean finished = false;

        // On failure imgCount is not advanced, so the same image is tried again on the next frame
        // while the error shows at the top.
        if ( imgCount < 10 )
        {
            try
            {
                icons[ imgCount ] = Image.createImage( "/" + iconNames[ imgCount ] + ".png" );
                ++imgCount;
            }
            catch ( Exception e )
            {
                GameCanvas.graphics.setColor( 0xffffff );
                GameCanvas.graphics.drawString( "Failed to load " + iconNames[ imgCount ] + ".png", 1, 1, 0 );
            }
        }
        else
            finished = true;

        return finished;
    }

    private static final void drawPartSlot( Graphics g, int partOffset, int x, int y, boolean bDrawOutline )
    {
        // icons[1] holds part pictures in 20-pixel cells; shifting the image left by partOffset *
        // 20 under a 20-pixel clip shows only that cell.
        g.setClip( x, y, 20, 20 );
        g.drawImage( icons[ 1 ], x - ( partOffset * 20 ), y, 0 );
        g.setClip( 0, 0, 128, 128 );
        
        // The outline sits 2 pixels outside the 20-pixel cell.
        if ( bDrawOutline )
            g.drawRect( x - 2, y - 2, 23, 23 );
    }

    public static boolean isBettingActive()
    {
        // True only on the betting screen while GameCanvas.state is 0.
        return ( GameCanvas.state == 0 && GameScreen.screenState == 160 );
    }

    private static void drawBikeStats( Graphics g, int fontHeight )
    {
        g.setFont( GameScreen.fs );
        g.setColor( 0xffffff );
        // The stats come from the browsed bike's first engine grade and fill rows two to five
        // below the header.
        g.drawString( "Power: " + GameScreen.stats[ GameScreen.shopIndex ][ 0 ][ 1 ] + "HP", 64, GameScreen.dlgHeight + ( fontHeight << 1 ), 17 );
        g.drawString( "Torque: " + GameScreen.stats[ GameScreen.shopIndex ][ 0 ][ 2 ] + "Nm", 64, GameScreen.dlgHeight + ( 3 * fontHeight ), 17 );
        g.drawString( "Weight: " + GameScreen.stats[ GameScreen.shopIndex ][ 0 ][ 3 ], 64, GameScreen.dlgHeight + ( fontHeight << 2 ), 17 );
        g.drawString( "Speed: " + GameScreen.engineData[ GameScreen.shopIndex ][ 0 ][ 0 ], 64, GameScreen.dlgHeight + ( 5 * fontHeight ), 17 );
    }

    private static void drawCash()
    {
        // Anchor 36 is LEFT | BOTTOM, which puts the cash at the bottom-left of the body, just
        // above the footer.
        GameCanvas.graphics.setColor( 0xffff );
        GameCanvas.graphics.drawString( "Cash $" + GameScreen.money, 2, maxY - 2, 36 );
    }

    //Scrolling
    private static void updateScroll()
    {
        // Moves two body-font lines per frame while held: up only while above 0, down only while
        // below maxScroll.
        if ( ( GameCanvas.keys & GameCanvas.KEY_UP ) != 0 )
        {
            if ( GameScreen.infoPos > 0 )
                GameScreen.infoPos -= GameScreen.fs.getHeight() * 2;
        }
        else if ( ( GameCanvas.keys & GameCanvas.KEY_DOWN ) != 0 && GameScreen.infoPos < GameScreen.maxScroll )
            GameScreen.infoPos += GameScreen.fs.getHeight() * 2;
    }

    private static void paintIntro()
    {
        Graphics graphics = GameCanvas.graphics;
        graphics.setFont( GameScreen.fs );
        graphics.setClip( 0, 0, 128, 128 );
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 128, 128 );

        graphics.setColor( 0xffffff );

        int offset;

        // Once the scroll has ended, the final position is held for two seconds, then the next
        // intro step begins.
        if ( GameScreen.introDone )
        {
            // Puts the last line on the bottom edge: y = 129 - maxScroll, so 10 lines with
            // maxScroll 122 start at y 7 and end at 127.
            offset = GameScreen.maxScroll - 128;

            if ( System.currentTimeMillis() - GameScreen.stateTime > 2000 )
            {
               changeScreen( ( char ) 5, ++GameScreen.counter );
               return;
            }
        }
        else
        {
         //Start scrolling after three seconds
         offset = ( int ) ( System.currentTimeMillis() - stateTime ) - 3000;
         
         if ( offset < 0 )
            offset = 0;

         // One pixel per 64 ms: 3.2 seconds after the start the text has moved (3200 - 3000) >> 6
         // = 3 pixels.
         offset >>= 6;
        }

        // Drawn unclipped, so drawInfoText rewrites maxScroll with the same height formula
        // changeScreen used.
        drawInfoText( 1 - offset, false );

        // The scroll ends when the last line reaches the bottom, and the timer restarts for the
        // hold.
        if ( !GameScreen.introDone && offset >= ( GameScreen.maxScroll - 128 ) )
        {
            GameScreen.introDone = true;
            GameScreen.stateTime = System.currentTimeMillis();
        }
    }

   static void playTone()
   {
      if ( sound )
      {
         try
         {
            // MIDI note 69 for 30 ms at volume 50; any failure is ignored, so a missing tone never
            // interrupts input.
            Manager.playTone( 69, 30, 50 );
         }
         catch ( Exception e )
         { }
      }
   }

    private static Image loadImage( String path )
    {
        Image   img;

        try
        {
            // Returns null instead of throwing when the image can't be created.
            img = Image.createImage( "/" + path + ".png" );
        }
        catch ( Exception e )
        {
            img = null;
        }

        return img;
    }

    //MIDI controls
    static void loadMusic()
    {
        try
        {
            // Short pauses around creating the player; it is built from the /racer1.mid resource
            // as audio/midi, and a failure is only logged.
            Thread.sleep( 250 );
        }
        catch ( Exception e )
        { }
        
        try
        {
            midiPlayer = Manager.createPlayer( Ducati.midlet.getClass().getResourceAsStream( "/racer1.mid" ), "audio/midi" );
        }
        catch ( Exception e )
        {
            System.out.println( "Midi failed:" + e.toString() );
        }

        try
        {
            Thread.sleep( 250 );
        }
        catch ( Exception e )
        { }
    }

    public static void playMusic()
    {
        if ( sound )
        {
            // A new player is created on every start and set to loop 200 times; any failure,
            // including a player that was never created, is swallowed so the game goes on
            // silently.
            loadMusic();

            try
            {
                try
                {
                    Thread.sleep( 250 );
                }
                catch ( Exception e )
                { }

                midiPlayer.setLoopCount( 200 );
                midiPlayer.start();

                try
                {
                    Thread.sleep( 250 );
                }
                catch ( Exception e )
                { }
            }
            catch ( Exception e )
            {
            }
        }
    }

    public static void stopMusic()
    {
        try
        {
            // Stop, wait, then deallocate to free the player's resources; errors, such as when no
            // player exists, are ignored.
            midiPlayer.stop();

            try
            {
                Thread.sleep( 250 );
            }
            catch ( Exception e )
            { }

            midiPlayer.deallocate();
        }
        catch ( Exception e )
        { }
        
        try
        {
            Thread.sleep( 250 );
        }
        catch ( Exception e )
        { }
    }
}
