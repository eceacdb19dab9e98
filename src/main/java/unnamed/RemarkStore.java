/*
 * Keeps an in-memory message history of up to 100 notes, each tagged with a contact key, and shows
 * a contact's notes one per message form. open shows the oldest stored note for the contact, and
 * the Next command moves a cursor to the following match. initCommands must run before open, since
 * the forms use its commands.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class RemarkStore implements CommandListener {
    protected Command closeCommand = null;
    protected Command nextCommand = null;
    /**
     * entries alternates key and note, so pair n sits at indexes 2n and 2n+1; entryCount counts
     * pairs, and cursor holds the key index of the note shown last.
     */
    private int entryCount = 0;
    private int cursor = 0;
    private long currentId = 0L;
    private Vector entries = new Vector();

    public void initCommands() {
        this.closeCommand = new Command(KQQMIDlet.strings.closeLabel, Command.BACK, 3);
        this.nextCommand = new Command(KQQMIDlet.strings.nextLabel, Command.SCREEN, 1);
    }

    public void logMessage(String contactId, String message) {
        // Stores the note under the contact, with the local uin as sender.
        store(contactId, note(KQQMIDlet.connection.getUin(), message));
    }

    /**
     * The history text of one message: its time, then sender:message.
     */
    public String note(String sender, String message) {
        Calendar cal = Calendar.getInstance();
        StringBuffer note = new StringBuffer();
        // MONTH is zero-based, hence +1. For example, "3/7 9:05:02" followed by a newline, then
        // uin:message.
        note.append(cal.get(Calendar.MONTH) + 1)
            .append("/")
            .append(cal.get(Calendar.DAY_OF_MONTH))
            .append(" ")
            .append(cal.get(Calendar.HOUR_OF_DAY))
            .append(":")
            .append(SettingsStore.twoDigits(cal.get(Calendar.MINUTE)))
            .append(":")
            .append(SettingsStore.twoDigits(cal.get(Calendar.SECOND)))
            .append("\n")
            .append(sender)
            .append(":")
            .append(message);
        return note.toString();
    }

    public void record(String key, String note) {
        store(key, note);
    }

    private void store(String key, String note) {
        // At 100 pairs, the oldest pair at indexes 0 and 1 is dropped first, so the count stays at
        // 100.
        if (this.entryCount == 100) {
            this.entries.removeElementAt(1);
            this.entries.removeElementAt(0);
            this.entryCount--;
        }

        this.entries.addElement(key);
        this.entries.addElement(note);
        this.entryCount++;
    }

    /**
     * Returns the note of the first key equal to contactId, scanning from 0 or from after cursor
     * when next is true, and sets multiple[0] when another match follows. For example, with
     * matches at key indexes 0 and 6, the first call returns pair 0 with multiple set; the next
     * starts at 2, returns pair 6 and leaves it clear.
     */
    private String findEntry(long contactId, boolean next, boolean[] multiple) {
        int start = 0;
        boolean found = false;
        if (next) {
            start = this.cursor + 2;
        } else {
            this.cursor = 0;
        }

        multiple[0] = false;
        for (int i = start; i < this.entries.size(); i += 2) {
            if (((String)this.entries.elementAt(i)).equals(Long.toString(contactId))) {
                if (found) {
                    multiple[0] = true;
                    break;
                }

                this.cursor = i;
                found = true;
            }
        }

        // When nothing matches, cursor keeps its last value and null is returned.
        if (found) {
            return (String)this.entries.elementAt(this.cursor + 1);
        }

        return null;
    }

    private void showEntry(long contactId) {
        boolean[] multiple = new boolean[]{false};
        String text = findEntry(contactId, false, multiple);
        if (text == null) {
            KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.historyTitle, KQQMIDlet.strings.noHistoryText, this, this.closeCommand, null);
        } else if (multiple[0]) {
            // Next is offered only when a later note exists for this contact.
            KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.historyTitle, text, this, this.nextCommand, this.closeCommand);
        } else {
            KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.historyTitle, text, this, this.closeCommand, null);
        }
    }

    private void showNext() {
        boolean[] multiple = new boolean[]{false};
        String text = findEntry(this.currentId, true, multiple);
        // Next is offered only after findEntry saw a later match, so this search normally finds
        // one; if it finds none, the current form stays.
        if (text != null) {
            if (multiple[0]) {
                KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.historyTitle, text, this, this.nextCommand, this.closeCommand);
            } else {
                KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.historyTitle, text, this, this.closeCommand, null);
            }
        }
    }

    public void open(long contactId) {
        this.currentId = contactId;
        showEntry(contactId);
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            if (command == this.closeCommand) {
                // Close always returns to the buddy list, whichever note is showing.
                KQQMIDlet.poller.showBuddyList();
            } else if (command == this.nextCommand) {
                showNext();
            }
        } catch (Exception e) {
        }
    }
}
