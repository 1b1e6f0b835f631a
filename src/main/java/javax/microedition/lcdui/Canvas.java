/*
 * Base for the screens a Display shows. Subclasses implement paint and may override the key and
 * visibility hooks that the emulator calls, which do nothing by default. repaint paints
 * synchronously on the calling thread into the emulator's single screen image, then asks the
 * window to show it.
 */
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;

import com.ses.j2em.Emulator;

public abstract class Canvas {
    protected abstract void paint(Graphics g);

    public void keyPressed(int keyCode) {
    }

    public void showNotify() {
    }

    public void hideNotify() {
    }

    /**
     * Paints into the emulator's screen image on the caller's thread; the window then shows the
     * finished image.
     */
    public final void repaint() {
        Emulator emulator = Emulator.getInstance();
        BufferedImage screen = emulator.screen;
        synchronized (screen) {
            paint(new Graphics(screen));
        }
        emulator.refresh();
    }
}
