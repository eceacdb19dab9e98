/*
 * Exercises the main menu as 10001, with the tests run in name order. Bob's Query_Stat answer
 * shows how a buddy sees Alice's status. The forget-password test starts with z so that it sorts
 * last, because its restart ends the session the other tests share.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 17, 18 and 19 from the main menu, as 10001 (Alice); Bob (10002) watches her state. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Bob's status query, which reads Alice's state as a buddy sees it.
     */
    static final String BOB_SEES = "VER=1.0&CMD=Query_Stat&SEQ=1&UIN=10002";
    static ItemListCanvas list;

    @BeforeClass
    public static void login() throws Exception {
        list = startAndLogin("10001", "alice123");
    }

    @Test
    public void job17StatusRowsServerAndIcon() {
        menu("My status");
        // The status list leaves out the current state, so Online is missing while Alice is
        // online.
        assertEquals("Away;Invisible;", text(waitForScreen(List.class, "My status")));
        select("Away");
        waitForAnswer(BOB_SEES, "UN=10001&FC=3&ST=30");
        // myStatus holds 30 for Away, and 40 for Invisible below.
        assertEquals(30, list.myStatus);
        menu("My status");
        assertEquals("Online;Invisible;", text(waitForScreen(List.class, "My status")));
        select("Invisible");
        // While Alice is invisible, Bob's query returns no users at all, SN=0.
        waitForAnswer(BOB_SEES, "SN=0");
        assertEquals(40, list.myStatus);
        menu("My status");
        select("Online");
        waitForAnswer(BOB_SEES, "ST=10");
    }

    @Test
    public void job19AboutAndBack() {
        menu("About");
        assertTrue(text(waitForScreen(Form.class, "About")).startsWith("Chat client"));
        press("Back");
        waitForScreen(List.class, "Menu");
        press("Back");
        waitForBuddyList();
    }

    @Test
    public void zJob18ForgetPasswordEmptiesNextStart() throws Exception {
        menu("Forget password");
        waitForBuddyList();
        assertEquals("Password forgotten", field(list, "statusText"));
        // After the restart, both login fields come back empty.
        assertEquals("Number=;Password=;", text(restartMidlet()));
        assertTrue(KQQMIDlet.INSTANCE != null);
    }
}
