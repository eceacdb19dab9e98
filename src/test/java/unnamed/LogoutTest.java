package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 20: Logout reaches the server, the names are saved for the next login, the MIDlet quits. */
public class LogoutTest {
    static final String BOB_SEES = "VER=1.0&CMD=Query_Stat&SEQ=1&UIN=10002";

    @Test
    public void logoutSavesNamesAndQuits() throws Exception {
        startAndLogin("10001", "alice123");
        assertTrue(server.answer(BOB_SEES).contains("UN=10001"));
        waitFor("the names", new Check() {
            public boolean holds(Displayable shown) {
                return KQQMIDlet.buddyStore.getDisplayName(10004L).equals("Dave D");
            }
        });

        press("Exit");
        assertEquals("Log out and quit?", text(waitForScreen(Form.class, "Chat")));
        press("OK");
        waitFor("the MIDlet to quit", new Check() {
            public boolean holds(Displayable shown) {
                return MIDletBridge.getCurrentMIDlet() != KQQMIDlet.INSTANCE;
            }
        });
        assertTrue(server.answer(BOB_SEES).contains("SN=0"));

        // The next login restores the saved names before any GetInfo reply.
        KQQMIDlet.buddyStore.clear();
        KQQMIDlet.buddyStore.addItems(new String[] {"10002", "10003", "10004"});
        KQQMIDlet.buddyStore.reload();
        assertEquals("Bob", KQQMIDlet.buddyStore.getDisplayName(10002L));
        assertEquals("Dave D", KQQMIDlet.buddyStore.getDisplayName(10004L));
        assertNotSame(KQQMIDlet.INSTANCE, MIDletBridge.getCurrentMIDlet());
    }
}
