package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 21: five minutes without a reply give the retry form; a new login brings the list back. */
public class ConnectionLostTest {

    @Test
    public void retryFormThenNewLoginBringsListBack() throws Exception {
        ItemListCanvas list = startAndLogin("10001", "alice123");
        waitForRows(list, "[10002];10003;10004;");

        // 600 ticks of 500 ms with no successful reply.
        for (int i = 0; i <= 600; i++) {
            KQQMIDlet.connection.tick();
        }
        assertEquals("No answer from the server for five minutes.", text(waitForScreen(Form.class, "Connection lost")));
        // The lost connection empties the buddy store; the new login must fill it again.
        assertEquals(0, KQQMIDlet.buddyStore.getPrimaryCount());
        press("Cancel");

        submitLogin("10001", "alice123");
        waitForRows(waitForBuddyList(), "[10002];10003;10004;");
        assertEquals(3, KQQMIDlet.buddyStore.getPrimaryCount());
    }
}
