package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MidletHarness.*;

import com.nokia.mid.appl.kqq.KQQMIDlet;


import org.junit.Test;

/** Job 5: online states and faces from Query_Stat, names of offline buddies from GetInfo. */
public class StatusAndNamesTest {

    @Test
    public void onlineBuddyFirstAndEveryNameArrives() throws Exception {
        startServer();
        // A matching login sets 10003 to state 10, online, before 10001 asks for states.
        server.answer("VER=1.0&CMD=Login&SEQ=1&UIN=10003&PS=" + PasswordEncoder.encode("carol123"));
        startMidlet();
        submitLogin("10001", "alice123");
        final ItemListCanvas list = waitForBuddyList();

        // Carol is online, so she comes first; Bob and Dave are offline.
        waitForRows(list, "[10003];10002;10004;");
        FriendList2 buddies = KQQMIDlet.buddyStore;
        int carol = buddies.indexOfUin(10003L);
        assertEquals(10, buddies.getState(carol));
        assertEquals(9, buddies.getFace(carol));
        assertEquals(1, buddies.isOnline(carol));
        assertEquals(0, buddies.isOnline(buddies.indexOfUin(10002L)));
        // Offline buddies get names only from later GetInfo replies, so wait; Carol's came with
        // her state.
        waitForName(10002L, "Bob");
        waitForName(10004L, "Dave D");
        assertEquals("Carol", buddies.getDisplayName(10003L));
    }
}
