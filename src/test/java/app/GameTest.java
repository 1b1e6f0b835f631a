/*
 * Exercises the whole game in one JVM. Setup starts App once, sets Platform's frame interval to 1
 * ms so that frames come fast, and writes a short MIDI file into the test classes folder for the
 * music tests. Each test waits with await for the game thread to reach a state, feeds keys
 * straight to Platform.keyPressed as the emulator would, and checks App's static fields. All tests
 * share one Platform and one App state, so each first waits until the title scene is current
 * again.
 */
package app;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Platform;
import unnamed.TextScene;
import unnamed.Widget;

/** The game as the emulator runs it: App started through Scene.start, keys through Platform. */
public class GameTest {
    /**
     * Shared by all tests; the game thread keeps running between them.
     */
    static Platform platform;

    @BeforeClass
    public static void start() throws Exception {
        // Platform.instance is read once start has returned.
        new App().start();
        platform = Platform.instance;
        platform.frameInterval = 1;
        // 24 ticks a quarter note; the note runs from tick 0 to 384 (24 × 16), about eight seconds
        // at the default 120 beats a minute, so it is still playing when checked.
        Sequence song = new Sequence(Sequence.PPQ, 24);
        Track track = song.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 64), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24 * 16));
        // A type 0 file written beside the compiled classes, so the resource "/t.mid" finds it.
        MidiSystem.write(song, 0, new File(new File(GameTest.class.getResource("/").toURI()), "t.mid"));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every millisecond for up to 5000 tries, then asserts once more, so a timeout fails
        // with the condition still false.
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startShowsTheTitleWithItsResourcesAndRightSoftKeyStartsItAfresh() throws Exception {
        // Waits for the main scene, since another test may have left a level or a scroll running.
        await(() -> platform.scene == App.scene);
        assertEquals("Continue", App.texts[0]);
        assertTrue(App.largeFont.stringWidth("Level") > App.smallFont.stringWidth("Level"));
        assertEquals(256, App.sin(90));
        assertEquals(256, App.cos(0));
        assertEquals(App.largeFont.xFixed + 4, App.softBarHeight);

        App.setSoftKeyLabels(0);
        platform.keyPressed(-7);
        // The press has been handled once keyState is back to 0 and the bar is shown again.
        await(() -> App.softBarHeight > 0 && platform.keyState == 0);
        assertSame(App.scene, platform.scene);
    }

    @Test
    public void fiveRunsTheSixteenLevelsThenTheEndTextAndBackToTheTitle() throws Exception {
        await(() -> platform.scene == App.scene);
        StringBuilder levels = new StringBuilder();
        Widget shown = App.scene;
        // Presses 5 every millisecond until a scroll text appears, recording the one-based level
        // each time a new scene becomes current; the 10000-iteration cap bounds the run.
        for (int i = 0; i < 10000 && App.scrollItems == null; i++) {
            if (platform.scene != shown) {
                shown = platform.scene;
                levels.append(App.levelIndex + 1).append(' ');
            }
            if (App.scrollItems == null) {
                // Not pressed once a scroll is showing, so this loop does not skip the end text.
                platform.keyPressed(53);
            }
            Thread.sleep(1);
        }
        assertEquals("1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 ", levels.toString());
        // Returning to the title also clears App.scrollItems, through the scroll scene's
        // clearScroll.
        await(() -> platform.scene == App.scene && App.scrollItems == null);
    }

    @Test
    public void endTextIsWrappedAndScrollsUpUntilItHasPassed() throws Exception {
        await(() -> platform.scene == App.scene);
        // Built directly and driven by hand with speed 2, so the frame count here does not depend
        // on the game thread's timing.
        TextScene end = new TextScene("/end.txt", 2);
        String[] lines = App.scrollItems.clone();
        assertTrue(lines.length > 7);
        for (String line : lines) {
            assertTrue(App.largeFont.stringWidth(line) <= App.viewWidth);
        }
        Image screen = Image.createImage(App.viewWidth, App.viewHeight);
        int frames = 0;
        while (!end.isDone()) {
            end.update();
            frames++;
            if (frames == 100) {
                end.render(screen.getGraphics());
                int[] row = new int[App.viewWidth * 12];
                // After 100 frames, reads a 12-row band 200 pixels above the view's foot; at least
                // one white pixel means text has reached it.
                screen.getRGB(row, 0, App.viewWidth, 0, App.viewHeight - 200, App.viewWidth, 12);
                assertTrue(java.util.Arrays.stream(row).anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF));
            }
        }
        // position starts at viewHeight and falls 2 a frame until position + textHeight <= 0, so
        // frames is (viewHeight + textHeight) / 2, e.g. (320 + 200) / 2 = 260.
        assertEquals((App.viewHeight + lines.length * App.largeFont.xFixed) / 2, frames);
        // The last update both found the text passed and called clearScroll.
        assertNull(App.scrollItems);
    }

    @Test
    public void minimisePausesAndFiveResumesWithTheEarlierLabels() throws Exception {
        await(() -> platform.scene == App.scene);
        App.setSoftKeyLabels(0);
        App.playMidi("/t.mid", -1);
        Thread game = platform.thread;
        // hideNotify calls pause(false); the thread ends after its current frame, which join waits
        // for.
        platform.hideNotify();
        game.join(2000);
        assertFalse(game.isAlive());
        assertTrue(App.paused);
        assertNull(App.player);
        assertEquals(App.largeFont.xFixed + 4, App.softBarHeight);

        platform.showNotify();
        // showNotify starts the new thread before returning, so it is alive at once.
        assertTrue(platform.thread.isAlive());
        assertNotNull(App.player);
        // Key 5 resumes; afterwards the bar is gone and gameState is back to 0.
        platform.keyPressed(53);
        await(() -> !App.paused);
        assertEquals(0, App.softBarHeight);
        assertEquals(0, App.gameState);
        App.stopMidi();
    }

    @Test
    public void rightSoftKeyInALevelAsksToQuit() throws Exception {
        await(() -> platform.scene == App.scene);
        // Key 5 on the title begins a run, and the level becomes a new scene object.
        platform.keyPressed(53);
        await(() -> platform.scene != App.scene);
        Widget level = platform.scene;
        Thread.sleep(100);
        platform.keyPressed(-7);
        await(() -> App.exitRequested);
        // A second right soft key while asking keeps the same level and hides the bar.
        platform.keyPressed(-7);
        await(() -> !App.exitRequested);
        Thread.sleep(20);
        assertSame(level, platform.scene);
        assertEquals(0, App.softBarHeight);

        platform.keyPressed(-7);
        await(() -> App.exitRequested);
        // The left soft key while asking returns to the title.
        platform.keyPressed(-6);
        await(() -> platform.scene == App.scene);
        assertFalse(App.exitRequested);
    }

    @Test
    public void musicPlaysATrackOnceAtATimeAndNothingAtVolumeZero() {
        App.playMidi("/t.mid", 2);
        Sequencer sequencer = (Sequencer) App.player;
        assertTrue(sequencer.isRunning());
        assertEquals(2, sequencer.getLoopCount());
        // Playing again while a player exists leaves the running one as it was, so its loop count
        // stays 2.
        App.playMidi("/t.mid", -1);
        assertSame(sequencer, App.player);
        assertEquals(2, sequencer.getLoopCount());
        App.stopMidi();
        assertNull(App.player);
        assertFalse(sequencer.isOpen());

        // With volume 0 no player is created; volume goes back to 50 for the other tests.
        App.volume = 0;
        App.playMidi("/t.mid", 1);
        App.volume = 50;
        assertNull(App.player);
    }

    @Test
    public void vibrationReachesTheDisplayOnlyWithSound() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture Display.vibrate's line, and finally restores it even if
        // a call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            App.soundEnabled = false;
            App.vibrate(300);
            App.soundEnabled = true;
            App.vibrate(300);
        } finally {
            System.setOut(out);
        }
        // Exactly one line: the call with sound off printed nothing.
        assertEquals("vibrate: 300 ms" + System.lineSeparator(), printed.toString());
    }
}
