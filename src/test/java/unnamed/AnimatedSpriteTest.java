/*
 * Writes a tiny sprite sheet and an external palette as classpath resources, then tests
 * AnimatedSprite in three roles. First, it loads sheet frames that may share another sprite's
 * pixels and draws them plain, mirrored or recoloured. Second, it runs frame scripts in a fixed
 * array of slots and in a single sprite. Third, it measures and draws text with a bitmap font.
 * Every drawing goes onto an all-black image, so a pixel that reads 0 was never painted.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimatedSpriteTest {
    /**
     * A sheet of one palette (red, green), three sprites and one animation: sprite 0 owns 2x1
     * pixels (red, green), sprite 1 is the right pixel of sprite 0, sprite 2 owns 1x1 (green).
     */
    @BeforeClass
    public static void writeSheet() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {4, 1, 0, 3, 1});
        out.write(new byte[] {1, (byte) 255, 0, 0, 0, (byte) 255, 0});
        out.writeShort(-1);
        sprite(out, 0, -1, new short[] {2, 1}, new byte[] {0, 0, 1});
        sprite(out, 1, 0, new short[] {1, 0, 1, 1}, null);
        sprite(out, 2, -1, new short[] {1, 1}, new byte[] {0, 1});
        // Both files go to the root of the test classes folder, where the loaders find them as
        // resources.
        File classes = new File(AnimatedSpriteTest.class.getResource("/").toURI());
        FileOutputStream file = new FileOutputStream(new File(classes, "t.sheet"));
        bytes.writeTo(file);
        file.close();
        // External palette: no transparent index, two colours, blue and yellow.
        file = new FileOutputStream(new File(classes, "t.pal"));
        file.write(new byte[] {-1, -1, 2, 0, 0, (byte) 255, (byte) 255, (byte) 255, 0});
        file.close();
    }

    /**
     * Writes one sprite record. ref is -1 when the sprite owns pixels; its rows then follow,
     * deflated, after their byte length. Otherwise ref is the sprite whose pixels it cuts from,
     * and size gives x, y, width and height of that cut.
     */
    private static void sprite(DataOutputStream out, int id, int ref, short[] size, byte[] rows) throws Exception {
        out.writeShort(id);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(ref);
        out.writeByte(0);
        for (short s : size) {
            out.writeShort(s);
        }
        if (rows != null) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
            deflater.write(rows);
            deflater.close();
            out.writeInt(zipped.size());
            zipped.writeTo(out);
        }
        out.write(new byte[] {0, 0, 0});
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static Image blackImage(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        return image;
    }

    @Test
    public void sheetFramesSharePixelsDrawMirroredAndTakeARangeAndPalette() throws Exception {
        AnimatedSprite sheet = new AnimatedSprite().loadImage("/t.sheet");
        assertEquals(3, sheet.frames.length);
        // Sprite 1 cuts from sprite 0, so both frames draw from one image.
        assertSame(sheet.frames[0].image, sheet.frames[1].image);
        Image image = blackImage(6, 1);
        Graphics g = image.getGraphics();
        sheet.drawFrame(g, 0, 0, 0, 0);
        // Mirrored, the two-pixel frame 0 drawn at x 3 fills x 2 and 3 with red at 3, so it flips
        // leftward about its anchor column.
        sheet.drawFrame(g, 0, 3, 0, 1);
        sheet.drawFrame(g, 1, 4, 0, 0);
        // Frame 3 lies past the three frames and must draw nothing, leaving x 5 black.
        sheet.drawFrame(g, 3, 5, 0, 0);
        assertEquals(0xFF0000, rgb(image, 0, 0));
        assertEquals(0x00FF00, rgb(image, 1, 0));
        assertEquals(0x00FF00, rgb(image, 2, 0));
        assertEquals(0xFF0000, rgb(image, 3, 0));
        assertEquals(0x00FF00, rgb(image, 4, 0));
        assertEquals(0, rgb(image, 5, 0));

        // Taking sprites 0 to 1 with t.pal keeps two frames and turns palette indices 0 and 1 into
        // blue and yellow.
        AnimatedSprite part = new AnimatedSprite().loadImageWithPalette("/t.sheet", "t.pal", 0, 1);
        assertEquals(2, part.frames.length);
        assertSame(part.frames[0].image, part.frames[1].image);
        part.drawFrame(g, 0, 0, 0, 0);
        assertEquals(0x0000FF, rgb(image, 0, 0));
        assertEquals(0xFFFF00, rgb(image, 1, 0));
    }

    @Test
    public void slotsStandWhereAskedAndStepAtTheirDelay() throws Exception {
        AnimatedSprite sheet = new AnimatedSprite().loadImage("/t.sheet");
        AnimatedSprite[] slots = AnimatedSprite.createFrames(2);
        // Slot 0 runs frames 0 then 2 at (1, 2) with delay 3; the third call finds both slots
        // taken and gets -1.
        assertEquals(0, AnimatedSprite.allocFrame(slots, sheet, -1, 1, 2, new byte[] {0, 2}, 3, -1));
        assertEquals(1, AnimatedSprite.allocFrame(slots, sheet, -1, 0, 0, new byte[] {2}, 1, -1));
        assertEquals(-1, AnimatedSprite.allocFrame(slots, sheet, -1, 0, 0, new byte[] {2}, 1, -1));
        Image image = blackImage(4, 4);
        AnimatedSprite.drawAll(image.getGraphics(), slots);
        assertEquals(0xFF0000, rgb(image, 1, 2));
        assertEquals(0x00FF00, rgb(image, 2, 2));
        // At delay 3, slot 0 stays on index 0 for ticks 1 and 2 and steps on tick 3. It runs off
        // its end on tick 6, which clears its script. Slot 1's one-frame script at delay 1 ends on
        // the first tick.
        for (int tick = 1; tick <= 5; tick++) {
            AnimatedSprite.advanceAll(slots);
            assertEquals(tick < 3 ? 0 : 1, slots[0].scriptPos);
            assertNull(slots[1].script);
        }
        AnimatedSprite.advanceAll(slots);
        assertNull(slots[0].script);

        AnimatedSprite sprite = new AnimatedSprite(sheet, 3, 4, new byte[] {0, 1, 2}, 1, 1);
        // Positions are fixed point with 8 fraction bits, so x 3 is stored as 768.
        assertEquals(3 << 8, sprite.xFixed);
        assertEquals(4 << 8, sprite.yFixed);
        // At delay 1, three steps pass the end of the three-frame script, yet advance stays true
        // and the position is 1, the last argument, where the -1 scripts above end instead.
        for (int tick = 0; tick < 3; tick++) {
            assertTrue(sprite.advance());
        }
        assertEquals(1, sprite.scriptPos);
    }

    @Test
    public void fontMeasuresAndDrawsWithAnchorsAndAccents() {
        AnimatedSprite font = new AnimatedSprite("/fnts.f");
        int a = font.charWidth('A');
        assertTrue(a > 0);
        assertEquals(0, font.charWidth('^'));
        // The zero-width '^' adds nothing to a string's width.
        assertEquals(a + font.charWidth('b'), font.stringWidth("A^b"));

        Image byChar = blackImage(40, 40);
        // Anchor 1 | 32 is the MIDP HCENTER | BOTTOM pair: the glyph is centred on x 20 and rests
        // on y 30.
        font.drawChar(byChar.getGraphics(), 'A', 20, 30, 1 | 32);
        Image byString = blackImage(40, 40);
        font.drawString(byString.getGraphics(), "A", 20, 30, 1 | 32);
        Image wideByChar = blackImage(40, 40);
        font.drawChar(wideByChar.getGraphics(), '\u0141', 20, 30, 1 | 32);
        Image wideByString = blackImage(40, 40);
        font.drawString(wideByString.getGraphics(), "\u0141", 20, 30, 1 | 32);
        Image accented = blackImage(40, 40);
        font.drawString(accented.getGraphics(), "^A", 20, 30, 1 | 32);
        boolean accentSeen = false;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                // The cell is a pixels wide around x 20 and xFixed rows tall above y 30; a glyph
                // must not paint outside it.
                boolean inCell = x >= 20 - a / 2 && x < 20 - a / 2 + a && y >= 30 - font.xFixed && y < 30;
                assertEquals(rgb(byString, x, y), rgb(byChar, x, y));
                // Character U+0141 must draw exactly the pixels of 'A', through drawChar and
                // drawString alike.
                assertEquals(rgb(byString, x, y), rgb(wideByChar, x, y));
                assertEquals(rgb(byString, x, y), rgb(wideByString, x, y));
                if (!inCell) {
                    assertEquals(0, rgb(byString, x, y));
                }
                if (rgb(byString, x, y) != 0) {
                    // Every lit pixel of 'A' must read white in "^A", so the accent leaves A where
                    // it was, while accentSeen requires the accent to paint pixels of its own.
                    assertEquals(0xFFFFFF, rgb(accented, x, y));
                }
                accentSeen |= rgb(accented, x, y) != rgb(byString, x, y);
            }
        }
        assertTrue(accentSeen);
    }
}
