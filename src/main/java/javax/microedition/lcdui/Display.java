/*
 * Holds the Canvas that the emulator sends keys and visibility events to, and reports the screen
 * size from system properties on every call.
 */
package javax.microedition.lcdui;

/**
 * The MIDlet's display: the Canvas it shows and the screen size, 240x320 unless the system
 * properties j2em.width and j2em.height say otherwise. vibrate is a device stand-in: there is no
 * motor, so it only prints a line naming the length.
 */
public class Display {
    private Canvas current;

    public static int getWidth() {
        // Read on each call, whereas Emulator reads it once when it builds its screen image, so
        // changing the property later changes what callers get here but not the image size.
        return Integer.getInteger("j2em.width", 240).intValue();
    }

    public static int getHeight() {
        return Integer.getInteger("j2em.height", 320).intValue();
    }

    public void setCurrent(Canvas canvas) {
        current = canvas;
    }

    public Canvas getCurrent() {
        return current;
    }

    public void vibrate(int duration) {
        System.out.println("vibrate: " + duration + " ms");
    }
}
