import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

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
        if (Game.midlet == null) {
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                    "--appclassloader", "system", "--rms", "memory", "Game"});
            for (int i = 0; i < 200 && Game.current == null; i++) {
                Thread.sleep(20);
            }
        }
        Game.midlet.pauseApp();
        if (graphics == null) {
            graphics = Image.createImage(240, 320).getGraphics();
        }
        Thread.sleep(60);
    }

    /** Runs n frames of ms each, painting each one as the canvas would. */
    static void frames(int n, int ms) {
        for (int i = 0; i < n; i++) {
            Game.frame(ms);
            if (Game.current != null) {
                Game.display.paint(graphics);
            }
        }
    }

    static void press(int keyCode) {
        Game.display.keyPressed(keyCode);
        Game.display.keyReleased(keyCode);
    }

    static void pressAction(int gameAction) {
        press(Game.display.getKeyCode(gameAction));
    }

    static void command(int id) {
        Game.display.commandAction(new Command("", Command.SCREEN, id), Game.display);
    }

    static void choose(List list, int index) {
        list.setSelectedIndex(index, true);
        Game.display.commandAction(List.SELECT_COMMAND, list);
    }

    /** Skips story scenes until the menu shows. */
    static void toMenu() {
        for (int i = 0; i < 20 && Game.current != null; i++) {
            if (Game.current == Game.story) {
                command(14);
                frames(2, 30);
            } else {
                Game.game.finish();
                Game.showMenu();
            }
        }
    }

    static int fire() {
        return Game.display.getKeyCode(Canvas.FIRE);
    }
}
