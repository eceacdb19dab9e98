package unnamed;

import java.security.MessageDigest;

/**
 * Turns the login password into what the server checks when M5=1: the MD5 digest of its UTF-8
 * bytes as lowercase hex.
 */
public class PasswordEncoder {

    public static String encode(String password) {
        StringBuffer hex = new StringBuffer();
        byte[] data = SettingsStore.toUtf8(password);
        byte[] digest = new byte[16];

        try {
            // Only the calls that JSR 177 also offers are used.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, 0, data.length);
            md.digest(digest, 0, digest.length);
        } catch (Exception e) {
            return "";
        }

        for (int i = 0; i < digest.length; i++) {
            // Each byte gives two hex digits, high nibble first; the mask drops sign extension, so
            // byte -91 (0xA5) gives "a5" and the result is always 32 characters.
            hex.append(Integer.toHexString((digest[i] >> 4) & 0xf));
            hex.append(Integer.toHexString(digest[i] & 0xf));
        }

        return hex.toString();
    }
}
