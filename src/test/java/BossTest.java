import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 7: the boss stage that ends each world's row (rows 5, 11, 17, 23; worlds 0-3) loads its
 * boss, and beating it finishes the row. The boss is left one health point; the last hit is dealt
 * by the game's own rules while the player's snake is steered with the direction keys.
 */
public class BossTest {

    /**
     * Indexed by direction: 0 down, 1 up, 2 left, 3 right. d ^ 1 is the reverse (0 and 1, 2 and
     * 3).
     */
    private static final int[] DC = {0, 0, -1, 1};
    private static final int[] DR = {1, -1, 0, 0};
    private static final int[] KEYS = {Canvas.DOWN, Canvas.UP, Canvas.LEFT, Canvas.RIGHT};

    private static boolean free(int c, int r) {
        // Free means empty (0 or below) or food (16); off-board cells are never free.
        return c >= 0 && r >= 0 && c < GameState.boardCols && r < GameState.boardRows
                && (GameState.grid[c][r] <= 0 || GameState.grid[c][r] == 16);
    }

    /** Turns the player toward (tc,tr) (tc -1: anywhere) by a free cell, never reversing. */
    private static void steer(int tc, int tr) throws Exception {
        Marker m = GameDriver.snake(0);
        int best = -1, bestCost = Integer.MAX_VALUE;
        for (int d = 0; d < 4; d++) {
            int c = m.headCol + DC[d], r = m.headRow + DR[d];
            boolean target = c == tc && r == tr;
            // Reversing is never chosen; a blocked cell only when it is the target.
            if (d == (m.direction ^ 1) || !free(c, r) && !target) {
                continue;
            }
            int exits = 0;
            for (int e = 0; e < 4; e++) {
                exits += free(c + DC[e], r + DR[e]) ? 1 : 0;
            }
            // Twice the distance left, 1 for turning, 100 for a cell with fewer than two free
            // neighbours. Going straight, 3 cells off, with two exits: 6.
            int cost = (tc < 0 ? 0 : 2 * (Math.abs(tc - c) + Math.abs(tr - r))) + (d == m.direction ? 0 : 1)
                    + (exits < 2 && !target ? 100 : 0);
            if (cost < bestCost) {
                best = d;
                bestCost = cost;
            }
        }
        // Presses only to turn; going straight needs no key.
        if (best >= 0 && best != m.direction) {
            GameDriver.pressAction(KEYS[best]);
        }
    }

    private static Vector parts() throws Exception {
        return (Vector) BoardObjectsTest.get("bossParts");
    }

    private static int screen() throws Exception {
        return GameDriver.num("screen");
    }

    /** Enters the boss stage of row as the highest unlocked row, the boss on its last health point. */
    private static void enterBoss(int row) throws Exception {
        // Makes row the highest unlocked row, the one the stage leads on from.
        GameState.unlockedLevels = row + 1;
        BoardObjectsTest.enter(row, 0);
        // Seeded again after the load, whose background draws depend on the screen's size.
        GameDriver.set(GameState.class, "random", new Random(1));
        assertTrue(((Boolean) BoardObjectsTest.get("bossLevel")).booleanValue());
    }

    /** The row is over: the next one is unlocked and the level-complete message leads to the story. */
    private static void assertRowFinished(int row) throws Exception {
        // Up to 5 frames for screen 5 or 8 to come up.
        for (int i = 0; i < 5 && screen() != 5 && screen() != 8; i++) {
            GameDriver.frames(1, 0);
        }
        // Beating a row unlocks the one after it: unlockedLevels goes from row + 1 to row + 2.
        assertEquals(row + 2, GameState.unlockedLevels);
        if (row == 23) {
            assertEquals("game complete", 8, screen());
            return;
        }
        assertEquals(5, screen());
        GameDriver.press(GameDriver.fire());
        GameDriver.frames(1, 0);
        assertSame(Game.story, Game.current);
        assertEquals(row + 1, GameState.levelIndex);
    }

    private static void hitBoss(int health) throws Exception {
        // The boss starts with 4 health points.
        assertEquals(4, GameDriver.num("bossHealth"));
        GameDriver.set(Game.game, "bossHealth", Integer.valueOf(health));
    }

    @Test
    public void row5BossFallsToAPoweredSnake() throws Exception {
        enterBoss(5);
        assertEquals(0, parts().size());
        hitBoss(1);
        Marker player = GameDriver.snake(0);
        // Mode 2 is the powered snake, as after a power pill; the huge effect time keeps it on.
        player.mode = 2;
        player.effectTime = 1 << 30;
        // Phase 0 places the 2x2 boss (type 80, grid 83 from phase 1) and its minions; the powered
        // snake runs into it.
        for (int i = 0; i < 300 && screen() == 0; i++) {
            Actor boss = parts().size() > 0 ? (Actor) parts().elementAt(0) : null;
            // Targets the boss only once it is placed and the grid shows it.
            boolean placed = boss != null && boss.type == 80 && GameState.grid[boss.col][boss.row] == 83;
            steer(placed ? boss.col : -1, placed ? boss.row : -1);
            GameDriver.frames(1, 210);
        }
        assertEquals(0, GameDriver.num("bossHealth"));
        assertRowFinished(5);
    }

    @Test
    public void row11BossFallsToAPoweredSnake() throws Exception {
        enterBoss(11);
        // A head (type 90) and five body parts (type 91) that sweep across a row from the right.
        assertEquals(6, parts().size());
        assertEquals(90, ((Actor) parts().elementAt(0)).type);
        assertEquals(91, ((Actor) parts().elementAt(5)).type);
        hitBoss(1);
        Marker player = GameDriver.snake(0);
        player.mode = 2;
        player.effectTime = 1 << 30;
        // Head-on the boss clips a cell off the snake before the hit, so the snake grows by three first.
        GameDriver.set(Game.game, "pendingGrowth", Integer.valueOf(3));
        for (int i = 0; i < 300 && screen() == 0; i++) {
            int tc = -1, tr = -1, best = Integer.MAX_VALUE;
            for (int p = 0; p < parts().size(); p++) {
                Actor a = (Actor) parts().elementAt(p);
                int dist = Math.abs(a.col - player.headCol) + Math.abs(a.row - player.headRow);
                // Parts sweep in from the right, so only parts with a column on the board are
                // looked at.
                if (a.col >= 0 && a.col < GameState.boardCols && GameState.grid[a.col][a.row] >= 93 && dist < best) {
                    tc = a.col;
                    tr = a.row;
                    best = dist;
                }
            }
            steer(tc, tr);
            GameDriver.frames(1, 210);
        }
        assertEquals(0, GameDriver.num("bossHealth"));
        assertRowFinished(11);
    }

    @Test
    public void row17RivalSnakeLosesBelowThreeCells() throws Exception {
        enterBoss(17);
        Marker rival = GameDriver.snake(1);
        assertTrue(rival.computer);
        assertEquals(5, rival.cells.size());
        GameDriver.frames(3, 210);
        // World 2 has no boss health: the rival loses when under three cells. Cut it to three and
        // put bricks (grid 17) on the three cells it can move to.
        for (int i = 0; i < 2; i++) {
            Actor tail = (Actor) rival.cells.lastElement();
            // The cell is cleared too, so the grid no longer shows the removed tail.
            GameState.grid[tail.col][tail.row] = 0;
            rival.cells.removeElement(tail);
        }
        for (int d = 0; d < 4; d++) {
            int c = rival.headCol + DC[d], r = rival.headRow + DR[d];
            // The reverse direction is skipped, and cells off the board too.
            if (d != (rival.direction ^ 1) && c >= 0 && r >= 0 && c < GameState.boardCols && r < GameState.boardRows) {
                GameState.grid[c][r] = 17;
            }
        }
        for (int i = 0; i < 10 && screen() == 0; i++) {
            steer(-1, -1);
            GameDriver.frames(1, 210);
        }
        // The rival ran into a brick and lost a cell.
        assertEquals(2, rival.cells.size());
        assertRowFinished(17);
    }

    @Test
    public void row23BossFallsToALightningClear() throws Exception {
        enterBoss(23);
        // Four parts (type 100) at the pairTable cells.
        assertEquals(4, parts().size());
        assertEquals("5,18", ((Actor) parts().elementAt(0)).col + "," + ((Actor) parts().elementAt(0)).row);
        hitBoss(1);
        // The bonus due next: on this row it is the lightning (item 9, grid 12), not the power pill.
        GameDriver.set(Game.game, "bonusCooldown", Integer.valueOf(-1));
        for (int i = 0; i < 300 && screen() == 0; i++) {
            Actor bolt = BoardObjectsTest.find(9);
            steer(bolt != null ? bolt.col : -1, bolt != null ? bolt.row : -1);
            GameDriver.frames(1, 210);
        }
        assertEquals(0, GameDriver.num("bossHealth"));
        assertRowFinished(23);
    }

    @Test
    public void row5MinionsLandOnFreeCellsOnly() throws Exception {
        enterBoss(5);
        // The waves that come with the boss put minions (type 81) on cells that hold nothing.
        for (int i = 0; i < 400 && screen() == 0; i++) {
            int known = parts().size();
            steer(-1, -1);
            GameDriver.frames(1, 210);
            // Only parts added in this frame are checked.
            for (int p = known; p < parts().size(); p++) {
                Actor a = (Actor) parts().elementAt(p);
                assertTrue(a.type != 81 || GameState.grid[a.col][a.row] == 0);
            }
        }
    }
}
