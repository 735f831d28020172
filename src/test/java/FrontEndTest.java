/*
 * Drives the front end through the real MIDlet one key at a time and checks the static fields that
 * GameScreen and GameCanvas leave behind. Each test starts a fresh phone, usually moves it to the
 * main menu, then presses, holds or releases raw key codes and reads fields by class and field
 * name. Some tests write fields such as money or wear before a step so that a price or limit can
 * be checked with exact numbers. The last test calls formatTime directly, with no phone at all.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The front end's jobs, through the real MIDlet in MicroEmulator, keys pressed as the phone does. */
public class FrontEndTest
{
    /**
     * Raw key codes as the phone sends them. GameCanvas.mapKey turns -6 into '\b', the same as
     * fire, passes -7 through as it is, and sends the others through getGameAction.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone phone;

    /**
     * The selected item of whichever menu is showing.
     */
    private int sel()
    {
        return ( int ) phone.num( "GameScreen", "selIndex" );
    }

    private long money()
    {
        return phone.num( "GameScreen", "money" );
    }

    //Main menu, Start, first character, O.K.: the race menu
    private void toRaceMenu() throws Exception
    {
        phone.press( FIRE );
        phone.press( FIRE );
        assertEquals( 50, phone.screen() );
    }

    @Test
    public void introShowsItsScreensInTurnAndOkSkipsThem() throws Exception
    {
        phone = Phone.start( false );
        // Waits until the intro reaches its first screen, so the presses that follow are not lost
        // while it loads.
        phone.until( () -> phone.num( "GameScreen", "counter" ) == 1 );

        // Each fire press moves the intro on by exactly one screen, checked after every press.
        for ( int counter = 2; counter <= 5; counter++ )
        {
            phone.press( FIRE );
            assertEquals( counter, phone.num( "GameScreen", "counter" ) );
        }

        phone.until( () -> phone.screen() == 10 );
        // paintRace draws the road from icons up to index 9, so the last of them must be loaded by
        // the time the menu shows.
        assertNotNull( ( ( Object[] ) phone.get( "GameScreen", "icons" ) )[ 9 ] );
    }

    @Test
    public void mainMenuMovesWithPadAndNumberKeysAndPicks() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        // Outside betting, mapKey turns '8' into DOWN and '2' into UP, so DOWN then '8' moves the
        // selection from 0 to 2.
        phone.press( DOWN );
        phone.press( '8' );
        assertEquals( 2, sel() );
        phone.press( UP );
        phone.press( '2' );
        phone.press( '2' );
        // Three steps up from 2 end on 4, so the selection wraps past the top of the list.
        assertEquals( 4, sel() );
        phone.press( FIRE );
        assertEquals( 230, phone.screen() );
        phone.press( SOFT_RIGHT );
        // mapKey passes '3' through unchanged, so a digit can pick an item directly.
        phone.press( '3' );
        assertEquals( 30, phone.screen() );
        phone.press( SOFT_RIGHT );
        phone.press( UP );
        phone.press( UP );
        // The left soft key reaches GameScreen as '\b', the same code as fire.
        phone.press( SOFT_LEFT );
        assertEquals( 40, phone.screen() );
    }

    @Test
    public void optionsToggleSoundAndResetDeletesProgress() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        toRaceMenu();
        // Getting to the race menu has written at least one record store, which the reset below
        // must remove.
        assertNotNull( RecordStore.listRecordStores() );
        phone.press( SOFT_RIGHT );
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( Boolean.TRUE, phone.get( "GameScreen", "paused" ) );
        assertEquals( "Sound On", ( ( String[] ) phone.get( "GameScreen", "itemList" ) )[ 0 ] );
        phone.press( FIRE );
        assertEquals( Boolean.FALSE, phone.get( "GameScreen", "sound" ) );
        assertEquals( "Sound Off", ( ( String[] ) phone.get( "GameScreen", "itemList" ) )[ 0 ] );
        phone.press( DOWN );
        phone.press( FIRE );
        // Reset removes every record store and forgets the chosen character.
        assertNull( RecordStore.listRecordStores() );
        assertEquals( -1, phone.num( "GameScreen", "character" ) );
        assertEquals( 10, phone.screen() );
        assertEquals( Boolean.FALSE, phone.get( "GameScreen", "paused" ) );
        phone.press( FIRE );
        assertEquals( Boolean.TRUE, phone.get( "GameScreen", "paused" ) );
        phone.press( SOFT_RIGHT );
        assertEquals( Boolean.FALSE, phone.get( "GameScreen", "paused" ) );
        assertEquals( 10, phone.screen() );
    }

    @Test
    public void helpTopicsArePagesThatScrollWhileHeld() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        phone.press( '3' );
        assertEquals( 4, ( ( String[] ) phone.get( "GameScreen", "itemList" ) ).length );
        phone.press( FIRE );
        assertEquals( 0, phone.num( "GameScreen", "page" ) );
        // Holding scrolls the text a step each frame, so the test waits on infoPos rather than
        // counting presses.
        phone.hold( DOWN );
        phone.until( () -> phone.num( "GameScreen", "infoPos" ) > 0 );
        phone.release( DOWN );
        long top = phone.num( "GameScreen", "infoPos" );
        phone.press( FIRE );
        // Fire leaves the scroll position where it is.
        assertEquals( top, phone.num( "GameScreen", "infoPos" ) );
        // '2' is mapped to UP, so holding it scrolls back to the top.
        phone.hold( '2' );
        phone.until( () -> phone.num( "GameScreen", "infoPos" ) <= 0 );
        phone.release( '2' );
        phone.press( SOFT_RIGHT );
        phone.press( DOWN );
        phone.press( DOWN );
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( 3, phone.num( "GameScreen", "page" ) );
        phone.press( SOFT_RIGHT );
        phone.press( SOFT_RIGHT );
        assertEquals( 10, phone.screen() );
    }

    @Test
    public void aboutScrollsTheCreditsWithTheManifestVersion() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        assertEquals( "1.0.0", phone.get( "Ducati", "version" ) );
        phone.press( UP );
        phone.press( UP );
        phone.press( FIRE );
        assertEquals( 190, phone.screen() );
        phone.hold( '8' );
        phone.until( () -> phone.num( "GameScreen", "infoPos" ) > 20 );
        phone.release( '8' );
        phone.press( SOFT_RIGHT );
        assertEquals( 10, phone.screen() );
        // The main menu comes back with the item it was left on: two steps up from 0 wrap to 3.
        assertEquals( 3, sel() );
    }

    @Test
    public void chooseCharacterCyclesTheRidersAndKeepsTheChoice() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        phone.press( FIRE );
        assertEquals( 40, phone.screen() );
        // Left from the first rider wraps to the last of the seven.
        phone.press( LEFT );
        assertEquals( 6, phone.num( "GameScreen", "character" ) );
        phone.press( '6' );
        phone.press( RIGHT );
        phone.press( '4' );
        assertEquals( 0, phone.num( "GameScreen", "character" ) );
        phone.press( RIGHT );
        phone.press( RIGHT );
        // selectBike(2) puts 2 in slot 0 and fills slots 1 to 6 with the other riders in order:
        // k-1 for k-1 < 2, giving 0 and 1, then k, giving 3 to 6.
        assertArrayEquals( new int[] { 2, 0, 1, 3, 4, 5, 6 }, phone.ints( "GameCanvas", "xOffsets" ) );
        phone.press( FIRE );
        assertEquals( 50, phone.screen() );
        // Backing out of the race menu and confirming again returns to it, so the choice of rider
        // is kept.
        phone.press( SOFT_RIGHT );
        phone.press( FIRE );
        assertEquals( 50, phone.screen() );
    }

    @Test
    public void practiceCyclesTracksAndTakesABetWithinItsLimits() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        toRaceMenu();
        phone.press( '1' );
        assertEquals( 90, phone.screen() );
        // Left from track 0 wraps to 8, the last of the nine tracks in trackDistance.
        phone.press( LEFT );
        assertEquals( 8, phone.num( "GameScreen", "startLevel" ) );
        phone.press( '6' );
        phone.press( RIGHT );
        assertEquals( 1, phone.num( "GameScreen", "startLevel" ) );
        phone.press( FIRE );
        assertEquals( 160, phone.screen() );

        //Digits type the bet: at most $50, Clear empties it
        phone.press( '4' );
        // While betting is active, mapKey returns digits as they are, so '2' types a digit here
        // instead of moving up. 47 then '2' would give 472, above the $50 limit, so that digit is
        // dropped.
        phone.press( '7' );
        phone.press( '2' );
        assertEquals( 47, phone.num( "GameScreen", "bet" ) );
        phone.press( SOFT_RIGHT );
        // A leading 0 leaves the bet at 0, and the trailing 0 would make 60, so it is dropped.
        phone.press( '0' );
        phone.press( '6' );
        phone.press( '0' );
        assertEquals( 6, phone.num( "GameScreen", "bet" ) );
        phone.press( SOFT_RIGHT );

        //At most the cash
        phone.set( "GameScreen", "money", 25 );
        // With $25 in cash, 30 is refused, so the bet stays at 3; taking it leaves 25 - 3 = 22.
        phone.press( '3' );
        phone.press( '0' );
        assertEquals( 3, phone.num( "GameScreen", "bet" ) );
        phone.press( SOFT_LEFT );
        assertEquals( 22, money() );
        assertEquals( 170, phone.screen() );
    }

    @Test
    public void practiceWithTooLittleCashSkipsTheBet() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        toRaceMenu();
        // With too little cash, fire goes straight on without a bet and no racer is picked.
        phone.set( "GameScreen", "money", 10 );
        phone.press( '1' );
        phone.press( FIRE );
        assertEquals( 170, phone.screen() );
        assertEquals( -1, phone.num( "GameScreen", "racer" ) );
    }

    @Test
    public void championshipSetsOpponentsAndCanBeForfeited() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        toRaceMenu();
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( 80, phone.screen() );
        phone.press( DOWN );
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( 2, phone.num( "GameScreen", "level" ) );
        assertEquals( 0, phone.num( "GameScreen", "champRace" ) );
        // Every slot of speed, the player's slot as well, gets a value from 136 to 145 for this
        // level.
        for ( int speed : phone.ints( "GameCanvas", "speed" ) )
            assertTrue( speed >= 136 && speed < 146 );
        assertEquals( 90, phone.screen() );
        assertEquals( "Next Race", phone.get( "GameScreen", "title" ) );
        phone.press( RIGHT );
        assertEquals( 0, phone.num( "GameScreen", "startLevel" ) );

        phone.press( SOFT_RIGHT );
        assertEquals( "Resume Champ", ( ( String[] ) phone.get( "GameScreen", "itemList" ) )[ 1 ] );
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( 90, phone.screen() );
        phone.press( SOFT_RIGHT );
        phone.press( '3' );
        // Forfeiting clears the championship, and the race menu shrinks to three items.
        assertEquals( -1, phone.num( "GameScreen", "champRace" ) );
        assertEquals( 3, ( ( String[] ) phone.get( "GameScreen", "itemList" ) ).length );
    }

    @Test
    public void partsShopTradesInTheFittedPartByItsWear() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        toRaceMenu();
        phone.press( '3' );
        phone.press( '1' );
        phone.press( '1' );
        assertEquals( 140, phone.screen() );

        //Owned: Buy does nothing
        phone.press( SOFT_LEFT );
        // The part already fitted is not charged for again.
        assertEquals( 100, money() );
        long power = phone.num( "GameCanvas", "power" );
        phone.press( RIGHT );
        phone.press( SOFT_LEFT );
        // The next part costs all $100 and raises power by 2.
        assertEquals( 0, money() );
        assertEquals( power + 2, phone.num( "GameCanvas", "power" ) );

        //Too little cash: Buy does nothing
        phone.press( RIGHT );
        phone.press( SOFT_LEFT );
        // The next one costs more than the cash left, so inventory slot 0 still holds the part
        // fitted before.
        assertEquals( 1, ( ( int[] ) phone.get( "GameScreen", "inv" ) )[ 0 ] );

        //Half worn $100 wheel: $50 back against the $125 one
        phone.ints( "GameCanvas", "wear" )[ 0 ] = 50 << 16;
        phone.set( "GameScreen", "money", 75 );
        // The half-worn $100 wheel is worth $50, so 75 + 50 - 125 = 0. The new wheel also starts
        // with no wear.
        phone.press( SOFT_LEFT );
        assertEquals( 0, money() );
        assertEquals( 0, phone.ints( "GameCanvas", "wear" )[ 0 ] );
        assertEquals( power + 4, phone.num( "GameCanvas", "power" ) );

        //Engine: the 800 cc for $200 raises the top speed by 10
        phone.press( SOFT_RIGHT );
        phone.press( UP );
        phone.press( FIRE );
        phone.set( "GameScreen", "money", 200 );
        phone.press( RIGHT );
        phone.press( SOFT_LEFT );
        assertEquals( 124, phone.num( "GameCanvas", "homePower" ) );
        assertEquals( 0, money() );
    }

    @Test
    public void repairShopMendsOnePartOrAllForWhatItCosts() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        toRaceMenu();
        int[] wear = phone.ints( "GameCanvas", "wear" );
        wear[ 0 ] = 10 << 16;
        wear[ 1 ] = 3 << 16;
        wear[ 3 ] = 40 << 16;
        // power is set by hand so that the check after the engine repair shows it has been worked
        // out again.
        phone.set( "GameCanvas", "power", 100 );
        phone.press( '3' );
        phone.press( DOWN );
        phone.press( FIRE );
        assertEquals( 150, phone.screen() );

        //One part: at most $5 for 5 points of wear
        phone.press( SOFT_LEFT );
        // Wheel wear goes from 10 to 5 for $5.
        assertEquals( 95, money() );
        assertEquals( 5 << 16, wear[ 0 ] );
        phone.press( UP );
        phone.press( UP );
        phone.press( FIRE );
        assertEquals( 90, money() );
        // Engine wear goes from 40 to 35, for another $5.
        assertEquals( 35 << 16, wear[ 3 ] );
        assertEquals( phone.num( "GameCanvas", "homePower" ), phone.num( "GameCanvas", "power" ) );

        //Too little cash
        phone.set( "GameScreen", "money", 2 );
        phone.press( UP );
        phone.press( UP );
        phone.press( FIRE );
        // $2 is not enough for the suspension's 3 points, so its wear is left as it was.
        assertEquals( 3 << 16, wear[ 1 ] );

        //All: the sum of the wear
        phone.set( "GameScreen", "money", 50 );
        phone.press( UP );
        phone.press( UP );
        phone.press( FIRE );
        // Repairing everything costs the sum of the wear, 5 + 3 + 0 + 35 = 43, so $50 leaves $7.
        assertEquals( 7, money() );
        assertArrayEquals( new int[ 4 ], wear );
        // With no wear left, a second full repair costs nothing.
        phone.press( FIRE );
        assertEquals( 7, money() );
    }

    @Test
    public void bikeShopSellsABikeAfterConfirmationTakingTheOldInTrade() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        toRaceMenu();
        phone.set( "GameScreen", "money", 800 );
        phone.press( '3' );
        phone.press( '3' );
        assertEquals( 110, phone.screen() );
        phone.press( LEFT );
        phone.press( SOFT_LEFT );
        // This bike cannot be bought from here, so the screen does not change.
        assertEquals( 110, phone.screen() );
        phone.press( RIGHT );
        phone.press( RIGHT );
        phone.press( SOFT_LEFT );
        assertEquals( 120, phone.screen() );
        phone.press( SOFT_RIGHT );
        // Declining the confirmation goes back to the shop without a sale.
        assertEquals( 110, phone.screen() );
        phone.press( SOFT_LEFT );
        phone.press( FIRE );
        assertEquals( 60, phone.screen() );
        // After the sale, $50 is left of the $800 and the bike's base power is 130.
        assertEquals( 50, money() );
        assertEquals( 1, phone.num( "GameScreen", "bike" ) );
        assertEquals( 130, phone.num( "GameCanvas", "homePower" ) );

        //The MultiStrada is worth its price against the Paul Smart
        phone.set( "GameScreen", "money", 750 );
        phone.press( '3' );
        phone.press( RIGHT );
        phone.press( SOFT_LEFT );
        phone.press( SOFT_LEFT );
        assertEquals( 0, money() );
        assertEquals( 2, phone.num( "GameScreen", "bike" ) );
    }

    @Test
    public void savedProgressIsThereAfterTheGameIsStartedAgain() throws Exception
    {
        // Starts with no saved records, so only what this run saves is read back below.
        Phone.deleteRecords();
        phone = Phone.start( true ).toMainMenu();
        phone.press( FIRE );
        phone.press( RIGHT );
        phone.press( FIRE );
        phone.press( DOWN );
        phone.press( FIRE );
        phone.press( FIRE );
        // Copied, because the live array is filled again when the game starts over.
        int[] speeds = phone.ints( "GameCanvas", "speed" ).clone();
        phone.press( SOFT_RIGHT );
        phone.press( UP );
        phone.press( FIRE );
        phone.press( '1' );
        phone.press( '1' );
        phone.press( RIGHT );
        // Wear written straight into the array has to survive the save and the load.
        phone.ints( "GameCanvas", "wear" )[ 2 ] = 7 << 16;
        phone.press( FIRE );

        //Sound turned off in the options is kept too
        for ( int i = 0; i < 4; i++ )
            phone.press( SOFT_RIGHT );
        phone.press( DOWN );
        phone.press( FIRE );
        phone.press( FIRE );

        // A second start of the MIDlet has to load everything from the record store.
        phone = Phone.start( true ).toMainMenu();
        assertEquals( Boolean.FALSE, phone.get( "GameScreen", "sound" ) );
        assertEquals( 1, phone.num( "GameScreen", "character" ) );
        assertEquals( 0, phone.num( "GameScreen", "champRace" ) );
        assertArrayEquals( speeds, phone.ints( "GameCanvas", "speed" ) );
        assertEquals( 0, money() );
        assertEquals( 1, ( ( int[] ) phone.get( "GameScreen", "inv" ) )[ 0 ] );
        assertEquals( 7 << 16, phone.ints( "GameCanvas", "wear" )[ 2 ] );
        assertEquals( 112, phone.num( "GameCanvas", "homePower" ) );
        // selectBike(1) gives slot 0 the value 1, then 0 for k=1 and k for every k from 2 up.
        assertArrayEquals( new int[] { 1, 0, 2, 3, 4, 5, 6 }, phone.ints( "GameCanvas", "xOffsets" ) );
    }

    @Test
    public void exitAsksAndYesEndsTheMidletAfterTheCopyright() throws Exception
    {
        phone = Phone.start( false ).toMainMenu();
        phone.press( '5' );
        assertEquals( 230, phone.screen() );
        assertEquals( 1, sel() );
        // Fire on the item selected first leaves the game and returns to the main menu.
        phone.press( FIRE );
        assertEquals( 10, phone.screen() );
        phone.press( '5' );
        phone.press( UP );
        phone.press( FIRE );
        assertEquals( 5, phone.screen() );
        assertEquals( 6, phone.num( "GameScreen", "counter" ) );
        // GameCanvas.run ends the MIDlet when paintStep returns -1. The loop polls for up to 100 ×
        // 50 ms until its context is gone.
        phone.hold( FIRE );
        for ( int i = 0; i < 100 && org.microemu.MIDletBridge.getMIDletContext( phone.midlet ) != null; i++ )
            Thread.sleep( 50 );
        assertNull( org.microemu.MIDletBridge.getMIDletContext( phone.midlet ) );
    }

    @Test
    public void formatTimeShowsMinutesSecondsAndHundredths()
    {
        // 65329 ms gives 6532 hundredths, shown as the last two digits 32; 65 s, shown as 05; and
        // 1 whole minute.
        assertEquals( "1:05.32", GameCanvas.formatTime( 65329 ) );
        assertEquals( "0:00.00", GameCanvas.formatTime( 0 ) );
        // 760070 ms gives 76007 hundredths, shown as 07; 760 s, of which 40 show; and 12 minutes.
        assertEquals( "12:40.07", GameCanvas.formatTime( 760070 ) );
    }
}
