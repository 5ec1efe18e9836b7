import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
    private int lives, cameraY, frameCounter, animTimer, lastKey = -1,
            frameTick, state, elapsedTime;
    private TextLayout form;
    private static boolean quitRequested;
    private boolean needsRedraw;
    private static Random random = new Random();
    private BitmapFont layoutMetrics, secondaryMap;
    private boolean dirty;
    private String[] textLines;
    private String titleText, footerText, caption, hintText, label;
    public static boolean autoPlay;
    private ResourceCache buffer = new ResourceCache();
    private static final int[] keyCodes = {44, 45, 47, 46, 4};
    private int hudHeight;
    private SpriteSheet hudSprite;
    private Sprite[] layers;
    private Sprite cursorSprite, backgroundSprite;
    private SpriteSheet enemySheet;
    private Sprite arrowSprite;
    private boolean dirty2;
    private SpriteSheet defaultSheet;
    private static int[] backgroundColors = {49152, 171709, 16777215, 15814687,
            16777215};
    private int activeCount, alarmTimer, bonusTimer, cursorCol, cursorRow;
    private byte[][] cellState = {{-1, -1, -1}, {-1, -1, -1}};
    private int lives2, frameTimer, canMove;
    private Vector actorList = new Vector(), effects = new Vector();
    private int doorCount, hitCount;
    private boolean dirty3;
    private static byte[][] boardCells, tileGrid;
    private byte[][] distanceMap;
    private Vector actors = new Vector();
    public static int difficulty, levelIndex;
    private static int animFrame;
    private static int[] bestCounts = new int[5];
    private static int[][] counters = new int[5][2];
    private static byte[] levelTargets = {5, 11, 17, 23, -1};
    private static int[] defaultValues = {1966082, -1, -1, -1, -1};
    private boolean demoMode;
    private SpriteSheet bossSprite;
    private Sprite arrowSprite2;
    private static final byte[][] pairTable = {{5, 18}, {9, 18}, {12, 3},
            {2,
                    3}};
    private int clipX;
    private boolean bossActive;
    private int clipY, clipW, animState;
    private Vector effects2 = new Vector();
    private int countdown, anim;
    private boolean finished2;
    private static int currentBonus;
    private int cursorX, bonusScore, cursorW, ageTimer, boardWidth, boardHeight;
    private static boolean firstRun;
    private static final byte[] bytePairs;

    private boolean bossSpawned;
    private ProgressBar progressBar;
    private int lap;
    public static int boardCols, boardRows;
    public static boolean portrait;
    public static int boardPixelWidth, screenH;
    private BitmapFont commandSet;
    private Image bannerImage;
    private String goalText;
    private byte[][] doorPoints;
    private int boardX, boardY;
    private byte[][] bgCells;
    private int animTarget;
    private boolean hitLeft, hitRight, hitTop, hitBottom, blocked;
    private int marginX, offsetX, offsetY;
    private byte[] channelVolume = new byte[4];
    private short[] channelTimers = new short[4], channelPitch = new short[4];
    private boolean animating;
    private int bonusCount2, bonusCounter2;
    private boolean firstFrame = true;
    private int shapeIndex;
    private boolean exitOpen;
    private int extraCount;

    /**
     * Paints the board and then centres the current form over it. Nothing is drawn while dirty is
     * set.
     */
    public final void render(Graphics graphics) {
        try {
            if (dirty) return;
            int width = boardPixelWidth, height = screenH;
            if (frameTick == 6 && !demoMode) {
                paintBoard(graphics);
                GameState self = this;
                if (self.demoMode) return;
                int viewW = DeviceUtil.getWidth(), viewH = DeviceUtil
                        .getHeight();
                int boxW = self.form.getWidth(), boxH = self.form.getHeight();
                int left = (viewW - boxW) >> 1, top = (viewH - boxH) >> 1;
                self.progressBar.draw(graphics, left, top, boxW, boxH);
                self.form.draw(graphics, left, top);
                return;
            }
            paintBoard(graphics);
            if (form == null) return;
            // With frameTick 9 on the difficulty's default layout, only the board is painted.
            if (frameTick == 9 &&
                    animTarget == defaultValues[difficulty]) return;
            int left = (width - form.getWidth()) >> 1,
                    top = (height - form.getHeight()) >> 1;
            // The first frame after setup paints only the board and skips the overlay once.
            if (firstFrame) {
                firstFrame = false;
                return;
            }
            // The bar covers 9/10 of the form height, moved down by half of the remaining tenth
            // plus 1. Example: form height 100 gives a bar 90 high starting at top + 6.
            progressBar.draw(graphics, left,
                    top +
                            (form.getHeight() / 10) / 2 + 1,
                    form.getWidth(), form.getHeight() * 9 / 10);
            form.draw(graphics, left, top);
        } catch (Exception e) {
            // A failed paint is swallowed, so that frame is simply left incomplete.
            e.toString();
        }
    }

    /**
     * Replaces any open form. Text is wrapped to 80% of the screen width, e.g. 192 pixels on a
     * 240-pixel screen.
     */
    private void showMessage(String text) {
        closeMenu();
        DeviceUtil.clearScreen();
        form = new TextLayout();
        form.setLayout(1, 1, 3);
        form.setFonts(commandSet, commandSet, commandSet);
        form.setAlignment(2);
        form.addText(0, 1, text, (MenuOption) null, 0);
        int viewH = DeviceUtil.getHeight();
        int maxWidth = (DeviceUtil.getWidth() << 3) / 10;
        int top = form.computeHeight(maxWidth, viewH);
        form.setPosition(maxWidth, top);
        Game.display.refresh();
    }

    private void closeMenu() {
        if (form != null) {
            form.release();
            form = null;
        }
    }

    /**
     * Events 0 and 1 are press and release; event 3 only records the key, and any other event
     * changes no bits.
     */
    public final void handleKey(int keyCode, int event) {
        if (form != null) form.handleKey(keyCode, event);
        if (event != 0 && event != 1) {
            if (event == 3) this.lastKey = keyCode;
            return;
        }
        int gameKey = DeviceUtil.mapKey(keyCode);
        int mask = 0;
        // Digit, '*' and '#' keys each map to one bit; other keys give mask 0 and change nothing.
        switch (gameKey) {
            case 35:
                mask = 2048;
                break;
            case 42:
                mask = 1024;
                break;
            case 48:
                mask = 32;
                break;
            case 49:
                mask = 64;
                break;
            case 50:
                mask = 4;
                break;
            case 51:
                mask = 128;
                break;
            case 52:
                mask = 1;
                break;
            case 53:
                mask = 16;
                break;
            case 54:
                mask = 2;
                break;
            case 55:
                mask = 256;
                break;
            case 56:
                mask = 8;
                break;
            case 57:
                mask = 512;
        }
        // A press sets the bit in both the held mask (frameCounter) and the latched mask
        // (animTimer); a release clears only the held mask.
        if (event == 0) {
            frameCounter |= mask;
            animTimer |= mask;
        } else frameCounter &= ~mask;
    }

    /**
     * The form takes pointer input first. Otherwise only event 0 is handled, and the board origin
     * is computed as when the board is drawn.
     */
    public final void handlePointer(int px, int py, int event) {
        if (form != null) {
            form.handlePointer(px, py, event);
            return;
        }
        if (event == 0) {
            int baseX = ((DeviceUtil.getWidth() - boardWidth) >> 1) +
                    offsetX, baseY = Math
                    .max(layoutMetrics.getHeight(),
                            (DeviceUtil
                                    .getHeight() -
                                    boardHeight)
                                    >> 1) +
                    offsetY;
            Marker first = (Marker) actors.elementAt(0);
            int markX = baseX + first.col * 14,
                    markY = baseY + first.row * 14;
            // Sides 0 and 1 split the tap left or right of the marker, sides 2 and 3 above or
            // below it.
            switch (first.side) {
                case 0:
                case 1:
                    if (px < markX) hitLeft = true;
                    else hitRight = true;
                    break;
                case 2:
                case 3:
                    if (py < markY) hitTop = true;
                    else hitBottom = true;
            }
        }
    }

    public static void requestQuit() {
        quitRequested = true;
    }

    /**
     * Input is cleared so keys held before the stop do not stay active.
     */
    public final void stop() {
        clearInput();
        needsRedraw = true;
        Game.display.refresh();
    }

    public final void reset() {
        firstRun = false;
        needsRedraw = true;
        closeMenu();
        state = 1;
        refreshScreen();
    }

    private void clearInput() {
        lastKey = -1;
        frameCounter = 0;
        animTimer = 0;
    }

    /**
     * Earlier effects are stopped first so only one plays. While firstFrame is set, only frameTick
     * 6 plays its sound.
     */
    private void updateSound() {
        DeviceUtil.stopEffects();
        switch (frameTick) {
            case 0:
                DeviceUtil.playEffect(9, 0);
                return;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (!firstFrame || frameTick == 6) DeviceUtil.playEffect(1, 0);
                break;
            case 3:
                if (!firstFrame) {
                    DeviceUtil.playEffect(23, 0);
                    if (autoPlay)
                        DeviceUtil.playEffect(13, 0);
                }
        }
    }

    /**
     * The remainder lies in (-bound, bound), so abs gives 0 to bound - 1; a bound of 0 throws
     * ArithmeticException.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Resets every per-level field, reads the level stream, lays out the board and pre-renders the
     * static background into bannerImage.
     */
    private void initLevel(boolean keepProgress) {
        GameState self;
        doorPoints = null;
        hitLeft = hitRight = hitTop = hitBottom = blocked = false;
        alarmTimer = hitCount = 0;
        lap = 1000;
        extraCount = 80;
        exitOpen = false;
        shapeIndex = 0;
        bonusScore = cursorW = ageTimer = bonusCount2 = 0;
        bossSpawned = demoMode = false;
        countdown = 3000;
        anim = 30000;
        bonusCounter2 = marginX = offsetX = offsetY = 0;
        effects.removeAllElements();
        // cursorX takes currentBonus before it is zeroed further down, so it holds the bonus
        // carried from the previous level.
        cursorX = currentBonus;
        bonusTimer = 500;
        doorCount = 0;
        byte doorSlots = 0;
        lives = 0;
        cameraY = 500;
        cursorCol = cursorRow = -1;
        // Demo mode needs the level to match the difficulty's target and autoPlay to be off; the
        // -1 entry for difficulty 4 never matches a non-negative level.
        if (levelIndex != levelTargets[difficulty] || autoPlay) {
            demoMode = false;
        } else {
            demoMode = true;
            effects2.removeAllElements();
            switch (difficulty) {
                case 3:
                    try {
                        bossSprite = ResourceLoader.load(2293761, false, buffer);
                    } catch (Exception e) {
                    }
                    animState = 0;
                    clipX = 4;
                    arrowSprite2 = new Sprite(bossSprite);
                    arrowSprite2.setFrame(6);
                    for (int i = 0; i < pairTable.length; i++) {
                        effects2.addElement(new Actor(pairTable[i][0],
                                pairTable[i][1], 100));
                        ((Actor) effects2.lastElement())
                                .sprite = new Sprite(
                                bossSprite);
                        ((Actor) effects2.lastElement()).sprite
                                .setFrame(4);
                    }
                    break;
                case 1:
                    try {
                        bossSprite = ResourceLoader.load(2293760, false, buffer);
                    } catch (Exception e) {
                    }
                    arrowSprite2 = new Sprite(bossSprite);
                    arrowSprite2.setFrame(13);
                    animState = 0;
                    clipX = 4;
                    // boardCols still has the value from the previous layout here, because it is
                    // recomputed only after the level stream is read. The head actor (kind 90) and
                    // the first kind-91 actor share that column.
                    effects2.addElement(new Actor(boardCols - 1, 0, 90));
                    ((Actor) effects2.lastElement()).sprite = new Sprite(bossSprite);
                    for (int i = 0; i < 5; i++) {
                        effects2.addElement(new Actor(boardCols - 1 + i, 0, 91));
                        ((Actor) effects2.lastElement()).sprite = new Sprite(bossSprite);
                    }
                    break;
                case 0:
                    try {
                        bossSprite = ResourceLoader.load(2293760, false, buffer);
                    } catch (Exception e) {
                    }
                    animState = 0;
                    clipX = 4;
                    arrowSprite2 = new Sprite(defaultSheet);
                    arrowSprite2.setFrame(0);
                    break;
            }
        }
        actors.removeAllElements();
        // A Marker is always added first, so actors.elementAt(0) in handlePointer has an element
        // to read.
        actors.addElement(new Marker());
        actorList.removeAllElements();
        // Every cellState slot is reset to -1 for the new level.
        for (int i = 0; i < cellState.length; i++)
            for (int j = 0; j < cellState[i].length; j++)
                cellState[i][j] = -1;
        DataInputStream stream;
        self = this;
        int pieceIndex = 0;
        if (autoPlay) {
            // animTarget records the layout id that was loaded; render compares it with
            // defaultValues[difficulty] to decide whether to skip the overlay.
            animTarget = 1966098;
            stream = DeviceUtil.openStream(1966098);
        } else {
            animTarget = levelLayout[levelIndex][animFrame];
            stream = DeviceUtil
                    .openStream(levelLayout[levelIndex][animFrame]);
        }
        try {
            // Level stream layout: byte plane count, short rows, short cols, byte layer-sprite
            // count, then plane count × rows × cols cell bytes. Every plane is read into the same
            // boardCells, so the last plane in the stream is the one kept.
            byte planeCount = stream.readByte();
            short mapRows = stream.readShort(), mapCols = stream.readShort();
            layers = new Sprite[stream.readByte()];
            for (int i = 0; i < layers.length; i++) {
                layers[i] = new Sprite(hudSprite);
                layers[i].setFrame(i);
            }
            // Grids are fixed at 14 × 19, so a stream with more than 14 rows or 19 columns throws
            // ArrayIndexOutOfBoundsException, which the IOException handler below does not catch.
            boardCells = new byte[14][19];
            tileGrid = new byte[14][19];
            distanceMap = new byte[14][19];
            for (int plane = planeCount - 1; plane >= 0; plane--) {
                for (int row = 0; row < mapRows; row++) {
                    int rowAlias = row;
                    byte[] rowCells = boardCells[rowAlias];
                    for (int col = 0; col < mapCols; col++) {
                        int colAlias = col;
                        rowCells[colAlias] = stream.readByte();
                        // A cell value of 4 (keyCodes[4]) or more marks the tile as 1, anything
                        // lower as 0; object entries below then overwrite single tiles with their
                        // own codes.
                        if (rowCells[colAlias] >= keyCodes[4]) tileGrid[rowAlias][colAlias] = 1;
                        else
                            tileGrid[rowAlias][colAlias] = 0;
                    }
                }
            }
            // Object section: byte group count; per group one skipped byte and an int entry count;
            // per entry byte type, short row, short col, byte data length and that many data
            // bytes. A negative length throws NegativeArraySizeException.
            byte groupCount = stream.readByte();
            for (int group = 0; group < groupCount; group++) {
                stream.readByte();
                int entryCount = stream.readInt();
                for (int entry = 0; entry < entryCount; entry++) {
                    byte objType = stream.readByte();
                    short cellRow = stream.readShort();
                    short cellCol = stream.readShort();
                    byte dataLen;
                    byte[] data = new byte[dataLen = stream.readByte()];
                    for (int idx = 0; idx < dataLen; idx++) data[idx] = stream.readByte();
                    switch (objType) {
                        case 0:
                            self.spawnActor(cellRow, cellCol, 0, 0);
                            break;
                        case 1:
                            self.spawnActor(cellRow, cellCol, 2, 0);
                            break;
                        case 2:
                            self.spawnActor(cellRow, cellCol, 1, 0);
                            break;
                        case 3:
                            self.spawnActor(cellRow, cellCol, 3, 0);
                            break;
                        case 17:
                            self.actors.addElement(new Marker());
                            self.spawnActor(cellRow, cellCol, 0, 1);
                            break;
                        case 18:
                            self.actors.addElement(new Marker());
                            self.spawnActor(cellRow, cellCol, 2, 1);
                            break;
                        case 19:
                            self.actors.addElement(new Marker());
                            self.spawnActor(cellRow, cellCol, 1, 1);
                            break;
                        case 20:
                            self.actors.addElement(new Marker());
                            self.spawnActor(cellRow, cellCol, 3, 1);
                            break;
                        case 26:
                            self.cursorCol = (byte) cellRow;
                            self.cursorRow = (byte) cellCol;
                            break;
                        case 29:
                            self.setPiece(pieceIndex, cellRow, cellCol);
                            pieceIndex++;
                            break;
                        case 33:
                            tileGrid[cellRow][cellCol] = 36;
                            self.addObject(33, cellRow, cellCol, data);
                            break;
                        // Type 13 counts a door and then falls through, so it also gets tile code
                        // type + 3 and an object with no data.
                        case 13:
                            self.doorCount++;
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 27:
                        case 34:
                            // Only type 11 is counted here; this count sizes doorPoints after the
                            // loop.
                            if (objType == 11) doorSlots++;
                            tileGrid[cellRow][cellCol] = (byte) (objType + 3);
                            self.addObject((int) objType, (int) cellRow, (int) cellCol, (byte[]) null);
                            break;
                        case 5:
                            tileGrid[cellRow][cellCol] = 8;
                            self.addObject(5, cellRow, cellCol, data);
                            break;
                        case 6:
                            tileGrid[cellRow][cellCol] = 9;
                            // Type 6 takes two tiles side by side and type 7 two stacked tiles, so
                            // the stored cell must leave room for the second tile inside the 14 ×
                            // 19 grid.
                            tileGrid[cellRow][cellCol + 1] = 9;
                            self.addObject(6, cellRow, cellCol, data);
                            break;
                        case 7:
                            tileGrid[cellRow][cellCol] = 10;
                            tileGrid[cellRow + 1][cellCol] = 10;
                            self.addObject(7, cellRow, cellCol, data);
                    }
                }
            }
            // If reading fails before this point, doorPoints stays null from the reset at the top,
            // which is why it is null-checked before use further down.
            doorPoints = new byte[doorSlots][2];
            stream.close();
        } catch (IOException e) {
        }
        self = this;
        // portrait is set when width ≥ height. flipAll runs once when the orientation differs from
        // the last level, and again whenever portrait is set, with the size recomputed after each
        // flip.
        boolean wasPortrait = portrait;
        boardPixelWidth = DeviceUtil.getWidth();
        screenH = DeviceUtil.getHeight();
        if (boardPixelWidth >= screenH) {
            boardCols = 19;
            boardRows = 14;
            portrait = true;
        } else {
            boardCols = 14;
            boardRows = 19;
            portrait = false;
        }
        if (wasPortrait != portrait) flipAll();
        computeSize();
        if (portrait) {
            boardPixelWidth = DeviceUtil.getWidth();
            screenH = DeviceUtil.getHeight();
            boardCols = 19;
            boardRows = 14;
            flipAll();
            computeSize();
        }
        // order actors by descending priority, then move kind 13 ahead of the others
        int swapped;
        // Swapping only on a strict < keeps equal priorities in load order.
        do {
            swapped = 0;
            for (int idx = 0; idx < self.actorList.size() - 1; idx++)
                if (((Actor) self.actorList.elementAt(idx))
                        .priority <
                        (
                                (
                                        Actor) self.actorList
                                        .elementAt(idx
                                                + 1))
                                .priority) {
                    swapElements(self.actorList, idx, idx + 1);
                    swapped = 1;
                }
        } while (swapped != 0);
        int swapped2;
        // This pass is also stable, so kind-13 actors stay sorted by priority among themselves.
        do {
            swapped2 = 0;
            for (int idx2 = 0; idx2 < self.actorList.size() - 1; idx2++)
                if (((Actor) self.actorList.elementAt(idx2
                        + 1)).kind == 13 && ((Actor) self.actorList.elementAt(idx2)).kind != 13) {
                    swapElements(self.actorList, idx2, idx2 + 1);
                    swapped2 = 1;
                }
        } while (swapped2 != 0);
        drawSprites();
        int oy = 0, ox = 0;
        GameState self3;
        Graphics g;
        self3 = this;
        int viewW = DeviceUtil.getWidth(), viewH = DeviceUtil.getHeight();
        // Example: 19 columns give bannerW = 19 × 14 + 42 = 308. The offscreen image is never
        // smaller than the view and is recreated only when its size changes.
        int contentH = boardRows * 14 + self3.footerY() + 21,
                bannerW = boardCols * 14 + 42, bannerH = contentH;
        if (bannerW < viewW) bannerW = viewW;
        if (bannerH < viewH) bannerH = viewH;
        if (self3.bannerImage == null || bannerW != self3.bannerImage.getWidth() ||
                bannerH != self3.bannerImage.getHeight())
            self3.bannerImage = Image.createImage(bannerW, bannerH);
        g = self3.bannerImage.getGraphics();
        int originX = (bannerW - self3.boardWidth) >> 1,
                originY = Math.max(self3.footerY(), (viewH - self3.boardHeight) >> 1);
        self3.boardX = originX;
        self3.boardY = originY;
        g.setColor(backgroundColors[difficulty]);
        g.fillRect(0, 0, self3.bannerImage.getWidth(), self3.bannerImage.getHeight());
        oy = originY;
        ox = originX;
        if (self3.isOutOfBounds()) {
            GameState self5 = self3;
            int spanW = boardCols * 14, spanH = boardRows * 14,
                    startX = -(14 - ox % 14), startY = -(14 - oy % 14);
            for (int row = 0; row < self5.bgCells.length; row++) {
                int px0 = row * 14 + startX;
                for (int col = 0; col < self5.bgCells[row].length; col++) {
                    int py0 = col * 14 + startY;
                    // Only tiles outside, or within one tile of, the board border are drawn.
                    if (px0 < ox + 14 || px0 > ox + spanW - 14 || py0 < oy +
                            14 ||
                            py0 > oy + spanH - 14) {
                        self5.cursorSprite.setFrame(self5.bgCells[row][col]);
                        self5.cursorSprite.setPosition(px0, py0);
                        self5.cursorSprite.draw(g);
                    }
                }
            }
            for (int idx = 0; idx < boardCols; idx++) {
                self5.cursorSprite.setFrame(56);
                self5.cursorSprite.setPosition(ox + idx * 14, oy);
                self5.cursorSprite.draw(g);
                self5.cursorSprite.setFrame(57);
                self5.cursorSprite.setPosition(ox + idx * 14, oy +
                        spanH);
                self5.cursorSprite.draw(g);
            }
            for (int idx = 0; idx < boardRows; idx++) {
                self5.cursorSprite.setFrame(58);
                self5.cursorSprite.setPosition(ox, oy + idx * 14);
                self5.cursorSprite.draw(g);
                self5.cursorSprite.setFrame(59);
                self5.cursorSprite.setPosition(ox + spanW, oy + idx * 14);
                self5.cursorSprite.draw(g);
            }
        } else {
            int off = 0;
            if (portrait) off = 4;
            // Edge frames come from keyCodes[0..3], shifted by 4 in portrait.
            self3.cursorSprite.setFrame(keyCodes[1] +
                    off);
            self3.cursorSprite.setPosition(ox, oy);
            self3.cursorSprite.draw(g);
            self3.cursorSprite.setFrame(keyCodes[0] +
                    off);
            self3.cursorSprite.setPosition(ox + self3.boardWidth, oy);
            self3.cursorSprite.draw(g);
            self3.cursorSprite.setFrame(keyCodes[3] +
                    off);
            self3.cursorSprite.setPosition(ox, oy);
            self3.cursorSprite.draw(g);
            self3.cursorSprite.setFrame(keyCodes[2] +
                    off);
            self3.cursorSprite.setPosition(ox, oy + self3.boardHeight);
            self3.cursorSprite.draw(g);
        }
        if (difficulty == 1) {
            g.setColor(backgroundColors[difficulty]);
            g.drawRect(originX - 1, originY, self3.boardWidth, self3.boardHeight);
        }

        int emptyKey = keyCodes[4];
        int col = boardCols;
        while (--col >= 0) {
            byte[] cells = boardCells[col];
            int px = originX + col * 14;
            int row = boardRows;
            while (--row >= 0) {
                int py = originY + row * 14;
                // Cells equal to keyCodes[4] are drawn with layer 0. Every other cell value must
                // be a valid index into layers.
                if (cells[row] != emptyKey) {
                    self3.layers[cells[row]].setPosition(px, py);
                    self3.layers[cells[row]].draw(g);
                } else {
                    self3.layers[0].setPosition(px, py);
                    self3.layers[0].draw(g);
                }
            }
        }
        finished2 = false;
        bossActive = false;
        // Movement stays locked while doors remain or a boss has spawned.
        if (this.doorCount > 0 || bossSpawned) canMove = 0;
        else canMove = 1;
        clipW = -1;
        animating = false;
        clipY = 0;
        dirty3 = false;
        activeCount = 5;
        if (doorPoints != null) {
            for (int idx = 0; idx < doorPoints.length; idx++) {
                doorPoints[idx][0] = -1;
                doorPoints[idx][1] = -1;
            }
        }
        lives2 = 0;
        // The background frame is capped at 3 for the higher difficulties.
        backgroundSprite.setFrame(Math.min(difficulty, 3));
        frameTimer = 3000;
        dirty2 = false;
        arrowSprite.setFrame(0);
        arrowSprite.setSpeed(0);

        int chan = 4;
        while (--chan >= 0) {
            channelTimers[chan] = 20;
            channelPitch[chan] = 0;
            channelVolume[chan] = 0;
        }
        int size = actors.size();
        while (--size >= 0) ((Marker) actors.elementAt(size)).timer = 250;
        hudHeight = 80;
        currentBonus = 0;
        // The best count is carried over only when the saved counters point at this exact level
        // and frame.
        if (counters[difficulty][0] == levelIndex &&
                counters[difficulty][1] ==
                        animFrame)
            currentBonus += bestCounts[difficulty];
        // Demo levels use a fixed goal text; other levels fill text 91 with bytePairs[difficulty].
        if (demoMode) goalText = DeviceUtil.getText(90);
        else
            goalText = DeviceUtil.format(DeviceUtil.getText(91),
                    new String[]{Integer.toString(bytePairs[difficulty])});
    }
}
