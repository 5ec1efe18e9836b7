import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: steering by keys and taps, food and growth. Also holds the helpers of the play tests. */
public class PlayTest {

    /** Reads the saved progress back (GameState.loadProgress). */
    static void load() throws Exception {
        // Called by reflection to reach the private method.
        Method m = GameState.class.getDeclaredMethod("loadProgress");
        m.setAccessible(true);
        m.invoke(null);
    }

    /** The texts of the form showing, title first, each followed by '|'. */
    static String form() throws Exception {
        Object form = GameDriver.get(Game.game, "form");
        Object title = GameDriver.get(form, "title");
        String[] texts = (String[]) GameDriver.get(form, "texts");
        // Without a title the string starts with the first text. Null texts are skipped, so gaps
        // in the array leave no empty "|".
        StringBuffer b = new StringBuffer(title == null ? "" : title + "|");
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                b.append(texts[i]).append('|');
            }
        }
        return b.toString();
    }

    /** Chooses menu entry `index`; the stage intro (screen 1) shows. */
    static void enter(int index) throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        // Built again so the menu reflects the unlockedLevels a test set before calling.
        Game.showMenu();
        GameDriver.choose(Game.menu, index);
        // 0 ms frames let the menu choice take effect without the game clock moving.
        GameDriver.frames(2, 0);
        assertEquals(1, GameDriver.num("screen"));
    }

    /** Enters menu entry `index`, confirms the intro and runs the 1000 ms the board waits: one cell step. */
    static void begin(int index) throws Exception {
        enter(index);
        go();
    }

    /** Confirms the intro, seeds the food's Random and runs the board's 1000 ms wait: one cell step. */
    static void go() throws Exception {
        GameDriver.press(GameDriver.fire());
        GameDriver.frames(2, 0);
        assertEquals(0, GameDriver.num("screen"));
        // Seeded before the first timed frame, so the food lands in the same cells every run.
        GameDriver.set(GameState.class, "random", new Random(7));
        GameDriver.frames(1, 1000);
    }

    /** n frames of 210 ms: one cell step each. */
    static void step(int n) {
        // Progress gains 7035 per 105 ms (see RulesTest). So 210 ms gives 14070, just past the
        // 14000 of one cell step.
        GameDriver.frames(n, 210);
    }

    /** Puts the player's snake on the given cells (col,row pairs, head first) heading dir. */
    static void lay(int dir, int[] cells) throws Exception {
        Marker m = GameDriver.snake(0);
        // The old cells are cleared first so no stale snake marks stay on the grid. The trail goes
        // too, so no food lumps carry over.
        for (int i = 0; i < m.cells.size(); i++) {
            Actor a = (Actor) m.cells.elementAt(i);
            GameState.grid[a.col][a.row] = 0;
        }
        m.cells.removeAllElements();
        m.trail.removeAllElements();
        // cells must hold at least two col,row pairs, head first. With one pair the lone cell is
        // taken as the head.
        for (int i = 0; i < cells.length; i += 2) {
            m.cells.addElement(new Actor(cells[i], cells[i + 1], i == 0 ? 65 : i == cells.length - 2 ? 67 : 66));
            GameState.grid[cells[i]][cells[i + 1]] = 1;
        }
        m.direction = dir;
        m.headCol = cells[0];
        m.headRow = cells[1];
    }

    /** len cells heading right from (col,row): back along the row to column 0, then to and fro along rows row+dr, row+2dr... */
    static int[] line(int col, int row, int len, int dr) {
        int[] c = new int[len * 2];
        int dc = -1;
        // At a board edge the row changes in the same column and the direction flips. Example:
        // line(6,12,12,-1) gives (6,12)…(0,12), then (0,11)…(4,11).
        for (int i = 0; i < len; i++) {
            c[2 * i] = col;
            c[2 * i + 1] = row;
            if (col + dc < 0 || col + dc >= GameState.boardCols) {
                row += dr;
                dc = -dc;
            } else {
                col += dc;
            }
        }
        return c;
    }

    /**
     * Checks that the marker's head fields and its first cell agree.
     */
    static void assertHead(int col, int row) throws Exception {
        Marker m = GameDriver.snake(0);
        assertEquals(col + "," + row, m.headCol + "," + m.headRow);
        Actor head = (Actor) m.cells.elementAt(0);
        assertEquals(col + "," + row, head.col + "," + head.row);
    }

    /**
     * The first type 13 object, or null when there is none.
     */
    static Actor food() throws Exception {
        Vector objects = (Vector) GameDriver.get(Game.game, "actorList");
        for (int i = 0; i < objects.size(); i++) {
            Actor a = (Actor) objects.elementAt(i);
            if (a.type == 13) {
                return a;
            }
        }
        return null;
    }

    static void key(int action) {
        GameDriver.pressAction(action);
    }

    @Test
    public void steeringFoodAndGrowth() throws Exception {
        begin(0);
        // Stage 1e0001: the snake starts at (3,9) heading right; the first step took it to (4,9).
        assertHead(4, 9);
        Actor food = food();
        assertNotNull("food spawned", food);
        assertEquals(16, GameState.grid[food.col][food.row]);
        // Each input, then one cell step; expected head after it.
        Runnable[] inputs = {
            () -> key(Canvas.LEFT),                            // reversal: refused
            () -> GameDriver.press(Canvas.KEY_NUM3),           // from horizontal: up
            () -> GameDriver.press(Canvas.KEY_NUM9),           // from vertical: right
            () -> GameDriver.press(Canvas.KEY_NUM7),           // from horizontal: down
            () -> GameDriver.press(Canvas.KEY_NUM1),           // from vertical: left
            () -> Game.canvas.pointerPressed(120, 0),         // heading left, tap above: up
            () -> Game.canvas.pointerPressed(239, 160),       // heading up, tap right: right
            () -> key(Canvas.DOWN),
            () -> key(Canvas.UP),                              // reversal: refused
            () -> GameDriver.press(Canvas.KEY_NUM3),           // from vertical: right
            () -> GameDriver.press(Canvas.KEY_NUM1),           // from horizontal: up
            () -> GameDriver.press(Canvas.KEY_NUM7),           // from vertical: left
            () -> GameDriver.press(Canvas.KEY_NUM9),           // from horizontal: down
        };
        // One col,row pair per input: the head after that input and one step.
        int[] heads = {5, 9, 5, 8, 6, 8, 6, 9, 5, 9, 5, 8, 6, 8, 6, 9, 6, 10, 7, 10, 7, 9, 6, 9, 6, 10};
        for (int i = 0; i < inputs.length; i++) {
            inputs[i].run();
            step(1);
            assertHead(heads[2 * i], heads[2 * i + 1]);
        }
        // Steer to the food with the arrow keys; eating it grows the snake by one and scores 500.
        food = food();
        int len = GameDriver.snake(0).cells.size();
        // Stops once the food cell no longer holds 16, or after 40 steps so a miss fails instead
        // of looping.
        for (int i = 0; i < 40 && GameState.grid[food.col][food.row] == 16; i++) {
            Marker m = GameDriver.snake(0);
            int dc = food.col - m.headCol, dr = food.row - m.headRow;
            // Directions as the signs here use them: 0 down, 1 up, 2 left, 3 right.
            if (m.direction >= 2) {
                // horizontal: turn toward the food's row, or away from the edge when it lies behind
                if (dr != 0 || dc * (m.direction == 3 ? 1 : -1) < 0) {
                    key(dr > 0 || dr == 0 && m.headRow < 9 ? Canvas.DOWN : Canvas.UP);
                }
            } else if (dc != 0 || dr * (m.direction == 0 ? 1 : -1) < 0) {
                key(dc > 0 || dc == 0 && m.headCol < 7 ? Canvas.RIGHT : Canvas.LEFT);
            }
            step(1);
        }
        assertHead(food.col, food.row);
        assertEquals(len + 1, GameDriver.snake(0).cells.size());
        assertEquals(500, ((Integer) GameDriver.get(GameState.class, "score")).intValue());
    }
}
