import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The play rules: turning, growth and the trail, food scoring, the stage rating. */
public class RulesTest {

    static int score() throws Exception {
        return ((Integer) GameDriver.get(GameState.class, "score")).intValue();
    }

    /** The cells of the food lumps on the player's trail, as "col,row " each. */
    static String lumps() throws Exception {
        Vector trail = GameDriver.snake(0).trail;
        // An empty string means no lumps on the trail.
        String s = "";
        for (int i = 0; i < trail.size(); i++) {
            Actor a = (Actor) trail.elementAt(i);
            s += a.col + "," + a.row + " ";
        }
        return s;
    }

    @Test
    public void oneTurnPerCellStep() throws Exception {
        PlayTest.begin(0);
        PlayTest.assertHead(4, 9);
        // Up and left before one step: up turns, left is used up without turning.
        GameDriver.pressAction(Canvas.UP);
        GameDriver.pressAction(Canvas.LEFT);
        // The first step turns up to (4,8), the second goes on to (4,7). Left changed nothing.
        PlayTest.step(2);
        PlayTest.assertHead(4, 7);
        // A press in the second part of a step (progress 7035 of 14000) waits for the next step.
        GameDriver.frames(1, 105);
        GameDriver.pressAction(Canvas.RIGHT);
        // This frame finishes the step to (4,6), still heading up.
        GameDriver.frames(1, 105);
        PlayTest.assertHead(4, 6);
        // The next step uses the held right turn.
        GameDriver.frames(2, 105);
        PlayTest.assertHead(5, 6);
    }

    @Test
    public void growthTrailAndFoodMultiplier() throws Exception {
        PlayTest.begin(0);
        // Head (4,9) heading right, body (3,9), tail (2,9); two foods ahead.
        GameState.grid[5][9] = 16;
        GameState.grid[6][9] = 16;
        PlayTest.step(1);
        // A lump starts at the old head and moves 2 segments a step; the tail stays while growing.
        assertEquals(4, GameDriver.snake(0).cells.size());
        assertEquals("3,9 ", lumps());
        assertEquals(500, score());
        PlayTest.step(1);
        // One lump on the trail: the second food scores twice 500.
        assertEquals(5, GameDriver.snake(0).cells.size());
        assertEquals("2,9 4,9 ", lumps());
        // 1500 = 500 for the first food + 2 × 500 for the second.
        assertEquals(1500, score());
        assertEquals(3, GameDriver.num("bonusScore"));
        PlayTest.step(1);
        // Growth used up: the tail moves; the first lump has left the body.
        assertEquals(5, GameDriver.snake(0).cells.size());
        Actor tail = (Actor) GameDriver.snake(0).cells.lastElement();
        assertEquals("3,9", tail.col + "," + tail.row);
        // The cell the tail left is cleared on the grid.
        assertEquals(0, GameState.grid[2][9]);
        assertEquals("3,9 ", lumps());
        PlayTest.step(1);
        assertEquals("", lumps());
    }

    @Test
    public void ratingByLengthOverTarget() throws Exception {
        // World 1's target is 13: more than 13 earns 1 star, more than 18 two, 23 or more three.
        int[] lengths = {23, 22, 19, 18, 14, 13};
        int[] stars = {3, 2, 2, 1, 1, 0};
        for (int i = 0; i < lengths.length; i++) {
            // Each pass starts the stage again from the menu.
            PlayTest.begin(0);
            // Stage 1e0001: goal at (10,4); the snake comes along row 4.
            PlayTest.lay(3, PlayTest.line(8, 4, lengths[i], 1));
            for (int s = 0; s < 40 && GameDriver.num("screen") == 0; s++) {
                PlayTest.step(1);
            }
            assertEquals(6, GameDriver.num("screen"));
            String form = PlayTest.form();
            assertTrue(form, form.contains("|Length: " + lengths[i] + "|"));
            assertTrue(form, form.endsWith("|Rating: " + stars[i] + " of 3|"));
            // The row keeps its best rating.
            assertEquals(3, GameState.bestRatings[0]);
        }
    }
}
