import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The MIDlet as MicroEmulator runs it headless: start, resume, then exit, in that order.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GloftSPBKTest
{
    static final int YELLOW = 0xFFFFCC00; // The placeholder sprite's colour

    /** Starts the MIDlet in MicroEmulator once for the JVM; Sprite's tests need the host too. */
    @BeforeClass
    public static void startHost()
    {
        // The MIDlet starts at most once per JVM, whichever of the two test classes runs first.
        if( GloftSPBK.instance == null )
            Headless.main( new String[]{ "--usesystemclassloader", "GloftSPBK" } );
    }

    /** The threads that run a GameLoop. */
    static List<Thread> loopThreads()
    {
        List<Thread> threads = new ArrayList<Thread>();
        // A thread counts only while its stack holds GameLoop.run, so a loop whose run() has
        // returned is not listed.
        for( Thread thread : Thread.getAllStackTraces().keySet() )
            for( StackTraceElement call : thread.getStackTrace() )
                if( call.getClassName().equals( "GameLoop" ) && call.getMethodName().equals( "run" ) )
                    threads.add( thread );
        return threads;
    }

    /** Waits up to 5 s until the display shows the screen. */
    static void awaitCurrent( Displayable screen ) throws InterruptedException
    {
        // 100 tries of 50 ms give the 5 s limit.
        for( int wait = 0; GloftSPBK.display.getCurrent() != screen && wait < 100; wait++ )
            Thread.sleep( 50 );
        assertSame( screen, GloftSPBK.display.getCurrent() );
    }

    /** Waits up to 5 s until the screen shows the sprite at x - 16 or x + 16 from the centre. */
    static void awaitSpriteAt( int dx ) throws InterruptedException
    {
        Image screen = ( (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay() ).getDisplayImage();
        int[] pixels = new int[2];
        for( int wait = 0; wait < 100; wait++ )
        {
            // pixels[0] is read at the centre + dx and pixels[1] at the centre - dx.
            screen.getRGB( pixels, 0, 1, screen.getWidth() / 2 + dx, screen.getHeight() / 2, 1, 1 );
            screen.getRGB( pixels, 1, 1, screen.getWidth() / 2 - dx, screen.getHeight() / 2, 1, 1 );
            // The mirrored point must not be yellow, so the two frames can be told apart even if
            // the sprite is wider than one pixel.
            if( pixels[0] == YELLOW && pixels[1] != YELLOW )
                return;
            Thread.sleep( 50 );
        }
        fail( "the sprite was not drawn at " + dx );
    }

    @Test
    public void test1StartShowsTheLoopAndItsThreadAnimatesTheSprite() throws InterruptedException
    {
        assertNotNull( GloftSPBK.gameLoop );
        awaitCurrent( GloftSPBK.gameLoop );
        // Exactly one: starting must not leave a second loop thread behind.
        assertEquals( 1, loopThreads().size() );

        // The animation's two frames stand 16 pixels left and right of the centre.
        awaitSpriteAt( -16 );
        awaitSpriteAt( 16 );
        // Seeing -16 again after 16 shows that the animation loops, not just that it moves once.
        awaitSpriteAt( -16 );
    }

    @Test
    public void test2ResumeKeepsTheSameLoopAndThread() throws InterruptedException
    {
        GameLoop loop = GloftSPBK.gameLoop;
        List<Thread> threads = loopThreads();

        // While paused, another screen takes the display, as the phone's own would.
        GloftSPBK.instance.pauseApp();
        Form other = new Form( "" );
        GloftSPBK.display.setCurrent( other );
        awaitCurrent( other );
        GloftSPBK.instance.startApp();

        awaitCurrent( loop );
        assertSame( loop, GloftSPBK.gameLoop );
        // An equal list means resuming neither started a new loop thread nor ended the old one.
        assertEquals( threads, loopThreads() );
    }

    @Test
    public void test3ExitEndsTheLoopThread() throws InterruptedException
    {
        // The tests run in name order, so test1 has already checked that exactly one loop thread
        // exists.
        Thread thread = loopThreads().get( 0 );

        GloftSPBK.instance.destroyApp( true );
        // A cleared loop ends within one 100 ms tick, so 2 s leaves a wide margin.
        thread.join( 2000 );

        assertFalse( thread.isAlive() );
        assertNull( GloftSPBK.gameLoop );
    }
}
