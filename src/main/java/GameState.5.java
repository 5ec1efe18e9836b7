import java.util.Random;
import java.util.Vector;

public final class GameState {
    private int phase;
    private int state;
    private static boolean cheatMode;
    private static Random random = new Random();
    private BitmapFont layoutMetrics;
    private BitmapFont topHud;
    private boolean exitMenuVisible;
    private String[] scoreTable;
    private String exitHint;
    private String hintText2;
    private String hintText3;
    private String exitHint2;
    private String exitHint3;
    private String hintText4;
    private String playerName;
    public static boolean autoPlay;
    /**
     * Only index 4 is read here, compared against floorCells in tryCollect.
     */
    private static final int[] keyCodes = {44, 45, 47, 46, 4};
    private SpriteSheet bgSprite;
    private Sprite bgAnimation;
    private SpriteSheet enemySpawn;
    private Sprite enemyAnimation;
    private Sprite searchItem;
    private boolean alarmShown;
    private SpriteSheet itemSustain;
    private SpriteSheet bombItem;
    private SpriteSheet defaultSheet;
    private int activeCount;
    private int alarmTimer;
    private int timeLeft;
    private int cursorCol;
    private int cursorRow;
    /**
     * -1 marks an unset portal. updateObjects tests portals[0][0] > -1.
     */
    private byte[][] portals = {{-1, -1, -1}, {-1, -1, -1}};
    private int lives2;
    private int frameTimer;
    /**
     * Indexed by difficulty, so difficulty must stay within 0 to 4.
     */
    private static final byte[] fillValue = {3, 3, 3, 3, 3};
    private int phaseTimer;
    private Vector actorList = new Vector<>();
    private Vector effects = new Vector<>();
    private int doorCount;
    private int hitCount;
    /**
     * Shared by every GameState. Codes used here: 0 empty, 1 a body cell of actors[0], object type
     * plus 3, and -1, 14 and -11 for kind-6 cells as lives2 cycles.
     */
    private static byte[][] floorCells;
    private static byte[][] boardCells;
    private Vector actors = new Vector<>();
    public static int difficulty;
    private static int bonusTimer;
    private int bonusCounter;
    private boolean twoPlayers;
    private boolean bossActive;
    private int animState;
    private static int currentBonus;
    private int bonusScore;
    private boolean columnSweep;
    private byte[][] rosterData;
    private boolean allSpawned;

    /**
     * Lays out marker id from its start cell. The head (65) is at col and row, then the body
     * segments (66) and one tail (67) follow in direction halfLen: 0 row - 1, 1 row + 1, 2 col +
     * 1, 3 col - 1. Example: col 5, row 5, halfLen 2, unslowed gives (5,5), (6,5), (7,5).
     */
    private void spawnActor(int col, int row, int halfLen, int id) {
        Marker marker = (Marker) this.actors.elementAt(id);
        if (id == 1) {
            // Marker 1 gets three body segments, five cells in all.
            marker.slowed = true;
            twoPlayers = true;
        }
        marker.bodySprite = new Sprite(this.defaultSheet);
        marker.standSprite = new Sprite(this.defaultSheet);
        marker.effectSprite = new Sprite(this.defaultSheet);
        marker.hitSprite = new Sprite(this.defaultSheet);
        marker.stage = 0;
        marker.busy = false;
        marker.dying = false;
        marker.cells.removeAllElements();
        marker.items.removeAllElements();
        marker.effectSprite.setFrame(directionTable[id][14]);
        marker.standSprite.setFrame(directionTable[id][13]);
        marker.hitSprite.setFrame(directionTable[id][15]);
        int c1 = col;
        int c2 = row;
        marker.cells.addElement(new Actor(c1, c2, 65));
        // Each cell is 14 pixels, so col 3 maps to x 42.
        marker.moveTo(col * 14, row * 14);
        int i10 = halfLen;
        int bodyLength = marker.slowed ? 3 : 1;
        for (int i7 = 0; i7 < bodyLength; ++i7) {
            // A halfLen outside 0 to 3 leaves every segment on the head cell.
            switch (i10) {
                case 0: {
                    --c2;
                    break;
                }
                case 1: {
                    ++c2;
                    break;
                }
                case 2: {
                    ++c1;
                    break;
                }
                case 3: {
                    --c1;
                }
            }
            marker.cells.addElement(new Actor(c1, c2, 66));
        }
        int i8 = 1;
        while (--i8 >= 0) {
            switch (i10) {
                case 0: {
                    --c2;
                    break;
                }
                case 1: {
                    ++c2;
                    break;
                }
                case 2: {
                    ++c1;
                    break;
                }
                case 3: {
                    --c1;
                }
            }
            marker.cells.addElement(new Actor(c1, c2, 67));
        }
        marker.direction = halfLen;
        marker.startCol = col;
        marker.startRow = row;
    }

    /**
     * currentBonus grows by mult times points. The effect keeps points and multiplier with a
     * lifeTimer of 14000.
     */
    private void addScoreEntry(int points, int x, int y, int mult) {
        currentBonus += mult * points;
        this.effects.addElement(new Actor(x, y, 0));
        Actor entry;
        (entry = (Actor) this.effects.lastElement()).lifeTimer = 14000;
        ((Actor) this.effects.lastElement()).points = points;
        ((Actor) this.effects.lastElement()).multiplier = mult;
    }

    private void processCell(int object, int col, int row, Marker marker) {
        // board cells hold the object type plus 3
        object -= 3;
        switch (object) {
            case 4: {
                phaseTimer += 3;
                boardCells[col][row] = 0;
                this.addObject(16, col, row, null);
                return;
            }
            case 5: {
                // frames[0] of the object on this cell is the key. Every type 6 or 7 object with
                // the same key is cleared, with both of its cells.
                int monsterVictim = -1;
                int sz = this.actorList.size();
                while (--sz >= 0) {
                    Actor container;
                    if ((container = (Actor) this.actorList.elementAt(sz)).posX == col && container.posY == row) {
                        monsterVictim = container.frames[0];
                        break;
                    }
                }
                // Walking backward lets removeElementAt(sz) run without skipping entries. The
                // effect appended at the end lies above sz and is not revisited.
                sz = this.actorList.size();
                while (--sz >= 0) {
                    Actor container = (Actor) this.actorList.elementAt(sz);
                    switch (container.type) {
                        case 6:
                        case 7: {
                            if (monsterVictim != container.frames[0]) break;
                            boardCells[container.posX][container.posY] = 0;
                            if (container.type == 7) {
                                boardCells[container.posX + 1][container.posY] = 0;
                            } else {
                                boardCells[container.posX][container.posY + 1] = 0;
                            }
                            Actor effect = new Actor(container.posX, container.posY, 16);
                            effect.effectSprite = new Sprite(this.itemSustain);
                            effect.effectSprite.setFrame(altSpawnTable[container.type][difficulty]);
                            effect.kind = 1;
                            effect.layer = 1;
                            this.actorList.addElement(effect);
                            this.actorList.removeElementAt(sz);
                        }
                    }
                }
                boardCells[col][row] = 0;
                this.addObject(16, col, row, null);
                return;
            }
            case 6: {
                marker.dying = true;
                break;
            }
            case 7: {
                marker.dying = true;
                return;
            }
            case 8: {
                // alarmTimer counts type 8 objects. addObject raises it, and this case and
                // removeObjectAt lower it, even in stage 2 where the cell is kept.
                --alarmTimer;
                if (marker.stage == 2) {
                    marker.isMonster = false;
                    marker.actionTimer = 7000;
                } else {
                    marker.stage = 1;
                    boardCells[col][row] = 0;
                }
                this.addObject(16, col, row, null);
                return;
            }
            case 9: {
                allSpawned = true;
                this.addObject(16, col, row, null);
                return;
            }
            case 10: {
                marker.waiting = true;
                marker.actionTimer = 7000;
                marker.bombCountdown = 500;
                this.addObject(16, col, row, null);
                return;
            }
            case 11: {
                marker.dying = true;
                return;
            }
            case 13: {
                if (!autoPlay) {
                    ++bonusTimer;
                    if (cheatMode) {
                        bonusTimer += 10000;
                    }
                }
                --activeCount;
                if (!marker.slowed) {
                    // The multiplier is one more than the items carried. With 2 items,
                    // currentBonus gains 1500 and bonusScore gains 3.
                    this.addScoreEntry(500, col, row, marker.items.size() + 1);
                    bonusScore += marker.items.size() + 1;
                }
                boardCells[col][row] = 0;
                if (object == 13) {
                    ++hitCount;
                }
                this.addObject(16, col, row, null);
                return;
            }
            case 14: {
                marker.dying = true;
                return;
            }
            case 26: {
                marker.searching = true;
                marker.prevStage = marker.direction;
                marker.dying = false;
                bonusCounter = marker.cells.size();
                return;
            }
            case 27: {
                return;
            }
            case 28: {
                return;
            }
            case 29: {
                if (marker.hasDirection) break;
                this.addObject(16, col, row, null);
                int i6 = 0;
                // Entering at portal 0 exits at portal 1; any other portal exits at portal 0.
                // hasDirection stops a second jump from the arrival cell.
                if (col == this.portals[0][0] && row == this.portals[0][1]) {
                    i6 = 1;
                }
                marker.dirX = this.portals[i6][0];
                marker.dirY = this.portals[i6][1];
                this.addObject(16, this.portals[i6][0], this.portals[i6][1], null);
                marker.hasDirection = true;
                return;
            }
            case 33: {
                if (marker.stage == 2) {
                    this.removeObjectAt(col, row, 33);
                    this.addObject(15, col, row, null);
                    return;
                }
                marker.dying = true;
                return;
            }
            case 34: {
                boardCells[col][row] = 0;
                this.addObject(16, col, row, null);
                if (!marker.slowed) {
                    // This adds a flat 1500 at multiplier 1, plus 3 to hitCount.
                    this.addScoreEntry(1500, col, row, 1);
                    ++bonusScore;
                }
                hitCount += 3;
                return;
            }
            case 80:
            case 81: {
                if (marker.stage == 2) {
                    animState = 3;
                    if (object == 80) {
                        bossActive = true;
                    }
                    this.addObject(16, col, row, null);
                    return;
                }
                marker.dying = true;
                return;
            }
            case 90:
            case 91: {
                if (marker.stage == 2) {
                    animState = -1;
                    bossActive = true;
                    this.addObject(16, col, row, null);
                    return;
                }
                marker.dying = true;
                return;
            }
        }
    }

    private void addObject(int object, int col, int row, byte[] container) {
        Actor actor = new Actor(col, row, object);
        switch (object) {
            case 33: {
                actor.effectSprite = new Sprite(this.bombItem);
                break;
            }
            default: {
                actor.effectSprite = new Sprite(this.itemSustain);
            }
        }
        int categoryID = 0;
        // A row with one entry serves all difficulties. Longer rows are indexed by difficulty.
        if (spawnTable[object].length > 1) {
            categoryID = difficulty;
        }
        actor.effectSprite.setFrame(spawnTable[object][categoryID]);
        actor.frames = container;
        switch (object) {
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 28:
            case 34: {
                if (object == 8) {
                    ++alarmTimer;
                }
                actor.kind = 4;
                actor.layer = 0;
                break;
            }
            case 6:
            case 7: {
                actor.kind = 4;
                actor.layer = 1;
                break;
            }
            case 11: {
                actor.kind = 6;
                actor.layer = 0;
                break;
            }
            case 13:
            case 27: {
                actor.kind = 3;
                actor.layer = 0;
                break;
            }
            case 14: {
                actor.kind = 0;
                actor.layer = 0;
                break;
            }
            case 15:
            case 16: {
                actor.kind = 1;
                actor.layer = 1;
                break;
            }
            case 26: {
                actor.kind = 5;
                actor.layer = 0;
                break;
            }
            case 29: {
                actor.kind = 7;
                actor.layer = 0;
                break;
            }
            case 33: {
                actor.kind = 8;
                actor.layer = 1;
                break;
            }
            case 35: {
                actor.kind = 7;
                actor.layer = 1;
            }
        }
        // explosions are drawn last, everything else first
        switch (object) {
            case 15:
            case 16: {
                // Appending leaves earlier indexes unchanged. Explosions added from inside the
                // backward loop of updateObjects therefore never shift the element being visited.
                this.actorList.addElement(actor);
                return;
            }
        }
        this.actorList.insertElementAt(actor, 0);
    }

    private boolean tryCollect(int col, int row, int type) {
        byte targetInfo;
        if ((targetInfo = boardCells[col][row]) > 0) {
            switch (targetInfo) {
                case 1: {
                    Marker trail;
                    int i10 = (trail = (Marker) this.actors.elementAt(0)).cells.size();
                    while (--i10 >= 0) {
                        Actor container;
                        if ((container = (Actor) trail.cells.elementAt(i10)).posX != col || container.posY != row) continue;
                        // A head hit by type 90 or 91 kills a marker not in stage 2. Returning
                        // true makes the caller drop the moving object.
                        if (i10 == 0 && trail.stage != 2 && (type == 90 || type == 91)) {
                            trail.dying = true;
                            return true;
                        }
                        // Code 36 minus 3 lands on case 33 in processCell. There, stage 2 removes
                        // the type 33 object and adds an explosion.
                        if (i10 == 0 && type == 33 && trail.stage == 2) {
                            this.processCell(36, col, row, trail);
                            return false;
                        }
                        // the snake loses its tail segment
                        Actor actor = (Actor) trail.cells.elementAt(trail.cells.size() - 1);
                        boardCells[actor.posX][actor.posY] = 0;
                        trail.cells.removeElementAt(trail.cells.size() - 1);
                        ((Actor) trail.cells.lastElement()).type = 67;
                        // spawnActor builds 3 cells, or 5 when slowed, so one hit on an unslowed
                        // marker leaves 2 and sets state 3.
                        if (trail.cells.size() < 3) {
                            state = 3;
                        }
                        break;
                    }
                    // keyCodes[4] is 4. A floor cell holding that value is cleared along with the
                    // hit.
                    if (floorCells[col][row] == keyCodes[4]) {
                        floorCells[col][row] = 0;
                    }
                    this.addObject(15, col, row, null);
                    boardCells[col][row] = 0;
                    break;
                }
                default: {
                    // Any other occupant is removed unless the cell already holds this type or 14,
                    // or the mover is type 33.
                    if (targetInfo != type && targetInfo != 14 && type != 33) {
                        this.removeObjectAt(col, row, targetInfo - 3);
                    }
                }
            }
        }
        // Only the head-kill case returns true.
        return false;
    }

    /**
     * A type 14, 13 or 8 object is dropped once its board cell has been set to 0.
     */
    private static boolean canRemove(Actor a) {
        int unitStatus;
        if (boardCells[a.posX][a.posY] == 0 && ((unitStatus = a.type) == 14 || unitStatus == 13 || unitStatus == 8)) {
            return true;
        }
        return false;
    }

    /**
     * Removes at most one object: the last match in the list. kind -1 matches any type. Types 26
     * and 29 are never removed here.
     */
    private void removeObjectAt(int col, int row, int kind) {
        int actorCounter = this.actorList.size();
        while (--actorCounter >= 0) {
            Actor eltActor;
            if ((eltActor = (Actor) this.actorList.elementAt(actorCounter)).type == 26
                    || eltActor.type == 29
                    || eltActor.posX != col
                    || eltActor.posY != row
                    || kind != eltActor.type && kind != -1) continue;
            if (eltActor.type != 13 && eltActor.type == 8) {
                --alarmTimer;
            }
            boardCells[col][row] = 0;
            this.actorList.removeElementAt(actorCounter);
            return;
        }
    }

    private void updateObjects(int ticks, boolean autofill) {
        frameTimer -= ticks;
        // lives2 steps through 0 to 4 once every 3000 ticks, so a full kind-6 cycle takes 15000.
        if (frameTimer <= 0) {
            frameTimer = 3000;
            ++lives2;
            if (lives2 > 4) {
                lives2 = 0;
            }
        }
        boolean animateExit = false;
        int exitCount = 0;
        int trapCount = 0;
        int index = 0;
        int actorCounter = this.actorList.size();
        while (--actorCounter >= 0) {
            int sx = 0;
            Actor container;
            Sprite eltActive = (container = (Actor) this.actorList.elementAt(actorCounter)).effectSprite;
            int type = container.type;
            if (container.type == 13 || columnSweep) {
                animateExit = true;
            }
            if (spawnTable[type].length > 1) {
                sx = difficulty;
            }
            int solved = 0;
            if (autofill && container.kind == 8) {
                int xs = container.posX;
                int ys = container.posY;
                // frames holds pairs of direction and step count
                container.stepCount++;
                // With frames {1, 3, 2, 1} the object moves right for three ticks, then down for
                // one, then repeats. The array length must be even.
                if (container.stepCount > container.frames[container.frameCount + 1]) {
                    container.stepCount = 1;
                    container.frameCount += 2;
                }
                if (container.frameCount >= container.frames.length) {
                    container.frameCount = 0;
                }
                // Direction codes here are 0 up, 1 right, 2 down and 3 left. In spawnActor, 1
                // means row + 1 and 2 means col + 1.
                switch (container.frames[container.frameCount]) {
                    case 0: {
                        container.posY--;
                        break;
                    }
                    case 1: {
                        container.posX++;
                        break;
                    }
                    case 2: {
                        container.posY++;
                        break;
                    }
                    case 3: {
                        container.posX--;
                    }
                }
                // The old cell is cleared before the collision test. The new cell gets 36 (type 33
                // plus 3) only when the object survives, so a removed object leaves no code
                // behind.
                boardCells[xs][ys] = 0;
                if (this.tryCollect(container.posX, container.posY, 33)) {
                    this.actorList.removeElementAt(actorCounter);
                    continue;
                }
                boardCells[container.posX][container.posY] = 36;
            } else {
                if (container.animating) {
                    container.overlaySprite.animateStep();
                }
                // The sweep covers five rows of cursorCol. With cursorRow 7 that is rows 5 to 9.
                // Case 3 then drops the cleared type 13 objects in the same pass.
                if (columnSweep && container.posX == cursorCol && type == 13
                        && container.posY >= cursorRow - 2 && container.posY <= cursorRow + 2) {
                    boardCells[container.posX][container.posY] = 0;
                    ++phaseTimer;
                }
                switch (container.kind) {
                    case 0: {
                        // Once firstFrame reaches itemLevel - 1 on the spawn frame, the sprite
                        // switches to its alternate frame.
                        if (eltActive.frame == spawnTable[type][sx] && eltActive.firstFrame >= eltActive.itemLevel - 1) {
                            eltActive.setFrame(altSpawnTable[type][sx]);
                        }
                        if (canRemove(container)) {
                            this.actorList.removeElementAt(actorCounter);
                            continue;
                        }
                        eltActive.animateStep();
                        break;
                    }
                    case 1: {
                        if (eltActive.firstFrame >= eltActive.itemLevel - 1) {
                            this.actorList.removeElementAt(actorCounter);
                            continue;
                        }
                        eltActive.animateStep();
                        break;
                    }
                    case 2: {
                        int i10 = 0;
                        int i11 = actors.size();
                        while (--i11 >= 0) {
                            Marker trail = (Marker) actors.elementAt(i11);
                            if (container.posX != trail.startCol || container.posY != trail.startRow)
                                continue;
                            eltActive.setFrame(altSpawnTable[type][sx]);
                            break;
                        }
                        if (eltActive.frame == altSpawnTable[type][sx] && eltActive.firstFrame >= eltActive.itemLevel - 1) {
                            i10 = 1;
                        }
                        if (i10 != 0 || canRemove(container)) {
                            this.actorList.removeElementAt(actorCounter);
                            continue;
                        }
                        eltActive.animateStep();
                        break;
                    }
                    case 3:
                    case 5: {
                        // Kind 5 does nothing unless waiting is set.
                        if (container.kind == 5 && !container.waiting) continue;
                        if (eltActive.frame == spawnTable[type][sx] && eltActive.firstFrame >= eltActive.itemLevel - 1) {
                            eltActive.setFrame(altSpawnTable[type][sx]);
                        }
                        eltActive.animateStep();
                        int i10 = actors.size();
                        while (--i10 >= 0) {
                            Marker trail;
                            // A marker whose start cell matches removes the object.
                            if (container.posX != (trail = (Marker) actors.elementAt(i10)).startCol
                                    || container.posY != trail.startRow) continue;
                            solved = 1;
                            break;
                        }
                        if (solved == 0 && !canRemove(container)) break;
                        this.actorList.removeElementAt(actorCounter);
                        continue;
                    }
                    case 4: {
                        int blocked = 0;
                        int i10 = actors.size();
                        while (--i10 >= 0) {
                            Marker trail = (Marker) actors.elementAt(i10);
                            if (type == 7) {
                                // Type 7 covers col and col + 1, and type 6 covers row and row +
                                // 1, matching how processCell clears them.
                                if ((container.posX == trail.startCol || container.posX + 1 == trail.startCol) && container.posY == trail.startRow) {
                                    blocked = 1;
                                }
                                continue;
                            }
                            if (type == 6) {
                                if (container.posX != trail.startCol || container.posY != trail.startRow && container.posY + 1 != trail.startRow)
                                    continue;
                                blocked = 1;
                                continue;
                            }
                            if (container.posX != trail.startCol || container.posY != trail.startRow) continue;
                            blocked = 1;
                            break;
                        }
                        if (blocked != 0 || canRemove(container)) {
                            this.actorList.removeElementAt(actorCounter);
                            continue;
                        }
                        eltActive.animateStep();
                        break;
                    }
                    case 6: {
                        ++trapCount;
                        // Rows start at -1 and keep the first position seen for each kind-6
                        // object, in list order. rosterData needs at least as many rows as there
                        // are kind-6 objects.
                        if (rosterData[index][0] == -1) {
                            rosterData[index][0] = (byte) container.posX;
                            rosterData[index][1] = (byte) container.posY;
                        }
                        ++index;
                        // Phases 0 and 1 reset the cell to -1. Phases 2 and 3 set it to 14 unless
                        // another code holds it, which sets busy until the next reset. Phase 4
                        // sets -11, but only if the cell still holds 14.
                        switch (lives2) {
                            case 0:
                            case 1: {
                                boardCells[container.posX][container.posY] = -1;
                                container.busy = false;
                                container.layer = 0;
                                eltActive.setFrame(spawnTable[type][sx]);
                                break;
                            }
                            case 2:
                            case 3: {
                                if (container.busy) {
                                    eltActive.setFrame(spawnTable[type][sx]);
                                    continue;
                                }
                                if (boardCells[container.posX][container.posY] != -1
                                        && boardCells[container.posX][container.posY] != 0
                                        && boardCells[container.posX][container.posY] != 14) {
                                    eltActive.setFrame(spawnTable[type][sx]);
                                    container.busy = true;
                                    break;
                                }
                                boardCells[container.posX][container.posY] = 14;
                                container.layer = 0;
                                eltActive.play(spawnTable[type][sx], 0);
                                eltActive.speed = fillValue[difficulty];
                                break;
                            }
                            case 4: {
                                if (container.busy || boardCells[container.posX][container.posY] != 14) {
                                    eltActive.setFrame(spawnTable[type][sx]);
                                    break;
                                }
                                container.layer = 0;
                                eltActive.play(altSpawnTable[type][sx], 0);
                                eltActive.speed = fillValue[difficulty];
                                boardCells[container.posX][container.posY] = -11;
                                break;
                            }
                        }
                        eltActive.animateStep();
                        break;
                    }
                    case 7: {
                        if (container.type == 29) {
                            ++exitCount;
                        }
                        // Each tick this rewrites the cell's code, so a cell cleared by a pickup
                        // gets its code back on the next pass.
                        boardCells[container.posX][container.posY] = (byte) (type + 3);
                        eltActive.animateStep();
                        break;
                    }
                    case 8: {
                        eltActive.animateStep();
                        break;
                    }
                }
            }
            if (timeLeft < 0) {
            }
        }
        // A lost kind-6 object is detected by count alone. All type 11 objects are dropped and
        // every roster position is rebuilt and marked 14.
        if (rosterData != null && trapCount < rosterData.length) {
            int actorCounter2 = this.actorList.size();
            while (--actorCounter2 >= 0) {
                if (((Actor) this.actorList.elementAt(actorCounter2)).type != 11) continue;
                this.actorList.removeElementAt(actorCounter2);
            }
            for (int i6 = 0; i6 < rosterData.length; ++i6) {
                this.addObject(11, rosterData[i6][0], rosterData[i6][1], null);
                boardCells[rosterData[i6][0]][rosterData[i6][1]] = 14;
            }
        }
        // Fewer than two type 29 objects means one was lost. Both are removed and placed again at
        // the stored portal cells, but not on autofill passes.
        if (exitCount < 2 && portals[0][0] > -1 && !autofill) {
            int actorCounter2 = this.actorList.size();
            while (--actorCounter2 >= 0) {
                if (((Actor) this.actorList.elementAt(actorCounter2)).type != 29) continue;
                this.actorList.removeElementAt(actorCounter2);
            }
            this.setPiece(0, portals[0][0], portals[0][1]);
            this.setPiece(1, portals[1][0], portals[1][1]);
        }
        // With no type 13 left and no sweep running, phaseTimer returns to 1 and doorCount to 0.
        if (!animateExit) {
            phaseTimer = 1;
            doorCount = 0;
        }
    }

    /**
     * Each follower moves two entries along owner per call and is dropped once past the end. With
     * 5 entries, pathIndex goes 2, then 4, then 6, which removes it.
     */
    private static void advancePath(Vector actorList, Vector owner) {
        int actorCounter = actorList.size();
        while (--actorCounter >= 0) {
            Actor eltActor;
            (eltActor = (Actor) actorList.elementAt(actorCounter)).pathIndex += 2;
            if (eltActor.pathIndex >= owner.size()) {
                actorList.removeElementAt(actorCounter);
                continue;
            }
            Actor a = (Actor) owner.elementAt(eltActor.pathIndex);
            eltActor.posX = a.posX;
            eltActor.posY = a.posY;
        }
    }
}
