/*
 * Checks the blacklist as 10010, whose twelve buddies fill more than one page. Each number that is
 * blacklisted leaves the buddy rows and the server's List answer. The eleventh is refused, the
 * list comes back after a restart, and a number taken off is offered as a buddy again.
 * blacklistTopRow does the repeated step and first waits for the previous one to settle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 16: the blacklist, as 10010 (Gina), whose twelve buddies are more than it holds. */
public class BlacklistTest {

    /**
     * Waits until no number in friendList.entries is still a valid buddy and the buddy list is
     * shown. It then puts the cursor on the first row and blacklists that row through the Buddy
     * menu.
     */
    static void blacklistTopRow(final ItemListCanvas list) {
        // Picks the row once the last DelFromList answer has moved its number out of the buddies.
        waitFor("the blacklisted numbers out of the buddies", new Check() {
            public boolean holds(Displayable shown) {
                for (int i = 0; i < KQQMIDlet.friendList.entries.size(); i++) {
                    if (list.isValid((String) KQQMIDlet.friendList.entries.elementAt(i))) {
                        return false;
                    }
                }
                return shown instanceof ItemListCanvas;
            }
        });
        key(list, Canvas.KEY_NUM3);
        menu("Buddy");
        select("Add to blacklist");
    }

    @Test
    public void hidesTenNumbersListsThemAndRemovesOne() throws Exception {
        ItemListCanvas list = startAndLogin("10010", "gina123");
        waitForRows(list, "[10001];10002;10003;10004;10005;10006;10011;10012;");
        blacklistTopRow(list);
        waitForRows(list, "[10002];10003;10004;10005;10006;10011;10012;10013;");
        // After one number is blacklisted, the List answer holds 11 buddies, starting with 10002.
        waitForAnswer("VER=1.0&CMD=List&SEQ=1&UIN=10010", "&SN=11&UN=10002,");
        key(list, -Canvas.RIGHT);
        // Right shows the strangers; blacklisted numbers do not appear there, so the view is
        // empty.
        waitForRows(list, "");
        key(list, -Canvas.LEFT);
        // Nine more make ten, which leaves only the last two buddies as rows.
        for (int i = 0; i < 9; i++) {
            blacklistTopRow(list);
        }
        waitForRows(list, "[10015];10016;");
        blacklistTopRow(list);
        assertEquals("The blacklist holds at most ten numbers.", waitForAlert("Chat"));

        // The list, stored, comes back at the next login.
        restartMidlet();
        press("Login");
        waitForRows(waitForBuddyList(), "[10015];10016;");
        menu("Blacklist");
        assertEquals("10001;10002;10003;10004;10005;10006;10011;10012;10013;10014;", text(waitForScreen(List.class, "Blacklist")));
        select("10004");
        assertEquals("Remove 10004 from the blacklist?", text(waitForScreen(Form.class, "Chat")));
        press("OK");
        // Removed, and offered to be added back: Dave refuses.
        assertEquals("10004 does not accept new buddies.", waitForAlert("Add friend"));
        // Only 10004 was taken out, so nine numbers remain listed.
        assertEquals(9, KQQMIDlet.friendList.entries.size());
        press("Back");
        waitForBuddyList();
    }
}
