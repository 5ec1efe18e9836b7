/*
 * Checks that the level menu lists each unlocked row with its best rating, and that choosing a row
 * opens that row's first stage with the snake placed where the stage's data stream puts it.
 * snakeEntry walks that stream on its own, skipping the cell grid and reading object entries, so
 * the test compares the running game with the raw data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

public class MenuTest {
    /** The first snake entry (types 0-3) of a stage stream: {type, first cell, second cell}. */
    private static int[] snakeEntry(int id) throws Exception {
        DataInputStream in = DeviceUtil.openStream(id);
        int planes = in.readByte();
        // The grid holds one byte per cell per plane, so it is the plane count times the two
        // shorts; for example, 2 planes of 16 by 12 give 384 bytes to skip.
        int cells = planes * in.readShort() * in.readShort();
        in.readByte();
        in.skipBytes(cells);
        for (int groups = in.readByte(); groups > 0; groups--) {
            in.readByte();
            for (int n = in.readInt(); n > 0; n--) {
                int[] entry = {in.readByte(), in.readShort(), in.readShort()};
                // Each entry ends with a byte that gives how many extra bytes follow; skipping
                // them lines the stream up on the next entry.
                in.skipBytes(in.readByte());
                if (entry[0] >= 0 && entry[0] <= 3) {
                    return entry;
                }
            }
        }
        // Null means no group held an entry of type 0 to 3.
        return null;
    }

    @Test
    public void unlockedRowsShowWithRatingsAndChoosingOneLoadsItsFirstStage() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        GameState.unlockedLevels = 3;
        // Index 1 is the second row, so only that row shows (2/3).
        GameState.bestRatings[1] = 2;
        Game.showMenu();
        // Six entries are the three unlocked rows plus three more, with Arcade first among them.
        assertEquals(6, Game.menu.size());
        assertEquals("World 1 - Level 1 (0/3)", Game.menu.getString(0));
        assertEquals("World 1 - Level 2 (2/3)", Game.menu.getString(1));
        assertEquals("World 1 - Level 3 (0/3)", Game.menu.getString(2));
        assertEquals("Arcade", Game.menu.getString(3));

        GameDriver.choose(Game.menu, 1);
        GameDriver.frames(1, 50);
        assertSame(Game.game, Game.current);
        // Screen 1 is the stage intro, not play.
        assertEquals(Integer.valueOf(1), GameDriver.get(Game.game, "screen"));
        String intro = ((String[]) GameDriver.get(GameDriver.get(Game.game, "form"), "texts"))[0];
        assertTrue(intro, intro.startsWith("World 1 - Level 2\\nStage 1/2"));
        // The snake's head sits on the stream's cell; types 0-3 give directions 0, 2, 1, 3.
        int[] entry = snakeEntry(0x1e0003);
        Marker snake = (Marker) ((Vector) GameDriver.get(Game.game, "actors")).elementAt(0);
        assertEquals(entry[1], snake.headCol);
        assertEquals(entry[2], snake.headRow);
        // For example, a stream type of 2 maps to direction 1.
        assertEquals(new int[] {0, 2, 1, 3}[entry[0]], snake.direction);
    }
}
