/*
 * Starts the MIDlet once for the class and expects an empty login form. Methods run in name order
 * because the last one exits the MIDlet, and the others need it running. One test stores an
 * account and restarts to see the filled-in number and masked password. Another pauses on the help
 * screen, shows another screen, then resumes and expects the very same help Form object back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 3 and 22: the login form at start, its help and exit commands, pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndHelpTest {

    @BeforeClass
    public static void start() throws Exception {
        // The login form's text lists each field as name=value; at the first start both are
        // expected to be empty.
        assertEquals("Number=;Password=;", text(startMidlet()));
    }

    @Test
    public void job1SavedNumberIsFilledInAndPasswordMasked() throws Exception {
        SettingsStore.setAccount("10002", "secret");
        // The password is masked with one asterisk per character, so "secret" (six characters)
        // becomes six asterisks.
        assertEquals("Number=10002;Password=******;", text(restartMidlet()));
    }

    @Test
    public void job22ResumeShowsTheScreenOfThePause() {
        press("Help");
        Displayable help = waitForScreen(Form.class, "Help");
        KQQMIDlet.INSTANCE.pauseApp();
        KQQMIDlet.display.setCurrent(new Form("Other"));
        waitForScreen(Form.class, "Other");
        KQQMIDlet.INSTANCE.startApp();
        // assertSame demands the Form object that was current at pause, not merely a new Form with
        // the same title.
        assertSame(help, waitForScreen(Form.class, "Help"));
        // Going back to the login form leaves the next test its starting screen.
        press("Back");
    }

    @Test
    public void job3ZHelpThenExit() {
        press("Help");
        assertTrue(text(waitForScreen(Form.class, "Help")).startsWith("Enter your number"));
        press("Back");
        waitForScreen(Form.class, "Login");

        press("Exit");
        // After Exit, the emulator no longer reports this MIDlet instance as the current one.
        assertNotSame(KQQMIDlet.INSTANCE, MIDletBridge.getCurrentMIDlet());
    }
}
