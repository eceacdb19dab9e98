/*
 * Persists account settings in a record store named "QQDB". A static 13-slot string array is
 * written with writeUTF as record 1 by saveSettings and read back by loadSettings. setAccount and
 * setProfile change slots and then rewrite the whole record. Record 2 holds a per-user list of
 * buddy id, nickname and face, written by saveFriendList and reapplied to the buddy store by
 * restoreFriendStates only when its stored uin matches the current connection. Each record-store
 * method absorbs exceptions and closes what it opened in finally. The file also holds stateless
 * helpers for digits, images, forms, percent coding, query lookup, comma splitting and UTF-8.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Record-store persistence for account settings and saved friend data, plus
 * small string and UI helpers.
 */
public class SettingsStore {

    /**
     * Slot 0 is the account, 1 the password, 2 the alert-sound flag, and 3 to 12 are ten friend
     * entries; they are stored as record 1 of "QQDB".
     */
    private static String[] settings = new String[13];

    /**
     * Format a number with a leading zero when it is below 10.
     */
    public static String twoDigits(int value) {
        // Values below 10 gain a leading zero, so 7 becomes "07", while 12 stays "12" and 123
        // stays "123".
        if (value < 10) {
            return "0" + value;
        }
        return "" + value;
    }

    /**
     * Loads an image resource or returns null on failure.
     */
    public static Image loadImage(String path) {
        // Stays null when createImage throws IOException, so callers such as the icon loaders can
        // receive null.
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (IOException ioe) {
        }

        return image;
    }

    /**
     * Utility to remove all items from a Form instance.
     */
    public static void clearForm(Form form) {
        int count = form.size();

        // Deleting from the last index down keeps every remaining index valid. Deleting upward
        // from 0 would shift later items into indices already passed.
        for (int i = count - 1; i >= 0; i--) {
            form.delete(i);
        }
    }

    /**
     * Percent-escapes only space, ampersand, comma, carriage return, tab, newline, percent and
     * equals, and copies every other character as is. Null or empty input gives "".
     */
    public static String urlEncode(String str) {
        StringBuffer sb;
        char[] chars;
        int len;
        char ch;
        String hexCode;

        sb = new StringBuffer();

        if (str == null) {
            return "";
        }

        chars = str.toCharArray();
        len = chars.length;

        if (len == 0) {
            return "";
        }

        for (int i = 0; i < len; i++) {
            ch = chars[i];

            if (ch == ' ' || ch == '&' || ch == ',' || ch == '\r' || ch == '\t' || ch == '\n' || ch == '%'
                    || ch == '=') {
                // toHexString gives lowercase digits without padding. Tab (9) yields "9" and is
                // padded below to "%09", space gives "%20" and '=' gives "%3d".
                hexCode = Integer.toHexString(ch);

                if (hexCode.length() == 1) {
                    sb.append("%0" + hexCode);
                } else {
                    sb.append("%" + hexCode);
                }
            } else {
                sb.append(chars[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Turns each "%" plus two hex digits back into a character. Null or empty input gives "".
     */
    public static String urlDecode(String str) {
        StringBuffer sb;
        char[] chars;
        int len;
        char ch;
        String hexDigits;

        sb = new StringBuffer();

        if (str == null) {
            return "";
        }

        chars = str.toCharArray();
        len = chars.length;

        if (len == 0) {
            return "";
        }

        for (int i = 0; i < len;) {
            if (chars[i] == '%') {
                // Exactly two characters after '%' are decoded. An unparsable or missing pair
                // becomes a space, and three input characters are consumed either way.
                try {
                    // Example: in "a%3db" the digits "3d" give '=' and the loop jumps to 'b'. A
                    // trailing "%4" has too few characters, so a space is appended and the loop
                    // ends once i passes the length.
                    hexDigits = String.valueOf(chars, i + 1, 2);
                    ch = (char) (Integer.parseInt(hexDigits, 16));
                } catch (Exception e) {
                    ch = ' ';
                }

                sb.append(ch);
                i += 3;
            } else {
                sb.append(chars[i]);
                i++;
            }
        }

        return sb.toString();
    }

    /**
     * Looks up the value of a name in an "&"-separated query such as "UN=5&PW=x". Returns "" when
     * key or query is null, the query is empty, the key is longer than eight characters, or the
     * name is absent.
     */
    public static String getParam(String key, String query) {
        int start;
        int end;
        int keyLen;
        String result;
        String search;

        start = 0;
        end = 0;
        keyLen = 0;
        result = null;

        if ((key == null) || (query == null)) {
            return "";
        }

        search = key + "=";
        keyLen = search.length();

        if (query.length() == 0) {
            return "";
        }

        // The limit counts the appended "=", so keys of up to eight characters pass.
        if ((keyLen == 0) || (keyLen > 9)) {
            return "";
        }

        // Only a whole name matches: "UN" is not found inside "&SUN=".
        start = ("&" + query).indexOf("&" + search);

        if (start == -1) {
            return "";
        }

        // The prefixed string is one character longer, so start is where the name itself begins in
        // query, and the next '&' after it ends the value. Example: key "PW" in "UN=5&PW=x" gives
        // start 5 and no later '&', so the value is substring(5 + 3), "x".
        end = query.indexOf('&', start);

        if (end == -1) {
            result = query.substring(start + keyLen);
        } else {
            result = query.substring(start + keyLen, end);
        }

        return result;
    }

    /**
     * Splits str on commas into arr and returns how many slots were filled. Null arguments or a
     * string of 2560 or more characters return -1. Splitting stops once arr is full.
     */
    public static int splitCsv(String[] arr, String str) {
        int count;
        String temp;
        int pos;

        count = 0;
        temp = null;

        if ((arr == null) || (str == null)) {
            return -1;
        }

        if (str.length() >= 2560) {
            return -1;
        }

        pos = str.indexOf(',');

        // A string without commas, including "", fills exactly one slot with the whole string.
        if (pos == -1) {
            arr[0] = str;
            return 1;
        }

        arr[count] = str.substring(0, pos);
        count++;

        // Example: an array of length 3 with "a,b,c,d" fills "a", "b" and "c", returns 3 and drops
        // "d". With a larger array, "d" would be stored after the loop.
        if (count == arr.length) {
            return count;
        }

        temp = str.substring(pos + 1);

        while ((pos = temp.indexOf(',')) != -1) {
            arr[count] = temp.substring(0, pos);
            count++;
            if (count == arr.length) {
                return count;
            }

            temp = temp.substring(pos + 1);
        }

        // The text after the last comma is stored even when empty, so "a," fills two slots, "a"
        // and "".
        arr[count] = temp;
        count++;

        return count;
    }

    /**
     * Encodes each char with the UTF-8 bit layout: below 0x80 one byte, below 0x800 two, otherwise
     * three. For example 'é' (0xE9) becomes 0xC3 0xA9.
     */
    public static byte[] toUtf8(String str) {
        int len;
        byte[] temp;
        int index;
        char ch;
        byte[] result;

        len = str.length();

        // No branch writes more than four bytes per char, so this buffer cannot overflow; the
        // result is then copied to exactly index bytes.
        temp = new byte[4 * len];
        index = 0;

        for (int i = 0; i < len; i++) {
            ch = str.charAt(i);

            if (ch < 0x80) {
                temp[index++] = (byte) ch;
            } else if (ch < 0x800) {
                temp[index++] = (byte) (0xc0 | (ch >> 6 & 0x1f));
                temp[index++] = (byte) (0x80 | (ch & 0x3f));
            } else if (ch < 0x10000) {
                temp[index++] = (byte) (0xe0 | (ch >> 12 & 0xf));
                temp[index++] = (byte) (0x80 | (ch >> 6 & 0x3f));
                temp[index++] = (byte) (0x80 | (ch & 0x3f));
            } else if (ch < 0x200000) {
                temp[index++] = (byte) (0xf8 | (ch >> 18 & 0x7));
                temp[index++] = (byte) (0x80 | (ch >> 12 & 0x3f));
                temp[index++] = (byte) (0x80 | (ch >> 6 & 0x3f));
                temp[index++] = (byte) (0x80 | (ch & 0x3f));
            }
        }

        result = new byte[index];

        for (int i = 0; i < index; i++) {
            result[i] = temp[i];
        }

        return result;
    }

    /**
     * Writes all 13 slots as one record. A null slot makes writeUTF throw, the catch absorbs it
     * and nothing is stored, so every slot must be filled first.
     */
    public static void saveSettings() {
        RecordStore rs;
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        byte[] data;
        int numRecords;

        rs = null;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        data = null;

        try {
            // Passing true creates the store when it does not exist yet.
            rs = RecordStore.openRecordStore("QQDB", true);
            numRecords = rs.getNumRecords();

            for (int i = 0; i < 13; i++) {
                dos.writeUTF(settings[i]);
            }

            data = baos.toByteArray();

            // In a new store the first addRecord gets id 1, the id that later setRecord calls
            // overwrite and loadSettings reads. Record 2 belongs to saveFriendList.
            if (numRecords == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }

        } catch (Exception e) {
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fills the 13 slots from record 1, or with defaults when the store is empty: account "0",
     * password "", flag "1" and "0" in each friend slot. If an exception stops the read partway,
     * slots not yet read keep their earlier values.
     */
    public static void loadSettings() {
        RecordStore rs;
        byte[] data;
        ByteArrayInputStream bais;
        DataInputStream dis;

        rs = null;
        data = null;
        bais = null;
        dis = null;

        try {
            rs = RecordStore.openRecordStore("QQDB", true);

            if (rs.getNumRecords() == 0) {
                settings[0] = "0";
                settings[1] = "";
                settings[2] = "1";

                for (int i = 0; i < 10; i++) {
                    settings[i + 3] = "0";
                }
            } else {
                data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                // The read order must match saveSettings, which writes the same 13 slots in index
                // order.
                for (int i = 0; i < 13; i++) {
                    settings[i] = dis.readUTF();
                }
            }
        } catch (RecordStoreNotFoundException rnfe) {
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Replaces account and password, then rewrites the whole record, including the current flag
     * and friend slots.
     */
    public static void setAccount(String account, String password) {
        settings[0] = account;
        settings[1] = password;
        saveSettings();
    }

    /**
     * A null soundFlag keeps the stored flag and a null friendList keeps the ten friend slots; the
     * record is rewritten either way.
     */
    public static void setProfile(String username, String soundFlag, FriendList friendList) {
        if (soundFlag != null) {
            settings[2] = soundFlag;
        }

        if (friendList != null) {
            for (int i = 0; i < 10; i++) {
                settings[i + 3] = friendList.getEntry(i);
            }
        }

        saveSettings();
    }

    /**
     * Returns at once if the first slot of the range was never loaded. Otherwise it appends
     * trimmed slot values to vec.
     */
    private static void loadRange(String storeName, Vector vec, int startIndex, int count) {
        if (settings[startIndex] == null) {
            return;
        }

        for (int i = startIndex; i < startIndex + count; i++) {
            // Values of four or fewer characters, such as the "0" defaults, are skipped.
            if (settings[i].length() <= 4) {
                continue;
            }

            vec.addElement(settings[i].trim());
        }
    }

    /**
     * Returns "0" before loadSettings has filled the slot; a stored value comes back trimmed.
     */
    public static String getAccount() {
        if (settings[0] == null) {
            return "0";
        }

        return settings[0].trim();
    }

    /**
     * Unlike account and flag, the password is returned untrimmed, so surrounding spaces are kept.
     */
    public static String getPassword() {
        if (settings[1] == null) {
            return "";
        }

        return settings[1];
    }

    /**
     * The default "1" matches what loadSettings writes into a new store.
     */
    public static String getFlag() {
        if (settings[2] == null) {
            return "1";
        }

        return settings[2].trim();
    }

    /**
     * Uses friend slots 3 to 12, so call loadSettings first.
     */
    public static void loadFriends(FriendList friendList) {
        loadRange("QQDB", friendList.entries, 3, 10);
    }

    /**
     * Reads record 2 in the layout saveFriendList writes: the owner's uin as UTF, then groups of
     * long id, UTF nickname and short face, ended by a long 0.
     */
    public static void restoreFriendStates() {
        RecordStore rs;
        byte[] data;
        DataInputStream dis;
        long uid;
        String meta;
        short face;
        int idx;

        rs = null;
        data = null;
        dis = null;

        try {
            rs = RecordStore.openRecordStore("QQDB", true);

            // With fewer than two records no friend list has been saved, so nothing is restored.
            if (rs.getNumRecords() < 2) {
                return;
            }

            data = rs.getRecord(2);
            dis = new DataInputStream(new ByteArrayInputStream(data));
            meta = dis.readUTF();

            // only restore data saved for the current user
            if (!meta.equals(KQQMIDlet.connection.getUin())) {
                return;
            }

            uid = dis.readLong();

            // A zero id ends the list. A record cut short throws EOFException, which the catch
            // absorbs, keeping the entries already applied.
            while (uid != 0L) {
                meta = dis.readUTF();
                face = dis.readShort();
                // Ids missing from the buddy store give an index below 0 and are read past without
                // effect.
                idx = KQQMIDlet.buddyStore.indexOfUin(uid);

                if (idx >= 0) {
                    KQQMIDlet.buddyStore.applyInfo(idx, true, meta, face);
                }

                uid = dis.readLong();
            }

        } catch (RecordStoreNotFoundException rnfe) {
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }

            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Tags the list with the current connection's uin, so restoreFriendStates applies it only for
     * that user.
     */
    public static void saveFriendList(Vector vec) {
        RecordStore rs;
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        byte[] data;
        int numRecords;

        rs = null;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        data = null;

        try {
            rs = RecordStore.openRecordStore("QQDB", true);
            numRecords = rs.getNumRecords();

            dos.writeUTF(KQQMIDlet.connection.getUin());

            for (int i = 0; i < vec.size(); i++) {
                // Entries whose status is 0 are not saved.
                if (((AccountInfo) vec.elementAt(i)).status == 0) {
                    continue;
                }

                dos.writeLong(((AccountInfo) vec.elementAt(i)).id);
                dos.writeUTF(((AccountInfo) vec.elementAt(i)).nickname);
                dos.writeShort(((AccountInfo) vec.elementAt(i)).face);
            }

            // a zero id ends the list
            dos.writeLong(0L);

            data = baos.toByteArray();

            // With fewer than two records the list is appended as a new record, relying on record
            // 1 already holding the settings so that the new one becomes record 2.
            if (numRecords < 2) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(2, data, 0, data.length);
            }

        } catch (Exception e) {
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

}
