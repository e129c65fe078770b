import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one sprite resource: modules (palette-indexed pixel rectangles), frames made of positioned
 * module or frame entries, timed animations over frames, and up to 16 palettes. Text is drawn with
 * frames used as glyphs.
 */
final class Sprite
{
	/// Module Headers
    byte[] widths;
	byte[] heights;

    /**
     * Shared by every sprite. decodeModule writes into it and returns it, so its contents are
     * valid only until the next decode. It caps a module at 8192 pixels, e.g. 128 x 64.
     */
    static int[]  decodeBuffer = new int[8192];

	// Frame Headers
	byte[]  frameModuleCounts;	// [Frame Id]
	short[] frameStarts;		// [Frame Id]

	// Per-frame bounds and extra data
	byte[]  frameBounds;
	byte[]  frameExtras;

	// Modular Frames
	byte[] frameEntries; // [Module Entry Id]

	// Animation Headers
	byte[]  animFrameCounts;	// [Animation Id]
	short[] animStarts;			// [Animation Id]

	// Animation Frames
	byte[] animFrameData;		// [Animation Frame Id]

	// Colour Palettes
	int[][] palettes;
    int     paletteCount;
    private int     paletteIndex;
    boolean hasTransparency;

	// Module Data Offsets
    short[] moduleDataOffsets;

	// Module Image Data
	byte[] pixelData;

	// Animations
    int[] animIndices = new int[40]; // Animation IDs
    int[] animFrames  = new int[40]; // Animation Frame Numbers
    int[] animTicks   = new int[40]; // Animation Ticks
    boolean  animLoops  [] = new boolean  [40]; // Animation can wrap loop flags

    // Sprite Format
    short   compressionType;
    int     indexMask;
    int     indexShift;

    int     moduleCount;

    // Cache of pre-generated images, indexed by palette and module IDs.
    Image[][]  cachedImages;

    // String drawing parameters
    public static  int textWidth;
    public static  int textHeight;
    public         int lineSpacing = 0;
    public         int charSpacing = 0;
         /**
          * Character range used by measureText and drawText, where -1 means the whole string. Both
          * are static, so all sprites share them; drawWrappedText sets them per line and resets
          * both to -1.
          */
         static int clipStart      = -1;
    static         int clipEnd     = -1;

    /**
     * Typewriter state for drawWrappedText effect 2. scrollPos is the text index revealed so far;
     * 0 restarts the reveal and -1 shows the whole page at once.
     */
    public static int scrollStep   = 0;
    public static int scrollPos    = 0;
    public static boolean scrollWrapped = false;

    Sprite()
    {
    }

    Sprite( byte sprite[], int offset )
    {
        load( sprite, offset );
    }

    /**
     * Sprite initializer
     * @param spriteRes sprite byte array
     * @param offset reading offset
     */
    final void load(byte[] spriteRes, int offset){
        // Parses the resource in a fixed section order, with multi-byte values little-endian. Any
        // exception is caught and dropped, leaving whatever fields were already filled.
        try{

            System.gc();

            // A version other than 0x03DF only prints a message; parsing continues.
            // Version, Flags and Module Count
            if( ( (spriteRes[offset++]  &0xFF) + ((spriteRes[offset++]   &0xFF) << 8) )!= 0x03DF ){
                System.out.println( "ERROR: Invalid BSprite version !" );
            }
            int flags = (spriteRes[offset++]  &0xFF) + ((spriteRes[offset++]  &0xFF) << 8) + ((spriteRes[offset++]  &0xFF) << 16) + ((spriteRes[offset++]  &0xFF) << 24);
            moduleCount = (spriteRes[offset++]  &0xFF) + ((spriteRes[offset++]  &0xFF) << 8);

            //Module Headers
            if(moduleCount > 0){
                this.widths = new byte[moduleCount];
                this.heights = new byte[moduleCount];

                for( int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++ ){
                    // A leading 0xFF marks a 7-byte record that is skipped. Such a module gets
                    // size 0, which drawModule and buildImageCache treat as nothing to draw. Other
                    // records are 2 bytes: width, then height.
                    if ( ( spriteRes[offset] & 0xFF ) == 0xFF ){
                        offset += 7;
                        this.widths[moduleIndex] = 0;
                        this.heights[moduleIndex] = 0;
                    } else {
                        this.widths[moduleIndex] = spriteRes[offset++];
                        this.heights[moduleIndex] = spriteRes[offset++];
                    }
                }
            }

            int frameEntryCount;
            if( ( frameEntryCount = (spriteRes[offset++]  &0xFF) + ((spriteRes[offset++]  &0xFF) << 8) )> 0){
                // Each entry is four bytes: module or frame id, signed x and y offsets, and flags
                // (0x10 = frame reference, low nibble = transform). For example, 10 entries copy
                // 40 bytes.
                this.frameEntries = new byte[frameEntryCount << 2];
                System.arraycopy( spriteRes, offset, this.frameEntries, 0, this.frameEntries.length );
                offset += this.frameEntries.length;
            }

            int frameCount;
            //Modular Frames
            if( (frameCount = (spriteRes[offset++]  &0xFF) + ((spriteRes[offset++]  &0xFF) << 8) ) > 0){
                this.frameModuleCounts = new byte[frameCount];
                this.frameStarts = new short[frameCount];
                // A frame header is 4 bytes: entry count, one unused byte, then the 16-bit index
                // of its first entry in frameEntries.
                for( int idx = 0 ; idx < frameCount; idx++ ){
                    this.frameModuleCounts[idx] = spriteRes[offset++];
                    offset++;
                    this.frameStarts[idx] = (short) ( ( spriteRes[offset++]  &0xFF) + ( ( spriteRes[offset++]  &0xFF ) << 8 ));
                }

                // Bounds are present unless flag 0x1000 is set. The glyph metric getters read
                // them, so fonts need this flag clear.
                if( ( flags & 0x1000 ) != 0x1000 ){
                    int extraCount = frameCount << 2;
                    this.frameBounds = new byte[extraCount];

                    for( int byteIndex = 0 ; byteIndex < extraCount; byteIndex++ ){
                        this.frameBounds[byteIndex] = spriteRes[offset++];
                    }
                }

                // Extras follow the bounds, also 4 bytes per frame, only when flag 0x2000 is set.
                if( ( flags & 0x2000 ) == 0x2000 ){
                    int extraCount = frameCount << 2;
                    this.frameExtras = new byte[extraCount];

                    for( int byteIndex = 0 ; byteIndex < extraCount; byteIndex++ ){
                        this.frameExtras[byteIndex] = spriteRes[offset++];
                    }
                }
            }

            //Animations Data
            int animFrameCount;
            if( (animFrameCount = (spriteRes[offset++]  &0xFF) + ((spriteRes[offset++]  &0xFF) << 8) ) > 0){
                // Each animation frame is five bytes: frame id, duration in ticks, signed x and y
                // offsets, and flags whose low nibble is a transform.
                this.animFrameData = new byte[animFrameCount * 5];
                System.arraycopy( spriteRes, offset, this.animFrameData, 0, this.animFrameData.length );
                offset += this.animFrameData.length;
            }

            int animCount;
            if( (animCount = (spriteRes[offset++]  &0xFF) + ((spriteRes[offset++]  &0xFF) << 8) )> 0){
                this.animFrameCounts = new byte[animCount];
                this.animStarts = new short[animCount];
                // Same 4-byte layout as the frame headers, indexing into animFrameData.
                for( int animIndex = 0; animIndex < animCount; animIndex++ ){
                    this.animFrameCounts[animIndex] = spriteRes[offset++];
                    offset++;
                    this.animStarts[animIndex] = (short) ( ( spriteRes[offset++]  &0xFF) + ( ( spriteRes[offset++]  &0xFF ) << 8 ));
                }
            }

            // Without modules there are no palettes or pixels to read. Frames and animations stay
            // loaded, but decodeModule returns null.
            if( moduleCount <= 0 ){
                System.out.println( "WARNING: sprite with num modules = " +  moduleCount);
                System.gc();
                return;
            }

            // Palettes
            short paletteFormat = (short) ( ( spriteRes[offset++]  &0xFF) + ( ( spriteRes[offset++]  &0xFF ) << 8 ));
            // The entry count is one byte, so 0 stands for 256.
            this.paletteCount = spriteRes[offset++]  &0xFF;
            int palEntries = spriteRes[offset++]  &0xFF;
            if( palEntries == 0 ){
                palEntries = 256;
            }
            // Always 16 slots. Slots at or past paletteCount stay null, and decodeModule returns
            // null while one of them is selected.
            this.palettes = new int[16][];

            for( int pal = 0; pal < this.paletteCount; pal++ ){
                this.palettes[pal] = new int[palEntries];

                if( paletteFormat == (short)0x8888 ){ // ARGB32
                    for( int entry = 0; entry < palEntries; entry++ ){
                        int argb = ( spriteRes[offset++] & 0xFF ) + ( ( spriteRes[offset++]   & 0xFF ) << 8 ) + ( ( spriteRes[offset++]   & 0xFF ) << 16 ) + ( ( spriteRes[offset++]   & 0xFF ) << 24 );

                        // Any entry that is not fully opaque sets hasTransparency, which
                        // drawModule uses for uncached images.
                        if( ( argb & 0xFF000000 ) != 0xFF000000 ){
                            this.hasTransparency = true;
                        }

                        this.palettes[pal][entry] = argb;
                    }
                } else if( paletteFormat == 0x4444 ){ // ARGB16
                    for( int entry = 0; entry < palEntries; entry++ ){
                        int argb = ( spriteRes[offset++] & 0xFF ) + ( ( spriteRes[offset++]   & 0xFF ) << 8 );
                        if( ( argb & 0xF000 ) != 0xF000 ){
                            this.hasTransparency = true;
                        }

                        // Each 4-bit channel fills both nibbles of its byte, e.g. 0xF80C becomes
                        // 0xFF8800CC.
                        this.palettes[pal][entry] = ( ( argb & 0xF000 ) << 16 ) | ( ( argb & 0xF000 ) << 12 ) |
                                ( ( argb & 0x0F00 ) << 12 ) | ( ( argb & 0x0F00 ) << 8 ) |
                                ( ( argb & 0x00F0 ) << 8  ) | ( ( argb & 0x00F0 ) << 4 ) |
                                ( ( argb & 0x000F ) << 4  ) |   ( argb & 0x000F );
                    }
                } else if( paletteFormat == 0x5515 ){ // RGB5551
                    for( int entry = 0; entry < palEntries; entry++ ){
                        int rgb16 = ( spriteRes[offset++] & 0xFF ) + ( ( spriteRes[offset++]   & 0xFF ) << 8 );
                        int a = 0xFF000000;

                        // Bit 15 is the only alpha, and when it is clear the entry is fully
                        // transparent. Channels land in the top bits of each byte, e.g. 0xFFFF
                        // becomes 0xFFF8F8F8.
                        if( ( rgb16 & 0x8000 ) != 0x8000 ){
                            a = 0x00000000;
                            this.hasTransparency = true;
                        }

                        this.palettes[pal][entry] = ( a ) | ( ( rgb16 & 0x7C00 ) << 9 ) | ( ( rgb16 & 0x03E0) << 6 ) | ( ( rgb16 & 0x001F ) << 3 );
                    }
                } else if( paletteFormat == 0x6505 ){ // RGB565
                    for( int entry = 0; entry < palEntries; entry++ ){
                        int rgb16 = ( spriteRes[offset++] & 0xFF ) + ( ( spriteRes[offset++]   & 0xFF ) << 8 );
                        int a = 0xFF000000;

                        // Only this exact colour is transparent; every other entry is opaque.
                        if( rgb16 == 0xF81F ){ // Pink Pixel
                            a = 0x00000000;
                            this.hasTransparency = true;
                        }

                        this.palettes[pal][entry] = ( a ) | ( ( rgb16 & 0xF800 ) << 8 ) | ( ( rgb16 & 0x07E0) << 5 ) | ( ( rgb16 & 0x001F ) << 3 );
                    }
                }
            }

            // Compression Method
            this.compressionType = (short) ( ( spriteRes[offset++]   & 0xFF ) + ( ( spriteRes[offset++]   & 0xFF ) << 8 ) );
            // indexShift becomes the bit count needed for palEntries - 1, and indexMask selects
            // those bits; the byte's remaining high bits hold the repeat count. For example, 16
            // entries give mask 0x0F and shift 4, while 256 entries leave no count bits.
            if( this.compressionType == 0x64F0 ){
                int remainingBits = palEntries-1;
                this.indexMask  = 1;
                this.indexShift = 0;

                while( remainingBits != 0 ){
                    remainingBits >>= 1;
                    this.indexMask <<= 1;
                    this.indexShift++;
                }

                this.indexMask--;
            }

            int imageLength = 0;
            //Image Data
            if( moduleCount > 0 ){
                this.moduleDataOffsets = new short[moduleCount];

                // The first pass reads only the size prefixes, totalling the pixel bytes and
                // recording each module's start, so pixelData is allocated once at its exact size;
                // the second pass copies. Starts are kept as shorts and read back with & 0xFFFF,
                // so the total must stay under 65536.
                int pos = offset;
                for( int idx = 0; idx < moduleCount; idx++ ){
                    int dataSize = (spriteRes[pos++]  &0xFF) + ((spriteRes[pos++]  &0xFF) << 8);

                    this.moduleDataOffsets[idx] = (short) imageLength;
                    pos += dataSize;

                    imageLength += dataSize;
                }

                this.pixelData = new byte[imageLength];

                for( int idx = 0; idx < moduleCount; idx++ ){
                    int dataSize = (spriteRes[offset++]  &0xFF) + ((spriteRes[offset++]  &0xFF) << 8);

                    System.arraycopy( spriteRes, offset, this.pixelData, this.moduleDataOffsets[idx] &0xFFFF, dataSize );

                    offset += dataSize;
                }
            }
            System.gc();
        } catch ( Exception ex ){

        }
    }

    /**
     * Pre-renders modules firstModuleID..lastModuleID (inclusive, -1 for the last) with palette
     * palID, which must be below paletteCount. With srcPaletteID >= 0 it instead shares that
     * palette's images, which must already exist for the range. Cached images are untransformed;
     * drawModule applies flips when drawing.
     */
    final void buildImageCache( int palID, int firstModuleID, int lastModuleID, int srcPaletteID ){
        if( moduleCount == 0 ){
            return;
        }

        if( lastModuleID == -1 ){
            lastModuleID = moduleCount - 1;
        }

        if( cachedImages == null ){
            cachedImages = new Image[ paletteCount ][ ];
        }

        if( cachedImages[ palID ] == null ){
            cachedImages[ palID ] = new Image[ moduleCount ];
        }

        if( srcPaletteID >= 0 ){
            for( int id = firstModuleID; id <= lastModuleID; id++ ){
                cachedImages[ palID ][ id ] = cachedImages[ srcPaletteID ][ id ];
            }
        } else {
            // decodeModule reads the palette from paletteIndex, so it is switched to palID for the
            // decode and restored afterwards.
            int savedPalID = paletteIndex;
            paletteIndex = palID;

            int width;
            int height;
            int[] module;

            System.gc();

            for( int id = firstModuleID; id <= lastModuleID; id++ ){
                width = widths[id] &0xFF;
                height = heights[id] &0xFF;

                if( width > 0 && height > 0 && (module=decodeModule( id, 0x00 )) != null ) {
                    // Alpha is checked per module, so fully opaque modules get opaque images even
                    // when the palette has transparent entries.
                    boolean hasAlpha = false;

                    int moduleSize = width *height;
                    for( int idx = 0; idx < moduleSize; idx++ ){
                        if( ( module[idx] & 0xFF000000 ) != 0xFF000000 ){
                            hasAlpha = true;
                            break;
                        }
                    }
                    cachedImages[ palID ][ id ] = Image.createRGBImage( module, width, height, hasAlpha );
                }
            }

            System.gc();

            paletteIndex = savedPalID;
        }

        System.gc();
    }

    /**
     * Glyph metrics use 4 bounds bytes per id: byte 0 is a signed left offset, and bytes 2 and 3
     * are the unsigned advance and height.
     */
    final int getGlyphLeft( int frameID ){
        return frameBounds[(frameID << 2) +0] ;
    }

    final int getGlyphAdvance( int frameID ){
        return frameBounds[(frameID << 2) +2] &0xFF;
    }

    final int getGlyphHeight( int frameID ){
        return frameBounds[(frameID << 2) +3] &0xFF;
    }

    /**
     * Extra values are signed bytes, 4 per frame.
     */
    final int getExtraX( int frameID ){
        return frameExtras[(frameID << 2) +0] ;
    }

    final int getExtraY( int frameID ){
        return frameExtras[(frameID << 2) +1] ;
    }

    final int getExtraWidth( int frameID ){
        return frameExtras[(frameID << 2) +2] ;
    }

    final int getExtraHeight( int frameID ){
        return frameExtras[(frameID << 2) +3] ;
    }

    /**
     * Sets an animation.
     *
     * @param animID Animation slot: [0, 39]
     * @param animTableIndex Index of the animation in the sprite's animation table.
     * @param loop Defines whether or not to loop the animation.
     */
    final void setAnimation( int animID, int animTableIndex, boolean loop ) {
        // Restarts the slot at frame 0 with no elapsed ticks.
        animIndices[animID] = animTableIndex;
        animFrames [animID] = 0;
        animTicks  [animID] = 0;
        animLoops  [animID] = loop;
    }

	final int getAnimationIndex( int animID ) {
		return animIndices[ animID ];
	}

	final int getFrameId( int animID ) {
		return animFrameData[( animStarts[ animIndices[ animID ] ] + animFrames[ animID ] ) * 5 ] &0xFF;
	}

	// Multi-frame animation renderer:
	final int drawAnimation( Graphics g, int animID, int destx, int desty, int transform, int refPtX, int refPtY ) {
		// The record index is (animation's first frame + current frame) * 5, e.g. start 12 and
		// frame 2 give byte 70.
		final int i = ( animStarts[ animIndices[ animID ] ] + animFrames[ animID ] ) * 5;

		final int group = animFrameData[ i ] &0xFF;

		// Calculate reference point:
		final int refX, refY;

        // Bit 0x01 mirrors horizontally, so the record's x offset is added instead of subtracted;
        // bit 0x02 does the same for y.
        if( ( transform &0x01 ) != 0  )
			refX = refPtX + animFrameData[ i +2 ];
		else
			refX = refPtX - animFrameData[ i +2 ];

		if( ( transform &0x02 ) != 0 )
			refY = refPtY + animFrameData[ i +3 ];
		else
			refY = refPtY - animFrameData[ i +3 ];

		// The animation transform is XORed with the record's own, so two flips on one axis cancel.
		drawModuleGroup( g, group, destx - refX, desty - refY, transform ^ ( animFrameData[ i +4 ] & 0x0F ), refX, refY );

		// Drawing never advances the animation; call advanceAnimation once per tick.
		return animFrames[ animID ];
	}

    final int advanceAnimation( int animID ){

        final int record = ( animStarts[ animIndices[ animID ] ] + animFrames[ animID ] ) * 5;

        // A frame stays for as many calls as its duration, e.g. duration 3 advances on the third
        // call, and duration 0 acts as 1. A non-looping animation steps back onto its last frame
        // and keeps counting ticks there.
        if( ++animTicks[ animID ] >= (animFrameData[ record +1 ] &0xFF) ){
            if( ++animFrames[ animID ] >= (animFrameCounts[ animIndices[ animID ] ] &0xFF) ){
                if( animLoops[ animID ] ){
                    animTicks [ animID ] = 0;
                    animFrames[ animID ] = 0;
                } else {
                    animFrames[ animID ]--;
                }
            } else {
                animTicks[ animID ] = 0;
            }
        }

        return animFrames[ animID ];
    }

    final boolean isAnimationFinished( int animID ){
        final int record = ( animStarts[ animIndices[ animID ] ] + animFrames[ animID ] ) * 5;

        // Only a non-looping animation can finish: it must be on its last frame with that frame's
        // duration elapsed.
        if( !animLoops[ animID ] && animFrames[ animID ] +1 == ( animFrameCounts[ animIndices[ animID ] ] & 0xFF ) && animTicks[ animID ] >= (animFrameData[ record +1 ] &0xFF) ){
           return true;
        }

        return false;
    }

	// Draw the modules in the frame referenced by the frame id specified:
	final void drawModuleGroup( Graphics g, int frameID, int x, int y, int transform, int refPtX, int refPtY ) {
		// Draws every entry of the frame in order, so later entries paint over earlier ones.
		final int numModules = frameModuleCounts[ frameID ] &0xFF;
		for( int j = 0 ; j < numModules ; j++ )
			drawFrame( g, frameID, j, x, y, transform, refPtX, refPtY );
	}

	final void drawFrame( Graphics g, int frameID, int frameModuleId, int x, int y, int transform, int refPtX, int refPtY ) {
		// Locate the frame's module entry:
		final int moduleEntry = ( frameStarts[ frameID ] + frameModuleId ) << 2;

		// Entries are 4 bytes, found at (frame's first entry + entry number) * 4.
		final int transformFlags	= frameEntries[ moduleEntry +3 ] &0xFF;
		final int frameToDrawID		= frameEntries[ moduleEntry +0 ] &0xFF;

		// Calculate reference point:
		final int refX, refY;

		// Flips negate the entry's offsets, so the layout mirrors around the frame origin.
		if( ( transform &0x01 ) != 0 )
			refX = x - frameEntries[ moduleEntry +1 ];
		else
			refX = x + frameEntries[ moduleEntry +1 ];

		if( ( transform &0x02 ) != 0 )
			refY = y - frameEntries[ moduleEntry +2 ];
		else
			refY = y + frameEntries[ moduleEntry +2 ];

		// Draw current submodular frame:
		// Bit 0x10 makes the entry draw another frame with the combined transform. This recurses,
		// so frame references must not form a cycle.
		if( ( transformFlags & 0x10 ) != 0 ) // Test for group frame
		{
			drawModuleGroup( g, frameToDrawID, refX, refY, transform ^ ( transformFlags & 0x0F ), refPtX, refPtY );
			return;
		}
		else
		{
 			// When flipped, the module must end at the reference point, so its top-left moves back
 			// by its width or height.
 			final int destx = ( transform & 0x01 ) != 0  ? ( refX - ( widths[ frameToDrawID ] &0xFF ) ) : refX;
			final int desty = ( transform & 0x02 ) != 0  ? ( refY - ( heights[ frameToDrawID ] &0xFF ) ) : refY;

			drawModule( g, frameToDrawID, destx, desty,	transform ^ ( transformFlags & 0x0F ));
		}
	}

    /**
     *
     * @param g graphics
     * @param moduleID module index
     * @param x x coordinates for displaying a generated image
     * @param y y coordinates for displaying a generated image
     * @param transformFlags rendering flags
     */
    final void drawModule(Graphics g, int moduleID, int x, int y, int transformFlags) {
        // Draws through the current palette's image cache, or decodes a fresh image on every call
        // when the module is not cached. Modules of width or height 0 draw nothing.
        int width = widths[moduleID]  &0xFF;
        int height = heights[moduleID]  &0xFF;
        int[] imageData;
        Image image = null;

        if ( width > 0 && height > 0 ){
            if( cachedImages != null && cachedImages[ paletteIndex ] != null ) {
                image = cachedImages[ paletteIndex ][ moduleID ];
            }
    
            if( image == null ) {
                if( ( imageData=decodeModule(moduleID, transformFlags) ) == null ) {
                    System.out.println( "DecodeImage() FAILED !" );
                    return;
                }
                // Uncached images use the sprite-wide transparency flag rather than checking their
                // own pixels.
                image = Image.createRGBImage( imageData, width, height, hasTransparency );
            }
    
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
    
            // Bit 0x01 flips x, 0x02 flips y and 0x04 adds rotation, mapped to the MIDP game
            // Sprite transforms: both flips give TRANS_ROT180, x alone TRANS_MIRROR, y alone
            // TRANS_MIRROR_ROT180. Anchor 0 places the region's top-left at x, y.
            if( ( transformFlags & 0x01 ) != 0 ){
                if( ( transformFlags & 0x02 ) != 0 ){
                    if( ( transformFlags & 0x04) != 0 ){
                        g.drawRegion( image, 0, 0, imageWidth, imageHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT270, x, y, 0 );
                    } else {
                        g.drawRegion( image, 0, 0, imageWidth, imageHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, 0 );
                    }
                } else {
                    if( ( transformFlags & 0x04) != 0 ){
                        g.drawRegion( image, 0, 0, imageWidth, imageHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90, x, y, 0 );
                    } else {
                        g.drawRegion( image, 0, 0, imageWidth, imageHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0 );
                    }
                }
            } else { // No flip on x
                if( ( transformFlags & 0x02 ) != 0 ){
                    if( ( transformFlags & 0x04) != 0 ){
                        g.drawRegion( image, 0, 0, imageWidth, imageHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270, x, y, 0 );
                    } else {
                        g.drawRegion( image, 0, 0, imageWidth, imageHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x, y, 0 );
                    }
                } else {
                    if( ( transformFlags & 0x04) != 0 ){
                        g.drawRegion( image, 0, 0, imageWidth, imageHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, x, y, 0 );
                    } else {
                        g.drawRegion( image, 0, 0, imageWidth, imageHeight, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 0 );
                    }
                }
            }
        }
    }

    /**
     * Decodes a module's pixels into the shared decode buffer using the current palette.
     * @param moduleID module index
     * @param transformFlags rendering flags
     * @return the decode buffer, or null if the module can't be decoded
     */
    final int[] decodeModule( int moduleID, int transformFlags) {
        // Fills the shared decodeBuffer with ARGB pixels row by row, using the current palette.
        if( pixelData == null || moduleDataOffsets == null )
            return null;

        int sizeX = widths[moduleID]  &0xFF;
        int sizeY = heights[moduleID]  &0xFF;

        // Modules over 8192 pixels cannot be decoded, so they draw nothing.
        if (sizeX *sizeY > decodeBuffer.length) {
            System.out.println( "ERROR: sizeX x sizeY > temp.length (" +sizeX + " x " + sizeY + " = " + (sizeX * sizeY) +" > " + decodeBuffer.length+ ") !!!" );
            return null;
        }

        int[] temp = decodeBuffer;
        int[] colors;

        if( ( colors = palettes[paletteIndex] ) == null )
            return null;

        int index        = moduleDataOffsets[moduleID]&0xFFFF;
        int pos          = 0;
        int remainingPix = sizeX *sizeY;
        byte[] data = pixelData;

        if(this.compressionType == 0x64F0) { // Colour index and repeat count packed in one byte
            while( remainingPix > 0 )
            {
                int c;
                // The low indexShift bits pick the colour and the rest give extra repeats, so each
                // byte draws count + 1 pixels. With shift 4, 0x35 draws colour 5 four times.
                int count = ( c = data[ index++ ] &0xFF ) >> indexShift;
                c = colors[ c & indexMask ];

                do
                {
                    temp[ pos++ ] = c;
                    remainingPix--;
                } while( (--count) >= 0 );
            }
        }
        else if( this.compressionType == 0x27F1 ) // High bit marks a run of one colour
        {
            while( remainingPix > 0 ){
                int c;
                int count;
                // A byte above 0x7F is a run of c - 0x80 pixels in the next byte's colour, e.g.
                // 0x83 0x05 draws colour 5 three times. Otherwise the byte is itself an index, so
                // literals reach only 0..127.
                if( ( c = data[ index++ ] &0xFF) > 0x7F ){
                    count = c - 0x80;
                    c = colors[ data[ index++ ] &0xFF ];
                    while( --count >= 0 ){
                        temp[ pos++ ] = c;
                        remainingPix--;
                    }
                } else {
                    temp[ pos++ ] = colors[c];
                    remainingPix--;
                }
            }
        }
        else if( this.compressionType == 0x56F2 ) // High bit marks a run of literal indices, else a run of one colour
        {
            while( remainingPix > 0 ){
                int c;
                int count;
                // Above 0x7F, c - 0x80 literal indices follow. Otherwise c is a run length for the
                // next index; a count of 0 still consumes that index and draws nothing.
                if( ( c = data[ index++ ] &0xFF) > 0x7F ){
                    count = c - 0x80;
                    while( --count >= 0 ){
                        temp[ pos++ ] = colors[ data[ index++ ] &0xFF ];
                        remainingPix--;
                    }
                } else {
                    count = c;
                    c = colors[ data[ index++ ] &0xFF ];
                    while( --count >= 0 ){
                        temp[ pos++ ] = c;
                        remainingPix--;
                    }
                }
            }
        }
        else if( this.compressionType == 0x1600 ) // 16 colours, two pixels per byte
        {
            // The high nibble is the earlier pixel. Pixels pack across rows without padding, and
            // an odd total still writes a full pair into the buffer.
            while( remainingPix > 0 )
            {
                temp[ pos++ ] = colors[ data[ index ] >> 4 & 0x0F ];
                remainingPix--;
                temp[ pos++ ] = colors[ data[ index ] & 0x0F ];
                remainingPix--;
                index++;
            }
        }
        else if( this.compressionType == 0x0400 ) // 4 colours, four pixels per byte
        {
            // Most significant bits come first; a total that is not a multiple of 4 still writes
            // all four entries of the last byte.
            while( remainingPix > 0 )
            {
                temp[ pos++ ] = colors[ data[ index ] >> 6 & 0x03 ];
                temp[ pos++ ] = colors[ data[ index ] >> 4 & 0x03 ];
                temp[ pos++ ] = colors[ data[ index ] >> 2 & 0x03 ];
                temp[ pos++ ] = colors[ data[ index ] & 0x03 ];
                index++;
                remainingPix -= 4;
            }
        }
        else if( this.compressionType == 0x0200 ) // 2 colours, eight pixels per byte
        {
            while( remainingPix > 0 )
            {
                temp[ pos++ ] = colors[ data[ index ] >> 7 & 0x01 ];
                temp[ pos++ ] = colors[ data[ index ] >> 6 & 0x01 ];
                temp[ pos++ ] = colors[ data[ index ] >> 5 & 0x01 ];
                temp[ pos++ ] = colors[ data[ index ] >> 4 & 0x01 ];
                temp[ pos++ ] = colors[ data[ index ] >> 3 & 0x01 ];
                temp[ pos++ ] = colors[ data[ index ] >> 2 & 0x01 ];
                temp[ pos++ ] = colors[ data[ index ] >> 1 & 0x01 ];
                temp[ pos++ ] = colors[ data[ index ] & 0x01 ];
                index++;
                remainingPix -= 8;
            }
        }
        else if( this.compressionType == 0x5602 ) // 256 index
        {
            while( remainingPix > 0 )
            {
                temp[ pos++ ] = colors[ data[ index++ ] & 255 ];
                remainingPix--;
            }
        }
        // An unrecognised compression type leaves the buffer as the previous decode left it.
        return temp;
    }

	final void setPalette( int paletteID ) {
		paletteIndex = paletteID;
	}

	final int getPalette(  ) {
		return paletteIndex;
	}

    /**
     * Calculate string dimensions
     * @param text text to display
     */
    final void measureText(String text){
        // Sets the static textWidth to the widest line and textHeight to one glyph height plus
        // lineSpacing and a glyph height per '|', measured over the clipStart..clipEnd range.
        int x       = 0;
        int i       = ( clipStart >= 0 ? clipStart                      : 0 );
        int length  = ( clipEnd   >= 0 ? clipEnd                        : text.length() );

        textWidth  = 0;
        textHeight = getGlyphHeight( 0 );

        for( ; i < length ; i++ )
        {
            int c;
            if( ( c = ( text.charAt( i ) & 0xFF ) ) == ' ' ){
                // Glyph 0 supplies both the space width and the line height.
                x += charSpacing + getGlyphAdvance( 0 );
            }else if( c == '|' ){
                if( x > textWidth ){
                    textWidth = x;
                }                
                x = 0;
                textHeight += lineSpacing + getGlyphHeight( 0 );
            }else if( c == '^' ){
                // '^' and the character after it take no width.
                i++;
            }else{
                // Glyph ids come from the low byte. '!' to '`' become code - 32, and 'a' to 0xBE
                // share them via code - 64, so 'a' and 'A' both give 33. From 0xBF up, codes map
                // to 0x40 + (code - 0xBF), with 0xE0 and above first lowered by 0x20, so 'é' and
                // 'É' both give 74. '{' becomes 95, 0xBA becomes 96 and 0xA1 becomes 63; lower
                // codes are unchanged.
                if( c == '{' ){
                    c = '_';
                }else if( c >= 0xBF ){
                    if( c >= 0xE0 ){
                        c -= 0x20;
                    }

                    c = 0x40 + ( c - 0xBF );
                }else if( c == 0xBA ){
                    c = 0x60;
                }else if( c == 0xA1 ){
                    c = '?';
                }else if( c >= 'a' ){
                    c = ( '!' + ( c - 'a' ) );
                }else if( c > ' ' ){
                    c -= ' ';
                }

                // The width adds charSpacing, the glyph's advance and its signed left offset.
                x += charSpacing + getGlyphAdvance( c ) + getGlyphLeft( c );
            }
        }

        if( x > textWidth ){
            textWidth = x;
        }
    }

    /**
     * Display a string on screen
     * @param g graphics object
     * @param text text to render
     * @param x horizontal coordinate
     * @param y vertical coordinate
     * @param anchor anchor for the text drawing
     * @param styles text style
     * @param charOffset character offset 
     */
    final void drawText( Graphics g, String text, int x, int y, int anchor, int styles, int[] charOffset ){

        // Offset by the y of the first frame entry
        y -= frameEntries[2];

        int fx, fy;
        char ch;

        // Only anchors that depend on size measure the text, e.g. HCENTER with a width of 50 moves
        // x left by 25.
        if( ( anchor & ( Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER ) ) != 0 ) {
            measureText( text );

            if( ( anchor & Graphics.RIGHT ) != 0 ){
                x -= textWidth;
            } else if ( ( anchor & Graphics.HCENTER ) != 0 ){
                x -= ( textWidth >> 1 );
            }

            if( ( anchor & Graphics.BOTTOM ) != 0 ){
                y -= textHeight;
            } else if( ( anchor & Graphics.VCENTER ) != 0){
                y -= ( textHeight >> 1 );
            }
        }

        fx = x;
        fy = y;

        // '^' followed by a digit switches the palette for the rest of the call, e.g. "^2" selects
        // palette 2, and the original palette is restored at the end. A '^' must be followed by
        // that digit.
        int savedPalID = paletteIndex;
        int i = ( clipStart >= 0 ? clipStart : 0 );
        int length = ( clipEnd >= 0 ? clipEnd : text.length() );

        //Scan each character of the string and find the right glyph for each char
        for( ; i < length ; i++ ){
            // The character mapping matches measureText, so measured and drawn widths agree.
            if( ( ch = (char)( text.charAt( i ) & 0xFF ) ) == ' ' ){ //Space char
                fx += charSpacing + getGlyphAdvance( 0 );
            } else if( ch == '|' ){  // New line char
                fx = x;
                fy += lineSpacing + getGlyphHeight( 0 );
            } else if( ch == '^') { //Escape char
                i++;
                paletteIndex = text.charAt( i ) - '0';
            } else {
                if( ch == '{' )
                    ch = '_';
                else if( ch >= 0xBF ) {
                    if( ch >= 0xE0 )
                        ch -= 0x20;
                    ch -= 0xBF;
                    ch += 0x40;
                } else if( ch == 0xBA )
                    ch = 0x60;
                else if( ch == 0xA1 )
                    ch = '?';
                else if( ch >= 'a' ) {
                    ch -= 'a';
                    ch += '!';
                } else if( ch > ' ' )
                    ch -= ' ';

                // Style 1 shifts glyph i by charOffset[2i+3] in x and charOffset[2i+1] in y, so
                // the array needs 2 * length + 2 entries.
                if( styles == 1 )
                    drawModuleGroup( g, ch, fx +charOffset[(i << 1) +3], fy +charOffset[(i << 1) +1], 0x00, 0, 0 );
                else
                    drawModuleGroup( g, ch, fx, fy, 0, 0, 0 );

                 // Calculate glyph coordinates & advance drawing position:
                fx += charSpacing + getGlyphAdvance( ch ) + getGlyphLeft( ch );
            }
        }

        paletteIndex = savedPalID;
    }

    /**
     * Display a multiline string on screen
     * @param g graphics object
     * @param text text to be rendered
     * @param x horizontal coordinate
     * @param y vertical coordinate
     * @param maxTextWidth maximum allowed text width
     * @param linesPerPage maximum number of lines per page
     * @param startLine line where to be starting text display
     * @param textAlignment text alignment
     * @param textEffect text effect
     * @return the number of lines, the number of pages or the remaining height, depending on the text effect
     */
    final int drawWrappedText( Graphics g, String text, int x, int y, int maxTextWidth, int linesPerPage, int startLine, int textAlignment, int textEffect ) {
        // Effect 3 returns the page count, ceil(lines / linesPerPage), e.g. 7 lines at 3 per page
        // give 3. Effect 1 returns a value derived from the box height, and other effects return
        // the line count.
        int nbLine;
        int textLength = text.length();
        // newLineTable[n] is the index of the character ending line n, with textLength as the last
        // entry. It holds 100 entries, so the text must wrap into at most 100 lines.
        int[] newLineTable = new int[100];
        int    c;
        int contentWidth = nbLine = 0;

        int spaceWidth = 0;

        for( int i = 0; i < textLength; i++ ) {
            if( ( c = ( text.charAt( i ) & 0xFF ) ) == ' ' ) {
                // spaceWidth keeps the width before the latest space, and each later space
                // overwrites the table slot, so the slot ends on the line's last space.
                spaceWidth = contentWidth;
                newLineTable[nbLine]= i;
                contentWidth += charSpacing + getGlyphAdvance( 0 );
            } else if( c == '|' ) {
                // A '|' always ends the line and resets both widths.
                spaceWidth = contentWidth = 0;
                newLineTable[ nbLine++ ] = i;
            } else if( c == '^' ) {
                i++;
            }
            else
            {
                if( c == '{' )
                    c = '_';
                else if( c >= 0xBF ) {
                    if( c >= 0xE0 )
                        c -= 0x20;
                    c -= 0xBF;
                    c += 0x40;
                } else if( c == 0xBA )
                    c = 0x60;
                else if( c == 0xA1 )
                    c = '?';
                else if( c >= 'a' ) {
                    c -= 'a';
                    c += '!';
                } else if( c > ' ' )
                    c -= ' ';

				//Calculate the pen.x after drawing. It's positioned after a trail of getLeft(c) to the left of the glyph:
                contentWidth += charSpacing + getGlyphAdvance( c ) + getGlyphLeft( c );

				//If the line gets wider than allowed, wrap it at the last space
                if( contentWidth > maxTextWidth ){
                    // On overflow the line breaks at its last space, and the new line starts with
                    // the width after it. For example, 40 before the space, charSpacing 1 and a
                    // total of 62 carry 21. With no space on the line, only charSpacing is
                    // removed.
                    contentWidth -= spaceWidth + charSpacing;

                    spaceWidth = 0;
                    nbLine++;
                }
            }
        }

        // Add the text length to the nbLine table:
        newLineTable[ nbLine++ ] = textLength;

        // Calculate rectangle dimensions:
        c = 0;
        int boxHeight = 0;
        // Effects 1 and 5 draw every line. Of the other values only 2 draws anything, so 3 only
        // computes the page count.
        int lineHeight = lineSpacing + getGlyphHeight(0);

		// Align text box:
        if( textEffect == 1 ){
            // Centres the block vertically: 3 lines with glyph height 10 and spacing 2 give 3 * 12
            // - 2 = 34, moving y up 17.
            boxHeight = lineHeight * nbLine - lineSpacing;
            y -= ( boxHeight >> 1 );

        } else if( textEffect == 2 ){
            if( scrollPos == 0 ){	 //Detect scroll start
                // A new reveal starts just past the break before startLine. A value of -1, or
                // passing the page end, clamps scrollPos to the break ending the page's last line
                // and sets scrollWrapped.
                scrollPos = ( startLine > 0 ? newLineTable[ startLine -1 ] +1 : 1 );
                scrollWrapped = false;
            }else if( scrollPos == -1 ){
                scrollPos = newLineTable[( nbLine < startLine + linesPerPage ? nbLine -1 : startLine + linesPerPage -1 ) ];
                scrollWrapped = true;
            }else if( scrollPos + scrollStep > newLineTable[ ( nbLine < startLine + linesPerPage ? nbLine -1 : startLine + linesPerPage -1 )]){
                scrollPos = newLineTable[ ( nbLine < startLine + linesPerPage ? nbLine -1 : startLine + linesPerPage -1 )];
                scrollWrapped = true;
            }else{
                // Each call reveals scrollStep more characters.
                scrollPos += scrollStep;
            }
        }

		// Render visible line rows - note: we use a technique where the module rendering is hidden behind clipping. It's used to allow
		// regular text rendering without precalculation of the string:

        if( textEffect != 1 && textEffect != 5 ) {
			// Check if the effect is a scroll effect:
            if( textEffect == 2 ){
				// Scan and draw lines, according to current display character lengths:
                for( c = startLine; c < startLine + linesPerPage; c++ ) {
                    // Stops after linesPerPage lines, after the last line, or at a line starting
                    // beyond the revealed text.
                    if ( c == nbLine + 1)
                        break;

					// Set clipping borders:
                    clipStart = ( c > 0 ? newLineTable[c-1] + 1 : 0 );
                    // Each line is cut at scrollPos, so the line being revealed shows only its
                    // first part.
                    clipEnd   = ( newLineTable[c] > scrollPos ? scrollPos : newLineTable[c] );

					// Stop once the line starts past the scroll position:
                    if( clipStart > scrollPos )
                        break;

                    drawText( g, text, x, y, textAlignment, 0, null );
                    y += lineHeight;
                }
            } 
        } else {

			// Scan and draw lines, according to current display character lengths:
            for( c = 0; c < nbLine; y += lineHeight ){
                // Set clipping borders:
                clipStart = ( c > 0 ? newLineTable[c-1] +1 : 0 );
                // Each line runs from just after the previous break to the next one, so the break
                // character itself is never drawn. startLine and linesPerPage are ignored here.
                clipEnd   = newLineTable[c++];

				// Render current line:
                drawText( g, text, x, y, textAlignment, 0, null );
            }
        }

		// Revert clipping effects:
        clipStart = clipEnd = -1;

		// Return max number of lines:
        if( textEffect == 1 )
            return boxHeight - linesPerPage - startLine;
        else if( textEffect == 3 )
            return ( nbLine % linesPerPage > 0 ? ( nbLine / linesPerPage ) +1 : nbLine / linesPerPage );
        else
            return nbLine;
    }
}
