package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import chatserver.ChatServer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet as MicroEmulator's Headless launcher does and drives it as a user would. */
public class MidletHarness {

    /**
     * waitFor calls holds once per poll with the current screen, never with null.
     */
    public interface Check {
        boolean holds(Displayable shown);
    }

    public static ChatServer server;

    /** The phone that the launcher plays: MicroEmulator's own, or a test one such as tall/device.xml. */
    public static String device = "org/microemu/device/default/device.xml";

    /** Starts the chat server stand-in on a free loopback port and points the MIDlet at it. */
    public static void startServer() throws Exception {
        server = new ChatServer("stubs/chatserver/accounts.txt");
        KQQMIDlet.serverUrl = "http://127.0.0.1:" + server.start(0) + "/";
    }

    /** Fills the login form and presses Login. */
    public static void submitLogin(String number, String password) {
        Form login = (Form) waitForScreen(Form.class, "Login");
        ((TextField) login.get(0)).setString(number);
        ((TextField) login.get(1)).setString(password);
        press("Login");
    }

    /** Starts the stand-in and the MIDlet and logs in; returns the buddy list. */
    public static ItemListCanvas startAndLogin(String number, String password) throws Exception {
        startServer();
        startMidlet();
        submitLogin(number, password);
        return waitForBuddyList();
    }

    public static ItemListCanvas waitForBuddyList() {
        return (ItemListCanvas) waitFor("the buddy list", new Check() {
            public boolean holds(Displayable shown) {
                return shown instanceof ItemListCanvas;
            }
        });
    }

    /** The numbers in the rows shown on the buddy list, the cursor's row in brackets. */
    public static String rows(ItemListCanvas list) {
        StringBuffer rows = new StringBuffer();
        int selected = list.getSelectedId();
        // visibleIds ends at the array's end or at the first negative id; ids are buddy store
        // indexes, turned into numbers here.
        for (int i = 0; i < list.visibleIds.length && list.visibleIds[i] >= 0; i++) {
            String name = KQQMIDlet.buddyStore.getAccount(list.visibleIds[i]);
            rows.append(list.visibleIds[i] == selected ? "[" + name + "]" : name).append(';');
        }
        return rows.toString();
    }

    public static void waitForRows(final ItemListCanvas list, final String rows) {
        waitFor("rows " + rows, new Check() {
            public boolean holds(Displayable shown) {
                return rows(list).equals(rows);
            }
        });
    }

    /** Presses a key on the canvas; game actions such as Canvas.FIRE are given as negative. */
    public static void key(ItemListCanvas list, int key) {
        // Game actions such as Canvas.UP are small positive constants like the key codes, so a
        // minus sign tells them apart and getKeyCode maps them to this device's key.
        list.keyPressed(key < 0 ? list.getKeyCode(-key) : key);
    }

    /** Opens the main menu from the buddy list and picks a row. */
    public static void menu(String row) {
        waitForBuddyList();
        press("Menu");
        waitForScreen(List.class, "Menu");
        select(row);
    }

    /** Reads a field that no screen shows as text, such as the status bar's. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not on its
        // superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Starts the MIDlet with its record store in a new folder, kept for restarts in this JVM. */
    public static Form startMidlet() throws Exception {
        // user.home moves once per JVM; later starts see "chat-home" in the path and keep the
        // folder, so stored records survive restarts.
        if (!System.getProperty("user.home").contains("chat-home")) {
            System.setProperty("user.home", Files.createTempDirectory("chat-home").toString());
        }
        // --rms file keeps the record store in files under that home, where the next start finds
        // them.
        Headless.main(new String[] {"--device", device, "--rms", "file", "--usesystemclassloader", "com.nokia.mid.appl.kqq.KQQMIDlet"});
        return (Form) waitForScreen(Form.class, "Login");
    }

    /** Quits the MIDlet if it still runs, and starts it anew as the phone would. */
    public static Form restartMidlet() throws Exception {
        final KQQMIDlet old = KQQMIDlet.INSTANCE;
        // After Logout the MIDlet has already quit, so quitApp is called only on the running one.
        if (MIDletBridge.getCurrentMIDlet() == old) {
            old.quitApp();
        }
        startMidlet();
        return (Form) waitFor("the new MIDlet", new Check() {
            public boolean holds(Displayable shown) {
                // Waits for the new instance, as the old Login form would otherwise match at once.
                return KQQMIDlet.INSTANCE != old && "Login".equals(shown.getTitle());
            }
        });
    }

    public static Displayable current() {
        return KQQMIDlet.display.getCurrent();
    }

    public static Displayable waitFor(String what, Check check) {
        // 600 polls 50 ms apart give about 30 s; an interrupt stops early and fails as a timeout
        // would.
        for (int i = 0; i < 600; i++) {
            Displayable shown = current();
            if (shown != null && check.holds(shown)) {
                return shown;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // The failure names the current screen and its text, to show where the run stopped.
        fail("waited for " + what + ", shown: " + describe(current()));
        return null;
    }

    public static Displayable waitForScreen(final Class type, final String title) {
        return waitFor(type.getSimpleName() + " " + title, new Check() {
            public boolean holds(Displayable shown) {
                return type.isInstance(shown) && title.equals(shown.getTitle());
            }
        });
    }

    public static Displayable waitForText(final String text) {
        return waitFor("the text " + text, new Check() {
            public boolean holds(Displayable shown) {
                return text(shown).equals(text);
            }
        });
    }

    /** Waits until the stand-in's answer to this request contains the part. */
    public static void waitForAnswer(final String request, final String part) {
        waitFor("the answer to " + request + " to hold " + part, new Check() {
            public boolean holds(Displayable shown) {
                return server.answer(request).contains(part);
            }
        });
    }

    /** Waits until the buddy store names this number so. */
    public static void waitForName(final long uin, final String name) {
        waitFor(uin + " named " + name, new Check() {
            public boolean holds(Displayable shown) {
                return KQQMIDlet.buddyStore.getDisplayName(uin).equals(name);
            }
        });
    }

    /** Waits until this number stands in the buddy list. */
    public static void waitForBuddy(final ItemListCanvas list, final String number) {
        waitFor(number + " in the buddy list", new Check() {
            public boolean holds(Displayable shown) {
                return list.isValid(number);
            }
        });
    }

    /** Waits for an alert and returns its text. */
    public static String waitForAlert(final String title) {
        return ((Alert) waitForScreen(Alert.class, title)).getString();
    }

    /** Presses the command with this label, once a screen that has it is shown. */
    public static void press(final String label) {
        Displayable shown = waitFor("a command " + label, new Check() {
            public boolean holds(Displayable shown) {
                return command(shown, label) != null;
            }
        });
        ((CommandListener) call(shown, "getCommandListener")).commandAction(command(shown, label), shown);
    }

    static Command command(Displayable shown, String label) {
        Vector commands = (Vector) call(shown, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            // The first command with this label wins if a screen holds two.
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }

    /** Picks the row with this text, once a list that has it is shown. */
    public static void select(final String row) {
        List list = (List) waitFor("a row " + row, new Check() {
            public boolean holds(Displayable shown) {
                // The match on row plus ';' means the row is there as a whole text; the loop below
                // then finds its index.
                return shown instanceof List && text(shown).contains(row + ";");
            }
        });
        int index = 0;
        while (!list.getString(index).equals(row)) {
            index++;
        }
        // Selecting, then sending SELECT_COMMAND to the listener, is what a press on an implicit
        // list does.
        list.setSelectedIndex(index, true);
        ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
    }

    public static String text(Displayable shown) {
        StringBuffer text = new StringBuffer();
        if (shown instanceof Form) {
            Form form = (Form) shown;
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof StringItem) {
                    text.append(((StringItem) form.get(i)).getText());
                } else if (form.get(i) instanceof TextField) {
                    // A text field is written as label=value; so the login form reads as
                    // "Number=10001;Password=...;".
                    text.append(((TextField) form.get(i)).getLabel()).append('=')
                            .append(((TextField) form.get(i)).getString()).append(';');
                }
            }
        } else if (shown instanceof TextBox) {
            text.append(((TextBox) shown).getString());
        } else if (shown instanceof List) {
            for (int i = 0; i < ((List) shown).size(); i++) {
                text.append(((List) shown).getString(i)).append(';');
            }
        } else if (shown instanceof Alert) {
            text.append(((Alert) shown).getString());
        } else if (shown instanceof ItemListCanvas) {
            text.append(rows((ItemListCanvas) shown));
        }
        return text.toString();
    }

    static String describe(Displayable shown) {
        return shown == null ? "nothing" : shown.getClass().getSimpleName() + " " + shown.getTitle() + ": " + text(shown);
    }

    private static Object call(Displayable shown, String name) {
        assertNotNull("nothing shown", shown);
        try {
            // getDeclaredMethod needs the method to be declared on Displayable itself, whatever
            // the screen's subclass.
            Method method = Displayable.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(shown);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
