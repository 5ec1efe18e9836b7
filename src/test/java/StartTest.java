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
        GameDriver.frames(8, 30);
        assertEquals(6, stage());
        assertTrue(((Boolean) GameDriver.get(Game.story, "showPanel")).booleanValue());
        // The confirm soft key (12) moves on one panel.
        GameDriver.command(12);
        GameDriver.frames(4, 30);
        assertEquals(7, stage());
        GameDriver.command(14);
        GameDriver.frames(2, 30);
        assertTrue(Game.current == null);
        assertEquals(GameState.difficulty2 + 3, Game.menu.size());
    }
}
