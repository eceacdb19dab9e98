package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MidletHarness.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4: the buddy list follows the keys. 10010 has twelve buddies, more than a page holds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {
    // The emulated screen holds eight rows.
    static final String FIRST_PAGE = "10001;10002;10003;10004;10005;10006;10011;10012;";
    /**
     * Twelve buddies on an eight-row page: the last page ends at 10016 with the cursor on it.
     */
    static final String LAST_PAGE = "10005;10006;10011;10012;10013;10014;10015;[10016];";

    @Test
    public void keysMoveCursorPagesFilterAndLists() throws Exception {
        ItemListCanvas list = startAndLogin("10010", "gina123");
        // substring(6) drops "10001;", six characters, so the row can be put back in brackets;
        // substring(12) drops two rows.
        waitForRows(list, "[10001];" + FIRST_PAGE.substring(6));

        key(list, -Canvas.DOWN);
        assertEquals("10001;[10002];" + FIRST_PAGE.substring(12), rows(list));
        // 6 jumps to the last buddy and 3 back to the first; 4 and 1 below do the same, and Up on
        // the first row stays put.
        key(list, Canvas.KEY_NUM6);
        assertEquals(LAST_PAGE, rows(list));
        key(list, Canvas.KEY_NUM3);
        assertEquals("[10001];" + FIRST_PAGE.substring(6), rows(list));
        key(list, -Canvas.UP);
        assertEquals("[10001];" + FIRST_PAGE.substring(6), rows(list));
        key(list, Canvas.KEY_NUM4);
        assertEquals(LAST_PAGE, rows(list));
        key(list, Canvas.KEY_NUM1);
        assertEquals("[10001];" + FIRST_PAGE.substring(6), rows(list));

        // * hides the offline buddies (all of them here) and shows them again.
        key(list, Canvas.KEY_STAR);
        assertEquals("", rows(list));
        key(list, Canvas.KEY_STAR);
        assertEquals("[10001];" + FIRST_PAGE.substring(6), rows(list));

        // Right shows the strangers (none yet), left the buddies again.
        key(list, -Canvas.RIGHT);
        assertEquals("", rows(list));
        key(list, -Canvas.LEFT);
        assertEquals("[10001];" + FIRST_PAGE.substring(6), rows(list));

        // # switches the status bar from the list's name to the connection text.
        key(list, Canvas.KEY_POUND);
        // statusBarMode is read by reflection: 1 shows the list's name, 2 the connection text.
        assertEquals(2, field(list, "statusBarMode"));
        key(list, Canvas.KEY_POUND);
        assertEquals(1, field(list, "statusBarMode"));
    }

    @Test
    public void tallScreenShowsTenRowsAtMost() throws Exception {
        // device is static, so it stays set for later tests in this JVM; the name order runs the
        // default-device test first.
        device = "tall/device.xml";
        restartMidlet();
        submitLogin("10010", "gina123");
        // The tall screen shows ten rows, 10001 to 10014, two more than the default one.
        waitForRows(waitForBuddyList(), "[10001];" + FIRST_PAGE.substring(6) + "10013;10014;");
    }
}
