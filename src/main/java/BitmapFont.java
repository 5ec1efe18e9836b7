import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font built from a glyph image and its data. The glyph art is missing, so it draws with the
 * MIDP font and colour it is given.
 */
public final class BitmapFont {

    private final Font font;
    private final int colour;

    public BitmapFont(Image glyphs, byte[] data, Font font, int colour, int outline) {
        this.font = font;
        this.colour = colour;
    }

    /**
     * Leaves font and colour set on g, so later drawing on the same Graphics inherits them.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    public int getHeight() {
        return font.getHeight();
    }

    /**
     * Uses the same MIDP font as drawString, so measured widths match the drawn text.
     */
    public int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
