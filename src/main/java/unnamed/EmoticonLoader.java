package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and provides emoticon and UI icons.
 */
public class EmoticonLoader implements Runnable {

    /** Size in bytes of one emoticon record in the bitmap resource. */
    private final int bitmapSize;
    /** Running count of successfully loaded emoticon images. */
    private int loadedCount;
    /** Background thread used to load bitmaps. */
    private Thread loaderThread;
    /** Palette used to render 4-bit pixel data from emoticon bitmaps. */
    private int[] palette;

    // Emoticon images
    private Image[] emoticonImages;

    // UI icon sets
    Image[] iconImages;
    Image[] sysIconImages;

    public EmoticonLoader() {
        bitmapSize = 112;
        loadedCount = 0;
        loaderThread = null;

        // Plain 0xRRGGBB values with no alpha, as Graphics.setColor takes them.
        palette = new int[] {
                (0x00 << 16) | (0x00 << 8) | 0x00, // index 0: black
                (0x80 << 16) | (0x00 << 8) | 0x00, // 1: dark red
                (0x00 << 16) | (0x80 << 8) | 0x00, // 2: dark green
                (0x80 << 16) | (0x80 << 8) | 0x00, // 3: dark yellow
                (0x00 << 16) | (0x00 << 8) | 0x80, // 4: dark blue
                (0x80 << 16) | (0x00 << 8) | 0x80, // 5: purple
                (0x00 << 16) | (0x80 << 8) | 0x80, // 6: teal
                (0x80 << 16) | (0x80 << 8) | 0x80, // 7: grey
                (0xC0 << 16) | (0xC0 << 8) | 0xC0, // 8: light grey
                (0xFF << 16) | (0x00 << 8) | 0x00, // 9: red
                (0x00 << 16) | (0xFF << 8) | 0x00, // A: green
                (0xFF << 16) | (0xFF << 8) | 0x00, // B: yellow
                (0x00 << 16) | (0x00 << 8) | 0xFF, // C: blue
                (0xFF << 16) | (0x00 << 8) | 0xFF, // D: magenta
                (0x00 << 16) | (0xFF << 8) | 0xFF, // E: cyan
                (0xFF << 16) | (0xFF << 8) | 0xFF // F: white
        };

        // Four slots; loadIcons fills only 0 to 2.
        iconImages = new Image[4];
        sysIconImages = new Image[4];

        // Allocate storage for 85 emoticons
        emoticonImages = new Image[85];
    }

    /**
     * Begin loading emoticons and icons. Loads icons synchronously then starts
     * a background thread to load emoticon bitmaps.
     */
    public void startLoading() {
        // Icons load on the caller thread before the worker starts, so getEmoticon's fallback
        // images exist before any emoticon is ready.
        loadIcons();
        loadSysIcons();
        loaderThread = new Thread(this);
        loaderThread.setPriority(Thread.MIN_PRIORITY);
        loaderThread.start();
    }

    /**
     * Background loading loop: reads the bitmap resource and constructs
     * images.
     */
    public void run() {
        InputStream rawStream;
        DataInputStream dataStream = null;
        byte[] buffer;
        int byteOffset;

        try {
            byteOffset = 0;
            // One buffer is reused for every record; each drawBitmap finishes before the next read
            // overwrites it.
            buffer = new byte[bitmapSize];
            rawStream = getClass().getResourceAsStream("/bmp.bin");
            dataStream = new DataInputStream(rawStream);

            for (int i = 0; i < 85; i++) {
                // Each emoticon is 112 bytes: 14 rows of 8 bytes, two 4-bit
                // pixels per byte
                dataStream.readFully(buffer, byteOffset, bitmapSize);

                // Create a small image for each emoticon tile
                Image emoticon = Image.createImage(14, 14);
                drawBitmap(buffer, emoticon.getGraphics(), byteOffset, byteOffset, palette);

                // Store into emoticon image array and increment loaded
                // counter so
                // consumers know how many emoticons have been loaded.
                emoticonImages[i] = emoticon;
                // The count rises only after the slot is stored, so index < loadedCount implies a
                // loaded image. Any exception ends the loop silently and leaves the count at what
                // was loaded.
                loadedCount++;
            }
        } catch (Exception loadEx) {
        } finally {
            try {
                dataStream.close();
            } catch (Exception closeEx) {
            }
        }
    }

    /**
     * Draw a 14x14 4-bit packed bitmap into the provided Graphics using a
     * 16-color palette. Palette index 15 is transparent.
     */
    private void drawBitmap(byte[] data, Graphics g, int startIndex, int startRow, int[] palette) {
        int idx = 0;
        int high, low;
        // rows are stored bottom-up; each row is 7 bytes of pixels plus one padding byte
        for (int row = startRow + 13; row >= startRow; row--) {
            // two pixels per byte
            for (int col = startIndex; col < startIndex + 14;) {
                high = (data[idx] & 0xF0) >> 4;
                // Index 15 is never painted, so those pixels keep the image's existing contents.
                if (high < 0xF) {
                    // draw pixel
                    g.setColor(palette[high]);
                    g.drawLine(col, row, col, row);
                }
                col++;
                low = data[idx] & 0x0F;
                if (low < 0xF) {
                    // draw pixel
                    g.setColor(palette[low]);
                    g.drawLine(col, row, col, row);
                }
                col++;
                idx++;
            }
            // Skips the padding byte: 7 pixel bytes plus 1 gives 8 per row, and 14 rows × 8 = 112
            // bytes per emoticon.
            idx++;
        }
    }

    /**
     * Load the primary icon set.
     */
    private void loadIcons() {
        for (int i = 0; i < 3; i++) {
            String iconPath = "/1-" + (i + 1) + ".png"; // e.g. /1-1.png, /1-2.png
            iconImages[i] = SettingsStore.loadImage(iconPath);
        }

    }

    private void loadSysIcons() {
        for (int i = 1; i < 4; i++) {
            String iconPath = "/" + (i + 1) + "sys.png"; // e.g. 2sys.png, 3sys.png

            sysIconImages[i] = SettingsStore.loadImage(iconPath);
        }

        // Slot 0 shares the primary icon, so this must run after loadIcons.
        sysIconImages[0] = iconImages[0];

    }

    /** Return the system icon image for the given index. */
    public Image getSysIcon(int index) {
        return sysIconImages[index];
    }

    /**
     * Return an emoticon image for the given face. If the requested emoticon is
     * not yet loaded, fallbacks return one of the generic icons.
     */
    public Image getEmoticon(int face, int status) {
        Image result = null;
        // Three faces map to one emoticon: faces 0 to 2 give 0, and face 30 gives 10.
        int index = face / 3;

        switch (status) {
            case 10:
                // An emoticon not loaded yet falls back to iconImages[0].
                if (index < loadedCount) {
                    result = emoticonImages[index];
                } else if (status == 10) {
                    result = iconImages[0];
                } else {
                    result = iconImages[1];
                }
                break;
            case 20:
            case 40:
                result = iconImages[1];
                break;
            case 30:
                result = iconImages[2];
                break;
            default:
                result = iconImages[1];
                break;
        }

        return result;
    }
}
