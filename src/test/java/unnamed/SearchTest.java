/*
 * Logs in once for the whole class, then drives the find-users chain of Region, Age and Sex lists
 * and checks the result form. One test steps back through the lists, pages both ways through two
 * results and tries to add one of them. The other checks that a search with no match opens no
 * result form, and that a nickname is shown exactly as stored. Each test ends back on the buddy
 * list, which the other test relies on as its starting point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MidletHarness.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: finding users by region, age and sex, as 10001 (Alice). */
public class SearchTest {
    /**
     * Exact result-form texts for the two accounts matching Beijing, 22 - 30, Female; 10005 is
     * listed first and 10010 second.
     */
    static final String ERIN = "Nickname: Erin\nNumber: 10005\nSex: Female\nAge: 27\nRegion: Beijing";
    static final String GINA = "Nickname: Gina\nNumber: 10010\nSex: Female\nAge: 30\nRegion: Beijing";

    @BeforeClass
    public static void login() throws Exception {
        // The login is shared, so a test that does not return to the buddy list breaks the test
        // that runs after it.
        startAndLogin("10001", "alice123");
    }

    /**
     * Chooses one row on each of the three lists in turn; the Sex choice starts the search.
     */
    static void find(String region, String age, String sex) {
        menu("Find users");
        select(region);
        select(age);
        select(sex);
    }

    @Test
    public void listsStepBackThenResultsPageAndAdd() throws Exception {
        menu("Find users");
        waitForScreen(List.class, "Region");
        // Back on the first list returns to the menu, so the chain has to be entered again with
        // select.
        press("Back");
        waitForScreen(List.class, "Menu");
        select("Find users");
        select("Beijing");
        select("22 - 30");
        waitForScreen(List.class, "Sex");
        // Back on Sex goes one list back, to Age, so the age has to be chosen again.
        press("Back");
        waitForScreen(List.class, "Age");
        select("22 - 30");
        select("Female");

        assertEquals(ERIN, text(waitForScreen(Form.class, "Search results")));
        press("Next");
        waitForText(GINA);
        // Next on the last of the two results wraps around to the first, and Previous goes back to
        // the second.
        press("Next");
        waitForText(ERIN);
        press("Previous");
        waitForText(GINA);

        press("Add");
        // Adding 10010 does not add at once; a prompt asks whether to write an authorisation
        // request, and Close on that prompt returns to the same result.
        waitForText("10010 asks for authorisation. Write a request?");
        press("Close");
        waitForText(GINA);
        press("Close");
        waitForBuddyList();
    }

    /** A search that finds no one shows nothing and leaves the next one its form. */
    @Test
    public void noOneFoundThenANicknameHoldingAPlaceholder() {
        // No account matches, so no result form opens, and the second search starts again from the
        // menu.
        find("Beijing", "< 16", "Male");
        find("Beijing", "> 40", "Female");
        // The "%0U" in the nickname is shown as stored, with nothing replaced.
        assertEquals("Nickname: Nora%0U\nNumber: 10017\nSex: Female\nAge: 42\nRegion: Beijing", text(waitForScreen(Form.class, "Search results")));
        press("Close");
        waitForBuddyList();
    }
}
