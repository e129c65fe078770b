/*
 * Builds sprite byte images in memory, loads them through the Sprite constructor and checks what
 * Sprite parses, decodes and draws. The sprite helper writes every section in load order, and the
 * smaller builders (oneModule, sample, font) fill in the sections each test does not care about.
 * Drawing goes into MicroEmulator's mutable images, which start white, so a WHITE pixel means
 * nothing opaque was drawn there. Sprite.textWidth, textHeight, scrollPos and scrollStep are
 * static and shared, so the tests that read them set or measure them just before use.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprite engine on sprite bytes built here, drawn into MicroEmulator's images.
 */
public class SpriteTest
{
    /**
     * Assertions against this colour check that a transparent pixel or an area outside a sprite
     * left the image unchanged.
     */
    static final int WHITE = 0xFFFFFFFF; // A new mutable image's colour
    /**
     * Opaque palette colours; a test expecting palette index i compares the pixel with COLOURS[i].
     */
    static final int[] COLOURS = { 0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };
    static final int[] NONE = {};

    /**
     * Image.createImage and the display images need MicroEmulator running, so this runs before any
     * test here.
     */
    @BeforeClass
    public static void startHost()
    {
        // Delegating means only one host starts per JVM, whichever test class runs first.
        GloftSPBKTest.startHost();
    }

    /**
     * Writes each value low byte first in size bytes; for example, put(out, 2, 0x03DF) writes 0xDF
     * then 0x03. ByteArrayOutputStream.write keeps only the low 8 bits, so a one-byte -2 is stored
     * as 0xFE.
     */
    static void put( ByteArrayOutputStream out, int size, int... values )
    {
        for( int value : values )
            for( int shift = 0; shift < size * 8; shift += 8 )
                out.write( value >> shift );
    }

    /**
     * Sprite bytes in the layout that Sprite.load reads. Each array holds its section's bytes, and
     * the counts come from their lengths: 4 bytes a frame entry, frame or animation, 5 an
     * animation frame. modules holds each module's pixel data.
     */
    static byte[] sprite( int flags, int[] moduleHeaders, int[] entries, int[] frames, int[] boundsAndExtras,
                          int[] animFrames, int[] anims, int format, int[][] palettes, int compression, int[]... modules )
    {
        // Section order here must match the order Sprite.load reads, because no section carries
        // its own length except the counts written before it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put( out, 2, 0x03DF );
        put( out, 4, flags );
        put( out, 2, modules.length );
        put( out, 1, moduleHeaders );
        put( out, 2, entries.length / 4 );
        put( out, 1, entries );
        put( out, 2, frames.length / 4 );
        put( out, 1, frames );
        put( out, 1, boundsAndExtras );
        put( out, 2, animFrames.length / 5 );
        put( out, 1, animFrames );
        put( out, 2, anims.length / 4 );
        put( out, 1, anims );
        put( out, 2, format );
        // Palette count and colours per palette are one byte each, and the second comes from the
        // first palette, so every palette must be as long as palettes[0].
        put( out, 1, palettes.length, palettes[0].length );
        for( int[] palette : palettes )
            put( out, format == 0x8888 ? 4 : 2, palette );
        put( out, 2, compression );
        for( int[] module : modules )
        {
            // Each module is prefixed with its byte length, so an empty module writes just a zero
            // length.
            put( out, 2, module.length );
            put( out, 1, module );
        }
        return out.toByteArray();
    }

    /** A sprite of one module, and one frame that holds it at 0, 0. */
    static Sprite oneModule( int compression, int width, int height, int[] pixels, int format, int[]... palettes )
    {
        // Flags 0x1000 leave out the frame bounds (see the load test), so NONE is enough there.
        // The frame {1, 0, 0, 0} holds one entry starting at entry 0, and that entry places module
        // 0 at 0, 0.
        return new Sprite( sprite( 0x1000, new int[]{ width, height }, new int[]{ 0, 0, 0, 0 }, new int[]{ 1, 0, 0, 0 },
                                   NONE, NONE, NONE, format, palettes, compression, pixels ), 0 );
    }

    /**
     * Reads one ARGB pixel through getRGB with a scan length of 1.
     */
    static int rgb( Image image, int x, int y )
    {
        int[] pixel = new int[1];
        image.getRGB( pixel, 0, 1, x, y, 1, 1 );
        return pixel[0];
    }

    /** Three modules, the second a skipped 7-byte record; two frames, three animation frames in two animations, two palettes. */
    static byte[] sample( int flags, int... boundsAndExtras )
    {
        // The second module header starts with 0xFF and runs 7 bytes in all, so the third header,
        // 1 x 1, follows it. The module byte arrays are 6, 0 and 1 long, giving 7 bytes of pixel
        // data.
        return sprite( flags, new int[]{ 3, 2, 0xFF, 1, 2, 3, 4, 5, 6, 1, 1 },
                       new int[]{ 0, 1, 2, 0, 2, -2, 0, 1 }, new int[]{ 1, 0, 0, 0, 1, 0, 1, 0 }, boundsAndExtras,
                       new int[]{ 0, 3, 0, 0, 0, 1, 4, 0, 0, 0, 1, 5, 0, 0, 0 }, new int[]{ 2, 0, 0, 0, 1, 0, 2, 0 },
                       0x8888, new int[][]{ { 0xFF000001 }, { 0xFF000002 } }, 0x5602, new int[]{ 0, 0, 0, 0, 0, 0 }, NONE, new int[]{ 0 } );
    }

    @Test
    public void loadReadsEverySectionAndLeavesOutBoundsByFlag()
    {
        // With flags 0x2000 the 16 bytes split into 8 bounds bytes (4 per frame) and 8 extra bytes
        // (4 per frame). getExtraX(0) is the first extra byte, -10, read signed, and
        // getExtraHeight(1) is the last, 80.
        Sprite sprite = new Sprite( sample( 0x2000, 1, 2, 3, 4, 5, 6, 7, 8, -10, 20, 30, 40, 50, 60, 70, 80 ), 0 );

        assertArrayEquals( new byte[]{ 3, 0, 1 }, sprite.widths );
        assertArrayEquals( new byte[]{ 2, 0, 1 }, sprite.heights );
        assertArrayEquals( new byte[]{ 0, 1, 2, 0, 2, -2, 0, 1 }, sprite.frameEntries );
        // Frames {1, 0, 0, 0} and {1, 0, 1, 0} load as one entry each, starting at entries 0 and
        // 1.
        assertArrayEquals( new byte[]{ 1, 1 }, sprite.frameModuleCounts );
        assertArrayEquals( new short[]{ 0, 1 }, sprite.frameStarts );
        assertArrayEquals( new byte[]{ 1, 2, 3, 4, 5, 6, 7, 8 }, sprite.frameBounds );
        assertEquals( -10, sprite.getExtraX( 0 ) );
        assertEquals( 80, sprite.getExtraHeight( 1 ) );
        assertArrayEquals( new byte[]{ 2, 1 }, sprite.animFrameCounts );
        assertArrayEquals( new short[]{ 0, 2 }, sprite.animStarts );
        assertEquals( 15, sprite.animFrameData.length );
        assertEquals( 2, sprite.paletteCount );
        assertEquals( 0xFF000002, sprite.palettes[1][0] );
        assertEquals( 7, sprite.pixelData.length );
        // Module 0 takes bytes 0 to 5 and module 1 none, so modules 1 and 2 both start at 6.
        assertArrayEquals( new short[]{ 0, 6, 6 }, sprite.moduleDataOffsets );

        // Flags 0x3000 add 0x1000, so no bounds are read and only the 8 extra bytes follow. The
        // later sections must still line up, which the animation and palette checks confirm.
        Sprite noBounds = new Sprite( sample( 0x3000, -10, 20, 30, 40, 50, 60, 70, 80 ), 0 );

        assertNull( noBounds.frameBounds );
        assertEquals( -10, noBounds.getExtraX( 0 ) );
        assertArrayEquals( new short[]{ 0, 2 }, noBounds.animStarts );
        assertEquals( 0xFF000002, noBounds.palettes[1][0] );
    }

    /**
     * Each row is a compression code followed by that module's bytes. All must decode to the same
     * colours through the one palette COLOURS.
     */
    @Test
    public void eachEncodingDecodesToItsColours()
    {
        // Each 4 x 2 module gives the indices 1 1 1 2 0 3 3 0; the 2-colour one 1 0 1 1 0 0 0 1.
        int[][] encodings = {
            { 0x64F0, 0x09, 0x02, 0x00, 0x07, 0x00 },
            { 0x27F1, 0x83, 1, 2, 0, 0x82, 3, 0 },
            { 0x56F2, 3, 1, 0x84, 2, 0, 3, 3, 1, 0 },
            { 0x1600, 0x11, 0x12, 0x03, 0x30 },
            { 0x0400, 0x56, 0x3C },
            { 0x5602, 1, 1, 1, 2, 0, 3, 3, 0 },
            { 0x0200, 0xB1 } };
        for( int[] encoding : encodings )
        {
            int[] pixels = new int[encoding.length - 1];
            System.arraycopy( encoding, 1, pixels, 0, pixels.length );
            // The 0x0200 module holds a different pattern, so its expected indices differ.
            int[] indices = ( encoding[0] == 0x0200 ? new int[]{ 1, 0, 1, 1, 0, 0, 0, 1 } : new int[]{ 1, 1, 1, 2, 0, 3, 3, 0 } );
            int[] expected = new int[8];
            for( int i = 0; i < 8; i++ )
                expected[i] = COLOURS[indices[i]];

            int[] decoded = new int[8];
            // Only the first 8 decoded values are compared, since the returned array may be longer
            // than the 4 x 2 module.
            System.arraycopy( oneModule( encoding[0], 4, 2, pixels, 0x8888, COLOURS ).decodeModule( 0, 0 ), 0, decoded, 0, 8 );
            // The message is the code in hex, so a failure names the encoding.
            assertArrayEquals( Integer.toHexString( encoding[0] ), expected, decoded );
        }
    }

    @Test
    public void eachPaletteFormatGivesItsColoursAndTransparentEntries()
    {
        // Each row: format, two stored colours, then the two ARGB colours load must produce from
        // them.
        int[][] formats = {
            { 0x8888, 0xFF445566, 0x80112233, 0xFF445566, 0x80112233 },
            { 0x4444, 0xF80C, 0x7123, 0xFF8800CC, 0x77112233 },
            { 0x5515, 0xFFFF, 0x7C00, 0xFFF8F8F8, 0x00F80000 },
            { 0x6505, 0xF800, 0xF81F, 0xFFF80000, 0x00F800F8 } };
        for( int[] format : formats )
        {
            Sprite sprite = oneModule( 0x5602, 1, 1, new int[]{ 0 }, format[0], new int[]{ format[1], format[2] } );
            assertArrayEquals( Integer.toHexString( format[0] ), new int[]{ format[3], format[4] }, sprite.palettes[0] );
            // In each row the second expected colour has alpha below 0xFF, which is what sets
            // hasTransparency.
            assertTrue( sprite.hasTransparency );
        }
        // A palette whose only colour comes out opaque leaves hasTransparency false.
        assertFalse( oneModule( 0x5602, 1, 1, new int[]{ 0 }, 0x6505, new int[]{ 0xF800 } ).hasTransparency );
    }

    @Test
    public void drawModuleMirrorsKeepsTransparencyAndUsesThePalette()
    {
        // Index 0 is transparent in both palettes. Row 0 draws indices 1 2 0 with palette 0: red,
        // green, then the untouched white.
        Sprite sprite = oneModule( 0x5602, 3, 1, new int[]{ 1, 2, 0 }, 0x8888,
                                   new int[]{ 0, 0xFFFF0000, 0xFF00FF00 }, new int[]{ 0, 0xFF0000FF, 0xFF000000 } );
        Image image = Image.createImage( 3, 2 );

        sprite.drawModule( image.getGraphics(), 0, 0, 0, 0 );
        sprite.setPalette( 1 );
        // Flag 0x01 mirrors, so row 1 reads indices 0 2 1 with palette 1: white, black, blue.
        sprite.drawModule( image.getGraphics(), 0, 0, 1, 0x01 );

        assertEquals( 0xFFFF0000, rgb( image, 0, 0 ) );
        assertEquals( 0xFF00FF00, rgb( image, 1, 0 ) );
        assertEquals( WHITE, rgb( image, 2, 0 ) );
        assertEquals( WHITE, rgb( image, 0, 1 ) );
        assertEquals( 0xFF000000, rgb( image, 1, 1 ) );
        assertEquals( 0xFF0000FF, rgb( image, 2, 1 ) );
    }

    @Test
    public void buildImageCacheDrawsCachedImagesAndSharesThemBetweenPalettes()
    {
        Sprite sprite = oneModule( 0x5602, 1, 1, new int[]{ 1 }, 0x8888,
                                   new int[]{ 0xFF000000, 0xFFFF0000 }, new int[]{ 0xFF000000, 0xFF0000FF } );
        sprite.buildImageCache( 0, 0, -1, -1 );
        // The last argument 0 makes palette 1 take palette 0's cached images, which the assertSame
        // checks.
        sprite.buildImageCache( 1, 0, -1, 0 );
        // Zeroing the pixel data would decode as black, so red at both pixels proves the draws
        // came from the cache. The second pixel stays red although palette 1 holds blue, because
        // the image is shared.
        sprite.pixelData[0] = 0; // Only a decode would see this
        Image image = Image.createImage( 2, 1 );

        sprite.drawModule( image.getGraphics(), 0, 0, 0, 0 );
        sprite.setPalette( 1 );
        sprite.drawModule( image.getGraphics(), 0, 1, 0, 0 );

        assertSame( sprite.cachedImages[0][0], sprite.cachedImages[1][0] );
        assertEquals( 0xFFFF0000, rgb( image, 0, 0 ) );
        assertEquals( 0xFFFF0000, rgb( image, 1, 0 ) );
    }

    @Test
    public void framesPlaceTheirEntriesMirrorThemAndNestFrames()
    {
        // Frame 0: module 0 (2 x 1, red then green) at 1, 0 and module 1 (blue) at 4, 1.
        // Frame 1: frame 0 at 2, 2.
        Sprite sprite = new Sprite( sprite( 0x1000, new int[]{ 2, 1, 1, 1 },
                                            new int[]{ 0, 1, 0, 0, 1, 4, 1, 0, 0, 2, 2, 0x10 }, new int[]{ 2, 0, 0, 0, 1, 0, 2, 0 },
                                            NONE, NONE, NONE, 0x8888, new int[][]{ COLOURS }, 0x5602, new int[]{ 1, 2 }, new int[]{ 3 } ), 0 );
        Image image = Image.createImage( 20, 20 );
        Graphics g = image.getGraphics();

        // Frame 0 at 10, 0: module 0 covers 11 and 12 (red, green) and module 1 lands at 14, 1.
        sprite.drawModuleGroup( g, 0, 10, 0, 0, 0, 0 );
        // Mirrored, an entry at offset x with width w moves to -x - w. Module 0 covers 7 and 8
        // with its colours reversed, and module 1 lands at 10 - 4 - 1 = 5.
        sprite.drawModuleGroup( g, 0, 10, 5, 0x01, 0, 0 );
        // Frame 1's entry, flagged 0x10, draws frame 0 at 2, 2, so the red pixel lands at 13, 12
        // and the blue one at 16, 13.
        sprite.drawModuleGroup( g, 1, 10, 10, 0, 0, 0 );

        assertEquals( COLOURS[1], rgb( image, 11, 0 ) );
        assertEquals( COLOURS[2], rgb( image, 12, 0 ) );
        assertEquals( COLOURS[3], rgb( image, 14, 1 ) );
        assertEquals( COLOURS[2], rgb( image, 7, 5 ) );
        assertEquals( COLOURS[1], rgb( image, 8, 5 ) );
        assertEquals( COLOURS[3], rgb( image, 5, 6 ) );
        assertEquals( COLOURS[1], rgb( image, 13, 12 ) );
        assertEquals( COLOURS[3], rgb( image, 16, 13 ) );
    }

    @Test
    public void animationsTimeLoopStopAndDrawAtTheirOffsets()
    {
        // Animation 0: frame 0 for 2 ticks at x 3, then frame 0 for 1 tick. Animation 1: frame 200.
        Sprite sprite = new Sprite( sprite( 0x1000, new int[]{ 1, 1 }, new int[]{ 0, 0, 0, 0 }, new int[]{ 1, 0, 0, 0 }, NONE,
                                            new int[]{ 0, 2, 3, 0, 0, 0, 1, 0, 0, 0, 200, 1, 0, 0, 0 }, new int[]{ 2, 0, 0, 0, 1, 0, 2, 0 },
                                            0x8888, new int[][]{ COLOURS }, 0x5602, new int[]{ 1 } ), 0 );

        // Looping: the first call stays on frame 0 (2 ticks), the second moves to frame 1, and the
        // third wraps back to 0.
        sprite.setAnimation( 0, 0, true );
        assertEquals( 0, sprite.advanceAnimation( 0 ) );
        assertEquals( 1, sprite.advanceAnimation( 0 ) );
        assertEquals( 0, sprite.advanceAnimation( 0 ) );
        assertFalse( sprite.isAnimationFinished( 0 ) );

        // Without looping the animation holds frame 1 and reports finished only after frame 1's
        // tick has run out.
        sprite.setAnimation( 0, 0, false );
        sprite.advanceAnimation( 0 );
        assertEquals( 1, sprite.advanceAnimation( 0 ) );
        assertFalse( sprite.isAnimationFinished( 0 ) );
        assertEquals( 1, sprite.advanceAnimation( 0 ) );
        assertTrue( sprite.isAnimationFinished( 0 ) );
        assertEquals( 1, sprite.advanceAnimation( 0 ) );

        sprite.setAnimation( 1, 1, false );
        // 200 does not fit a signed byte, so this checks the frame id comes back unsigned.
        assertEquals( 200, sprite.getFrameId( 1 ) );

        sprite.setAnimation( 0, 0, false );
        Image image = Image.createImage( 20, 1 );
        sprite.drawAnimation( image.getGraphics(), 0, 10, 0, 0, 0, 0 );
        // Offset 3 puts the 1-pixel module at 13; mirrored it lands at 10 - 3 - 1 = 6, and 10
        // itself stays white.
        sprite.drawAnimation( image.getGraphics(), 0, 10, 0, 0x01, 0, 0 );
        assertEquals( COLOURS[1], rgb( image, 13, 0 ) );
        assertEquals( COLOURS[1], rgb( image, 6, 0 ) );
        assertEquals( WHITE, rgb( image, 10, 0 ) );
    }

    /**
     * A font: glyph 0 is the space (3 wide), glyphs 1 to 3 ('!', '"', '#') draw a 2 x 4 module and
     * advance 2; all are 4 high. Palette p colours the module with COLOURS[p + 1].
     */
    static Sprite font()
    {
        // Four frames, each holding the one module at 0, 0. The bounds give frame 0 a width of 3
        // and the others 2, all 4 high. Index 0 is transparent in every palette.
        return new Sprite( sprite( 0, new int[]{ 2, 4 }, new int[]{ 0, 0, 0, 0 }, new int[]{ 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 },
                                   new int[]{ 0, 0, 3, 4, 0, 0, 2, 4, 0, 0, 2, 4, 0, 0, 2, 4 }, NONE, NONE, 0x8888,
                                   new int[][]{ { 0, COLOURS[1] }, { 0, COLOURS[2] }, { 0, COLOURS[3] } }, 0x5602,
                                   new int[]{ 1, 1, 1, 1, 1, 1, 1, 1 } ), 0 );
    }

    @Test
    public void textIsMeasuredAnchoredAndRecoloured()
    {
        Sprite font = font();
        font.charSpacing = 1;
        font.lineSpacing = 1;

        font.measureText( "!! !|!^2!" );
        // Width: the first line's glyphs measure 2 + 2 + 3 + 2 = 9, plus charSpacing 1 for each of
        // its four characters, giving 13. Height: the '|' starts a second line, so 4 + 1 + 4 = 9.
        assertEquals( 13, Sprite.textWidth );
        assertEquals( 9, Sprite.textHeight );

        Image image = Image.createImage( 20, 12 );
        Graphics g = image.getGraphics();
        // The right-anchored width is 3 (glyph 2 plus spacing 1), so the glyph starts at 10 - 3 =
        // 7 and pixel 9 stays white.
        font.drawText( g, "!", 10, 0, Graphics.TOP | Graphics.RIGHT, 0, null );
        // "^2" switches to palette 2, so '!' draws in COLOURS[3]; getPalette afterwards shows the
        // palette was restored to 0.
        font.drawText( g, "^2!", 0, 4, Graphics.TOP | Graphics.LEFT, 0, null );
        // Centred, the glyph starts at 15 - 3 / 2 = 14, leaving 16 white.
        font.drawText( g, "!", 15, 4, Graphics.TOP | Graphics.HCENTER, 0, null );
        // With palette 1 and this array, the glyph is expected in COLOURS[1] at 3, 10 and not at x
        // 0.
        font.drawText( g, "!", 0, 8, Graphics.TOP | Graphics.LEFT, 1, new int[]{ 0, 2, 0, 3 } );

        assertEquals( COLOURS[1], rgb( image, 7, 0 ) );
        assertEquals( WHITE, rgb( image, 9, 0 ) );
        assertEquals( COLOURS[3], rgb( image, 0, 4 ) );
        assertEquals( 0, font.getPalette() );
        assertEquals( COLOURS[1], rgb( image, 14, 4 ) );
        assertEquals( WHITE, rgb( image, 16, 4 ) );
        assertEquals( WHITE, rgb( image, 0, 8 ) );
        assertEquals( COLOURS[1], rgb( image, 3, 10 ) );
    }

    @Test
    public void wrappedTextBreaksAtTheLastSpaceCountsPagesAndReveals()
    {
        // At width 9 the text wraps as "! !", "!!" and "!".
        String text = "! ! !! !";
        Sprite font = font();
        Image image = Image.createImage( 10, 14 );
        Graphics g = image.getGraphics();

        // With no spacing, "! !" measures 7; adding " !!" would reach 14, over 9, so the line
        // breaks at that space. The three 4-high lines start at y 0, 4 and 8.
        assertEquals( 3, font.drawWrappedText( g, text, 0, 0, 9, 10, 0, 0, 5 ) );
        assertEquals( COLOURS[1], rgb( image, 5, 0 ) );
        assertEquals( COLOURS[1], rgb( image, 2, 4 ) );
        assertEquals( COLOURS[1], rgb( image, 0, 8 ) );
        assertEquals( WHITE, rgb( image, 2, 8 ) );

        // With 2 in place of 10 and effect 3, the same text gives 2.
        assertEquals( 2, font.drawWrappedText( g, text, 0, 0, 9, 2, 0, 0, 3 ) );

        // Effect 1 centres the 12-pixel-high block on y.
        Image centred = Image.createImage( 2, 14 );
        // Twelve pixels centred on y 12 start at 12 - 6 = 6, so row 5 stays white.
        font.drawWrappedText( centred.getGraphics(), text, 0, 12, 9, 10, 0, 0, 1 );
        assertEquals( WHITE, rgb( centred, 0, 5 ) );
        assertEquals( COLOURS[1], rgb( centred, 0, 6 ) );

        Image revealed = Image.createImage( 10, 14 );
        g = revealed.getGraphics();
        // The reveal state is static, so it is reset here before effect 2 uses it.
        Sprite.scrollPos = 0;
        Sprite.scrollStep = 2;
        font.drawWrappedText( g, text, 0, 0, 9, 10, 0, 0, 2 );
        assertEquals( 1, Sprite.scrollPos );
        assertEquals( COLOURS[1], rgb( revealed, 0, 0 ) );
        assertEquals( WHITE, rgb( revealed, 5, 0 ) );
        font.drawWrappedText( g, text, 0, 0, 9, 10, 0, 0, 2 );
        assertEquals( 3, Sprite.scrollPos );
        assertEquals( COLOURS[1], rgb( revealed, 5, 0 ) );
        assertEquals( WHITE, rgb( revealed, 0, 4 ) );
        // -1 asks for the whole text: scrollPos ends at 8, the text's length, and scrollWrapped is
        // set.
        Sprite.scrollPos = -1;
        font.drawWrappedText( g, text, 0, 0, 9, 10, 0, 0, 2 );
        assertEquals( 8, Sprite.scrollPos );
        assertTrue( Sprite.scrollWrapped );
        assertEquals( COLOURS[1], rgb( revealed, 0, 8 ) );
    }
}
