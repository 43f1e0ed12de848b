/*
 * MIDlet that shows one GameCanvas whenever the platform starts it, and keeps a static handle to
 * itself so other code can end the application through exit.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    private GameCanvas mainScreen = new GameCanvas();
    
    /**
     * Set by the constructor and cleared by exit.
     */
    static CatMID instance = null;

    public CatMID() {
        instance = this;
    }

    public final void destroyApp( boolean unconditional ) {
    }

    public final void pauseApp() {
    }
    
    /**
     * Tells the platform the MIDlet has destroyed itself, without calling destroyApp.
     */
    public static final void exit() {
        instance.notifyDestroyed();
        instance = null;
    }
    
    /**
     * The same canvas is shown again when the MIDlet resumes after pauseApp.
     */
    public final void startApp() {
        if ( mainScreen == null ) {
            mainScreen = new GameCanvas();
        }
        // switch to main screen
        Display.getDisplay( this ).setCurrent( mainScreen );
    }
    
}
