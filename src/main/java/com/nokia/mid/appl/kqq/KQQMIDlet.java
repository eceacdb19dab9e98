/*
 * Runs the chat client's lifecycle and login flow, and holds the shared screens and stores as
 * static fields that the other classes reach through INSTANCE. The constructor only creates those
 * objects. On the first start, startApp shows a splash screen, loads the localized strings, builds
 * the commands from them and shows a login form prefilled from SettingsStore. submitLogin checks
 * the number, shows a connecting form with a gauge and passes itself to connection.login as the
 * callback, so the server reply comes back through onMessage or onStatus. pauseApp records where
 * to return, and startApp uses that record on resume.
 */
package com.nokia.mid.appl.kqq;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatStore;
import unnamed.ChatStrings;
import unnamed.AddFriendScreen;
import unnamed.ConnectionManager;
import unnamed.FriendList;
import unnamed.FriendList2;
import unnamed.ItemListCanvas;
import unnamed.PromptScreen;
import unnamed.RemarkStore;
import unnamed.ReplyScreen;
import unnamed.SearchResultScreen;
import unnamed.ServerPoller;
import unnamed.SessionState;
import unnamed.SettingsStore;
import unnamed.SplashCanvas;
import unnamed.TextCallback;

public class KQQMIDlet extends MIDlet implements CommandListener, TextCallback,
		ItemStateListener {

	/**
	 * Set in the constructor; other classes use it to call showAlert, showMessageForm and the
	 * login methods.
	 */
	public static KQQMIDlet INSTANCE = null;

	public static Display display = null;
	public static Runtime runtime = null;
	private Form resultForm = null;
	private Form loginForm = null;
	protected Command loginCommand = null;
	protected Command backCommand = null;
	protected Command exitCommand = null;
	protected Command cancelCommand = null;
	protected Command retryCommand = null;
	protected Command clearCommand = null;
	protected Command helpCommand = null;
	private Gauge progressGauge = null;
	/**
	 * Stays 0 until a successful LOGIN reply sets it to 1; updateProgress uses it to raise the
	 * gauge cap from 16 to 38.
	 */
	public int loginState = 0;
	public String qqNumber = null;
	public String password = null;
	private TextField numberField = null;
	private TextField passwordField = null;
	/**
	 * True while the password field shows the mask over a stored password; itemStateChanged clears
	 * it once the user edits the field.
	 */
	private boolean passwordSaved = false;
	private String savedPassword = null;
	private String lastQQNumber = null;
	public static String serverUrl = "http://server.example:8000/";
	public static ChatStore chatStore;
	public static ConnectionManager connection;
	public static FriendList2 buddyStore;
	public static ItemListCanvas buddyList;
	public static SessionState sessionState;
	public static ReplyScreen replyScreen;
	public static AddFriendScreen addFriendScreen;
	public static SearchResultScreen searchScreen;
	public static PromptScreen noticeScreen;
	public static ServerPoller poller;
	public static FriendList friendList;
	public static ChatStrings strings;
	public static RemarkStore remarkStore;
	/**
	 * pauseApp sets these three and startApp reads them on the next start to choose the screen to
	 * restore.
	 */
	private boolean paused = false;
	private boolean pendingResume = false;
	private Displayable previousScreen = null;
	/**
	 * True from submitLogin until showForm or resumeSession clears it; while it is false,
	 * onMessage ignores replies.
	 */
	public boolean loggingIn = false;
	/**
	 * Counts resumeSession calls; only the second and later calls can end a pending login wait.
	 */
	int resumeCount = 0;
	/**
	 * 0 is idle, 1 counts six ticks and then stops, 2 drives the login gauge; progressStep counts
	 * ticks within a mode.
	 */
	private int progressMode = 0;
	private int progressStep = 0;

	/**
	 * Only creates the shared objects; this class's commands are built later in startApp, because
	 * their labels come from strings after initLocaleAndStrings.
	 */
	public KQQMIDlet() {
		INSTANCE = this;
		display = Display.getDisplay(this);
		strings = new ChatStrings();
		connection = new ConnectionManager();
		remarkStore = new RemarkStore();
		chatStore = new ChatStore();
		buddyStore = new FriendList2();
		buddyList = new ItemListCanvas();
		poller = new ServerPoller();
		sessionState = new SessionState();
		replyScreen = new ReplyScreen();
		addFriendScreen = new AddFriendScreen();
		searchScreen = new SearchResultScreen();
		noticeScreen = new PromptScreen();
		friendList = new FriendList();
	}

	/**
	 * Lets each shared object build its own commands and forms; it reads the static fields, so it
	 * has to run after the constructor.
	 */
	public void initScreens() {
		addFriendScreen.initForms();
		buddyList.buildCommands();
		sessionState.init();
		remarkStore.initCommands();
		poller.onIdle();
		chatStore.buildLabels();
		replyScreen.initForms();
	}

	/**
	 * Commands are created before showLoginForm because that method adds them to the new form, and
	 * Form.addCommand rejects null.
	 */
	public void startApp() {
		if (paused) {
			paused = false;
			// pendingResume is true only if the pause came during a login, so the previous screen
			// was not recorded and the buddy list is shown instead.
			if ((pendingResume) && (!loggingIn)) {
				poller.showBuddyList();
			} else {
				display.setCurrent(previousScreen);
			}
		} else {
			Image image = SettingsStore.loadImage("/qq.png");
			SplashCanvas splashCanvas = new SplashCanvas(image);
			display.setCurrent(splashCanvas);
			strings.initLocaleAndStrings();
			loginCommand = new Command(strings.loginLabel, Command.SCREEN, 1);
			backCommand = new Command(strings.backLabel, Command.BACK, 2);
			exitCommand = new Command(strings.exitLabel, Command.BACK, 2);
			cancelCommand = new Command(strings.cancelLabel, Command.SCREEN, 1);
			// Uses the back label, but commandAction treats it like the help command.
			retryCommand = new Command(strings.backLabel, Command.BACK, 2);
			clearCommand = new Command(strings.clearLabel, Command.SCREEN, 1);
			helpCommand = new Command(strings.helpLabel, Command.SCREEN, 2);
			showLoginForm();
			strings.startWorker();
			poller.start();

		}
	}

	/**
	 * During a login the current screen is the connecting form, so it is not kept as the screen to
	 * return to.
	 */
	public void pauseApp() {
		paused = true;
		if (loggingIn) {
			pendingResume = true;
		} else {
			pendingResume = false;
			previousScreen = display.getCurrent();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Stops the poller and the connection before notifyDestroyed ends the MIDlet.
	 */
	public void quitApp() {
		poller.stop();
		connection.stop();
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * The first call only counts; from the second call on, a login still waiting is given up: the
	 * buddy list is shown and the gauge stops.
	 */
	public void resumeSession() {
		resumeCount++;
		if ((resumeCount > 1) && (loggingIn)) {
			loggingIn = false;
			poller.showBuddyList();
			resetProgress();
		}
	}

	protected void showLoginForm() {
		passwordSaved = false;
		String numberText = "";
		String passwordText = "";
		// With no credentials in memory, the saved account is loaded; after a login attempt, the
		// numbers typed last are reused.
		if ((this.qqNumber == null) || (this.password == null)) {
			SettingsStore.loadSettings();
			this.lastQQNumber = SettingsStore.getAccount();
			numberText = this.lastQQNumber;
			passwordText = SettingsStore.getPassword();
		} else {
			numberText = this.qqNumber;
			passwordText = this.password;
		}
		if ((numberText != null) && (passwordText != null)) {
			// A saved account of "0" is treated as no account, so both fields start empty.
			if (numberText.equals("0")) {
				numberText = "";
				passwordText = "";
				this.passwordSaved = false;
			} else {
				// The stored password is kept aside and only a mask is shown
				this.savedPassword = passwordText;
				passwordText = "******";
				this.passwordSaved = true;
			}
		} else {
			numberText = "";
			passwordText = "";
		}
		// The number accepts up to 10 digits and the password up to 16 characters.
		this.numberField = new TextField(strings.numberLabel, numberText, 10, TextField.NUMERIC);
		this.passwordField = new TextField(strings.passwordLabel, passwordText, 16, TextField.PASSWORD);
		this.loginForm = new Form(strings.promptLabel);
		this.loginForm.append(this.numberField);
		this.loginForm.append(this.passwordField);
		this.loginForm.addCommand(this.loginCommand);
		this.loginForm.addCommand(this.helpCommand);
		this.loginForm.addCommand(this.exitCommand);
		this.loginForm.setCommandListener(this);
		this.loginForm.setItemStateListener(this);
		showForm();
	}

	/**
	 * Returning to the login form ends any login in progress, so late login replies are dropped by
	 * onMessage.
	 */
	protected void showForm() {
		this.loggingIn = false;
		connection.deactivate();
		display.setCurrent(this.loginForm);
	}

	public void startProgress(int mode) {
		this.progressStep = 0;
		this.progressMode = mode;
	}

	public void resetProgress() {
		this.progressMode = 0;
	}

	/**
	 * Each call advances one tick. In mode 2 the step is capped at 16 before the login reply and
	 * at 38 after it, and the gauge shows step/2*5 with integer division: step 7 gives 15, step 16
	 * gives 40 and step 38 gives 95.
	 */
	public void updateProgress() {
		switch (this.progressMode) {
		case 1:
			this.progressStep += 1;
			if (this.progressStep != 6)
				break;
			resetProgress();
			break;
		case 2:
			this.progressStep += 1;
			if (this.loginState < 1) {
				if (this.progressStep > 16)
					this.progressStep = 16;
			} else if (this.progressStep >= 38)
				this.progressStep = 38;
			this.progressGauge.setValue(this.progressStep / 2 * 5);
			break;
		}
	}

	/**
	 * Clears the session and buddy data first. With showCancel set, no form appears while a login
	 * is in progress; otherwise the form offers cancel and exit. Without showCancel, only exit is
	 * offered.
	 */
	public void showRetryDialog(boolean showCancel) {
		connection.deactivate();
		poller.endWait();
		sessionState.clear();
		buddyStore.clear();
		if (showCancel) {
			if (!this.loggingIn)
				showMessageForm(strings.connectionLostTitle, strings.connectionLostText, this,
						cancelCommand, exitCommand);
		} else
			showMessageForm(strings.connectionLostTitle, strings.connectionLostText, this,
					exitCommand, null);
	}

	/**
	 * Each call builds a new resultForm, which replaces the last one; onStatus and submitLogin
	 * depend on it being the form most recently shown. Null commands are skipped.
	 */
	public void showMessageForm(String title, String text,
			CommandListener defaultStage, Command okBtn, Command backBtn) {
		this.resultForm = new Form(title);
		this.resultForm.append(text);
		if (okBtn != null)
			this.resultForm.addCommand(okBtn);
		if (backBtn != null)
			this.resultForm.addCommand(backBtn);
		this.resultForm.setCommandListener(defaultStage);
		display.setCurrent(this.resultForm);
	}

	/**
	 * Any failure to play the sound is ignored.
	 */
	public void playAlertSound() {
		try {
			AlertType.CONFIRMATION.playSound(display);
		} catch (Exception e) {
		}
	}

	/**
	 * With a next screen, the alert closes after 2000 ms and that screen follows; without one, the
	 * alert stays until the user dismisses it.
	 */
	public void showAlert(String title, String message, Displayable cd) {
		Alert alert = new Alert(title, message, null, null);
		alert.setType(AlertType.ERROR);
		try {
			if (cd != null) {
				alert.setTimeout(2000);
				display.setCurrent(alert, cd);
			} else {
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			}
		} catch (Exception ignored) {

		}
	}

	public void showHelp() {
		showMessageForm(strings.helpTitle, strings.helpText, this,
				this.backCommand, null);
	}

	/**
	 * Requires at least 5 characters and a value of at least 10001: "10000" is refused and "10001"
	 * passes; text that is not a number throws and shows the same alert.
	 */
	private void submitLogin() {
		connection.activate();
		this.qqNumber = this.numberField.getString();
		this.password = this.passwordField.getString();
		try {
			if ((this.qqNumber.length() < 5)
					|| (Long.parseLong(this.qqNumber) < 10001L)) {
				showAlert(strings.loginAlertTitle, strings.invalidNumberText, this.loginForm);
				return;
			}
		} catch (Exception ex) {
			showAlert(strings.loginAlertTitle, strings.invalidNumberText, this.loginForm);
			return;
		}
		// An untouched mask means the stored password is used
		if ((this.passwordSaved) && (this.password.equals("******")))
			this.password = this.savedPassword;
		this.loggingIn = true;
		showMessageForm(strings.chatTitle, strings.connectingText, this, null,
				this.backCommand);
		// The gauge is appended to the resultForm that showMessageForm has just created, so this
		// order must be kept.
		this.progressGauge = new Gauge("", false, 100, 0);
		this.resultForm.append(this.progressGauge);
		startProgress(2);
		this.progressGauge.setValue(0);
		// Resetting the state before calling login keeps the gauge capped at 16 until a LOGIN
		// reply arrives.
		this.loginState = 0;
		connection.login(this.qqNumber, this.password, this);
	}

	/**
	 * Back and cancel both return to the login form. Clear rebuilds the form and then falls
	 * through to the final check, which returns because clear is neither help nor retry.
	 */
	public void commandAction(Command cmd, Displayable cd) {
		try {
			if (cmd == this.loginCommand) {
				submitLogin();
				return;
			}if (cmd == this.backCommand) {
				showForm();
				return;
			}if (cmd == this.cancelCommand) {
				showForm();
				return;
			}if (cmd == this.exitCommand) {
				quitApp();
				return;
			}if (cmd == this.clearCommand)
				showLoginForm();
			if ((cmd != this.helpCommand) && (cmd != this.retryCommand))
				return;
			showHelp();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A login succeeds only when CMD is LOGIN (in any case) and RES and RS are both "0". When
	 * poller.firstQuery is false, it goes straight to the buddy list. Otherwise loginState becomes
	 * 1, the list is fetched, data for the same account is reloaded or a new profile is stored,
	 * and the account is saved. RES "5" means a bad number; RES "0" with another RS shows the
	 * server's RA text.
	 */
	public void onMessage(String message) {
		if (!this.loggingIn)
			return;
		String CMD = SettingsStore.getParam("CMD", message);
		String RES = SettingsStore.getParam("RES", message);
		String RS = SettingsStore.getParam("RS", message);
		String RA = SettingsStore.getParam("RA", message);
		if ((CMD.toUpperCase().equals("LOGIN")) && (RES.equals("0"))
				&& (RS.equals("0"))) {
			if (!poller.firstQuery) {
				connection.fetchList(poller);
				poller.beginWait();
				poller.showBuddyList();
				return;
			}
			this.loginState = 1;
			connection.fetchList(poller);
			if (this.qqNumber.equals(this.lastQQNumber)) {
				if (SettingsStore.getFlag().equals("0"))
					sessionState.applyDefaults();
				friendList.reload();
			} else {
				SettingsStore.setProfile(this.qqNumber, "1", friendList);
			}
			SettingsStore.setAccount(this.qqNumber, this.password);
		} else if (RES.equals("5")) {
			showAlert(strings.loginAlertTitle, strings.invalidNumberText, this.loginForm);
		} else if (RES.equals("0")) {
			showAlert(strings.loginAlertTitle, RA, this.loginForm);
		} else
			showAlert(strings.loginAlertTitle, strings.loginFailedText, this.loginForm);
	}

	/**
	 * A null error is ignored unless the connecting form is still on screen.
	 */
	public void onStatus(String error) {
		if ((error == null) && (display.getCurrent() != this.resultForm))
			return;
		showAlert(strings.loginAlertTitle, strings.serverUnreachableText, this.loginForm);
	}

	/**
	 * An edited password field no longer stands for the stored password, so submitLogin sends the
	 * text the user typed.
	 */
	public void itemStateChanged(Item item) {
		if (item == this.passwordField)
			this.passwordSaved = false;
	}

}
