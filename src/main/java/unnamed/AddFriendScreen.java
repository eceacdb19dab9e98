/*
 * Sends a request to add a contact by number and handles the reply. show either asks for a number
 * in a numeric text box or sends the request for a given number at once. commandAction checks a
 * typed number, takes it out of friendList, and calls connection.addToList with this object as the
 * callback. onMessage reads CMD, RES and CD: CD 0 adds the contact, CD 1 offers to write a note
 * that ackAddToList sends, and CD 2 shows an alert. currentNumber marks the pending request; while
 * it is null, replies are ignored.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class AddFriendScreen implements CommandListener, TextCallback {
	private Command selectCommand = null;
	private Command closeCommand = null;
	private Command backCommand = null;
	private TextBox textBox = null;
	/**
	 * Number of the pending request; close and back set it to null so that later replies are
	 * dropped.
	 */
	private String currentNumber = null;
	private Displayable returnScreen = null;
	private TextBox noteBox;
	private Command writeCommand;
	private Command sendNoteCommand;
	/**
	 * Only show sets this flag, so the first call to show runs initForms even if initScreens
	 * already did.
	 */
	private boolean initialized = false;

	public void initForms() {
		this.selectCommand = new Command(KQQMIDlet.strings.okLabel, Command.SCREEN, 1);
		this.closeCommand = new Command(KQQMIDlet.strings.closeLabel, Command.BACK, 2);
		this.backCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);
		// Starts as "0" and accepts at most 10 digits.
		this.textBox = new TextBox(KQQMIDlet.strings.numberLabel, "0", 10, TextField.NUMERIC);
		this.textBox.addCommand(this.selectCommand);
		this.textBox.addCommand(this.closeCommand);
		this.textBox.setCommandListener(this);
	}

	/**
	 * A number already valid in buddyList gets alert text 10 and no request; any other number is
	 * sent, and a wait form is shown whose close command returns to returnScreen.
	 */
	public void show(Displayable cd, String number) {
		if (!this.initialized) {
			initForms();
			this.initialized = true;
		}
		this.returnScreen = cd;
		if (number == null) {
			this.textBox.setString("");
			KQQMIDlet.display.setCurrent(this.textBox);
		} else {
			this.currentNumber = number;
			if (KQQMIDlet.buddyList.isValid(this.currentNumber)) {
				KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.addFriendTitle,
						KQQMIDlet.strings.getText(10, this.currentNumber),
						this.returnScreen);
				return;
			}
			KQQMIDlet.connection.addToList(this.currentNumber, this);
			KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.chatTitle,
					KQQMIDlet.strings.pleaseWaitText, this, this.closeCommand, null);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		try {
			long parsedNumber;
			if (command == this.selectCommand) {
				this.currentNumber = this.textBox.getString();
				parsedNumber = 0L;
				// Parsing normalizes the text, so "00012345" becomes "12345"; on failure
				// parsedNumber stays 0 and the text is unchanged, so the checks below reject it.
				try {
					parsedNumber = Long.parseLong(this.currentNumber);
					this.currentNumber = ("" + parsedNumber);
				} catch (Exception ignored) {
				}
				if (this.currentNumber.length() < 5) {
					KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.addFriendTitle,
							KQQMIDlet.strings.invalidNumberText, this.returnScreen);
					return;
				}
				// Needed in addition to the length check: "abcdef" passes the length test, but its
				// value stays 0.
				if (parsedNumber < 10001L) {
					KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.addFriendTitle,
							KQQMIDlet.strings.invalidNumberText, this.returnScreen);
					return;
				}
				// Taking the number out of friendList happens before the buddy check; wasListed
				// reports whether it was there.
				boolean wasListed = KQQMIDlet.friendList.removeById(parsedNumber);
				// If the contact already exists, the removal above was the only change, so the box
				// just closes; if nothing was removed, alert text 10 is shown.
				if (KQQMIDlet.buddyList.isValid(this.currentNumber)) {
					if (!wasListed) {
						KQQMIDlet.INSTANCE.showAlert(
								KQQMIDlet.strings.addFriendTitle,
								KQQMIDlet.strings.getText(10, this.currentNumber),
								this.returnScreen);
						return;
					}
					KQQMIDlet.display.setCurrent(this.returnScreen);
					return;
				}
				KQQMIDlet.connection.addToList(this.currentNumber, this);
				KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.chatTitle,
						KQQMIDlet.strings.pleaseWaitText, this, this.closeCommand,
						null);
			}

			// After selectCommand is handled, control falls through here and leaves at the
			// sendNoteCommand check.
			if ((command != this.closeCommand)
					&& (command != this.backCommand)) {
				if (command == this.writeCommand) {
					// A new note box and send command are made each time; the note holds up to 40
					// characters.
					this.noteBox = new TextBox(KQQMIDlet.strings.noteTitle,
							"", 40, TextField.ANY);
					this.sendNoteCommand = new Command(
							KQQMIDlet.strings.okLabel, Command.SCREEN, 1);

					this.noteBox.addCommand(this.sendNoteCommand);
					this.noteBox.addCommand(this.closeCommand);
					this.noteBox.setCommandListener(this);

					KQQMIDlet.display.setCurrent(this.noteBox);
					return;
				}
				if (command != this.sendNoteCommand)
					return;

				// The note is URL-encoded and sent with code "2"; the screen returns at once, and
				// the acknowledgement reaches onMessage.
				String s = this.noteBox.getString();
				KQQMIDlet.connection.ackAddToList(this.currentNumber, "2",
						SettingsStore.urlEncode(s), this);

				KQQMIDlet.display.setCurrent(this.returnScreen);
				return;
			}
			// Close and back drop the pending request before returning.
			this.currentNumber = null;
			KQQMIDlet.display.setCurrent(this.returnScreen);
		} catch (Exception e) {
		}
	}

	public void onMessage(String message) {
		if (this.currentNumber == null)
			return;
		String CMD = SettingsStore.getParam("CMD", message).toUpperCase();
		String RES = SettingsStore.getParam("RES", message);
		// An empty CMD or RES "3" means the request was refused.
		if ((CMD.length() == 0) || (RES.equals("3")))
			KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.addFriendTitle,
					KQQMIDlet.strings.requestRefusedText, this.returnScreen);
		else {
			if (CMD.equals("ADDTOLIST")) {
				if (RES.equals("0")) {
					// CD "0": the contact is added, taken off the strangers, given status "10",
					// shown in the reloaded list, and its info is requested.
					if (SettingsStore.getParam("CD", message).equals("0")) {
						KQQMIDlet.INSTANCE
								.showMessageForm(KQQMIDlet.strings.chatTitle,
										KQQMIDlet.strings.getText(
												5, this.currentNumber), this,
										this.backCommand, null);
						KQQMIDlet.buddyStore.addItem(this.currentNumber);
						KQQMIDlet.buddyStore.removeStranger(this.currentNumber);
						KQQMIDlet.poller
								.applyStat(this.currentNumber, "10");
						KQQMIDlet.buddyList.reload();
						KQQMIDlet.searchScreen.requestInfoFor(
								this.currentNumber, null);
					} else
						if (SettingsStore.getParam("CD", message).equals("1")) {
							this.writeCommand = new Command(
									KQQMIDlet.strings.writeLabel, Command.SCREEN, 1);
							KQQMIDlet.INSTANCE
									.showMessageForm(KQQMIDlet.strings.chatTitle,
											KQQMIDlet.strings.getText(
													50, this.currentNumber), this,
											this.writeCommand, this.closeCommand);
						} else if (SettingsStore.getParam("CD", message)
								.equals("2"))
							KQQMIDlet.INSTANCE
									.showAlert(KQQMIDlet.strings.addFriendTitle,
											KQQMIDlet.strings.getText(102,
													this.currentNumber), this.returnScreen);
				} else
					KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.addFriendTitle,
							KQQMIDlet.strings.requestFailedText, this.returnScreen);
			}

			// Acknowledgement of a note: success only updates the status text of the buddy list.
			if (CMD.equals("ACK_ADDTOLIST"))
				if (RES.equals("0"))
					KQQMIDlet.buddyList
							.setStatusText(KQQMIDlet.strings.sentText);
				else
					KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.addFriendTitle,
							KQQMIDlet.strings.requestRefusedText, this.returnScreen);
		}
	}   

	/**
	 * Any status callback is treated as a failed request.
	 */
	public void onStatus(String error) {
		KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.addFriendTitle,
				KQQMIDlet.strings.requestFailedText, this.returnScreen);
	}
}
