package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

/**
 * Centralized UI text, localization and small string formatting helpers.
 */
public class ChatStrings implements Runnable {

    private Thread workerThread;

    /**
     * Entry order fixes each key's index in this table, so reordering the array changes which name
     * each index returns.
     */
    public String[] keyNames;

    public String loginLabel;
    public String logoutLabel;
    public String serverHost;
    public String friendAddedFormat; // format with %U -> username

    public String serverPort;
    public String statusText;
    public String offlineText;
    public String onlineText;
    public String busyText;
    public String awayText;
    public String hiddenText;
    public String invisibleText;
    public String messageLabel;
    public String sendLabel;
    public String receiveLabel;
    public String cancelLabel;
    public String okLabel;
    public String exitLabel;
    public String backLabel;
    public String yesLabel;
    public String noLabel;
    public String helpLabel;
    public String aboutLabel;
    public String settingsLabel;
    public String userPrompt;
    public String passwordPrompt;
    public String accountPrompt;
    public String nicknameLabel;
    public String notice;
    public String groupsTitle;
    public String statusPrompt;
    public String refreshLabel;
    public String loadingText;
    public String errorText;
    public String infoText;
    public String deleteLabel;
    public String warningText;
    public String menuLabel;
    public String optionsLabel;
    public String languageLabel;
    public String searchLabel;
    public String remarkLabel;
    public String dateLabel;
    public String timeLabel;
    public String sizeLabel;
    public String colorLabel;
    public String fontLabel;
    public String soundLabel;
    public String vibrateLabel;
    public String titleLabel;
    public String footerLabel;
    public String headerLabel;
    public String footerText;
    public String extraText;
    public String emptyText;
    public String retryLabel;
    public String closeLabel;
    public String reloadLabel;
    public String joinLabel;
    public String leaveLabel;
    public String startLabel;
    public String stopLabel;
    public String nameLabel;
    public String idLabel;
    public String lineLabel;
    public String tagLabel;
    public String uploadLabel;
    public String downloadLabel;
    public String shareLabel;
    public String replyLabel;
    public String forwardLabel;
    public String callLabel;
    public String mailLabel;
    public String phoneLabel;
    public String addressLabel;
    public String zipLabel;
    public String cityLabel;
    public String countryLabel;
    public String stateLabel;
    public String noteLabel;
    public String hintLabel;
    public String tipLabel;
    public String promptLabel;
    public String iconLabel;
    public String appTitle;
    public String appName;
    public String versionLabel;

    // locale index: 0 = other (English), 1 = zh-CN, 2 = other zh- locales
    public int localeIndex;

    /**
     * Every field starts null. initLocaleAndStrings fills a first subset and loadStrings fills the
     * rest, so reading a label before those calls gives null.
     */
    public ChatStrings() {
        this.workerThread = null;

        this.keyNames = null;

        this.loginLabel = null;
        this.logoutLabel = null;
        this.serverHost = null;
        this.friendAddedFormat = null;
        this.serverPort = null;
        this.statusText = null;
        this.offlineText = null;
        this.onlineText = null;
        this.busyText = null;
        this.awayText = null;
        this.hiddenText = null;
        this.invisibleText = null;
        this.messageLabel = null;
        this.sendLabel = null;
        this.receiveLabel = null;
        this.cancelLabel = null;
        this.okLabel = null;
        this.exitLabel = null;
        this.backLabel = null;
        this.yesLabel = null;
        this.noLabel = null;
        this.helpLabel = null;
        this.aboutLabel = null;
        this.settingsLabel = null;
        this.userPrompt = null;
        this.passwordPrompt = null;
        this.accountPrompt = null;
        this.nicknameLabel = null;
        this.notice = null;
        this.groupsTitle = null;
        this.statusPrompt = null;
        this.refreshLabel = null;
        this.loadingText = null;
        this.errorText = null;
        this.infoText = null;
        this.deleteLabel = null;
        this.warningText = null;
        this.menuLabel = null;
        this.optionsLabel = null;
        this.languageLabel = null;
        this.searchLabel = null;
        this.remarkLabel = null;
        this.dateLabel = null;
        this.timeLabel = null;
        this.sizeLabel = null;
        this.colorLabel = null;
        this.fontLabel = null;
        this.soundLabel = null;
        this.vibrateLabel = null;
        this.titleLabel = null;
        this.footerLabel = null;
        this.headerLabel = null;
        this.footerText = null;
        this.extraText = null;
        this.emptyText = null;
        this.retryLabel = null;
        this.closeLabel = null;
        this.reloadLabel = null;
        this.joinLabel = null;
        this.leaveLabel = null;
        this.startLabel = null;
        this.stopLabel = null;
        this.nameLabel = null;
        this.idLabel = null;
        this.lineLabel = null;
        this.tagLabel = null;
        this.uploadLabel = null;
        this.downloadLabel = null;
        this.shareLabel = null;
        this.replyLabel = null;
        this.forwardLabel = null;
        this.callLabel = null;
        this.mailLabel = null;
        this.phoneLabel = null;
        this.addressLabel = null;
        this.zipLabel = null;
        this.cityLabel = null;
        this.countryLabel = null;
        this.stateLabel = null;
        this.noteLabel = null;
        this.hintLabel = null;
        this.tipLabel = null;
        this.promptLabel = null;
        this.iconLabel = null;
        this.appTitle = null;
        this.appName = null;
        this.versionLabel = null;
    }

    /**
     * Return a string with a single substitution applied, via
     * Localizer.getFormatted.
     */
    public String getText(int id, String arg0) {
        // The single argument is wrapped in a one-element array so both helpers share
        // Localizer.getFormatted.
        String[] args = {arg0};
        return Localizer.getFormatted(id, args);
    }

    /**
     * Return a string with five substitutions. Delegates to
     * Localizer.getFormatted.
     */
    public String getTextArgs(int id, String arg0, String arg1, String arg2, String arg3, String arg4) {
        String[] args = {arg0, arg1, arg2, arg3, arg4};
        return Localizer.getFormatted(id, args);
    }

    /**
     * Determine the locale index and load the first set of strings.
     */
    public void initLocaleAndStrings() {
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

        // These strings are loaded on the calling thread before the worker starts, so they exist
        // for the first screens; the rest waits for loadStrings.
        promptLabel = Localizer.getString(42);
        settingsLabel = Localizer.getString(39);
        busyText = Localizer.getString(14);
        okLabel = Localizer.getString(27);
        timeLabel = Localizer.getString(103);
        footerText = Localizer.getString(114);
        yesLabel = Localizer.getString(33);
        remarkLabel = Localizer.getString(98);
        loadingText = Localizer.getString(52);
        errorText = Localizer.getString(53);
        optionsLabel = Localizer.getString(96);
        languageLabel = Localizer.getString(2);
        userPrompt = Localizer.getString(40);
        passwordPrompt = Localizer.getString(41);
        accountPrompt = Localizer.getString(43);
        searchLabel = Localizer.getString(97);
        aboutLabel = Localizer.getString(36);
        retryLabel = Localizer.getString(121);
        iconLabel = Localizer.getString(51);
    }

    /**
     * Start the background worker which loads the remaining strings.
     */
    public void startWorker() {
        workerThread = new Thread(this);
        // Lowest priority keeps string loading from competing with the UI thread.
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
    }

    /**
     * Worker run method: loads the remaining strings via loadStrings(), then
     * calls back into the MIDlet.
     */
    public void run() {
        // The MIDlet callbacks run on the worker thread, and only after every string in
        // loadStrings has been assigned.
        loadStrings();

        KQQMIDlet.INSTANCE.initScreens();
        KQQMIDlet.INSTANCE.resumeSession();
    }

    /**
     * Build the key name table once.
     */
    public void initKeyNames() {
        // The table is built only once. Later calls keep the first table even if the strings have
        // changed since.
        if (keyNames == null) {
            // 34 entries; their position here is the index callers use.
            String[] combined = new String[] {Localizer.getString(66), Localizer.getString(85), Localizer.getString(80), Localizer.getString(75), Localizer.getString(95),
                    Localizer.getString(74), Localizer.getString(71), Localizer.getString(63), Localizer.getString(77), Localizer.getString(73),
                    Localizer.getString(62), Localizer.getString(86), Localizer.getString(65), Localizer.getString(64), Localizer.getString(87),
                    Localizer.getString(79), Localizer.getString(89), Localizer.getString(90), Localizer.getString(68), Localizer.getString(82),
                    Localizer.getString(88), Localizer.getString(69), Localizer.getString(94), Localizer.getString(72), Localizer.getString(92),
                    Localizer.getString(67), Localizer.getString(70), Localizer.getString(83), Localizer.getString(84), Localizer.getString(81),
                    Localizer.getString(91), Localizer.getString(93), Localizer.getString(78), Localizer.getString(76)};
            keyNames = combined;
        }
    }

    /**
     * Helper: replace the first occurrence of "%U" with a name.
     */
    public String fillUserName(String template, String name) {
        // Only the first "%U" is replaced. A template without it is returned unchanged. For
        // example, "%U joined" with "Bob" gives "Bob joined"; idx + 2 skips the two-character
        // marker.
        int idx = template.indexOf("%U");
        if (idx >= 0) {
            // build result: left + name + right
            return template.substring(0, idx) + name + template.substring(idx + 2);
        }
        return template;
    }

    // ---------------------------------------------------------------------
    // centralized UI strings
    // ---------------------------------------------------------------------

    /**
     * Load localized strings into the corresponding fields using Localizer.
     */
    public void loadStrings() {
        // Runs on the worker thread, so other threads may read these fields while they are still
        // null.
        startLabel = Localizer.getString(56);
        notice = Localizer.getString(113);
        onlineText = Localizer.getString(13);
        fontLabel = Localizer.getString(110);
        backLabel = Localizer.getString(32);
        serverHost = Localizer.getString(7);
        serverPort = Localizer.getString(8);
        dateLabel = Localizer.getString(100);
        emptyText = Localizer.getString(119);
        loginLabel = Localizer.getString(3);
        logoutLabel = Localizer.getString(5);
        hiddenText = Localizer.getString(16);
        reloadLabel = Localizer.getString(123);
        joinLabel = Localizer.getString(124);
        awayText = Localizer.getString(15);
        menuLabel = Localizer.getString(61);
        infoText = Localizer.getString(55);
        statusPrompt = Localizer.getString(45);
        exitLabel = Localizer.getString(28);
        footerLabel = Localizer.getString(107);
        titleLabel = Localizer.getString(106);
        headerLabel = Localizer.getString(108);
        sizeLabel = Localizer.getString(105);
        refreshLabel = Localizer.getString(59);
        statusText = Localizer.getString(9);
        warningText = Localizer.getString(58);
        extraText = Localizer.getString(116);
        closeLabel = Localizer.getString(122);
        stopLabel = Localizer.getString(127);
        cancelLabel = Localizer.getString(26);
        offlineText = Localizer.getString(11);
        deleteLabel = Localizer.getString(54);
        sendLabel = Localizer.getString(22);
        nicknameLabel = Localizer.getString(44);
        colorLabel = Localizer.getString(109);
        vibrateLabel = Localizer.getString(112);
        soundLabel = Localizer.getString(111);
        invisibleText = Localizer.getString(17);
        receiveLabel = Localizer.getString(24);
        leaveLabel = Localizer.getString(125);
        noLabel = Localizer.getString(34);
        helpLabel = Localizer.getString(35);
        groupsTitle = Localizer.getString(120);
        messageLabel = Localizer.getString(20);
        nameLabel = Localizer.getString(21);
        idLabel = Localizer.getString(1);
        lineLabel = Localizer.getString(29);
        tagLabel = Localizer.getString(18);
        uploadLabel = Localizer.getString(99);
        downloadLabel = Localizer.getString(49);
        shareLabel = Localizer.getString(23);
        replyLabel = Localizer.getString(6);
        forwardLabel = Localizer.getString(118);
        callLabel = Localizer.getString(4);
        phoneLabel = Localizer.getString(30);
        mailLabel = Localizer.getString(31);
        addressLabel = Localizer.getString(19);
        zipLabel = Localizer.getString(104);
        cityLabel = Localizer.getString(57);
        countryLabel = Localizer.getString(38);
        stateLabel = Localizer.getString(37);
        noteLabel = Localizer.getString(46);
        hintLabel = Localizer.getString(47);
        tipLabel = Localizer.getString(48);
        appTitle = Localizer.getString(0);
        appName = Localizer.getString(115);
        versionLabel = Localizer.getString(117);

        // This format is chosen from literals by localeIndex instead of Localizer, so
        // initLocaleAndStrings must have set localeIndex first.
        if (localeIndex == 1) {
            friendAddedFormat = "%U 已经把你加入好友列表。";
        } else if (localeIndex == 2) {
            friendAddedFormat = "%U \u5df2\u7d93\u628a\u59b3\u52a0\u5165\u597d\u53cb\u5217\u9336\u3002";
        } else {
            friendAddedFormat = "%U added you to his/her friend list.";
        }
    }
}
