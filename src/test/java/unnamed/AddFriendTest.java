/*
 * Drives the add-friend flow as 10001 and checks each outcome the client shows: malformed or
 * unknown numbers, a number already listed, a free add whose name arrives later, an add that needs
 * a request note, and a refusal. All of it runs in one test method, so each step starts from the
 * list that the earlier steps leave behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;


import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: adding a friend by number, as 10001 (Alice). */
public class AddFriendTest {
    /**
     * Set once at login and kept, so that later steps check rows on the same canvas.
     */
    static ItemListCanvas list;

    @BeforeClass
    public static void login() throws Exception {
        list = startAndLogin("10001", "alice123");
    }

    /**
     * Opens Add friend from the main menu, types the number into the Number box and confirms; the
     * caller waits for whatever follows.
     */
    static void add(String number) {
        menu("Add friend");
        ((TextBox) waitForScreen(TextBox.class, "Number")).setString(number);
        press("OK");
    }

    @Test
    public void numberChecksThenTheThreeAnswers() {
        add("1234");
        assertEquals("Invalid number.", waitForAlert("Add friend"));
        add("10000");
        assertEquals("Invalid number.", waitForAlert("Add friend"));
        add("10002");
        assertEquals("10002 is already in your list.", waitForAlert("Add friend"));

        // Frank may be added freely: added at once, and his name follows.
        add("10006");
        waitForText("10006 was added to your buddy list.");
        press("Back");
        waitForBuddyList();
        waitForBuddy(list, "10006");
        waitForName(10006L, "Frank");

        // Erin must be asked: the request goes with a note.
        add("10005");
        waitForText("10005 asks for authorisation. Write a request?");
        press("Write");
        ((TextBox) waitForScreen(TextBox.class, "Note")).setString("It is Alice");
        press("OK");
        waitForBuddyList();
        // The request reaches 10005 as a kind-2 message in her GetMsgEx answer, with the note
        // URL-encoded: "It is Alice" becomes It%20is%20Alice.
        waitForAnswer("VER=1.0&CMD=GetMsgEx&SEQ=1&UIN=10005", "UN=10001&MT=2&MG=It%20is%20Alice");

        // Mia refuses.
        add("10016");
        assertEquals("10016 does not accept new buddies.", waitForAlert("Add friend"));
        // A number that refuses must not have been put in the list.
        assertTrue(!list.isValid("10016"));
    }
}
