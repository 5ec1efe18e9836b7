import javax.microedition.lcdui.Graphics;

/**
 * Paints the panel drawn behind every message box and form: a filled box with a border.
 */
public final class ProgressBar {

    private static final int FILL = 0x283050;
    private static final int BORDER = 0xE0C080;

    public void draw(Graphics g, int x, int y, int w, int h) {
        g.setColor(FILL);
        g.fillRect(x, y, w, h);
        g.setColor(BORDER);
        // drawRect covers w + 1 pixels, so w - 1 outlines exactly the w-wide box and w - 3 the
        // ring inside it.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
}
