import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introPlaysAndSkipLeadsToMenu() throws Exception {
        GameDriver.start();
        assertSame(Game.story, Game.current);
        GameDriver.frames(5, 30);
        assertSame(Game.story, Game.current);
        GameDriver.command(14);
        GameDriver.frames(2, 30);
        assertTrue(Game.current == null);
        assertEquals(GameState.difficulty2 + 3, Game.menu.size());
    }
}
