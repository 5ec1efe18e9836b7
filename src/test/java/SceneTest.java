/*
 * Drives story scenes through the game loop. One test finishes the first row, passes the screens
 * that follow until the story is current, and then confirms through scene 2's six panels. After
 * that, the game should show the second row's intro. The other test starts scene entry 90 directly
 * and checks that its particles move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {
    private static void confirm() {
        GameDriver.press(GameDriver.fire());
        // Four 50 ms frames give the game time to act on the press.
        GameDriver.frames(4, 50);
    }

    private static String panelText() throws Exception {
        Object dialog = GameDriver.get(Game.story, "dialog");
        // Null when no panel is showing.
        return dialog == null ? null : ((String[]) GameDriver.get(dialog, "texts"))[0];
    }

    @Test
    public void theSecondScenePlaysAfterTheFirstRowAndLeadsIntoTheNext() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.choose(Game.menu, 0);
        GameDriver.frames(1, 50);
        confirm();
        // A length of 23 meets the three-star rating.
        GameDriver.finishStage(23);
        // Three confirms pass the screens that follow the clear before the story takes over.
        confirm();
        confirm();
        confirm();
        assertSame(Game.story, Game.current);
        // These frames let the scene reach its first panel.
        GameDriver.frames(3, 50);
        assertEquals("Scene 2, line 1", panelText());
        // Each confirm moves to the next panel; after the last one the scene ends.
        for (int line = 2; line <= 6; line++) {
            confirm();
            assertEquals("Scene 2, line " + line, panelText());
        }
        confirm();
        assertSame(Game.game, Game.current);
        assertEquals(1, GameState.levelIndex);
        assertEquals(Integer.valueOf(1), GameDriver.get(Game.game, "screen"));
        String intro = ((String[]) GameDriver.get(GameDriver.get(Game.game, "form"), "texts"))[0];
        assertTrue(intro, intro.startsWith("World 1 - Level 2\\nStage 1/2"));
    }

    @Test
    public void theParticlesOfTheNinthSceneFall() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        // The ninth scene (script entry 90) turns its particles on with its first command, 12.
        GameDriver.set(Game.story, "stage", Integer.valueOf(90));
        Game.showStory(false);
        GameDriver.frames(20, 100);
        assertTrue(((Boolean) GameDriver.get(Game.story, "particlesEnabled")).booleanValue());
        short[] data = (short[]) GameDriver.get(Game.story, "particleData");
        int fallen = 0;
        // Each particle takes three shorts; a particle counts as fallen when its second short is
        // above zero after 20 frames of 100 ms.
        for (int p = 0; p < data.length; p += 3) {
            fallen += data[p + 1] > 0 ? 1 : 0;
        }
        assertTrue(fallen > 0);
    }
}
