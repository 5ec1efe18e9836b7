import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: sets up the device, the fonts and one GameState, plays the story's first scene,
 * then offers the unlocked rows from a menu. One loop thread drives whichever screen shows.
 */
public class Game extends MIDlet {

    public static GameScreen canvas;
    public static boolean quitRequested;

    static Game midlet;
    static GameState game;
    // One view for the whole story: its stage carries the scene position from one showing to the next.
    static GameView story;
    // game, story, or null while a List shows.
    static Object current;
    // Set when the story scene showing leads on to the next row instead of the menu.
    static boolean rowAfterStory;
    static List menu;
    static List pauseMenu;
    private static Thread loop;

    public Game() {
        midlet = this;
    }

    /**
     * The first call builds the device, fonts, game and story. Later calls come after pauseApp.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameScreen();
            canvas.setCommandListener(canvas);
            DeviceUtil.init(canvas);
            game = new GameState(font(0xFFFFFF), font(0xFFFF00), font(0xFFFFFF), new ProgressBar());
            story = new GameView(font(0x69340D), font(0xFFFFFF));
            showStory(false);
        } else if (current == game) {
            // A game showing on resume gets the same stop() call as Continue in the pause menu.
            game.stop();
        }
        // pauseApp cleared loop, so the old thread leaves its loop and a new one takes over.
        loop = new Thread(canvas);
        loop.start();
    }

    protected void pauseApp() {
        // The loop thread checks loop on every pass, so clearing it ends the thread after its
        // current frame.
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    /**
     * Every call builds a new font from the small bold proportional system face, with no glyph
     * image.
     */
    private static BitmapFont font(int colour) {
        return new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), colour, -1);
    }

    private static void show(Displayable d, Object screen) {
        // Only the game sets soft keys. The story keeps whichever were last asked for, and a List
        // never shows the canvas's commands.
        if (screen == game) {
            // 9 pauses and 1 confirms; nothing public tells the game-over screen apart, so its
            // 23 (retry) and 13 (exit) stay registered as well.
            DeviceUtil.clearSoftKeys();
            DeviceUtil.setSoftKey(9, 0);
            DeviceUtil.setSoftKey(1, 0);
            DeviceUtil.setSoftKey(23, 0);
            DeviceUtil.setSoftKey(13, 0);
        }
        current = screen;
        Display.getDisplay(midlet).setCurrent(d);
    }

    /** Shows the story's next scene; afterwards the loop plays GameState.levelIndex or opens the menu. */
    static void showStory(boolean thenRow) {
        rowAfterStory = thenRow;
        story.setScene(0);
        story.setScene(1);
        story.setScene(2);
        show(canvas, story);
    }

    static void showMenu() {
        // Rebuilt on every showing, so unlocked rows and ratings are current. choose relies on the
        // last three entries staying Arcade, Reset progress and Exit, in this order.
        menu = new List("Menu", List.IMPLICIT);
        // After the last row unlockedLevels is one past the rows.
        int rows = Math.min(GameState.unlockedLevels, AnimationIds.levelNameIds.length);
        for (int row = 0; row < rows; row++) {
            menu.append(DeviceUtil.getText(AnimationIds.levelNameIds[row]) + " (" + GameState.bestRatings[row] + "/3)", null);
        }
        menu.append("Arcade", null);
        menu.append("Reset progress", null);
        menu.append("Exit", null);
        menu.setCommandListener(canvas);
        show(menu, null);
    }

    /** Loads the first stage of a row and shows it; GameState.setArcadeMode has chosen the mode. */
    static void play(int row) {
        GameState.levelIndex = row;
        GameState.world = AnimationIds.getTier(row);
        game.enterState(0);
        game.enterState(1);
        game.enterState(2);
        show(canvas, game);
    }

    static void choose(int index) {
        // The three fixed entries follow the rows: index rows is Arcade, rows + 1 is Reset
        // progress and rows + 2 is Exit.
        int rows = menu.size() - 3;
        if (index < rows) {
            GameState.setArcadeMode(false);
            play(index);
        } else if (index == rows) {
            GameState.setArcadeMode(true);
            play(0);
        } else if (index == rows + 1) {
            GameState.resetState();
            showMenu();
        } else {
            // notifyDestroyed does not call destroyApp, so the loop is stopped here.
            loop = null;
            midlet.notifyDestroyed();
        }
    }

    static void pauseChoice(int index) {
        // Indexes follow the Continue, Restart, Quit order built in frame.
        if (index == 0) {
            game.stop();
            show(canvas, game);
        } else if (index == 1) {
            game.restart();
            show(canvas, game);
        } else {
            game.finish();
            showMenu();
        }
    }

    /** One frame of the loop: updates the screen showing and acts on what it returns. */
    static void frame(int elapsed) {
        if (current == story) {
            if (story.update(elapsed) == 0) {
                // With current null, paint draws nothing and keys no longer reach the story while
                // it is released.
                current = null;
                // A paint under way may still be drawing the scene: wait for it before the release.
                canvas.refresh();
                story.release();
                if (rowAfterStory) {
                    play(GameState.levelIndex);
                } else {
                    showMenu();
                }
            }
        } else if (current == game) {
            // 1 opens the pause menu, 3 plays the story and then the next row, and 4 or 5 return
            // to the menu. Any other code keeps the game showing.
            int code = game.update(elapsed);
            if (code == 1) {
                pauseMenu = new List("Pause", List.IMPLICIT);
                pauseMenu.append("Continue", null);
                pauseMenu.append("Restart", null);
                pauseMenu.append("Quit", null);
                pauseMenu.setCommandListener(canvas);
                show(pauseMenu, null);
            } else if (code == 3) {
                showStory(true);
            } else if (code == 4 || code == 5) {
                showMenu();
            }
        }
    }

    /** The game's canvas; it also runs the loop and takes every command. */
    public static class GameScreen extends Canvas implements CommandListener, Runnable {

        public void refresh() {
            repaint();
            serviceRepaints();
        }

        public void run() {
            long last = System.currentTimeMillis();
            while (loop == Thread.currentThread()) {
                long now = System.currentTimeMillis();
                // Real milliseconds since the last pass: the 30 ms sleep plus the time the pass
                // took.
                int elapsed = (int) (now - last);
                last = now;
                // The game holds while another screen covers the canvas, such as MicroEmulator's
                // menu of the soft-key commands.
                if (isShown()) {
                    frame(elapsed);
                }
                if (current != null) {
                    // Blocks until the paint is done, so each pass waits for its frame to be
                    // drawn.
                    refresh();
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }
        }

        protected void paint(Graphics g) {
            if (current == game) {
                game.render(g);
            } else if (current == story) {
                story.render(g);
            }
        }

        /**
         * event is 0 for a press, 1 for a release and 3 for a soft-key command. The raw key code
         * is passed on.
         */
        private void key(int code, int event) {
            if (current == game) {
                game.handleKey(code, event);
            } else if (current == story) {
                story.handleKey(code, event);
            }
        }

        protected void keyPressed(int keyCode) {
            key(keyCode, 0);
        }

        protected void keyReleased(int keyCode) {
            key(keyCode, 1);
        }

        protected void pointerPressed(int x, int y) {
            if (current == game) {
                game.handlePointer(x, y, 0);
            } else if (current == story) {
                story.handlePointer(x, y, 0);
            }
        }

        public void commandAction(Command c, Displayable d) {
            if (d == this) {
                // DeviceUtil.setSoftKey gives each command its id as the priority.
                key(c.getPriority(), 3);
            } else if (d == menu) {
                choose(menu.getSelectedIndex());
            } else {
                // Any Displayable other than the canvas and the menu is taken as the pause menu.
                pauseChoice(pauseMenu.getSelectedIndex());
            }
        }
    }
}
