/*
 * Runs three buddy-menu jobs in name order on one login as 10001. Job 12 views Bob's info, job 14
 * deletes 10003 so that it becomes a stranger, and job 15 adds that stranger back. Job 15 relies
 * on job 14 leaving the strangers view shown with 10003 as its only row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12, 14 and 15 from the buddy menu, as 10001 (Alice). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuddyMenuTest {
    static ItemListCanvas list;

    @BeforeClass
    public static void login() throws Exception {
        list = startAndLogin("10001", "alice123");
        waitForRows(list, "[10002];10003;10004;");
    }

    /**
     * Opens the Buddy submenu for the row under the cursor and picks an entry there.
     */
    static void buddyMenu(String row) {
        menu("Buddy");
        select(row);
    }

    @Test
    public void job12InfoFormAndReturn() {
        buddyMenu("View info");
        assertEquals("Nickname: Bob\nNumber: 10002\nSex: Male\nAge: 28\nRegion: Shanghai", text(waitForScreen(Form.class, "Info")));
        press("Close");
        waitForBuddyList();
    }

    @Test
    public void job14DeleteMovesBuddyToStrangers() throws Exception {
        // Moves the cursor from 10002 to 10003, so the delete targets Carol.
        key(list, -Canvas.DOWN);
        buddyMenu("Delete buddy");
        assertEquals("Delete 10003 from your buddies?", text(waitForScreen(Form.class, "Chat")));
        press("Delete");
        waitForRows(list, "10002;[10004];");
        assertEquals("Buddy deleted", field(list, "statusText"));
        // The server's List answer for 10001 must no longer name 10003.
        assertTrue(server.answer("VER=1.0&CMD=List&SEQ=1&UIN=10001").endsWith("UN=10002,10004"));
        key(list, -Canvas.RIGHT);
        waitForRows(list, "[10003];");
    }

    @Test
    public void job15AddStrangerAsBuddy() {
        buddyMenu("Add as buddy");
        waitForText("10003 was added to your buddy list.");
        press("Back");
        waitForRows(waitForBuddyList(), "");
        // Back on the buddies, the cursor row is not fixed, so the brackets are stripped before
        // looking for 10003.
        key(list, -Canvas.LEFT);
        waitFor("Carol among the buddies", new Check() {
            public boolean holds(Displayable shown) {
                return rows(list).replaceAll("[\\[\\]]", "").contains("10003;");
            }
        });
    }
}
