import java.util.Random;
import java.util.Vector;

/**
 * Holds the play field and runs one frame of the game: input, food, snakes, bosses and the screens
 * between levels. grid, cellTypes and the level counters are static, so every instance shares
 * them.
 */
public final class GameState {
    private int scrollX;
    private int scrollY;
    private int keysHeld;
    private int keysPressed;
    /**
     * -1 means no key this frame.
     */
    private int lastKey = -1;
    private int screen;
    private int nextScreen;
    private int elapsedTime;
    private TextLayout form;
    private static boolean cheatMode;
    private boolean needsRedraw;
    private static Random random = new Random();
    private BitmapFont font;
    private BitmapFont smallFont;
    private boolean dirty;
    private static int sharedCounter;
    private String[] labels;
    private String titleText;
    private String footerText;
    private String caption;
    private String hintText;
    private String footerText2;
    private String nameText;
    private String label;
    public static boolean autoPlay;
    /**
     * Only keyCodes[4] is read here, as the cellTypes bound 4 for powered brick breaking.
     */
    private static final int[] keyCodes = { 44, 45, 47, 46, 4 };
    private int frameTimer;
    private SpriteSheet playerSheet;
    private Sprite playerSprite;
    private SpriteSheet burstSheet;
    private Sprite burstSprite;
    private Sprite effectSprite;
    private boolean bursting;
    private SpriteSheet markerSheet;
    private Sprite backgroundSprite;
    private int bonusCooldown;
    private int powerTime;
    private int extraCounter;
    private int goalX;
    private int goalY;
    /**
     * Two points, each compared by its first two entries against the tail cell. -1 matches no
     * cell.
     */
    private byte[][] gatePoints = { { -1, -1, -1 }, { -1, -1, -1 } };
    private int extraValue;
    private int pendingFood;
    private Vector objects = new Vector<>();
    private Vector effects = new Vector<>();
    private int foodSpawned;
    private int growth;
    private boolean gameOver;
    private static byte[][] cellTypes;
    /**
     * 1 lies under snake segments and the object type plus 3 under items; boss parts write values
     * from 83 up. 0 and negative values are free to enter.
     */
    private static byte[][] grid;
    /**
     * Per-cell distance to the newest food, read by computer snakes.
     */
    private byte[][] distanceMap;
    private Vector snakes = new Vector<>();
    public static int world;
    public static int levelIndex;
    private static int stageIndex;
    /**
     * Starts at 1; screen 9 caps it at levelCount() + 1.
     */
    public static int unlockedLevels = 1;
    private static int playTime;
    private static int bonusScore;
    private int targetLength;
    /**
     * levelSteps[3] picks the level whose bonus is type 12/9 instead of 11/8.
     */
    private static byte[] levelSteps = { 5, 11, 17, 23, -1 };
    private static int[] levelCodes = { 1966082, -1, -1, -1, -1 };
    private boolean bossLevel;
    private SpriteSheet bossSheet;
    private Sprite bossSprite;
    /**
     * Only its length is read here: the number of leading bossParts entries that belong to the
     * world 3 boss.
     */
    private static final byte[][] pairTable = { { 5, 18 }, { 9, 18 }, { 12, 3 }, { 2, 3 } };
    private int bossHealth;
    private boolean bossHit;
    private int bossWave;
    private int bossRow;
    private int bossPhase;
    private Vector bossParts = new Vector<>();
    private int bossTimer;
    private boolean frozen;
    private int bricksCleared;
    private int levelTime;
    /**
     * Body length a snake needs before the goal opens, indexed by world.
     */
    private static final byte[] targetLengths;
    private boolean goalOpen;
    private int spawnTimer;
    public static int boardCols;
    public static int boardRows;
    public static boolean finished;
    private byte[][] doorPoints;
    private int enteredCode;
    private boolean hitLeft;
    private boolean hitRight;
    private boolean hitTop;
    private boolean hitBottom;
    private boolean blocked;
    private int shakeTime;
    private int shakeX;
    private int shakeY;
    private int shakeStrength;
    /**
     * One entry per burst particle, refreshed every frame while bursting.
     */
    private byte[] particleSpeed = new byte[4];
    private short[] particleRadius = new short[4];
    private short[] particleAngle = new short[4];
    private boolean bossSpawning;
    private int turnMode;
    private boolean turnBack;
    private boolean preferBack;
    private boolean firstFrame = true;
    private static final int[][] shapeTable;
    private int shapeIndex;
    private boolean clearingBricks;
    private int shapeTimer;

    /**
     * Advances one frame by delta and returns a code to the caller. It returns 0 normally, 1 after
     * key 9 on the play screen, 5 from screen 3 with key 13, 4 from screen 8, and 3 from screen 5.
     * screen selects the handler, and 0 is play.
     */
    public final int update(int delta) {
        try {
            // Set on every frame spent outside the play screen.
            if (screen != 0) {
                Game.quitRequested = true;
            }
            if (form != null) {
                form.tick(delta);
            }
            // While a screen change is pending, the frame does only refreshScreen. elapsedTime,
            // timers and input handling wait.
            if (nextScreen != -1) {
                refreshScreen();
                return 0;
            }
            // updateSound runs every frame once firstFrame is false. While firstFrame is true, it
            // runs only when needsRedraw is set.
            if (needsRedraw || !firstFrame) {
                updateSound();
                needsRedraw = false;
            }
            elapsedTime += delta;
            switch (screen) {
                case 0: {
                    // Key 9 holds the board: spawnTimer is set to 1000 and the frame returns 1
                    // before any cheat or steering input is read.
                    if (lastKey != -1) {
                        if (lastKey == 9) {
                            spawnTimer = 1000;
                            clearInput();
                            return 1;
                        }
                    }
                    // debug shortcuts
                    if (cheatMode) {
                        // Each shortcut fires while its key is held and once per press. Only the
                        // pressed bit is cleared, so holding a key repeats the shortcut every
                        // frame. Bits 0x10 and 0x40 to 0x200 are also the fire and steering keys
                        // below. Clearing their pressed bits here leaves steering with only the
                        // held state in cheat mode.
                        if ((keysHeld & 0x10) != 0 || (keysPressed & 0x10) != 0 || lastKey == 1) {
                            bonusScore += 100000;
                            keysPressed &= ~0x10;
                        }
                        if ((keysHeld & 0x800) != 0 || (keysPressed & 0x800) != 0) {
                            if (!autoPlay) {
                                // Adds 3600000 to playTime, which otherwise grows by delta each
                                // frame.
                                playTime += 3600000;
                            }
                            keysPressed &= ~0x800;
                            clearInput();
                        }
                        if ((keysHeld & 0x20) != 0 || (keysPressed & 0x20) != 0) {
                            if (!autoPlay) {
                                // The four length shortcuts set targetLength to
                                // targetLengths[world] plus 0, 1, 6 and 11. With a target of 20
                                // that gives 20, 21, 26 and 31.
                                targetLength = targetLengths[world];
                                updateProgress();
                            }
                            keysPressed &= ~0x20;
                        }
                        if ((keysHeld & 0x40) != 0 || (keysPressed & 0x40) != 0) {
                            if (!autoPlay) {
                                targetLength = targetLengths[world] + 1;
                                updateProgress();
                            }
                            keysPressed &= ~0x40;
                        }
                        if ((keysHeld & 0x80) != 0 || (keysPressed & 0x80) != 0) {
                            if (!autoPlay) {
                                targetLength = targetLengths[world] + 5 + 1;
                                updateProgress();
                            }
                            keysPressed &= ~0x80;
                        }
                        if ((keysHeld & 0x100) != 0 || (keysPressed & 0x100) != 0) {
                            if (!autoPlay) {
                                targetLength = targetLengths[world] + 10 + 1;
                                updateProgress();
                            }
                            keysPressed &= ~0x100;
                        }
                        if ((keysHeld & 0x200) != 0 || (keysPressed & 0x200) != 0) {
                            if (!autoPlay) {
                                // Unlocks every level at once.
                                unlockedLevels = levelCount();
                            }
                            keysPressed &= ~0x200;
                        }
                        if ((keysHeld & 0x400) != 0 || (keysPressed & 0x400) != 0) {
                            keysPressed &= ~0x400;
                        }
                    }
                    // steering of the player's snake
                    Marker player = (Marker) snakes.elementAt(0);
                    // Turns are taken only while the snake is in the first 6000 of its 14000 step,
                    // or at 14000 and above, and never while it is detached. A press made between
                    // 6000 and 13999 is not cleared from keysPressed, so it is kept and applied
                    // once the window opens again.
                    if ((player.moveProgress < 6000 || player.moveProgress >= 14000) && !player.detached) {
                        if ((keysHeld & 0x200) != 0 || (keysPressed & 0x200) != 0) {
                            // canTurn allows one turn per cell step. It is set again when the
                            // snake advances a cell and is not detached. Every steering key below
                            // tests it, so only the first key that gets through this frame turns
                            // the snake. The others still have their pressed bits cleared.
                            if (player.canTurn) {
                                // Directions as used by the move step: 0 adds one to the row, 1
                                // subtracts one from the row, 2 subtracts one from the column, 3
                                // adds one to the column. This key turns to 3 from a vertical
                                // heading (0 or 1) and to 0 from a horizontal one (2 or 3), so it
                                // never reverses the snake.
                                switch (player.direction) {
                                    case 0:
                                        player.direction = 3;
                                        break;
                                    case 1:
                                        player.direction = 3;
                                        break;
                                    case 2:
                                        player.direction = 0;
                                        break;
                                    case 3:
                                        player.direction = 0;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x200;
                        }
                        if ((keysHeld & 0x100) != 0 || (keysPressed & 0x100) != 0) {
                            if (player.canTurn) {
                                // This key turns to 2 from a vertical heading and to 0 from a
                                // horizontal one.
                                switch (player.direction) {
                                    case 0:
                                        player.direction = 2;
                                        break;
                                    case 1:
                                        player.direction = 2;
                                        break;
                                    case 2:
                                        player.direction = 0;
                                        break;
                                    case 3:
                                        player.direction = 0;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x100;
                        }
                        if ((keysHeld & 0x80) != 0 || (keysPressed & 0x80) != 0) {
                            if (player.canTurn) {
                                // This key turns to 3 from a vertical heading and to 1 from a
                                // horizontal one.
                                switch (player.direction) {
                                    case 0:
                                        player.direction = 3;
                                        break;
                                    case 1:
                                        player.direction = 3;
                                        break;
                                    case 2:
                                        player.direction = 1;
                                        break;
                                    case 3:
                                        player.direction = 1;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x80;
                        }
                        if ((keysHeld & 0x40) != 0 || (keysPressed & 0x40) != 0) {
                            if (player.canTurn) {
                                // This key turns to 2 from a vertical heading and to 1 from a
                                // horizontal one.
                                switch (player.direction) {
                                    case 0:
                                        player.direction = 2;
                                        break;
                                    case 1:
                                        player.direction = 2;
                                        break;
                                    case 2:
                                        player.direction = 1;
                                        break;
                                    case 3:
                                        player.direction = 1;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x40;
                        }
                        // Bit 4, or a pending hitTop, turns to 1 unless the heading is 0, its
                        // opposite. hitTop is used up even when the turn is refused.
                        if ((keysHeld & 4) != 0 || hitTop || (keysPressed & 4) != 0) {
                            if (player.direction != 0 && player.canTurn) {
                                player.direction = 1;
                                player.canTurn = false;
                            }
                            hitTop = false;
                            keysPressed &= ~4;
                        }
                        // Bit 8, or hitBottom, turns to 0, and is refused while heading 1.
                        if ((keysHeld & 8) != 0 || hitBottom || (keysPressed & 8) != 0) {
                            if (player.direction != 1 && player.canTurn) {
                                player.direction = 0;
                                player.canTurn = false;
                            }
                            hitBottom = false;
                            keysPressed &= ~8;
                        }
                        // Bit 1, or hitLeft, turns to 2, and is refused while heading 3.
                        if ((keysHeld & 1) != 0 || hitLeft || (keysPressed & 1) != 0) {
                            if (player.direction != 3 && player.canTurn) {
                                player.direction = 2;
                                player.canTurn = false;
                            }
                            hitLeft = false;
                            keysPressed &= ~1;
                        }
                        // Bit 2, or hitRight, turns to 3, and is refused while heading 2.
                        if ((keysHeld & 2) != 0 || hitRight || (keysPressed & 2) != 0) {
                            if (player.direction != 2 && player.canTurn) {
                                player.direction = 3;
                                player.canTurn = false;
                            }
                            hitRight = false;
                            keysPressed &= ~2;
                        }
                        if ((keysHeld & 0x10) != 0 || (keysPressed & 0x10) != 0 || lastKey == 1) {
                            keysPressed &= ~0x10;
                            blocked = false;
                        }
                    }
                    // While the brick-clearing animation runs, the rest of play is on hold: no
                    // play time, movement, food or sprite animation. shapeIndex advances every 80,
                    // and the clear happens when it reaches shapeTable.length - 1.
                    if (clearingBricks) {
                        shapeTimer -= delta;
                        if (shapeTimer < 0) {
                            shapeIndex++;
                            shapeTimer = 80;
                            if (shapeIndex >= shapeTable.length - 1) {
                                shapeIndex = 0;
                                clearingBricks = false;
                                setOffset(400, 4);
                                // Finishing a clear marks the boss as hit on boss levels. The boss
                                // phases of worlds 0 and 3 act on bossHit.
                                if (bossLevel) {
                                    bossHit = true;
                                }
                                // Objects are walked from the end so that removeElementAt never
                                // shifts an element not yet visited. Type 14 also clears its
                                // cellTypes entry; type 33 clears only its grid cell. Both are
                                // replaced by a type 15 object on the same cell, and every other
                                // type is left alone.
                                int objectIndex = objects.size();
                                while (--objectIndex >= 0) {
                                    Actor obj = (Actor) objects.elementAt(objectIndex);
                                    int type = obj.type;
                                    int col = obj.col;
                                    int row = obj.row;
                                    switch (type) {
                                        case 14:
                                            cellTypes[col][row] = 0;
                                            break;
                                        case 33:
                                            break;
                                        default:
                                            continue;
                                    }
                                    grid[col][row] = 0;
                                    objects.removeElementAt(objectIndex);
                                    addObject(15, col, row, (byte[]) null);
                                }
                                // Next, every cell whose cellTypes is 4 is emptied in both arrays.
                                // cleared counts them for a single score entry at the player's
                                // head.
                                int cleared = 0;
                                int cx = boardCols;
                                while (--cx >= 0) {
                                    int cy = boardRows;
                                    while (--cy >= 0) {
                                        if (4 == cellTypes[cx][cy]) {
                                            cellTypes[cx][cy] = 0;
                                            grid[cx][cy] = 0;
                                            cleared++;
                                            bricksCleared++;
                                        }
                                    }
                                }
                                Marker first = (Marker) snakes.elementAt(0);
                                addScoreEntry(250, first.headX, first.headY, cleared);
                                return 0;
                            }
                        }
                        return 0;
                    }
                    if (!autoPlay) {
                        playTime += delta;
                    }
                    levelTime += delta;
                    // stays set once any snake has hit the border during this update
                    int hitWall = 0;
                    refreshScreenOrDraw();
                    // Effects fade at the same 67 per unit of delta as a normal snake moves; delta
                    // 50 takes 3350 off each timer. The cap keeps one long frame from removing
                    // more than 14000.
                    int fade = Math.min(14000, delta * 67);
                    int fx = effects.size();
                    while (--fx >= 0) {
                        Actor effect = (Actor) effects.elementAt(fx);
                        effect.timer = effect.timer - fade;
                        if (effect.timer < 0) {
                            effects.removeElementAt(fx);
                        }
                    }
                    // Each frame while the burst plays, the four particles get a new speed and
                    // radius. The radius grows with the burst frame, and the angle grows by 10 +
                    // particle * speed; particle 2 with speed 7 turns by 24. The burst ends on its
                    // last frame, and that check runs only while goalX is not negative.
                    if (bursting) {
                        if (goalX >= 0) {
                            int particle = 4;
                            while (--particle >= 0) {
                                int particleSize = randomInt(30);
                                particleSpeed[particle] = (byte) particleSize;
                                int radius = randomInt(10);
                                particleRadius[particle] = (short) (burstSprite.frame * radius);
                                particleAngle[particle] += 10 + particle * particleSpeed[particle];
                            }
                            if (burstSprite.frame >= burstSprite.frameCount - 1) {
                                bursting = false;
                            }
                        }
                    }
                    // Sprites and updateObjects step on a fixed 80 period, not every frame. The
                    // timer is reset to 80 rather than topped up, so leftover time is dropped.
                    frameTimer -= delta;
                    if (frameTimer <= 0) {
                        backgroundSprite.nextFrame();
                        playerSprite.nextFrame();
                        if (bursting) {
                            burstSprite.nextFrame();
                        }
                        int sn = snakes.size();
                        while (--sn >= 0) {
                            Marker animated = (Marker) snakes.elementAt(sn);
                            animated.headSprite.nextFrame();
                            animated.bodySprite.nextFrame();
                        }
                        frameTimer = 80;
                        updateObjects(delta, false);
                    }
                    // Food spawning and all snake movement happen only after spawnTimer has run
                    // out. In this method only the key 9 branch refills it, which holds everything
                    // below for 1000.
                    spawnTimer -= delta;
                    if (spawnTimer <= 0) {
                        // At most one spawn attempt is made per frame. Any failed test drops it
                        // until the next frame.
                        spawnFood: {
                            if (pendingFood > 0) {
                                int col = randomInt(boardCols);
                                int row = randomInt(boardRows);
                                // The pick must not be the goal cell. Once the goal is open, it
                                // must also not be either of the two cells two and three rows
                                // above the goal. It must be empty in grid.
                                if ((col != goalX || row != goalY) && (!goalOpen || col != goalX || row != goalY - 2)
                                        && (!goalOpen || col != goalX || row != goalY - 3) && grid[col][row] == 0) {
                                    // The spot is moved one cell in from every edge so the 3x3
                                    // test stays on the board. With 20 columns, column 0 becomes 1
                                    // and column 19 becomes 18.
                                    int spawnCol = Math.min(Math.max(col, 1), boardCols - 2);
                                    int spawnRow = Math.min(Math.max(row, 1), boardRows - 2);
                                    // the 3x3 area around the spot must be empty
                                    for (int dx = -1; dx < 2; dx++) {
                                        byte[] cells = grid[spawnCol + dx];
                                        for (int dy = -1; dy < 2; dy++) {
                                            if (cells[spawnRow + dy] != 0) {
                                                break spawnFood;
                                            }
                                        }
                                    }
                                    int noBonus = 0;
                                    if (bossLevel && world == 2) {
                                        noBonus = 1;
                                    }
                                    // A bonus replaces food when bonusCooldown is below zero,
                                    // except on world 2 boss levels and in autoPlay. It sets the
                                    // cooldown to 5 and does not use up pendingFood. On the level
                                    // at levelSteps[3] the bonus is type 12/9 instead of 11/8.
                                    if (bonusCooldown < 0 && noBonus == 0 && !autoPlay) {
                                        bonusCooldown = 5;
                                        if (levelIndex == levelSteps[3]) {
                                            grid[spawnCol][spawnRow] = 12;
                                            addObject(9, spawnCol, spawnRow, (byte[]) null);
                                        } else {
                                            grid[spawnCol][spawnRow] = 11;
                                            addObject(8, spawnCol, spawnRow, (byte[]) null);
                                        }
                                    } else {
                                        // Grid value 16 goes with object type 13. Throughout this
                                        // method a grid value is the object type plus 3: 11/8,
                                        // 12/9, 16/13, 17/14.
                                        grid[spawnCol][spawnRow] = 16;
                                        foodSpawned++;
                                        addObject(13, spawnCol, spawnRow, (byte[]) null);
                                        // distance of every cell to the new food
                                        int cx = boardCols;
                                        while (--cx >= 0) {
                                            byte[] distRow = distanceMap[cx];
                                            int dist = Math.abs(spawnCol - cx);
                                            int cy = boardRows;
                                            while (--cy >= 0) {
                                                // The distance is the larger of the column and row
                                                // gaps, so food at (5,5) puts 3 at (8,6). The map is
                                                // rebuilt only here, so it keeps pointing at the
                                                // newest food. Computer snakes steer by this map.
                                                distRow[cy] = (byte) Math.max(dist, Math.abs(spawnRow - cy));
                                            }
                                        }
                                        pendingFood--;
                                    }
                                }
                            }
                        }
                        // The boss phase moves on each time bossTimer runs out, every 3000. Phase
                        // handlers that set bossTimer back to 3000 hold their phase and advance it
                        // themselves.
                        if (bossLevel) {
                            bossTimer -= delta;
                            if (bossTimer < 0) {
                                bossPhase++;
                                bossTimer = 3000;
                            }
                        }
                        int s = snakes.size();
                        Marker snake;
                        int effectTime;
                        // This loop walks the snakes from last to first only to run their effect
                        // timers and mode changes. It ends in three ways. When the index drops
                        // below zero it runs the movement pass and returns. A snake in mode 1 or 3
                        // returns at once, so nothing moves that frame. A snake in mode 2 whose
                        // effect time has run out ends the loop, is put in mode 3 below, and the
                        // frame returns, again with no movement.
                        do {
                            if (--s < 0) {
                                int index2 = snakes.size();
                                while (--index2 >= 0) {
                                    Marker current = (Marker) snakes.elementAt(index2);
                                    int blink;
                                    // blinkTimer counts down and refills to 250, or while slowed
                                    // to 500 or four times delta, whichever is larger.
                                    if ((blink = current.blinkTimer - delta) < 0) {
                                        blink = current.slowed ? Math.max(delta << 2, 500) : 250;
                                    }
                                    current.blinkTimer = blink;
                                    int speed = 30;
                                    if (current.slowed) {
                                        speed = 15;
                                    }
                                    // Progress per frame is speed * 225 / 100 * delta in integer
                                    // math. Normal speed gives 30 * 225 / 100 = 67 per unit of
                                    // delta; slowed gives 15 * 225 / 100 = 33. With delta 50 that
                                    // is 3350 per frame, so a 14000 cell takes five frames. The
                                    // cap of 14000 means one long frame moves a snake at most one
                                    // cell.
                                    int step = Math.min(14000, speed * 225 / 100 * delta);
                                    // Only the first snake drives the camera.
                                    if (index2 == 0) {
                                        int headCol = ((Actor) current.body.elementAt(0)).col;
                                        int headRow = ((Actor) current.body.elementAt(0)).row;
                                        // scrollX and scrollY move by delta toward 500 while the
                                        // head is in the right or lower half, and toward 0
                                        // otherwise. Both stay within 0..500.
                                        if (headCol >= boardCols / 2) {
                                            scrollX += delta;
                                            if (scrollX > 500) {
                                                scrollX = 500;
                                            }
                                        } else {
                                            scrollX -= delta;
                                            if (scrollX < 0) {
                                                scrollX = 0;
                                            }
                                        }
                                        if (headRow >= boardRows / 2) {
                                            scrollY += delta;
                                            if (scrollY > 500) {
                                                scrollY = 500;
                                            }
                                        } else {
                                            scrollY -= delta;
                                            if (scrollY < 0) {
                                                scrollY = 0;
                                            }
                                        }
                                        // Cells are 14 apart on screen. The view moves toward the
                                        // head by step and is clamped so it never passes it.
                                        int targetX = headCol * 14;
                                        int targetY = headRow * 14;
                                        int viewX = current.viewX;
                                        int viewY = current.viewY;
                                        if (targetX > viewX) {
                                            viewX += step;
                                            if (targetX < viewX) {
                                                viewX = targetX;
                                            }
                                        }
                                        if (targetX < viewX) {
                                            viewX -= step;
                                            if (targetX > viewX) {
                                                viewX = targetX;
                                            }
                                        }
                                        if (targetY > viewY) {
                                            viewY += step;
                                            if (targetY < viewY) {
                                                viewY = targetY;
                                            }
                                        }
                                        if (targetY < viewY) {
                                            viewY -= step;
                                            if (targetY > viewY) {
                                                viewY = targetY;
                                            }
                                        }
                                        current.scrollTo(viewX, viewY);
                                    }
                                    current.moveProgress = current.moveProgress + step;
                                    Vector body = current.body;
                                    // A snake moves one whole cell when its progress reaches
                                    // 14000. Everything from here to the goal check, including the
                                    // boss logic, runs once per snake per cell step, not once per
                                    // frame.
                                    if (current.moveProgress >= 14000) {
                                        updateObjects(0, true);
                                        Vector trail = current.trail;
                                        int nx = current.headX;
                                        int ny = current.headY;
                                        int tail = body.size() - 1;
                                        int beforeTail = tail - 1;
                                        int oldX = current.headX;
                                        int oldY = current.headY;
                                        // The surplus carries over to the next cell: 13400 + 3350
                                        // = 16750 leaves 2750.
                                        current.moveProgress = Math.max(0, current.moveProgress - 14000);
                                        // In mode 1, or while frozen, the new cell is the head
                                        // cell itself. A pending warp overrides the heading for
                                        // exactly one step and is then cleared.
                                        if (current.mode != 1 && !frozen) {
                                            if (current.warpX > -1) {
                                                nx = current.warpX;
                                                ny = current.warpY;
                                                current.warpX = -1;
                                                current.warpY = -1;
                                            } else {
                                                int dir = current.direction;
                                                // A detached snake keeps moving in savedDirection,
                                                // whatever direction now holds.
                                                if (current.detached) {
                                                    dir = current.savedDirection;
                                                }
                                                switch (dir) {
                                                    case 0:
                                                        ny++;
                                                        break;
                                                    case 1:
                                                        ny--;
                                                        break;
                                                    case 2:
                                                        nx--;
                                                        break;
                                                    case 3:
                                                        nx++;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        // Advancing a cell turns steering back on, except for a
                                        // detached snake.
                                        if (current.detached) {
                                            current.canTurn = false;
                                        } else {
                                            current.canTurn = true;
                                        }
                                        // Leaving the board clamps the target back to the edge.
                                        // For a one-cell step that is the head's own cell, which
                                        // holds 1 in grid. hitWall stays set for the rest of this
                                        // frame's snakes, and it blocks the powered brick breaking
                                        // below.
                                        if (nx < 0) {
                                            nx = 0;
                                            current.collided = true;
                                            hitWall = 1;
                                        } else if (nx >= boardCols) {
                                            nx = boardCols - 1;
                                            current.collided = true;
                                            hitWall = 1;
                                        }
                                        if (ny < 0) {
                                            ny = 0;
                                            current.collided = true;
                                            hitWall = 1;
                                        } else if (ny >= boardRows) {
                                            ny = boardRows - 1;
                                            current.collided = true;
                                            hitWall = 1;
                                        }
                                        if (!frozen) {
                                            // The target cell is read before the tail is freed, so
                                            // moving into the cell the tail is about to leave
                                            // still counts as a body cell. 0, -1 and every other
                                            // negative value are free. 1 sets collided and is then
                                            // handed to processCell like any other positive value.
                                            switch (grid[nx][ny]) {
                                                case -1:
                                                case 0:
                                                    current.collided = false;
                                                    current.eating = false;
                                                    break;
                                                case 1:
                                                    current.collided = true;
                                                default:
                                                    if (grid[nx][ny] < 0) {
                                                        current.collided = false;
                                                        current.eating = false;
                                                    } else {
                                                        processCell(grid[nx][ny], nx, ny, current);
                                                    }
                                                    break;
                                            }
                                            if (current.collided) {
                                                int hurt = 1;
                                                if (current.mode == 2 && hitWall == 0) {
                                                    // a powered-up snake breaks bricks instead of getting hurt
                                                    int found = -1;
                                                    // Below keyCodes[4], which is 4, the cell counts as
                                                    // a brick only if a type 14 object sits there, and
                                                    // that object is removed. A cellTypes of exactly 4
                                                    // counts as a brick with no object. Anything above 4
                                                    // still hurts.
                                                    if (cellTypes[nx][ny] < keyCodes[4]) {
                                                        int objectIndex = objects.size();
                                                        // Searches objects from the end and stops at the
                                                        // first type 14 on this cell, or when none is left.
                                                        do {
                                                            if (--objectIndex < 0) {
                                                                break;
                                                            }
                                                            Actor obj;
                                                            switch ((obj = (Actor) objects.elementAt(objectIndex)).type) {
                                                                case 14:
                                                                    if (obj.col == nx && obj.row == ny) {
                                                                        objects.removeElementAt(objectIndex);
                                                                        found = 0;
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        } while (found != 0);
                                                    } else {
                                                        found = 4 == cellTypes[nx][ny] ? 0 : -1;
                                                    }
                                                    if (found > -1) {
                                                        addObject(15, nx, ny, (byte[]) null);
                                                        current.collided = false;
                                                        cellTypes[nx][ny] = 0;
                                                        grid[nx][ny] = 0;
                                                        hurt = 0;
                                                        // Computer snakes break bricks too, but only the
                                                        // player earns the 250 and the bricksCleared count.
                                                        if (!current.computer) {
                                                            addScoreEntry(250, nx, ny, 1);
                                                            bricksCleared++;
                                                        }
                                                    }
                                                }
                                                if (hurt != 0) {
                                                    // In autoPlay any hurt ends the game. Otherwise the
                                                    // snake stays where it is and loses its tail cell.
                                                    if (autoPlay) {
                                                        gameOver = true;
                                                    } else {
                                                        nx = oldX;
                                                        ny = oldY;
                                                        Actor tailPart = (Actor) body.elementAt(tail);
                                                        // The lost tail becomes a brick (grid 17 with object
                                                        // 14) unless it lies on one of the two gatePoints or
                                                        // on a door point, so those cells are never blocked
                                                        // this way. gatePoints start as -1, which matches no
                                                        // cell. The segment before the removed tail then
                                                        // becomes the new tail.
                                                        int atGate = gatePoints[0][0] == tailPart.col && gatePoints[0][1] == tailPart.row
                                                                || gatePoints[1][0] == tailPart.col && gatePoints[1][1] == tailPart.row ? 1
                                                                : 0;
                                                        int atDoor = 0;
                                                        if (doorPoints != null) {
                                                            for (int d = 0; d < doorPoints.length; d++) {
                                                                if (tailPart.col == doorPoints[d][0] && tailPart.row == doorPoints[d][1]) {
                                                                    atDoor = 1;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (atGate == 0 && atDoor == 0) {
                                                            grid[tailPart.col][tailPart.row] = 17;
                                                            addObject(14, tailPart.col, tailPart.row, (byte[]) null);
                                                        }
                                                        body.removeElementAt(tail);
                                                        ((Actor) body.elementAt(tail - 1)).type = 67;
                                                    }
                                                }
                                            }
                                            // Below three segments, a computer snake ends through
                                            // updateProgress and the player loses. The player's
                                            // game over takes effect only after its head position
                                            // is stored.
                                            if (body.size() < 3) {
                                                if (current.computer) {
                                                    updateProgress();
                                                } else {
                                                    gameOver = true;
                                                }
                                            }
                                            // A detached snake does not grow. On each step it
                                            // loses its tail, frees the target cell, leaves a type
                                            // 16 object and scores 1000 for the player. It then
                                            // skips the boss and goal steps for this snake.
                                            if (current.detached) {
                                                flipEntities(trail, body);
                                                if (body.size() < 2) {
                                                    updateProgress();
                                                } else if (body.size() > 1) {
                                                    Actor first = (Actor) body.elementAt(0);
                                                    first.type = 66;
                                                    grid[nx][ny] = 0;
                                                    Actor last = (Actor) body.elementAt(tail);
                                                    grid[last.col][last.row] = 0;
                                                    body.removeElementAt(tail);
                                                    ((Actor) body.elementAt(Math.max(tail - 1, 0))).type = 67;
                                                } else {
                                                    body.removeElementAt(0);
                                                }
                                                if (!current.computer) {
                                                    addScoreEntry(1000, nx, ny, 1);
                                                }
                                                addObject(16, nx, ny, (byte[]) null);
                                                continue;
                                            }
                                            if (!current.collided) {
                                                // growth is a field of GameState, not of a snake, so
                                                // whichever snake steps next while it is positive
                                                // takes one segment of it. Without growth the tail
                                                // moves up. With growth the tail stays in place and
                                                // a type 68 trail entry is left at the old head.
                                                if (growth == 0) {
                                                    Actor newTail = (Actor) body.elementAt(beforeTail);
                                                    newTail.type = 67;
                                                    grid[newTail.col][newTail.row] = 1;
                                                    Actor last = (Actor) body.elementAt(tail);
                                                    grid[last.col][last.row] = 0;
                                                    body.removeElementAt(tail);
                                                } else {
                                                    growth--;
                                                    Actor first = (Actor) body.elementAt(0);
                                                    trail.addElement(new Actor(first.col, first.row, 68));
                                                    ((Actor) trail.lastElement()).state = 0;
                                                }
                                                // Segment types: 65 for the head, 66 for the segment
                                                // after it, 67 for the tail. grid holds 1 under
                                                // every one of them.
                                                body.insertElementAt(new Actor(nx, ny, 65), 0);
                                                Actor newHead = (Actor) body.elementAt(0);
                                                grid[newHead.col][newHead.row] = 1;
                                                if (body.size() > 1) {
                                                    Actor neck = (Actor) body.elementAt(1);
                                                    neck.type = 66;
                                                    grid[neck.col][neck.row] = 1;
                                                }
                                            }
                                            current.headX = nx;
                                            current.headY = ny;
                                            // A game over switches to screen 3 at once. The
                                            // remaining snakes, the boss and the shake are not
                                            // updated this frame.
                                            if (gameOver) {
                                                nextScreen = 3;
                                                return 0;
                                            }
                                            flipEntities(trail, body);
                                        }
                                        // Every world case below ends in continue, so on a boss
                                        // level the goal check after this block is never reached.
                                        // This block runs once for each snake that finished a
                                        // step, and it still runs while frozen stops the snakes
                                        // from moving.
                                        if (bossLevel) {
                                            switch (world) {
                                                // World 0: a 2x2 boss (type 80) plus minions (type
                                                // 81), cycled through phases 0 to 4.
                                                case 0: {
                                                    if (bossPhase > 4) {
                                                        bossPhase = 0;
                                                    }
                                                    bossUpdate: {
                                                        switch (bossPhase) {
                                                            case 0: {
                                                                int bossCol = -1;
                                                                int bossRowStart = -1;
                                                                // The boss covers columns col and col + 1 and rows
                                                                // rowStart - 1 and rowStart. That is why the column
                                                                // is drawn from one less than the width and the row
                                                                // is shifted by one. A blocked spot ends this step
                                                                // and waits another 3000.
                                                                if (bossParts.size() == 0) {
                                                                    bossSpawning = true;
                                                                    bossCol = randomInt(boardCols - 1);
                                                                    bossRowStart = randomInt(boardRows - 1) + 1;
                                                                    if (grid[bossCol][bossRowStart] != 0 || grid[bossCol][bossRowStart - 1] != 0
                                                                            || grid[bossCol + 1][bossRowStart] != 0
                                                                            || grid[bossCol + 1][bossRowStart - 1] != 0) {
                                                                        bossTimer = 3000;
                                                                        break bossUpdate;
                                                                    }
                                                                    Actor boss = new Actor(bossCol, bossRowStart, 80);
                                                                    boss.sprite = new Sprite(bossSheet);
                                                                    boss.sprite.setAnimation(0);
                                                                    boss.sprite.holdFrame = boss.sprite.frameCount - 1;
                                                                    bossParts.addElement(boss);
                                                                }
                                                                // Minions come while fewer than two parts exist.
                                                                // Even waves place a line of five side by side with
                                                                // timers 0 to 4, so in phase 1 they start animating
                                                                // one step apart. Odd waves try five random cells.
                                                                if (bossParts.size() < 2) {
                                                                    bossWave++;
                                                                    if (bossWave % 2 == 0) {
                                                                        int lineCol = randomInt(boardCols - 5);
                                                                        int lineRow = randomInt(boardRows - 1);
                                                                        lineRow++;
                                                                        for (int p = 0; p < 5; p++) {
                                                                            if (grid[lineCol + p][lineRow] != 0 && lineCol + p != bossCol
                                                                                    && lineRow != bossRowStart) {
                                                                                bossTimer = 3000;
                                                                                break bossUpdate;
                                                                            }
                                                                        }
                                                                        for (int p = 0; p < 5; p++) {
                                                                            Actor minion = new Actor(lineCol + p, lineRow, 81);
                                                                            minion.timer = p;
                                                                            minion.sprite = new Sprite(bossSheet);
                                                                            minion.sprite.setAnimation(3);
                                                                            minion.sprite.holdFrame = minion.sprite.frameCount - 1;
                                                                            bossParts.addElement(minion);
                                                                        }
                                                                        break;
                                                                    }
                                                                    int p = 5;
                                                                    while (--p >= 0) {
                                                                        int minionCol = randomInt(boardCols);
                                                                        int minionRow = randomInt(boardRows - 1);
                                                                        minionRow++;
                                                                        if (minionCol != bossCol && minionCol != bossCol + 1 && minionRow != bossRowStart) {
                                                                            Actor minion = new Actor(minionCol, minionRow, 81);
                                                                            minion.sprite = new Sprite(bossSheet);
                                                                            minion.sprite.setAnimation(3);
                                                                            minion.sprite.holdFrame = minion.sprite.frameCount - 1;
                                                                            bossParts.addElement(minion);
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 1: {
                                                                bossSpawning = false;
                                                                int p = bossParts.size();
                                                                while (--p >= 0) {
                                                                    Actor part = (Actor) bossParts.elementAt(p);
                                                                    part.timer = part.timer - 1;
                                                                    // Phase 1 writes the parts into grid: 83 on all four
                                                                    // boss cells and 84 on each minion, which is the
                                                                    // type plus 3.
                                                                    touchCell(part.col, part.row, part.type + 3);
                                                                    switch (part.type) {
                                                                        case 80: {
                                                                            grid[part.col][part.row] = 83;
                                                                            grid[part.col + 1][part.row] = 83;
                                                                            grid[part.col + 1][part.row - 1] = 83;
                                                                            grid[part.col][part.row - 1] = 83;
                                                                            touchCell(part.col + 1, part.row, part.type + 3);
                                                                            touchCell(part.col + 1, part.row - 1, part.type + 3);
                                                                            touchCell(part.col, part.row - 1, part.type + 3);
                                                                            break;
                                                                        }
                                                                        case 81:
                                                                            grid[part.col][part.row] = 84;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    // A part animates only after its timer has counted
                                                                    // down, which staggers a line of minions.
                                                                    if (part.timer <= 0) {
                                                                        part.sprite.nextFrame();
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 2: {
                                                                int p = bossParts.size();
                                                                while (--p >= 0) {
                                                                    Actor part;
                                                                    switch ((part = (Actor) bossParts.elementAt(p)).type) {
                                                                        case 80:
                                                                            part.sprite.playAnimation(1, 0);
                                                                            part.sprite.holdFrame = -1;
                                                                            break;
                                                                        case 81:
                                                                            part.sprite.playAnimation(4, 0);
                                                                            part.sprite.holdFrame = -1;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    part.sprite.nextFrame();
                                                                }
                                                                break;
                                                            }
                                                            case 3: {
                                                                int p = bossParts.size();
                                                                while (--p >= 0) {
                                                                    Actor part;
                                                                    switch ((part = (Actor) bossParts.elementAt(p)).type) {
                                                                        case 80:
                                                                            // The boss leaves grid and plays its hit animation
                                                                            // only if bricks were cleared since the last hit.
                                                                            if (bossHit) {
                                                                                grid[part.col + 1][part.row] = 0;
                                                                                grid[part.col][part.row] = 0;
                                                                                grid[part.col + 1][part.row - 1] = 0;
                                                                                grid[part.col][part.row - 1] = 0;
                                                                                int animation = bossHit ? 2 : 6;
                                                                                part.sprite.playAnimation(animation, 0);
                                                                                part.sprite.holdFrame = part.sprite.frameCount - 1;
                                                                            }
                                                                            break;
                                                                        case 81: {
                                                                            part.sprite.playAnimation(5, 0);
                                                                            part.sprite.holdFrame = part.sprite.frameCount - 1;
                                                                            break;
                                                                        }
                                                                        default:
                                                                            break;
                                                                    }
                                                                    part.sprite.nextFrame();
                                                                }
                                                                break;
                                                            }
                                                            case 4: {
                                                                int p = bossParts.size();
                                                                while (--p >= 0) {
                                                                    Actor part;
                                                                    switch ((part = (Actor) bossParts.elementAt(p)).type) {
                                                                        case 80:
                                                                            // Once the hit animation has ended, all parts go at
                                                                            // once, health drops by one, and the marking below
                                                                            // is skipped for this step. Without a hit the boss
                                                                            // stays and only the minions are cleared.
                                                                            if (bossHit && part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                                grid[part.col + 1][part.row] = 0;
                                                                                grid[part.col][part.row] = 0;
                                                                                grid[part.col + 1][part.row - 1] = 0;
                                                                                grid[part.col][part.row - 1] = 0;
                                                                                bossParts.removeAllElements();
                                                                                bossHealth--;
                                                                                bossHit = false;
                                                                                break bossUpdate;
                                                                            }
                                                                            part.sprite.nextFrame();
                                                                            continue;
                                                                        case 81:
                                                                            grid[part.col][part.row] = 0;
                                                                            bossParts.removeElementAt(p);
                                                                            continue;
                                                                        default:
                                                                            continue;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            default:
                                                                break;
                                                        }
                                                        Marker leader;
                                                        // While the leader is in neither mode 1 nor mode 2,
                                                        // the items to collect are marked: type 8 while
                                                        // powerTime is positive, type 13 otherwise. While it
                                                        // is in one of those modes, items lose their marks
                                                        // and the boss is marked instead, except in phases 1
                                                        // and 3.
                                                        if ((leader = (Marker) snakes.elementAt(0)).mode != 2
                                                                && leader.mode != 1) {
                                                            int p = bossParts.size();
                                                            while (--p >= 0) {
                                                                Actor part;
                                                                if ((part = (Actor) bossParts.elementAt(p)).type == 80
                                                                        && part.highlighted) {
                                                                    part.clearOverlay();
                                                                }
                                                            }
                                                            int q = objects.size();
                                                            while (--q >= 0) {
                                                                Actor obj = (Actor) objects.elementAt(q);
                                                                if (powerTime > 0 && obj.type == 8 && !obj.highlighted) {
                                                                    obj.setOverlay(new Sprite(markerSheet));
                                                                    obj.overlay.setAnimation(spawnTable[35][0]);
                                                                    continue;
                                                                }
                                                                if (powerTime <= 0 && obj.type == 13 && !obj.highlighted) {
                                                                    obj.setOverlay(new Sprite(markerSheet));
                                                                    obj.overlay.setAnimation(spawnTable[35][0]);
                                                                    continue;
                                                                }
                                                                if (powerTime > 0 && obj.type == 13 && obj.highlighted) {
                                                                    obj.clearOverlay();
                                                                    continue;
                                                                }
                                                                if (powerTime <= 0 && obj.type == 8 && obj.highlighted) {
                                                                    obj.clearOverlay();
                                                                }
                                                            }
                                                        } else {
                                                            int q = objects.size();
                                                            while (--q >= 0) {
                                                                Actor obj;
                                                                if ((obj = (Actor) objects.elementAt(q)).highlighted) {
                                                                    obj.clearOverlay();
                                                                }
                                                            }
                                                            int p = bossParts.size();
                                                            while (--p >= 0) {
                                                                Actor part;
                                                                if ((part = (Actor) bossParts.elementAt(p)).type == 80
                                                                        && !part.highlighted && bossPhase != 3 && bossPhase != 1) {
                                                                    part.setOverlay(new Sprite(markerSheet));
                                                                    part.overlay.setAnimation(spawnTable[35][0]);
                                                                    continue;
                                                                }
                                                                if (part.highlighted && bossPhase != 3 && bossPhase != 1) {
                                                                    part.overlay.nextFrame();
                                                                    continue;
                                                                }
                                                                if (part.highlighted) {
                                                                    part.clearOverlay();
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Health reaching zero ends the level through
                                                    // updateProgress.
                                                    if (bossHealth <= 0) {
                                                        updateProgress();
                                                    }
                                                    continue;
                                                }
                                                // World 1: a row of parts led by element 0 that
                                                // enters on bossRow from the right and moves one
                                                // column left per step.
                                                case 1: {
                                                    if (bossPhase > 4) {
                                                        bossPhase = 0;
                                                    }
                                                    switch (bossPhase) {
                                                        // Phase -1 freezes the board. Parts are walked from
                                                        // last to first, so the head (element 0) sees ready
                                                        // only after the rest have been checked. The head
                                                        // then plays animation 9, and when that ends the
                                                        // board unfreezes, the phase jumps to 4 and the boss
                                                        // loses one health.
                                                        case -1: {
                                                            bossTimer = 3000;
                                                            frozen = true;
                                                            int ready = 0;
                                                            int p = bossParts.size();
                                                            while (--p >= 0) {
                                                                Actor part = (Actor) bossParts.elementAt(p);
                                                                grid[Math.min(part.col, boardCols - 1)][part.row - 1] = 0;
                                                                grid[Math.min(part.col, boardCols - 1)][part.row] = 0;
                                                                if (p > 0 && part.sprite.animation != 12) {
                                                                    part.sprite.playAnimation(11, 0);
                                                                    if (part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                        part.sprite.playAnimation(12, 0);
                                                                        part.sprite.holdFrame = part.sprite.frameCount - 1;
                                                                        ready = 1;
                                                                    }
                                                                } else if (p > 0 && part.sprite.animation == 12) {
                                                                    ready = 1;
                                                                } else if (p == 0 && ready != 0) {
                                                                    if (part.sprite.animation == 9 && part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                        frozen = false;
                                                                        bossPhase = 4;
                                                                        bossHealth--;
                                                                    }
                                                                    part.sprite.playAnimation(9, 0);
                                                                }
                                                                part.sprite.nextFrame();
                                                            }
                                                            break;
                                                        }
                                                        case 0:
                                                            // A new row is picked only after phase 4 has reset
                                                            // bossRow to -1. Rows start at 1 because every part
                                                            // also covers row - 1.
                                                            if (bossRow < 0) {
                                                                bossRow = 1 + randomInt(boardRows - 1);
                                                                int p = bossParts.size();
                                                                while (--p >= 0) {
                                                                    Actor part;
                                                                    (part = (Actor) bossParts.elementAt(p)).sprite.setAnimation(10);
                                                                    part.sprite.holdFrame = 0;
                                                                    part.row = bossRow;
                                                                }
                                                                ((Actor) bossParts.elementAt(0)).sprite.setAnimation(0);
                                                            }
                                                            break;
                                                        case 1: {
                                                            Actor head = (Actor) bossParts.elementAt(0);
                                                            // The head enters only when neither of its two cells
                                                            // returns true from touchCell. This phase does not
                                                            // hold bossTimer, so the timer can still move the
                                                            // phase on.
                                                            int pathBlocked = !touchCell(Math.max(0, head.col), head.row, 90)
                                                                    && !touchCell(Math.max(0, head.col), head.row - 1,
                                                                    90) ? 0 : 1;
                                                            if (pathBlocked == 0) {
                                                                grid[head.col][head.row] = 93;
                                                                if (head.sprite.animation == 0) {
                                                                    head.sprite.playAnimation(7, 0);
                                                                    head.sprite.holdFrame = head.sprite.frameCount - 1;
                                                                    break;
                                                                }
                                                                if (head.sprite.frame >= head.sprite.frameCount - 1) {
                                                                    head.sprite.setAnimation(8);
                                                                    bossPhase++;
                                                                    bossTimer = 3000;
                                                                }
                                                                head.sprite.nextFrame();
                                                            }
                                                            break;
                                                        }
                                                        case 2: {
                                                            bossTimer = 3000;
                                                            // On each step every part moves one column left.
                                                            // Body parts write 94 only once their column is
                                                            // below boardCols; the head writes 93. The column
                                                            // just behind the last part is then cleared.
                                                            int p = bossParts.size();
                                                            while (--p >= 0) {
                                                                Actor part = (Actor) bossParts.elementAt(p);
                                                                part.col = part.col - 1;
                                                                part.sprite.nextFrame();
                                                                if (p > 0 && part.col < boardCols) {
                                                                    touchCell(Math.max(0, part.col - 1), part.row, -1);
                                                                    touchCell(Math.max(0, part.col - 1), part.row - 1, -1);
                                                                    grid[part.col][part.row - 1] = 94;
                                                                    grid[part.col][part.row] = 94;
                                                                    continue;
                                                                }
                                                                if (p == 0) {
                                                                    Actor head = (Actor) bossParts.elementAt(0);
                                                                    touchCell(Math.max(0, head.col - 1), head.row, -1);
                                                                    touchCell(Math.max(0, head.col - 1), head.row - 1, -1);
                                                                    grid[head.col][head.row] = 93;
                                                                    grid[head.col][head.row - 1] = 93;
                                                                }
                                                            }
                                                            Actor last;
                                                            if ((last = (Actor) bossParts.lastElement()).col
                                                                    < boardCols - 1) {
                                                                grid[last.col + 1][last.row - 1] = 0;
                                                                grid[last.col + 1][last.row] = 0;
                                                            }
                                                            Actor first;
                                                            // When the head gets below column 4, the boss moves
                                                            // to phase 3.
                                                            if ((first = (Actor) bossParts.elementAt(0)).col < 4) {
                                                                bossPhase++;
                                                                first.sprite.setAnimation(9);
                                                                first.sprite.holdFrame = first.sprite.frameCount - 1;
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            bossTimer = 3000;
                                                            // Phase 3 keeps moving left, writing 91 for body
                                                            // cells and 90 for the head. Parts under column 3
                                                            // play animation 12. clampedCol keeps the writes on
                                                            // column 0 once a part has gone past the edge. The
                                                            // phase ends when every part is below column 0.
                                                            int allGone = 1;
                                                            int p = bossParts.size();
                                                            while (--p >= 0) {
                                                                Actor part = (Actor) bossParts.elementAt(p);
                                                                touchCell(Math.max(0, part.col), part.row, -1);
                                                                touchCell(Math.max(0, part.col), part.row - 1, -1);
                                                                part.col = part.col - 1;
                                                                if (part.col < 3) {
                                                                    part.sprite.playAnimation(12, 0);
                                                                    part.sprite.holdFrame = part.sprite.frameCount - 1;
                                                                }
                                                                part.sprite.nextFrame();
                                                                if (part.col >= 0) {
                                                                    allGone = 0;
                                                                }
                                                                int clampedCol = Math.max(0, part.col);
                                                                if (p > 0 && part.col < boardCols) {
                                                                    grid[clampedCol][part.row - 1] = 91;
                                                                    grid[clampedCol][part.row] = 91;
                                                                    continue;
                                                                }
                                                                if (p == 0) {
                                                                    grid[clampedCol][part.row] = 90;
                                                                    grid[clampedCol][part.row - 1] = 90;
                                                                }
                                                            }
                                                            Actor last = (Actor) bossParts.lastElement();
                                                            int behindCol = Math.max(0, last.col + 1);
                                                            if (last.col < boardCols - 1) {
                                                                grid[behindCol][last.row - 1] = 0;
                                                                grid[behindCol][last.row] = 0;
                                                            }
                                                            if (allGone != 0) {
                                                                bossPhase++;
                                                            }
                                                            break;
                                                        }
                                                        case 4: {
                                                            // Reset for the next pass: the head and part 1 go to
                                                            // the last column, and the rest line up past the
                                                            // right edge. With 20 columns, parts 1, 2 and 3 get
                                                            // 19, 20 and 21.
                                                            bossRow = -1;
                                                            ((Actor) bossParts.elementAt(0)).col = boardCols - 1;
                                                            int p = bossParts.size();
                                                            while (--p >= 1) {
                                                                ((Actor) bossParts.elementAt(p)).col = boardCols
                                                                        + p - 2;
                                                            }
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                    bossSprite.nextFrame();
                                                    Marker leader;
                                                    // Same marking rule as world 0, except the boss part
                                                    // marked is type 91 and only in phase 2.
                                                    if ((leader = (Marker) snakes.elementAt(0)).mode != 2
                                                            && leader.mode != 1) {
                                                        int p = bossParts.size();
                                                        while (--p >= 0) {
                                                            Actor part;
                                                            if ((part = (Actor) bossParts.elementAt(p)).type == 91
                                                                    && part.highlighted) {
                                                                part.clearOverlay();
                                                            }
                                                        }
                                                        int q = objects.size();
                                                        while (--q >= 0) {
                                                            Actor obj = (Actor) objects.elementAt(q);
                                                            if (powerTime > 0) {
                                                                if (obj.type == 8 && !obj.highlighted) {
                                                                    obj.setOverlay(new Sprite(markerSheet));
                                                                    obj.overlay.setAnimation(spawnTable[35][0]);
                                                                    continue;
                                                                }
                                                                if (obj.type == 13 && obj.highlighted) {
                                                                    obj.clearOverlay();
                                                                }
                                                                continue;
                                                            }
                                                            if (obj.type == 13 && !obj.highlighted) {
                                                                obj.setOverlay(new Sprite(markerSheet));
                                                                obj.overlay.setAnimation(spawnTable[35][0]);
                                                                continue;
                                                            }
                                                            if (obj.type == 8 && obj.highlighted) {
                                                                obj.clearOverlay();
                                                            }
                                                        }
                                                    } else {
                                                        int q = objects.size();
                                                        while (--q >= 0) {
                                                            Actor obj;
                                                            if ((obj = (Actor) objects.elementAt(q)).highlighted) {
                                                                obj.clearOverlay();
                                                            }
                                                        }
                                                        int p = bossParts.size();
                                                        while (--p >= 0) {
                                                            Actor part;
                                                            if ((part = (Actor) bossParts.elementAt(p)).type == 91
                                                                    && !part.highlighted && bossPhase == 2) {
                                                                part.setOverlay(new Sprite(markerSheet));
                                                                part.overlay.setAnimation(spawnTable[35][0]);
                                                                continue;
                                                            }
                                                            if (part.highlighted && bossPhase == 2) {
                                                                part.overlay.nextFrame();
                                                                continue;
                                                            }
                                                            if (part.highlighted) {
                                                                part.clearOverlay();
                                                            }
                                                        }
                                                    }
                                                    if (bossHealth <= 0) {
                                                        updateProgress();
                                                    }
                                                    continue;
                                                }
                                                case 2:
                                                    // steering of the computer snakes
                                                    if (index2 > 0) {
                                                        Marker rival = current;
                                                        int q = objects.size();
                                                        while (--q >= 0) {
                                                            Actor obj;
                                                            if ((obj = (Actor) objects.elementAt(q)).type == 13
                                                                    && !obj.highlighted) {
                                                                obj.setOverlay(new Sprite(markerSheet));
                                                                obj.overlay.setAnimation(spawnTable[35][0]);
                                                            }
                                                        }
                                                        int rx = rival.headX;
                                                        int ry = rival.headY;
                                                        // forward and back are the two side turns. Heading 0
                                                        // checks 3 then 2, heading 1 checks 2 then 3,
                                                        // heading 2 checks 0 then 1, and heading 3 checks 1
                                                        // then 0, forward first. The same neighbours are
                                                        // read from distanceMap, clamped at the edge.
                                                        int heading = rival.direction;
                                                        boolean aheadBlocked = isBlocked(rx, ry, 1, heading);
                                                        boolean forwardBlocked;
                                                        switch (heading) {
                                                            case 0:
                                                                forwardBlocked = isBlocked(rx, ry, 1, 3);
                                                                break;
                                                            case 1:
                                                                forwardBlocked = isBlocked(rx, ry, 1, 2);
                                                                break;
                                                            case 2:
                                                                forwardBlocked = isBlocked(rx, ry, 1, 0);
                                                                break;
                                                            default:
                                                                forwardBlocked = isBlocked(rx, ry, 1, 1);
                                                                break;
                                                        }
                                                        boolean backBlocked;
                                                        switch (heading) {
                                                            case 0:
                                                                backBlocked = isBlocked(rx, ry, 1, 2);
                                                                break;
                                                            case 1:
                                                                backBlocked = isBlocked(rx, ry, 1, 3);
                                                                break;
                                                            case 2:
                                                                backBlocked = isBlocked(rx, ry, 1, 1);
                                                                break;
                                                            default:
                                                                backBlocked = isBlocked(rx, ry, 1, 0);
                                                                break;
                                                        }
                                                        byte aheadDist = 0;
                                                        byte forwardDist = 0;
                                                        byte backDist = 0;
                                                        switch (heading) {
                                                            case 0:
                                                                backDist = distanceMap[Math.max(0, rx - 1)][ry];
                                                                forwardDist = distanceMap[Math.min(rx + 1, boardCols - 1)][ry];
                                                                aheadDist = distanceMap[rx][Math.min(ry + 1, boardRows - 1)];
                                                                break;
                                                            case 1:
                                                                forwardDist = distanceMap[Math.max(0, rx - 1)][ry];
                                                                backDist = distanceMap[Math.min(rx + 1, boardCols - 1)][ry];
                                                                aheadDist = distanceMap[rx][Math.max(0, ry - 1)];
                                                                break;
                                                            case 2:
                                                                forwardDist = distanceMap[rx][Math.min(ry + 1, boardRows - 1)];
                                                                backDist = distanceMap[rx][Math.max(0, ry - 1)];
                                                                aheadDist = distanceMap[Math.max(0, rx - 1)][ry];
                                                                break;
                                                            case 3:
                                                                backDist = distanceMap[rx][Math.min(ry + 1, boardRows - 1)];
                                                                forwardDist = distanceMap[rx][Math.max(0, ry - 1)];
                                                                aheadDist = distanceMap[Math.min(rx + 1, boardCols - 1)][ry];
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // turnMode 1 means a side turn is wanted. Each step
                                                        // there is a random chance to take it toward the
                                                        // side chosen by turnBack, and taking it returns to
                                                        // turnMode 0. Otherwise, while the way ahead is
                                                        // free, the snake keeps going.
                                                        if (turnMode == 1) {
                                                            int chance = randomInt(100) > 70 ? 1 : 0;
                                                            if (turnBack) {
                                                                if (chance != 0 && !backBlocked) {
                                                                    rotateBack(rival);
                                                                    turnMode = 0;
                                                                }
                                                            } else if (!turnBack && chance != 0 && !forwardBlocked) {
                                                                rotateForward(rival);
                                                                turnMode = 0;
                                                            }
                                                            if (!aheadBlocked) {
                                                                continue;
                                                            }
                                                        }
                                                        // turnMode 0 turns toward the food when one side is
                                                        // free and strictly nearer on distanceMap than both
                                                        // the other side and straight ahead.
                                                        if (turnMode == 0) {
                                                            if (forwardDist < backDist && forwardDist < aheadDist && !forwardBlocked) {
                                                                rotateForward(rival);
                                                                continue;
                                                            }
                                                            if (backDist < forwardDist && backDist < aheadDist && !backBlocked) {
                                                                rotateBack(rival);
                                                                continue;
                                                            }
                                                        }
                                                        // With the way ahead blocked and both sides free,
                                                        // preferBack marks one side blocked so the turn
                                                        // below is decided. If only one side is free it is
                                                        // taken. If none is, the heading stays.
                                                        if (aheadBlocked) {
                                                            if (!forwardBlocked && !backBlocked) {
                                                                if (randomInt(2) > 0) {
                                                                    turnMode = 0;
                                                                } else {
                                                                    turnMode = 1;
                                                                }
                                                                if (randomInt(2) > 0) {
                                                                    if (preferBack) {
                                                                        forwardBlocked = true;
                                                                        turnBack = true;
                                                                    } else {
                                                                        backBlocked = true;
                                                                        turnBack = false;
                                                                    }
                                                                } else if (preferBack) {
                                                                    forwardBlocked = true;
                                                                    turnBack = true;
                                                                } else {
                                                                    backBlocked = true;
                                                                    turnBack = false;
                                                                }
                                                            }
                                                            if (!forwardBlocked) {
                                                                rotateForward(rival);
                                                                continue;
                                                            }
                                                            if (!backBlocked) {
                                                                rotateBack(rival);
                                                            }
                                                        }
                                                    }
                                                    continue;
                                                // World 3: the first pairTable.length parts belong
                                                // to the boss. bossHealth - 1 picks which of them
                                                // animates, so each lost health point moves on to an
                                                // earlier one.
                                                case 3: {
                                                    // Phases cycle from 1 to 3; phase 0 is reached only
                                                    // after a hit in phase 4. A hit moves any phase
                                                    // except 0 straight to phase 4.
                                                    if (bossPhase > 3) {
                                                        bossPhase = 1;
                                                    }
                                                    if (bossHit && bossPhase != 0) {
                                                        bossPhase = 4;
                                                    }
                                                    int bossIndex = bossHealth - 1;
                                                    int p = bossParts.size();
                                                    while (--p >= 0) {
                                                        Actor part = (Actor) bossParts.elementAt(p);
                                                        // Walking from the end, extra parts count down only
                                                        // while they are armed. The first unarmed part, or
                                                        // reaching the boss entries, stops the walk. An
                                                        // armed part whose timer is used up becomes a brick
                                                        // (grid 17, object 14) and shakes the screen.
                                                        if (p < pairTable.length || !part.armed) {
                                                            break;
                                                        }
                                                        if (part.timer <= 0) {
                                                            touchCell(part.col, part.row, -1);
                                                            setOffset(200, 2);
                                                            addObject(15, part.col, part.row, (byte[]) null);
                                                            grid[part.col][part.row] = 17;
                                                            addObject(14, part.col, part.row, (byte[]) null);
                                                            bossParts.removeElementAt(p);
                                                            continue;
                                                        }
                                                        part.timer = part.timer - 1;
                                                        part.sprite.nextFrame();
                                                    }
                                                    switch (bossPhase) {
                                                        case 0: {
                                                            bossTimer = 3000;
                                                            int q = bossParts.size();
                                                            while (--q >= 0) {
                                                                Actor part = (Actor) bossParts.elementAt(q);
                                                                if (q == bossIndex) {
                                                                    if (part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                        part.sprite.setAnimation(1);
                                                                        // When the current boss part's animation ends, it
                                                                        // switches to animation 1, spawnPieces is called and
                                                                        // phase 1 starts.
                                                                        spawnPieces();
                                                                        bossPhase++;
                                                                    }
                                                                    part.sprite.nextFrame();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 1: {
                                                            int q = bossParts.size();
                                                            while (--q >= 0) {
                                                                Actor part = (Actor) bossParts.elementAt(q);
                                                                if (q == bossIndex) {
                                                                    part.sprite.nextFrame();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 2: {
                                                            int q = bossParts.size();
                                                            while (--q >= 0) {
                                                                Actor part;
                                                                (part = (Actor) bossParts.elementAt(q)).armed = true;
                                                                if (q == bossIndex) {
                                                                    part.sprite.nextFrame();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            // Phase 3 spawns new pieces only when none are left
                                                            // beyond the boss entries.
                                                            if (bossParts.size() <= pairTable.length) {
                                                                spawnPieces();
                                                            }
                                                            int q = bossParts.size();
                                                            while (--q >= 0) {
                                                                Actor part = (Actor) bossParts.elementAt(q);
                                                                if (q == bossIndex) {
                                                                    part.sprite.nextFrame();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 4: {
                                                            bossTimer = 3000;
                                                            Actor boss;
                                                            // A hit plays animation 3. When that ends, the boss
                                                            // loses one health and restarts at phase 0.
                                                            if ((boss = (Actor) bossParts.elementAt(bossIndex)).sprite.animation
                                                                    == 1) {
                                                                boss.sprite.setAnimation(3);
                                                                break;
                                                            }
                                                            if (boss.sprite.animation == 3) {
                                                                if (boss.sprite.frame >= boss.sprite.frameCount - 1) {
                                                                    bossHealth--;
                                                                    bossPhase = 0;
                                                                    bossHit = false;
                                                                    break;
                                                                }
                                                                boss.sprite.nextFrame();
                                                            }
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                    // If a type 9 object is on the board, it alone is
                                                    // marked and food loses its mark. Otherwise food
                                                    // (type 13) is marked.
                                                    int hasKey = 0;
                                                    int q = objects.size();
                                                    while (--q >= 0) {
                                                        Actor obj = (Actor) objects.elementAt(q);
                                                        if (obj.type == 9) {
                                                            hasKey = 1;
                                                            break;
                                                        }
                                                    }
                                                    int r = objects.size();
                                                    while (--r >= 0) {
                                                        Actor obj = (Actor) objects.elementAt(r);
                                                        if (hasKey != 0) {
                                                            if (obj.type == 9 && !obj.highlighted) {
                                                                obj.setOverlay(new Sprite(markerSheet));
                                                                obj.overlay.setAnimation(spawnTable[35][0]);
                                                                continue;
                                                            }
                                                            if (obj.type == 13 && obj.highlighted) {
                                                                obj.clearOverlay();
                                                                continue;
                                                            }
                                                            if (obj.type == 9 && obj.highlighted) {
                                                                obj.overlay.nextFrame();
                                                            }
                                                            continue;
                                                        }
                                                        if (obj.type == 13) {
                                                            if (!obj.highlighted) {
                                                                obj.setOverlay(new Sprite(markerSheet));
                                                                obj.overlay.setAnimation(spawnTable[35][0]);
                                                                continue;
                                                            }
                                                            obj.overlay.nextFrame();
                                                        }
                                                    }
                                                    if (bossHealth <= 0) {
                                                        updateProgress();
                                                    }
                                                    continue;
                                                }
                                                default:
                                                    continue;
                                            }
                                        }
                                        // long enough: open the goal
                                        if (body.size() >= targetLengths[world] && !autoPlay) {
                                            // grid holds the object type plus 3, so this clears an
                                            // item of type 8, 9, 13, 14 or 33 from the goal cell.
                                            // Any snake of the required length clears it.
                                            switch (grid[goalX][goalY] - 3) {
                                                case 8:
                                                case 9:
                                                case 13:
                                                case 14:
                                                case 33:
                                                    clearCell(goalX, goalY, -1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Only the player opens the goal, only once, and not
                                            // while its own body covers the goal cell. Opening
                                            // starts the burst, queues 10 more food and marks the
                                            // goal cell 29.
                                            if (index2 == 0 && !goalOpen && grid[goalX][goalY] != 1) {
                                                bursting = true;
                                                pendingFood += 10;
                                                addObject(26, goalX, goalY, (byte[]) null);
                                                grid[goalX][goalY] = 29;
                                                goalOpen = true;
                                            }
                                        }
                                    }
                                }
                                // The shake runs only after all snakes have moved. While shakeTime
                                // is positive, both offsets are redrawn every frame from
                                // randomInt(shakeStrength).
                                shakeTime -= delta;
                                if (shakeTime > 0) {
                                    shakeX = randomInt(shakeStrength);
                                    shakeY = randomInt(shakeStrength);
                                    return 0;
                                }
                                shakeX = 0;
                                shakeY = 0;
                                return 0;
                            }
                            // effectTime keeps the value from before this frame's subtraction, so
                            // effectEnding and the slowed check below both look at the old value.
                            // effectEnding turns on once that value is under 2333, and it is
                            // cleared only after the timer has reached zero.
                            if ((effectTime = (snake = (Marker) snakes.elementAt(s)).effectTime) > 0) {
                                snake.effectTime = effectTime - delta;
                                if (effectTime < 2333) {
                                    snake.effectEnding = true;
                                }
                            } else {
                                snake.effectEnding = false;
                            }
                            if (snake.slowed && effectTime <= 0) {
                                snake.slowed = false;
                            }
                            // Mode 1 lasts until the head animation reaches its last frame, then
                            // becomes mode 2 with 7000 of effect time. Returning here skips the
                            // movement pass for every snake this frame.
                            if (snake.mode == 1) {
                                if (snake.headSprite.frame >= snake.headSprite.frameCount - 1) {
                                    snake.mode = 2;
                                    snake.effectTime = 7000;
                                }
                                snake.blinkTimer = 250;
                                return 0;
                            }
                            // Mode 3 is the way back: when the head animation finishes, the snake
                            // returns to mode 0. The full cycle is 1, then 2 (powered for 7000),
                            // then 3, then 0.
                            if (snake.mode == 3) {
                                if (snake.headSprite.frame >= snake.headSprite.frameCount - 1) {
                                    snake.mode = 0;
                                }
                                return 0;
                            }
                        } while (snake.mode != 2 || effectTime > 0);
                        // Reached only by leaving the loop above: a mode 2 snake with no effect
                        // time left.
                        snake.mode = 3;
                    }
                    return 0;
                }
                // Screens 1, 2 and 4 wait for fire (0x10) or any key, then go back to play.
                case 1:
                case 2:
                case 4:
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && lastKey == -1) {
                        return 0;
                    }
                    firstFrame = true;
                    nextScreen = 0;
                    updateSound();
                    return 0;
                // Screen 3: key 13 releases resources, leaves to screen 1 and returns 5. Fire or
                // key 23 restarts the level with initLevel(true).
                case 3:
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && lastKey != 23) {
                        if (lastKey == 13) {
                            nextScreen = 1;
                            refreshScreen();
                            dirty = true;
                            releaseResources();
                            return 5;
                        }
                        return 0;
                    }
                    firstFrame = true;
                    initLevel(true);
                    nextScreen = 0;
                    updateSound();
                    return 0;
                // Screen 5 leaves to screen 1, sets finished, and is the only path that falls
                // through to return 3.
                case 5:
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && lastKey == -1) {
                        return 0;
                    }
                    nextScreen = 1;
                    refreshScreen();
                    dirty = true;
                    releaseResources();
                    updateSound();
                    finished = true;
                    break;
                case 6: {
                    // On a boss level, screen 6 moves on to screen 9 without waiting for a key.
                    if (!bossLevel && (keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && lastKey == -1) {
                        return 0;
                    }
                    nextScreen = 9;
                    updateSound();
                    return 0;
                }
                case 7: {
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && lastKey == -1) {
                        return 0;
                    }
                    nextScreen = 4;
                    updateSound();
                    return 0;
                }
                // Screen 8 returns 4 after leaving to screen 1.
                case 8: {
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && lastKey == -1) {
                        return 0;
                    }
                    nextScreen = 1;
                    refreshScreen();
                    dirty = true;
                    releaseResources();
                    updateSound();
                    return 4;
                }
                case 9:
                    // Screen 9 goes on at once on a boss level or when enteredCode equals
                    // levelCodes[world]. Otherwise it waits for a key.
                    if (!bossLevel && (keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && lastKey == -1
                            && enteredCode != levelCodes[world]) {
                        return 0;
                    }
                    // Once every stage of a level is done, the next level starts at stage 0. When
                    // it reaches unlockedLevels - 1, levelIndex is clamped to levelCount() - 1 and
                    // unlockedLevels to levelCount() + 1. Only the last level with all levels
                    // unlocked leads to screen 8; with levelCount() 5 that needs levelIndex 4 and
                    // unlockedLevels 6. Otherwise a finished level shows screen 5 and a finished
                    // stage shows screen 4.
                    if (stageIndex >= levelLayout[levelIndex].length) {
                        stageIndex = 0;
                        if (++levelIndex == unlockedLevels - 1) {
                            levelIndex = Math.min(levelCount() - 1, levelIndex);
                            unlockedLevels = Math.min(levelCount() + 1, unlockedLevels);
                            if (levelIndex == levelCount() - 1 && unlockedLevels == levelCount() + 1) {
                                nextScreen = 8;
                                return 0;
                            }
                        }
                        nextScreen = 5;
                    } else {
                        nextScreen = 4;
                    }
                    updateSound();
                    return 0;
                default:
                    return 0;
            }
            // Reached only from screen 5.
            return 3;
        } catch (Exception ex) {
            // Any exception ends the frame with 0. Changes made earlier in the frame stay.
            ex.toString();
            return 0;
        }
    }
}
