/*
 * Runs a three-step people search (region, age, sex), sends the chosen codes to the connection,
 * and shows the results one per form, with previous and next paging that wraps around. FINGER
 * replies are queued in pendingResponses; only the head of the queue is on screen, and the close
 * command moves on to the next reply. GETINFO replies update stored nickname and face and, for the
 * account named in requestInfoFor, open an info form with a return command. Shared state (entries,
 * pageCount, currentIndex, the queue) is changed under the object's lock by both the command
 * handler and onMessage. start must run first, because it fills SEX_LABELS and creates
 * backCommand.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class SearchResultScreen
  implements CommandListener, TextCallback
{
  /**
   * The result-form commands stay null until the first reply that handleSearchResponse accepts
   * creates them.
   */
  protected Command addCommand = null;
  protected Command previousCommand = null;
  protected Command nextCommand = null;
  protected Command backCommand = null;
  protected Command closeCommand = null;
  /**
   * Flat list of five strings per result (nickname, account, sex label, age, region), so result n
   * starts at n * 5.
   */
  private Vector entries = new Vector();
  /**
   * Raw FINGER replies waiting to be shown; element 0 is the one currently displayed.
   */
  private Vector pendingResponses = new Vector();
  int currentIndex;
  /**
   * Number of results in the last parsed reply; previous and next wrap within 0 to pageCount - 1.
   */
  int pageCount;
  /**
   * Constant fields with constant initialisers, so the switch statements can use them as case
   * labels.
   */
  private final int stepRegion = 0;
  private final int stepAge = 1;
  private final int stepSex = 2;
  private int currentStep;
  private Form resultForm = null;
  private List selectionList = null;
  private Form infoForm = null;
  /**
   * Screen that returnCommand goes back to; restoreReturnScreen swaps it for the poller canvas
   * when that screen goes away.
   */
  private Displayable returnScreen = null;
  /**
   * Account whose GETINFO reply should open infoForm; cleared once that form is built.
   */
  private String targetAccount = null;

  protected Command returnCommand = null;
  private static final String[] AGE_RANGES = { "< 16", "16 - 22", "22 - 30", "30 - 40", "> 40" };
  private static String[] SEX_LABELS = new String[2];

  String ageRange;
  String sexCode;
  String regionCode;

  public void requestInfoFor(String account, Displayable returnTo)
  {
    // With a null returnTo the target and return screen are kept, so the request only refreshes
    // stored info.
    if (returnTo != null) {
      this.targetAccount = account;
      this.returnScreen = returnTo;
    }
    KQQMIDlet.connection.getInfo(account, this);
  }
  public void restoreReturnScreen(Displayable screen) {
    if (this.returnScreen == screen)
      this.returnScreen = KQQMIDlet.poller.getCanvas();
  }
  public SearchResultScreen() {
    this.ageRange = null;
    this.sexCode = null;
    this.regionCode = null;
  }

  public void start() {
    KQQMIDlet.strings.initRegionNames();
    SEX_LABELS[0] = KQQMIDlet.strings.maleLabel;
    SEX_LABELS[1] = KQQMIDlet.strings.femaleLabel;
    this.backCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 3);
    showStep(stepRegion);
  }
  private void showStep(int step) {
    this.currentStep = step;
    switch (step) {
    case stepRegion:
      this.selectionList = new List(KQQMIDlet.strings.regionTitle, List.IMPLICIT, KQQMIDlet.strings.regionNames, null);

      break;
    case stepAge:
      this.selectionList = new List(KQQMIDlet.strings.ageTitle, List.IMPLICIT, AGE_RANGES, null);

      break;
    case stepSex:
      this.selectionList = new List(KQQMIDlet.strings.sexTitle, List.IMPLICIT, SEX_LABELS, null);
    }

    this.selectionList.addCommand(this.backCommand);
    this.selectionList.setCommandListener(this);
    KQQMIDlet.display.setCurrent(this.selectionList);
  }
  private void showResult(int index) {
    this.currentIndex = index;
    // An index past the result count leaves resultForm unchanged, so the caller shows the previous
    // form.
    if (index >= this.entries.size() / 5)
    {
      return; }
    // Each result takes five consecutive entries: nickname, account, sex, age, region.
    int i = index * 5;
    this.resultForm = new Form(KQQMIDlet.strings.searchResultsTitle);
    this.resultForm.addCommand(this.addCommand);
    this.resultForm.addCommand(this.previousCommand);
    this.resultForm.addCommand(this.nextCommand);
    this.resultForm.addCommand(this.closeCommand);
    this.resultForm.setCommandListener(this);
    String text = KQQMIDlet.strings.getTextArgs(25, (String)this.entries.elementAt(i), (String)this.entries.elementAt(i + 1), (String)this.entries.elementAt(i + 2), (String)this.entries.elementAt(i + 3), (String)this.entries.elementAt(i + 4));

    this.resultForm.append(text);
  }
  public void commandAction(Command command, Displayable displayable) {
    try {
      if (command == List.SELECT_COMMAND) {
        switch (this.currentStep) {
        case stepRegion:
          // Region code is the list index shifted by two modulo 34: index 0 gives "2", 31 gives
          // "33", 32 gives "0".
          this.regionCode = Long.toString((this.selectionList.getSelectedIndex() + 2) % 34);

          showStep(stepAge);
          break;
        case stepAge:
          // Age code is the list position in AGE_RANGES, "0" to "4".
          this.ageRange = Long.toString(this.selectionList.getSelectedIndex());

          showStep(stepSex);
          break;
        case stepSex:
          // Sex code "0" is the first entry of SEX_LABELS (male), "1" the second.
          this.sexCode = Long.toString(this.selectionList.getSelectedIndex());
          // The buddy list is shown while the query runs; results arrive later through onMessage.
          KQQMIDlet.poller.showBuddyList();

          KQQMIDlet.connection.fingerQuery(this.ageRange, this.sexCode, this.regionCode, this);
        }

        return;
      }if (command == this.addCommand)
      {
        // Offset 1 within the current result's five entries is the account.
        KQQMIDlet.addFriendScreen.show(this.resultForm, (String)this.entries.elementAt(this.currentIndex * 5 + 1));
      } else if (command == this.previousCommand) {
        // Wraps backwards: with pageCount 3, going back from 0 gives 2. The lock keeps onMessage
        // from rewriting entries and pageCount in the middle.
        synchronized (this) {
          this.currentIndex -= 1;
          if (this.currentIndex < 0) {
            this.currentIndex = (this.pageCount - 1);
          }
          showResult(this.currentIndex);
        }
        KQQMIDlet.display.setCurrent(this.resultForm);
      } else if (command == this.nextCommand) {
        synchronized (this) {
          this.currentIndex += 1;
          if (this.currentIndex >= this.pageCount) {
            this.currentIndex = 0;
          }
          showResult(this.currentIndex);
        }
        KQQMIDlet.display.setCurrent(this.resultForm);
      } else if (command == this.backCommand) {
        // Back on the first step leaves the search for the chat menu; later steps go back one
        // step.
        switch (this.currentStep) {
        case stepRegion:
          KQQMIDlet.chatStore.showMenu();
          break;
        case stepAge:
          showStep(stepRegion);
          break;
        case stepSex:
          showStep(stepAge);
        }
      } else if (command == this.closeCommand) {
        KQQMIDlet.poller.showBuddyList();

        synchronized (this)
        {
          // The head of the queue is the response now on screen; removing it and showing the next
          // one handles responses that arrived while a result was displayed. A response that shows
          // nothing leaves the queue at once.
          if (this.pendingResponses.size() > 0)
            this.pendingResponses.removeElementAt(0);
          while (this.pendingResponses.size() > 0 && !handleSearchResponse((String)this.pendingResponses
              .elementAt(0)))
            this.pendingResponses.removeElementAt(0);
        }  } else { if (command != this.returnCommand)
          return;
        // Dropping resultForm before going back to the saved screen.
        this.resultForm = null;
        KQQMIDlet.display.setCurrent(this.returnScreen);
      }
    }
    catch (Exception e) {
    }
  }

  public boolean handleSearchResponse(String response) {
    String countText = SettingsStore.getParam("SN", response);
    String accountsText = SettingsStore.getParam("UN", response);
    String nicknamesText = SettingsStore.getParam("NK", response);
    String agesText = SettingsStore.getParam("AG", response);
    String sexesText = SettingsStore.getParam("SX", response);
    String regionsText = SettingsStore.getParam("PV", response);
    try {
      // A missing or non-numeric SN means no results and a false return.
      this.pageCount = Integer.parseInt(countText);
    } catch (NumberFormatException e) {
      this.pageCount = 0;
    }
    if (this.pageCount > 0)
    {
      String[] accounts = new String[this.pageCount];
      int accountCount = SettingsStore.splitCsv(accounts, accountsText);
      // Each CSV field must hold exactly pageCount items; on a mismatch false is returned and the
      // entries are left as they were.
      if (this.pageCount != accountCount)
      {
        return false;
      }String[] nicknames = new String[this.pageCount];
      int nicknameCount = SettingsStore.splitCsv(nicknames, nicknamesText);
      if (this.pageCount != nicknameCount)
      {
        return false;
      }String[] ages = new String[this.pageCount];
      int ageCount = SettingsStore.splitCsv(ages, agesText);
      if (this.pageCount != ageCount)
      {
        return false;
      }String[] sexes = new String[this.pageCount];
      int sexCount = SettingsStore.splitCsv(sexes, sexesText);
      if (this.pageCount != sexCount)
      {
        return false;
      }String[] regions = new String[this.pageCount];
      int regionCount = SettingsStore.splitCsv(regions, regionsText);
      if (this.pageCount != regionCount)
      {
        return false;
      }this.entries.removeAllElements();
      for (int i = 0; i < this.pageCount; i++) {
        this.entries.addElement(SettingsStore.urlDecode(nicknames[i]));
        this.entries.addElement(accounts[i]);
        // Sex code 0 maps to maleLabel and anything else to femaleLabel, matching the order of
        // SEX_LABELS.
        if (sexes[i].equals("0")) {
          this.entries.addElement(KQQMIDlet.strings.maleLabel);
        } else {
          this.entries.addElement(KQQMIDlet.strings.femaleLabel);
        }
        this.entries.addElement(ages[i]);
        this.entries.addElement(SettingsStore.urlDecode(regions[i]));
      }
      // Created once and reused for every later result form.
      if (this.addCommand == null) {
        this.addCommand = new Command(KQQMIDlet.strings.addLabel, Command.SCREEN, 2);

        this.previousCommand = new Command(KQQMIDlet.strings.previousLabel, Command.SCREEN, 2);

        this.nextCommand = new Command(KQQMIDlet.strings.nextLabel, Command.SCREEN, 1);

        this.closeCommand = new Command(KQQMIDlet.strings.closeLabel, Command.BACK, 3);
      }

      // Each accepted reply starts paging again at its first result.
      showResult(0);
      KQQMIDlet.display.setCurrent(this.resultForm);
      return true;
    }
    return false;
  }

  public void onMessage(String message)
  {
    String command = SettingsStore.getParam("CMD", message);
    command = command.toUpperCase();
    String result = SettingsStore.getParam("RES", message);
    try {
      if ((command.equals("FINGER")) && (result.equals("0"))) {
        synchronized (this) {
          this.pendingResponses.addElement(message);
          // Only the first queued response is shown at once; later ones wait in the queue until
          // the close command takes them out. One that shows nothing leaves the queue at once.
          if (this.pendingResponses.size() == 1 && !handleSearchResponse(message)) {
            this.pendingResponses.removeElementAt(0);
          }
        }
        return;
      }if ((command.equals("GETINFO")) && (result.equals("0"))) {
        // A new form is built for every successful GETINFO, but it is shown only when the account
        // matches targetAccount.
        this.infoForm = new Form(KQQMIDlet.strings.infoTitle);
        this.infoForm.setCommandListener(this);
        String account = SettingsStore.getParam("UN", message);
        String nickname = SettingsStore.urlDecode(SettingsStore.getParam("NK", message));

        String face = SettingsStore.getParam("FC", message);
        // keepExisting false makes a primary entry that already has a status take this nickname
        // and face anyway.
        KQQMIDlet.buddyStore.updateItemInfo(account, false, nickname, face);

        if (account.equals(this.targetAccount)) {
          String sex = SettingsStore.getParam("SX", message);
          // Here only "1" maps to femaleLabel; any other value, including a missing one, maps to
          // maleLabel.
          if (sex.equals("1")) {
            sex = KQQMIDlet.strings.femaleLabel;
          } else {
            sex = KQQMIDlet.strings.maleLabel;
          }
          String age = SettingsStore.getParam("AG", message);
          String region = SettingsStore.urlDecode(SettingsStore.getParam("PV", message));

          String text = KQQMIDlet.strings.getTextArgs(25, nickname, account, sex, age, region);

          this.infoForm.append(text);
          // The return command is labelled closeLabel when the saved return screen is the top of
          // the navigation stack, and backLabel otherwise.
          if (this.returnScreen == KQQMIDlet.poller.getCanvas())
            this.returnCommand = new Command(KQQMIDlet.strings.closeLabel, Command.BACK, 3);
          else {
            this.returnCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 3);
          }
          this.infoForm.addCommand(this.returnCommand);
          this.targetAccount = null;
          // returnScreen is replaced by the screen on display when the reply is handled, so the
          // saved screen from requestInfoFor only decides the label, and the return command leads
          // to the replaced screen.
          this.returnScreen = KQQMIDlet.display.getCurrent();
          KQQMIDlet.display.setCurrent(this.infoForm);
        }
      } } catch (NumberFormatException e) {
    } catch (Exception e) {
    }
  }

  /**
   * Status messages need no handling here.
   */
  public void onStatus(String message) {
  }
}
