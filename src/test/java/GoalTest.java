import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the goal opens at the target length; entering it finishes the stage. */
public class GoalTest {
    @Test
    public void goalOpensAndFinishesTheStage() throws Exception {
        GameDriver.start();
        // Menu entry 1 is a stage row only while two rows are unlocked.
        GameState.unlockedLevels = 2;
        PlayTest.begin(1);
        // Row 1, stage 1e0003: goal at (10,12), world 1 target 13. A snake of 12 heads for it along row 12.
        assertEquals(0x1E0003, GameDriver.num("layoutId"));
        // Head at (6,12) heading right: seven cells back along row 12 to column 0, then five along
        // row 11.
        PlayTest.lay(3, PlayTest.line(6, 12, 12, -1));
        // Food two cells ahead: the second step eats it and brings the length to 13.
        GameState.grid[8][12] = 16;
        PlayTest.step(1);
        // After one step the snake is still 12 long, so the goal stays shut.
        assertFalse(GameState.grid[10][12] == 29);
        PlayTest.step(1);
        assertEquals(13, GameDriver.snake(0).cells.size());
        assertEquals("goal open", 29, GameState.grid[10][12]);
        // The bound makes a snake that never gets in fail the test instead of hanging it.
        for (int i = 0; i < 30 && GameDriver.num("screen") == 0; i++) {
            PlayTest.step(1);
        }
        // The snake went in and shrank away, 1000 a cell (500 was the food): the results form.
        assertEquals(6, GameDriver.num("screen"));
        // 13500 = 500 for the food + 13 cells × 1000.
        int score = 13500;
        assertEquals(score, ((Integer) GameDriver.get(GameState.class, "score")).intValue());
        assertEquals("Stage clear|Food eaten: 1|Bricks smashed: 0|Length: 13|Score: " + score + "|Rating: 0 of 3|",
                PlayTest.form());
        GameDriver.press(GameDriver.fire());
        GameDriver.frames(2, 0);
        assertEquals(9, GameDriver.num("screen"));
        assertEquals("New record: " + score + "|", PlayTest.form());
        int[][] best = (int[][]) GameDriver.get(GameState.class, "stageBestScores");
        assertEquals(score, best[1][0]);
        // Clearing the score in memory means only the saved record can bring it back on load.
        best[1][0] = 0;
        PlayTest.load();
        assertEquals("saved", score, best[1][0]);
        GameDriver.press(GameDriver.fire());
        GameDriver.frames(2, 0);
        assertEquals(4, GameDriver.num("screen"));
        assertEquals(0x1E0004, GameDriver.num("layoutId"));
        assertEquals("World 1 - Level 2\\nStage 2/2\\nBest: 0\\nGrow to 13 and reach the exit|", PlayTest.form());
        assertTrue(Game.current == Game.game);
    }

    @Test
    public void aSnakeHurtWhileEnteringTheGoalStillGoesIn() throws Exception {
        GameDriver.start();
        GameState.unlockedLevels = 2;
        PlayTest.begin(1);
        PlayTest.lay(3, PlayTest.line(6, 12, 12, -1));
        GameState.grid[8][12] = 16;
        // Steps to (7,12), (8,12) for the food, (9,12), then (10,12) into the goal.
        PlayTest.step(4);
        assertTrue(GameDriver.snake(0).detached);
        // Something blocks the goal cell as the snake goes in: the hurt costs a cell as well.
        GameState.grid[10][12] = 17;
        PlayTest.step(1);
        assertEquals(10, GameDriver.snake(0).cells.size());
        // The hurt does not stop it: the results screen still follows.
        for (int i = 0; i < 30 && GameDriver.num("screen") == 0; i++) {
            PlayTest.step(1);
        }
        assertEquals(6, GameDriver.num("screen"));
    }
}
