/*
 * Logs in as 10001, then has the in-process server take six requests as if other accounts had sent
 * them: five buddy-list notices and one chat message. It then reads them one at a time from the
 * buddy list with the 5 key and checks each notice form's text and commands. The accept path is
 * checked against the server's own records, and the reject path is made to fail by stopping the
 * server first. The chat was queued third but is read last, after all the notices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 9: friend notices for 10001 (Alice), posted by other accounts to the stand-in. */
public class NoticesTest {

    /**
     * Waits for the buddy list to be current before pressing 5, because the list only comes back
     * after the previous form or alert is closed; pressing earlier would send the key to the wrong
     * screen.
     */
    static void readNext(ItemListCanvas list) {
        waitForBuddyList();
        key(list, Canvas.KEY_NUM5);
    }

    @Test
    public void noticesShowAndAreAnswered() throws Exception {
        ItemListCanvas list = startAndLogin("10001", "alice123");
        server.answer("VER=1.0&CMD=AddToList&SEQ=1&UIN=10006&UN=10001");
        // From here on, CD=2 is expected to show as a request carrying the RS note, CD=1 as an
        // acceptance and CD=0 as a decline, as the assertions below check; RS is URL-encoded, so
        // "Hi%20Alice" is read as "Hi Alice".
        server.answer("VER=1.0&CMD=Ack_AddToList&SEQ=1&UIN=10005&UN=10001&CD=2&RS=Hi%20Alice");
        server.answer("VER=1.0&CMD=CLTMSG&SEQ=1&UIN=10002&UN=10001&MG=Hello");
        server.answer("VER=1.0&CMD=Ack_AddToList&SEQ=1&UIN=10016&UN=10001&CD=1&RS=Sure");
        server.answer("VER=1.0&CMD=Ack_AddToList&SEQ=1&UIN=10015&UN=10001&CD=0&RS=");
        server.answer("VER=1.0&CMD=Ack_AddToList&SEQ=1&UIN=10011&UN=10001&CD=2&RS=Me%20too");
        // Waits until all six items are on the client (count 6, of which 5 pending) so later reads
        // don't race the polling; this also matters because the server is stopped later and cannot
        // deliver anything after that.
        waitFor("five notices and a chat", new Check() {
            public boolean holds(Displayable shown) {
                return KQQMIDlet.sessionState.count() == 6 && KQQMIDlet.sessionState.getPendingCount() == 5;
            }
        });

        // Frank added Alice: view his profile, then add him back.
        readNext(list);
        // The add notice from 10006 has no note, since AddToList sends no RS.
        assertEquals("10006 added you to his/her friend list.", text(waitForScreen(Form.class, "Friend notice")));
        press("View");
        assertEquals("Nickname: Frank\nNumber: 10006\nSex: Male\nAge: 45\nRegion: Beijing", text(waitForScreen(Form.class, "Info")));
        // Back from the profile returns to the same notice, which still offers Add.
        press("Back");
        waitForScreen(Form.class, "Friend notice");
        press("Add");
        waitForText("10006 was added to your buddy list.");
        // The added number must also appear as a row in the buddy list, not only in the
        // confirmation text.
        waitForBuddy(list, "10006");
        press("Back");
        press("Close");

        // Erin asks with a note; Alice accepts with a note of her own.
        readNext(list);
        assertEquals("10005 asks to add you as a buddy:\nHi Alice", text(waitForScreen(Form.class, "Friend notice")));
        // Accept first asks for a note in a TextBox; the text set there is what 10005 receives, as
        // checked further down.
        press("Accept");
        ((TextBox) waitForScreen(TextBox.class, "Note")).setString("Welcome");
        press("OK");
        waitForScreen(Form.class, "Friend notice");
        press("Close");
        // Waits until the server's List reply for 10005 holds 10001 as its only buddy, which shows
        // the accept reached the server and was stored.
        waitForAnswer("VER=1.0&CMD=List&SEQ=1&UIN=10005", "SN=1&UN=10001");

        // Mia accepted and Leo declined Alice's requests.
        readNext(list);
        assertEquals("10016 accepted your request:\nSure", text(waitForScreen(Form.class, "Friend notice")));
        press("Back");
        readNext(list);
        assertEquals("10015 declined your request.", text(waitForScreen(Form.class, "Friend notice")));
        press("Back");

        // Hank's request, rejected while the server is down, fails with its alert.
        readNext(list);
        assertEquals("10011 asks to add you as a buddy:\nMe too", text(waitForScreen(Form.class, "Friend notice")));
        // Checked while the server is still up: 10005's queue holds the accept as kind 4 with the
        // Welcome note.
        assertTrue(server.answer("VER=1.0&CMD=GetMsgEx&SEQ=1&UIN=10005").contains("MT=4&MG=Welcome"));
        // Once the server is stopped, the Reject request cannot get through, so the client shows
        // its failure alert. The server is not restarted, so the chat read last must already be on
        // the client.
        server.stop();
        press("Reject");
        assertEquals("Request failed.", waitForAlert("Chat"));
        press("Close");

        // The chat waited behind the notices.
        readNext(list);
        // The chat form is titled with the sender's nickname, and its text ends with
        // "number:message".
        assertTrue(text(waitForScreen(Form.class, "Bob")).endsWith("10002:Hello"));
    }
}
