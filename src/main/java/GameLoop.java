import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen and loop: loads the game's sprite, then each tick advances its animation and
 * repaints, until shutdown.
 */
final class GameLoop extends Canvas implements Runnable
{
    /**
     * One tick lasts at least this long, plus the time to advance the animation and ask for a
     * repaint.
     */
    static final int FRAME_TIME = 100; // Milliseconds per tick

    // The loop that runs; shutdown clears it, which ends that loop's thread.
    private static volatile GameLoop running = null;

    Sprite sprite;

    GameLoop()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream( "/sprite.bin" );
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // read() returns -1 at the end of the stream, so the whole resource is copied one byte
            // at a time.
            while( ( b = in.read() ) >= 0 )
                bytes.write( b );
            in.close();

            sprite = new Sprite( bytes.toByteArray(), 0 );
        }
        catch( IOException ex )
        {
            // Only the message is kept, as a string; the cause is not chained.
            throw new RuntimeException( ex.toString() );
        }

        sprite.buildImageCache( 0, 0, -1, -1 );
        sprite.setAnimation( 0, 0, true );
        // Set last, so run() never sees a loop whose sprite is still loading. A newer GameLoop
        // replaces this one here, which ends this one's thread.
        running = this;
    }

    public final void run()
    {
        // Compared with this, not with null, so a newer loop or shutdown() both end this thread at
        // its next check.
        while( running == this )
        {
            sprite.advanceAnimation( 0 );
            repaint();

            try
            {
                // An interrupt only cuts the sleep short; the loop still ends only through
                // running.
                Thread.sleep( FRAME_TIME );
            }
            catch( InterruptedException ex )
            {
            }
        }
    }

    protected final void paint( Graphics g )
    {
        g.setColor( 0x000000 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        // >> 1 halves the size, so a 240 x 320 screen draws the animation at 120, 160.
        sprite.drawAnimation( g, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0 );
    }

    static void shutdown()
    {
        running = null;
    }
}
