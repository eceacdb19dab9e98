package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Builds the contact and status menus. commandIds maps each visible list row to an action id,
 * because rows are removed or relabelled depending on state.
 */
public class ChatStore implements CommandListener, TextCallback {
    private final int modeMain = 0;
    private final int modeSubList = 1;
    private final int actionChatLog = 2;
    private final int actionSendMessage = 3;
    private final int actionQueryStatus = 4;
    private final int actionRefresh = 5;
    private final int actionFinger = 6;
    private final int actionPrivacy = 7;
    private final int actionBlock = 8;
    private final int actionNotify = 9;
    private final int actionEditInfo = 10;
    private final int actionDelete = 11;
    private final int actionAddFriend = 12;
    private final int actionRename = 13;
    private final int actionMove = 14;
    private final int actionSearch = 15;
    private final int actionSetGroup = 16;
    /**
     * These status action ids sit apart from 0..16 so that runSelected can tell them apart from
     * the menu actions.
     */
    private final int timeoutTen = 50;
    private final int timeoutThirty = 51;
    private final int timeoutForty = 52;

    private List menuList = null;
    private String[] mainLabels = null;
    private String[] subLabels = null;
    private String[] extraLabels = null;
    private String[] settingLabels = null;
    private int screenMode = 0;
    private int[] commandIds = new int[12];
    private long selectedId = 0L;
    protected Command selectCommand = null;
    protected Command chatCommand = null;
    protected Command backCommand = null;
    protected Command closeCommand = null;
    protected Command cancelCommand = null;
    private Form infoForm;


    public ChatStore() {
    }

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
        settingLabels = new String[]{
                KQQMIDlet.strings.onlineLabel,
                KQQMIDlet.strings.awayLabel,
                KQQMIDlet.strings.invisibleLabel
        };
        selectCommand = new Command(KQQMIDlet.strings.okLabel, 1, 1);
        chatCommand = new Command(KQQMIDlet.strings.deleteLabel, 1, 1);
        backCommand = new Command(KQQMIDlet.strings.menuBackLabel, 2, 2);
        closeCommand = new Command(KQQMIDlet.strings.menuBackLabel, 2, 2);
        cancelCommand = new Command(KQQMIDlet.strings.closeLabel, 2, 2);
    }

    public void openChat(String target) {
        // The DelFromList response comes back to onMessage on this object.
        KQQMIDlet.connection.deleteFromList(target, this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand) {
            runSelected();
        } else if (command == chatCommand) {
            // Navigation goes back before the request is queued.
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
        // The row index must have been mapped by the last showScreen call.
        int action = commandIds[menuList.getSelectedIndex()];
        switch (action) {
            case modeSubList:
                showScreen(modeSubList);
                break;
            case actionChatLog:
                KQQMIDlet.searchScreen.start();
                break;
            case actionSendMessage:
                KQQMIDlet.addFriendScreen.show(KQQMIDlet.poller.getCanvas(), null);
                break;
            case actionQueryStatus:
                KQQMIDlet.sessionState.showChat(false, 0L);
                break;
            case actionRefresh:
                KQQMIDlet.sessionState.toggle();
                KQQMIDlet.poller.showBuddyList();
                break;
            case actionFinger:
                KQQMIDlet.friendList.show();
                break;
            case actionPrivacy:
                SettingsStore.setAccount("0", "");
                KQQMIDlet.buddyList.setStatusText(KQQMIDlet.strings.passwordForgottenText);
                KQQMIDlet.poller.showBuddyList();
                break;
            case actionBlock:
                // Modes 8 and 9 are extra screens handled in showScreen.
                showScreen(8);
                break;
            case actionNotify:
                showScreen(9);
                break;
            case actionEditInfo:
                KQQMIDlet.replyScreen.open(selectedId, false);
                break;
            case actionDelete:
                KQQMIDlet.sessionState.showChat(true, selectedId);
                break;
            case actionAddFriend:
                KQQMIDlet.poller.showBuddyList();
                KQQMIDlet.searchScreen.requestInfoFor(Long.toString(selectedId), KQQMIDlet.poller.getCanvas());
                break;
            case actionRename:
                KQQMIDlet.remarkStore.open(selectedId);
                break;
            case actionMove:
                KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.chatTitle, KQQMIDlet.strings.getText(126, "" + selectedId), this, chatCommand, cancelCommand);
                break;
            case actionSearch:
                KQQMIDlet.poller.showBuddyList();
                KQQMIDlet.addFriendScreen.show(KQQMIDlet.poller.getCanvas(), Long.toString(selectedId));
                break;
            case actionSetGroup:
                KQQMIDlet.friendList.addEntry(Long.toString(selectedId), "");
                break;
            case timeoutTen:
                // Local status is updated right away without waiting for the server response.
                KQQMIDlet.connection.changeStatus("10", this);
                KQQMIDlet.buddyList.setSignalLevel(10);
                KQQMIDlet.poller.showBuddyList();
                break;
            case timeoutThirty:
                KQQMIDlet.connection.changeStatus("30", this);
                KQQMIDlet.buddyList.setSignalLevel(30);
                KQQMIDlet.poller.showBuddyList();
                break;
            case timeoutForty:
                KQQMIDlet.connection.changeStatus("40", this);
                KQQMIDlet.buddyList.setSignalLevel(40);
                KQQMIDlet.poller.showBuddyList();
                break;
        }
    }

    public void showUser(long contactId) {
        selectedId = contactId;
        showScreen(modeMain);
    }

    public void showMenu() {
        showScreen(modeMain);
    }

    private void showScreen(int mode) {
        screenMode = mode;
        switch (mode) {
            case modeMain:
                menuList = new List(KQQMIDlet.strings.menuTitle, Choice.IMPLICIT, mainLabels, null);
                boolean omitSend = false;
                boolean omitAdd = false;
                int index = 0;
                // The main menu starts with all 9 labels, and rows are dropped only after the ids
                // are assigned.
                if (selectedId == 0L) {
                    omitSend = true;
                } else {
                    commandIds[index++] = modeSubList;
                }
                commandIds[index++] = actionChatLog;
                commandIds[index++] = actionSendMessage;
                if (KQQMIDlet.sessionState.count() == 0) {
                    omitAdd = true;
                } else {
                    commandIds[index++] = actionQueryStatus;
                }
                if (!KQQMIDlet.sessionState.isEnabled()) {
                    // Row 4 is relabelled before any delete, so index 4 still refers to the
                    // original row.
                    menuList.set(4, KQQMIDlet.strings.soundOnLabel, null);
                }
                // Row 3 is deleted before row 0 so the higher index is not shifted by the earlier
                // removal.
                if (omitAdd) {
                    menuList.delete(3);
                }
                if (omitSend) {
                    menuList.delete(0);
                }
                // the remaining entries map to consecutive action ids
                int nextId = actionRefresh;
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
                // Row 0 switches between two actions depending on whether the contact is in
                // sessionState.
                if (KQQMIDlet.sessionState.indexOfChat(selectedId) >= 0) {
                    commandIds[0] = actionDelete;
                    menuList.set(0, KQQMIDlet.strings.readChatLabel, null);
                } else {
                    commandIds[0] = actionEditInfo;
                    menuList.set(0, KQQMIDlet.strings.sendMessageLabel, null);
                }
                commandIds[1] = actionAddFriend;
                commandIds[2] = actionRename;
                if (KQQMIDlet.buddyList.sourceType == 1) {
                    commandIds[3] = actionMove;
                } else {
                    commandIds[3] = actionSearch;
                    menuList.set(3, KQQMIDlet.strings.addAsBuddyLabel, null);
                }
                commandIds[4] = actionSetGroup;
                break;
            // This form returns early, since the list selection below applies only to menuList.
            case 8:
                infoForm = new Form(KQQMIDlet.strings.aboutLabel);
                infoForm.append(KQQMIDlet.strings.aboutText);
                infoForm.addCommand(backCommand);
                infoForm.setCommandListener(this);
                KQQMIDlet.display.setCurrent(infoForm);
                return;
            case 9:
                // Only statuses other than the current one are listed, so there are always at
                // least two rows and selecting row 0 below is valid.
                menuList = new List(KQQMIDlet.strings.myStatusLabel, Choice.IMPLICIT);
                int entryIndex = 0;
                if (KQQMIDlet.buddyList.signalLevel != 10) {
                    commandIds[entryIndex++] = timeoutTen;
                    menuList.append(settingLabels[0], null);
                }
                if (KQQMIDlet.buddyList.signalLevel != 30) {
                    commandIds[entryIndex++] = timeoutThirty;
                    menuList.append(settingLabels[1], null);
                }
                if (KQQMIDlet.buddyList.signalLevel != 40) {
                    commandIds[entryIndex++] = timeoutForty;
                    menuList.append(settingLabels[2], null);
                }
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
        }

        menuList.setSelectedIndex(0, true);
        KQQMIDlet.display.setCurrent(menuList);
    }

    public void onMessage(String s) {
        String params = s;
        String cmd = SettingsStore.getParam("CMD", params).toUpperCase();
        String status = SettingsStore.getParam("RES", params);
        String sequence = SettingsStore.getParam("SEQ", params);
        // Only a successful DelFromList is handled. Its SEQ finds the target stored by
        // deleteFromList, and the notice shows even when no target is found.
        if (cmd.equals("DELFROMLIST") && status.equals("0")) {
            KQQMIDlet.buddyList.setStatusText(KQQMIDlet.strings.buddyDeletedText);
            String target = KQQMIDlet.connection.takePendingTarget(sequence);
            if (target == null) {
                return;
            }

            // The contact is removed before it is re-added as a stranger.
            KQQMIDlet.buddyStore.removeItem(target);
            KQQMIDlet.buddyStore.addStranger(target);
            KQQMIDlet.buddyList.reload();
        }
    }

    /**
     * Request failures are ignored here.
     */
    public void onStatus(String s) {
    }
}
