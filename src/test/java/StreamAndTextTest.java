import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Rules: the stage stream reader on a cut stream, TextLayout wrapping, DeviceUtil.format and mapKey. */
public class StreamAndTextTest {

    /** Chooses menu row 0 and shows its stage intro. */
    private static void playRowZero() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        Game.showMenu();
        GameDriver.choose(Game.menu, 0);
        GameDriver.frames(1, 0);
        assertSame(Game.game, Game.current);
    }

    @Test
    public void streamCutInTheObjectListPlaysWhatWasRead() throws Exception {
        // Test stage 1e0070 is 1e0009 (a wall along row 9; start (2,3) heading right, then the
        // goal and two portals) cut two bytes into the goal's entry. The reader's IOException
        // handler ends the load there: the cells and the start are in, the rest is not.
        int[] row = ((int[][]) GameDriver.get(GameState.class, "levelData"))[0];
        // levelData is static and shared with other tests, so the finally block restores stage
        // 1e0001 even when loading fails.
        row[0] = 0x1E0070;
        try {
            playRowZero();
        } finally {
            row[0] = 0x1E0001;
        }
        // Column 0 of row 9 holds a wall cell, while column 12 of that row reads as empty.
        assertEquals(1, GameState.grid[0][9]);
        assertEquals(0, GameState.grid[12][9]);
        // A goal column of -1, portal bytes of -1, an empty actor list and null trap cells are
        // what a stage holds when those entries were never read.
        assertEquals(-1, ((Integer) GameDriver.get(Game.game, "goalCol")).intValue());
        assertEquals(-1, ((byte[][]) GameDriver.get(Game.game, "portals"))[0][0]);
        assertEquals(0, ((Vector) GameDriver.get(Game.game, "actorList")).size());
        assertNull(GameDriver.get(Game.game, "trapCells"));
        // The stage plays: after the intro and the 1000 ms wait the snake steps right.
        GameDriver.press(GameDriver.fire());
        // The intro runs for two frames, then a 1000 ms frame covers the wait, and four 210 ms
        // frames move the snake.
        GameDriver.frames(2, 0);
        GameDriver.frames(1, 1000);
        GameDriver.frames(4, 210);
        Marker snake = (Marker) ((Vector) GameDriver.get(Game.game, "actors")).elementAt(0);
        // The head goes from (2,3) to (7,3) and the length stays 3, so nothing was eaten on the
        // way.
        assertEquals("7,3", snake.headCol + "," + snake.headRow);
        assertEquals(3, snake.cells.size());
        assertEquals(0, ((Integer) GameDriver.get(Game.game, "screen")).intValue());
    }

    @Test
    public void wrapBreaksAtBackslashNAndAtTheBoxWidth() throws Exception {
        GameDriver.start();
        // Widths come from the platform default font, so the expected rows are given as measured
        // string widths rather than pixel counts.
        BitmapFont f = new BitmapFont(null, null, Font.getDefaultFont(), 0, -1);
        // "\\n" is the two characters backslash and n; two in a row leave an empty row.
        assertArrayEquals(new String[] {"one", "", "two"}, TextLayout.wrap("one\\n\\ntwo", f, 1000));
        // Too wide: cut at the last space that fits, the space dropped; a longer word is cut anywhere.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, TextLayout.wrap("aaa bbb ccc", f, f.stringWidth("aaa bbb")));
        // "abcdefgh" has no space, so it is cut at four characters, and the "\\n" still starts "x"
        // on a row of its own.
        assertArrayEquals(new String[] {"abcd", "efgh", "x"}, TextLayout.wrap("abcdefgh\\nx", f, f.stringWidth("abcd")));
    }

    @Test
    public void formRowsFollowTheWrappedText() throws Exception {
        // The stage intro: "World 1 - Level 1\\nStage 1/1\\n\\nBest: 0\\nGrow to 13 and reach the exit"
        // in a box 80% of the screen wide, one font height a row plus 4 pixels above and below.
        playRowZero();
        TextLayout form = (TextLayout) GameDriver.get(Game.game, "form");
        Vector lines = (Vector) GameDriver.get(form, "lines");
        String[] rows = new String[lines.size()];
        lines.copyInto(rows);
        assertArrayEquals(new String[] {"World 1 - Level 1", "Stage 1/1", "", "Best: 0", "Grow to 13 and reach the exit"}, rows);
        BitmapFont f = (BitmapFont) GameDriver.get(Game.game, "textFont");
        // 192 is 80% of a 240-pixel-wide screen.
        assertEquals(192, form.getWidth());
        // Five rows plus 4 pixels above and 4 below.
        assertEquals(8 + 5 * f.getHeight(), form.getHeight());
        // Laid out in a narrower box the last row wraps at the width, one row more.
        assertEquals(8 + 6 * f.getHeight(), form.computeHeight(8 + f.stringWidth("Grow to 13 and reach"), 1000));
        assertEquals("Grow to 13 and reach", lines.elementAt(4));
        assertEquals("the exit", lines.elementAt(5));
    }

    @Test
    public void formatFillsNumberedPlaceholders() {
        assertEquals("Grow to 13 and reach the exit", DeviceUtil.format("Grow to {0} and reach the exit", new String[] {"13"}));
        assertEquals("b/a/b", DeviceUtil.format("{1}/{0}/{1}", new String[] {"a", "b"}));
        // Placeholders with no argument, no number or no closing brace stay as they are.
        assertEquals("{2} {x} {} {0", DeviceUtil.format("{2} {x} {} {0", new String[] {"a"}));
    }

    @Test
    public void mapKeyGivesKeypadCodes() throws Exception {
        GameDriver.start();
        for (int c = '0'; c <= '9'; c++) {
            // Digits map to their own character codes, and '*' and '#' do the same (42, 35).
            assertEquals(c, DeviceUtil.mapKey(c));
        }
        assertEquals(42, DeviceUtil.mapKey('*'));
        assertEquals(35, DeviceUtil.mapKey('#'));
        int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN};
        int[] codes = {50, 52, 53, 54, 56};
        for (int i = 0; i < actions.length; i++) {
            // The action keys map to the codes of keypad keys 2, 4, 5, 6 and 8.
            assertEquals(codes[i], DeviceUtil.mapKey(Game.canvas.getKeyCode(actions[i])));
        }
        // Soft keys and anything else.
        assertEquals(-1, DeviceUtil.mapKey(-6));
        assertEquals(-1, DeviceUtil.mapKey(0));
        assertEquals(-1, DeviceUtil.mapKey('a'));
    }
}
