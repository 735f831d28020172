/*
 * Drives the real game through Phone and checks the race, betting, championship, gears, slides,
 * verge, weather, finish order, pause and music. Each test calls begin, which starts a fresh
 * emulator and stores it in the shared phone field. It then either presses keys and lets
 * phone.ride run whole races, or does its work inside onEventThread. There it writes GameCanvas
 * statics and calls raceStep through step between frames. The arrays from ints are the game's own
 * arrays, so filling or writing them changes the running race.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/** The race and the pause, through the real MIDlet in MicroEmulator; the test drives race frames itself. */
public class RaceTest
{
    /**
     * Negative codes sent to keyPressed for the arrows, fire and soft keys; digit keys are sent as
     * their character codes, such as '6'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Wear that one frame on the verge adds to each of the first two wear slots, as the verge test
     * asserts.
     */
    static final int VERGE_WEAR = 3277;

    /**
     * Set by begin, so every test must call begin before using any other helper.
     */
    private Phone phone;

    //From the game's start to the race menu with the first character
    private void begin() throws Exception
    {
        // false keeps the record store in memory, so records from earlier runs on disk play no
        // part.
        phone = Phone.start( false ).toMainMenu();
        phone.press( FIRE );
        phone.press( FIRE );
    }

    //Practice on the first track with a bet of these digits
    private void practice( int... bet ) throws Exception
    {
        // Bet digits are typed as characters: practice(2, 0) sends '2' then '0', a bet of 20.
        // State 1 is asserted before racing waits for state 2.
        phone.press( '1' );
        phone.press( FIRE );
        for ( int digit : bet )
            phone.press( '0' + digit );
        phone.press( SOFT_LEFT );
        assertEquals( 1, state() );
    }

    private void racing() throws Exception
    {
        // Polls on the event thread for up to 20 seconds.
        phone.until( () -> state() == 2 );
    }

    private long state()
    {
        return phone.num( "GameCanvas", "state" );
    }

    private int[] ints( String name )
    {
        return phone.ints( "GameCanvas", name );
    }

    private void step( int frames )
    {
        // raceStep runs on the calling thread, so step is only called inside onEventThread bodies;
        // each call is one frame.
        for ( int i = 0; i < frames; i++ )
            phone.call( "GameCanvas", "raceStep" );
    }

    private String results()
    {
        return ( String ) phone.get( "GameScreen", "resultText" );
    }

    @Test
    public void practiceRaceCountsDownRidesItsLapsAndShowsTheResults() throws Exception
    {
        begin();
        practice();
        assertEquals( 0, phone.num( "GameCanvas", "raceTime" ) );
        // The frame limit only bounds the loop, which ends once state falls to 0.
        phone.ride( 1000000 );
        assertEquals( 100, phone.screen() );

        long time = phone.num( "GameCanvas", "raceTime" ), best = phone.num( "GameCanvas", "bestRunTime" );
        assertTrue( best > 0 && best < time / 2 );
        assertTrue( results().contains( "Time: " + GameCanvas.formatTime( time ) + "~New best time!" ) );
        assertTrue( results().contains( "Best Run: " + GameCanvas.formatTime( best ) + "~New best time!" ) );
        assertEquals( time, ( ( int[] ) phone.get( "GameScreen", "bestTime" ) )[ 0 ] );
        // Sorting must show places 1 to 7 with no duplicates, one for each of the seven riders.
        int[] order = ints( "finishOrder" ).clone();
        Arrays.sort( order );
        assertArrayEquals( new int[] { 1, 2, 3, 4, 5, 6, 7 }, order );
        phone.press( FIRE );
        assertEquals( 50, phone.screen() );
    }

    @Test
    public void betPaysTwiceWhenThePlayerBeatsTheRivalAndIsLostWhenNot() throws Exception
    {
        begin();
        // Filling speed with 1 before the race lets the player beat the rival, and 400 makes them
        // lose.
        Arrays.fill( ints( "speed" ), 1 );
        practice( 2, 0 );
        // The 20 bet is taken up front: 80 here, then a win pays twice the bet, 80 + 40 = 120.
        assertEquals( 80, phone.num( "GameScreen", "money" ) );
        phone.ride( 1000000 );
        assertTrue( results().startsWith( "You won your bet! You get $20" ) );
        assertEquals( 120, phone.num( "GameScreen", "money" ) );

        phone.press( FIRE );
        Arrays.fill( ints( "speed" ), 400 );
        practice( 1, 0 );
        phone.ride( 1000000 );
        assertTrue( results().startsWith( "You lost your bet." ) );
        // The lost bet of 10 comes off 120, leaving 110.
        assertEquals( 110, phone.num( "GameScreen", "money" ) );
    }

    @Test
    public void championshipRacesRunOnItsTracksPayByPlaceAndEndAfterTheNinth() throws Exception
    {
        begin();
        phone.press( DOWN );
        phone.press( FIRE );
        phone.press( DOWN );
        phone.press( FIRE );
        Arrays.fill( ints( "speed" ), 1 );
        phone.press( FIRE );
        phone.ride( 1000000 );
        assertTrue( results().contains( "You won!~Your winnings are $200" ) );
        assertEquals( 300, phone.num( "GameScreen", "money" ) );
        int[] points = ints( "points" ).clone();
        Arrays.sort( points );
        // Places pay 10, 8, 6, 4 and 2 points, and the last two get none; slot 0 is the player's.
        assertArrayEquals( new int[] { 0, 0, 2, 4, 6, 8, 10 }, points );
        assertEquals( 10, ints( "points" )[ 0 ] );

        phone.press( FIRE );
        assertEquals( 200, phone.screen() );
        phone.press( FIRE );
        assertEquals( 50, phone.screen() );
        phone.press( FIRE );
        assertEquals( 90, phone.screen() );
        assertEquals( 1, phone.num( "GameScreen", "startLevel" ) );

        //A practice race between championship races keeps the championship's level
        phone.press( SOFT_RIGHT );
        practice();
        phone.ride( 1000000 );
        phone.press( FIRE );

        //The ninth race
        phone.set( "GameScreen", "champRace", 8 );
        // champRace is set to 8 on the event thread to jump straight to the ninth race, so
        // startLevel reads 8.
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( 8, phone.num( "GameScreen", "startLevel" ) );
        phone.press( FIRE );
        phone.ride( 1000000 );
        phone.press( FIRE );
        phone.press( FIRE );
        assertEquals( 210, phone.screen() );
        // The 300 after the first race, plus 200 for winning the ninth race, plus 800 when the
        // championship ends; the practice race had no bet. Speed still holds 1 from the earlier
        // fill.
        assertEquals( 300 + 200 + 800, phone.num( "GameScreen", "money" ) );
        assertEquals( -1, phone.num( "GameScreen", "champRace" ) );
    }

    @Test
    public void gearsShiftAndEachTopsOutAndPullsWeaklyFromTooLowASpeed() throws Exception
    {
        begin();
        practice();
        racing();
        phone.press( UP );
        phone.press( '2' );
        phone.press( DOWN );
        assertEquals( 1, phone.num( "GameCanvas", "gear" ) );
        // Five up-shifts from gear 1 stop at gear 4, the highest; '8' then shifts down one.
        for ( int i = 0; i < 5; i++ )
            phone.press( '2' );
        assertEquals( 4, phone.num( "GameCanvas", "gear" ) );
        phone.press( '8' );
        assertEquals( 3, phone.num( "GameCanvas", "gear" ) );

        phone.onEventThread( () ->
        {
            // Zero curvature keeps bends from affecting the velocity checks.
            Arrays.fill( ints( "curve" ), 0 );
            int[] top = ints( "gearTop" ), v = ints( "velocity" );
            int accel = ( int ) phone.num( "GameCanvas", "accel" );
            assertTrue( top[ 0 ] < top[ 1 ] && top[ 3 ] < top[ 4 ] );
            phone.put( "GameCanvas", "gear", 0 );
            v[ 0 ] = 0;
            step( 1 );
            // From standstill in gear 0 one frame adds the full accel, and 500 frames settle
            // exactly at that gear's top speed.
            assertEquals( accel, v[ 0 ] );
            step( 500 );
            assertEquals( top[ 0 ], v[ 0 ] );
            phone.put( "GameCanvas", "gear", 4 );
            v[ 0 ] = 0;
            step( 1 );
            // In gear 4 from standstill the pull is a quarter of accel, the 'too low a speed'
            // case.
            assertEquals( accel >> 2, v[ 0 ] );
            phone.put( "GameCanvas", "gear", 1 );
            v[ 0 ] = top[ 0 ];
            step( 500 );
            // Gear 1 climbs from gear 0's top to its own; shifting back to gear 0 brings the speed
            // down to top[0].
            assertEquals( top[ 1 ], v[ 0 ] );
            phone.put( "GameCanvas", "gear", 0 );
            step( 500 );
            assertEquals( top[ 0 ], v[ 0 ] );
        } );
    }

    @Test
    public void powerSlideTurnsSharperInBendsAndCrashesWhenHeldTooLong() throws Exception
    {
        begin();
        practice();
        racing();
        phone.onEventThread( () -> Arrays.fill( ints( "curve" ), 0 ) );
        // Tap then hold is the slide gesture; on a straight it leaves slide at 0.
        phone.hold( RIGHT );
        phone.release( RIGHT );
        phone.hold( RIGHT );
        assertEquals( 0, phone.num( "GameCanvas", "slide" ) );
        phone.release( RIGHT );

        phone.onEventThread( () -> Arrays.fill( ints( "curve" ), 3 ) );
        phone.hold( '6' );
        phone.release( '6' );
        phone.hold( '6' );
        assertTrue( phone.num( "GameCanvas", "slide" ) > 0 );
        phone.onEventThread( () ->
        {
            int[] lane = ints( "lane" ), v = ints( "velocity" );
            int[] sliding = new int[ 2 ];
            for ( int slide = 0; slide < 2; slide++ )
            {
                phone.put( "GameCanvas", "slide", slide );
                lane[ 0 ] = 0;
                // Speed and lane are in fixed point with 8 fraction bits, so 30 << 8 is 30.
                v[ 0 ] = 30 << 8;
                step( 1 );
                sliding[ slide ] = lane[ 0 ];
            }
            // The slide moves the bike one full lane unit (256) further in a single frame.
            assertEquals( 256, sliding[ 1 ] - sliding[ 0 ] );
            lane[ 0 ] = 0;
            // slide is still 1 from the loop, so 30 more frames of sliding end in a crash.
            step( 30 );
            assertTrue( phone.num( "GameCanvas", "crash" ) > 0 );
            assertEquals( 0, v[ 0 ] );
            // The crash stops the bike and sets the fourth wear slot to 5 << 16.
            assertEquals( 5 << 16, ints( "wear" )[ 3 ] );
            while ( phone.num( "GameCanvas", "crash" ) > 0 )
                step( 1 );
            // Stepping until the crash ends also returns the lane to 0.
            assertEquals( 0, lane[ 0 ] );
        } );
        phone.release( '6' );
        assertEquals( 0, phone.num( "GameCanvas", "slide" ) );
    }

    @Test
    public void vergeSlowsAndWearsTheBikeCrashesItAtSpeedAndTheShopRepairsIt() throws Exception
    {
        begin();
        practice();
        racing();
        phone.onEventThread( () ->
        {
            Arrays.fill( ints( "curve" ), 0 );
            int[] lane = ints( "lane" ), v = ints( "velocity" ), wear = ints( "wear" );
            phone.put( "GameCanvas", "gear", 4 );
            // Lane 30 puts the bike on the verge.
            lane[ 0 ] = 30 << 8;
            v[ 0 ] = 60 << 8;
            step( 1 );
            assertTrue( v[ 0 ] < 60 << 8 );
            // One verge frame at 60 slows the bike and wears only the first two slots.
            assertArrayEquals( new int[] { VERGE_WEAR, VERGE_WEAR, 0, 0 }, wear );
            v[ 0 ] = 101 << 8;
            step( 1 );
            assertTrue( phone.num( "GameCanvas", "crash" ) > 0 );
            assertEquals( 5 << 16, wear[ 3 ] );
        } );
        long home = phone.num( "GameCanvas", "homePower" );
        // Engine power drops by 5/400 of home power: a home power of 400 would leave 395.
        assertEquals( home - home * 5 / 400, phone.num( "GameCanvas", "power" ) );

        //Forfeit, then repair the engine
        phone.press( SOFT_RIGHT );
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( 10, phone.screen() );
        phone.press( FIRE );
        phone.press( '3' );
        phone.press( DOWN );
        phone.press( FIRE );
        phone.press( UP );
        phone.press( UP );
        phone.press( FIRE );
        // This key path from the main menu clears the fourth wear slot and restores home power.
        assertEquals( 0, ints( "wear" )[ 3 ] );
        assertEquals( home, phone.num( "GameCanvas", "power" ) );
        assertEquals( 95, phone.num( "GameScreen", "money" ) );
    }

    @Test
    public void wetAndVariableWeatherLowerGrip() throws Exception
    {
        begin();
        practice();
        racing();
        phone.onEventThread( () ->
        {
            Arrays.fill( ints( "curve" ), 3 );
            // Clearing keys leaves no steering, so the lane change is drift alone.
            phone.put( "GameCanvas", "keys", 0 );
            int[] drift = new int[ 4 ];
            // Weather 0 dry and 1 wet on lap 0, then weather 2 on lap 0 and on lap 1 (lapsDone set
            // to 1).
            int[] weather = { 0, 1, 2, 2 };
            for ( int i = 0; i < 4; i++ )
            {
                ints( "trackWeather" )[ 0 ] = weather[ i ];
                phone.put( "GameCanvas", "lapsDone", i == 3 ? 1 : 0 );
                phone.put( "GameCanvas", "gear", 1 );
                ints( "lane" )[ 0 ] = 0;
                ints( "velocity" )[ 0 ] = 40 << 8;
                step( 1 );
                drift[ i ] = -ints( "lane" )[ 0 ];
            }
            // Wet drift is over 1.5 times dry drift; weather 2 matches dry on the first lap and
            // wet on the second.
            assertTrue( drift[ 1 ] > drift[ 0 ] * 3 / 2 );
            assertEquals( drift[ 0 ], drift[ 2 ] );
            assertEquals( drift[ 1 ], drift[ 3 ] );
        } );
    }

    @Test
    public void finishOrderTakesThoseHomeByTimeAndTheRestByDistance() throws Exception
    {
        begin();
        practice();
        phone.onEventThread( () ->
        {
            long[] time = ( long[] ) phone.get( "GameCanvas", "finishTime" );
            // Zero time means not home: riders 2 and 4 finish at 5000 and 4000; the others rank by
            // distance.
            System.arraycopy( new long[] { 0, 5000, 0, 4000, 0, 0, 0 }, 0, time, 0, 7 );
            System.arraycopy( new int[] { 100, 999, 300, 999, 300, 50, 200 }, 0, ints( "distance" ), 0, 7 );
            phone.call( "GameCanvas", "rankFinish" );
            // finishOrder[i] is rider i+1's place: rider 4 is 1st, rider 2 is 2nd, then distances
            // 300, 300, 200, 100, 50. The tie at 300 puts rider 3 ahead of rider 5.
            assertArrayEquals( new int[] { 6, 2, 3, 1, 4, 7, 5 }, ints( "finishOrder" ) );
        } );
    }

    @Test
    public void pauseStopsTheRaceClockTogglesSoundResumesAndForfeits() throws Exception
    {
        begin();
        practice();
        racing();
        phone.ride( 100 );
        phone.press( SOFT_RIGHT );
        assertEquals( 0, state() );
        assertEquals( 20, phone.screen() );
        long time = phone.num( "GameCanvas", "raceTime" );
        // Waiting while paused must leave raceTime unchanged.
        Thread.sleep( 300 );
        assertEquals( time, phone.num( "GameCanvas", "raceTime" ) );
        phone.press( FIRE );
        // FIRE on the first pause item toggles sound off; UP then FIRE resumes.
        assertEquals( Boolean.FALSE, phone.get( "GameScreen", "sound" ) );
        phone.press( UP );
        phone.press( FIRE );
        assertEquals( 2, state() );
        phone.until( () -> phone.num( "GameCanvas", "raceTime" ) > time );

        //A call coming in
        phone.canvas( "hideNotify" );
        // hideNotify, as when a call arrives, pauses the race and waits for any key before the
        // pause menu answers.
        assertEquals( 0, state() );
        assertEquals( Boolean.TRUE, phone.get( "GameScreen", "pressAnyKey" ) );
        phone.press( '7' );
        assertEquals( Boolean.FALSE, phone.get( "GameScreen", "pressAnyKey" ) );
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( 10, phone.screen() );
        assertEquals( 0, state() );
    }

    @Test
    public void musicPlaysWithTheRaceAndStopsAtThePauseAndTheEnd() throws Exception
    {
        begin();
        practice();
        Player music = ( Player ) phone.get( "GameScreen", "midiPlayer" );
        assertEquals( Player.STARTED, music.getState() );
        phone.press( SOFT_RIGHT );
        assertEquals( Player.REALIZED, music.getState() );
        phone.press( UP );
        phone.press( FIRE );
        // Read again after resuming, so the check applies to whatever player the field now holds.
        music = ( Player ) phone.get( "GameScreen", "midiPlayer" );
        assertEquals( Player.STARTED, music.getState() );
        phone.ride( 1000000 );
        assertEquals( Player.REALIZED, music.getState() );
    }

    @Test
    public void forfeitingAChampionshipRaceFinishesLastWithPointsForTheOthers() throws Exception
    {
        begin();
        phone.press( DOWN );
        phone.press( FIRE );
        phone.press( FIRE );
        phone.press( FIRE );
        racing();
        // Forfeiting a championship race goes to screen 200 rather than the main menu.
        phone.press( SOFT_LEFT );
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( 200, phone.screen() );
        assertEquals( 7, ints( "finishOrder" )[ 0 ] );
        assertEquals( 0, ints( "points" )[ 0 ] );
        // Forfeiting gives the player 7th place and no points; the other six share 10 + 8 + 6 + 4
        // + 2 = 30, and champRace still advances to 1.
        assertEquals( 30, Arrays.stream( ints( "points" ) ).sum() );
        assertEquals( 1, phone.num( "GameScreen", "champRace" ) );
    }
}
