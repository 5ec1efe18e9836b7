/*
 * Lays out and draws a scrolling box of rows: an optional title and text rows wrapped to the box
 * width, plus image rows split into cells. The setters store rows, and most mark the layout stale
 * by setting layoutWidth to -1. Then draw or scrollBy rebuilds the line list through layout
 * whenever layoutWidth differs from width. The line list holds wrapped strings and image-row
 * numbers, and contentHeight holds their total height plus padding. Key presses, pointer drags and
 * tick move a scroll offset, which is clamped so the box never scrolls past the content.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The rows of a message box, result form or dialog panel: an optional title, text rows wrapped to
 * the box width and image rows, drawn in a box that scrolls when they overflow it. Alignment bits:
 * 1 centres lines horizontally, 2 centres the rows vertically when they are shorter than the box.
 */
public final class TextLayout {

    /**
     * Inset in pixels on each side; layout adds it twice to contentHeight and wraps text to the
     * width minus 2 * PAD.
     */
    private static final int PAD = 4;

    private String[] texts;
    private int[][] cellWidths;
    private int[][] cellAligns;
    private Image[][] cellImages;
    private String title;
    private int titleAlignment;
    private BitmapFont font;
    private BitmapFont titleFont;
    private int alignment;
    private int width;
    private int height;

    // Lines laid out for layoutWidth: a String is a text line, an Integer the row of an image row.
    private Vector lines = new Vector();
    /**
     * How many leading entries of lines come from the title; draw uses it to choose titleFont and
     * titleAlignment for them.
     */
    private int titleLines;
    /**
     * Width the current lines were laid out for; -1 forces the next draw or scroll to rebuild
     * them.
     */
    private int layoutWidth = -1;
    private int contentHeight;
    /**
     * Pixels scrolled from the top, kept by scrollBy between 0 and contentHeight - height.
     */
    private int scroll;
    /**
     * -1 for up, 1 for down, 0 when no scroll key is held.
     */
    private int heldDirection;
    private int heldTime;
    private int pointerY;

    /**
     * Allocates one slot per row, so later addItem and addMarker calls must use rows below this
     * count; replacing the arrays drops all earlier rows.
     */
    public void setup(int cols, int rows, int style) {
        texts = new String[rows];
        cellWidths = new int[rows][];
        cellAligns = new int[rows][];
        cellImages = new Image[rows][];
        alignment = style;
        layoutWidth = -1;
    }

    public void setFonts(BitmapFont a, BitmapFont b, BitmapFont c) {
        font = a;
        titleFont = c;
        layoutWidth = -1;
    }

    public void setAlignment(int a) {
        alignment = a;
    }

    /**
     * Only the text is kept; a row that also got images from addMarker is laid out as an image row
     * instead.
     */
    public void addItem(int row, int span, String text, Image[] images, int flags) {
        texts[row] = text;
        layoutWidth = -1;
    }

    public void addTitle(String text, Image[] images, int style) {
        title = text;
        titleAlignment = style;
        layoutWidth = -1;
    }

    /**
     * An image row: cell c is widths[c] wide (-1: what the others leave) and holds images[c],
     * aligned by aligns[c].
     */
    public void addMarker(int row, int[] widths, int[] aligns, Image[] images) {
        cellWidths[row] = widths;
        cellAligns[row] = aligns;
        cellImages[row] = images;
        layoutWidth = -1;
    }

    /**
     * The layout is left at maxW, so a later draw at a different width rebuilds it. For example,
     * 180 pixels of content with maxH 120 returns 120.
     */
    public int computeHeight(int maxW, int maxH) {
        layout(maxW);
        return Math.min(contentHeight, maxH);
    }

    /**
     * Sets the box size.
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;
        // Re-clamps the scroll to the new height, relaying out first if the width changed.
        scrollBy(0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void draw(Graphics g, int x, int y) {
        if (layoutWidth != width) {
            layout(width);
        }
        // Saves the caller's clip so it can be restored after drawing; clipRect only narrows the
        // current clip.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int top = y + PAD - scroll;
        // For example, 60 pixels of content in a 100-pixel box move the first row down by 20.
        if ((alignment & 2) != 0 && contentHeight < height) {
            top += (height - contentHeight) / 2;
        }
        for (int i = 0; i < lines.size(); i++) {
            Object line = lines.elementAt(i);
            if (line instanceof String) {
                BitmapFont f = i < titleLines ? titleFont : font;
                if (((i < titleLines ? titleAlignment : alignment) & 1) != 0) {
                    f.drawString(g, (String) line, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
                } else {
                    f.drawString(g, (String) line, x + PAD, top, Graphics.TOP | Graphics.LEFT);
                }
                top += f.getHeight();
            } else {
                int row = ((Integer) line).intValue();
                int rowHeight = markerHeight(row);
                int cellX = x + PAD;
                // Space left after the fixed-width cells, which every -1 cell receives. For width
                // 100 and widths {20, -1, 30}: 100 - 8 - 50 leaves 42 for the middle cell.
                int rest = width - 2 * PAD;
                for (int c = 0; c < cellWidths[row].length; c++) {
                    rest -= Math.max(0, cellWidths[row][c]);
                }
                for (int c = 0; c < cellWidths[row].length; c++) {
                    int cellW = cellWidths[row][c] < 0 ? rest : cellWidths[row][c];
                    Image image = cellImages[row][c];
                    if (image != null) {
                        int a = cellAligns[row][c];
                        // Align bit 1 centres the image in its cell, and bit 2 centres it within
                        // the row height, which is the tallest image.
                        g.drawImage(image, (a & 1) != 0 ? cellX + (cellW - image.getWidth()) / 2 : cellX,
                                (a & 2) != 0 ? top + (rowHeight - image.getHeight()) / 2 : top, Graphics.TOP | Graphics.LEFT);
                    }
                    cellX += cellW;
                }
                top += rowHeight;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * A press of up (50) or down (56) scrolls one line; holding it keeps scrolling (see tick).
     */
    public void handleKey(int code, int event) {
        // Only press (0) and release (1) matter; other events are ignored.
        if (event != 0 && event != 1) {
            return;
        }
        int key = DeviceUtil.mapKey(code);
        int direction = key == Canvas.KEY_NUM2 ? -1 : key == Canvas.KEY_NUM8 ? 1 : 0;
        if (event == 0 && direction != 0) {
            heldDirection = direction;
            heldTime = 0;
            scrollBy(direction * font.getHeight());
        } else if (event == 1 && direction == heldDirection) {
            heldDirection = 0;
        }
    }

    /**
     * Event 0 (press) takes hold, event 2 (drag) scrolls by the distance moved.
     */
    public void handlePointer(int x, int y, int event) {
        if (event == 2) {
            scrollBy(pointerY - y);
        }
        // Stored on every event so each drag is measured from the last position. Moving the finger
        // up (smaller y) scrolls toward the end.
        pointerY = y;
    }

    /**
     * After a scroll key has been held for 300 ms it scrolls a line every 100 ms.
     */
    public void tick(int ms) {
        if (heldDirection != 0) {
            heldTime += ms;
            if (heldTime > 300) {
                // The step grows with the frame time. With a 12-pixel font and 50 ms frames that
                // is 6 pixels a tick, a line per 100 ms, and never less than 1 pixel.
                scrollBy(heldDirection * Math.max(1, ms * font.getHeight() / 100));
            }
        }
    }

    public void release() {
        // Keeps the alignment but replaces the row arrays with empty ones.
        setup(0, 0, alignment);
        title = null;
        lines.removeAllElements();
    }

    /**
     * Splits text into lines no wider than width, at spaces where it can, and at each
     * two-character sequence backslash-n.
     */
    public static String[] wrap(String text, BitmapFont f, int width) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            // The Java literal is backslash followed by n, two characters, which is why start
            // moves on by end + 2.
            int end = text.indexOf("\\n", start);
            String s = text.substring(start, end < 0 ? text.length() : end);
            do {
                int cut = s.length();
                if (f.stringWidth(s) > width) {
                    // The fit starts at 1, so a single character wider than the width still takes
                    // a line of its own, and the loop always makes progress.
                    int fit = 1;
                    while (fit < s.length() && f.stringWidth(s.substring(0, fit + 1)) <= width) {
                        fit++;
                    }
                    int space = s.lastIndexOf(' ', fit);
                    // Breaks at the last space at or before index fit, unless that space is the
                    // first character. The leading spaces are stripped below.
                    cut = space > 0 ? space : fit;
                }
                out.addElement(s.substring(0, cut));
                s = s.substring(cut);
                while (s.startsWith(" ")) {
                    s = s.substring(1);
                }
            } while (s.length() > 0);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private void layout(int w) {
        lines.removeAllElements();
        contentHeight = 2 * PAD;
        titleLines = 0;
        if (title != null) {
            titleLines = addLines(title, titleFont, w);
        }
        for (int row = 0; row < texts.length; row++) {
            // Image rows win over text in the same row.
            if (cellImages[row] != null) {
                lines.addElement(new Integer(row));
                contentHeight += markerHeight(row);
            } else if (texts[row] != null) {
                addLines(texts[row], font, w);
            }
        }
        // Recorded last, so draw and scrollBy see a current layout.
        layoutWidth = w;
    }

    private int addLines(String text, BitmapFont f, int w) {
        String[] wrapped = wrap(text, f, w - 2 * PAD);
        for (int i = 0; i < wrapped.length; i++) {
            lines.addElement(wrapped[i]);
        }
        contentHeight += wrapped.length * f.getHeight();
        return wrapped.length;
    }

    /**
     * Height of the tallest image in the row; a row of null images gives 0.
     */
    private int markerHeight(int row) {
        int h = 0;
        for (int c = 0; c < cellImages[row].length; c++) {
            if (cellImages[row][c] != null) {
                h = Math.max(h, cellImages[row][c].getHeight());
            }
        }
        return h;
    }

    private void scrollBy(int dy) {
        if (layoutWidth != width) {
            layout(width);
        }
        // When the content is shorter than the box, the upper bound is negative, and the max keeps
        // the scroll at 0.
        scroll = Math.max(0, Math.min(scroll + dy, contentHeight - height));
    }
}
