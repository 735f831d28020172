import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Main class for Ducati!
 */

public final class Ducati extends MIDlet implements CommandListener
{
    // whether it has been initialized or not
    public static boolean initialized = false;

    // reference to MIDlet and GameCanvas which handles the main events
    public static MIDlet midlet;
    public static GameCanvas gameCanvas;
    
    // current version set in MIDlet setting
    public static String version;
    
    // commands for the left and right buttons
    private Command leftCommand= new Command("", Command.OK, 1);
    private Command rightCommand= new Command("", Command.OK, 2);

    // class constructor
    public Ducati()
    {
        // initializes reference to a new GameCanvas
        gameCanvas = new GameCanvas();
        
        // initializes reference to the MIDlet itself
        midlet = this;
        
        // gets version from the MIDlet's settings
        version = getAppProperty("MIDlet-Version");
        
        // adds commands and listener for the left and right buttons
        gameCanvas.addCommand(leftCommand);
        gameCanvas.addCommand(rightCommand);
        gameCanvas.setCommandListener(this);
    }

    // called when the MIDlet is launched
    public void startApp()
    {
        // sets GameCanvas as current display and runs it
        Display.getDisplay(this).setCurrent(gameCanvas);
        Display.getDisplay(this).callSerially(gameCanvas);
    }

    // not used in this program
    public void destroyApp(boolean unconditional) {}
    public void pauseApp() {}
    
    // called upon pressing an assigned button
    public void commandAction(Command command, Displayable d)
    {
        // simulates pressing the left soft key (key code -6)
        if (command == leftCommand)
        {
            gameCanvas.keyPressed(-6);
        }
        
        // simulates pressing the right soft key (key code -7)
        else if (command == rightCommand)
        {
            gameCanvas.keyPressed(-7);
        }
    }
}
