import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode and presses its keys on the phone's event thread. */
final class Phone
{
    final MIDlet midlet;
    private final ClassLoader loader;

    private Phone( MIDlet midlet )
    {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game with the jar's manifest, its records kept in memory or on disk. */
    static Phone start( boolean onDisk ) throws Exception
    {
        // The path is relative, so the tests run from the project root after the classes are
        // built.
        String manifest = "target/classes/META-INF/MANIFEST.MF";
        Headless.main( new String[] { "--rms", onDisk ? "file" : "memory", "--propertiesjad", manifest, "Ducati" } );
        Phone phone = new Phone( MIDletBridge.getCurrentMIDlet() );
        // The MIDlet starts on its own threads; waiting for the intro screen with its counter at 0
        // keeps the first key presses from racing that startup.
        phone.until( () -> phone.screen() == 5 && phone.num( "GameScreen", "counter" ) == 0 );
        return phone;
    }

    /** Deletes the records that the emulator keeps on disk. */
    static void deleteRecords()
    {
        // This removes every record the emulator keeps on disk, not only this game's.
        delete( new File( System.getProperty( "user.home" ), ".microemulator" ) );
    }

    private static void delete( File file )
    {
        File[] children = file.listFiles();
        if ( children != null )
            for ( File child : children )
                delete( child );
        // A directory is only deleted once its children are gone, hence children first; a failed
        // delete is ignored.
        file.delete();
    }

    /** Skips the intro screens with O.K. up to the main menu. */
    Phone toMainMenu() throws Exception
    {
        // -5 is O.K. (FIRE in RaceTest). Each press moves through one intro screen, and screen 10
        // is the main menu.
        while ( screen() == 5 )
            press( -5 );

        until( () -> screen() == 10 );
        return this;
    }

    /** Runs the action on the event thread, between two frames, and waits for it. */
    void onEventThread( Runnable action ) throws Exception
    {
        CountDownLatch done = new CountDownLatch( 1 );
        // The array carries a failure out of the lambda, so an assertion inside the action still
        // fails the test on this thread.
        Throwable[] failure = new Throwable[ 1 ];
        Display.getDisplay( midlet ).callSerially( () ->
        {
            try
            {
                action.run();
            }
            catch ( Throwable t )
            {
                failure[ 0 ] = t;
            }
            // Throwable is caught above, so the latch is always released.
            done.countDown();
        } );

        if ( !done.await( 10, TimeUnit.SECONDS ) )
            throw new AssertionError( "the event thread did not answer" );
        if ( failure[ 0 ] != null )
            throw new AssertionError( failure[ 0 ] );
    }

    /**
     * Methods and fields are looked up through the MIDlet's class loader, because the game's
     * classes live there and not in the test's loader.
     */
    private Method method( String className, String name, Class<?>... types ) throws Exception
    {
        Method m = loader.loadClass( className ).getDeclaredMethod( name, types );
        m.setAccessible( true );
        return m;
    }

    private static void invoke( Method m, Object target, Object... args )
    {
        try
        {
            m.invoke( target, args );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    /** Calls a method of the canvas on the event thread, with a key code or none. */
    void canvas( String name, Integer... keyCode ) throws Exception
    {
        Object canvas = field( "Ducati", "gameCanvas" ).get( null );
        Method m = keyCode.length == 0 ? method( "GameCanvas", name ) : method( "GameCanvas", name, int.class );
        // The cast passes the Integer array as the argument list rather than as one argument; an
        // empty array makes a call with no arguments.
        onEventThread( () -> invoke( m, canvas, ( Object[] ) keyCode ) );
    }

    /** Calls a static method of the game's; on the event thread itself, where the test already is. */
    void call( String className, String name )
    {
        try
        {
            invoke( method( className, name ), null );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    /** Rides race frames until the race is left, at most the given number. */
    void ride( int frames ) throws Exception
    {
        Method step = method( "GameCanvas", "raceStep" );
        onEventThread( () ->
        {
            // Stops at the first frame where state is 0 (race left), so a large count means "to
            // the end".
            for ( int i = 0; i < frames && num( "GameCanvas", "state" ) != 0; i++ )
                invoke( step, null );
        } );
    }

    /** Presses and releases a key, then lets a frame pass. */
    void press( int keyCode ) throws Exception
    {
        canvas( "keyPressed", keyCode );
        canvas( "keyReleased", keyCode );
        // An empty action runs after the events already queued, so the frame after the key has
        // passed before this returns.
        onEventThread( () -> { } );
    }

    void hold( int keyCode ) throws Exception
    {
        canvas( "keyPressed", keyCode );
    }

    void release( int keyCode ) throws Exception
    {
        canvas( "keyReleased", keyCode );
    }

    /** Waits until the condition holds, checked on the event thread between frames. */
    void until( BooleanSupplier condition ) throws Exception
    {
        // Checks for up to 20 seconds, every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        boolean[] met = new boolean[ 1 ];

        while ( System.currentTimeMillis() < end )
        {
            onEventThread( () -> met[ 0 ] = condition.getAsBoolean() );
            if ( met[ 0 ] )
                return;
            Thread.sleep( 20 );
        }

        throw new AssertionError( "timed out waiting" );
    }

    Field field( String className, String name ) throws Exception
    {
        Field f = loader.loadClass( className ).getDeclaredField( name );
        f.setAccessible( true );
        return f;
    }

    Object get( String className, String name )
    {
        try
        {
            return field( className, name ).get( null );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    long num( String className, String name )
    {
        Object value = get( className, name );
        // A char field is widened to its code, so it compares like any number.
        return value instanceof Character ? ( Character ) value : ( ( Number ) value ).longValue();
    }

    void set( String className, String name, Object value ) throws Exception
    {
        onEventThread( () -> put( className, name, value ) );
    }

    /** Sets a static field directly: on the event thread itself. */
    void put( String className, String name, Object value )
    {
        try
        {
            field( className, name ).set( null, value );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    int[] ints( String className, String name )
    {
        return ( int[] ) get( className, name );
    }

    int screen()
    {
        return ( int ) num( "GameScreen", "screenState" );
    }
}
