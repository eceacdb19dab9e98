package unnamed;

import static org.junit.Assert.assertEquals;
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
        // Before logout Bob's status query lists Alice.
        assertTrue(server.answer(BOB_SEES).contains("UN=10001"));
        waitForName(10004L, "Dave D");

        press("Exit");
        assertEquals("Log out and quit?", text(waitForScreen(Form.class, "Chat")));
        press("OK");
        waitFor("the MIDlet to quit", new Check() {
            public boolean holds(Displayable shown) {
                return MIDletBridge.getCurrentMIDlet() != KQQMIDlet.INSTANCE;
            }
        });
        // After logout Bob's query finds no one online.
        assertTrue(server.answer(BOB_SEES).contains("SN=0"));

        // The next login shows the saved names before any GetInfo reply.
        assertEquals("Number=10001;Password=******;", text(restartMidlet()));
        press("Login");
        waitForBuddyList();
        // GetInfo brings one name at a time, the saved ones come together.
        waitFor("a name", new Check() {
            public boolean holds(Displayable shown) {
                return !KQQMIDlet.buddyStore.getDisplayName(10002L).equals("10002");
            }
        });
        assertEquals("Dave D", KQQMIDlet.buddyStore.getDisplayName(10004L));
        assertEquals("Carol", KQQMIDlet.buddyStore.getDisplayName(10003L));
    }
}
