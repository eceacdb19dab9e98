/*
 * Holds the app's UI text as public fields, each filled from Localizer by a numeric id in two
 * phases. initLocaleAndStrings first sets localeIndex from the device's microedition.locale
 * property and loads a small startup set of labels and messages. startWorker then runs loadStrings
 * on a low-priority thread, and afterwards calls the MIDlet's initScreens and then resumeSession.
 * localeIndex must be set before loadStrings runs, because it picks the friend-added message.
 * Region names are built lazily on request, and small helpers wrap Localizer formatting or put a
 * user name in place of a "%U" marker.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

/**
 * Centralized UI text, localization and small string formatting helpers.
 */
public class ChatStrings implements Runnable {

    /**
     * Holds the low-priority thread created by startWorker; it stays null until that method is
     * called.
     */
    private Thread workerThread;

    /**
     * Table of 34 region names that initRegionNames builds; it is null until then, so callers must
     * run initRegionNames before indexing it.
     */
    public String[] regionNames;

    /**
     * Like every label field below, this starts null. Only the startup set is assigned by
     * initLocaleAndStrings; the rest stay null until loadStrings has run, so code that reads them
     * earlier gets null.
     */
    public String addFriendTitle;
    public String buddyAddedFormat;
    public String addLabel;
    /**
     * Not fetched from Localizer: loadStrings picks one of three literal templates by localeIndex,
     * and fillUserName fills in the name.
     */
    public String friendAddedFormat; // format with %U -> username

    public String rejectLabel;
    public String allBuddiesTitle;
    public String loggingOutText;
    public String noteTitle;
    public String backLabel;
    public String blacklistTitle;
    public String closeLabel;
    public String emptyMessageText;
    public String writeLabel;
    public String deleteLabel;
    public String buddyDeletedText;
    public String infoTitle;
    public String exitLabel;
    public String femaleLabel;
    public String menuBackLabel;
    public String helpLabel;
    public String historyTitle;
    public String noHistoryText;
    public String invalidNumberText;
    public String loginLabel;
    public String loginAlertTitle;
    public String loginFailedText;
    public String connectingText;
    public String passwordForgottenText;
    public String answerFailedText;
    public String menuTitle;
    public String maleLabel;
    public String menuLabel;
    public String connectionLostTitle;
    public String connectionLostText;
    public String nextLabel;
    public String replyLabel;
    public String onlineBuddiesTitle;
    public String previousLabel;
    public String helpTitle;
    public String helpText;
    public String numberLabel;
    public String passwordLabel;
    public String acceptLabel;
    public String cancelLabel;
    public String searchResultsTitle;
    public String sendLabel;
    public String sentText;
    public String warningTitle;
    public String messageTitle;
    public String ageTitle;
    public String regionTitle;
    public String sexTitle;
    public String clearLabel;
    public String strangersTitle;
    public String noticeTitle;
    public String chatTitle;
    public String emptyListText;
    public String blacklistFullText;
    public String addToBlacklistLabel;
    public String pleaseWaitText;
    public String okLabel;
    public String logoutPrompt;
    public String buddyLabel;
    public String aboutLabel;
    public String viewLabel;
    public String myStatusLabel;
    public String readChatLabel;
    public String sendMessageLabel;
    public String deleteBuddyLabel;
    public String readMessageLabel;
    public String addFriendLabel;
    public String findUsersLabel;
    public String soundOnLabel;
    public String soundOffLabel;
    public String blacklistLabel;
    public String forgetPasswordLabel;
    public String onlineLabel;
    public String awayLabel;
    public String invisibleLabel;
    public String addAsBuddyLabel;
    public String viewInfoLabel;
    public String historyLabel;
    public String promptLabel;
    public String serverUnreachableText;
    public String aboutText;
    public String requestRefusedText;
    public String requestFailedText;

    // locale index: 0 = other (English), 1 = zh-CN, 2 = other zh- locales
    public int localeIndex;

    /**
     * The constructor loads nothing and every field starts null. initLocaleAndStrings and then
     * startWorker (or loadStrings directly) must run before the labels are usable.
     */
    public ChatStrings() {
        this.workerThread = null;

        this.regionNames = null;

        this.addFriendTitle = null;
        this.buddyAddedFormat = null;
        this.addLabel = null;
        this.friendAddedFormat = null;
        this.rejectLabel = null;
        this.allBuddiesTitle = null;
        this.loggingOutText = null;
        this.noteTitle = null;
        this.backLabel = null;
        this.blacklistTitle = null;
        this.closeLabel = null;
        this.emptyMessageText = null;
        this.writeLabel = null;
        this.deleteLabel = null;
        this.buddyDeletedText = null;
        this.infoTitle = null;
        this.exitLabel = null;
        this.femaleLabel = null;
        this.menuBackLabel = null;
        this.helpLabel = null;
        this.historyTitle = null;
        this.noHistoryText = null;
        this.invalidNumberText = null;
        this.loginLabel = null;
        this.loginAlertTitle = null;
        this.loginFailedText = null;
        this.connectingText = null;
        this.passwordForgottenText = null;
        this.answerFailedText = null;
        this.menuTitle = null;
        this.maleLabel = null;
        this.menuLabel = null;
        this.connectionLostTitle = null;
        this.connectionLostText = null;
        this.nextLabel = null;
        this.replyLabel = null;
        this.onlineBuddiesTitle = null;
        this.previousLabel = null;
        this.helpTitle = null;
        this.helpText = null;
        this.numberLabel = null;
        this.passwordLabel = null;
        this.acceptLabel = null;
        this.cancelLabel = null;
        this.searchResultsTitle = null;
        this.sendLabel = null;
        this.sentText = null;
        this.warningTitle = null;
        this.messageTitle = null;
        this.ageTitle = null;
        this.regionTitle = null;
        this.sexTitle = null;
        this.clearLabel = null;
        this.strangersTitle = null;
        this.noticeTitle = null;
        this.chatTitle = null;
        this.emptyListText = null;
        this.blacklistFullText = null;
        this.addToBlacklistLabel = null;
        this.pleaseWaitText = null;
        this.okLabel = null;
        this.logoutPrompt = null;
        this.buddyLabel = null;
        this.aboutLabel = null;
        this.viewLabel = null;
        this.myStatusLabel = null;
        this.readChatLabel = null;
        this.sendMessageLabel = null;
        this.deleteBuddyLabel = null;
        this.readMessageLabel = null;
        this.addFriendLabel = null;
        this.findUsersLabel = null;
        this.soundOnLabel = null;
        this.soundOffLabel = null;
        this.blacklistLabel = null;
        this.forgetPasswordLabel = null;
        this.onlineLabel = null;
        this.awayLabel = null;
        this.invisibleLabel = null;
        this.addAsBuddyLabel = null;
        this.viewInfoLabel = null;
        this.historyLabel = null;
        this.promptLabel = null;
        this.serverUnreachableText = null;
        this.aboutText = null;
        this.requestRefusedText = null;
        this.requestFailedText = null;
    }

    /**
     * Return a string with a single substitution applied, via
     * Localizer.getFormatted.
     */
    public String getText(int id, String arg0) {
        // Wraps the single argument in a one-element array, the form Localizer.getFormatted takes
        // for any number of substitutions.
        String[] args = {arg0};
        return Localizer.getFormatted(id, args);
    }

    /**
     * Return a string with five substitutions. Delegates to
     * Localizer.getFormatted.
     */
    public String getTextArgs(int id, String arg0, String arg1, String arg2, String arg3, String arg4) {
        // The arguments keep their order, so arg0 lands at array position 0 and arg4 at position 4
        // of what Localizer.getFormatted receives.
        String[] args = {arg0, arg1, arg2, arg3, arg4};
        return Localizer.getFormatted(id, args);
    }

    /**
     * Determine the locale index and load the first set of strings.
     */
    public void initLocaleAndStrings() {
        // This is null when the platform defines no such property; the equals call and the
        // explicit null check below both allow for that.
        String locale = System.getProperty("microedition.locale");
        // The exact "zh-CN" test must come before the "zh-" prefix test, because "zh-CN" also
        // starts with "zh-" and would otherwise get index 2. A device with no locale gets index 0.
        if ("zh-CN".equals(locale)) {
            this.localeIndex = 1;
        } else if (locale != null && locale.startsWith("zh-")) {
            this.localeIndex = 2;
        } else {
            this.localeIndex = 0;
        }

        // Only these nineteen strings are loaded synchronously. Anything shown before the worker
        // finishes loadStrings can rely on just this set.
        promptLabel = Localizer.getString(42);
        loginLabel = Localizer.getString(39);
        backLabel = Localizer.getString(14);
        exitLabel = Localizer.getString(27);
        cancelLabel = Localizer.getString(103);
        clearLabel = Localizer.getString(114);
        helpLabel = Localizer.getString(33);
        passwordLabel = Localizer.getString(98);
        connectionLostTitle = Localizer.getString(52);
        connectionLostText = Localizer.getString(53);
        helpTitle = Localizer.getString(96);
        helpText = Localizer.getString(2);
        loginAlertTitle = Localizer.getString(40);
        loginFailedText = Localizer.getString(41);
        connectingText = Localizer.getString(43);
        numberLabel = Localizer.getString(97);
        invalidNumberText = Localizer.getString(36);
        chatTitle = Localizer.getString(121);
        serverUnreachableText = Localizer.getString(51);
    }

    /**
     * Start the background worker which loads the remaining strings.
     */
    public void startWorker() {
        // The class is its own Runnable, so the new thread executes run() below. Each call starts
        // a separate thread.
        workerThread = new Thread(this);
        // Minimum priority keeps the bulk string loading from competing with the thread that
        // drives the UI.
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
    }

    /**
     * Worker run method: loads the remaining strings via loadStrings(), then
     * calls back into the MIDlet.
     */
    public void run() {
        // Loading happens before the two MIDlet callbacks. That way every label field is assigned
        // by the time initScreens runs.
        loadStrings();

        KQQMIDlet.INSTANCE.initScreens();
        // This runs on the worker thread, only after initScreens has returned, so the session
        // resumes against screens that already exist.
        KQQMIDlet.INSTANCE.resumeSession();
    }

    /**
     * Build the region name table once.
     */
    public void initRegionNames() {
        // The null check makes the table get built once; later calls reuse it instead of asking
        // Localizer again.
        if (regionNames == null) {
            // The table has 34 entries, one for each Localizer id from 62 to 95, each used once.
            // They are listed in a fixed order unlike the numeric one, so position in the array,
            // not the id, identifies a region.
            String[] combined = new String[] {Localizer.getString(66), Localizer.getString(85), Localizer.getString(80), Localizer.getString(75), Localizer.getString(95),
                    Localizer.getString(74), Localizer.getString(71), Localizer.getString(63), Localizer.getString(77), Localizer.getString(73),
                    Localizer.getString(62), Localizer.getString(86), Localizer.getString(65), Localizer.getString(64), Localizer.getString(87),
                    Localizer.getString(79), Localizer.getString(89), Localizer.getString(90), Localizer.getString(68), Localizer.getString(82),
                    Localizer.getString(88), Localizer.getString(69), Localizer.getString(94), Localizer.getString(72), Localizer.getString(92),
                    Localizer.getString(67), Localizer.getString(70), Localizer.getString(83), Localizer.getString(84), Localizer.getString(81),
                    Localizer.getString(91), Localizer.getString(93), Localizer.getString(78), Localizer.getString(76)};
            // The field is assigned only after the array is complete, so a reader sees either null
            // or the full table.
            regionNames = combined;
        }
    }

    /**
     * Helper: replace the first occurrence of "%U" with a name.
     */
    public String fillUserName(String template, String name) {
        // Only the first "%U" is replaced; any later marker in the template stays as it is.
        int idx = template.indexOf("%U");
        // Example: template "%U added you to his/her friend list." with name "Ann" finds idx 0.
        // The result is "" plus "Ann" plus the text from idx + 2, giving "Ann added you to his/her
        // friend list."
        if (idx >= 0) {
            // build result: left + name + right
            return template.substring(0, idx) + name + template.substring(idx + 2);
        }
        // With no marker, the template itself is returned and the name is ignored.
        return template;
    }

    // ---------------------------------------------------------------------
    // centralized UI strings
    // ---------------------------------------------------------------------

    /**
     * Load localized strings into the corresponding fields using Localizer.
     */
    public void loadStrings() {
        // Assigns every label that initLocaleAndStrings leaves null and does not reload the
        // startup set, so both methods are needed for a complete set. run() calls this on the
        // worker thread.
        okLabel = Localizer.getString(56);
        answerFailedText = Localizer.getString(113);
        noteTitle = Localizer.getString(13);
        sentText = Localizer.getString(110);
        menuBackLabel = Localizer.getString(32);
        addLabel = Localizer.getString(7);
        rejectLabel = Localizer.getString(8);
        acceptLabel = Localizer.getString(100);
        noticeTitle = Localizer.getString(119);
        addFriendTitle = Localizer.getString(3);
        buddyAddedFormat = Localizer.getString(5);
        closeLabel = Localizer.getString(16);
        blacklistFullText = Localizer.getString(123);
        addToBlacklistLabel = Localizer.getString(124);
        blacklistTitle = Localizer.getString(15);
        previousLabel = Localizer.getString(61);
        nextLabel = Localizer.getString(55);
        maleLabel = Localizer.getString(45);
        femaleLabel = Localizer.getString(28);
        regionTitle = Localizer.getString(107);
        ageTitle = Localizer.getString(106);
        sexTitle = Localizer.getString(108);
        searchResultsTitle = Localizer.getString(105);
        menuLabel = Localizer.getString(59);
        allBuddiesTitle = Localizer.getString(9);
        onlineBuddiesTitle = Localizer.getString(58);
        strangersTitle = Localizer.getString(116);
        emptyListText = Localizer.getString(122);
        logoutPrompt = Localizer.getString(127);
        infoTitle = Localizer.getString(26);
        loggingOutText = Localizer.getString(11);
        replyLabel = Localizer.getString(54);
        deleteLabel = Localizer.getString(22);
        passwordForgottenText = Localizer.getString(44);
        sendLabel = Localizer.getString(109);
        messageTitle = Localizer.getString(112);
        warningTitle = Localizer.getString(111);
        emptyMessageText = Localizer.getString(17);
        buddyDeletedText = Localizer.getString(24);
        pleaseWaitText = Localizer.getString(125);
        historyTitle = Localizer.getString(34);
        noHistoryText = Localizer.getString(35);
        menuTitle = Localizer.getString(120);
        writeLabel = Localizer.getString(20);
        buddyLabel = Localizer.getString(21);
        aboutLabel = Localizer.getString(1);
        viewLabel = Localizer.getString(29);
        myStatusLabel = Localizer.getString(18);
        readChatLabel = Localizer.getString(99);
        sendMessageLabel = Localizer.getString(49);
        deleteBuddyLabel = Localizer.getString(23);
        readMessageLabel = Localizer.getString(6);
        addFriendLabel = Localizer.getString(118);
        findUsersLabel = Localizer.getString(4);
        soundOffLabel = Localizer.getString(30);
        soundOnLabel = Localizer.getString(31);
        blacklistLabel = Localizer.getString(19);
        forgetPasswordLabel = Localizer.getString(104);
        onlineLabel = Localizer.getString(57);
        awayLabel = Localizer.getString(38);
        invisibleLabel = Localizer.getString(37);
        addAsBuddyLabel = Localizer.getString(46);
        viewInfoLabel = Localizer.getString(47);
        historyLabel = Localizer.getString(48);
        aboutText = Localizer.getString(0);
        requestRefusedText = Localizer.getString(115);
        requestFailedText = Localizer.getString(117);

        // localeIndex must already be set by initLocaleAndStrings. If that never ran, the field
        // keeps its default 0 and the English template is used.
        if (localeIndex == 1) {
            // Used for index 1, the exact "zh-CN" locale.
            friendAddedFormat = "%U 已经把你加入好友列表。";
        } else if (localeIndex == 2) {
            // Used for index 2, any other locale beginning "zh-".
            friendAddedFormat = "%U \u5df2\u7d93\u628a\u59b3\u52a0\u5165\u597d\u53cb\u5217\u9336\u3002";
        } else {
            // Fallback for index 0 and any other value. Like the two templates above, it starts
            // with the "%U" marker that fillUserName replaces.
            friendAddedFormat = "%U added you to his/her friend list.";
        }
    }
}
