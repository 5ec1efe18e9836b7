/*
 * Plays scripted scenes from a table of byte commands on a MIDP canvas: slot animations, centred
 * messages, framed dialog panels with inline images, and falling particles. setScene(0) sets the
 * board layout and loads backgrounds and floor tiles, setScene(1) finds the next scene start in
 * the script and loads that scene's sprite sheets and frame pieces, and setScene(2) marks the view
 * ready. Each update call runs the command at stage and moves stage on by at most one, returning
 * -1 while playing and 0 at a scene end. handleKey records key bits and the last key, which update
 * turns into the confirm flag that waiting commands read, and render draws whatever state update
 * leaves.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {

    /**
     * Direction and confirm bits: 1 for key 4, 2 for key 6, 4 for key 2, 8 for key 8 and 16 for
     * key 5. handleKey sets a bit on press and clears it on release.
     */
    private int heldKeys;
    /**
     * Same bits as heldKeys, set on press but not cleared on release, so a press and release
     * between two update calls is still seen. Update drops bits as it reads them, and any advance
     * clears them all.
     */
    private int pendingKeys;
    /**
     * Key code of the last type-3 key event, or -1 after an advance or a scene start. A value of
     * 0x0E or 0x01 stops update from running commands, and 12 counts as confirm.
     */
    private int lastKey = -1;

    // Nine frame pieces (corners, edges, pointer) per panel kind.
    private Image[][] panelPieces = new Image[5][9];
    /**
     * Resource ids for panelPieces, one row per kind. By render's use, pieces 0, 2, 4 and 6 are
     * the top-left, top-right, bottom-right and bottom-left corners, pieces 1, 3, 5 and 7 are the
     * top, right, bottom and left edges, and piece 8 is the pointer. setScene(1) loads only the
     * rows for the slots its scene lists, and only ids above 0.
     */
    private static final int[][] panelPieceIds = {
        {0xD001C, 0xD0021, 0xD001D, 0xD0022, 0xD001F, 0xD0023, 0xD001E, 0xD0024, 0xD0020},
        {0xD000B, 0xD000F, 0xD000A, 0xD0010, 0xD000C, 0xD0011, 0xD000D, 0xD0012, 0xD000E},
        {0xD0014, 0xD0018, 0xD0013, 0xD0019, 0xD0015, 0xD001A, 0xD0016, 0xD001B, 0xD0017},
        {0xD0000, 0xD0004, 0xD0001, 0xD0007, 0xD0003, 0xD0005, 0xD0002, 0xD0006, 0xD0009},
        {0xD0026, 0xD002A, 0xD0025, 0xD002B, 0xD0027, 0xD002C, 0xD0028, 0xD002D, 0xD0029}
    };

    /**
     * Tiled inside panels of every kind except 3.
     */
    private Image floorTile;
    /**
     * Tiled inside kind-3 panels in place of floorTile.
     */
    private Image altFloorTile;
    /**
     * One animator per slot, and a slot's index also serves as the panel kind in command 7. Slot
     * 3, and any slot the current scene doesn't list, stays null.
     */
    private Sprite[] animators = new Sprite[5];
    /**
     * Set by command 1 and cleared by command 6 and at scene start. Only visible animators are
     * stepped and painted.
     */
    private boolean[] visible = new boolean[5];

    /**
     * Slot indexes in paint order, filled by command 8. Render stops at the first -1, and a scene
     * start resets the order to 0 to 4.
     */
    private byte[] drawOrder = new byte[5];

    private boolean showMessage;
    private String message;
    /**
     * Panel kind from command 7's first argument. It picks the frame pieces, the floor tile, the
     * panel height and which animator plays.
     */
    private int kind;
    private boolean showPanel;
    /**
     * Milliseconds left for command 3. A negative value means the timer is not armed, and it is
     * still negative when a wait ends, so the next command 3 arms it afresh.
     */
    private int timer;
    private BitmapFont lineFont;
    /**
     * Draws command-2 messages. lineFont is used for the dialog and for the message's line
     * spacing.
     */
    private BitmapFont textRenderer;

    /**
     * Sprite sheet id per slot. A value of -1 leaves that slot without an animator.
     */
    private static final int[] sheetIds = {0x230005, 0x240000, 0x230006, -1, 0x230007};

    private Image leftBackground;
    private Image rightBackground;

    /**
     * setScene(0) loads entry 0 and turns on mirrored drawing when it is -1. Command 11 loads
     * whichever entry its argument names.
     */
    private static final int[] leftImageIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    private static final int[] rightImageIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Index of the current command in script. Update moves it on by one when a command finishes,
     * and setScene(1) moves it to the next scene start and then past it.
     */
    private int stage;

    // Scene script: the first byte of each entry is the command, the rest are its arguments.
    private static final byte[][] script = {
        {0, 0, 2, 3}, {2, 0}, {4}, {5},
        {8, 3, 2, 0}, {1, 0, 0, 2, 0}, {7, 0, 1}, {7, 2, 2},
        {8, 2, 0, 3}, {7, 3, 3, 3}, {8, 3, 2, 0}, {6, 3},
        {7, 0, 4, 2}, {7, 2, 5}, {1, 3, 3}, {8, 2, 0, 3},
        {7, 3, 6}, {8, 3, 2, 0}, {6, 3}, {7, 0, 7},
        {7, 2, 8}, {10},
        {0, 0, 1}, {1, 0, 0, 1, 0}, {7, 0, 9}, {7, 1, 10},
        {7, 0, 11}, {7, 1, 12, 4}, {7, 0, 13, 4}, {7, 1, 14, 3}, {10},
        {0, 0, 1, 2}, {1, 0, 0, 1, 0}, {7, 1, 15, 2}, {7, 0, 16},
        {7, 1, 17}, {6, 1}, {1, 2, 0}, {7, 2, 18}, {7, 0, 19}, {7, 2, 20}, {10},
        {0, 0, 1}, {1, 0, 0, 1, 0}, {7, 1, 21}, {7, 0, 22},
        {7, 1, 23}, {7, 0, 24}, {7, 1, 25, 3}, {10},
        {0, 0, 1, 2}, {1, 0, 0, 1, 0}, {7, 1, 26}, {6, 0},
        {7, 1, 27, 3}, {6, 1}, {1, 0, 0}, {1, 2, 0},
        {7, 2, 28}, {7, 0, 29}, {7, 2, 30}, {10},
        {0, 0, 1, 2}, {1, 0, 0, 2, 0}, {7, 0, 31, 2}, {7, 2, 32, 3},
        {7, 2, 33, 5}, {1, 2, 3}, {7, 0, 34}, {7, 2, 35, 5},
        {1, 2, 3}, {7, 0, 36}, {10},
        {0, 0, 2}, {1, 0, 0, 2, 0}, {7, 0, 37}, {7, 2, 38},
        {7, 0, 39, 3}, {7, 0, 40}, {7, 2, 41}, {7, 0, 42}, {10},
        {0, 0, 1}, {1, 0, 0, 1, 0}, {7, 1, 43, 3}, {7, 0, 44},
        {7, 1, 45, 4}, {7, 0, 46}, {7, 1, 47}, {10},
        {0, 0, 1, 4}, {12}, {1, 0, 0, 1, 0}, {7, 1, 48}, {7, 0, 49},
        {7, 1, 50}, {7, 0, 51}, {7, 1, 52}, {7, 0, 53}, {7, 1, 54},
        {7, 0, 55}, {7, 1, 56}, {7, 0, 57}, {7, 1, 58}, {7, 0, 59},
        {6, 1}, {13}, {11, 0}, {1, 0, 0, 4, 0}, {7, 0, 60, 3},
        {7, 4, 61}, {7, 0, 62}, {7, 4, 63}, {7, 4, 64},
        {7, 0, 65}, {7, 4, 66}, {7, 0, 67}, {10},
        {0, 3}, {1, 3, 0}, {9, 3}, {1, 3, 2},
        {7, 3, 68}, {10},
        {0, 3}, {1, 3, 0}, {9, 3}, {1, 3, 2},
        {7, 3, 69}, {10},
        {0, 3}, {1, 3, 0}, {9, 3}, {1, 3, 2},
        {7, 3, 70}, {10},
        {0, 3}, {1, 3, 0}, {9, 3}, {1, 3, 2},
        {7, 3, 71}, {10}
    };

    /**
     * Text ids looked up by command 2's first argument and by command 7's second argument. The 72
     * entries cover the script's indexes 0 to 71.
     */
    private static final int[] stringIds = {
        0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 
        0x10000, 0x10001, 0x10002, 0x10003, 0x10004, 0x10005, 0x10006, 
        0x10007, 0x10008, 0x10009, 0x1000A, 0x1000B, 0x1000C, 0x1000D, 
        0x1000E, 0x1000F, 0x10010, 0x10011, 0x10012, 0x10013, 0x10014,
        0x10015, 0x10016, 0x10017, 0x10018, 0x10019, 0x1001A, 0x1001B,
        0x1001C, 0x1001D, 0x1001E, 0x1001F, 0x10020, 0x10021, 0x10022,
        0x10023, 0x10024, 0x10025, 0x10026, 0x10027, 0x10028, 0x10029,
        0x1002A, 0x1002B, 0x1002C, 0x1002D, 0x1002E, 0x1002F, 0x10030,
        0x10031, 0x10032, 0x10033, 0x10034, 0x10035, 0x10036, 0x10037,
        0x10038, 0x10039, 0x1003A, 0x1003B, 0x1003C, 0x1003D, 0x1003E,
        0x1003F, 0x10040, 0x10041
    };

    /**
     * Marker strings searched for in dialog text, each at the same index as the image in
     * markerImages that replaces it. The field is static, so each new GameView rebuilds it.
     */
    private static String[] markers;

    /**
     * Set by setScene(2) and cleared by release. getStatus reports 0 only while it is set.
     */
    private boolean ready;
    private ResourceCache resourceCache = new ResourceCache();

    /**
     * Counts down from 100 ms. Particles and animators step one frame each time it runs out.
     */
    private int frameTimer;

    /**
     * Confirm flag read by commands 4 and 7. It is set at the end of update and cleared on every
     * advance and at scene start.
     */
    private boolean advanceNow;
    /**
     * Shared by all six particle sprites.
     */
    private SpriteSheet spriteSheet;
    private Sprite[] particles = new Sprite[6];

    // Per particle: x, y and vertical speed.
    private short[] particleData = new short[18];
    /**
     * Turned on by command 12 and off by command 13, and also turned off by setScene(0).
     */
    private boolean particlesEnabled;
    /**
     * Screen size taken at each update and used by render for the panel and slot positions. Both
     * are 0 until update first runs.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Built on the first update of a command 7 and dropped on every advance, so each command 7
     * lays out its own text.
     */
    private TextLayout dialog;
    private Image[] markerImages;
    /**
     * When set, the two backgrounds are drawn from the right edge instead of the left.
     */
    private boolean mirrored;

    /**
     * Builds the marker strings and their images in matching order, 11 of each, and keeps the two
     * fonts. No scene data is loaded until setScene runs.
     */
    public GameView(BitmapFont lineFont, BitmapFont textRenderer) {
        markers = new String[] {
            DeviceUtil.getText(97), DeviceUtil.getText(98), DeviceUtil.getText(99), DeviceUtil.getText(102), DeviceUtil.getText(104), DeviceUtil.getText(100), DeviceUtil.getText(101),
            DeviceUtil.getText(103), DeviceUtil.getText(94), DeviceUtil.getText(96), DeviceUtil.getText(95)};

        markerImages = new Image[] {
            DeviceUtil.loadImage(0x080001), DeviceUtil.loadImage(0x080004), DeviceUtil.loadImage(0x080009),
            DeviceUtil.loadImage(0x080002), DeviceUtil.loadImage(0x080005), DeviceUtil.loadImage(0x080006), DeviceUtil.loadImage(0x080007),
            DeviceUtil.loadImage(0x08000A), DeviceUtil.loadImage(0x08000C), DeviceUtil.loadImage(0x08000B),
            DeviceUtil.loadImage(0x080003)
        };

        this.lineFont = lineFont;
        this.textRenderer = textRenderer;
    }

    /**
     * Runs at most one script command per call, because an advance moves stage on only once, so a
     * run of instant commands takes one call each. Soft keys are reset at the start of every call.
     * Returns 0 when lastKey stops play or when the stage sits on command 10, which doesn't
     * advance, so later calls keep returning 0 until setScene(1) starts the next scene. Otherwise
     * it returns -1.
     */
    public final int update(int elapsed) {
        DeviceUtil.clearSoftKeys();
        DeviceUtil.setSoftKey(12, 0);
        DeviceUtil.setSoftKey(14, 0);
        showPanel = false;
        if (lastKey != 0x0E && lastKey != 0x01) {
            if (dialog != null) {
                dialog.tick(elapsed);
            }

            viewWidth = DeviceUtil.getWidth();
            viewHeight = DeviceUtil.getHeight();
            boolean advance = false;
            byte[] command;
            // Commands: 1 plays frames, 2 shows a message, 3 waits its argument in tenths of a
            // second, 4 waits for confirm, 5 hides the message, 6 hides a slot, 7 shows a panel
            // with text, 8 sets the draw order, 9 does nothing, 10 ends the scene, 11 reloads the
            // backgrounds, and 12 and 13 turn particles on and off. Command 0 starts a scene and
            // is handled by setScene(1).
            switch ((command = script[stage])[0]) {
                // Command 1 sets (slot, frame) pairs and makes each slot visible. Slot 3 is
                // skipped because its sheet id is -1 and it never gets an animator.
                case 1: 
                    // For example, {1, 0, 0, 2, 0} plays frame 0 on slots 0 and 2 and makes both
                    // visible.
                    for (int i = 1; i < command.length; i += 2) {
                        if (command[i] != 3) {
                            animators[command[i]].playAnim(command[i + 1], 0);
                            visible[command[i]] = true;
                        }
                    }

                    advance = true;
                    break;

                case 2: 
                    showMessage = true;
                    message = DeviceUtil.getText(stringIds[command[1]]);
                    advance = true;
                    break;

                case 3: 
                    // The first call arms the timer, so an argument of 5 gives 500 ms. Later calls
                    // subtract the elapsed time and advance once it drops below 0.
                    if (timer < 0) {
                        timer = command[1] * 100;
                    } else {
                        timer -= elapsed;
                        if (timer < 0) {
                            advance = true;
                        }
                    }
                    break;

                case 4: 
                    // Waits for confirm. advanceNow is set at the end of an earlier update call.
                    if (advanceNow) {
                        advance = true;
                    }
                    break;

                case 5: 
                    showMessage = false;
                    advance = true;
                    break;

                case 6: 
                    visible[command[1]] = false;
                    advance = true;
                    break;

                case 7: 
                    kind = command[1];
                    // Arguments are kind, stringIds index and an optional frame that defaults to
                    // 1. {7, 1, 12, 4} shows a kind-1 panel with stringIds[12] while slot 1 plays
                    // frame 4, and on confirm the slot goes back to frame 0.
                    byte frame = 1;
                    if (command.length > 3) {
                        frame = command[3];
                    }

                    // The text box takes 90% of the width and 50% of the height, or 70% for kind
                    // 3. On a 240 by 320 screen that is 216 by 160, or 216 by 224.
                    int boxWidth = DeviceUtil.getWidth() * 9 / 10;
                    int boxHeight = viewHeight * (kind == 3 ? 70 : 50) / 100;
                    int extraHeight = 0;
                    if (kind == 3) {
                        // Kind 3 gets four half-heights of its top edge as extra height. A top
                        // edge 9 pixels high gives 4, shifted left by 2, so 16.
                        extraHeight = panelPieces[kind][1].getHeight() >> 1 << 2;
                    }

                    if (dialog == null) {
                        int textId = stringIds[command[2]];
                        dialog = new TextLayout();
                        int style = 3;
                        if (kind == 3) {
                            style = 2;
                        }

                        dialog.setup(1, 20, style);
                        dialog.setFonts(lineFont, lineFont, lineFont);
                        boolean done = false;
                        String text = DeviceUtil.getText(textId);
                        int row = 0;

                        // Split the text at the marker strings and put the matching image in place of each marker.
                        while (!done) {
                            int nearest = Integer.MAX_VALUE;
                            int markerIndex = -1;
                            // Scans every marker and keeps the earliest position. The scan runs
                            // from the last index down, and only a strictly earlier position
                            // replaces the pick, so on a tie the higher index wins. For "A", a
                            // marker, then "B", this adds "A" as row 0 and the image as row 1, and
                            // after the loop "B" as row 2.
                            for (int m = markers.length; --m >= 0;) {
                                int found;
                                if ((found = text.indexOf(markers[m])) != -1 && found < nearest) {
                                    nearest = found;
                                    markerIndex = m;
                                }
                            }

                            if (nearest != Integer.MAX_VALUE) {
                                String before = text.substring(0, nearest);
                                text = text.substring(nearest + markers[markerIndex].length());
                                dialog.addItem(row++, 1, before, null, 0);
                                Image markerImage = markerImages[markerIndex];
                                int[] widths = new int[]{50, -1, 50};
                                int[] aligns = new int[]{0, 3, 0};
                                // The image sits in the middle of three cells, and the outer two
                                // cells are empty.
                                dialog.addMarker(row, widths, aligns, new Image[]{null, markerImage, null});
                                row++;
                            } else {
                                done = true;
                            }
                        }

                        // Skipped when the remaining text is empty, such as when the text ends
                        // with a marker, so no blank trailing row is added.
                        if (text.length() > 0) {
                            dialog.addItem(row, 1, text, null, 0);
                        }

                        dialog.setSize(boxWidth, boxHeight + extraHeight);
                    }

                    // Kind 3 has no animator, so nothing is played for it.
                    if (kind != 3) {
                        animators[kind].playAnim(frame, 0);
                    }

                    showPanel = true;
                    if (advanceNow) {
                        if (kind != 3) {
                            animators[kind].playAnim(0, 0);
                        }

                        advance = true;
                    }
                    break;

                case 8: 
                    for (int i = 0; i < drawOrder.length; i++) {
                        // {8, 3, 2, 0} gives [3, 2, 0, -1, -1]: slot 3, then 2, then 0, and slots
                        // 1 and 4 are not drawn.
                        if (i < command.length - 1) {
                            drawOrder[i] = command[i + 1];
                        } else {
                            drawOrder[i] = -1;
                        }
                    }
                    advance = true;
                    break;

                case 9:
                    advance = true;
                    break;

                // Does not advance, so stage stays on this command.
                case 10: 
                    return 0;

                case 11: 
                    mirrored = false;
                    leftBackground = DeviceUtil.loadImage(leftImageIds[command[1]]);
                    rightBackground = DeviceUtil.loadImage(rightImageIds[command[1]]);
                    advance = true;
                    break;

                case 12: 
                    particlesEnabled = true;
                    advance = true;
                    break;

                case 13: 
                    particlesEnabled = false;
                    advance = true;
                
            }
            // Key state is cleared along with the stage move, so a confirm that ended one command
            // doesn't also end the next.
            if (advance) {
                stage++;
                dialog = null;
                advanceNow = false;
                lastKey = -1;
                heldKeys = 0;
                pendingKeys = 0;
            }
            // frameTimer is reset to 100 rather than topped up, so one long call steps only once.
            // With 250 ms elapsed, a timer at 100 reaches -150 and still steps one frame.
            frameTimer -= elapsed;
            if (frameTimer <= 0) {
                frameTimer = 100;
                if (particlesEnabled) {
                    for (int k = 0; k < particles.length; k++) {
                        particles[k].nextFrame();
                    }

                    // Each particle uses three entries, so entry p belongs to particle p / 3.
                    for (int p = 0; p < particleData.length; p += 3) {
                        particleData[p + 1] += particleData[p + 2];
                        // Respawn above the screen once a particle has fallen past the bottom.
                        if (particleData[p + 1] > DeviceUtil.getHeight() + 50) {
                            particleData[p] = (short) GameState.randomInt(DeviceUtil.getWidth());
                            particleData[p + 1] = (short) (GameState.randomInt(40) - 100);
                            particleData[p + 2] = (short) GameState.randomInt(40);
                            // p at 9 or more means particles 3 to 5. They get 40 more speed than
                            // the first three and sit on layer 0, while the slower first three sit
                            // on layer 1.
                            if (p >= particleData.length / 2) {
                                particleData[p + 2] += 40;
                            }
                        }

                        particles[p / 3].setPosition(particleData[p], particleData[p + 1]);
                    }
                }

                int index = animators.length;

                // Steps only the slots that have an animator and are visible.
                while (--index >= 0) {
                    if (animators[index] != null && visible[index]) {
                        animators[index].nextFrame();
                    }
                }
            }

            if ((heldKeys & 4) != 0 || (pendingKeys & 4) != 0) {
                pendingKeys &= -5;
            }

            if ((heldKeys & 8) != 0 || (pendingKeys & 8) != 0) {
                pendingKeys &= -9;
            }

            if ((heldKeys & 1) != 0 || (pendingKeys & 1) != 0) {
                pendingKeys &= -2;
            }

            if ((heldKeys & 2) != 0 || (pendingKeys & 2) != 0) {
                pendingKeys &= -3;
            }

            // Confirm comes from bit 16 in either mask or from a last key of 12. advanceNow set
            // here is read by the command on the next call.
            if ((heldKeys & 0x10) != 0 || (pendingKeys & 0x10) != 0 || lastKey == 12) {
                advanceNow = true;
                pendingKeys &= -3;
            }

            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Case 0 sets the board size and loads the base images, case 1 loads the next scene, and case
     * 2 marks the view ready. getStatus reports 3 until case 2 runs.
     */
    public final void setScene(int scene) {
        switch (scene) {
            case 0: 
                mirrored = false;
                GameState.screenWidth = DeviceUtil.getWidth();
                GameState.screenHeight = DeviceUtil.getHeight();
                // A square screen counts as landscape, with 19 columns by 14 rows. Portrait swaps
                // the two counts.
                if (GameState.screenWidth >= GameState.screenHeight) {
                    GameState.boardCols = 19;
                    GameState.boardRows = 14;
                    GameState.landscape = true;
                } else {
                    GameState.boardCols = 14;
                    GameState.boardRows = 19;
                    GameState.landscape = false;
                }

                particlesEnabled = false;
                dialog = null;
                leftBackground = DeviceUtil.loadImage(leftImageIds[0]);
                rightBackground = DeviceUtil.loadImage(rightImageIds[0]);
                if (leftImageIds[0] == -1) {
                    mirrored = true;
                }

                floorTile = DeviceUtil.loadImage(0xD002E);
                altFloorTile = DeviceUtil.loadImage(0xD0008);
                Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

                try {
                    new BitmapFont(DeviceUtil.loadImage(0x180001), DeviceUtil.loadImageData(0x190000), font, 0x69340D, -1);
                } catch (IOException e) {
                }
                break;

            case 1: 
                // The scene starts at the first command-0 entry from the current stage on, so a
                // scene that ended (on its command 10) or was skipped is followed by the next one;
                // after the last scene it wraps to the first. Its arguments list the slots to
                // load, and the stage then moves past it. A skip's key is cleared here.
                while (script[stage][0] != 0) {
                    stage = (stage + 1) % script.length;
                }
                lastKey = -1;
                advanceNow = false;
                pendingKeys = 0;

                byte[] command = script[stage];
                showMessage = false;
                showPanel = false;
                // A value of -1 lets the first command 3 arm the timer.
                timer = -1;

                int index;
                for (index = 0; index < visible.length; index++) {
                    visible[index] = false;
                    // The draw order goes back to 0 to 4 until a command 8 changes it.
                    drawOrder[index] = (byte) index;
                }

                try {
                    // If loading throws, spriteSheet keeps whatever it held before.
                    spriteSheet = ResourceLoader.load(2293764, false, resourceCache);
                } catch (Exception e) {
                }

                // Each particle starts past the bottom, so the first tick spawns it above the screen.
                for (index = 0; index < particles.length; index++) {
                    particles[index] = new Sprite(spriteSheet);
                    particleData[index * 3 + 1] = (short) (DeviceUtil.getHeight() + 51);
                    // The first half of the particles go on layer 1 and the second half on layer
                    // 0.
                    if (index < particles.length / 2) {
                        particles[index].setLayer(1);
                    } else {
                        particles[index].setLayer(0);
                    }
                }
                // Each argument of the command 0 is a slot, so {0, 0, 1, 2} loads slots 0, 1 and
                // 2.
                for (index = 1; index < command.length; index++) {
                    SpriteSheet sheet = null;
                    byte slot = command[index];
                    // A sheet id of -1 means the slot has no animator. Its frame pieces are still
                    // loaded, because panels of that kind need them.
                    if (sheetIds[slot] > -1) {
                        try {
                            sheet = ResourceLoader.load(sheetIds[slot], false, resourceCache);
                        } catch (Exception e) {
                        }

                        animators[slot] = new Sprite(sheet);
                        animators[slot].setLayer(0);
                    }

                    for (int piece = 0; piece < panelPieces[slot].length; piece++) {
                        if (panelPieceIds[slot][piece] > 0) {
                            panelPieces[slot][piece] = DeviceUtil.loadImage(panelPieceIds[slot][piece]);
                        }
                    }
                }

                // Moves past the command 0, so the next update starts on the scene's first real
                // command.
                stage++;
                dialog = null;
                break;

            case 2: 
                ready = true;
        }
    }

    public final int getStatus() {
        return ready ? 0 : 3;
    }

    /**
     * Every call drops the dialog and the shared sheet. Animators, frame pieces, the left
     * background, the floor tile and particles are dropped only when ready is set, and ready is
     * then cleared, so getStatus reports 3 again.
     */
    public final void release() {
        showPanel = false;
        dialog = null;
        if (ready) {
            ready = false;

            for (int i = 0; i < animators.length; i++) {
                animators[i] = null;

                for (int j = 0; j < panelPieces[i].length; j++) {
                    panelPieces[i][j] = null;
                }
            }

            leftBackground = null;
            floorTile = null;

            for (int i = 0; i < particles.length; i++) {
                particles[i] = null;
            }
        }

        spriteSheet = null;
    }

    /**
     * Paints in layers: the fill, the backgrounds, the message, the particles, the slot animators
     * in drawOrder, and then the panel with its dialog on top.
     */
    public final void render(Graphics g) {
        int screenWidth = DeviceUtil.getWidth();
        int screenHeight = DeviceUtil.getHeight();
        g.setColor(0x202020);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int panelW = viewWidth;
        int panelH = viewHeight;
        if (mirrored) {
            // Anchor 24 is TOP|RIGHT. The left image's right edge meets the screen's right edge,
            // and the right image sits just to its left, offset by the left image's width.
            g.drawImage(rightBackground, screenWidth - leftBackground.getWidth(), 0, 24);
            g.drawImage(leftBackground, screenWidth, 0, 24);
        } else {
            // Anchor 20 is TOP|LEFT. The left image goes at x 0 and the right image follows it.
            g.drawImage(leftBackground, 0, 0, 20);
            g.drawImage(rightBackground, 0 + leftBackground.getWidth(), 0, 20);
        }

        String[] lines;
        int index;
        if (showMessage) {
            lines = TextLayout.wrap(message, textRenderer, screenWidth);

            for (index = 0; index < lines.length; index++) {
                // Lines are centred as a block. With 3 lines, a lineFont height of 12 and a
                // 320-pixel-high screen, they start at 142, 154 and 166. Anchor 17 is TOP|HCENTER
                // at mid-width.
                textRenderer.drawString(g, lines[index], screenWidth >> 1, screenHeight / 2 - lines.length * lineFont.getHeight() / 2 + index * lineFont.getHeight(), 17);
            }
        }

        if (particlesEnabled) {
            for (index = 0; index < particles.length; index++) {
                particles[index].paint(g);
            }
        }

        // Stops at the first -1 or after five entries.
        for (int i = 0; i < drawOrder.length && (index = drawOrder[i]) >= 0; i++) {
            if (animators[index] != null && visible[index]) {
                switch (index) {
                    case 0:
                        // Slot 0 is placed at x 0 and the other slots at viewWidth, all at
                        // viewHeight.
                        animators[index].setPosition(0, panelH);
                        break;
                    default:
                        animators[index].setPosition(panelW, panelH);
                }

                animators[index].paint(g);
            }
        }
        if (showPanel) {
            int dialogOffset = 0;
            if (kind == 3) {
                dialogOffset = panelPieces[kind][1].getHeight();
            }

            // The inner area starts after the left edge's width, 10% of viewHeight down, and spans
            // viewWidth minus both side edges. With 8-pixel-wide side edges on 240 by 320, that
            // gives left 8, top 32, an inner width of 224 and a height of 160, or 224 for kind 3.
            int left = 0 + panelPieces[kind][7].getWidth();
            int top = viewHeight * 10 / 100;
            int innerWidth = viewWidth - panelPieces[kind][3].getWidth() - panelPieces[kind][7].getWidth();
            int innerHeight = viewHeight * (kind == 3 ? 70 : 50) / 100;
            int topWidth = panelPieces[kind][1].getWidth();
            int topHeight = panelPieces[kind][1].getHeight();
            // The top edge is drawn with anchor 36, BOTTOM|LEFT, at y top, so it lies above the
            // inner area. The loop runs one tile past the width so the clipped strip has no gap.
            g.setClip(left, top - topHeight, innerWidth, topHeight);

            // Tile the top, right, bottom and left edges, each clipped to its strip.
            int offset;
            for (offset = 0; offset < innerWidth + topWidth; offset += topWidth) {
                g.drawImage(panelPieces[kind][1], left + offset, top, 36);
            }

            int rightWidth = panelPieces[kind][3].getWidth();
            int rightHeight = panelPieces[kind][3].getHeight();
            g.setClip(left + innerWidth, top, rightWidth, innerHeight);

            for (offset = 0; offset < top + innerHeight; offset += rightHeight) {
                g.drawImage(panelPieces[kind][3], left + innerWidth, top + offset, 20);
            }

            int bottomWidth = panelPieces[kind][5].getWidth();
            g.setClip(left, top + innerHeight, innerWidth, panelPieces[kind][5].getHeight());

            for (offset = 0; offset < innerWidth + bottomWidth; offset += bottomWidth) {
                g.drawImage(panelPieces[kind][5], left + offset, top + innerHeight, 20);
            }

            int leftWidth = panelPieces[kind][7].getWidth();
            int leftHeight = panelPieces[kind][7].getHeight();
            // Anchor 24, TOP|RIGHT, at x left puts the left edge just outside the inner area.
            g.setClip(left - leftWidth, top, leftWidth, innerHeight);

            for (offset = 0; offset < top + innerHeight; offset += leftHeight) {
                g.drawImage(panelPieces[kind][7], left, top + offset, 24);
            }

            int tileWidth = kind == 3 ? altFloorTile.getWidth() : floorTile.getWidth();
            int tileHeight = kind == 3 ? altFloorTile.getHeight() : floorTile.getHeight();
            // Floor tiles cover the inner area with one spare tile in each direction, and this
            // clip trims them.
            g.setClip(left, top, innerWidth, innerHeight);

            for (int x = 0; x < innerWidth + tileWidth; x += tileWidth) {
                for (int y = 0; y < innerHeight + tileHeight; y += tileHeight) {
                    g.drawImage(kind == 3 ? altFloorTile : floorTile, left + x, top + y, 20);
                }
            }

            // The corners lie outside the inner area, so the clip goes back to the full screen
            // first. Anchors 40, 36, 20 and 24 place each corner diagonally outside its inner
            // corner.
            g.setClip(0, 0, DeviceUtil.getWidth(), DeviceUtil.getHeight());
            g.drawImage(panelPieces[kind][0], left, top, 40);
            g.drawImage(panelPieces[kind][2], left + innerWidth, top, 36);
            g.drawImage(panelPieces[kind][4], left + innerWidth, top + innerHeight, 20);
            g.drawImage(panelPieces[kind][6], left, top + innerHeight, 24);
            // For kind 3 the pointer sits inside the inner area's bottom-right corner. For other
            // kinds it hangs below the bottom edge at mid-screen.
            if (kind == 3) {
                g.drawImage(panelPieces[kind][8], left + innerWidth, top + innerHeight, 40);
            } else {
                g.drawImage(panelPieces[kind][8], DeviceUtil.getWidth() >> 1, top + innerHeight, 17);
            }

            if (dialog != null) {
                // Subtraction binds before the shift, so this centres the dialog: (240 - 216) >> 1
                // is 12. For kind 3 it starts higher by the top edge's height, over the frame.
                dialog.draw(g, DeviceUtil.getWidth() - dialog.getWidth() >> 1, top - dialogOffset);
            }
        }
    }

    /**
     * Type 0 sets a direction or confirm bit in both masks, type 1 clears it from heldKeys only,
     * and type 3 stores the key code in lastKey. Keys 2, 4, 5, 6 and 8 map to bits 4, 1, 16, 2 and
     * 8, and other keys give mask 0 and change nothing. The dialog sees every event first.
     */
    public final void handleKey(int keyCode, int type) {
        if (dialog != null) {
            dialog.handleKey(keyCode, type);
        }

        int action = DeviceUtil.mapKey(keyCode);
        // A key 5 press, or a type-3 event from key group 0, also sets confirm.
        if (type == 0 && action == Canvas.KEY_NUM5 || type == 3 && DeviceUtil.getKeyGroup(keyCode) == 0) {
            heldKeys |= 16;
            pendingKeys |= 16;
        }

        if (type == 0 || type == 1) {
            int mask = 0;
            switch (action) {
                case Canvas.KEY_NUM2:
                    mask = 4;
                    break;

                case Canvas.KEY_NUM4:
                    mask = 1;
                    break;

                case Canvas.KEY_NUM5:
                    mask = 16;
                    break;

                case Canvas.KEY_NUM6:
                    mask = 2;
                    break;

                case Canvas.KEY_NUM8:
                    mask = 8;
            }

            if (type == 0) {
                heldKeys |= mask;
                pendingKeys |= mask;
            } else {
                // Only heldKeys is cleared, so a short press stays in pendingKeys until update
                // reads it.
                heldKeys &= ~mask;
            }
        } else if (type == 3) {
            lastKey = keyCode;
        }
    }

    /**
     * Pointer events go only to the current dialog, if there is one.
     */
    public final void handlePointer(int x, int y, int type) {
        if (dialog != null) {
            dialog.handlePointer(x, y, type);
        }
    }
}
