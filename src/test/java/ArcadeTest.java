import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: the arcade stage; any hurt ends it; a better total becomes the record. */
public class ArcadeTest {

    /** Runs cell steps until the game is over; returns the game-over text. */
    static String playOut() throws Exception {
        // At most 20 steps while screen 0 (play) lasts.
        for (int i = 0; i < 20 && GameDriver.num("screen") == 0; i++) {
            PlayTest.step(1);
        }
        assertEquals(3, GameDriver.num("screen"));
        return PlayTest.form();
    }

    @Test
    public void arcadeRecord() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        // The arcade entry is third from the end of the menu.
        int arcade = Game.menu.size() - 3;
        PlayTest.enter(arcade);
        assertEquals(0x1E0012, GameDriver.num("layoutId"));
        assertEquals("Arcade\\nBest: 0|", PlayTest.form());
        PlayTest.go();
        // Eat one food at (5,6), then run up into the top wall: one hurt of a 4-cell snake ends the game.
        PlayTest.assertHead(4, 6);
        // Grid value 16 is food, the same value BossTest steers through.
        GameState.grid[5][6] = 16;
        PlayTest.step(1);
        GameDriver.pressAction(Canvas.UP);
        assertEquals("Game over\\n\\nNew record: 500|", playOut());
        assertEquals(4, GameDriver.snake(0).cells.size());
        assertEquals(500, ((Integer) GameDriver.get(GameState.class, "arcadeBest")).intValue());
        // Cleared in memory so that only the load can bring the 500 back.
        GameDriver.set(GameState.class, "arcadeBest", Integer.valueOf(0));
        PlayTest.load();
        assertEquals("saved", 500, ((Integer) GameDriver.get(GameState.class, "arcadeBest")).intValue());
        GameDriver.menuCommand("Exit");
        GameDriver.frames(1, 0);
        // The next round shows the record; a lower total leaves it.
        PlayTest.enter(arcade);
        assertEquals("Arcade\\nBest: 500|", PlayTest.form());
        PlayTest.go();
        // The second round eats nothing, so the total is 0 and the record stays.
        assertEquals("Game over\\n\\nScore: 0\\nBest: 500|", playOut());
    }
}
