/*
 * start builds the single Platform, makes it the MIDlet's current Canvas and launches a game
 * thread. Each frame, that thread swaps in any pending scene, updates the current one, repaints
 * through Canvas.repaint and then sleeps frameInterval milliseconds. Key presses arrive from the
 * emulator on another thread and are ORed into keyState bits that the game code clears. Hiding the
 * Canvas stops that thread and showing it starts it again. Static helpers wrap RecordStore, Image
 * loading and MIDI Sequencers, catching their checked exceptions and returning null or printing a
 * stack trace.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.Scene;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

import app.App;

/**
 * The game's engine, one instance: the Canvas the MIDlet shows, the game thread that runs the
 * current scene, key bits, records, images, music players and vibration.
 */
public class Platform extends Canvas implements Runnable
{
    /**
     * Set by start; TextScene and the tests reach the engine through it.
     */
    public static Platform instance;

    public Thread thread;
    /**
     * Milliseconds slept between frames; it starts at 0, so frames run back to back until it is
     * set.
     */
    public long frameInterval;
    /** Bits of the keys pressed, kept until the game clears them. */
    public volatile int keyState;
    public boolean paused;
    /** The scene that the game thread updates and paints. */
    public volatile Widget scene;
    /**
     * Written by setScene from any thread and taken by run only at the start of a frame, so a
     * scene set during update or paint takes over on the next frame.
     */
    private volatile Widget nextScene;
    /**
     * Cleared by pause(false); run checks it once per frame, so the thread ends only after
     * finishing its current frame and sleep.
     */
    private volatile boolean running;
    private Scene midlet;

    public static void start(Scene midlet)
    {
        instance = new Platform();
        instance.midlet = midlet;
        // The Canvas is made current before the thread starts, so the first repaint and the first
        // key both reach this instance.
        midlet.display.setCurrent(instance);
        instance.startThread();
    }

    private void startThread()
    {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Each frame: a scene set since the last one enters, without the keys pressed before it; the
     * scene updates; the screen is painted.
     */
    public void run()
    {
        while (running) {
            Widget next = nextScene;
            if (next != null) {
                nextScene = null;
                // Keys pressed before the switch are dropped, so the press that chose this scene
                // does not also act in it.
                keyState = 0;
                scene = next;
                next.onEnter();
            }
            if (scene != null) {
                scene.update();
            }
            // repaint paints on this thread, so each paint follows the update of the same frame.
            repaint();
            try {
                // Interruption is ignored; the loop ends only when running is cleared.
                Thread.sleep(frameInterval);
            } catch (InterruptedException e) {
            }
        }
    }

    /** The scene from the next frame on. */
    public void setScene(Widget scene)
    {
        nextScene = scene;
    }

    protected void paint(Graphics g)
    {
        // Order matters: App's frame first, the scene over it, and the soft keys last, on top.
        App.paintFrame(g);
        // Read once into a local so that render is called on the same scene that was checked for
        // null.
        Widget current = scene;
        if (current != null) {
            current.render(g);
        }
        App.paintSoftKeys(g);
    }

    public void keyPressed(int keyCode)
    {
        // Only these four codes set bits; arrows and other digits are ignored. e.g. pressing 5 and
        // then select leaves keyState at 0x1010.
        switch (keyCode) {
            case 53: // KEY_NUM5
                keyState |= 0x10;
                break;
            case -5: // select
                keyState |= 0x1000;
                break;
            case -6: // left soft key
                keyState |= 0x2000;
                break;
            case -7: // right soft key
                keyState |= 0x4000;
                break;
        }
    }

    /** false pauses the game and ends the game thread; true starts the thread again. */
    public void pause(boolean active)
    {
        // App.pause is told first, then the thread is stopped or started; a call with true while
        // the thread is running only reaches App.pause.
        App.pause(active);
        if (!active) {
            running = false;
        } else if (!running) {
            startThread();
        }
    }

    public void hideNotify()
    {
        pause(false);
    }

    public void showNotify()
    {
        pause(true);
    }

    // Records: the arrays are records 1..n of the store.

    public static void saveRecord(String name, byte[][] data)
    {
        try {
            // Record ids start at 1, so array index i is record i + 1: existing records are
            // overwritten and extra arrays are appended, e.g. three arrays into a two-record store
            // set records 1 and 2 and add record 3. Records beyond the array's length are left as
            // they were.
            RecordStore rs = RecordStore.open(name, true);
            for (int i = 0; i < data.length; i++) {
                if (i < rs.getNumRecords()) {
                    rs.setRecord(i + 1, data[i], 0, data[i].length);
                } else {
                    rs.addRecord(data[i], 0, data[i].length);
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** null when the store does not exist. */
    public static byte[][] loadRecord(String name)
    {
        RecordStore rs = RecordStore.open(name, false);
        if (rs == null) {
            return null;
        }
        try {
            // Reads records 1..n in order, as saveRecord writes them; any RecordStoreException
            // while reading makes the whole result null, not a partial array.
            byte[][] data = new byte[rs.getNumRecords()][];
            for (int i = 0; i < data.length; i++) {
                data[i] = rs.getRecord(i + 1);
            }
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** null when the resource is missing. */
    public static Image loadImage(String name)
    {
        try {
            // A resource that is not an image also gives null, because Image.createImage reports
            // that as an IOException too.
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    // Sound: a player is a MIDI Sequencer. Without an audio line it plays unconnected, in silence.

    public Object createPlayer(String resource, String type)
    {
        try {
            Sequencer sequencer;
            try {
                // getSequencer() returns one tied to the default synthesizer; if that cannot be
                // opened, getSequencer(false) gives one with no receiver attached, which can still
                // be opened and run.
                sequencer = MidiSystem.getSequencer();
                sequencer.open();
            } catch (MidiUnavailableException noAudioLine) {
                sequencer = MidiSystem.getSequencer(false);
                sequencer.open();
            }
            // Any exception here, such as bad MIDI data, prints its trace and gives null instead
            // of a player.
            sequencer.setSequence(getClass().getResourceAsStream(resource));
            return sequencer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** loops -1 plays for ever. */
    public static void startPlayer(Object player, int loops)
    {
        Sequencer sequencer = (Sequencer) player;
        // Sequencer counts repeats after the first pass, so loops 2 plays the sequence three
        // times.
        sequencer.setLoopCount(loops);
        sequencer.start();
    }

    /** volume 0..100 as the MIDI channel volume (controller 7) of all 16 channels. */
    public static void setVolume(Object player, int volume)
    {
        try {
            List transmitters = ((Sequencer) player).getTransmitters();
            for (int i = 0; i < transmitters.size(); i++) {
                for (int channel = 0; channel < 16; channel++) {
                    // Scales 0..100 to 0..127 by integer division, e.g. 50 gives 63 and 100 gives
                    // 127; timestamp -1 asks the receiver to act at once.
                    MidiMessage message = new ShortMessage(ShortMessage.CONTROL_CHANGE, channel, 7, volume * 127 / 100);
                    ((Transmitter) transmitters.get(i)).getReceiver().send(message, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closePlayer(Object player)
    {
        Sequencer sequencer = (Sequencer) player;
        // Stops playback, then releases the sequencer's MIDI resources.
        sequencer.stop();
        sequencer.close();
    }

    public void vibrate(int duration)
    {
        // Goes to the MIDlet's Display, whose vibrate prints the length.
        midlet.display.vibrate(duration);
    }
}
