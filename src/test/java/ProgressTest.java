import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest {
    /** Confirms the screen showing and lets the game act on it. */
    private static void next() {
        GameDriver.press(GameDriver.fire());
        GameDriver.frames(2, 50);
    }

    private static Object tick() throws Exception {
        return GameDriver.get(Game.game, "screen");
    }

    private static String message() throws Exception {
        return ((String[]) GameDriver.get(GameDriver.get(Game.game, "form"), "texts"))[0];
    }

    /** Picks a menu row and starts playing its first stage. */
    private static void play(int row) {
        GameDriver.choose(Game.menu, row);
        GameDriver.frames(1, 50);
        // Confirms the intro so play starts.
        next();
    }

    @Before
    public void freshProgress() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        // Every test starts from one unlocked row and no ratings.
        GameState.resetState();
        Game.showMenu();
    }

    @Test
    public void finishingARowUnlocksTheNextAndTheLastRowCompletesTheGame() throws Exception {
        play(0);
        // A finished length of 23 rates 3 stars, which unlocks row 2.
        GameDriver.finishStage(23);
        assertEquals(2, GameState.unlockedLevels);
        assertEquals(3, GameState.bestRatings[0]);
        // The record's third byte holds the rows unlocked.
        assertEquals(2, DeviceUtil.loadRecord("progress")[2]);
        // The first two confirms lead to screen 5. The third one leads into the story that runs
        // before row 2.
        next();
        next();
        assertEquals(Integer.valueOf(5), tick());
        next();
        assertSame(Game.story, Game.current);
        assertTrue(Game.rowAfterStory);
        assertEquals(1, GameState.levelIndex);

        // With every row but the last done, beating the last row's boss completes the game.
        GameDriver.toMenu();
        // Every row must be unlocked for the last row to be on the menu.
        GameState.unlockedLevels = GameState.levelCount();
        Game.showMenu();
        play(GameState.levelCount() - 1);
        // A boss with no health lets the stage end. The loop waits up to 100 frames for screen 8.
        GameDriver.set(Game.game, "bossHealth", Integer.valueOf(0));
        for (int i = 0; i < 100 && !tick().equals(Integer.valueOf(8)); i++) {
            GameDriver.frames(1, 50);
        }
        assertEquals(Integer.valueOf(8), tick());
        assertEquals("Congratulations!\\nYou have finished every level.", message());
        next();
        assertTrue(Game.current == null);
        // The menu is rebuilt with every row plus its three other entries.
        assertEquals(GameState.levelCount() + 3, Game.menu.size());
    }

    /**
     * Starts the MIDlet anew as after an exit. Statics outlive a start in one VM, so the rows
     * and ratings are first put back to a fresh VM's values; only the record can bring them back.
     * So are the soft-key commands DeviceUtil has put on the old canvas.
     */
    private static void newStart() throws Exception {
        GameState.unlockedLevels = 1;
        Arrays.fill(GameState.bestRatings, (byte) 0);
        ((Hashtable) GameDriver.get(DeviceUtil.class, "shown")).clear();
        // Cleared so the start builds a new canvas.
        Game.canvas = null;
        Game.midlet.startApp();
        GameDriver.start();
        GameDriver.toMenu();
    }

    @Test
    public void aNewStartReadsTheSavedProgressAndResetProgressClearsIt() throws Exception {
        GameState.unlockedLevels = 3;
        GameState.bestRatings[1] = 2;
        // Quitting a game saves the progress.
        Game.game.finish();
        newStart();
        assertEquals(6, Game.menu.size());
        assertEquals("World 1 - Level 2 (2/3)", Game.menu.getString(1));

        assertEquals("Reset progress", Game.menu.getString(4));
        // With three rows, index 4 is Reset progress. After it only one row remains: 1 + 3 = 4
        // entries.
        GameDriver.choose(Game.menu, 4);
        assertEquals(4, Game.menu.size());
        newStart();
        // Still four after a new start, so the record was cleared as well.
        assertEquals(4, Game.menu.size());
        assertEquals("World 1 - Level 1 (0/3)", Game.menu.getString(0));
    }

    @Test
    public void theProgressRecordLoadsAsSavedAndSavesAgainUnchanged() throws Exception {
        GameState.world = 2;
        GameState.levelIndex = 13;
        GameState.unlockedLevels = 15;
        GameState.bestRatings[13] = 2;
        ((int[][]) GameDriver.get(GameState.class, "stageBestScores"))[13][1] = 4321;
        GameDriver.set(GameState.class, "arcadeBest", Integer.valueOf(98765));
        save();
        byte[] saved = DeviceUtil.loadRecord("progress");
        // Clear memory and record, then put back the record a last start left.
        GameState.resetState();
        DeviceUtil.saveRecord("progress", saved, 0);
        // Null arguments suffice here: the constructor only needs to read the record.
        new GameState(null, null, null, null);
        assertEquals(2, GameState.world);
        assertEquals(13, GameState.levelIndex);
        assertEquals(15, GameState.unlockedLevels);
        assertEquals(2, GameState.bestRatings[13]);
        assertEquals(4321, ((int[][]) GameDriver.get(GameState.class, "stageBestScores"))[13][1]);
        assertEquals(Integer.valueOf(98765), GameDriver.get(GameState.class, "arcadeBest"));
        save();
        // Load then save must give the same bytes.
        assertArrayEquals(saved, DeviceUtil.loadRecord("progress"));
        // A second construction in the same VM reads the record again; what it saves stays the same.
        new GameState(null, null, null, null);
        save();
        assertArrayEquals(saved, DeviceUtil.loadRecord("progress"));
    }

    private static void save() throws Exception {
        Method save = GameState.class.getDeclaredMethod("saveProgress");
        save.setAccessible(true);
        save.invoke(null);
    }
}
