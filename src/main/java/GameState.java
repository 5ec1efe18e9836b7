import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * The main gameplay controller for the grid-based board: level tables,
 * board layout, sprites and the texts shown during play.
 */
public final class GameState
{
   private int scrollX;
   private int scrollY;
   private int menuIndex;
   private int menuCount;
   private int selectedItem = -1;
   private int moveCount;
   private int state;
   private int stateTimer;
   private GameCanvas canvas;
   private static boolean cheatMode;
   private boolean paused;
   private static Random random = new Random();
   private BitmapFont boldFont;
   private BitmapFont menuFont;
   private boolean dirty;
   private static int bestLevel;
   private String[] labels;
   private String titleText;
   private String footerText;
   private String caption;
   private String hintText;
   private String footerText2;
   private String nameText;
   private String label;
   private String helpText;
   private String bestPrefix;
   private String recordPrefix;
   private String bonusLabel;
   private String failMessage;
   private String hintText2;
   public static boolean autoPlay;
   private static final byte[][] frameMap = {
      { 0, 1, 3, 4, 5, 6, 7, 19, 20, 21, 8, 10, 9, 22, 22, 44, 25, 26, 27, 28, 33, 34,
        35, 15, 16, 36, 37, 38, 39, 41, 40, 43 },
      { 12, 32, 14, 14, 14, 32, 12, -1, -1, -1, -1, -1, -1, 29, 29, 31, -1, -1, -1, -1, -1, -1, -1, 15, 16, -1, -1,
        -1, -1, -1, -1, 29 }
   };
   private ResourceCache buffer = new ResourceCache();
   private static final int keyCodes[] = {
      44, 45, 47, 46, 4
   };
   private int selectionIndex;
   private SpriteSheet hudSprite;
   private Sprite[] layers;
   private Sprite cursorSprite;
   private SpriteSheet bgSprite;
   private Sprite backgroundSprite;
   private SpriteSheet enemySheet;
   private Sprite arrowSprite;
   private Sprite centerPath;
   private Sprite bodySprite;
   private boolean loaded;
   private SpriteSheet backgroundData;
   private Sprite backgroundLayer;
   private SpriteSheet bombSheet;
   private SpriteSheet defaultSheet;
   private static int[] backgroundColors = {
      49152, 171709, 16777215, 15814687, 16777215
   };
   private static int[] colorTableB = {
      49152, 10874879, 10598604, 15814687, 16777215
   };
   private Sprite iconSprite;
   private int boardX;
   private int boardY;
   private static final int[] speedTable = {
      32, 45, 22, 80, 87
   };
   private static final byte[][] spawnTable = {
      { -1 }, { -1 }, { -1 }, { -1 }, { 0 }, { 5 }, {
          30, 41, 20, 63, 85
      }, {
          28, 40, 18, 61, 83
      }, { 3 }, { 4 }, { 8 }, {
          35, 50, 10, 67, 90
      }, { -1 }, { 17 }, {
          36, 58, 13, 72, 91
      }, {
          37, 49, 14, 74, 92
      }, { 15 }, { -1 }, { -1 }, { -1 }, { -1 }, { 13 }, { 14 }, { 15 }, { 16 }, { 17 }, {
          27, 39, 6, 60, 82
      },
      { 12 }, { 24 }, {
          26, 38, 25, 59, 81
      }, { 31 }, { 32 }, { 33 }, {
          0, 1, 2, 3, 3
      }, { 99 }, {
          98
      }
   };
   private static final byte[][] altSpawnTable = {
      { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 31, 44, 21, 64, 86 }, { 29, 43, 19, 62, 84 },
      { -1 }, { -1 }, { -1 }, { 34, 48, 9, 66, 89 }, { -1 }, { 16 }, { 46, 94, 1, 73, 93 }, { -1, -1, -1, -1, -1 }, { -1 }, { -1 },
      { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 27, 39, 6, 60, 82 }, { 12 }, { -1 }, { -1, -1, -1, -1, -1 }, { -1 },
      { -1 }, { -1 }, { -1, -1, -1, -1, -1 }, { -1 }, { -1 }
   };
   private int cursorState;
   private int cursorCol;
   private int cursorRow;
   /**
    * Two pieces, each {x, y, flag}, as written by setPiece.
    */
   private byte[][] cellState = { { -1, -1, -1 }, { -1, -1, -1 } };
   private int cellWidth;
   private int cellHeight;
   private static final byte[] fillValue = { 3, 3, 3, 3, 3 };
   private int itemCount;
   private Vector actorList = new Vector();
   private Vector effects = new Vector();
   private int offsetX;
   private int offsetY;
   private boolean shouldShake;
   public static byte[][] boardCells;
   public static byte[][] tileGrid;
   private byte[][] distanceMap;
   private Vector actors = new Vector();
   public static int difficulty;
   public static int levelIndex;
   private static int bonusCounter;
   public static int difficulty2 = 1;
   private static int bestCounts[] = new int[5];
   private static int counters[][] = new int[5][2];
   private static int bonusCount;
   private static int bonusTime;
   private static boolean bonusUnlocked;
   private static int[][] levelData = {
      { 1966081 }, { 1966083, 1966084 }, { 1966085, 1966086, 1966087 },
      { 1966088, 1966089, 1966090, 1966091 }, { 1966092, 1966093, 1966094, 1966095, 1966096 }, { 1966097 }, { 1966081 },
      { 1966083, 1966084 }, { 1966085, 1966086, 1966087 }, { 1966088, 1966089, 1966090, 1966091 },
      { 1966092, 1966093, 1966094, 1966095, 1966096 }, { 1966097 }, { 1966081 }, { 1966083, 1966084 },
      { 1966085, 1966086, 1966087 }, { 1966088, 1966089, 1966090, 1966091 },
      { 1966092, 1966093, 1966094, 1966095, 1966096 }, { 1966097 }, { 1966081 }, { 1966083, 1966084 },
      { 1966085, 1966086, 1966087 }, { 1966088, 1966089, 1966090, 1966091 },
      { 1966092, 1966093, 1966094, 1966095, 1966096 }, { 1966097 }
   };
   private static int[][] score;
   private static final int lvlGroupA[][] = {
      { 1966081 }, { 1966083, 1966084 }, { 1966085, 1966086, 1966087 },
      { 1966088, 1966089, 1966090, 1966091 }, { 1966092, 1966093, 1966094, 1966095, 1966096 },
      { 1966097 }
   };
   private static final int lvlGroupB[][] = {
      { 2031629 }, { 2031630, 2031631 }, { 2031632, 2031633, 2031634 },
      { 2031635, 2031636, 2031637, 2031638 },
      { 2031639, 2031640, 2097152, 2097153, 2097154 }, { 2097155 }
   };
   private static final int lvlGroupC[][] = {
      { 1966099 }, { 1966100, 1966101 }, { 2031616, 2031617, 2031618 },
      { 2031619, 2031620, 2031621, 2031622 },
      { 2031623, 2031624, 2031625, 2031626, 2031627 }, { 2031628 }
   };
   private static final int lvlGroupD[][] = {
      { 2097156 }, { 2097157, 2097158 }, { 2097159, 2097160, 2097161 },
      { 2097162, 2097163, 2097164, 2097165 },
      { 2097166, 2097167, 2097168, 2097169, 2097170 }, { 2097171 }
   };
   private int lives;
   /**
    * Static fields initialise in textual order, so this takes the length of the 24-row levelData
    * literal above. Later rebuilds by initLevelData do not resize it.
    */
   public static byte[] bestScores = new byte[levelData.length];
   /**
    * Every level group has six rows, so the last row of each group is its start from indexTable
    * plus 5: 5, 11, 17, 23.
    */
   private static byte[] levelTargets = { 5, 11, 17, 23, -1 };
   public static final byte indexTable[] = {
      0, 6, 12, 18, 24
   };
   private static int defaultValues[] = {
      1966082, -1, -1, -1, -1
   };
   private boolean hintVisible;
   private SpriteSheet tileSprite;
   private Sprite secondarySprite;
   private static final byte pairTable[][] = {
      { 5, 18 }, { 9, 18 }, { 12, 3 }, { 2, 3 }
   };
   private int countdown;
   private boolean animating;
   private int idleTick;
   private int keyTimer;
   private int idleCount;
   private Vector actors2 = new Vector();
   private int frameTick;
   private int animTarget;
   private static byte cellGrid[][] = new byte[5][5];
   /**
    * Sized by a four-entry literal, so cellDone always has 4 entries.
    */
   private static boolean cellDone[] = new boolean[new int[]{ -1, -1, -1, -1 }.length];
   private Sprite frames[] = new Sprite[20];
   private boolean firstFrame;
   private static int currentBonus;
   private int borderX;
   private int borderY;
   private int charWidth;
   private int charHeight;
   private Image counterIcon;
   private Image barTileImage;
   private Image barRightCap;
   private Image barLeftCap;
   private Image barFillImage;
   private Image barEndCap;
   private Image barMidImage;
   private int trackWidth;
   private int trackHeight;
   private static boolean firstRun;
   private static final byte[] bytePairs;
   private boolean doorOpen;
   private ProgressBar progressBar;
   private int savedScore;
   public static int boardCols;
   public static int boardRows;
   public static boolean portrait;
   public static int screenWidth;
   public static int screenHeight;
   private static final byte rotateTable[];
   private BitmapFont font;
   private Image bgShaded;
   public static boolean finished;
   private String counterText;
   private byte[][] doorPoints;
   private int[] anchorOffsets;
   private int objectWidth;
   private int objectHeight;
   private byte[][] bgCells;
   private int scoreAlpha;
   private boolean scorePopActive;
   private boolean hitEdge;
   private boolean finished2;
   private boolean resetOffsets;
   private boolean resetDraw;
   private int scorePopOffsetY;
   private int scorePopValue;
   private int scorePopSpeed;
   private int scorePopVel;
   private byte[] channelVolume = new byte[4];
   private short[] channelTimers = new short[4];
   private short[] channelPitch = new short[4];
   private boolean extraActive;
   private int countdownTimer;
   private int elapsed;
   private int bonusValue;
   private boolean caught;
   private boolean done;
   private boolean showRefills = true;
   private static final int[][] shapeTable;
   private int hintTimer;
   private boolean hintFlash;
   private int lastAction;
   private static Vector pendingEvents;
   private static boolean demoMode;
   private boolean finished3;

   static  {
      byte[][] spawnPoints = { { 1, 1 }, { 2, 2 }, { 3, 2 }, { 4, 0 }, { 4, 3 }, { 9, 0 }, { 9, 1 }, { 9, 2 }, { 10, 1 }, { 10, 4 }, { 13, 0 },
            { 14, 2 }, { 15, 2 }, { 16, 1 }, { 16, 4 }, { 19, 0 }, { 20, 1 }, { 21, 1 }, { 21, 3 }, { 22, 0 } };
      bytePairs = new byte[]{ 13, 18, 23, 28 };
      boardCols = 14;
      boardRows = 19;
      screenWidth = DeviceUtil.getScreenWidth();
      screenHeight = DeviceUtil.getScreenHeight();
      rotateTable = new byte[]{
         0, 1, 3, 2, 4, 8, 8, 9, 5, 6, 13, 11, 12, 10, 16, 17, 14, 15, 18, 22, 21, 20, 19, 23, 25, 24,
         26, 30, 29, 28, 27, 31, 34, 35, 32, 33, 38, 39, 36, 37, 42, 41, 40, 43
      };
      shapeTable = new int[][]{
         {
             105, -276, 152, -255, 99, -217, 145, -163, 63, -150, 36, -98, 52, -175, 90, -180, 47,
             -210
         },
         {
             117, -267, 96, -214, 140, -152, 66, -149, 97, -112, 38, -66, 28, -20, 28, -76, 61,
             -117, 33, -167, 87, -167, 70, -254
         },
         {
             159, -252, 109, -202, 127, -175, 69, -128, 89, -63, 0, 0, 67, -67, 30, -147, 104,
             -173, 68, -193, 95, -241
         },
         {
             55, -227, 112, -170, 99, -118, 48, -111, 85, -73, 7, -49, 6, 0, -3, 0, -11, -56, 33, -83,
             19, -115, 67, -139
         },
         { 81, -122, 115, -70, 21, -69, 60, -41, 8, 0, -6, 0, 7, -37, -10, -74, 77, -97 },
         { -24, -35, 20, -17, 10, 0, -7, 0 }
      };
      pendingEvents = new Vector();
    }

    /**
     * Creates the main puzzle game logic controller and builds the level tables.
     *
     * @param font      Main font for rendering text.
     * @param menuFont  Secondary font for drawing some menus.
     * @param boldFont  Bold font used for score and messages.
     * @param progressBar  Progress bar for displaying power levels.
     */
    public GameState(BitmapFont font, BitmapFont menuFont, BitmapFont boldFont, ProgressBar progressBar) {
        // Runs initLevelData first, so the level tables and a fresh score array exist before
        // loadGameState fills them. Any earlier scores are discarded on each construction.
        new Vector();
        new Vector();
        initLevelData();
        loadGameState();
        this.font = font;
        this.progressBar = progressBar;
        this.menuFont = menuFont;
        this.boldFont = boldFont;
    }

    /**
     * Initializes the base level data tables.
     * Flattens the four level groups and their animation ids into
     * one level table.
     */
    private static void initLevelData() {
        GameState.levelData = new int[getLevelCount()][];
        AnimationIds.idleAnimationIds = new int[getLevelCount()];
        score = new int[getLevelCount()][];
        int idx = 0;
        int i = 0;
        while (i < lvlGroupA.length) {
            GameState.levelData[idx] = new int[lvlGroupA[i].length];
            score[idx] = new int[lvlGroupA[i].length];
            int j = 0;
            while (j < lvlGroupA[i].length) {
                GameState.levelData[idx][j] = lvlGroupA[i][j];
                ++j;
            }
            // Uses the group-local index i, so each frame-id array needs at least as many entries
            // as its group, six here.
            AnimationIds.idleAnimationIds[idx] = AnimationIds.idleFrameIds[i];
            ++idx;
            ++i;
        }
        i = 0;
        while (i < lvlGroupB.length) {
            GameState.levelData[idx] = new int[lvlGroupB[i].length];
            score[idx] = new int[lvlGroupB[i].length];
            int j = 0;
            while (j < lvlGroupB[i].length) {
                GameState.levelData[idx][j] = lvlGroupB[i][j];
                ++j;
            }
            AnimationIds.idleAnimationIds[idx] = AnimationIds.jumpFrameIds[i];
            ++idx;
            ++i;
        }
        i = 0;
        while (i < lvlGroupC.length) {
            GameState.levelData[idx] = new int[lvlGroupC[i].length];
            score[idx] = new int[lvlGroupC[i].length];
            int j = 0;
            while (j < lvlGroupC[i].length) {
                GameState.levelData[idx][j] = lvlGroupC[i][j];
                ++j;
            }
            AnimationIds.idleAnimationIds[idx] = AnimationIds.fallFrameIds[i];
            ++idx;
            ++i;
        }
        i = 0;
        while (i < lvlGroupD.length) {
            GameState.levelData[idx] = new int[lvlGroupD[i].length];
            score[idx] = new int[lvlGroupD[i].length];
            int j = 0;
            while (j < lvlGroupD[i].length) {
                GameState.levelData[idx][j] = lvlGroupD[i][j];
                ++j;
            }
            AnimationIds.idleAnimationIds[idx] = AnimationIds.hurtFrameIds[i];
            ++idx;
            ++i;
        }
    }

    /**
     * Initializes a 2D cell grid background array for small tiled blocks.
     * Calculates how many cells are needed to cover the screen.
     */
    private void randomizeCells() {
        // One byte per 14-pixel cell, indexed [column][row]. The +1 covers a partial last cell;
        // for example a 240-pixel width gives 240 / 14 + 1 = 18 columns.
        this.bgCells = new byte[DeviceUtil.getScreenWidth() / 14 + 1][DeviceUtil.getScreenHeight() / 14 + 1];
        int i = 0;
        while (i < this.bgCells.length) {
            int j = 0;
            while (j < this.bgCells[i].length) {
                // Each cell gets 52, 53 or 54; about 5 in 100 are then overwritten with 55.
                this.bgCells[i][j] = (byte) (GameState.randomInt(3) + 52);
                if (GameState.randomInt(100) < 5) {
                    this.bgCells[i][j] = 55;
                }
                ++j;
            }
            ++i;
        }
    }

    private int footerY() {
        // Integer arithmetic; for example a panel height of 90 gives 67.
        return this.panelHeight() * 3 / 4;
    }

    /**
     * Checks if the HUD frames do not cover the physical screen, signaling
     * that the tiled background has to be filled in.
     */
    private boolean isOutOfBounds() {
        // Frame keyCodes[1] gives the width, and frames keyCodes[1], [3] and [2] are stacked to
        // give the height. Portrait shifts them by 4, so frames 45-47 become 49-51. getBounds
        // entries 2 and 3 are used as width and height. The cursor sprite is left on the last
        // frame set here.
        final int[] bounds = new int[4];
        int frameOffset = 0;
        if (GameState.portrait) {
            frameOffset = 4;
        }
        this.cursorSprite.setFrame(GameState.keyCodes[1] + frameOffset);
        final int[] frameBounds = this.cursorSprite.getBounds(0);
        bounds[0] = frameBounds[0];
        bounds[1] = frameBounds[1];
        bounds[2] = frameBounds[2];
        int height = 0 + frameBounds[3];
        this.cursorSprite.setFrame(GameState.keyCodes[3] + frameOffset);
        height += this.cursorSprite.getBounds(0)[3];
        this.cursorSprite.setFrame(GameState.keyCodes[2] + frameOffset);
        bounds[3] = height + this.cursorSprite.getBounds(0)[3];
        if (bounds[2] < DeviceUtil.getScreenWidth()) {
            return true;
        }
        if (bounds[3] < DeviceUtil.getScreenHeight()) {
            return true;
        }
        // The shift binds looser than the subtraction, so this is half the height left over after
        // the 19 × 14 = 266-pixel board. For example a stacked height of 320 gives (320 - 266) >>
        // 1 = 27.
        if ((bounds[3] - GameState.boardRows * 14 >> 1) < this.footerY()) {
            return true;
        }
        return false;
    }

    /**
     * Copies row i of m into column i of the result. The width comes from m[0] alone, so m must be
     * non-empty and rectangular; an empty m throws on m[0] and a longer later row overflows the
     * result.
     */
    private static byte[][] transpose(final byte[][] m) {
        final byte[][] t = new byte[m[0].length][m.length];
        for (int i = 0; i < m.length; ++i) {
            for (int j = 0; j < m[i].length; ++j) {
                t[j][i] = m[i][j];
            }
        }

        return t;
    }

    /**
     * Mirrors the entities of a list across the board diagonal after the
     * board has been transposed.
     */
    private void flipEntities(final Vector v) {
        final byte first = this.cellState[0][0];
        final byte second = this.cellState[0][1];
        this.cellState[0][0] = second;
        this.cellState[0][1] = first;
        final byte third = this.cellState[1][0];
        final byte fourth = this.cellState[1][1];
        this.cellState[1][0] = fourth;
        this.cellState[1][1] = third;
        for (int i = 0; i < v.size(); ++i) {
            final Actor g = (Actor) v.elementAt(i);
            final int row = g.row;
            final int col = g.col;
            g.row = col;
            g.col = row;
            switch (g.type) {
            case 6: {
                g.type = 7;
                g.sprite.setFrame(GameState.spawnTable[7][GameState.difficulty]);
                // tileGrid is transposed before this runs in flipAll, so these indices address the
                // new layout. A type-7 piece marks the cell below it with 10; a type-6 piece marks
                // the cell to its right with 9.
                GameState.tileGrid[g.row + 1][g.col] = 10;
                break;
            }
            case 7: {
                g.type = 6;
                g.sprite.setFrame(GameState.spawnTable[6][GameState.difficulty]);
                GameState.tileGrid[g.row][g.col + 1] = 9;
                break;
            }
            case 33: {
                final byte[] steps = g.pattern;
                // Only even entries of pattern are remapped, as directions 0↔3 and 1↔2, the same
                // mapping flipAll applies to Marker.facing. Odd entries are left as they are.
                for (int j = 0; j < steps.length; j += 2) {
                    switch (steps[j]) {
                    case 0: {
                        steps[j] = 3;
                        break;
                    }

                    case 1: {
                        steps[j] = 2;
                        break;
                    }

                    case 2: {
                        steps[j] = 1;
                        break;
                    }

                    case 3: {
                        steps[j] = 0;
                        break;
                    }
                    }
                }

                g.pattern = steps;
                break;
            }
            case 90: {
                g.row = GameState.boardCols - 1;
                break;
            }
            case 91: {
                // The new row depends on the actor's index i in the vector, so reordering the
                // vector moves these actors.
                g.row = GameState.boardCols - 2 + i;
                break;
            }
            case 100: {
                // Only the first pairTable.length (4) entries of the vector are moved.
                if (i < GameState.pairTable.length) {
                    g.row = col - 1;
                }
                break;
            }
            }
        }
    }

    /**
     * Transposes the whole board with all its layers, markers and entities.
     */
    private void flipAll() {
        for (int a = 0; a < this.layers.length; ++a) {
            // The frame is picked by the layer's position a in the array, not by its current
            // frame, so layers must number at most rotateTable.length (44).
            this.layers[a].setFrame(GameState.rotateTable[a]);
        }

        GameState.boardCells = transpose(GameState.boardCells);
        this.distanceMap = transpose(this.distanceMap);
        GameState.tileGrid = transpose(GameState.tileGrid);
        final int y = this.cursorCol;
        this.cursorCol = this.cursorRow;
        this.cursorRow = y;
        for (int i = 0; i < this.actors.size(); ++i) {
            final Marker m = (Marker) this.actors.elementAt(i);
            final int x = m.col;
            m.col = m.row;
            m.row = x;
            final int w = m.width;
            m.width = m.height;
            m.height = w;
            this.flipEntities(m.tiles);
            this.flipEntities(m.tilesAlt);
            switch (m.facing) {
            case 0: {
                m.facing = 3;
                break;
            }

            case 1: {
                m.facing = 2;
                break;
            }

            case 2: {
                m.facing = 1;
                break;
            }

            case 3: {
                m.facing = 0;
                break;
            }
            }
        }

        this.flipEntities(this.effects);
        this.flipEntities(this.actors2);
        this.flipEntities(this.actorList);
    }

    static public void setSound(final boolean val) {
        GameState.autoPlay = val;
        // Enabling resets difficulty and currentBonus to 0; disabling leaves both unchanged.
        if (val) {
            GameState.difficulty = 0;
            GameState.currentBonus = 0;
        }

    }

    static public boolean isSoundEnabled() {
        return GameState.autoPlay;
    }

    static public int firstRunMode() {
        // firstRun is set by enterState(2), so this returns 3 until the game screen has loaded
        // once.
        if (GameState.firstRun) {
            return 0;
        }
        return 3;
    }

    /**
     * Searches a byte array for a value and returns its index if found,
     * otherwise -1.
     */
    static public byte indexOfByte(final byte[] values, final int value) {
        int i = values.length;
        while (--i >= 0) {
            if (values[i] == value) {
                return (byte) i;
            }
        }

        return -1;
    }

    private void setPiece(final int pos, final int x, final int y) {
        // pos must be 0 or 1, the two rows of cellState. x and y are truncated to bytes, and the
        // third entry is cleared to 0.
        this.cellState[pos][0] = (byte) x;
        this.cellState[pos][1] = (byte) y;
        this.cellState[pos][2] = 0;
        GameState.tileGrid[x][y] = 32;
        this.addObject(29, x, y, (byte[]) null);
    }

    /**
     * Runs one loading step of the game screen.
     * @param state 0 loads the texts, 1 the sprite sheets and sprites,
     *              2 the images and the level.
     */
    public final void enterState(final int state) {
        this.finished3 = false;
        if (state == 0) {
            this.closeMenu();
            this.hintText = DeviceUtil.getText(72);
            this.caption = DeviceUtil.getText(74);

            // "\\n" in the source is two characters, a backslash and an n, not a newline
            // character.
            this.nameText = "\\n" + DeviceUtil.getText(87) + " ";
            this.footerText2 = DeviceUtil.getText(68) + this.nameText;

            String levelLabel = "\\n" + DeviceUtil.getText(69) + " ";
            // Reads idleAnimationIds at levelIndex, so levelIndex must be set and initLevelData
            // must have run.
            this.label = DeviceUtil.getText(AnimationIds.idleAnimationIds[GameState.levelIndex]) + levelLabel;
            this.helpText = DeviceUtil.getText(70);

            this.bestPrefix = DeviceUtil.getText(88) + " ";
            this.recordPrefix = DeviceUtil.getText(86) + " ";
            this.bonusLabel = DeviceUtil.getText(71) + "\\n\\n";
            this.failMessage = DeviceUtil.getText(89);

            DeviceUtil.getText(73);
            this.hintText2 = DeviceUtil.getText(75);

            GameState.finished = false;
            this.dirty = false;

            // Runs before currentBonus is cleared below.
            GameState.saveProgress();

            GameState.currentBonus = 0;

            this.labels = new String[] { DeviceUtil.getText(76), DeviceUtil.getText(81), DeviceUtil.getText(82), DeviceUtil.getText(83),
                    DeviceUtil.getText(80), DeviceUtil.getText(79) + " " };

            this.titleText = DeviceUtil.getText(84);
            this.footerText = DeviceUtil.getText(85);

            this.elapsed = 0;
            return;
        }
        if (state == 1) {
            // A failing load skips every load after it in the block, with no report. The sprites
            // below are built from whatever fields were set.
            try {
                this.defaultSheet = ResourceLoader.load(2162688, false, this.buffer);
                this.hudSprite = ResourceLoader.load(2162689, false, this.buffer);
                this.bgSprite = ResourceLoader.load(2162690, false, this.buffer);
                this.backgroundData = ResourceLoader.load(2228224, false, this.buffer);
                this.enemySheet = ResourceLoader.load(2293762, false, this.buffer);
                this.bombSheet = ResourceLoader.load(2293763, false, this.buffer);
            }
            catch (final Exception e) {
            }

            this.backgroundLayer = new Sprite(this.backgroundData);
            this.backgroundLayer.setFrame(97);

            this.cursorSprite = new Sprite(this.hudSprite);
            this.backgroundSprite = new Sprite(this.bgSprite);
            this.arrowSprite = new Sprite(this.enemySheet);

            this.bodySprite = new Sprite(this.enemySheet);
            this.bodySprite.setFrame(1);
            this.arrowSprite.setFrame(0);

            this.centerPath = new Sprite(this.enemySheet);
            this.centerPath.setFrame(0);

            // Taken from frame 0 of the arrow before setMode changes it.
            this.anchorOffsets = this.arrowSprite.getBounds(0);
            this.arrowSprite.setMode(0);

            this.iconSprite = new Sprite(this.backgroundData);
            // difficulty must stay within 0..4, the length of speedTable.
            this.iconSprite.setFrame(GameState.speedTable[GameState.difficulty]);
            return;
        }
        // Needs state 1 to have run first: isOutOfBounds reads cursorSprite frames.
        if (state == 2) {
            this.counterIcon = DeviceUtil.loadImage(1114113);

            this.barTileImage = DeviceUtil.loadImage(1114114);
            this.barRightCap = DeviceUtil.loadImage(1114115);
            this.barLeftCap = DeviceUtil.loadImage(1114116);
            this.barFillImage = DeviceUtil.loadImage(1114117);
            this.barEndCap = DeviceUtil.loadImage(1114118);
            this.barMidImage = DeviceUtil.loadImage(1114119);

            // Markers are cleared before initLevel so that the new level does not inherit old
            // ones.
            this.actors.removeAllElements();

            GameState.firstRun = true;
            this.state = 1;
            // The tiled background is built only when the HUD frames do not cover the screen.
            if (this.isOutOfBounds()) {
                this.randomizeCells();
            }
            this.initLevel(true);
            this.clearInput();
            DeviceUtil.refresh();

        }

    }

}
