import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 6: the board objects, each met by steering the player's snake with the direction keys over
 * a shipped stage. Frames of 210 ms move a snake exactly one cell. Also holds the play helpers of
 * BossTest.
 */
public class BoardObjectsTest {

    static Object get(String field) throws Exception {
        return GameDriver.get(Game.game, field);
    }

    /** Plays stage `stage` of row `row` from its intro, with a seeded random; the board waits 1000 ms. */
    static void enter(int row, int stage) throws Exception {
        GameDriver.start();
        // Seeded so random placements are the same on every run.
        GameDriver.set(GameState.class, "random", new Random(5));
        GameDriver.set(GameState.class, "stageIndex", Integer.valueOf(stage));
        Game.play(row);
        GameDriver.frames(1, 0);
        // Fire leaves the stage intro.
        GameDriver.press(GameDriver.fire());
        GameDriver.frames(2, 0);
        assertEquals(0, GameDriver.num("screen"));
        // The board waits 1000 ms before anything moves; the next 210 ms frame makes the first step.
        GameDriver.frames(1, 790);
    }

    static String head() throws Exception {
        return GameDriver.snake(0).headCol + "," + GameDriver.snake(0).headRow;
    }

    /** Runs cell steps until the head is on (col,row), then presses the direction key (0: none). */
    static void go(int col, int row, int action) throws Exception {
        // At most 40 steps; the assert then shows where the head ended up.
        for (int i = 0; i < 40 && (GameDriver.snake(0).headCol != col || GameDriver.snake(0).headRow != row); i++) {
            GameDriver.frames(1, 210);
        }
        assertEquals(col + "," + row, head());
        if (action != 0) {
            GameDriver.pressAction(action);
        }
    }

    /** Runs 50 ms frames until the head moves on a cell; returns how many it took. */
    static int stepFrames() throws Exception {
        Marker m = GameDriver.snake(0);
        int col = m.headCol, row = m.headRow, n = 0;
        // At most 40 frames, 2000 ms, before giving up.
        while (n < 40 && m.headCol == col && m.headRow == row) {
            GameDriver.frames(1, 50);
            n++;
        }
        return n;
    }

    static Actor find(int type) throws Exception {
        Vector objects = (Vector) get("actorList");
        for (int i = 0; i < objects.size(); i++) {
            if (((Actor) objects.elementAt(i)).type == type) {
                return (Actor) objects.elementAt(i);
            }
        }
        return null;
    }

    static int count(int type) throws Exception {
        Vector objects = (Vector) get("actorList");
        int n = 0;
        for (int i = 0; i < objects.size(); i++) {
            n += ((Actor) objects.elementAt(i)).type == type ? 1 : 0;
        }
        return n;
    }

    static int bricks() {
        int n = 0;
        for (int c = 0; c < GameState.boardCols; c++) {
            for (int r = 0; r < GameState.boardRows; r++) {
                // Board cell value 4 is a brick.
                n += GameState.boardCells[c][r] == 4 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void portalLeadsToTheOtherPortal() throws Exception {
        // 1e0009: portals (3,6) and (3,12) on either side of the wall along row 9.
        enter(3, 1);
        go(3, 3, Canvas.DOWN);
        go(3, 6, 0);
        // One step onto the portal puts the head on the other portal.
        GameDriver.frames(1, 210);
        assertEquals("3,12", head());
        GameDriver.frames(1, 210);
        assertEquals("3,13", head());
        // Back into (3,12) from the side: out at (3,6).
        go(3, 13, Canvas.LEFT);
        go(2, 13, Canvas.UP);
        go(2, 12, Canvas.RIGHT);
        go(3, 12, 0);
        GameDriver.frames(1, 210);
        assertEquals("3,6", head());
        // The portals do not change the length.
        assertEquals(3, GameDriver.snake(0).cells.size());
    }

    @Test
    public void switchOpensTheGateOfItsKey() throws Exception {
        // 1e000c: the gate (type 7) fills the gap (6,13)-(7,13) of the wall row; its switch is (11,4).
        enter(4, 0);
        assertEquals(10, GameState.grid[6][13]);
        assertEquals(1, count(7));
        go(11, 3, Canvas.DOWN);
        go(11, 4, 0);
        assertEquals(0, GameState.grid[6][13]);
        assertEquals(0, GameState.grid[7][13]);
        assertEquals(0, count(7));
    }

    @Test
    public void powerPillLetsTheSnakeBreakBricks() throws Exception {
        // 1e0008: the pill at (6,4); bricks at (10,4) and (11,4) along row 4.
        enter(3, 0);
        go(6, 9, Canvas.UP);
        go(6, 4, Canvas.RIGHT);
        // A short frame for the pill to take effect before the next step.
        GameDriver.frames(1, 50);
        assertEquals(2, GameDriver.snake(0).mode);
        go(10, 4, 0);
        assertEquals(0, GameState.boardCells[10][4]);
        // Breaking the brick costs no cells.
        assertEquals(3, GameDriver.snake(0).cells.size());
        assertEquals(1, GameDriver.num("bricksSmashed"));
    }

    @Test
    public void lightningClearsTheBricks() throws Exception {
        // 1e000d: lightning (item 9) at (12,16); twelve bricks.
        enter(4, 1);
        assertEquals(12, bricks());
        go(12, 2, Canvas.DOWN);
        go(12, 16, 0);
        // Twelve 50 ms frames give the lightning time to clear all twelve bricks.
        GameDriver.frames(12, 50);
        assertEquals(0, bricks());
        assertEquals(12, GameDriver.num("bricksSmashed"));
    }

    @Test
    public void slowDownHalvesTheSpeed() throws Exception {
        // 1e000b: slow-down (item 10) at (10,2), straight ahead.
        enter(3, 3);
        go(8, 2, 0);
        int normal = stepFrames() + stepFrames();
        assertTrue(GameDriver.snake(0).slowed);
        int slowed = stepFrames() + stepFrames();
        // Slowed steps take at least half as many frames again; a normal step is about 210 / 50
        // frames.
        assertTrue(normal + " / " + slowed, slowed >= normal * 3 / 2);
    }

    @Test
    public void spikeTrapHurtsOnlyWhenArmed() throws Exception {
        // 1e000e: traps (type 11) at (5,6) and (5,12) down column 5. The phase is held by hand.
        enter(4, 2);
        // A timer this large never runs out, so the phase stays as set.
        GameDriver.set(Game.game, "trapTimer", Integer.valueOf(1 << 30));
        GameDriver.set(Game.game, "trapPhase", Integer.valueOf(0));
        go(5, 2, Canvas.DOWN);
        go(5, 7, 0);
        assertEquals(3, GameDriver.snake(0).cells.size());
        GameDriver.set(Game.game, "trapPhase", Integer.valueOf(2));
        GameDriver.frames(1, 210);
        assertEquals(14, GameState.grid[5][12]);
        go(5, 11, 0);
        // Two steps: onto the armed trap, and the hurt. Two cells left ends the game (screen 3).
        GameDriver.frames(2, 210);
        assertEquals(2, GameDriver.snake(0).cells.size());
        assertEquals(3, GameDriver.num("screen"));
    }

    @Test
    public void moverFollowsItsPathAndHurts() throws Exception {
        // 1e000f: the mover at (3,8) loops right 7, down 4, left 7, up 4, a cell per snake step.
        enter(4, 3);
        Actor mover = find(33);
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < 14; i++) {
            // After four steps the snake turns down, while the mover keeps its path.
            if (i == 4) {
                GameDriver.pressAction(Canvas.DOWN);
            }
            GameDriver.frames(1, 210);
            path.append(mover.col).append(',').append(mover.row).append(' ');
        }
        assertEquals("4,8 5,8 6,8 7,8 8,8 9,8 10,8 10,9 10,10 10,11 10,12 9,12 8,12 7,12 ", path.toString());
        // The snake came down column 6 to (6,12): the next step the mover walks into its head.
        go(6, 12, 0);
        GameDriver.frames(2, 210);
        assertEquals(2, GameDriver.snake(0).cells.size());
        assertEquals(3, GameDriver.num("screen"));
    }

    @Test
    public void bigBonusGrowsTheSnakeByThree() throws Exception {
        // 1f000f: a big bonus (type 34) at (6,3).
        enter(7, 1);
        go(6, 2, Canvas.DOWN);
        go(6, 3, 0);
        assertEquals(1500, ((Integer) GameDriver.get(GameState.class, "score")).intValue());
        go(6, 6, 0);
        // Three steps after eating it, the 3-cell snake has 6 cells.
        assertEquals(6, GameDriver.snake(0).cells.size());
    }

    @Test
    public void basketBringsThreeMoreFood() throws Exception {
        // 1e0006: a food basket (item 4) at (3,5).
        enter(2, 1);
        go(3, 1, Canvas.DOWN);
        int food = count(13);
        go(3, 5, 0);
        go(3, 7, Canvas.RIGHT);
        // Six steps for the basket's food to appear.
        GameDriver.frames(6, 210);
        assertEquals(food + 3, count(13));
    }
}
