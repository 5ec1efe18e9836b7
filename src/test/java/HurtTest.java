import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: hurts cost the tail, which turns into a brick; game over, retry and exit. */
public class HurtTest {

    /** Asserts the snake's length and that (col,row) now holds a brick: grid 17 and a type 14 object. */
    static void assertHurt(int len, int col, int row) throws Exception {
        assertEquals(len, GameDriver.snake(0).cells.size());
        assertEquals(17, GameState.grid[col][row]);
        Vector objects = (Vector) GameDriver.get(Game.game, "actorList");
        boolean brick = false;
        for (int i = 0; i < objects.size(); i++) {
            Actor a = (Actor) objects.elementAt(i);
            // Any matching object counts, so several bricks in the list do no harm.
            brick |= a.type == 14 && a.col == col && a.row == row;
        }
        assertTrue("brick object at " + col + "," + row, brick);
    }

    @Test
    public void hurtsGameOverRetryAndExit() throws Exception {
        PlayTest.begin(0);
        // Five cells, head at (13,9) heading right.
        PlayTest.lay(3, new int[] {13, 9, 12, 9, 11, 9, 10, 9, 9, 9});
        // the wall: the head stays, the tail at (9,9) becomes a brick
        PlayTest.step(1);
        PlayTest.assertHead(13, 9);
        assertHurt(4, 9, 9);
        // Down then left leaves the head at (12,10), just below the body cell at (12,9).
        GameDriver.pressAction(Canvas.DOWN);
        PlayTest.step(1);
        GameDriver.pressAction(Canvas.LEFT);
        PlayTest.step(1);
        PlayTest.assertHead(12, 10);
        // itself: up into its own tail at (12,9)
        GameDriver.pressAction(Canvas.UP);
        PlayTest.step(1);
        PlayTest.assertHead(12, 10);
        assertHurt(3, 12, 9);
        assertEquals(0, GameDriver.num("screen"));
        // the brick it left: two cells remain, the game is over
        PlayTest.step(1);
        assertHurt(2, 13, 9);
        // A 0 ms frame lets the game switch screens without moving the snake.
        GameDriver.frames(1, 0);
        assertEquals(3, GameDriver.num("screen"));
        assertEquals("Game over\\nRetry or exit|", PlayTest.form());
        // retry restarts the stage
        GameDriver.menuCommand("Retry");
        GameDriver.frames(2, 0);
        assertEquals(0, GameDriver.num("screen"));
        PlayTest.assertHead(3, 9);
        assertEquals(3, GameDriver.snake(0).cells.size());
        // The retry also clears the brick left at (9,9).
        assertEquals(0, GameState.grid[9][9]);
        // game over again, then exit to the menu
        PlayTest.lay(3, new int[] {13, 9, 12, 9, 11, 9});
        // The board's 1000 ms wait, then the step that hits the wall.
        GameDriver.frames(1, 1000);
        GameDriver.frames(1, 0);
        assertEquals(3, GameDriver.num("screen"));
        // Cleared so the assertion below shows Exit built the menu again.
        Game.menu = null;
        GameDriver.menuCommand("Exit");
        GameDriver.frames(1, 0);
        assertNull(Game.current);
        assertNotNull(Game.menu);
    }
}
