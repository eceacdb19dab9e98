/*
 * Builds the main menu, the per-contact sub menu, the status picker and the about form, and turns
 * each selection into a call on the application's shared screens and on KQQMIDlet.connection.
 * showScreen rebuilds menuList and fills commandIds so that each visible list index maps to an
 * action code. runSelected reads that mapping back when OK or the list's select command fires.
 * selectedId, set by showUser, decides whether the contact sub menu is offered, and every sub-menu
 * action works on that contact. Deleting a contact sends a DelFromList request with this object as
 * callback, and onMessage applies the server's answer to the local buddy data.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class ChatStore implements CommandListener, TextCallback {
    /**
     * Action codes kept in commandIds; modeMain and modeSubList, plus actionAbout and
     * actionStatus, are also passed to showScreen as screen modes. actionSound through
     * actionStatus must stay consecutive (5 to 9) and in the order of the last five mainLabels,
     * because the main menu assigns them by counting up.
     */
    private final int modeMain = 0;
    private final int modeSubList = 1;
    private final int actionFindUsers = 2;
    private final int actionAddFriend = 3;
    private final int actionReadMessages = 4;
    private final int actionSound = 5;
    private final int actionBlacklist = 6;
    private final int actionPrivacy = 7;
    private final int actionAbout = 8;
    private final int actionStatus = 9;
    private final int actionSendMessage = 10;
    private final int actionReadChat = 11;
    private final int actionViewInfo = 12;
    private final int actionHistory = 13;
    private final int actionDeleteBuddy = 14;
    private final int actionAddAsBuddy = 15;
    private final int actionAddToBlacklist = 16;
    /**
     * Status-picker codes; runSelected maps each to the status string "10", "30" or "40" sent to
     * the server and passes the same number to setMyStatus.
     */
    private final int actionOnline = 50;
    private final int actionAway = 51;
    private final int actionInvisible = 52;

    private List menuList = null;
    private String[] mainLabels = null;
    private String[] subLabels = null;
    private String[] extraLabels = null;
    private String[] statusLabels = null;
    private int screenMode = 0;
    /**
     * Maps each index of the menuList shown last to an action code; each List-building mode of
     * showScreen rewrites the slots it uses, so the mapping only holds for the list built last.
     */
    private int[] commandIds = new int[12];
    /**
     * Contact the sub menu acts on; 0 means none, which hides the buddy entry of the main menu.
     */
    private long selectedId = 0L;
    protected Command selectCommand = null;
    protected Command deleteCommand = null;
    protected Command backCommand = null;
    protected Command closeCommand = null;
    protected Command cancelCommand = null;
    private Form infoForm;


    public ChatStore() {
    }

    /**
     * Must run before showScreen or commandAction: the label arrays and commands are null until
     * then, and commandAction tells commands apart by identity with these instances. backCommand
     * and closeCommand share a label but differ in effect: back returns to the main menu, close to
     * the buddy list.
     */
    public void buildLabels() {
        mainLabels = new String[]{
                KQQMIDlet.strings.buddyLabel,
                KQQMIDlet.strings.findUsersLabel,
                KQQMIDlet.strings.addFriendLabel,
                KQQMIDlet.strings.readMessageLabel,
                KQQMIDlet.strings.soundOffLabel,
                KQQMIDlet.strings.blacklistLabel,
                KQQMIDlet.strings.forgetPasswordLabel,
                KQQMIDlet.strings.aboutLabel,
                KQQMIDlet.strings.myStatusLabel
        };
        subLabels = new String[]{
                KQQMIDlet.strings.sendMessageLabel,
                KQQMIDlet.strings.viewInfoLabel,
                KQQMIDlet.strings.historyLabel,
                KQQMIDlet.strings.deleteBuddyLabel,
                KQQMIDlet.strings.addToBlacklistLabel
        };
        statusLabels = new String[]{
                KQQMIDlet.strings.onlineLabel,
                KQQMIDlet.strings.awayLabel,
                KQQMIDlet.strings.invisibleLabel
        };
        selectCommand = new Command(KQQMIDlet.strings.okLabel, Command.SCREEN, 1);
        deleteCommand = new Command(KQQMIDlet.strings.deleteLabel, Command.SCREEN, 1);
        backCommand = new Command(KQQMIDlet.strings.menuBackLabel, Command.BACK, 2);
        closeCommand = new Command(KQQMIDlet.strings.menuBackLabel, Command.BACK, 2);
        cancelCommand = new Command(KQQMIDlet.strings.closeLabel, Command.BACK, 2);
    }

    public void openChat(String target) {
        // Sends a DelFromList request for target; ConnectionManager records target under the
        // request's SEQ so onMessage can find it again when the reply arrives.
        KQQMIDlet.connection.deleteFromList(target, this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand) {
            runSelected();
        } else if (command == deleteCommand) {
            KQQMIDlet.poller.showBuddyList();
            openChat(Long.toString(selectedId));
        } else if (command == backCommand) {
            showScreen(modeMain);
        } else if (command == closeCommand || command == cancelCommand) {
            KQQMIDlet.poller.showBuddyList();
        } else if (command == List.SELECT_COMMAND) {
            runSelected();
        }
    }

    private void runSelected() {
        // The action comes from commandIds, so the mapping built by showScreen, not the label
        // text, decides which case runs.
        int action = commandIds[menuList.getSelectedIndex()];
        switch (action) {
            case modeSubList:
                showScreen(modeSubList);
                break;
            case actionFindUsers:
                KQQMIDlet.searchScreen.start();
                break;
            case actionAddFriend:
                KQQMIDlet.addFriendScreen.show(KQQMIDlet.poller.getCanvas(), null);
                break;
            case actionReadMessages:
                KQQMIDlet.sessionState.showChat(false, 0L);
                break;
            case actionSound:
                // showScreen reads sessionState.isEnabled to choose the sound-on or sound-off
                // label, so the next main menu reflects this call.
                KQQMIDlet.sessionState.toggle();
                KQQMIDlet.poller.showBuddyList();
                break;
            case actionBlacklist:
                KQQMIDlet.friendList.show();
                break;
            case actionPrivacy:
                // The forget-password entry replaces the stored account with "0" and an empty
                // string, then shows passwordForgottenText in the buddy list.
                SettingsStore.setAccount("0", "");
                KQQMIDlet.buddyList.setStatusText(KQQMIDlet.strings.passwordForgottenText);
                KQQMIDlet.poller.showBuddyList();
                break;
            case actionAbout:
                // The about and status screens are extra modes handled in showScreen.
                showScreen(actionAbout);
                break;
            case actionStatus:
                showScreen(actionStatus);
                break;
            case actionSendMessage:
                KQQMIDlet.replyScreen.open(selectedId, false);
                break;
            case actionReadChat:
                KQQMIDlet.sessionState.showChat(true, selectedId);
                break;
            case actionViewInfo:
                KQQMIDlet.poller.showBuddyList();
                KQQMIDlet.searchScreen.requestInfoFor(Long.toString(selectedId), KQQMIDlet.poller.getCanvas());
                break;
            case actionHistory:
                KQQMIDlet.remarkStore.open(selectedId);
                break;
            case actionDeleteBuddy:
                // Only asks for confirmation; the delete is sent only if the user then chooses
                // deleteCommand, while cancelCommand just returns to the buddy list.
                KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.chatTitle, KQQMIDlet.strings.getText(126, "" + selectedId), this, deleteCommand, cancelCommand);
                break;
            case actionAddAsBuddy:
                KQQMIDlet.poller.showBuddyList();
                KQQMIDlet.addFriendScreen.show(KQQMIDlet.poller.getCanvas(), Long.toString(selectedId));
                break;
            case actionAddToBlacklist:
                KQQMIDlet.friendList.addEntry(Long.toString(selectedId), "");
                break;
            case actionOnline:
                // The server request is asynchronous, but the local status is set at once, so the
                // next status picker already hides this entry.
                KQQMIDlet.connection.changeStatus("10", this);
                KQQMIDlet.buddyList.setMyStatus(10);
                KQQMIDlet.poller.showBuddyList();
                break;
            case actionAway:
                KQQMIDlet.connection.changeStatus("30", this);
                KQQMIDlet.buddyList.setMyStatus(30);
                KQQMIDlet.poller.showBuddyList();
                break;
            case actionInvisible:
                KQQMIDlet.connection.changeStatus("40", this);
                KQQMIDlet.buddyList.setMyStatus(40);
                KQQMIDlet.poller.showBuddyList();
                break;
        }
    }

    public void showUser(long contactId) {
        // A non-zero id makes the main menu start with the buddy entry that leads to the sub menu.
        selectedId = contactId;
        showScreen(modeMain);
    }

    public void showMenu() {
        // Keeps whatever selectedId was last set, so the buddy entry appears only if showUser ran
        // earlier with a non-zero id.
        showScreen(modeMain);
    }

    private void showScreen(int mode) {
        screenMode = mode;
        switch (mode) {
            case modeMain:
                // Built from all nine mainLabels; entries are then relabelled or deleted, and
                // commandIds is filled in step so index i still matches entry i.
                menuList = new List(KQQMIDlet.strings.menuTitle, Choice.IMPLICIT, mainLabels, null);
                boolean omitBuddy = false;
                boolean omitRead = false;
                int index = 0;
                if (selectedId == 0L) {
                    omitBuddy = true;
                } else {
                    commandIds[index++] = modeSubList;
                }
                commandIds[index++] = actionFindUsers;
                commandIds[index++] = actionAddFriend;
                if (KQQMIDlet.sessionState.count() == 0) {
                    omitRead = true;
                } else {
                    commandIds[index++] = actionReadMessages;
                }
                if (!KQQMIDlet.sessionState.isEnabled()) {
                    // The relabel happens before any delete, so index 4 still points at the sound
                    // entry.
                    menuList.set(4, KQQMIDlet.strings.soundOnLabel, null);
                }
                // Index 3 goes before index 0 so that 3 still points at the read-messages entry;
                // deleting 0 first would shift it to 2.
                if (omitRead) {
                    menuList.delete(3);
                }
                if (omitBuddy) {
                    menuList.delete(0);
                }
                // the remaining entries map to consecutive action ids
                int nextId = actionSound;
                // Fills every remaining slot up to 12 with 5, 6, 7 and so on. With a contact and
                // open chats, indexes 0 to 3 hold 1 to 4 and 4 to 8 hold 5 to 9; with neither,
                // indexes 0 and 1 hold 2 and 3 and 2 to 6 hold 5 to 9. Slots past the last list
                // entry cannot be selected.
                while (true) {
                    if (index >= 12) {
                        break;
                    }
                    commandIds[index++] = nextId++;
                }
                menuList.addCommand(closeCommand);
                menuList.setCommandListener(this);
                break;
            case modeSubList:
                menuList = new List(KQQMIDlet.strings.buddyLabel, Choice.IMPLICIT, subLabels, null);
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
                // The first entry reads the open chat if sessionState has one for this contact,
                // else starts a new message.
                if (KQQMIDlet.sessionState.indexOfChat(selectedId) >= 0) {
                    commandIds[0] = actionReadChat;
                    menuList.set(0, KQQMIDlet.strings.readChatLabel, null);
                } else {
                    commandIds[0] = actionSendMessage;
                    menuList.set(0, KQQMIDlet.strings.sendMessageLabel, null);
                }
                commandIds[1] = actionViewInfo;
                commandIds[2] = actionHistory;
                // Only when buddyList.sourceType is 1 does the fourth entry delete the contact;
                // otherwise it adds the contact as a buddy.
                if (KQQMIDlet.buddyList.sourceType == 1) {
                    commandIds[3] = actionDeleteBuddy;
                } else {
                    commandIds[3] = actionAddAsBuddy;
                    menuList.set(3, KQQMIDlet.strings.addAsBuddyLabel, null);
                }
                commandIds[4] = actionAddToBlacklist;
                break;
            case actionAbout:
                infoForm = new Form(KQQMIDlet.strings.aboutLabel);
                infoForm.append(KQQMIDlet.strings.aboutText);
                infoForm.addCommand(backCommand);
                infoForm.setCommandListener(this);
                KQQMIDlet.display.setCurrent(infoForm);
                // Returns early because the Form is already shown; the shared code below would
                // select and show menuList instead.
                return;
            case actionStatus:
                // Lists only the statuses other than the current one: two entries when myStatus is
                // 10, 30 or 40, three otherwise. It is never empty, which setSelectedIndex(0)
                // below needs.
                menuList = new List(KQQMIDlet.strings.myStatusLabel, Choice.IMPLICIT);
                int entryIndex = 0;
                if (KQQMIDlet.buddyList.myStatus != 10) {
                    commandIds[entryIndex++] = actionOnline;
                    menuList.append(statusLabels[0], null);
                }
                if (KQQMIDlet.buddyList.myStatus != 30) {
                    commandIds[entryIndex++] = actionAway;
                    menuList.append(statusLabels[1], null);
                }
                if (KQQMIDlet.buddyList.myStatus != 40) {
                    commandIds[entryIndex++] = actionInvisible;
                    menuList.append(statusLabels[2], null);
                }
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
        }

        // Shared by the List modes: highlight the first entry and show the list just built.
        menuList.setSelectedIndex(0, true);
        KQQMIDlet.display.setCurrent(menuList);
    }

    public void onMessage(String params) {
        // Reply fields are read from the response string by key; the command name is upper-cased
        // so its case does not matter.
        String cmd = SettingsStore.getParam("CMD", params).toUpperCase();
        String status = SettingsStore.getParam("RES", params);
        String sequence = SettingsStore.getParam("SEQ", params);
        // Only a successful DelFromList reply (RES 0) is handled; other replies, including those
        // to status changes sent with this callback, are ignored.
        if (cmd.equals("DELFROMLIST") && status.equals("0")) {
            KQQMIDlet.buddyList.setStatusText(KQQMIDlet.strings.buddyDeletedText);
            // Matches the reply to its request by SEQ; null means no delete with that SEQ is
            // pending, and then only the status text changes.
            String target = KQQMIDlet.connection.takePendingTarget(sequence);
            if (target == null) {
                return;
            }

            // Moves the contact from the buddies to the strangers, then redraws the buddy list.
            KQQMIDlet.buddyStore.removeItem(target);
            KQQMIDlet.buddyStore.addStranger(target);
            KQQMIDlet.buddyList.reload();
        }
    }

    /**
     * Transport failures reported by ConnectionManager are ignored here.
     */
    public void onStatus(String s) {
    }
}
