/*
 * Keeps at most 10 numbers in entries, loaded through SettingsStore.loadFriends and saved through
 * setProfile(null, null, this). friendArray holds the numeric values of those entries so that
 * contains and removeById can test ids fast. show lists the entries. Selecting an entry asks for
 * confirmation and then removes it, and leaving the list reloads buddyList and saves if anything
 * was removed.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class FriendList implements CommandListener {
	protected Command confirmCommand = null;
	protected Command backCommand = null;
	protected Command listBackCommand = null;
	private List list = null;
	/**
	 * Parsed ids, in entry order; an entry that is not numeric is kept in entries but skipped
	 * here.
	 */
	private long[] friendArray = new long[10];
	private int friendCount = 0;
	/**
	 * Set by removeAt and cleared by show; it decides whether leaving the list saves.
	 */
	private boolean dirty = false;
	public Vector entries = new Vector();

	/**
	 * Rebuilds friendArray from the loaded entries, skipping any that do not parse as numbers.
	 */
	public void reload() {
		this.friendCount = 0;
		this.entries.removeAllElements();
		SettingsStore.loadFriends(this);
		for (int i = 0; i < this.entries.size(); i++)
			try {
				this.friendArray[this.friendCount] = Long
						.parseLong((String) this.entries.elementAt(i));
				this.friendCount += 1;
			} catch (NumberFormatException ignored) {
			}
	}

	public boolean contains(long id) {
		for (int i = 0; i < this.friendCount; i++)
			if (this.friendArray[i] == id)
				return true;
		return false;
	}

	/**
	 * The limit is 10 entries; the 11th is refused with an alert. After an add, the chat is
	 * opened, the buddy list reloaded and shown, and the list saved.
	 */
	public void addEntry(String number, String name) {
		if (this.entries.size() == 10) {
			KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.chatTitle,
					KQQMIDlet.strings.blacklistFullText,
					KQQMIDlet.poller.getCanvas());
			return;
		}
		this.entries.addElement(number);
		try {
			this.friendArray[this.friendCount] = Long.parseLong(number);
			this.friendCount += 1;
		} catch (NumberFormatException ignored) {
		}
		KQQMIDlet.chatStore.openChat(number);
		KQQMIDlet.buddyList.reload();
		KQQMIDlet.poller.showBuddyList();
		SettingsStore.setProfile(null, null, this);
	}

	/**
	 * An index past the end returns "0" instead of throwing.
	 */
	public String getEntry(int index) {
		if (index >= this.entries.size())
			return "0";
		return (String) this.entries.elementAt(index);
	}

	public void show() {
		this.dirty = false;
		this.listBackCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);
		this.list = new List(KQQMIDlet.strings.blacklistTitle, List.IMPLICIT);
		this.list.addCommand(this.listBackCommand);
		this.list.setCommandListener(this);
		for (int i = 0; i < this.entries.size(); i++)
			this.list.append((String) this.entries.elementAt(i), null);
		KQQMIDlet.display.setCurrent(this.list);
	}

	public void commandAction(Command cmd, Displayable cd) {
		try {
			// Asks for confirmation with text 128 and the selected id; the removal happens only
			// when confirmCommand arrives.
			if (cmd == List.SELECT_COMMAND) {
				int i = this.list.getSelectedIndex();
				this.confirmCommand = new Command(KQQMIDlet.strings.okLabel,
						Command.SCREEN, 1);
				this.backCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 1);

				KQQMIDlet.INSTANCE.showMessageForm(
						KQQMIDlet.strings.chatTitle,
						KQQMIDlet.strings.getText(128, "" + this.friendArray[i]),
						this, this.confirmCommand, this.backCommand);
				return;
			}

			if (cmd == this.confirmCommand) {
				int i = this.list.getSelectedIndex();
				String entry = (String) this.entries.elementAt(i);
				removeAt(i);
				this.list.delete(i);
				KQQMIDlet.display.setCurrent(this.list);
				// A removed number that is not yet in buddyList is passed to addFriendScreen,
				// which sends an add request at once and returns to this list.
				if (!KQQMIDlet.buddyList.isValid(entry)) {
					KQQMIDlet.addFriendScreen.show(this.list, entry);
				}
			} else if (cmd == this.backCommand) {
				KQQMIDlet.display.setCurrent(this.list);
			} else {
				// Leaving the list saves only if an entry was removed since show.
				if (cmd != this.listBackCommand)
					return;
				this.list = null;
				KQQMIDlet.poller.showBuddyList();
				if (this.dirty) {
					KQQMIDlet.buddyList.reload();
					SettingsStore.setProfile(null, null, this);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Removes the first match only. removeAt always sets dirty, so every removal here reloads
	 * buddyList and saves.
	 */
	public boolean removeById(long id) {
		for (int i = 0; i < this.friendCount; i++)
			if (this.friendArray[i] == id) {
				removeAt(i);
				if (this.dirty) {
					KQQMIDlet.buddyList.reload();
					SettingsStore.setProfile(null, null, this);
				}
				return true;
			}
		return false;
	}

	/**
	 * Shifts later ids left one place: [a, b, c] with count 3, after removing index 1, becomes [a,
	 * c, c] with count 2, and the last slot is ignored.
	 */
	private void removeAt(int index) {
		this.entries.removeElementAt(index);
		for (int i = index; i < this.friendCount - 1; i++)
			this.friendArray[i] = this.friendArray[(i + 1)];
		this.friendCount -= 1;
		this.dirty = true;
	}
}
