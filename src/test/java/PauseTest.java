import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PauseTest {
    /** The display switches screens on the event thread, so this waits a little for it. */
    private static void assertShows(Object screen) throws Exception {
        // Gives up after about one second, 100 × 10 ms, and lets the assertion report the screen
        // showing.
        for (int i = 0; i < 100 && Display.getDisplay(Game.midlet).getCurrent() != screen; i++) {
            Thread.sleep(10);
        }
        assertSame(screen, Display.getDisplay(Game.midlet).getCurrent());
    }

    /** Presses pause during play and checks the pause menu shows. */
    private static void pause() throws Exception {
        GameDriver.menuCommand("Pause");
        GameDriver.frames(1, 50);
        // While paused there is no current runner, so frames move nothing.
        assertTrue(Game.current == null);
        assertShows(Game.pauseMenu);
    }

    @Test
    public void pauseMenuContinuesRestartsAndQuits() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.choose(Game.menu, 0);
        GameDriver.frames(1, 50);
        GameDriver.press(GameDriver.fire());
        GameDriver.frames(2, 50);
        int startCol = GameDriver.snake(0).headCol;
        GameDriver.frames(30, 50);
        int col = GameDriver.snake(0).headCol;
        assertNotEquals(startCol, col);

        pause();
        // Thirty frames while paused must leave the head where it was.
        GameDriver.frames(30, 50);
        assertEquals(col, GameDriver.snake(0).headCol);
        GameDriver.choose(Game.pauseMenu, 0);
        assertSame(Game.game, Game.current);
        // After a one-second hold the snake goes on from where it was.
        GameDriver.frames(30, 50);
        // Still heading right, so the column has grown.
        assertTrue(GameDriver.snake(0).headCol > col);

        // The running loop holds the game while MicroEmulator's menu of the soft-key commands
        // covers the canvas; the menu's Back returns to it.
        col = GameDriver.snake(0).headCol;
        GameDriver.button("SOFT1");
        // The loop runs for 600 ms under the soft-key menu, about three 210 ms cell steps. The
        // head must not move.
        Game.midlet.startApp();
        Thread.sleep(600);
        Game.midlet.pauseApp();
        Thread.sleep(100);
        assertEquals(col, GameDriver.snake(0).headCol);
        GameDriver.button("SOFT1");
        assertShows(Game.canvas);

        pause();
        // Entry 1 restarts the stage: back to the intro with the head at its start cell.
        GameDriver.choose(Game.pauseMenu, 1);
        assertSame(Game.game, Game.current);
        GameDriver.frames(1, 50);
        assertEquals(Integer.valueOf(1), GameDriver.get(Game.game, "screen"));
        assertEquals(startCol, GameDriver.snake(0).headCol);

        GameDriver.press(GameDriver.fire());
        GameDriver.frames(2, 50);
        pause();
        // Entry 2 quits to the menu and marks the game finished.
        GameDriver.choose(Game.pauseMenu, 2);
        assertTrue(Game.current == null);
        assertShows(Game.menu);
        assertTrue(GameState.finished);
    }
}
