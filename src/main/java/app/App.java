/*
 * Shared static services for a game running on the javax.microedition platform. The constructor
 * records the single instance and sets default settings. onStart then starts the platform loop,
 * reads a fixed-point sine table, two bitmap fonts, the text table and the saved settings, and
 * hands control to a TextScene. Scenes call the remaining static helpers each frame: level
 * portrait and messages, MIDI playback, text loading with word wrap, a double-buffered scrolling
 * list, a centered virtual screen, a countdown clock, the soft-key bar, pause and exit prompts,
 * image scaling and sliding subtitles. All state is static, so setup calls must come first:
 * loadLevel before showMessage and paintMessage, setScrollItems before painting the list,
 * startClock before tickClock and paintClock.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.Scene;

import unnamed.AnimatedSprite;
import unnamed.Platform;
import unnamed.TextScene;

public class App extends Scene {
    /**
     * Record store name under which saveSettings writes and onStart reads the settings.
     */
    public static final String REG_NAME = "CUATROENUNO";

    /**
     * Largest logical view. paintFrame caps the real display to these sizes and centers the
     * result.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;

    public static byte STATE_IDLE = 0;
    public static byte STATE_ACTIVE = 1;
    /**
     * Compared with STATE_ACTIVE in updateLevel to choose between moving on and setting up soft
     * keys.
     */
    public static byte state;

    public static boolean soundEnabled;
    public static byte volume;
    public static int levelCount;
    public static int difficulty;
    public static int levelIndex;
    /**
     * Vertical offset that paintWithBackdrop applies before drawing the backdrop and level
     * message.
     */
    public static int viewOffsetY;

    public static App instance;

    /**
     * While set, handleInput swallows all keys except the two that end the exit prompt.
     */
    public static boolean exitRequested;
    public static boolean paused;

    public static int unusedCounter;
    public static TextScene scene;

    public static String[] texts;
    public static AnimatedSprite largeFont; // fnts
    public static AnimatedSprite smallFont; // fntg
    /**
     * 450 entries: one per degree from 0 to 359, plus 90 more so that cos can read
     * sinTable[degrees + 90] without wrapping. The >> 8 in tickClock treats the values as fixed
     * point with 8 fractional bits.
     */
    private static short[] sinTable;
    private static Random random = new Random(System.currentTimeMillis());
    private static byte messageMode; // frame of the level image to show (0-2)

    /**
     * Frames left before tickMessage clears the message. A value of 0 keeps it until it is
     * replaced.
     */
    private static int messageTimer;
    private static Image levelImage; // level graphic, three frames stacked vertically
    private static String[][] levelLines; // wrapped lines of each level message
    private static String[] messageLines; // lines of the message being shown
    private static int messageLine; // index of the message being shown, -1 for none
    /**
     * Handle of the playing MIDI player, or null. playMidi and stopMidi are the only places that
     * set it.
     */
    public static Object player = null;
    /**
     * Resource of the track now playing. playMidi uses it to avoid restarting the same track.
     */
    private static String currentTrack = null;
    /**
     * Track that was playing when pause(false) stopped the music. pause(true) restarts it.
     */
    private static String pausedTrack = null;
    /**
     * Set only after setScrollItems has filled the items and offsets. paintScrollImpl does nothing
     * while it is false.
     */
    private static boolean scrollReady = false;
    public static short scrollCount = 0;
    /**
     * Left x of each item so that it is centered within scrollWidth. The array is reused when it
     * is large enough.
     */
    private static short[] scrollOffsets = null;
    public static String[] scrollItems = null;
    private static AnimatedSprite scrollFont;
    private static int scrollWidth;
    public static int scrollHeight;
    /**
     * List offset that is drawn in scrollImage now. Integer.MAX_VALUE means nothing is drawn yet.
     */
    private static int scrollPosition;
    /**
     * Front buffer of the scroll list. It is swapped with scrollImageB after each redraw.
     */
    public static Image scrollImage = null;
    private static Graphics scrollCtx = null;
    private static Image scrollImageB = null;
    private static Graphics scrollCtxB = null;

    public static Image clockImage;
    /**
     * Length of the clock hand in pixels, derived from the clock image width.
     */
    private static int clockRadius;
    private static int clockAngle;
    /**
     * Hand end point relative to the clock center, recomputed only when the angle changes.
     */
    private static int clockDx;
    private static int clockDy;
    public static int clockStep;
    public static int clockSteps;

    private static boolean viewportReady = false;
    /**
     * Real display size, read on the first paintFrame after each viewportReady reset.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Top-left of the centered view on the real display.
     */
    private static int viewportX;
    private static int viewportY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewCenterX;
    public static int viewCenterY;

    /**
     * Offset at which createCenteredImage placed the resource, left for callers to read.
     */
    public static int textX;
    public static int textY;
    private static String softKeyLeft = null;
    private static String softKeyMiddle = null;
    private static String softKeyRight = null;
    /**
     * Height of the soft-key bar, or 0 when no label is set and paintSoftKeys draws nothing.
     */
    public static int softBarHeight;
    /**
     * Labels saved when pausing and restored by handleInput when play resumes.
     */
    private static String savedSoftKeyLeft;
    private static String savedSoftKeyMiddle;
    private static String savedSoftKeyRight;

    // Subtitles
    private static byte subtitleState;
    /**
     * Current x of the main subtitle. The extra text is drawn at viewWidth minus this, so it moves
     * the opposite way.
     */
    private static int subtitleX;
    /**
     * Off-screen x at which the slide-out ends: the view width plus the wider text width.
     */
    private static int subtitleTargetX;
    private static String subtitleText;
    private static String subtitleExtra;
    /**
     * Frames to hold at center. 0 means wait for a key from the mask given to updateSubtitle.
     */
    private static int subtitleHold;
    public static byte gameState;

    public App() {
        instance = this;
        soundEnabled = true;
        volume = 50;
        difficulty = 1;
        levelIndex = 0;
    }

    /**
     * Reduces any angle, including negative ones, to 0..359 before the lookup. For example, -30 %
     * 360 is -30, and adding 360 gives 330. The result is in the table's fixed-point scale.
     */
    public static final int sin(int degrees) {
        if ((degrees = degrees % 360) < 0) {
            degrees += 360;
        }
        return sinTable[degrees];
    }

    /**
     * Uses cos(a) = sin(a + 90). After reduction the index is at most 449, which is the last table
     * entry.
     */
    public static final int cos(int degrees) {
        if ((degrees = degrees % 360) < 0) {
            degrees += 360;
        }
        return sinTable[degrees + 90];
    }

    /**
     * Works even if the bounds come in reversed. When min > max, the value is held between max and
     * min instead. For example, clamp(15, 10, 0) returns 10 and clamp(-3, 10, 0) returns 0.
     */
    public static int clamp(int value, int min, int max) {
        if (min <= max) {
            if (value < min) {
                value = min;
            } else if (value > max) {
                value = max;
            }
        } else if (value < max) {
            value = max;
        } else if (value > min) {
            value = min;
        }
        return value;
    }

    /**
     * Moves current toward target by step without overshooting. For example, approach(95, 100, 20)
     * returns 100 and approach(100, 100, 20) returns 100 unchanged. updateSubtitle relies on the
     * exact landing to detect arrival.
     */
    public static int approach(int current, int target, int step) {
        if (current != target) {
            if (current < target) {
                if ((current += step) > target) {
                    current = target;
                }
            } else if ((current -= step) < target) {
                current = target;
            }
        }
        return current;
    }

    public static int randomBelow(int max) {
        // Clearing the sign bit keeps the remainder non-negative, so the result is in 0..max-1.
        // max must be positive, because a zero divisor throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % max;
    }

    public static int randomRange(int min, int max) {
        // Both ends are inclusive. For example, randomRange(0, 3) takes the remainder mod 4 and
        // yields 0 to 3.
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    // Functions LEVEL -------------------------------------------------------------------

    public static final void loadLevel() {
        // Any previous level is released first, so its image and lines can be collected before the
        // new ones are loaded.
        if (levelImage != null) {
            unloadLevel();
            System.gc();
        }
        // Loads graphic and text
        // the level
        levelImage = Platform.loadImage(new StringBuffer("/ene").append(levelIndex + 1).toString());
        String[] entries = loadTexts(new StringBuffer("/ene").append(levelIndex + 1).append(".txt").toString(),
                null, 0);
        levelLines = new String[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            // Empty entries keep a null slot. Each other entry is wrapped to 152 pixels, which is
            // the width of the text clip in paintMessage.
            if (entries[i].length() > 0) {
                levelLines[i] = readTextLines(new ByteArrayInputStream(entries[i].getBytes()), largeFont, 152);
            }
        }
        // No message is shown until showMessage or showMessageLines is called.
        messageLine = -1;
    }

    /**
     * Clears every line, row and array reference so the whole level text can be collected.
     */
    public static final void unloadLevel() {
        levelImage = null;
        if (levelLines != null) {
            for (int i = 0; i < levelLines.length; i++) {
                if (levelLines[i] != null) {
                    for (int j = 0; j < levelLines[i].length; j++) {
                        levelLines[i][j] = null;
                    }
                    levelLines[i] = null;
                }
            }
            levelLines = null;
        }
    }

    /**
     * index -1 hides the text. Any other index is shifted by 0 to 4 at random, so the call picks
     * one of five consecutive text entries. Those entries must exist and be non-empty, because
     * paintMessage reads the chosen lines.
     */
    public static final void showMessage(byte mode, int timer, int index) {
        messageMode = mode;
        messageTimer = timer;
        if ((messageLine = index) != -1) {
            messageLine += randomBelow(5);
            messageLines = levelLines[messageLine];
        } else {
            messageLines = null;
        }
    }

    /**
     * Shows caller-supplied lines instead of level text. 1000 only needs to differ from -1 so that
     * paintMessage draws the lines and tickMessage can clear them.
     */
    public static final void showMessageLines(byte mode, int timer, String[] lines) {
        messageMode = mode;
        messageTimer = timer;
        messageLine = 1000;
        messageLines = lines;
    }

    public static final void tickMessage() {
        // Counts down only a non-zero timer. When it reaches zero, the text and the portrait frame
        // reset to frame 0.
        if (messageTimer != 0 && --messageTimer == 0) {
            messageLine = -1;
            messageLines = null;
            messageMode = 0;
        }
    }

    /**
     * The caller's clip is saved here and restored at the end, because both drawing steps narrow
     * it.
     */
    public static final void paintMessage(Graphics ctx) {
        int clipX = ctx.getClipX();
        int clipY = ctx.getClipY();
        int clipW = ctx.getClipWidth();
        int clipH = ctx.getClipHeight();
        // The level image holds three frames stacked vertically. For example, a height of 180
        // gives frames 60 high, and mode 2 draws the image at y = 4 - 120 so that only rows 120 to
        // 179 show inside the clip.
        int frameH = levelImage.getHeight() / 3;
        ctx.setClip(4, 4, levelImage.getWidth(), frameH);
        ctx.drawImage(levelImage, 4, 4 - messageMode * frameH, 0);
        if (messageLine != -1) {
            ctx.setClip(85, 3, 152, 56);
            // Centers the text block on y = 31, the middle of the 3..58 clip. For example, 3 lines
            // with a line height of 12 start at 31 - 18 = 13.
            int y = 31 - (messageLines.length * largeFont.xFixed >> 1);
            for (int i = 0; i < messageLines.length; i++) {
                // 161 is the middle of the 85..236 text area, the x each line is drawn at.
                largeFont.drawString(ctx, messageLines[i], 161, y, 1);
                y += largeFont.xFixed;
            }
        }
        ctx.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void paintWithBackdrop(Graphics ctx, Image backdrop) {
        // The offset is undone afterward, so callers keep their own translation.
        ctx.translate(0, viewOffsetY);
        ctx.drawImage(backdrop, 0, 0, 0);
        paintMessage(ctx);
        ctx.translate(0, -viewOffsetY);
    }

    // General functions --------------------------------------------------------------------

    public static final void vibrate(int duration) {
        // Vibration follows the same switch as sound.
        if (soundEnabled) {
            Platform.instance.vibrate(duration);
        }
    }

    // Functions MIDI -----------------------------------------------------------------------

    public static final void playMidi(String resource, int loops) {
        // Does nothing when the volume is 0 or the track is already current. Otherwise the old
        // player is closed first so only one plays.
        if (volume != 0 && !resource.equals(currentTrack)) {
            stopMidi();
            currentTrack = resource;
            player = Platform.instance.createPlayer(resource, "audio/midi");
            Platform.startPlayer(player, loops);
            Platform.setVolume(player, volume);
        }
    }

    public static final void stopMidi() {
        if (player != null) {
            // currentTrack is cleared only when a player exists, so the same resource can be
            // started again.
            currentTrack = null;
            Platform.instance.closePlayer(player);
            player = null;
        }
    }

    public static void saveSettings() {
        // Byte 3 stays 0. The layout must match what onStart reads back.
        byte[] data = new byte[4];
        // Byte layout is 0 volume, 1 sound on/off, 2 difficulty. difficulty is cast to a byte, so
        // values outside -128..127 do not survive.
        data[0] = volume;
        data[1] = (byte) (soundEnabled ? 1 : 0);
        data[2] = (byte) difficulty;
        Platform.saveRecord(REG_NAME, new byte[][]{data});
    }

    public final void onStart() {
        instance = this;
        // If it was not instantiated
        if (Platform.instance == null) {
            Platform.start(this);
            Platform.instance.frameInterval = 62L;
            try {
                sinTable = new short[450];
                InputStream is = getClass().getResourceAsStream("/st");
                for (int i = 0; i < 450; i++) {
                    // Each entry is two bytes, high byte first, combined into a signed 16-bit
                    // value.
                    sinTable[i] = (short)(((is.read() & 0xFF) << 8) | is.read() & 0xFF);
                }
                is.close();
                largeFont = new AnimatedSprite("/fnts.f");
                smallFont = new AnimatedSprite("/fntg.f");
            } catch (Exception e) {
            }
            // Fonts must exist before texts are loaded and the scene is built, since other code
            // measures and draws with them.
            texts = loadTexts("/texts.txt", null, 0);
            scene = new TextScene((short) 0);
            byte[][] saveData = Platform.loadRecord(REG_NAME);
            // Saved settings override the constructor defaults only when a record exists.
            if (saveData != null) {
                byte[] data = saveData[0];
                volume = data[0];
                soundEnabled = (data[1] != 0);
                difficulty = data[2];
            }
            random.setSeed(System.currentTimeMillis());
            // Handing over the first scene is the last step, after all shared data is ready.
            Platform.instance.setScene(scene);
        }
    }

    public final void onStop() {
        // Pauses the platform and then waits for its thread to end, ignoring any interruption.
        Platform.instance.pause(false);
        try {
            if (Platform.instance.thread.isAlive()) {
                Platform.instance.thread.join();
            }
        } catch (Exception e) {
        }
    }


  // Text loading
  //  ------------------------------------------------------------------------------------------------

  // Loads ALL the text of the file at once in an array of strings,
  // one per line (enter). Characters are read as 8 bit, unless the
  // first byte is 0xFE: then the next byte is skipped and the file
  // is read as Unicode (16-bit characters). Optionally lines wider
  // than the given width are divided. If this value is 0 no
  // division is done
  public static String[] loadTexts(String resource, AnimatedSprite fnt, int wide) {
        // Returns null when the resource cannot be opened.
        return readTextLines(Platform.instance.getClass().getResourceAsStream(resource), fnt, wide);
    }

    /** Reads a block of bytes, splits them into lines and returns them as String[] */
    private static String[] readTextLines(InputStream input, AnimatedSprite fnt, int wide) {
        int countBytes = 0;
        int widthLine = 0;
        // Holds the line being built. With no wrap width, a line must fit in 256 characters.
        char[] buffer = new char[256];
        Vector lines = new Vector();
        String[] result = null;
        int last = 0;
        boolean isUnicode = false;
        if (input != null) {
            DataInputStream is = new DataInputStream(input);
            char ch = ' ';
            try {
                // 0xFE as the first byte marks the file as 16-bit: the next byte is skipped, and
                // readChar then reads big-endian pairs.
                int b0 = is.readByte() & 0xFF;
                if (b0 == 0xFE) {
                    is.readByte();
                    isUnicode = true;
                    ch = is.readChar();
                } else {
                    ch = (char) b0;
                }
            } catch (Exception e) {
            }
            try {
                do {
                    buffer[countBytes] = ch;
                    if (ch == ' ' || ch == '\n') {
                        // Remembers the last space or newline as the point at which a line may
                        // break.
                        last = countBytes;
                    }
                    // With wide 0 every width is 0. widthLine then stays 0, so only a newline ends
                    // a line.
                    int charWidth = (wide != 0) ? fnt.charWidth (ch) : 0;
                    boolean goNextChar = true;
                    // For example, with wide 20 and 5-pixel glyphs, "ab cde" fills "ab c" to 20.
                    // The d would overflow, so "ab" is stored, "c" moves to the start of the
                    // buffer with width 5, and d is processed again.
                    if (ch == '\n' || widthLine + charWidth > wide) {
                        // Line full or EOL.
                        // Store the line up to the last break point
                        lines.addElement(new String(buffer, 0, last));
                        // Only does wrapping if has width and something remains after the break point
                        if (wide != 0 && last < countBytes) {
                            // Push down last part
                            widthLine = 0;
                            int j = 0;
                            // Skips the break character at last and copies the rest down,
                            // recomputing its width.
                            for (int i=last+1; i<countBytes; i++, j++) {
                                buffer[j] = buffer[i];
                                widthLine += fnt.charWidth (buffer[j]);
                            }
                            countBytes = j;
                        } else {
                            countBytes = 0;
                            widthLine = 0;
                        }
                        last = 0;
                        // On a wrap the current character is processed again in the new line
                        goNextChar = (ch == '\n');
                    } else {
                        countBytes++;
                        widthLine += charWidth;
                    }
                    if (goNextChar) {
                        ch = isUnicode ? is.readChar() : (char) (is.readByte() & 0xFF);
                    }
                } while (true);
            } catch (EOFException eof) {
                // The end of the stream is the normal exit. The unfinished line becomes the last
                // entry, even when it is empty.
                lines.addElement(new String(buffer, 0, countBytes));    // last line
                result = new String[lines.size()];
                lines.copyInto (result);
            } catch (IOException e) {
            }
            try {
                is.close();
            } catch (IOException io) {
            }
        }
        lines.removeAllElements();
        return result;
    }

    public static void setScrollItems(AnimatedSprite fnt, String[] items, int width, int height) {
        scrollReady = false;
        scrollFont = fnt;
        // An impossible position forces the first paint to draw the whole window.
        scrollPosition = Integer.MAX_VALUE;
        scrollWidth = width;
        scrollHeight = height;
        scrollItems = items;
        scrollCount = (short)items.length;
        if (scrollOffsets == null || scrollOffsets.length < items.length) {
            scrollOffsets = new short[scrollCount];
        }
        for (int i = 0; i < scrollCount; i++) {
            // The shift applies after the subtraction, centering each item. For example, width 200
            // and a text width of 80 give 60.
            scrollOffsets[i] = (short)(width - scrollFont.stringWidth (scrollItems[i]) >> 1);
        }
        // Set last, so painting never sees half-built offsets.
        scrollReady = true;
    }

    public static void clearScroll() {
        scrollReady = false;
        if (scrollCount != 0) {
            for (int i = 0; i < scrollCount; i++) {
                scrollItems[i] = null;
            }
            scrollItems = null;
            // Both buffers are dropped, so the next paint recreates them at the current size.
            scrollImageB = scrollImage = null;
            scrollCtxB = scrollCtx = null;
            scrollCount = 0;
        }
    }

    public static void paintScroll(Graphics ctx, int x, int y, int position) {
        paintScrollImpl(ctx, x, y, position, null);
    }

    public static void paintScrollWithImage(Graphics ctx, int x, int y, int position, Image image) {
        // Updates only the buffer. Callers can then draw scrollImage themselves.
        paintScrollImpl(null, x, y, position, image);
    }

    /**
     * position is the y of the list top relative to the window. Each call shifts the old buffer by
     * the change, redraws only the newly exposed band into the back buffer, and swaps the buffers.
     * When the position is unchanged, it only blits.
     */
    private static void paintScrollImpl(Graphics ctx, int x, int y, int position, Image image) {
        if (scrollReady) {
            if (position != scrollPosition) {
                // Do we need to draw?
                if (scrollImage == null) {
                    scrollImage = Image.createImage(scrollWidth, scrollHeight);
                    scrollCtx = scrollImage.getGraphics();
                    scrollImageB = Image.createImage(scrollWidth, scrollHeight);
                    scrollCtxB = scrollImageB.getGraphics();
                }
                // B screen to add the (new) text in positions out of the displayed buffer
                int movement = Math.min(Math.abs(scrollPosition - position), scrollHeight);
                int clipY0;
                int clipY1;
                // Band rows are in list space. For example, going from 0 to -10 with height 100
                // gives rows 100..109, which land at window rows 90..99.
                if (position < scrollPosition) {
                    clipY1 = -position + scrollHeight - 1;
                    clipY0 = clipY1 - movement + 1;
                } else {
                    clipY0 = -position;
                    clipY1 = clipY0 + movement - 1;
                }
                // First element of the band to repaint
                int idxFirst = clamp(clipY0 / scrollFont.xFixed, 0, scrollCount - 1);
                // Last element of the band to repaint
                int idxLast = clamp(clipY1 / scrollFont.xFixed, 0, scrollCount - 1);
                // Copies the old view shifted by the change. For the example above, it moves the
                // view up by 10.
                scrollCtxB.drawImage (scrollImage, 0, -(scrollPosition - position), 0);
                scrollPosition = position;
                if (image != null) {
                    // Fill the band in which we scroll
                    scrollCtxB.setClip (0, position + clipY0, scrollWidth, clipY1 - clipY0 + 1);
                    // The element may be of smaller size than the clipping band.
                    // Will be repeated in vertical
                    int imgHeight = image.getHeight();
                    // Finds the first tile edge at or above the window top, so tiles stay aligned
                    // with the content. For example, position -130 and a tile height of 50 give
                    // -30, and position 30 gives -20.
                    int imgPos = position + (-position / imgHeight + ((position > 0) ? -1 : 0)) * imgHeight;
                    while (imgPos < scrollHeight) {
                        scrollCtxB.drawImage (image, 0, imgPos, 0);
                        imgPos += imgHeight;
                    }
                    scrollCtxB.setClip (0, 0, scrollWidth, scrollHeight);
                } else {
                    // Clear band in which we scroll
                    scrollCtxB.setColor (0);
                    // The band is converted back to window rows by adding position.
                    scrollCtxB.fillRect (0, clipY0 + position, scrollWidth, clipY1 - clipY0 + 1);
                }
                // And the text
                int posY = position + idxFirst * scrollFont.xFixed;
                for (int i = idxFirst; i <= idxLast; i++) {
                    scrollFont.drawString (scrollCtxB, scrollItems[i], scrollOffsets[i], posY, 0);
                    posY += scrollFont.xFixed;
                }
                // Change buffers
                Image fAux = scrollImage;
                scrollImage = scrollImageB;
                scrollImageB = fAux;
                Graphics ctxAux = scrollCtx;
                scrollCtx = scrollCtxB;
                scrollCtxB = ctxAux;
            }
            if (ctx != null) {
                ctx.drawImage (scrollImage, x, y, 0);
            }
        }
    }

    // "Virtual Screen" functions ---------------------------------------------------------

    public static final void paintFrame(Graphics ctx) {
        // Layout is recomputed after pause(true) clears viewportReady. For example, a 360x640
        // display gets a 240x320 view at offset 60,160.
        if (!viewportReady) {
            screenWidth = Display.getWidth();
            screenHeight = Display.getHeight();
            viewWidth = Math.min(screenWidth, SCREEN_WIDTH);
            viewHeight = Math.min(screenHeight, SCREEN_HEIGHT);
            viewCenterX = viewWidth >> 1;
            viewCenterY = viewHeight >> 1;
            viewportX = screenWidth - viewWidth >> 1;
            viewportY = screenHeight - viewHeight >> 1;
            viewportReady = true;
            // The first frame after a reset blacks out the whole display, including the margins
            // outside the view.
            applyViewport(ctx, 1, 1);
            // Black the whole screen
            ctx.setColor(0);
            ctx.fillRect(0, 0, screenWidth, screenHeight);
        }
        applyViewport(ctx, 2, 2);
    }

    public static final void applyViewport(Graphics ctx, int offsetMode, int clipMode) {
        // reset translation
        ctx.translate(-ctx.getTranslateX(), -ctx.getTranslateY());
        // Only mode 2 translates. Any other value leaves the origin at the display corner.
        switch (offsetMode) {
            case 2:// translate to the centered view
                ctx.translate(viewportX, viewportY);
                break;
        }
        // Modes other than 1 and 2 leave the clip unchanged.
        switch (clipMode) {
            case 1:// clip to the whole screen
                ctx.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 2:// clip to the view only
                ctx.setClip(0, 0, viewWidth, viewHeight);
                break;
        }
    }

    // Functions - Clock ---------------------------------------------------------------------------

    public static final void startClock(int steps) {
        if (clockImage == null) {
            clockImage = Platform.loadImage("/clk");
            // The hand is 97/256 of the image width. For example, a 64-pixel image gives 6208 >> 8
            // = 24.
            clockRadius = clockImage.getWidth() * 97 >> 8;
        }
        clockAngle = 90;
        clockDx = 0;
        // The hand starts at 90 degrees, pointing straight up, since screen y grows downward.
        clockDy = -clockRadius;
        clockStep = 0;
        clockSteps = steps;
    }

    public static final void stopClock() {
        clockImage = null;
    }

    public static final void tickClock() {
        if (clockStep < clockSteps) {
            clockStep++;
            // Angle decreases with each step, so the hand turns clockwise. For example, steps 12
            // and step 3 give 0, pointing right. The last step gives -270, which is straight up
            // again.
            int newAngle = 90 - 360 * clockStep / clockSteps;
            if (newAngle != clockAngle) {
                clockAngle = newAngle;
                clockDx = clockRadius * cos(clockAngle) >> 8;
                clockDy = -(clockRadius * sin(clockAngle)) >> 8;
            }
        }
    }

    public static final void paintClock(Graphics ctx, int x, int y) {
        // clockImage must be loaded by startClock, because stopClock drops it.
        ctx.drawImage(clockImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        ctx.setColor(0xFFFFFF);
        ctx.drawLine(x, y, x + clockDx, y + clockDy);
    }

    // Functions - Auxiliar  -----------------------------------------------------------

    public static final Image createCenteredImage(int width, int height, String resource, int x, int y) {
        Image image = Image.createImage(width, height);
        Image textImage = Platform.loadImage(resource);
        // Narrower images are centered. Wider ones are shifted so that resource point x sits at
        // the middle, clamped so no empty edge shows. For example, with width 100 and an image 300
        // wide, x = 40 gives 0 and x = 200 gives -150.
        if (textImage.getWidth() < width) {
            textX = width - textImage.getWidth() >> 1;
        } else {
            textX = clamp((width >> 1) - x, width - textImage.getWidth(), 0);
        }
        if (textImage.getHeight() < height) {
            textY = height - textImage.getHeight() >> 1;
        } else {
            textY = clamp((height >> 1) - y, height - textImage.getHeight(), 0);
        }
        image.getGraphics().drawImage(textImage, textX, textY, 0);
        return image;
    }

    // Functions - Soft Keys --------------------------------------------------------------------

    public static final void setSoftKeys(String left, String middle, String right) {
        softKeyLeft = left;
        softKeyMiddle = middle;
        softKeyRight = right;
        // The bar is one font line high plus 4 pixels, for the two rule lines and a margin. No
        // labels gives 0, which hides the bar.
        softBarHeight = (left != null || middle != null || right != null)
                ? largeFont.xFixed + 4
                : 0;
    }

    public static void paintSoftKeys(Graphics ctx) {
        if (softBarHeight != 0) {
            // Draws in view coordinates at the bottom of the view, whatever translation was set
            // before.
            applyViewport(ctx, 2, 2);
            ctx.setColor(0xF1D801);
            ctx.fillRect(0, viewHeight - softBarHeight, viewWidth, 1);
            ctx.setColor(0x6B2600);
            ctx.fillRect(0, viewHeight - softBarHeight + 1, viewWidth, 1);
            ctx.setColor(0);
            ctx.fillRect(0, viewHeight - softBarHeight + 2, viewWidth, softBarHeight - 2);
            if (softKeyLeft != null) {
                largeFont.drawString(ctx, softKeyLeft, 0, viewHeight - 1, 32);
            }
            if (softKeyMiddle != null) {
                largeFont.drawString(ctx, softKeyMiddle, viewCenterX, viewHeight - 1, 33);
            }
            if (softKeyRight != null) {
                largeFont.drawString(ctx, softKeyRight, viewWidth - 1, viewHeight - 1, 34);
            }
        }
    }

    public static void setSoftKeyLabels(int type) {
        // Types other than 0 to 3 leave the labels as they are.
        switch (type) {
            case 0:
                setSoftKeys(null, null, null);
                break;
            case 1:
                setSoftKeys(null, texts[0], null);
                break;
            case 2:
                setSoftKeys(texts[4], texts[3], texts[5]);
                break;
            case 3:
                setSoftKeys(texts[4], texts[31], texts[5]);
                break;
        }
    }

    // Functions - Others --------------------------------------------------------------------------------

    public static final void pause(boolean active) {
        // active true resumes: it restarts the remembered track and forces paintFrame to lay out
        // the display again.
        if (active) {
            if (pausedTrack != null) {
                if (volume != 0) {
                    playMidi(pausedTrack, -1);
                }
                pausedTrack = null;
            }
            viewportReady = false;
        } else {
            // Pausing is done only once. The labels are saved, so handleInput can put them back.
            if (!paused) {
                savedSoftKeyLeft = softKeyLeft;
                savedSoftKeyMiddle = softKeyMiddle;
                savedSoftKeyRight = softKeyRight;
                setSoftKeys(null, texts[0], null);
                paused = true;
                pausedTrack = currentTrack;
                stopMidi();
                Platform.instance.paused = true;
            }
        }
    }

    public static final boolean handleInput() {
        int input = Platform.instance.keyState;
        boolean consumed = false;
        if (paused) {
            if ((input & 0x1010) != 0) {
                // Resuming by key drops the remembered track, so a later pause(true) does not
                // restart the music.
                if (pausedTrack != null) {
                    pausedTrack = null;
                }
                Platform.instance.keyState = 0;
                setSoftKeys(savedSoftKeyLeft, savedSoftKeyMiddle, savedSoftKeyRight);
                paused = false;
                Platform.instance.paused = false;
            } else {
                // While paused, any other key is reported as consumed so the scene ignores it.
                consumed = true;
            }
        }
        if (exitRequested) {
            // This bit ends the prompt and lets the input through. The 0x2000 bit ends it,
            // consumes the input and returns to the main scene.
            if ((input & 0x4000) != 0) {
                setSoftKeyLabels(0);
                exitRequested = false;
            } else if ((input & 0x2000) != 0) {
                setSoftKeyLabels(0);
                exitRequested = false;
                consumed = true;
                Platform.instance.setScene(scene);
            } else {
                consumed = true;
            }
            // Key state is cleared on every frame of the prompt, so no key carries over into the
            // scene.
            Platform.instance.keyState = 0;
        }
        return consumed;
    }

    // General functions - Others --------------------------------------------------------------------------

    // Swaps 20 random pairs of bytes of the array supplied
    public static final void shuffle(byte[] values, int type) {
        int max = values.length - 1;
        // Positions may repeat. values must be non-empty, or the range has size zero.
        for (int i = 0, pos1, pos2; i < 20; i++) {
            pos1 = randomRange(0, max);
            pos2 = randomRange(0, max);
            byte aux = values[pos1];
            values[pos1] = values[pos2];
            values[pos2] = aux;
        }
    }

    /**
     * Result layout is width, height, then the pixels row by row from index 2. Returns null when
     * the image cannot be loaded.
     */
    public static final int[] loadImageData(String resource) {
        Image image = Platform.loadImage(resource);
        int[] data = null;
        if (image != null) {
            data = new int[2 + image.getWidth() * image.getHeight()];
            data[0] = image.getWidth();
            data[1] = image.getHeight();
            image.getRGB(data, 2, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }
        return data;
    }

    /**
     * Scales by percent in 8.8 fixed point: 25600 is 100 << 8. For example, scaleX 200 gives a
     * step of 128, half a source pixel, so the target is twice as wide. target must hold 2 plus
     * its width times its height entries.
     */
    public static void scaleImage(int[] source, int[] target, int scaleX, int scaleY) {
        int INC_X = 25600 / scaleX;
        int INC_Y = 25600 / scaleY;
        target[0] = (source[0] << 8) / INC_X;
        target[1] = (source[1] << 8) / INC_Y;
        for (int posY = 0, j = 2, rows = target[1]; rows-- != 0; posY += INC_Y) {
            // Start of the source row in fixed point. The 0x200 term (2 << 8) skips the two header
            // entries.
            int off = (posY & ~0xFF) * source[0] + 0x200;
            for (int posX = off, k = target[0]; k != 0; posX += INC_X, k--) {
                target[j++] = source[posX >> 8];
            }
        }
    }

    // Functions - Subtitle ------------------------------------------------------------

    public static void showSubtitle(String text, String textRev, int hold) {
        // The main text starts just off the left edge, at minus the wider of the two widths.
        int w = smallFont.stringWidth (subtitleText = text);
        int w2 = textRev != null
                ? smallFont.stringWidth (subtitleExtra = textRev)
                : 0;
        // The slide-out target is the same distance past the right edge.
        subtitleTargetX = viewWidth - (subtitleX = -Math.max(w, w2));
        subtitleHold = hold;
        // Starts sliding in on the next updateSubtitle call.
        subtitleState = 1;
    }

    /**
     * Returns true while the subtitle is busy, and also in the idle state 0. It returns false only
     * when the slide-out has reached its target, and again on each later call.
     */
    public static boolean updateSubtitle(int keyMask) {
        switch (subtitleState) {
            case 0:
                break;
            case 1: // SBS_IN
                if ((subtitleX = approach(subtitleX, viewCenterX, 20)) == viewCenterX) {
                    if (subtitleHold == 0) {
                        // With no hold time, keys are cleared on arrival, so a press made during
                        // the slide does not dismiss the subtitle at once.
                        Platform.instance.keyState = 0;
                    }
                    subtitleState = 2;
                }
                return true;
            case 2: // SBS_END_WAIT
                if (subtitleHold != 0) {
                    if (--subtitleHold == 0) {
                        subtitleState = 3;
                    } else {
                        return true;
                    }
                } else {
                    // With hold 0 and keyMask 0, the subtitle waits here forever.
                    if (keyMask != 0 && (Platform.instance.keyState & keyMask) != 0) {
                        subtitleState = 3;
                    } else {
                        return true;
                    }
                }
            // Case 2 falls through to here, so the slide-out starts on the same frame the wait
            // ends.
            case 3: // SBS_OUT
                if ((subtitleX = approach(subtitleX, subtitleTargetX, 20)) == subtitleTargetX) {
                    subtitleExtra = subtitleText = null;
                    return false;
                } else {
                    return true;
                }
            default:
                return true;
        }
        return true;
    }

    public static void paintSubtitle(Graphics ctx, int y) {
        if (subtitleText != null) {
            smallFont.drawString(ctx, subtitleText, subtitleX, y, 1 | ((subtitleExtra != null) ? 32 : 16));
            if (subtitleExtra != null) {
                // The extra text is mirrored about the view, so it enters from the right while the
                // main text enters from the left.
                smallFont.drawString(ctx, subtitleExtra, viewWidth - subtitleX, y, 1);
            }
        }
    }

    public static final void updateLevel() {
        // Nothing else happens until the subtitle has finished.
        if (updateSubtitle(0x3010)) {
            return;
        }
        if (state == STATE_ACTIVE) {
            if (gameState == 106) {
                // Before 16 levels, the next level's TextScene is shown and levelCount moves on.
                // After that, the end text is shown.
                if (levelCount < 16) {
                    TextScene.previousLevel = levelCount - 1;
                    TextScene.levelNumber = levelCount++;
                    Platform.instance.setScene(new TextScene(null));
                } else {
                    Platform.instance.setScene(new TextScene("/end.txt", largeFont.xFixed / 5));
                }
                return;
            } else {
                Platform.instance.setScene(scene);
            }
        } else {
            setSoftKeyLabels(3);
            gameState = 107;
        }
    }

    public static final void updateTitle() {
        // Mask bits take priority: 0x3010 clears the keys and labels and sets gameState 101.
        // Otherwise 0x4000 returns to the main scene.
        if ((Platform.instance.keyState & 0x3010) != 0) {
            Platform.instance.keyState = 0;
            setSoftKeyLabels(0);
            gameState = 101;
        } else if ((Platform.instance.keyState & 0x4000) != 0) {
            Platform.instance.setScene(scene);
        }
    }

    public static final void copyArea(Graphics ctx, int srcX, int srcY, int width, int height, int x, int y) {
        // Anchor 0 places the copy by its top-left corner at x, y.
        ctx.copyArea(srcX, srcY, width, height, x, y, 0);
    }

}
