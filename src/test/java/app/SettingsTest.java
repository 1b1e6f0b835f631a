/*
 * Checks that settings saved by App.saveSettings survive a restart. The j2em.store property points
 * stores at a temporary folder and the values are saved to one file there. The cached stores and
 * the platform are then dropped, so the second App start must read the values back from that file
 * alone.
 */
package app;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.Platform;

public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedSettingsAreReadBackByTheNextStart() throws Exception {
        File stores = folder.newFolder();
        System.setProperty("j2em.store", stores.getPath());
        new App().start();
        // Starting with no saved settings must not create any store file.
        assertEquals(0, stores.list().length);

        App.volume = 30;
        App.soundEnabled = false;
        App.difficulty = 2;
        App.saveSettings();
        assertEquals(1, stores.list().length);

        // The next start has only the file, not the store kept in memory.
        Field open = RecordStore.class.getDeclaredField("stores");
        open.setAccessible(true);
        ((Map) open.get(null)).clear();
        // The first start's platform is paused and dropped so the second start does not carry it
        // over.
        Platform.instance.pause(false);
        Platform.instance = null;
        new App().start();
        assertEquals(30, App.volume);
        assertFalse(App.soundEnabled);
        assertEquals(2, App.difficulty);
    }
}
