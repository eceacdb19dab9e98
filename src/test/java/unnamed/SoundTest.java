/*
 * Stores an account and a sound flag of "0", restarts so that login starts from those settings,
 * and checks that the session begins with sound off. The menu row "Sound on" then turns sound on
 * and stores "1". The same row, now labelled "Sound off", turns it off again and stores "0".
 * Settings are reloaded before each getFlag, so the check reads what was stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 8: the stored sound choice is applied at login, and the menu row flips and stores it. */
public class SoundTest {

    @Test
    public void storedChoiceAppliedThenToggled() throws Exception {
        startServer();
        startMidlet();
        SettingsStore.setAccount("10001", "alice123");
        SettingsStore.setProfile(null, "0", null);
        // The restart is needed so that the stored account and flag are read at start and the
        // Login press uses them.
        restartMidlet();
        press("Login");
        waitForBuddyList();
        assertFalse(KQQMIDlet.sessionState.isEnabled());

        menu("Sound on");
        assertTrue(KQQMIDlet.sessionState.isEnabled());
        SettingsStore.loadSettings();
        assertEquals("1", SettingsStore.getFlag());
        press("Menu");
        assertTrue(text(waitForScreen(List.class, "Menu")).contains("Sound off;"));
        select("Sound off");
        SettingsStore.loadSettings();
        assertEquals("0", SettingsStore.getFlag());
    }
}
