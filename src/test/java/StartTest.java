import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    private static int stage() throws Exception {
        return ((Integer) GameDriver.get(Game.story, "stage")).intValue();
    }

    @Test
    public void introPlaysConfirmAdvancesPanelsAndSkipLeadsToMenu() throws Exception {
        GameDriver.start();
        assertSame(Game.story, Game.current);
        // The intro shows its opening message and waits there for confirm.
        GameDriver.frames(5, 30);
        assertEquals(2, stage());
        assertSame(Game.story, Game.current);
        // Fire runs on to the first speech panel, which waits in turn.
        GameDriver.press(GameDriver.fire());
        // The story moves to stage 6 and holds there on the panel.
        GameDriver.frames(8, 30);
        assertEquals(6, stage());
        assertTrue(((Boolean) GameDriver.get(Game.story, "showPanel")).booleanValue());
        // The right soft key, Next, moves on one panel; the left one skips the scene.
        GameDriver.button("SOFT2");
        GameDriver.frames(4, 30);
        assertEquals(7, stage());
        GameDriver.button("SOFT1");
        GameDriver.frames(2, 30);
        assertTrue(Game.current == null);
        // The skip leaves no current runner and shows the menu: one entry per unlocked row plus
        // three.
        assertEquals(GameState.unlockedLevels + 3, Game.menu.size());
    }
}
