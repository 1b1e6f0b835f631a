/*
 * Runs a MIDlet on the desktop. main creates the single Emulator, whose screen image is sized from
 * Display when it is built. It then instantiates the named Scene class reflectively and builds the
 * Swing window on the event thread, and only then calls the MIDlet's start, so key and window
 * events always find a window and a midlet. Canvas.repaint paints into screen under its lock and
 * then calls refresh, and paintComponent copies the image under the same lock. Keys become MIDP
 * codes through keyCode and go to whatever Canvas the MIDlet's Display holds; closing the window
 * stops the MIDlet and ends the JVM.
 */
package com.ses.j2em;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.Scene;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The desktop emulator: a window that shows the emulated screen and hands keys and window events
 * to the MIDlet's current Canvas. Start: java -jar target/j2em-1.0.jar [MIDlet class, default
 * app.App].
 */
public final class Emulator {
    /**
     * Created lazily by getInstance; the screen size it captures is fixed from then on, so later
     * changes to j2em.width or j2em.height don't resize the image.
     */
    private static Emulator instance;

    /** The emulated screen; Canvas.repaint paints into it. */
    public final BufferedImage screen;
    /**
     * Set by main before the window opens; current and close read it without a null check.
     */
    Scene midlet;
    private JFrame frame;
    private JComponent view;

    private Emulator() {
        // The size is read once from Display's system properties, and a new TYPE_INT_RGB image
        // starts all black.
        screen = new BufferedImage(Display.getWidth(), Display.getHeight(), BufferedImage.TYPE_INT_RGB);
    }

    /**
     * synchronized so that main and a thread calling Canvas.repaint cannot create two instances.
     */
    public static synchronized Emulator getInstance() {
        if (instance == null) {
            instance = new Emulator();
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        final Emulator emulator = getInstance();
        String name = args.length > 0 ? args[0] : "app.App";
        // The class must be a Scene subclass with an accessible no-argument constructor; anything
        // else throws here and main ends before a window opens.
        emulator.midlet = (Scene) Class.forName(name).getDeclaredConstructor().newInstance();
        // invokeAndWait blocks until the window exists, so start runs only after view is set and
        // refresh can reach it.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                emulator.openWindow();
            }
        });
        emulator.midlet.start();
    }

    private void openWindow() {
        view = new JComponent() {
            protected void paintComponent(Graphics g) {
                // Same lock as Canvas.repaint, so this copy never sees a frame that is still being
                // painted.
                synchronized (screen) {
                    g.drawImage(screen, 0, 0, null);
                }
            }
        };
        view.setPreferredSize(new Dimension(screen.getWidth(), screen.getHeight()));
        frame = new JFrame("j2em");
        // Closing goes through windowClosing instead, so the MIDlet is stopped before the program
        // exits.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setResizable(false);
        frame.add(view);
        // Keys are listened to on the view, not the frame, so it must be focusable and take focus
        // after the frame is shown.
        view.setFocusable(true);
        view.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int code = keyCode(e);
                Canvas canvas = current();
                // Unmapped keys give 0 and are dropped; before the MIDlet sets a Canvas there is
                // nothing to receive them.
                if (code != 0 && canvas != null) {
                    canvas.keyPressed(code);
                }
            }
        });
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }

            // Minimising maps to hideNotify and restoring to showNotify on whichever Canvas is
            // current at that moment.
            public void windowIconified(WindowEvent e) {
                Canvas canvas = current();
                if (canvas != null) {
                    canvas.hideNotify();
                }
            }

            public void windowDeiconified(WindowEvent e) {
                Canvas canvas = current();
                if (canvas != null) {
                    canvas.showNotify();
                }
            }
        });
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        view.requestFocusInWindow();
    }

    /**
     * MIDP key codes: digits are their characters ('5' is KEY_NUM5, 53), arrows -1..-4 (up, down,
     * left, right), Enter is select (-5), F1 and F2 the left and right soft keys (-6, -7); 0 for
     * any other key.
     */
    private static int keyCode(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP: return -1;
            case KeyEvent.VK_DOWN: return -2;
            case KeyEvent.VK_LEFT: return -3;
            case KeyEvent.VK_RIGHT: return -4;
            case KeyEvent.VK_ENTER: return -5;
            case KeyEvent.VK_F1: return -6;
            case KeyEvent.VK_F2: return -7;
        }
        // Digits are matched by the typed character rather than the key code, so any key producing
        // '0'..'9' returns that character's value, e.g. '5' gives 53.
        char c = e.getKeyChar();
        return c >= '0' && c <= '9' ? c : 0;
    }

    /**
     * Null when the MIDlet has no Display yet or the Display holds no Canvas.
     */
    private Canvas current() {
        Display display = midlet.display;
        return display == null ? null : display.getCurrent();
    }

    /** Has the window show the screen image anew. */
    public void refresh() {
        // view is null when no window was opened, as when a MIDlet is started without main;
        // painting still goes into screen, it is just not shown.
        if (view != null) {
            view.repaint();
        }
    }

    /** The window closed: the MIDlet stops, then the program ends. */
    void close() {
        midlet.stop(true);
        exit();
    }

    public void exit() {
        if (frame != null) {
            frame.dispose();
        }
        // Ends the JVM even if a game thread is still running.
        System.exit(0);
    }

    /** A record store's file, in the folder j2em.store (by default .j2em under the user's home). */
    public File getStoreFile(String name) {
        // The property is read on each call; e.g. with no property set, name "scores" gives the
        // file scores.rms in .j2em under the user's home.
        String folder = System.getProperty("j2em.store",
                new File(System.getProperty("user.home"), ".j2em").getPath());
        return new File(folder, name + ".rms");
    }
}
