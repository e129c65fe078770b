/*
 * Runs the MIDlet lifecycle. startApp shows one shared GameLoop canvas and starts it on its own
 * thread, and destroyApp shuts that loop down before telling the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSPBK extends MIDlet
{
    public static GloftSPBK instance = null;

    public static GameLoop  gameLoop = null;
    public static Display   display  = null;

    public GloftSPBK()
    {
        System.gc();
        instance = this;
    }

    public final void startApp()
    {
        if( display == null )
            display = Display.getDisplay( this );

        // startApp runs again after each resume, so only the first call creates and starts the
        // loop thread. Later calls just show the existing loop again.
        if( gameLoop == null )
        {
            gameLoop = new GameLoop();
            display.setCurrent( gameLoop );
            new Thread( gameLoop ).start();
        }
        else
            display.setCurrent( gameLoop );
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp( boolean unconditional )
    {
        if( gameLoop != null )
        {
            GameLoop.shutdown();
            gameLoop = null;
        }
        notifyDestroyed();
    }
}
