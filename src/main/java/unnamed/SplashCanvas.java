package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {
    Image image;

    public SplashCanvas(Image img) {
        image = img;
    }

    public void paint(Graphics g) {
        // 0x14 is Graphics.TOP | LEFT (0x10 | 0x04), so the image's top-left corner sits at the
        // origin.
        g.drawImage(image, 0, 0, 0x14);
    }

}
