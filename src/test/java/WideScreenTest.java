import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class WideScreenTest {
    /** Loads row 0's first stage from the menu and returns its snake. */
    private static Marker loadFirstStage() throws Exception {
        GameDriver.toMenu();
        GameDriver.choose(Game.menu, 0);
        GameDriver.frames(1, 50);
        return (Marker) ((Vector) GameDriver.get(Game.game, "actors")).elementAt(0);
    }

    @Test
    public void aWideScreenLaysTheBoardOut19By14AndLoadsStagesTransposed() throws Exception {
        GameDriver.start();
        Marker tall = loadFirstStage();
        // The tall board is kept so it can be compared with the transposed one after the screen
        // change.
        byte[][] tallCells = GameState.boardCells;
        assertEquals(14, GameState.boardCols);

        // A 320 by 240 canvas is wider than it is tall, and this switches the board to its wide
        // layout.
        DeviceUtil.init(new Canvas() {
            public int getWidth() {
                return 320;
            }

            public int getHeight() {
                return 240;
            }

            protected void paint(Graphics g) {
            }
        });
        // The next story scene lays the screen out again.
        Game.showStory(false);
        assertEquals(19, GameState.boardCols);
        assertEquals(14, GameState.boardRows);

        // The soft-key commands now go to the stand-in canvas, so the scene cannot be skipped: the
        // stage is loaded as the menu's choice loads it.
        Game.play(0);
        GameDriver.frames(1, 50);
        Marker wide = GameDriver.snake(0);
        assertEquals(19, GameState.boardCells.length);
        for (int col = 0; col < 19; col++) {
            for (int row = 0; row < 14; row++) {
                // Transposed means that wide[col][row] equals tall[row][col].
                assertEquals(tallCells[row][col], GameState.boardCells[col][row]);
            }
        }
        // The head's row and column swap places.
        assertArrayEquals(new int[] {tall.headRow, tall.headCol}, new int[] {wide.headCol, wide.headRow});
        // Heading 3 (right) turns into heading 0 (down).
        assertEquals(3, tall.direction);
        assertEquals(0, wide.direction);
        // The wide board plays: after the intro the snake steps down its column.
        GameDriver.press(GameDriver.fire());
        // Forty frames of 50 ms each.
        GameDriver.frames(40, 50);
        // The snake keeps its column while its row number grows.
        assertEquals(tall.headRow, wide.headCol);
        assertTrue(wide.headRow > tall.headCol);
    }
}
