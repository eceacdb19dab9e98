/*
 * Tries the login form with each failing input in turn and checks its alert. A good login follows,
 * and then the stored settings are reloaded to confirm that the number and password were saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import org.junit.Test;

/** Job 2: each login alert, then a good login that saves number and password. */
public class LoginTest {

    @Test
    public void alertsThenBuddyListAndSavedAccount() throws Exception {
        startServer();
        String serverUrl = KQQMIDlet.serverUrl;
        startMidlet();

        submitLogin("1234", "alice123");
        assertEquals("Invalid number.", waitForAlert("Login"));
        submitLogin("10001", "wrong");
        assertEquals("Wrong password.", waitForAlert("Login"));
        // An unknown account gets the same alert as a malformed number.
        submitLogin("10099", "alice123");
        assertEquals("Invalid number.", waitForAlert("Login"));
        // Nothing answers on loopback port 1, so the client reports that it cannot reach the
        // server.
        KQQMIDlet.serverUrl = "http://127.0.0.1:1/";
        submitLogin("10001", "alice123");
        assertEquals("Cannot reach the server.", waitForAlert("Login"));

        KQQMIDlet.serverUrl = serverUrl;
        submitLogin("10001", "alice123");
        // The cursor's brackets are stripped, because only the numbers are compared.
        assertEquals("10002;10003;10004;", rows(waitForBuddyList()).replaceAll("[\\[\\]]", ""));
        SettingsStore.loadSettings();
        assertEquals("10001", SettingsStore.getAccount());
        assertEquals("alice123", SettingsStore.getPassword());
    }
}
