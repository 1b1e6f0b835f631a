package javax.microedition.midlet;

import com.ses.j2em.Emulator;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

/**
 * Serves as a base class: subclasses implement onStart and onStop, and start and stop are final
 * wrappers around them.
 */
public abstract class Scene {
    public Display display;

    public Scene() {
        display = new Display();
    }

    public static boolean isAvailable()
            throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException("Not implemented");
    }

    /**
     * Exits the whole emulator, not one scene.
     */
    public static void releaseAll() {
        Emulator.getInstance().exit();
    }

    protected abstract void onStart();

    protected abstract void onStop();

    public final void start() {
        onStart();
    }

    /**
     * onStop runs before display is cleared, so it can still use the Display; afterwards
     * display is null.
     */
    public final void stop(boolean force) {
        onStop();
        display = null;
    }
}
