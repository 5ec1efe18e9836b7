import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the Game MIDlet once in an in-process MicroEmulator (no display, records
 * in memory), stops its loop thread, and then drives it frame by frame the way the loop and the
 * canvas do.
 */
final class GameDriver {
    static Graphics graphics;

    private GameDriver() {
    }

    static synchronized void start() throws Exception {
        // Started once per test run; later calls reuse the same MIDlet.
        if (Game.midlet == null) {
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                    "--appclassloader", "system", "--rms", "memory", "Game"});
            // Waits up to 4 s for the first screen.
            for (int i = 0; i < 200 && Game.current == null; i++) {
                Thread.sleep(20);
            }
        }
        // Stops the loop thread so only the calls here run frames.
        Game.midlet.pauseApp();
        if (graphics == null) {
            // One off-screen 240x320 picture that every frame is painted on.
            graphics = Image.createImage(240, 320).getGraphics();
        }
        Thread.sleep(60);
    }

    /** Runs n frames of ms each, painting each one as the canvas would. */
    static void frames(int n, int ms) {
        for (int i = 0; i < n; i++) {
            // Before each frame, so screen switches of the last frame have been handled.
            settle();
            Game.frame(ms);
            if (Game.current != null) {
                Game.canvas.paint(graphics);
            }
        }
    }

    /**
     * Waits until the display's event thread has handled what is queued: a screen switch updates
     * the soft-key commands there, and MicroEmulator's command list must not change meanwhile.
     */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Game.midlet).callSerially(done::countDown);
        try {
            // Waits at most 1 s; a timeout goes on without failing.
            done.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back.
            Thread.currentThread().interrupt();
        }
    }

    static void press(int keyCode) {
        // A full press: key down, then key up.
        Game.canvas.keyPressed(keyCode);
        Game.canvas.keyReleased(keyCode);
    }

    static void pressAction(int gameAction) {
        // Turns a game action into this device's key code.
        press(Game.canvas.getKeyCode(gameAction));
    }

    /**
     * Presses and releases a button of the phone (SOFT1 and SOFT2 are the soft keys) through
     * MicroEmulator's input method, as its window does for F1, F2 and the other keys, once the
     * event thread has put the commands asked for on the soft keys.
     */
    static void button(String name) {
        settle();
        Device device = DeviceFactory.getDevice();
        J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
        for (Object b : device.getButtons()) {
            J2SEButton button = (J2SEButton) b;
            if (button.getName().equals(name)) {
                // The buttons carry no character.
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
            }
        }
        settle();
    }

    /**
     * Opens MicroEmulator's menu of the canvas's further commands (SOFT1) and chooses one by its
     * label with the select key. (Its Select soft key reads the choice on the calling thread after
     * it has asked for the canvas again, and the event thread may have rebuilt the menu by then.)
     */
    static void menuCommand(String label) {
        button("SOFT1");
        List list = (List) Display.getDisplay(Game.midlet).getCurrent();
        // Checks the selected entry before each DOWN, at most as many times as the list has
        // entries.
        for (int i = 0; i < list.size() && !label.equals(list.getString(list.getSelectedIndex())); i++) {
            button("DOWN");
        }
        button("SELECT");
    }

    static void choose(List list, int index) {
        list.setSelectedIndex(index, true);
        // Acts as the list's select key would.
        Game.canvas.commandAction(List.SELECT_COMMAND, list);
    }

    /** Skips story scenes until the menu shows. */
    static void toMenu() {
        // At most 20 rounds.
        for (int i = 0; i < 20 && Game.current != null; i++) {
            if (Game.current == Game.story) {
                button("SOFT1");
                frames(2, 30);
            } else {
                // Any screen other than the story is ended directly and replaced by the menu.
                Game.game.finish();
                Game.showMenu();
            }
        }
    }

    static int fire() {
        return Game.canvas.getKeyCode(Canvas.FIRE);
    }

    static int num(String field) throws Exception {
        return ((Integer) get(Game.game, field)).intValue();
    }

    /** Snake i of the game: 0 the player, 1 the rival. */
    static Marker snake(int i) throws Exception {
        return (Marker) ((Vector) get(Game.game, "actors")).elementAt(i);
    }

    /** Reads a field, private or static (o may be the Class). */
    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // getDeclaredField finds only the class's own fields, not inherited ones.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        // Needed for private fields.
        f.setAccessible(true);
        return f;
    }

    /**
     * Plays the stage under way to its results form by the game's own rules: the player's snake
     * is given length cells and the exit is put two cells ahead of its head, so the next step
     * opens the exit and the one after enters it.
     */
    static void finishStage(int length) throws Exception {
        Marker snake = (Marker) ((Vector) get(Game.game, "actors")).elementAt(0);
        // The same direction codes as in BossTest: 0 down, 1 up, 2 left, 3 right.
        int dc = snake.direction == 2 ? -1 : snake.direction == 3 ? 1 : 0;
        int dr = snake.direction == 1 ? -1 : snake.direction == 0 ? 1 : 0;
        // Clears the two cells ahead, so nothing stops the snake before the exit.
        GameState.grid[snake.headCol + dc][snake.headRow + dr] = 0;
        GameState.grid[snake.headCol + 2 * dc][snake.headRow + 2 * dr] = 0;
        set(Game.game, "goalCol", Integer.valueOf(snake.headCol + 2 * dc));
        set(Game.game, "goalRow", Integer.valueOf(snake.headRow + 2 * dr));
        Actor tail = (Actor) snake.cells.lastElement();
        while (snake.cells.size() < length) {
            // New cells are stacked on the tail's cell, with type 67.
            snake.cells.addElement(new Actor(tail.col, tail.row, 67));
        }
        // Up to 500 frames of 50 ms, 25 s of play, for screen 6 to come up.
        for (int i = 0; i < 500 && !get(Game.game, "screen").equals(Integer.valueOf(6)); i++) {
            frames(1, 50);
        }
    }
}
