/*
 * Covers sending, receiving and history as 10001, with messages from other accounts posted
 * straight to the server as CLTMSG requests. The tests run in name order on one login and build on
 * each other. The message sent in job06 and Bob's two received in job07 are the three entries that
 * job13 pages through.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6, 7 and 13 as 10001 (Alice); Bob (10002) and Erin (10005) are posted to the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {
    static ItemListCanvas list;

    @BeforeClass
    public static void login() throws Exception {
        list = startAndLogin("10001", "alice123");
        waitForRows(list, "[10002];10003;10004;");
    }

    /**
     * Polls SessionState.count, the unread senders plus waiting notices, until it equals the given
     * number.
     */
    static void waitForUnread(final int count) {
        waitFor(count + " unread", new Check() {
            public boolean holds(Displayable shown) {
                return KQQMIDlet.sessionState.count() == count;
            }
        });
    }

    @Test
    public void job06SendWarnsOnEmptyTextThenReachesServer() throws Exception {
        // FIRE on the selected row, Bob, opens the Message box.
        key(list, -Canvas.FIRE);
        waitForScreen(TextBox.class, "Message");
        // Sending the empty box shows a warning form and sends no request.
        press("Send");
        assertEquals("The message is empty.", text(waitForScreen(Form.class, "Warning")));
        press("Write");
        ((TextBox) waitForScreen(TextBox.class, "Message")).setString("hi Bob, 50% & more");
        press("Send");
        waitForBuddyList();
        waitFor("the sent notice", new Check() {
            public boolean holds(Displayable shown) {
                try {
                    return "Sent".equals(field(list, "statusText"));
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // The text reaches Bob URL-encoded: a space as %20, the comma as %2c, the percent sign as
        // %25 and the ampersand as %26. As a result, the & cannot split the parameters.
        assertTrue(server.answer("VER=1.0&CMD=GetMsgEx&SEQ=1&UIN=10002")
                .endsWith("SN=1&UN=10001&MT=0&MG=hi%20Bob%2c%2050%25%20%26%20more"));
    }

    @Test
    public void job07ReceiveFromBuddyAndStranger() throws Exception {
        // Two posts from Bob and one from Erin, each with its own SEQ.
        server.answer("VER=1.0&CMD=CLTMSG&SEQ=1&UIN=10002&UN=10001&MG=Hello%20Alice");
        server.answer("VER=1.0&CMD=CLTMSG&SEQ=2&UIN=10005&UN=10001&MG=From%20Erin");
        server.answer("VER=1.0&CMD=CLTMSG&SEQ=3&UIN=10002&UN=10001&MG=Again");
        // Bob's two messages share one entry, so the three posts leave two unread senders.
        waitForUnread(2);
        // Bob's avatar bounces and the status bar shows the oldest sender.
        assertEquals(10002L, KQQMIDlet.sessionState.getActiveUin());
        // Erin's message has an entry of its own.
        assertTrue(KQQMIDlet.sessionState.indexOfChat(10005L) >= 0);

        // FIRE on Bob shows his two messages, which are then read.
        waitForName(10002L, "Bob");
        // Key 3 returns the cursor to the first row, Bob.
        key(list, Canvas.KEY_NUM3);
        key(list, -Canvas.FIRE);
        String chat = text(waitForScreen(Form.class, "Bob"));
        // Each message is prefixed with the sender's number and a colon, and the two are joined by
        // a newline in arrival order.
        assertTrue(chat, chat.contains("10002:Hello Alice\n") && chat.endsWith("10002:Again"));
        // Showing Bob's chat marked it as read, which leaves only Erin's.
        assertEquals(1, KQQMIDlet.sessionState.count());
        press("Reply");
        waitForScreen(TextBox.class, "Message");
        press("Close");

        // Erin is not a buddy: she joins the strangers with her name; key 5 reads her message.
        key(list, -Canvas.RIGHT);
        waitForRows(list, "[10005];");
        waitForName(10005L, "Erin");
        // Key 5 opens the unread chat of the selected stranger.
        key(list, Canvas.KEY_NUM5);
        assertTrue(text(waitForScreen(Form.class, "Erin")).endsWith("10005:From Erin"));
        press("Close");
        key(list, -Canvas.LEFT);

        // The menu's read row is there only while something is unread.
        server.answer("VER=1.0&CMD=CLTMSG&SEQ=4&UIN=10003&UN=10001&MG=Carol%20here");
        // Erin's chat was read, so Carol's new message brings the count back to one.
        waitForUnread(1);
        waitForName(10003L, "Carol");
        menu("Read message");
        assertTrue(text(waitForScreen(Form.class, "Carol")).endsWith("10003:Carol here"));
        press("Close");
        press("Menu");
        // Once Carol's chat is read, nothing is unread and the menu has no Read message row.
        assertTrue(!text(waitForScreen(List.class, "Menu")).contains("Read message"));
        press("Back");
    }

    @Test
    public void job13HistoryShowsSentAndReceivedWithNextAndClose() {
        // History starts at the oldest entry, the message sent in job06, followed by Bob's two.
        key(list, Canvas.KEY_NUM3);
        press("Menu");
        select("Buddy");
        select("History");
        String first = text(waitForScreen(Form.class, "History"));
        // Each entry begins with the date and time, then the sender's number, a colon and the
        // text.
        assertTrue(first, first.matches("\\d+/\\d+ \\d+:\\d\\d:\\d\\d\n10001:hi Bob, 50% & more"));
        press("Next");
        waitFor("the next entry", new Check() {
            public boolean holds(Displayable shown) {
                return text(shown).endsWith("10002:Hello Alice");
            }
        });
        press("Next");
        waitFor("the last entry", new Check() {
            public boolean holds(Displayable shown) {
                return text(shown).endsWith("10002:Again");
            }
        });
        press("Close");

        // Dave has no history.
        key(list, Canvas.KEY_NUM6);
        press("Menu");
        select("Buddy");
        select("History");
        assertEquals("No messages.", text(waitForScreen(Form.class, "History")));
        press("Close");
        waitForBuddyList();
    }
}
