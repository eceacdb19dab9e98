package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 3: the login form at start, its help and exit commands. */
public class StartAndHelpTest {

    @Test
    public void startShowsLoginFormThenHelpAndExit() {
        Form login = startMidlet();
        assertEquals("Number=;Password=;", text(login));

        // A saved number is filled in at the next start, its password masked.
        SettingsStore.setAccount("10002", "secret");
        KQQMIDlet.INSTANCE.startApp();
        assertEquals("Number=10002;Password=******;", text(waitForScreen(Form.class, "Login")));

        press("Help");
        assertTrue(text(waitForScreen(Form.class, "Help")).startsWith("Enter your number"));
        press("Back");
        waitForScreen(Form.class, "Login");

        press("Exit");
        assertNotSame(KQQMIDlet.INSTANCE, MIDletBridge.getCurrentMIDlet());
    }
}
