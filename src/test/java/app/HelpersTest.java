/*
 * Tests App's static helpers directly on images rather than through the game loop. Setup starts
 * App, then pauses Platform and joins its game thread, so no frame runs alongside the tests. rgb
 * and hasWhite read pixels back through Image.getRGB without the alpha byte. The tests compare
 * those pixels with colours at chosen points.
 */
package app;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Platform;

/** App's helpers, called as its scenes call them, with the game thread stopped. */
public class HelpersTest {
    @BeforeClass
    public static void startWithoutGameThread() throws Exception {
        new App().start();
        // pause(false) clears running, and join returns once the current frame ends; after that
        // nothing else updates or paints.
        Platform.instance.pause(false);
        Platform.instance.thread.join();
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so the mask leaves 0xRRGGBB to compare with constants.
        return pixel[0] & 0xFFFFFF;
    }

    static boolean hasWhite(Image image, int x, int y, int width, int height) {
        // scanlength equals width, so the region is packed row after row.
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        return Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF);
    }

    @Test
    public void frameCentresTheViewAndTheSoftKeyBarSitsAtItsFoot() {
        // The larger size holds only for paintFrame; the properties are then cleared and
        // App.pause(true) called again, so later tests see the default size.
        System.setProperty("j2em.width", "360");
        System.setProperty("j2em.height", "640");
        App.pause(true);
        Image screen = Image.createImage(360, 640);
        Graphics g = screen.getGraphics();
        App.paintFrame(g);
        System.clearProperty("j2em.width");
        System.clearProperty("j2em.height");
        App.pause(true);
        g.setColor(0x0000FF);
        // paintFrame leaves the clip on the centred view, so this blue fill lands only inside it.
        g.fillRect(-100, -100, 600, 800);
        App.setSoftKeyLabels(2);
        App.paintSoftKeys(g);

        // (360 - 240) / 2 = 60 and (640 - 320) / 2 = 160, so the view spans x 60..299 and y
        // 160..479, and points outside it stay black.
        assertEquals(0, rgb(screen, 59, 160));
        assertEquals(0x0000FF, rgb(screen, 60, 160));
        assertEquals(0, rgb(screen, 300, 300));
        assertEquals(0, rgb(screen, 100, 480));
        // The bar's top row and the row below it have fixed colours; white text is looked for in
        // three 40-pixel columns across the bar.
        int top = 480 - App.softBarHeight;
        assertEquals(0x0000FF, rgb(screen, 100, top - 1));
        assertEquals(0xF1D801, rgb(screen, 100, top));
        assertEquals(0x6B2600, rgb(screen, 100, top + 1));
        assertTrue(hasWhite(screen, 60, top, 40, App.softBarHeight));
        assertTrue(hasWhite(screen, 160, top, 40, App.softBarHeight));
        assertTrue(hasWhite(screen, 260, top, 40, App.softBarHeight));
        App.setSoftKeyLabels(0);
        assertEquals(0, App.softBarHeight);
    }

    @Test
    public void clockHandTurnsClockwiseThroughItsSteps() {
        App.startClock(4);
        // r = 64 * 97 >> 8 = 6208 / 256 rounded down = 24. The ends start at the top and turn a
        // quarter each tick, and the fifth checks that the hand is back at the top.
        int r = 64 * 97 >> 8;
        int[][] ends = {{0, -r}, {r, 0}, {0, r}, {-r, 0}, {0, -r}};
        for (int[] end : ends) {
            Image image = Image.createImage(100, 100);
            App.paintClock(image.getGraphics(), 50, 50);
            // The middle of the hand is grey and the point just past its drawn end is still white.
            assertEquals(0x505050, rgb(image, 50 - end[0] / 2, 50 - end[1] / 2));
            assertEquals(0xFFFFFF, rgb(image, 50 + end[0], 50 + end[1]));
            App.tickClock();
        }
    }

    @Test
    public void imagesAreCentredLoadedAndScaled() {
        Image framed = App.createCenteredImage(100, 100, "/clk", 0, 0);
        // (100 - 64) / 2 = 18, so the 64-pixel image starts at x 18: white at 17, grey at 19.
        assertEquals(18, App.textX);
        assertEquals(0xFFFFFF, rgb(framed, 17, 50));
        assertEquals(0x505050, rgb(framed, 19, 50));
        App.createCenteredImage(32, 32, "/clk", 40, 8);
        assertEquals(-24, App.textX);
        assertEquals(0, App.textY);

        int[] data = App.loadImageData("/clk");
        // The int array holds width, height, then one pixel per int row by row: 2 + 64 * 64 = 4098
        // entries.
        assertEquals(64, data[0]);
        assertEquals(64, data[1]);
        assertEquals(2 + 64 * 64, data.length);
        int[] half = new int[2 + 32 * 32];
        // At 50 percent every second pixel of every second row is kept, e.g. half[2 + 1 * 32 + 3]
        // equals data[2 + 2 * 64 + 6].
        App.scaleImage(data, half, 50, 50);
        assertEquals(32, half[0]);
        assertEquals(32, half[1]);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                assertEquals(data[2 + 2 * y * 64 + 2 * x], half[2 + y * 32 + x]);
            }
        }
    }

    @Test
    public void numberHelpersKeepTheirRules() {
        // sin and cos are in 256ths, angles are in degrees and wrap, so cos(720) equals cos(0).
        assertEquals(-256, App.sin(-90));
        assertEquals(256, App.cos(720));
        assertEquals(0, App.cos(90));
        // The two bounds work in either order: clamp(-3, 10, 0) and clamp(-3, 0, 10) both give 0.
        assertEquals(5, App.clamp(5, 10, 0));
        assertEquals(10, App.clamp(15, 10, 0));
        assertEquals(0, App.clamp(-3, 10, 0));
        assertEquals(0, App.clamp(-3, 0, 10));
        // approach moves by at most the step without overshooting, upward or downward: 9 to 10
        // stops at 10, 2 to 0 stops at 0.
        assertEquals(3, App.approach(0, 10, 3));
        assertEquals(10, App.approach(9, 10, 3));
        assertEquals(0, App.approach(2, 0, 3));
        boolean[] seen = new boolean[3];
        // 300 draws make each of 3, 4 and 5 all but certain to appear, so randomRange includes
        // both ends.
        for (int i = 0; i < 300; i++) {
            seen[App.randomRange(3, 5) - 3] = true;
            int below = App.randomBelow(4);
            assertTrue(below >= 0 && below < 4);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        byte[] bytes = {1, 2, 3, 4, 5, 6};
        // Sorting after the shuffle checks only that the bytes were permuted, none lost or
        // duplicated.
        App.shuffle(bytes, 0);
        Arrays.sort(bytes);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, bytes);
    }

    @Test
    public void textsAreReadAsEightOrSixteenBitAndWrapped() throws Exception {
        File classes = new File(HelpersTest.class.getResource("/").toURI());
        FileOutputStream out = new FileOutputStream(new File(classes, "t8.txt"));
        // Written into the test classes folder, so loadTexts can open the files as resources.
        out.write("one two three\nfour".getBytes("ISO-8859-1"));
        out.close();
        out = new FileOutputStream(new File(classes, "t16.txt"));
        // FE FF is the UTF-16 big-endian byte order mark; this file is read as 16-bit text, the
        // other as 8-bit.
        out.write(new byte[] {(byte) 0xFE, (byte) 0xFF});
        out.write("A\u00f1o\nb".getBytes("UTF-16BE"));
        out.close();

        assertArrayEquals(new String[] {"one two three", "four"}, App.loadTexts("/t8.txt", null, 0));
        assertArrayEquals(new String[] {"A\u00f1o", "b"}, App.loadTexts("/t16.txt", null, 0));
        // This width fits "one two th" but not "one two three", so the first line breaks after
        // "two".
        int width = App.largeFont.stringWidth("one two th");
        assertArrayEquals(new String[] {"one two", "three", "four"}, App.loadTexts("/t8.txt", App.largeFont, width));
    }

    @Test
    public void messageLinesShowTheirFrameUntilTheTimerEnds() throws Exception {
        App.levelIndex = 0;
        App.loadLevel();
        Image level = Image.createImage("/ene1");
        App.showMessageLines((byte) 1, 5, new String[] {"Hi"});
        // With timer 5, ticks 0..4 show the message and its frame, which is taken from /ene1 56
        // rows lower than the level's own pixels, and tick 5 shows neither.
        for (int tick = 0; tick <= 5; tick++) {
            Image screen = Image.createImage(240, 320);
            Graphics g = screen.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            App.paintMessage(g);
            boolean shown = tick < 5;
            assertEquals(rgb(level, 10, (shown ? 56 : 0) + 10), rgb(screen, 14, 14));
            assertEquals(shown, hasWhite(screen, 85, 3, 152, 56));
            App.tickMessage();
        }
    }
}
