package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Received messages and friend notices. chats holds flat (sender, text) pairs, one per sender
 * with unread messages, oldest first; notices holds flat (kind, sender, text) triples waiting to
 * be read. Also keeps the alert-sound flag.
 */
public class SessionState implements CommandListener, TextCallback {
    private Vector chats = new Vector();
    private Vector notices = new Vector();
    private boolean enabled = true;
    private boolean polling = false;
    private int state = 0;
    private long shownUin = 0L;
    private Form chatForm = null;
    protected Command replyCommand = null;
    protected Command closeCommand = null;

    public void init() {
        replyCommand = new Command(KQQMIDlet.strings.replyLabel, Command.SCREEN, 1);
        closeCommand = new Command(KQQMIDlet.strings.closeLabel, Command.BACK, 2);
        chatForm = new Form("");
        chatForm.addCommand(replyCommand);
        chatForm.addCommand(closeCommand);
        chatForm.setCommandListener(this);
    }

    /**
     * Called every 15 s; polls for messages once the first status reply after login has come.
     */
    public void periodicUpdate() {
        if (!polling) {
            return;
        }

        // A non-zero state marks a request in flight; onMessage and onStatus set it back to 0, and
        // isBusy reports it.
        setState(1);
        KQQMIDlet.connection.fetchMessages(this);
    }

    public void onStatusReceived() {
        polling = true;
    }

    public void setState(int value) {
        state = value;
    }

    public boolean isBusy() {
        return state != 0;
    }

    public int count() {
        // Counts senders plus notices, not entries: 4 chat entries and 3 notice entries give 2 + 1
        // = 3.
        return chats.size() / 2 + getPendingCount();
    }

    public int getPendingCount() {
        return notices.size() / 3;
    }

    public int indexOfChat(long uin) {
        String key = Long.toString(uin);
        for (int i = 0; i < chats.size(); i += 2) {
            if (key.equals(chats.elementAt(i))) {
                // Returns the pair number, not the Vector index; callers multiply by 2 to reach
                // the sender.
                return i / 2;
            }
        }
        return -1;
    }

    public long getActiveUin() {
        if (chats.size() == 0) {
            return 0L;
        }
        try {
            // The first pair is the oldest unread sender; 0 stands for none, also when the stored
            // number does not parse.
            return Long.parseLong((String)chats.elementAt(0));
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * With forUin, shows that sender's unread messages; without, the next waiting notice, else
     * the oldest unread chat. A shown chat counts as read.
     */
    public void showChat(boolean forUin, long uin) {
        // Stays 0 when neither forUin nor a notice applies, so the oldest chat is shown.
        int index = 0;
        if (forUin) {
            index = indexOfChat(uin);
        } else if (notices.size() > 0) {
            int kind = Integer.parseInt((String)notices.elementAt(0));
            String sender = (String)notices.elementAt(1);
            String text = (String)notices.elementAt(2);
            // The higher indices go first so that index 0 still points at the triple.
            notices.removeElementAt(2);
            notices.removeElementAt(1);
            notices.removeElementAt(0);
            KQQMIDlet.noticeScreen.show(kind, sender, text);
            return;
        } else if (chats.size() == 0) {
            index = -1;
        }
        // Covers a sender with no unread chat (indexOfChat gave -1) as well as an empty chats.
        if (index < 0) {
            return;
        }

        shownUin = Long.parseLong((String)chats.elementAt(index * 2));
        String text = (String)chats.elementAt(index * 2 + 1);
        // The text goes before the sender so that index * 2 still points at the sender.
        chats.removeElementAt(index * 2 + 1);
        chats.removeElementAt(index * 2);
        SettingsStore.clearForm(chatForm);
        chatForm.setTitle(KQQMIDlet.buddyStore.getDisplayName(shownUin));
        chatForm.append(text);
        KQQMIDlet.display.setCurrent(chatForm);
    }

    public void toggle() {
        enabled = !enabled;
        // applyDefaults reads this back at the next login; only "0" turns the sound off there.
        SettingsStore.setProfile(null, enabled ? "1" : "0", null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Applies the stored alert-sound choice at login.
     */
    public void applyDefaults() {
        enabled = !SettingsStore.getFlag().equals("0");
    }

    /**
     * Forgets chats and notices; polling waits for the next onStatusReceived.
     */
    public void clear() {
        chats.removeAllElements();
        notices.removeAllElements();
        // periodicUpdate does nothing from here until onStatusReceived runs again.
        polling = false;
        state = 0;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == replyCommand) {
            KQQMIDlet.replyScreen.open(shownUin, false);
        } else if (command == closeCommand) {
            KQQMIDlet.poller.showBuddyList();
        }
    }

    /**
     * Reads the GetMsgEx reply: SN items in UN (senders), MT (kinds) and MG (texts). Kind 0 is a
     * chat message, kinds 1 to 4 are friend notices.
     */
    public void onMessage(String message) {
        // Reset before any check, so a rejected or malformed reply also ends the busy state.
        setState(0);
        String cmd = SettingsStore.getParam("CMD", message).toUpperCase();
        String status = SettingsStore.getParam("RES", message);
        if (!cmd.equals("GETMSGEX") || !status.equals("0")) {
            return;
        }

        int count;
        try {
            count = Integer.parseInt(SettingsStore.getParam("SN", message));
        } catch (NumberFormatException e) {
            return;
        }
        // An empty reply adds nothing and plays no sound.
        if (count <= 0) {
            return;
        }

        String[] senders = new String[count];
        String[] kinds = new String[count];
        String[] texts = new String[count];
        // Every list must hold exactly SN items, or the whole reply is dropped.
        if (SettingsStore.splitCsv(senders, SettingsStore.getParam("UN", message)) != count
                || SettingsStore.splitCsv(kinds, SettingsStore.getParam("MT", message)) != count
                || SettingsStore.splitCsv(texts, SettingsStore.getParam("MG", message)) != count) {
            return;
        }

        for (int i = 0; i < count; i++) {
            String text = SettingsStore.urlDecode(texts[i]);
            // Any kind other than "0" is queued as a notice, not only 1 to 4.
            if (!kinds[i].equals("0")) {
                notices.addElement(kinds[i]);
                notices.addElement(senders[i]);
                notices.addElement(text);
                continue;
            }

            String note = KQQMIDlet.remarkStore.note(senders[i], text);
            KQQMIDlet.remarkStore.record(senders[i], note);
            int index = -1;
            try {
                // A sender that is not a number never matches, so it gets a pair of its own.
                index = indexOfChat(Long.parseLong(senders[i]));
            } catch (NumberFormatException e) {
            }
            if (index >= 0) {
                // A later message from the same sender joins its pair after a newline, keeping one
                // pair per sender.
                chats.setElementAt(chats.elementAt(index * 2 + 1) + "\n" + note, index * 2 + 1);
            } else {
                chats.addElement(senders[i]);
                chats.addElement(note);
            }
            // A sender not in the buddy store is added as a stranger and the list reloaded so the
            // row appears.
            if (KQQMIDlet.buddyStore.indexOfAccount(senders[i]) < 0) {
                KQQMIDlet.buddyStore.addStranger(senders[i]);
                KQQMIDlet.buddyList.reload();
            }
        }

        // One sound per reply with at least one item, even when it held only notices.
        if (enabled) {
            KQQMIDlet.INSTANCE.playAlertSound();
        }
    }

    public void onStatus(String message) {
        setState(0);
    }
}
