/*
 * One class serves four roles: a sprite sheet whose frames array is loaded from a resource, the
 * frame entries inside it, animation instances that step through a byte script and draw a frame of
 * a parent sheet, and a bitmap font. Loading reads palettes and sprite records from a binary
 * resource. Each embedded image is rebuilt as an indexed PNG in the script buffer, with xFixed as
 * the write cursor, and decoded by Image.createImage. Animation instances live in pools made by
 * createFrames, are claimed with allocFrame, stepped by advanceAll and drawn by drawAll. A font
 * reuses script for 6-byte glyph records and xFixed for its tallest glyph height.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
   /**
    * Sets position, then script, then parent. The parent must be a loaded sheet, because drawing
    * indexes its frames.
    */
   public final void initFrame( AnimatedSprite sprite, int x, int y, byte[] script, int startDelay, int loopStart ) {
      this.setPosition( x, y );
      this.setScript( script, startDelay, loopStart );
      this.parent = sprite;
   }

    /**
     * Holds animation ops in an animation, the PNG scratch buffer while a sheet loads, and glyph
     * records in a font. In a pool slot, null marks the slot free.
     */
    public byte[] script = null;
   /**
    * Position that playback jumps back to after the last op; -1 plays the script once.
    */
   private byte loopStart;
   /**
    * Number of advance calls each op stays shown; the same value is used for every op.
    */
   public byte frameDelay;
   public byte frameCounter;
   public byte scriptPos;
   /**
    * Low six bits index parent.frames, and bits 6 and 7 give the transform passed to drawFrame.
    */
   private byte currentOp;
   /**
    * Position with 8 fraction bits in an animation, write cursor while a PNG is built, and tallest
    * glyph height in a font.
    */
   public int xFixed;
   public int yFixed;
   private int startXFixed;
   private int startYFixed;
   private int phase;
   private AnimatedSprite parent;
   /**
    * findFrame relies on frames being ordered by ascending frameId.
    */
   private short frameId;
   public short width;
   public short height;
   public short anchorX;
   public short anchorY;
   /**
    * Top-left of the frame's region inside image; 0,0 when the frame has its own image.
    */
   private short srcX;
   private short srcY;
   /**
    * One array per animation index, with four shorts per box; an animation with no boxes keeps a
    * null entry.
    */
   public short[][] hitBoxes;
   public Image image;
   /**
    * Indexed by the low byte of a char; holds that glyph's offset into script, or -1 when the font
    * has no glyph.
    */
   public short[] glyphOffsets;
   /**
    * drawFrame reads only the entries selected by the low two transform bits.
    */
   private static int[] transformOps = new int[]{0, 2, 1, 3, 6, 4, 7, 5, 3, 1, 2, 0, 5, 7, 4, 6};
   public AnimatedSprite[] frames;
   private static int[] crcTable = new int[256];


   /**
    * A non-null script must hold at least one op. A null script leaves the other fields as they
    * were and marks the instance free.
    */
   public final void setScript( byte[] script, int startDelay, int loopStart ) {
      this.script = script;
      if (script != null) {
         this.loopStart = (byte)loopStart;
         this.frameDelay = this.frameCounter = (byte)startDelay;
         this.scriptPos = 0;
         this.currentOp = script[0];
      }
   }

   public final void setPosition( int x, int y ) {
      // Shifting by 8 gives fixed point: x = 10 becomes 2560.
      this.startXFixed = this.xFixed = x << 8;
      this.startYFixed = this.yFixed = y << 8;
      this.phase = 0;
   }

   /**
    * With a 3-op script, delay 2 and loopStart -1, each op shows for two calls and the sixth call
    * returns false. With loopStart 0, that call shows op 0 again instead.
    */
   public final boolean advance() {
      if (this.script == null) {
         return false;
      } else {
         --this.frameCounter;
         if (this.frameCounter == 0) {
            ++this.scriptPos;
            if (this.scriptPos == this.script.length) {
               if (this.loopStart == -1) {
                  return false;
               }

               this.scriptPos = this.loopStart;
            }

            this.currentOp = this.script[this.scriptPos];
            this.frameCounter = this.frameDelay;
         }

         return true;
      }
   }

   public final void draw( Graphics g ) {
      if (this.script != null) {
         // Op byte 0x85 draws frame 5 with transform 2. The >>> works on the sign-extended int,
         // and & 3 keeps only bits 6 and 7.
         this.parent.drawFrame(g, this.currentOp & 63, this.xFixed >> 8, this.yFixed >> 8, this.currentOp >>> 6 & 3);
      }
   }

   /**
    * Every slot starts with a null script, so the whole pool is free.
    */
   public static AnimatedSprite[] createFrames( int numFrames ) {
      AnimatedSprite[] frames = new AnimatedSprite[numFrames];

      for(int i = numFrames - 1; i >= 0; --i) {
         frames[i] = new AnimatedSprite();
      }

      return frames;
   }

   /**
    * Afterwards the array holds nulls and must be refilled before allocFrame, advanceAll or
    * drawAll use it.
    */
   public static void releaseFrames( AnimatedSprite[] frames ) {
      for(int i = frames.length - 1; i >= 0; --i) {
         frames[i].script = null;
         frames[i] = null;
      }

   }

   /**
    * Index -1 picks the first slot whose script is null, and returns -1 when none is free;
    * advanceAll frees slots whose one-shot script has ended.
    */
   public static int allocFrame( AnimatedSprite[] frames, AnimatedSprite parent, int index, int x, int y, byte[] script, int startDelay, int loopStart ) {
      int i;
      if (index == -1) {
         for(i = 0; i < frames.length && frames[i].script != null; ++i) {
            ;
         }

         index = i < frames.length ? i : -1;
      }

      // An explicit index reinitialises that slot even if it is still playing.
      if (index != -1) {
         frames[index].initFrame(parent, x, y, script, startDelay, loopStart);
      }

      return index;
   }

   public static void advanceAll( AnimatedSprite[] frames ) {
      // A one-shot script that has ended gets a null script, so drawAll skips it and allocFrame
      // can reuse it.
      for(int i = frames.length - 1; i >= 0; --i) {
         AnimatedSprite frame;
         if ((frame = frames[i]).script != null && !frame.advance()) {
            frame.script = null;
         }
      }

   }

   /**
    * Slots are drawn in ascending order, so higher slots paint over lower ones.
    */
   public static void drawAll( Graphics g, AnimatedSprite[] frames ) {
      for(int i = 0; i < frames.length; ++i) {
         AnimatedSprite frame;
         if ((frame = frames[i]).script != null) {
            frame.parent.drawFrame(g, frame.currentOp & 63, frame.xFixed >> 8, frame.yFixed >> 8, frame.currentOp >>> 6 & 3);
         }
      }

   }

   public AnimatedSprite() {
   }

   public AnimatedSprite( AnimatedSprite sprite, int x, int y, byte[] script, int startDelay, int loopStart ) {
      this.initFrame( sprite, x, y, script, startDelay, loopStart );
   }

   /**
    * Used by loadFrames to create frame entries.
    */
   private AnimatedSprite( byte unused ) {
   }

   /**
    * Writes big-endian, the byte order PNG requires.
    */
   private void writeInt( int offset, int val ) {
      this.script[offset] = (byte)(val >>> 24);
      this.script[offset + 1] = (byte)(val >>> 16);
      this.script[offset + 2] = (byte)(val >>> 8);
      this.script[offset + 3] = (byte)val;
   }

   // Writes a PNG chunk header at the write position and its CRC-32 after the data
   private void writeChunk( String type, int length ) {
      this.writeInt(this.xFixed, length);
      System.arraycopy(type.getBytes(), 0, this.script, this.xFixed + 4, 4);
      int crcOffset = this.xFixed + length + 8;
      int pos = this.xFixed + 4;
      int remaining = length + 4;
      int crc = -1;

      while (--remaining >= 0) {
         crc = crcTable[(crc ^ this.script[pos++]) & 255] ^ crc >>> 8;
      }

      this.writeInt(crcOffset, ~crc);
      this.xFixed += length + 12;
   }

   // Builds an indexed PNG in memory from a palette and the compressed pixel data
   private Image buildImage( int width, int height, byte[] palette, int transparentColor, DataInputStream input, int dataSize ) {
      // A temporary 10240-byte buffer is used only when script is null. loadFrames supplies one
      // first, so that buffer survives from frame to frame.
      boolean freeAfterUse = false;
      if (this.script == null) {
         this.script = new byte[10240];
         this.xFixed = 0;
         freeAfterUse = true;
      }

      // PNG signature
      this.writeInt(0, 0x89504E47);
      this.writeInt(4, 0x0D0A1A0A);
      // The cursor now points just past the 8-byte signature, where the first chunk starts.
      this.xFixed = 8;
      this.writeInt(this.xFixed + 8, width);
      this.writeInt(this.xFixed + 12, height);
 
      
      // IHDR fields: bit depth 8, colour type 3 (palette), then compression, filter and interlace
      // all 0.
      this.script[this.xFixed + 16] = 8;
      this.script[this.xFixed + 17] = 3;
      this.script[this.xFixed + 18] = 0;
      this.script[this.xFixed + 19] = 0;
      this.script[this.xFixed + 20] = 0;
      this.writeChunk("IHDR", 13);
      System.arraycopy(palette, 0, this.script, this.xFixed + 8, palette.length);
      this.writeChunk("PLTE", palette.length);
      // tRNS gives colours below the transparent index alpha 255 and that index alpha 0. Index 2,
      // for example, writes FF FF 00 with length 3.
      if (transparentColor != -1) {
         int i;
         for(i = 0; i < transparentColor; ++i) {
            this.script[this.xFixed + 8 + i] = -1;
         }

         this.script[this.xFixed + 8 + i] = 0;
         this.writeChunk("tRNS", transparentColor + 1);
      }

      // The extra 24 bytes cover IDAT's 12 bytes of header and CRC plus the 12-byte IEND. The
      // buffer is replaced by one of exactly the needed size, and only the bytes written so far
      // are copied.
      if (this.xFixed + dataSize + 24 > this.script.length) {
         byte[] script;
         System.arraycopy(script = this.script, 0, this.script = new byte[this.xFixed + dataSize + 24], 0, this.xFixed);
         System.gc();
      }

      try {
         // dataSize bytes become the IDAT payload unchanged, so the resource must already hold
         // them in PNG's compressed form.
         StreamUtil.readFully(input, this.script, this.xFixed + 8, dataSize);
      } catch (IOException ignored) {
         ;
      }

      this.writeChunk("IDAT", dataSize);
      this.writeChunk("IEND", 0);
      // After IEND the cursor equals the total PNG length.
      Image img = Image.createImage(this.script, 0, this.xFixed);
      if (freeAfterUse) {
         this.script = null;
         System.gc();
      }

      return img;
   }

   public final AnimatedSprite loadImage( String resName ) throws IOException {
      return this.loadImageWithPalette(resName, null, -1, -1);
   }

   /**
    * The palette resource holds a short transparent index, a colour-count byte and RGB triples. If
    * the resource is absent, each frame uses the palettes in the image resource.
    */
   public final AnimatedSprite loadImageWithPalette( String imageResName, String paletteResName, int firstFrameId, int lastFrameId ) throws IOException {
      byte[] paletteData = null;
      short externalTransparentColor = -1;
      if (paletteResName != null) {
         // Class.getResourceAsStream resolves names without a leading slash against the class's
         // package.
         if (paletteResName.charAt(0) != '/') {
            paletteResName = "/" + paletteResName;
         }

         InputStream aux;
         if ((aux = this.getClass().getResourceAsStream(paletteResName)) != null) {
            DataInputStream input = new DataInputStream(aux);
            externalTransparentColor = input.readShort();
            int colorCount;
            // A count byte of 0 stands for 256 colours, which one byte cannot hold.
            if ((colorCount = input.read()) == 0) {
               colorCount = 256;
            }

            paletteData = new byte[colorCount * 3];
            StreamUtil.readFully(input, paletteData, 0, paletteData.length);
            input.close();
         }
      }

      this.loadFrames(imageResName, paletteData, externalTransparentColor, firstFrameId, lastFrameId);
      return this;
   }

   /**
    * Resets the cursor and allocates the scratch buffer. A missing resource leaves frames as it
    * was.
    */
   private AnimatedSprite loadFrames( String resourcePath, byte[] externalPalette, int externalTransparentColor, int firstFrameId, int lastFrameId ) throws IOException {
      this.xFixed = 0;
      this.script = new byte[10240];
      InputStream aux;
      if ((aux = this.getClass().getResourceAsStream(resourcePath)) != null) {
         DataInputStream jarFile = new DataInputStream(aux);
         byte headerLength = jarFile.readByte();
         byte paletteCount = jarFile.readByte();
         short spriteCount = jarFile.readShort();
         byte animationCount = jarFile.readByte();
         byte[][] paletteData;
         short[] transparentColors;
         // Counts header bytes after the length byte: the two counts and the animation count make
         // 4.
         int bytesRead = 4;
         if (headerLength > 4) {
            jarFile.readByte();
            ++bytesRead;
         }

         if (headerLength > bytesRead) {
            jarFile.skipBytes(headerLength - bytesRead);
         }

         this.frames = new AnimatedSprite[spriteCount];
         // Runs parallel to frames and holds the id of the frame whose image is shared, or -1 for
         // a frame with its own image.
         short[] spriteIds = new short[spriteCount];
         AnimatedSprite spriteInfo;
         if (externalPalette == null) {
            paletteData = new byte[paletteCount][];
            transparentColors = new short[paletteCount];

            for(int i = 0; i < paletteCount; ++i) {
               // Each palette is a count byte (+1 colours), RGB triples and a short transparent
               // index.
               int colorsPerPalette = (jarFile.readByte() & 255) + 1;
               paletteData[i] = new byte[colorsPerPalette * 3];
               StreamUtil.readFully(jarFile, paletteData[i], 0, paletteData[i].length);
               transparentColors[i] = jarFile.readShort();
            }
         } else {
            // A count byte of 15 means 16 colours, so 48 + 2 = 50 bytes are skipped.
            for(int i = 0; i < paletteCount; ++i) {
               jarFile.skipBytes(((jarFile.readByte() & 255) + 1) * 3 + 2);
            }

            paletteCount = 1;
            paletteData = new byte[paletteCount][];
            transparentColors = new short[1];
            paletteData[0] = externalPalette;
            transparentColors[0] = (short)externalTransparentColor;
         }

         int currentFrameId = 0;

         // Each sprite record holds id, anchors, source id and palette index, then either its own
         // image size and data or a region of another frame, then hit boxes and trailing bytes.
         for(int i = 0; i < spriteCount; ++i) {
            (spriteInfo = new AnimatedSprite((byte)0)).frameId = jarFile.readShort();
            spriteInfo.anchorX = jarFile.readShort();
            spriteInfo.anchorY = jarFile.readShort();
            // Written at currentFrameId, which grows only for active sprites, so a skipped
            // sprite's entry is overwritten and spriteIds stays aligned with frames.
            spriteIds[currentFrameId] = jarFile.readShort();
            byte paletteIndex;
            // With an external palette only slot 0 exists, so every frame uses it.
            if ((paletteIndex = jarFile.readByte()) != 0 && externalPalette != null) {
               paletteIndex = 0;
            }

            // With range 10 to 20, frameId 15 is loaded and frameId 21 is skipped.
            boolean active = firstFrameId == -1 || (spriteInfo.frameId >= firstFrameId && spriteInfo.frameId <= lastFrameId);
            if (spriteIds[currentFrameId] == -1) {
               spriteInfo.srcX = 0;
               spriteInfo.srcY = 0;
               spriteInfo.width = jarFile.readShort();
               spriteInfo.height = jarFile.readShort();
               // A zero width or height means no data size or pixel data follows.
               if (spriteInfo.width != 0 && spriteInfo.height != 0) {
                  int dataSize = jarFile.readInt();
                  if (active) {
                     spriteInfo.image = this.buildImage(spriteInfo.width, spriteInfo.height, paletteData[paletteIndex], transparentColors[paletteIndex], jarFile, dataSize);
                  } else {
                     // Skipping the data keeps the stream in step for the next record.
                     jarFile.skipBytes(dataSize);
                  }
               } else {
                  spriteInfo.image = null;
               }
            } else {
               spriteInfo.srcX = jarFile.readShort();
               spriteInfo.srcY = jarFile.readShort();
               spriteInfo.width = jarFile.readShort();
               spriteInfo.height = jarFile.readShort();
            }

            if (active) {
               // Each animation has a count byte, then four shorts per box.
               for(int animI = 0; animI < animationCount; ++animI) {
                  byte hitboxCount;
                  if ((hitboxCount = jarFile.readByte()) > 0) {
                     if (spriteInfo.hitBoxes == null) {
                        spriteInfo.hitBoxes = new short[animationCount][];
                     }

                     spriteInfo.hitBoxes[animI] = new short[hitboxCount << 2];
                     int k = 0;

                     for(int j = hitboxCount; j > 0; k += 4) {
                        spriteInfo.hitBoxes[animI][k] = jarFile.readShort();
                        spriteInfo.hitBoxes[animI][k + 1] = jarFile.readShort();
                        spriteInfo.hitBoxes[animI][k + 2] = jarFile.readShort();
                        spriteInfo.hitBoxes[animI][k + 3] = jarFile.readShort();
                        --j;
                     }
                  }
               }
            } else {
               for(int animI = 0; animI < animationCount; ++animI) {
                  // Each box takes 8 bytes, so 2 boxes skip 16.
                  jarFile.skipBytes((jarFile.readByte() << 3));
               }
            }

            // One byte is ignored, then a length byte gives how many following bytes to skip.
            jarFile.readByte();
            jarFile.skipBytes(jarFile.readByte());
            if (active) {
               this.frames[currentFrameId++] = spriteInfo;
            }
         }

         // When a range was given, frames is trimmed to the active entries.
         if (firstFrameId != -1) {
            AnimatedSprite[] newFrames = new AnimatedSprite[currentFrameId];
            System.arraycopy(this.frames, 0, newFrames, 0, currentFrameId);
            this.frames = newFrames;
         }

         // Frames that reference another frame share its image
         for(int i = this.frames.length - 1; i >= 0; --i) {
            // Frames with their own image keep it. The other frames take the image of the frame
            // whose id they name.
            if (this.frames[i] != null && spriteIds[i] != -1) {
               spriteInfo = this.frames[this.findFrame(spriteIds[i])];
               this.frames[i].image = spriteInfo.image;
            }
         }

         for(int i = 0; i < paletteData.length; ++i) {
            paletteData[i] = null;
         }

         jarFile.close();
      }

      // The scratch buffer is dropped once all images are built.
      this.script = null;
      System.gc();
      return this;
   }

   /**
    * Drops images and hit boxes of every frame and then the frames array, so drawFrame cannot be
    * used until the next load.
    */
   public final void clearFrames() {
      if (this.frames != null) {
         for(int i = this.frames.length - 1; i >= 0; --i) {
            this.frames[i].image = null;
            if (this.frames[i].hitBoxes != null) {
               for(int k = this.frames[i].hitBoxes.length - 1; k >= 0; --k) {
                  this.frames[i].hitBoxes[k] = null;
               }

               this.frames[i].hitBoxes = null;
            }
         }

         this.frames = null;
      }

   }

   /**
    * Binary search over frameId that returns -1 when the id is absent. For ids [3, 7, 9],
    * searching 9 checks index 1 (7), then index 2.
    */
   private int findFrame( int frameId ) {
      int minIndex = 0;
      int maxIndex = this.frames.length - 1;

      int currentIndex;
      do {
         if (minIndex > maxIndex) {
            return -1;
         }

         // + binds tighter than >>, so this is the midpoint (min + max) / 2.
         currentIndex = minIndex + maxIndex >> 1;
         if (this.frames[currentIndex].frameId == frameId) {
            return currentIndex;
         }

         if (frameId > this.frames[currentIndex].frameId) {
            minIndex = currentIndex + 1;
         } else {
            maxIndex = currentIndex - 1;
         }
      } while(true);
   }

   /**
    * An index outside frames draws nothing. Transform bit 0 measures the anchor from the right
    * edge and bit 1 from the bottom.
    */
   public final void drawFrame( Graphics dst, int frameIndex, int x, int y, int transform ) {
      if (frameIndex >= 0 && frameIndex < this.frames.length) {
         AnimatedSprite frame = this.frames[frameIndex];
         if ((transform & 1) == 0) {
            x -= frame.anchorX;
         } else {
            // Width 20, anchorX 5 and x 100 give a left edge of 95 normally and 86 with bit 0 set.
            x -= frame.width - frame.anchorX - 1;
         }

         if ((transform & 2) == 0) {
            y -= frame.anchorY;
         } else {
            y -= frame.height - frame.anchorY - 1;
         }

         // Anchor 0 draws with x, y as the region's top-left.
         dst.drawRegion(frame.image, frame.srcX, frame.srcY, frame.width, frame.height, transformOps[transform & 3], x, y, 0);
      }

   }

   public AnimatedSprite( char ignored ) {
   }

   /**
    * Loads a bitmap font.
    */
   public AnimatedSprite( String resourcePath ) {
       this( resourcePath, (byte) 0 );
   }
   // Loads a bitmap font: an optional embedded image followed by the glyph table
   private AnimatedSprite( String resourcePath, byte constructorSelector ) {
      try {
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
         // Case 0 has no break: after reading the embedded image it falls through to the glyph
         // table. Any other first byte goes straight to the glyph table.
         switch(input.readByte()) {
            case 0:
               int imageDataSize;
               byte[] imageData = new byte[imageDataSize = input.readInt()];
               StreamUtil.readFully(input, imageData, 0, imageDataSize);
               this.image = Image.createImage(imageData, 0, imageDataSize);
            default:
               int glyphCount;
               // The count byte plus one gives the number of glyphs, with 6 bytes stored per
               // glyph.
               this.script = new byte[(glyphCount = (input.readByte() & 255) + 1) * 6];
               this.glyphOffsets = new short[256];

               for(int i = 0; i < 256; ++i) {
                  this.glyphOffsets[i] = -1;
               }

               this.xFixed = 0;

               for(int i = 0; i < glyphCount; ++i) {
                  int idx = i * 6;
                  // Each glyph has a char code, then source x, source y, clip width, height, y
                  // offset and advance.
                  int glyphIndex = input.readByte() & 255;
                  this.script[idx] = input.readByte();
                  this.script[idx + 1] = input.readByte();
                  this.script[idx + 2] = input.readByte();
                  this.script[idx + 3] = input.readByte();
                  if (this.script[idx + 3] > this.xFixed) {
                     this.xFixed = this.script[idx + 3];
                  }

                  this.script[idx + 4] = input.readByte();
                  this.script[idx + 5] = input.readByte();
                  this.glyphOffsets[glyphIndex] = (short)idx;
               }

               input.close();
               break;
         }
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Accent characters and chars without a glyph have width 0; other chars return their advance
    * byte. Only the low byte of the char is used.
    */
   public final int charWidth( char ch ) {
      if (ch != 180 && ch != 168 && ch != 96 && ch != 126 && ch != 94) {
         short glyph;
         if ((glyph = this.glyphOffsets[ch & 255]) != -1) {
            return this.script[glyph + 5];
         }
      }

      return 0;
   }

   /**
    * The argument is not used: this always reads the height byte of the glyph for 'H'.
    */
   private int capHeight( char ch ) {
      short glyph;
      if ((glyph = this.glyphOffsets[72]) != -1) {
         return this.script[glyph + 3];
      }

      return 0;
   }

   /**
    * Sums glyph advances in the same way as charWidth does.
    */
   public final int stringWidth( String str ) {
      int w = 0;
      int i = 0;

      for(int l = str.length(); l != 0; --l) {
         int ch;
         short glyph;
         if ((ch = str.charAt(i) & 255) != 180 && ch != 168 && ch != 96 && ch != 126 && ch != 94 && (glyph = this.glyphOffsets[ch]) != -1) {
            w += this.script[glyph + 5];
         }

         ++i;
      }

      return w;
   }

   /**
    * The low nibble of anchor scales half the width: width 9 with nibble 1 moves x left by 4. The
    * high nibble scales half the tallest glyph height, or, with bit 64 set, moves y up by the
    * height of 'H' minus 1.
    */
   public final void drawChar( Graphics g, char ch, int x, int y, int anchor ) {
      if ((anchor & 15) != 0) {
         x -= (this.charWidth(ch) >> 1) * (anchor & 15);
      }

      if ((anchor & 240) != 0) {
         if ((anchor & 64) == 0) {
            y -= (this.xFixed >> 1) * (anchor >> 4 & 15);
         } else {
            y -= this.capHeight('H') - 1;
         }
      }

      short glyph;
      if ((glyph = this.glyphOffsets[ch & 255]) != -1) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipW = g.getClipWidth();
         int clipH = g.getClipHeight();
         // Clipping to the glyph cell and offsetting the whole image draws only this glyph's
         // pixels at x, y.
         g.clipRect(x, y + this.script[glyph + 4], this.script[glyph + 2], this.script[glyph + 3]);
         g.drawImage(this.image, x - (this.script[glyph] & 255), y + this.script[glyph + 4] - this.script[glyph + 1], 0);
         g.setClip(clipX, clipY, clipW, clipH);
      }

   }

   public final void drawString( Graphics g, String str, int x, int y, int anchor ) {
      short accent = -1;
      if ((anchor & 15) != 0) {
         x -= (this.stringWidth(str) >> 1) * (anchor & 15);
      }

      if ((anchor & 240) != 0) {
         if ((anchor & 64) == 0) {
            y -= (this.xFixed >> 1) * (anchor >> 4 & 15);
         } else {
            y -= this.capHeight('H') - 1;
         }
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();

      for(int i = 0; i < str.length(); ++i) {
         char ch;
         // accent characters are drawn over the following glyph
         if ((ch = (char)(str.charAt(i) & 255)) == 180 || ch == 168 || ch == 96 || ch == 126 || ch == 94) {
            // The accent is kept and drawn over the next drawn glyph. A later accent replaces an
            // earlier one, and an accent without a glyph stores -1, so nothing is drawn for it.
            accent = this.glyphOffsets[ch];
         } else {
            short glyph;
            if ((glyph = this.glyphOffsets[ch]) != -1) {
               // clipRect only narrows the clip, so the saved clip is restored before each glyph.
               g.setClip(clipX, clipY, clipW, clipH);
               g.clipRect(x, y + this.script[glyph + 4], this.script[glyph + 2], this.script[glyph + 3]);
               g.drawImage(this.image, x - (this.script[glyph] & 255), y + this.script[glyph + 4] - this.script[glyph + 1], 0);
               if (accent != -1) {
                  // The accent is right-aligned to the base glyph: a base advance of 8 and an
                  // accent advance of 4 put it at x + 4.
                  int accentX = x + this.script[glyph + 5] - this.script[accent + 5];
                  int accentY = y + this.script[accent + 4];
                  g.setClip(clipX, clipY, clipW, clipH);
                  g.clipRect(accentX, accentY, this.script[accent + 2], this.script[accent + 3]);
                  g.drawImage(this.image, accentX - (this.script[accent] & 255), accentY - this.script[accent + 1], 0);
                  accent = -1;
               }

               // Chars without a glyph draw nothing and do not move x.
               x += this.script[glyph + 5];
            }
         }
      }

      g.setClip(clipX, clipY, clipW, clipH);
   }

   // CRC-32 lookup table for PNG chunks
   static {
      // Builds the standard CRC-32 table with the reflected polynomial 0xEDB88320, which
      // writeChunk uses for the PNG chunk checksums.
      int val = 0;

      for(int i = 0; i < 256; ++i) {
         val = i;

         for(int j = 8; --j >= 0; ) {
            if ((val & 1) != 0) {
               val = 0xedb88320 ^ val >>> 1;
            } else {
               val >>>= 1;
            }
         }

         crcTable[i] = val;
      }
   }
}
