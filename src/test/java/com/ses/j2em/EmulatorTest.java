/*
 * Exercises the life cycle of a Scene and of the Emulator window. Life records when its start and
 * stop hooks run. exitStatus runs a call that ends the program under a security manager that turns
 * System.exit into a caught exception, so the test can check both the exit status and the state
 * left behind.
 */
package com.ses.j2em;

import static org.junit.Assert.*;

import java.security.Permission;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.Scene;

import org.junit.Test;

import app.App;
import unnamed.Platform;

public class EmulatorTest {
    /** Runs what ends the program, with the exit caught; returns the exit status, -1 for none. */
    static int exitStatus(Runnable ending) {
        // A one-element array lets the anonymous manager hand the status back; it stays -1 when
        // nothing exits.
        final int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Granting every permission keeps the code under test running and lets the finally
            // block remove this manager again.
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the exit and unwinds back to run, where the exception is
                // swallowed.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            ending.run();
        } catch (SecurityException exited) {
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    static class Life extends Scene {
        boolean started;
        Display displayOnStop;

        protected void onStart() {
            started = true;
        }

        protected void onStop() {
            displayOnStop = display;
        }
    }

    @Test
    public void midletStartsStopsAndEndsTheProgram() {
        Life midlet = new Life();
        midlet.start();
        assertTrue(midlet.started);
        Display display = midlet.display;
        // onStop must still see the display that start set up; only after it returns is the
        // display cleared.
        midlet.stop(true);
        assertSame(display, midlet.displayOnStop);
        assertNull(midlet.display);
        try {
            Scene.isAvailable();
            fail();
        } catch (ConnectionNotFoundException expected) {
        }
        assertEquals(0, exitStatus(Scene::releaseAll));
    }

    @Test
    public void closingTheWindowStopsTheGameThreadAndEnds() {
        App app = new App();
        Emulator emulator = Emulator.getInstance();
        emulator.midlet = app;
        app.start();
        Thread game = Platform.instance.thread;
        assertTrue(game.isAlive());
        // Because the exit is intercepted, the checks below see what close leaves at the moment it
        // exits: the game thread has already finished and the display is released.
        assertEquals(0, exitStatus(emulator::close));
        assertFalse(game.isAlive());
        assertNull(app.display);
    }
}
