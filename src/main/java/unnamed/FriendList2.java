/*
 * Keeps up to 300 buddy accounts and any number of stranger accounts behind one index space, with
 * nickname, face and status for each, and fills in missing details one server request at a time.
 * Friend lists arrive through addItems and updateItems. fetchNext then picks a primary entry whose
 * status is still 0 and asks the connection for its info. The reply comes back through onMessage,
 * which applies it with applyInfo and clears the requested flag so the next fetchNext can send
 * another request. collectIndices turns the two lists into index arrays for display.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import java.util.Vector;

/**
 * Holds two lists behind one index space: indices 0 to 299 address primaryItems, indices from 300
 * upward address secondaryItems (index 302 is secondaryItems element 2). Each AccountInfo's status
 * field is what getState returns and its face field is what getFace returns.
 */
public class FriendList2
  implements TextCallback
{
  /**
   * primaryCount and secondaryCount mirror the sizes of primaryItems and secondaryItems, because
   * every add, remove and clear changes list and counter together; collectIndices loops over these
   * counters rather than the vectors.
   */
  int primaryCount = 0;
  int secondaryCount = 0;
  /**
   * Only reset by clear and read by the emptiness test in collectIndices.
   */
  int extraCount;
  /**
   * True while a fetchNext request is outstanding, or after a scan found nothing to ask for;
   * addItem, onMessage and onStatus set it back to false so fetchNext may try again.
   */
  private boolean requested = false;
  private Vector primaryItems = new Vector();
  private Vector secondaryItems = new Vector();
  /**
   * Index just after the last primary entry that nextUnknownAccount returned, so successive scans
   * go round the list.
   */
  private int scanIndex = 0;
  private boolean active = false;

  public boolean addItem(String account) {
    // The primary list is capped at 300 so its indices never reach the 300 offset used for
    // secondaryItems.
    if (this.primaryCount >= 300)
    {
      return false;
    }
    try {
      long uin = Long.parseLong(account);
      // Accounts in this numeric range are refused, as are non-numeric ones; the account is not
      // checked for duplicates, so adding the same account twice gives two entries.
      if ((uin >= 202000000L) && (uin <= 202999999L))
      {
        return false;
      }
    } catch (NumberFormatException e) {
      return false;
    }
    AccountInfo info = new AccountInfo(account);
    this.primaryItems.addElement(info);
    this.primaryCount += 1;
    // A new entry has status 0, so fetchNext is allowed to scan again.
    this.requested = false;
    return true;
  }

  public void removeItem(String account) {
    // indexOfAccount returns -1 for an unknown or non-numeric account, which makes the call do
    // nothing.
    int i = indexOfAccount(account);
    if (i >= 0) {
      if (i < 300) {
        this.primaryItems.removeElementAt(i);
        this.primaryCount -= 1;
      } else {
        this.secondaryItems.removeElementAt(i - 300);
        this.secondaryCount -= 1;
      }
    }
  }

  public final int indexOfAccount(String account) {
    int i;
    try {
      // Lookup is by numeric uin, so "0123" finds the entry stored for 123.
      i = indexOfUin(Long.parseLong(account));
    }
    catch (NumberFormatException e) {
      i = -1;
    }
    return i;
  }

  public void addStranger(String account) {
    AccountInfo info = new AccountInfo(account);
    // Strangers start with status 10, which isOnline counts as online.
    info.status = 10;
    this.secondaryItems.addElement(info);
    // A null return screen makes requestInfoFor leave the info-form target alone, so the reply
    // only updates stored nickname and face.
    KQQMIDlet.searchScreen.requestInfoFor(account, null);
    this.secondaryCount += 1;
  }

  public int addItems(String[] accounts) {
    int i = accounts.length;
    // The whole batch is refused when it has more than 300 accounts, and active is then left
    // unchanged.
    if (i > 300) {
      return -1;
    }

    // The buddy list has arrived, so fetchNext may now ask for the names of offline buddies.
    this.active = true;
    int j = 0;
    while (j < i)
    {
      // Entries that addItem refuses are skipped silently, so the returned count is the number of
      // accounts passed in, not the number added.
      addItem(accounts[j]);
      j++;
    }
    return j;
  }

  public int updateItems(String[] accounts, String[] nicknames, String[] faceValues, String[] statusValues)
  {
    int i = accounts.length;
    // All four arrays must be parallel and at most 300 long; otherwise nothing changes and -1 is
    // returned.
    if ((i > 300) || (i != nicknames.length) || (i != faceValues.length) || (i != statusValues.length))
    {
      return -1;
    }
    int j = 0;
    // Entries with a positive status whose uin sessionState does not list are set to status 1
    // before the new values are applied.
    while (j < this.primaryItems.size()) {
      if ((KQQMIDlet.sessionState.indexOfChat(((AccountInfo)this.primaryItems.elementAt(j)).id) < 0) && (((AccountInfo)this.primaryItems.elementAt(j)).status > 0))
      {
        ((AccountInfo)this.primaryItems.elementAt(j)).status = 1;
      }
      j++;
    }
    j = 0;
    while (j < accounts.length) {
      int k = indexOfAccount(accounts[j]);
      if (k < 0) {
        // An unknown account is appended first; if addItem refuses it (list full, bad number), its
        // row is skipped.
        if (!addItem(accounts[j])) {
          j++;
          continue;
        }

        // addItem appends, so the new entry is the last primary element.
        k = this.primaryItems.size() - 1;
      }

      // Indices from 300 upward fail this test, so an account that exists only as a stranger gets
      // no nickname, status or face from this list.
      if (k < this.primaryItems.size()) {
        ((AccountInfo)this.primaryItems.elementAt(k)).nickname = SettingsStore.urlDecode(nicknames[j]);
        // If statusValues parses but faceValues does not, status is kept and face left unchanged.
        try {
          ((AccountInfo)this.primaryItems.elementAt(k)).status = Short.parseShort(statusValues[j]);
          ((AccountInfo)this.primaryItems.elementAt(k)).face = Short.parseShort(faceValues[j]);
        }
        catch (NumberFormatException e)
        {
        }
      }
      j++;
    }
    // The buddy list screen is redrawn once after the whole batch, not per entry.
    KQQMIDlet.buddyList.reload();
    return i;
  }

  public void setState(String account, String value) {
    try {
      int i = indexOfAccount(account);
      if (i < 0)
      {
        return;
      }
      // A value that does not parse as a short leaves the status unchanged, because the exception
      // is swallowed.
      if (i < 300) {
        ((AccountInfo)this.primaryItems.elementAt(i)).status = Short.parseShort(value);
      } else {
        ((AccountInfo)this.secondaryItems.elementAt(i - 300)).status = Short.parseShort(value);
      }
    } catch (Exception e) {
    }
  }

  // Indices below 300 address primaryItems, indices from 300 upward address secondaryItems.
  public final long getUin(int index) {
    // Out-of-range indices give a default value instead of throwing: with 5 primary and 2
    // secondary entries, indices 5 to 299 and 302 upward return 0, while 4 and 301 are valid. The
    // four getters below use the same test.
    if ((index < 0) || ((index >= this.primaryItems.size()) && (index < 300)) || (index >= this.secondaryItems.size() + 300))
    {
      return 0L;
    }
    if (index < 300) {
      return ((AccountInfo)this.primaryItems.elementAt(index)).id;
    }
    return ((AccountInfo)this.secondaryItems.elementAt(index - 300)).id;
  }

  public final String getAccount(int index)
  {
    if ((index < 0) || ((index >= this.primaryItems.size()) && (index < 300)) || (index >= this.secondaryItems.size() + 300))
    {
      return "0";
    }
    if (index < 300) {
      return ((AccountInfo)this.primaryItems.elementAt(index)).number;
    }
    return ((AccountInfo)this.secondaryItems.elementAt(index - 300)).number;
  }

  public final String getNickname(int index)
  {
    if ((index < 0) || ((index >= this.primaryItems.size()) && (index < 300)) || (index >= this.secondaryItems.size() + 300))
    {
      return "";
    }
    if (index < 300) {
      return ((AccountInfo)this.primaryItems.elementAt(index)).nickname;
    }
    return ((AccountInfo)this.secondaryItems.elementAt(index - 300)).nickname;
  }

  public final short getState(int index)
  {
    if ((index < 0) || ((index >= this.primaryItems.size()) && (index < 300)) || (index >= this.secondaryItems.size() + 300))
    {
      return 0;
    }
    if (index < 300) {
      return ((AccountInfo)this.primaryItems.elementAt(index)).status;
    }
    return ((AccountInfo)this.secondaryItems.elementAt(index - 300)).status;
  }

  public final short getFace(int index)
  {
    if ((index < 0) || ((index >= this.primaryItems.size()) && (index < 300)) || (index >= this.secondaryItems.size() + 300))
    {
      return 0;
    }
    if (index < 300) {
      return ((AccountInfo)this.primaryItems.elementAt(index)).face;
    }
    return ((AccountInfo)this.secondaryItems.elementAt(index - 300)).face;
  }

  public final int indexOfUin(long uin)
  {
    // Primary entries are searched before secondary ones, so a uin present in both resolves to its
    // primary index.
    for (int i = 0; i < this.primaryItems.size(); i++) {
      if (getUin(i) == uin) {
        return i;
      }
    }
    for (int i = 0; i < this.secondaryItems.size(); i++) {
      if (getUin(i + 300) == uin) {
        return i + 300;
      }
    }
    return -1;
  }

  public final String getDisplayName(long uin)
  {
    int i = indexOfUin(uin);
    if (i >= 0)
    {
      return getNickname(i); }
    // Unknown uins are shown as their decimal number, e.g. 12345 gives "12345".
    return "" + uin;
  }

  public int getPrimaryCount() {
    return this.primaryCount;
  }

  public int getSecondaryCount() {
    return this.secondaryCount;
  }

  /**
   * Round-robin search for a primary entry whose status is 0, starting after the last one returned
   * and wrapping once; null when every entry has a nonzero status.
   */
  private String nextUnknownAccount() {
    // Example: with 5 entries and scanIndex 3, indices 3 and 4 are checked, then 0, 1 and 2.
    for (int i = this.scanIndex; i < this.primaryItems.size(); i++) {
      if (getState(i) == 0) {
        this.scanIndex = (i + 1);
        return getAccount(i);
      }
    }
    for (int i = 0; i < this.scanIndex; i++) {
      if (getState(i) == 0) {
        this.scanIndex = (i + 1);
        return getAccount(i);
      }
    }
    return null;
  }

  /**
   * Empties both lists, so the list fetched at the next login fills them anew.
   */
  public void clear() {
    this.primaryItems.removeAllElements();
    this.secondaryItems.removeAllElements();
    this.primaryCount = 0;
    this.secondaryCount = 0;
    this.extraCount = 0;
    this.scanIndex = 0;
  }

  /**
   * Drops the account from the secondary list once it has been added to the primary one.
   */
  public void removeStranger(String account) {
    for (int i = 0; i < this.secondaryItems.size(); i++) {
      if (getAccount(i + 300).equals(account)) {
        this.secondaryItems.removeElementAt(i);
        this.secondaryCount -= 1;
        return;
      }
    }
  }

  public void deactivate() {
    this.active = false;
  }

  public void fetchNext() {
    if (!this.active) {
      return;
    }

    if (KQQMIDlet.sessionState.isBusy()) {
      return;
    }
    // Only one info request is sent at a time. If no entry has status 0, requested is still set,
    // so later calls do nothing until addItem, onMessage or onStatus clears the flag.
    if (!this.requested) {
      String account = nextUnknownAccount();
      if (account != null) {
        KQQMIDlet.connection.getInfo(account, this);
      }
      this.requested = true;
    }
  }

  public void updateItemInfo(String account, boolean keepExisting, String nickname, String face)
  {
    int i = indexOfAccount(account);
    if (i < 0)
    {
      return;
    }
    try {
      // A face that is not a number makes the whole update be dropped, nickname included.
      short s = Short.parseShort(face);
      applyInfo(i, keepExisting, nickname, s);
    }
    catch (Exception e) {
    }
  }

  /**
   * index must already be valid; callers get it from indexOfAccount.
   */
  public void applyInfo(int index, boolean keepExisting, String nickname, short face) {
    if (index < 300) {
      // A status of 0 is set to 1 so nextUnknownAccount stops picking the entry; an entry
      // already known keeps its nickname and face when keepExisting is true.
      if (((AccountInfo)this.primaryItems.elementAt(index)).status == 0) {
        ((AccountInfo)this.primaryItems.elementAt(index)).status = 1;
      }
      else {
        if (keepExisting)
          return;
      }
      ((AccountInfo)this.primaryItems.elementAt(index)).nickname = nickname;
      ((AccountInfo)this.primaryItems.elementAt(index)).face = face;
    } else {
      // Stranger entries are always overwritten and get status 1, so a stranger added with status
      // 10 counts as offline for isOnline after its info arrives.
      int i = index - 300;
      ((AccountInfo)this.secondaryItems.elementAt(i)).status = 1;
      ((AccountInfo)this.secondaryItems.elementAt(i)).nickname = nickname;
      ((AccountInfo)this.secondaryItems.elementAt(i)).face = face;
    }
  }

  public void reload()
  {
    SettingsStore.restoreFriendStates();
    KQQMIDlet.buddyList.reload();
  }

  public void save() {
    // Only the primary list is handed to SettingsStore; strangers are not saved.
    SettingsStore.saveFriendList(this.primaryItems);
  }

  public void onMessage(String message) {
    String command = SettingsStore.getParam("CMD", message);
    command = command.toUpperCase();
    String result = SettingsStore.getParam("RES", message);

    if ((command.equals("GETINFO")) && (result.equals("0")))
    {
      String account = SettingsStore.getParam("UN", message);

      updateItemInfo(account, true, SettingsStore.urlDecode(SettingsStore.getParam("NK", message)), SettingsStore.getParam("FC", message));
    }

    // Any reply, successful or not, frees fetchNext to send its next request.
    this.requested = false;
  }

  public void onStatus(String message) {
    this.requested = false;
  }

  public int isOnline(int index)
  {
    short s = getState(index);
    // Only status 10 and 30 count as online.
    if ((s != 10) && (s != 30)) {
      return 0;
    }
    return 1;
  }

  public int collectIndices(int[] indices, int listType, int includeOffline)
  {
    // indices must have room for every index written: up to primaryCount for list type 1, or
    // secondaryCount for type 2.
    if (this.extraCount + getSecondaryCount() + this.primaryCount == 0) {
      return 0;
    }

    int i = 0;
    // Any listType other than 1 or 2 writes nothing and returns 0.
    switch (listType) {
    case 1:
      for (int j = 0; j < this.primaryCount; j++) {
        // Online primary entries come first, leaving out any uin that KQQMIDlet.friendList
        // contains.
        if ((isOnline(j) == 0) || (KQQMIDlet.friendList.contains(getUin(j))))
          continue;
        indices[(i++)] = j;
      }
      // Offline entries follow the online ones only when includeOffline is nonzero, so the result
      // is online first, then offline.
      if (includeOffline != 0) {
        for (int j = 0; j < this.primaryCount; j++) {
          if ((isOnline(j) != 0) || (KQQMIDlet.friendList.contains(getUin(j))))
            continue;
          indices[(i++)] = j;
        }
      }
      break;
    case 2:
      for (int j = 0; j < this.secondaryCount; j++) {
        if (KQQMIDlet.friendList.contains(getUin(j + 300))) {
          continue;
        }

        // Secondary entries are written with the 300 offset, so callers can pass them back to the
        // getters directly.
        indices[(i++)] = (j + 300);
      }
    }

    return i;
  }

  public int listTypeOf(int index)
  {
    // Gives the listType under which collectIndices returns this index: 1 below 300, 2 from 300
    // up.
    if (index < 300) {
      return 1;
    }
    return 2;
  }
}
