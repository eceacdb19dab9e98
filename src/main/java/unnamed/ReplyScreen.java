/*
 * Composes and sends one chat message through a single 100-character text box. open either sets a
 * new target and clears the box or puts back the last text. submit warns when the text is empty;
 * otherwise it sends the encoded text, logs it through remarkStore and returns to the buddy list
 * without waiting. onMessage marks a confirmed send in the session and the buddy list.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ReplyScreen implements CommandListener, TextCallback {
	protected Command sendCommand = null;
	protected Command cancelCommand = null;
	protected Command restoreCommand = null;
	protected Command backCommand = null;
	private String targetId = null;
	private String messageText = null;
	private TextBox messageBox = null;

	public void initForms() {
		this.sendCommand = new Command(KQQMIDlet.strings.sendLabel, Command.SCREEN, 1);
		this.cancelCommand = new Command(KQQMIDlet.strings.closeLabel, Command.BACK, 2);
		this.restoreCommand = new Command(KQQMIDlet.strings.okLabel, Command.SCREEN, 1);
		// Labelled with the write text; it returns to the box and keeps what was typed.
		this.backCommand = new Command(KQQMIDlet.strings.writeLabel, Command.SCREEN, 1);
		this.messageBox = new TextBox(KQQMIDlet.strings.messageTitle, "", 100,
				TextField.ANY);
		this.messageBox.addCommand(this.sendCommand);
		this.messageBox.addCommand(this.cancelCommand);
		this.messageBox.setCommandListener(this);
	}

	/**
	 * In restore mode targetId is left unchanged, so the message goes to the earlier recipient.
	 */
	public void open(long id, boolean restore) {
		if (restore)
			this.messageBox.setString(this.messageText);
		else {
			this.targetId = Long.toString(id);
			this.messageBox.setString("");
		}
		KQQMIDlet.display.setCurrent(this.messageBox);
	}

	private void submit() {
		this.messageText = this.messageBox.getString();
		// An empty message shows a warning form that offers to keep writing or to close.
		if (this.messageText.length() < 1) {
			KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.warningTitle,
					KQQMIDlet.strings.emptyMessageText, this, this.backCommand,
					this.cancelCommand);
			return;
		}
		// The reply arrives later through onMessage with this object as the callback; the message
		// is logged before any confirmation.
		KQQMIDlet.connection.sendMessage(this.targetId,
				SettingsStore.urlEncode(this.messageText), this);
		KQQMIDlet.remarkStore.logMessage(this.targetId, this.messageText);
		KQQMIDlet.poller.showBuddyList();
	}

	public void commandAction(Command cmd, Displayable cd) {
		if (cmd == this.sendCommand)
			submit();
		else if (cmd == this.restoreCommand)
			open(0L, true);
		else if (cmd == this.cancelCommand)
			KQQMIDlet.poller.showBuddyList();
		else if (cmd == this.backCommand)
			KQQMIDlet.display.setCurrent(this.messageBox);
	}

	public void onMessage(String message) {
		String CMD = SettingsStore.getParam("CMD", message).toUpperCase();
		String RES = SettingsStore.getParam("RES", message);

		// Only a CLTMSG reply with RES "0" changes state: session state 0 and the sent status
		// text.
		if ((CMD.equals("CLTMSG")) && (RES.equals("0"))) {
			KQQMIDlet.sessionState.setState(0);
			KQQMIDlet.buddyList.setStatusText(KQQMIDlet.strings.sentText);
		}
	}

	/**
	 * Connection failures for a sent message produce no feedback here.
	 */
	public void onStatus(String error) {
	}
}
