/*
 * Runs a grid-based snake game in which the player's chain of cells eats food until it reaches a
 * target length and then heads for a goal that opens on the board. initLevel reads a level stream
 * into the shared boardCells and grid arrays, builds the snakes and board objects, and paints the
 * fixed background into bannerImage. update advances one frame of input, food spawning, chain
 * movement, item effects and boss behaviour, and paintBoard redraws everything from the same
 * fields. Small integer codes in grid tie these parts together: an object of type t usually sits
 * on code t + 3, which processCell turns back into t when a head enters the cell. enterState steps
 * 0, 1 and 2 must run in order before update or render, and the static progress fields are written
 * to and read from the progress record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main gameplay controller for the grid-based board: level tables,
 * board layout, sprites and the texts shown during play.
 * Holds the play field and runs one frame of the game: input, food, snakes, bosses and the screens
 * between levels. grid, boardCells and the level counters are static, so every instance shares
 * them.
 */
public final class GameState
{
   /**
    * Horizontal scroll position from 0 to 500. update moves it by delta each frame, toward 500
    * while the player's head is in the right half of the board and toward 0 otherwise. paintBoard
    * turns it into a pixel offset, but only when the board does not fit on the screen.
    */
   private int scrollX;
   /**
    * Vertical counterpart of scrollX, driven by whether the head is in the lower half of the
    * board. initLevel starts it at 500, so when scrolling applies a level opens scrolled fully
    * toward the bottom.
    */
   private int scrollY;
   /**
    * Bit mask of the keys held down right now, one bit per key mapped in handleKey. A release
    * clears only its own bit.
    */
   private int keysHeld;
   /**
    * Latched bits of keys pressed since they were last used. update clears each bit as it acts on
    * it, so a press and release that both fall between two frames still counts once.
    */
   private int keysPressed;
   /**
    * Key code from the last event 3 seen by handleKey, or -1. Most message screens treat any value
    * other than -1 as a key to continue; screen 3 looks for the codes 13 and 23.
    */
   private int lastKey = -1;
   /**
    * Screen being shown: 0 is play, and the others are the message and result screens built by
    * refreshScreen and moved on by update.
    */
   private int screen;
   /**
    * Screen waiting to be built, or -1. update hands any other value to refreshScreen and ends the
    * frame there, and refreshScreen sets it back to -1.
    */
   private int nextScreen;
   /**
    * Sum of the deltas of every frame that got past the pending-screen check in update.
    */
   private int elapsedTime;
   /**
    * Text box shown now, or null during play. While it exists, handleKey passes every key to it
    * first and handlePointer sends taps only to it.
    */
   private TextLayout form;
   /**
    * Set only by enableCheatMode. It turns on the key shortcuts in update, adds 10000 to
    * totalFoodEaten for each food eaten, and makes saveProgress return without writing anything.
    */
   private static boolean cheatMode;
   /**
    * Set by stop, reset and restart. The next update then plays the current screen's sound even
    * while firstFrame is still set.
    */
   private boolean needsRedraw;
   /**
    * The one generator behind randomInt, shared by every instance.
    */
   private static Random random = new Random();
   private BitmapFont boldFont;
   private BitmapFont menuFont;
   /**
    * While true, render draws nothing at all. It is set whenever a screen leads out of the game
    * and cleared again by enterState step 0.
    */
   private boolean dirty;
   /**
    * Highest arcade score so far. Screen 3 compares score with it and saves a higher score at
    * once.
    */
   private static int arcadeBest;
   /**
    * Six texts for the results form, filled in enterState step 0. Index 0 is the title, 1 to 3 are
    * formatted with bonusScore, bricksSmashed and finalLength, 4 with stageRating, and 5 goes in
    * front of score.
    */
   private String[] itemLabels;
   /**
    * Text shown on screen 7.
    */
   private String titleText;
   /**
    * Text shown on screen 8.
    */
   private String footerText;
   /**
    * First line of the results form on the world's default layout.
    */
   private String caption;
   /**
    * Put before bestCounts[world] on the results form.
    */
   private String hintText;
   /**
    * Text 68 followed by nameText; in arcade play screen 1 appends arcadeBest to it.
    */
   private String footerText2;
   /**
    * A line break, text 87 and a space. refreshScreen puts it before every stored best score it
    * shows.
    */
   private String nameText;
   /**
    * The current level's name text, then a line break, text 69 and a space. Screens 1 and 4 follow
    * it with the stage number written as n/total.
    */
   private String label;
   /**
    * Shown alone on screen 2.
    */
   private String helpText;
   /**
    * Put before score on screens 3 and 9 when a new best has been set.
    */
   private String bestPrefix;
   /**
    * Put before score when the best was not beaten; nameText and the standing best follow it.
    */
   private String recordPrefix;
   /**
    * Opens the arcade result on screen 3, followed by two line breaks.
    */
   private String bonusLabel;
   /**
    * Shown on screen 3 outside arcade play.
    */
   private String failMessage;
   /**
    * Shown alone on screen 5.
    */
   private String hintText2;
   /**
    * Arcade play loads one fixed layout, and initLevel picks no boss level for it. It also turns
    * off the goal, bonus items and the time count, and any hurt ends the run at once.
    */
   public static boolean arcadeMode;
   /**
    * Animation numbers for the snakes, two rows of 32 columns. Row 0 serves actor 0 and row 1
    * every other actor. updateHeadAnimations, spawnActor and paintBoard pick the column;
    * paintBoard indexes the row by snake position, so the table covers two snakes.
    */
   private static final byte[][] directionTable = {
      { 0, 1, 3, 4, 5, 6, 7, 19, 20, 21, 8, 10, 9, 22, 22, 44, 25, 26, 27, 28, 33, 34,
        35, 15, 16, 36, 37, 38, 39, 41, 40, 43 },
      { 12, 32, 14, 14, 14, 32, 12, -1, -1, -1, -1, -1, -1, 29, 29, 31, -1, -1, -1, -1, -1, -1, -1, 15, 16, -1, -1,
        -1, -1, -1, -1, 29 }
   };
   /**
    * Cache handed to every ResourceLoader.load call made by this instance.
    */
   private ResourceCache resourceCache = new ResourceCache();
   /**
    * Frames of the tile sheet: 0 to 3 the border edges, and 4 the brick, whose value is also the
    * lowest boardCells value that blocks.
    */
   private static final int tileFrames[] = {
      44, 45, 47, 46, 4
   };
   /**
    * Counts down from 80 ms. Each time it runs out, update steps the goal, warning and snake
    * sprites, steps the arrow while bursting, and runs updateObjects once.
    */
   private int stepTimer;
   /**
    * Tile sheet behind tileSprites and borderSprite, loaded in enterState step 1.
    */
   private SpriteSheet tileSheet;
   /**
    * One sprite per tile layer named in the level stream, sprite i starting on frame i. boardCells
    * values index it when tiles are painted.
    */
   private Sprite[] tileSprites;
   /**
    * Reused for every border, edge and background block frame drawn into bannerImage;
    * needsTiledBackground also measures its frames.
    */
   private Sprite borderSprite;
   /**
    * Sheet for warningSprite, loaded in step 1.
    */
   private SpriteSheet warningSheet;
   /**
    * Drawn over cells about to change: the world 0 boss and minion spawn cells, the two rows of a
    * world 1 sweep, the targets of falling pieces, and trap cells during trapPhase 1.
    */
   private Sprite warningSprite;
   /**
    * Sheet shared by arrowSprite, beamSprite and centerPath.
    */
   private SpriteSheet enemySheet;
   /**
    * Drawn at the goal by paintHalo. While bursting, update steps it on each tick, its frame
    * number scales the halo arc diameters, and reaching its last frame ends the burst.
    */
   private Sprite arrowSprite;
   /**
    * Never painted. paintHalo only sets its transform and reads its bounds to place the beam
    * tiles.
    */
   private Sprite centerPath;
   /**
    * Tiled from the goal to one edge of the screen by paintHalo.
    */
   private Sprite beamSprite;
   /**
    * True from the moment the goal opens until arrowSprite reaches its last frame. paintHalo runs
    * only while it holds and arcade play is off.
    */
   private boolean bursting;
   /**
    * Sheet for items, badges, goalSprite and iconSprite.
    */
   private SpriteSheet itemSheet;
   /**
    * Arrow shown above or below the open goal, set to frame 97 in step 1.
    */
   private Sprite goalSprite;
   /**
    * Sheet used only for type 33 objects.
    */
   private SpriteSheet bombSheet;
   /**
    * Sheet for the snake sprites, and for arrowSprite2 on the world 0 boss level.
    */
   private SpriteSheet defaultSheet;
   /**
    * Background fill per world, five entries. It fills the banner and the screen behind it; on
    * world 1 initLevel also draws the board outline into the banner with it.
    */
   private static int[] backgroundColors = {
      49152, 171709, 16777215, 15814687, 16777215
   };
   /**
    * Board outline colour per world, read by paintBoard only for worlds 1 and 2.
    */
   private static int[] colorTableB = {
      49152, 10874879, 10598604, 15814687, 16777215
   };
   /**
    * Drawn under every type 7 object in the layer 0 pass, on a frame chosen by world in step 1.
    */
   private Sprite iconSprite;
   /**
    * Foods left before the next bonus. processCell lowers it for every food any snake eats; once
    * it is below zero the next spawn is a bonus item, which puts it back to 5.
    */
   private int bonusCooldown;
   /**
    * Number of type 8 items on the board. On the world 0 and world 1 boss levels it decides
    * whether type 8 or type 13 items get the badge.
    */
   private int powerItemCount;
   /**
    * Frame of iconSprite per world.
    */
   private static final int[] iconFrames = {
      32, 45, 22, 80, 87
   };
   /**
    * Frame of each object type, indexed by type, 36 rows from 0 to 35. A one-entry row serves
    * every world and a five-entry row is picked by world; row 35, column 0 is the badge frame.
    * addObject reads it for every new object, so types must stay below 36.
    */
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
   /**
    * Second frame set, with the same rows and row lengths as spawnTable for the types that use it.
    * updateObjects switches to it when a first animation ends, and processCell uses it for the
    * burst left by a removed type 6 or 7 object.
    */
   private static final byte[][] altSpawnTable = {
      { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 31, 44, 21, 64, 86 }, { 29, 43, 19, 62, 84 },
      { -1 }, { -1 }, { -1 }, { 34, 48, 9, 66, 89 }, { -1 }, { 16 }, { 46, 94, 1, 73, 93 }, { -1, -1, -1, -1, -1 }, { -1 }, { -1 },
      { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 27, 39, 6, 60, 82 }, { 12 }, { -1 }, { -1, -1, -1, -1, -1 }, { -1 },
      { -1 }, { -1 }, { -1, -1, -1, -1, -1 }, { -1 }, { -1 }
   };
   private int bonusTimer;
   /**
    * Goal cell from the level's type 26 entry, or -1 when the layout has none. The goal opens here
    * once the player's chain is long enough.
    */
   private int goalCol;
   private int goalRow;
   /**
    * The two portals, each {col, row, flag} as written by setPortal. -1 marks an unset portal and
    * matches no cell; updateObjects tests portals[0][0] > -1.
    */
   private byte[][] portals = { { -1, -1, -1 }, { -1, -1, -1 } };
   /**
    * Trap cycle step from 0 to 4, advanced by updateObjects. Steps 0 and 1 keep trap cells open, 2
    * and 3 close them, and 4 turns closed cells to -11.
    */
   private int trapPhase;
   /**
    * Counts down from 3000 in updateObjects before trapPhase moves on.
    */
   private int trapTimer;
   /**
    * Indexed by world, so world must stay within 0 to 4.
    */
   private static final byte[] trapSpeeds = { 3, 3, 3, 3, 3 };
   /**
    * Foods still to place. The spawn step in update places at most one per frame, when it draws a
    * free 3x3 spot; a type 4 item adds 3, opening the goal adds 10, and updateObjects sets it back
    * to 1 when no food is left.
    */
   private int pendingFood;
   /**
    * Board objects: items, bricks, portals, traps, hazards and bursts. initLevel sorts it once;
    * addObject then inserts new objects at the front, except bursts of type 15 and 16, which go at
    * the end.
    */
   private Vector actorList = new Vector();
   /**
    * Score popups from addScoreEntry. Each loses up to 14000 of its timer per frame and is dropped
    * once it falls below zero.
    */
   private Vector effects = new Vector();
   /**
    * Foods put down, by the level stream or by the spawner. initLevel queues a new food only when
    * it is 0, and updateObjects zeroes it when no food remains.
    */
   private int foodPlaced;
   /**
    * Growth still owed. Each food adds 1 and a type 34 item adds 3, and each step that uses one
    * leaves the tail where it was.
    */
   private int pendingGrowth;
   /**
    * Set when the player's chain falls below three cells or any hurt happens in arcade play;
    * update then switches to screen 3.
    */
   private boolean gameOver;
   /**
    * Tile value per cell, indexed [col][row], as read from the level stream. 4 is a brick, the
    * values index tileSprites when painted, and flipAll transposes it together with grid.
    */
   public static byte[][] boardCells;
   /**
    * Shared by every GameState. 1 lies under walls and snake segments and the object type plus 3
    * under items; boss parts write values from 83 up, and kind-6 cells take -1, 14 and -11 as
    * trapPhase cycles. 0 and negative values are free to enter.
    */
   public static byte[][] grid;
   /**
    * Per-cell distance to the newest food, read by computer actors.
    */
   private byte[][] distanceMap;
   /**
    * The snakes as Marker objects. initLevel adds the player's first, and stream entries 17 to 20
    * add a computer-run one.
    */
   private Vector actors = new Vector();
   /**
    * Current world, 0 to 4. It indexes the per-world tables, some of which hold only four or five
    * entries.
    */
   public static int world;
   /**
    * Row of levelData being played, from 0 to levelCount() - 1.
    */
   public static int levelIndex;
   /**
    * Stage within the current level row. updateProgress raises it after each finished stage, and
    * screen 9 moves on to the next level once it passes the row's end.
    */
   private static int stageIndex;
   /**
    * Number of levels open to play. It grows by one when the highest open level is finished, and
    * reaches levelCount() + 1 after the last one.
    */
   public static int unlockedLevels = 1;
   /**
    * Per-world amount credited to score when counters[world] names the stage being set up.
    */
   private static int bestCounts[] = new int[5];
   /**
    * Per world, a level index and a stage index. resetState sets both to -1, so no stage matches.
    */
   private static int counters[][] = new int[5][2];
   /**
    * Play time in ms outside arcade play, kept across levels and saved.
    */
   private static int time;
   /**
    * Foods eaten outside arcade play, kept across levels and saved.
    */
   private static int totalFoodEaten;
   /**
    * Set when a stage of level bossLevels[3] is finished; saved with progress.
    */
   private static boolean active;
   /**
    * Each row lists the layout ids of one level's stages, played in order by stageIndex.
    * initLevelData replaces this table on construction; the literal here also fixes the size of
    * bestRatings.
    */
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
   /**
    * Best score per level and stage, the same shape as levelData. Screen 9 raises an entry when
    * the stage just finished beat it.
    */
   private static int[][] stageBestScores;
   /**
    * Each group holds six levels of 1, 2, 3, 4, 5 and 1 stages, 16 stages in all. initLevelData
    * copies groups A to D into levelData rows 0 to 23.
    */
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
   /**
    * The player's chain length at the moment its head enters the goal; updateProgress rates it
    * against targetLengths[world].
    */
   private int finalLength;
   /**
    * Static fields initialise in textual order, so this takes the length of the 24-row levelData
    * literal above, which also fixes this block's size in the saved record. Later rebuilds by
    * initLevelData do not resize it.
    */
   public static byte[] bestRatings = new byte[levelData.length];
   /**
    * Every level group has six rows, so the last row of each group is its start from tierThresholds
    * plus 5: 5, 11, 17, 23. bossLevels[3] also picks the level whose bonus is type 12/9 instead
    * of 11/8.
    */
   private static byte[] bossLevels = { 5, 11, 17, 23, -1 };
   public static final byte tierThresholds[] = {
      0, 6, 12, 18, 24
   };
   /**
    * Indexed by world, like bestCounts and counters, so world must stay within 0..4.
    */
   private static int defaultValues[] = {
      1966082, -1, -1, -1, -1
   };
   /**
    * True on the world's boss level and whenever spawnActor sets up a second snake. It removes the
    * goal, the score text and the results form, and on world 2 it stops bonus items.
    */
   private boolean bossLevel;
   /**
    * Sheet of the boss parts, loaded by initLevel for worlds 0, 1 and 3.
    */
   private SpriteSheet bossSheet;
   /**
    * Extra boss sprite: paintBoard draws it with every falling piece on world 3, and update steps
    * it each boss step on world 1.
    */
   private Sprite arrowSprite2;
   /**
    * The {col, row} cells of the world 3 boss parts; its length is the number of leading bossParts
    * entries that belong to that boss.
    */
   private static final byte bossPartCells[][] = {
      { 5, 18 }, { 9, 18 }, { 12, 3 }, { 2, 3 }
   };
   /**
    * Hits the boss can still take, 4 at the start; updateProgress runs once it reaches 0.
    */
   private int bossHealth;
   /**
    * Set when a powered snake strikes the main boss part, or when bricks are cleared on a boss
    * level. The boss phases use it up.
    */
   private boolean bossHit;
   /**
    * Minion waves spawned on world 0; its parity picks between a line of five and five scattered
    * minions.
    */
   private int bossWave;
   /**
    * Row of the world 1 boss sweep, or -1 until phase 0 picks one.
    */
   private int bossRow;
   /**
    * Boss step counter. It rises every 3000 ms through bossTimer, and each world's boss code wraps
    * it and sometimes sets it directly.
    */
   private int bossPhase;
   /**
    * Boss parts: the boss itself, minions, body segments or falling pieces, depending on the
    * world.
    */
   private Vector bossParts = new Vector();
   /**
    * ms until bossPhase moves on. Several phases set it back to 3000 to hold their step until
    * something else moves them on.
    */
   private int bossTimer;
   /**
    * Set to 30000 by initLevel; on the default layout paintBoard turns it into the width of the
    * bar.
    */
   private int anim;
   /**
    * 5x5 bytes kept only in the progress record and cleared by resetState.
    */
   private static byte cellGrid[][] = new byte[5][5];
   /**
    * Four flags kept only in the progress record and cleared by resetState.
    */
   private static boolean cellDone[] = new boolean[new int[]{ -1, -1, -1, -1 }.length];
   /**
    * Twenty sprite slots, all set to null by releaseResources.
    */
   private Sprite eyeSprites[] = new Sprite[20];
   /**
    * Set during the world 1 boss hit sequence. While set, no snake changes cell or collides, and
    * paintBoard draws the chains on whole cells.
    */
   private boolean frozen;
   /**
    * Score of the current level, static so that it survives between instances and goes into the
    * progress record.
    */
   private static int score;
   /**
    * score as it stood when the stage was set up; restart puts score back to it.
    */
   private int startScore;
   /**
    * Sum of the multipliers of the foods the player ate, plus one per type 34 item, shown on the
    * results form.
    */
   private int bonusScore;
   /**
    * Bricks the player broke on this stage, by a powered head or by clearing, shown on the results
    * form.
    */
   private int bricksSmashed;
   /**
    * Time spent on the current stage in ms, reset by initLevel.
    */
   private int ageTimer;
   /**
    * Icon left of the length counter; its height also sets the HUD height.
    */
   private Image counterIcon;
   /**
    * Bar pieces drawn by paintBoard for the boss bar and the default layout's bar.
    */
   private Image barTileImage;
   private Image barRightCap;
   private Image barLeftCap;
   private Image barFillImage;
   private Image barEndCap;
   private Image barMidImage;
   /**
    * Board size in pixels, 14 per cell, set by computeSize.
    */
   private int boardWidth;
   private int boardHeight;
   /**
    * True between enterState step 2 and releaseResources or applyTier.
    */
   private static boolean resourcesLoaded;
   /**
    * Chain length each world asks of the player, four entries indexed by world.
    */
   private static final byte[] targetLengths;
   /**
    * True once the player has opened the goal on this stage. The goal arrow is then shown and the
    * spawner avoids the cells above the goal.
    */
   private boolean goalOpen;
   private ProgressBar progressBar;
   /**
    * ms before update starts the spawn and movement part of the frame. Only initLevel and key 9
    * set it, both to 1000.
    */
   private int spawnTimer;
   /**
    * Board size in cells, 14 by 19 in portrait and 19 by 14 in landscape; initLevel sets them from
    * the screen size.
    */
   public static int boardCols;
   public static int boardRows;
   /**
    * Whether the board is laid out for a screen at least as wide as it is tall.
    */
   public static boolean landscape;
   /**
    * Screen size, read at class load and again by initLevel.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Frame given to each tileSprites position by flipAll; 44 entries.
    */
   private static final byte rotateTable[];
   private BitmapFont textFont;
   /**
    * Off-screen image holding the background, border and floor tiles. initLevel makes it at least
    * as large as the screen and keeps it while the size still matches.
    */
   private Image bannerImage;
   /**
    * Set when the game session ends through screen 5 or finish.
    */
   public static boolean finished;
   /**
    * Last line of the stage messages: a fixed text on boss levels, or text 91 formatted with
    * targetLengths[world] elsewhere.
    */
   private String goalText;
   /**
    * One {col, row} slot per type 11 entry in the stream, filled by updateObjects; null only if
    * reading the level failed.
    */
   private byte[][] trapCells;
   /**
    * Bounds used to place the beam: taken from arrowSprite in step 1 and from centerPath each time
    * paintHalo runs.
    */
   private int[] anchorOffsets;
   /**
    * Top-left corner of the board inside bannerImage, set by initLevel.
    */
   private int boardX;
   private int boardY;
   /**
    * Background frame per 14-pixel block of the screen, from randomizeCells; read only when the
    * tiled background is needed.
    */
   private byte[][] bgCells;
   /**
    * Id of the layout initLevel loaded. When it equals defaultValues[world], the stage gets its
    * own HUD bar and a two-line results form.
    */
   private int layoutId;
   /**
    * Set by a tap in handlePointer; update treats it once like the matching arrow key and then
    * clears it.
    */
   private boolean hitLeft;
   private boolean hitRight;
   private boolean hitTop;
   private boolean hitBottom;
   /**
    * Cleared by key 5 during play and by initLevel.
    */
   private boolean blocked;
   /**
    * ms of screen shake left; while it is positive, update draws new offsets every frame.
    */
   private int shakeTime;
   /**
    * Shake offsets in pixels, added to the drawing origin by paintBoard and handlePointer.
    */
   private int offsetX;
   private int offsetY;
   /**
    * One more than the largest shake offset, since randomInt returns 0 to strength - 1.
    */
   private int shakeStrength;
   /**
    * Per halo arc: extent in degrees, then diameter in pixels and start angle below. update
    * refreshes them while bursting and initLevel resets them.
    */
   private byte[] particleExtents = new byte[4];
   private short[] particleDiameters = new short[4];
   private short[] particleAngles = new short[4];
   /**
    * True while a world 0 boss is being placed in phase 0, so paintBoard shows warnings in its
    * place.
    */
   private boolean bossSpawning;
   /**
    * Rating 1 to 3 of the last finished stage, derived from finalLength.
    */
   private int stageRating;
   /**
    * Sum of stageRating over the stages played since enterState step 0; updateProgress averages it
    * into bestRatings.
    */
   private int ratingTotal = 0;
   /**
    * Turn state of the computer snake: 1 means a side was chosen at a wall and will be taken with
    * a chance on each step.
    */
   private int turnMode;
   /**
    * Side of the pending turn in turnMode 1: true for rotateBack, false for rotateForward.
    */
   private boolean turnBack;
   /**
    * Side to take next time the computer snake meets a wall with both sides free. rotateForward
    * sets it and rotateBack clears it, so the choices alternate.
    */
   private boolean preferBack;
   /**
    * True after a screen change until render has skipped drawing the message box once; updateSound
    * plays most screen sounds only once it is false.
    */
   private boolean firstFrame = true;
   /**
    * Six outlines stored as x, y pairs. While bricks are cleared, paintBoard fills outline
    * shapeIndex at the player's head.
    */
   private static final int[][] shapeTable;
   /**
    * Outline being drawn, advanced every 80 ms; reaching 5 ends the clearing.
    */
   private int shapeIndex;
   /**
    * Set when a type 9 item is taken. While set, update only animates the outline and then clears
    * every brick.
    */
   private boolean clearingBricks;
   /**
    * ms until shapeIndex moves on; it restarts at 80 after each step.
    */
   private int shapeTimer;
   /**
    * Strings kept in the progress record; loadProgress appends what it reads.
    */
   private static Vector messages;
   /**
    * Flag kept in the progress record.
    */
   private static boolean best;
   /**
    * Cleared by each enterState step.
    */
   private boolean finished3;


   static  {
      targetLengths = new byte[]{ 13, 18, 23, 28 };
      // Portrait size until initLevel decides from the screen.
      boardCols = 14;
      boardRows = 19;
      // Screen size as known at class load; initLevel reads it again.
      screenWidth = DeviceUtil.getWidth();
      screenHeight = DeviceUtil.getHeight();
      rotateTable = new byte[]{
         0, 1, 3, 2, 4, 8, 8, 9, 5, 6, 13, 11, 12, 10, 16, 17, 14, 15, 18, 22, 21, 20, 19, 23, 25, 24,
         26, 30, 29, 28, 27, 31, 34, 35, 32, 33, 38, 39, 36, 37, 42, 41, 40, 43
      };
      // The rows hold 18, 24, 22, 24, 18 and 8 numbers, so fillShape is given 9, 12, 11, 12, 9 and
      // 4 points.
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
      // Filled by loadProgress from the progress record.
      messages = new Vector();
    }


    /**
     * Creates the main puzzle game logic controller and builds the level tables.
     *
     * @param textFont      Main font for rendering text.
     * @param menuFont  Secondary font for drawing some menus.
     * @param boldFont  Bold font used for the score and messages.
     * @param progressBar  Painter of the panel behind message boxes and forms.
     */
    public GameState(BitmapFont textFont, BitmapFont menuFont, BitmapFont boldFont, ProgressBar progressBar) {
        // Runs initLevelData first, so the level tables and a fresh stageBestScores array exist before
        // loadProgress fills them. Any earlier scores are discarded on each construction.
        initLevelData();
        loadProgress();
        this.textFont = textFont;
        this.progressBar = progressBar;
        this.menuFont = menuFont;
        this.boldFont = boldFont;
    }


    /**
     * Initializes the base level data tables.
     * Flattens the four level groups and their name ids into
     * one level table.
     */
    private static void initLevelData() {
        // The four groups add up to 24 rows, which must equal levelCount(), or idx runs past the
        // end of these tables.
        GameState.levelData = new int[levelCount()][];
        AnimationIds.levelNameIds = new int[levelCount()];
        stageBestScores = new int[levelCount()][];
        // idx is the row in the flat tables and keeps counting across groups; i restarts at 0 in
        // each group.
        int idx = 0;
        int i = 0;
        while (i < lvlGroupA.length) {
            // Each row gets a fresh array of the group row's length, so matching rows of levelData
            // and stageBestScores have the same size and stageBestScores starts at zero.
            GameState.levelData[idx] = new int[lvlGroupA[i].length];
            stageBestScores[idx] = new int[lvlGroupA[i].length];
            int j = 0;
            while (j < lvlGroupA[i].length) {
                GameState.levelData[idx][j] = lvlGroupA[i][j];
                ++j;
            }
            // Uses the group-local index i, so each name-id array needs at least as many entries
            // as its group, six here.
            AnimationIds.levelNameIds[idx] = AnimationIds.groupANameIds[i];
            ++idx;
            ++i;
        }
        // Group B fills rows 6 to 11.
        i = 0;
        while (i < lvlGroupB.length) {
            GameState.levelData[idx] = new int[lvlGroupB[i].length];
            stageBestScores[idx] = new int[lvlGroupB[i].length];
            int j = 0;
            while (j < lvlGroupB[i].length) {
                GameState.levelData[idx][j] = lvlGroupB[i][j];
                ++j;
            }
            AnimationIds.levelNameIds[idx] = AnimationIds.groupBNameIds[i];
            ++idx;
            ++i;
        }
        // Group C fills rows 12 to 17.
        i = 0;
        while (i < lvlGroupC.length) {
            GameState.levelData[idx] = new int[lvlGroupC[i].length];
            stageBestScores[idx] = new int[lvlGroupC[i].length];
            int j = 0;
            while (j < lvlGroupC[i].length) {
                GameState.levelData[idx][j] = lvlGroupC[i][j];
                ++j;
            }
            AnimationIds.levelNameIds[idx] = AnimationIds.groupCNameIds[i];
            ++idx;
            ++i;
        }
        // Group D fills rows 18 to 23.
        i = 0;
        while (i < lvlGroupD.length) {
            GameState.levelData[idx] = new int[lvlGroupD[i].length];
            stageBestScores[idx] = new int[lvlGroupD[i].length];
            int j = 0;
            while (j < lvlGroupD[i].length) {
                GameState.levelData[idx][j] = lvlGroupD[i][j];
                ++j;
            }
            AnimationIds.levelNameIds[idx] = AnimationIds.groupDNameIds[i];
            ++idx;
            ++i;
        }
    }


    /**
     * Initializes a 2D cell grid background array for small tiled blocks.
     * Calculates how many cells are needed to cover the screen.
     */
    private void randomizeCells() {
        // One block more than fits in each direction, so a partly shown block at the right and
        // bottom edges is still covered; a 240 by 320 screen gives 18 by 23 blocks.
        this.bgCells = new byte[DeviceUtil.getWidth() / 14 + 1][DeviceUtil.getHeight() / 14 + 1];
        int i = 0;
        while (i < this.bgCells.length) {
            int j = 0;
            while (j < this.bgCells[i].length) {
                // Each block takes one of the frames 52, 53 and 54, then has a 5 in 100 chance of
                // frame 55 instead.
                this.bgCells[i][j] = (byte) (GameState.randomInt(3) + 52);
                if (GameState.randomInt(100) < 5) {
                    this.bgCells[i][j] = 55;
                }
                ++j;
            }
            ++i;
        }
    }


    /**
     * Space kept above the board for the HUD: three quarters of the HUD height, rounded down, so a
     * HUD of 13 pixels gives 9.
     */
    private int boardTopMargin() {
        return this.getHudHeight() * 3 / 4;
    }


    /**
     * Checks if the HUD frames do not cover the physical screen, signaling
     * that the tiled background has to be filled in.
     */
    private boolean needsTiledBackground() {
        // Frame tileFrames[1] gives the width, and frames tileFrames[1], [3] and [2] are stacked to
        // give the height. Portrait shifts them by 4, so frames 45-47 become 49-51. getBounds
        // entries 2 and 3 are used as width and height. The cursor sprite is left on the last
        // frame set here.
        final int[] bounds = new int[4];
        int frameOffset = 0;
        if (GameState.landscape) {
            frameOffset = 4;
        }
        this.borderSprite.setAnimation(GameState.tileFrames[1] + frameOffset);
        final int[] frameBounds = this.borderSprite.getBounds(0);
        bounds[0] = frameBounds[0];
        bounds[1] = frameBounds[1];
        bounds[2] = frameBounds[2];
        int height = 0 + frameBounds[3];
        this.borderSprite.setAnimation(GameState.tileFrames[3] + frameOffset);
        height += this.borderSprite.getBounds(0)[3];
        this.borderSprite.setAnimation(GameState.tileFrames[2] + frameOffset);
        bounds[3] = height + this.borderSprite.getBounds(0)[3];
        // A frame set narrower or shorter than the screen leaves gaps around it, so the tiled
        // background has to fill them.
        if (bounds[2] < DeviceUtil.getWidth()) {
            return true;
        }
        if (bounds[3] < DeviceUtil.getHeight()) {
            return true;
        }
        // Half the spare height is the gap above a board centred in the frames. When that gap is
        // smaller than boardTopMargin, the HUD would cover the board. Example: frames 300 pixels
        // tall and 19 rows give (300 - 266) >> 1 = 17.
        if ((bounds[3] - GameState.boardRows * 14 >> 1) < this.boardTopMargin()) {
            return true;
        }
        return false;
    }


    /**
     * Returns a new array with t[j][i] = m[i][j], so a [14][19] array becomes [19][14]. m must
     * have at least one row, and every row must be as long as m[0].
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
        // Both portals swap column and row; their third entry stays as it is.
        final byte first = this.portals[0][0];
        final byte second = this.portals[0][1];
        this.portals[0][0] = second;
        this.portals[0][1] = first;
        final byte third = this.portals[1][0];
        final byte fourth = this.portals[1][1];
        this.portals[1][0] = fourth;
        this.portals[1][1] = third;
        // Every actor in the list swaps its column and row, which keeps it on the same place of
        // the transposed board.
        for (int i = 0; i < v.size(); ++i) {
            final Actor g = (Actor) v.elementAt(i);
            final int row = g.row;
            final int col = g.col;
            g.row = col;
            g.col = row;
            switch (g.type) {
            case 6: {
                g.type = 7;
                g.sprite.setAnimation(GameState.spawnTable[7][GameState.world]);
                // grid is transposed before this runs in flipAll, so these indices address the
                // new layout. A type-7 piece marks the cell below it with 10; a type-6 piece marks
                // the cell to its right with 9.
                GameState.grid[g.row + 1][g.col] = 10;
                break;
            }
            case 7: {
                g.type = 6;
                g.sprite.setAnimation(GameState.spawnTable[6][GameState.world]);
                GameState.grid[g.row][g.col + 1] = 9;
                break;
            }
            case 33: {
                final byte[] steps = g.data;
                // Only even entries of data are remapped, as directions 0↔3 and 1↔2, the same
                // mapping flipAll applies to Marker.direction. Odd entries are left as they are.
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

                g.data = steps;
                break;
            }
            case 90: {
                g.row = GameState.boardCols - 1;
                break;
            }
            case 91: {
                g.row = GameState.boardCols - 2 + i;
                break;
            }
            case 100: {
                // Only the first bossPartCells.length (4) entries of the vector are moved.
                if (i < GameState.bossPartCells.length) {
                    g.row = col - 1;
                }
                break;
            }
            }
        }
    }


    /**
     * Transposes the whole board with all its tileSprites, markers and entities.
     */
    private void flipAll() {
        for (int a = 0; a < this.tileSprites.length; ++a) {
            // The frame is picked by the layer's position a in the array, not by its current
            // frame, so tileSprites must number at most rotateTable.length (44).
            this.tileSprites[a].setAnimation(GameState.rotateTable[a]);
        }

        // The three board arrays are transposed together and indexed with the same col and row
        // afterwards, so they must all have the same shape.
        GameState.boardCells = transpose(GameState.boardCells);
        this.distanceMap = transpose(this.distanceMap);
        GameState.grid = transpose(GameState.grid);
        // The goal swaps like everything else; -1 for no goal stays -1 in both.
        final int y = this.goalCol;
        this.goalCol = this.goalRow;
        this.goalRow = y;
        // For each snake, the head cell, view position, body cells and trail swap axes, and the
        // direction maps down to right and up to left and back, which is what a transpose does to
        // rows and columns.
        for (int i = 0; i < this.actors.size(); ++i) {
            final Marker m = (Marker) this.actors.elementAt(i);
            final int x = m.headCol;
            m.headCol = m.headRow;
            m.headRow = x;
            final int w = m.viewX;
            m.viewX = m.viewY;
            m.viewY = w;
            this.flipEntities(m.cells);
            this.flipEntities(m.trail);
            switch (m.direction) {
            case 0: {
                m.direction = 3;
                break;
            }

            case 1: {
                m.direction = 2;
                break;
            }

            case 2: {
                m.direction = 1;
                break;
            }

            case 3: {
                m.direction = 0;
                break;
            }
            }
        }

        // The list walks in flipEntities write into grid, so they run after grid has been
        // transposed.
        this.flipEntities(this.effects);
        this.flipEntities(this.bossParts);
        this.flipEntities(this.actorList);
    }


    static public void setArcadeMode(final boolean val) {
        GameState.arcadeMode = val;
        // Enabling resets world and score to 0; disabling leaves both unchanged.
        if (val) {
            GameState.world = 0;
            GameState.score = 0;
        }

    }


    static public boolean isArcadeMode() {
        return GameState.arcadeMode;
    }


    static public int loadStepsLeft() {
        // resourcesLoaded is set by enterState(2), so this returns 3 until the game screen has loaded
        // once.
        if (GameState.resourcesLoaded) {
            return 0;
        }
        return 3;
    }


    /**
     * Searches a byte array for a value and returns its index if found,
     * otherwise -1.
     */
    static public byte indexOfByte(final byte[] values, final int value) {
        // Scans from the end, so with repeated values the last index wins: {3, 5, 3} searched for
        // 3 gives 2. The index is returned as a byte, so arrays should stay within 128 entries.
        int i = values.length;
        while (--i >= 0) {
            if (values[i] == value) {
                return (byte) i;
            }
        }

        return -1;
    }


    /**
     * Records one portal cell and marks it with grid code 32, which processCell reads as type 29
     * after taking away 3, then adds the portal's type 29 object. updateObjects calls it again for
     * both portals to rebuild a lost one.
     */
    private void setPortal(final int pos, final int x, final int y) {
        // pos must be 0 or 1, the two rows of portals. x and y are truncated to bytes, and the
        // third entry is cleared to 0.
        this.portals[pos][0] = (byte) x;
        this.portals[pos][1] = (byte) y;
        this.portals[pos][2] = 0;
        GameState.grid[x][y] = 32;
        this.addObject(29, x, y, null);
    }


    /**
     * Runs one loading step of the game screen.
     * @param step 0 loads the texts, 1 the sprite sheets and sprites,
     *              2 the images and the level.
     */
    public final void enterState(final int step) {
        this.finished3 = false;
        if (step == 0) {
            // Any box left from an earlier screen is released before the texts are loaded.
            this.closeMenu();
            this.hintText = DeviceUtil.getText(72);
            this.caption = DeviceUtil.getText(74);

            this.nameText = "\\n" + DeviceUtil.getText(87) + " ";
            this.footerText2 = DeviceUtil.getText(68) + this.nameText;

            String levelLabel = "\\n" + DeviceUtil.getText(69) + " ";
            // Reads levelNameIds at levelIndex, so levelIndex must be set and initLevelData
            // must have run.
            this.label = DeviceUtil.getText(AnimationIds.levelNameIds[GameState.levelIndex]) + levelLabel;
            this.helpText = DeviceUtil.getText(70);

            this.bestPrefix = DeviceUtil.getText(88) + " ";
            this.recordPrefix = DeviceUtil.getText(86) + " ";
            this.bonusLabel = DeviceUtil.getText(71) + "\\n\\n";
            this.failMessage = DeviceUtil.getText(89);

            this.hintText2 = DeviceUtil.getText(75);

            GameState.finished = false;
            this.dirty = false;

            // Runs before score is cleared below.
            GameState.saveProgress();

            GameState.score = 0;

            // Six labels for the results form; index 4 takes the rating and index 5 ends with a
            // space because the score follows it directly.
            this.itemLabels = new String[] { DeviceUtil.getText(76), DeviceUtil.getText(81), DeviceUtil.getText(82), DeviceUtil.getText(83),
                    DeviceUtil.getText(80), DeviceUtil.getText(79) + " " };

            this.titleText = DeviceUtil.getText(84);
            this.footerText = DeviceUtil.getText(85);

            // ratingTotal restarts here, so bestRatings averages only the stages played since this
            // step last ran.
            this.ratingTotal = 0;
            return;
        }
        if (step == 1) {
            // A sheet that fails to load leaves its field as it was before, and the sprites below
            // are still built on that field.
            try {
                this.defaultSheet = ResourceLoader.load(2162688, false, this.resourceCache);
                this.tileSheet = ResourceLoader.load(2162689, false, this.resourceCache);
                this.warningSheet = ResourceLoader.load(2162690, false, this.resourceCache);
                this.itemSheet = ResourceLoader.load(2228224, false, this.resourceCache);
                this.enemySheet = ResourceLoader.load(2293762, false, this.resourceCache);
                this.bombSheet = ResourceLoader.load(2293763, false, this.resourceCache);
            }
            catch (final Exception e) {
            }

            this.goalSprite = new Sprite(this.itemSheet);
            this.goalSprite.setAnimation(97);

            this.borderSprite = new Sprite(this.tileSheet);
            this.warningSprite = new Sprite(this.warningSheet);
            this.arrowSprite = new Sprite(this.enemySheet);

            this.beamSprite = new Sprite(this.enemySheet);
            this.beamSprite.setAnimation(1);
            this.arrowSprite.setAnimation(0);

            this.centerPath = new Sprite(this.enemySheet);
            this.centerPath.setAnimation(0);

            // anchorOffsets starts as the bounds of arrowSprite's frame 0; paintHalo later
            // replaces it with centerPath's bounds.
            this.anchorOffsets = this.arrowSprite.getBounds(0);
            this.arrowSprite.setSpeed(0);

            this.iconSprite = new Sprite(this.itemSheet);
            // world must stay within 0..4, the length of iconFrames.
            this.iconSprite.setAnimation(GameState.iconFrames[GameState.world]);
            return;
        }
        // Needs step 1 to have run first: needsTiledBackground reads borderSprite frames.
        if (step == 2) {
            // Loads the HUD icon and the six bar pieces; getHudHeight and boardTopMargin need
            // counterIcon from here.
            this.counterIcon = DeviceUtil.loadImage(1114113);

            this.barTileImage = DeviceUtil.loadImage(1114114);
            this.barRightCap = DeviceUtil.loadImage(1114115);
            this.barLeftCap = DeviceUtil.loadImage(1114116);
            this.barFillImage = DeviceUtil.loadImage(1114117);
            this.barEndCap = DeviceUtil.loadImage(1114118);
            this.barMidImage = DeviceUtil.loadImage(1114119);

            // The old snakes are dropped before initLevel creates new ones.
            this.actors.removeAllElements();

            GameState.resourcesLoaded = true;
            // The first update after loading builds screen 1, the stage message.
            this.nextScreen = 1;
            // bgCells is made only when the frames leave gaps, and initLevel reads it only in that
            // same case.
            if (this.needsTiledBackground()) {
                this.randomizeCells();
            }
            this.initLevel(true);
            this.clearInput();
            DeviceUtil.refresh();

        }

    }


    // Builds the message or summary for the pending screen, then clears it
    private void refreshScreen()
    {
        // One-based stage number for display; stageIndex 0 shows as "1/".
        int stageNumber = stageIndex + 1;

        // Screen 0 closes the box and resumes play, 1 and 4 show the stage message, 3 ends a
        // failed run, 6 builds the results form, 9 checks the stage best, and 2, 5, 7 and 8 each
        // show one fixed text.
        switch (nextScreen) {

            case 0:
                closeMenu();
                break;

            case 1: {

                if (arcadeMode) {
                    // Arcade play has a single layout, so its intro shows only the arcade best.
                    showMessage(footerText2 + arcadeBest);
                } else {
                    // On a boss level the best-score line is omitted.
                    String s = "\\n" + nameText + stageBestScores[levelIndex][stageIndex];
                    // Example: stage 2 of a three-stage level with a best of 4200 shows the level
                    // label, 2/3, the best line and goalText.
                    showMessage(label + stageNumber + "/" + levelData[levelIndex].length +
                            ((bossLevel) ? "" : s) + "\\n" + goalText);
                }

            } break;

            case 2:

                showMessage(helpText);

                break;

            case 3: {

                if (arcadeMode) {

                    String result = bestPrefix + score;
                    // A score that only equals arcadeBest is not a new best.
                    if (score <= arcadeBest) {
                        result = recordPrefix + score + nameText + arcadeBest;
                    } else {
                        // new best total
                        arcadeBest = score;
                        saveProgress();
                    }
                    showMessage(bonusLabel + result);
                } else {
                    showMessage(failMessage);
                }

            } break;

            case 4: {

                // The level is reset before the message is built, so stageBestScores is read after
                // initLevel.
                initLevel(true);
                String s = nameText + stageBestScores[levelIndex][stageIndex];
                showMessage(label + stageNumber + "/" + levelData[levelIndex].length +
                        ((bossLevel) ? "" : s) + "\\n" + goalText);

            } break;

            case 5:
                showMessage(hintText2);
                break;

            case 6:

                if (!bossLevel) {
                    form = new TextLayout();

                    // On the default layout the form has two lines; on others it has four result
                    // lines, then the rating line.
                    boolean selectedBest = layoutId == defaultValues[world];

                    // At least the number of addItem calls below: 2 in the best branch, 4 plus 1 or 2
                    // in the other. TextLayout draws no row that is left empty.
                    int itemCount = selectedBest ? 2 : 6;

                    // One column, up to itemCount rows, and 3 passed as the last setup value, as
                    // showMessage does too.
                    form.setup(1, itemCount, 3);

                    form.setFonts(textFont, textFont, textFont);

                    form.addTitle(itemLabels[0], null, 3);

                    int order = 0;

                    if (selectedBest) {
                        form.addItem(order++, 1, caption, null, 0);

                        form.addItem(order++, 1, hintText + " " + bestCounts[world], null, 0);

                    } else {
                        form.addItem(order++, 1, DeviceUtil.format(itemLabels[1], new String[]{ "" + bonusScore }), null, 0);
                        form.addItem(order++, 1, DeviceUtil.format(itemLabels[2], new String[]{ "" + bricksSmashed }), null, 0);
                        form.addItem(order++, 1, DeviceUtil.format(itemLabels[3], new String[]{ "" + finalLength }), null, 0);
                        form.addItem(order++, 1, itemLabels[5] + Integer.toString(score), null, 0);

                        // The best-count line appears only when counters[world] matches this
                        // level index and the just-finished frame.
                        if (bestCounts[world] > 0 && counters[world][0] == levelIndex && counters[world][1] == (stageIndex - 1)) {
                            form.addItem(order++, 1, hintText + " " + Integer.toString(bestCounts[world]), null, 0);
                            form.addItem(order++, 1, DeviceUtil.format(itemLabels[4], new String[]{"" + stageRating}), null, 0);

                        } else {
                            form.addItem(order++, 1, DeviceUtil.format(itemLabels[4], new String[]{"" + stageRating}), null, 0);
                        }

                    }

                    // The form is at most 80 percent of the screen wide: a 240 by 320 screen gives
                    // 192 pixels across and up to 268 of height.
                    int w =  DeviceUtil.getWidth();
                    int h =  DeviceUtil.getHeight();

                    int W = 8 * w / 10;
                    int H = 9 * h / 10;
                    int totalHeight = form.computeHeight(W, H - 20);
                    form.setSize(W, totalHeight);
                }
                break;

            case 7:
                showMessage(titleText);
                break;

            case 8:
                showMessage(footerText);
                break;

            case 9:

                // No result is shown on a boss level or on the world's bonus layout.
                if (!bossLevel && layoutId != defaultValues[world]) {

                    String result = bestPrefix + score;

                    // stageIndex - 1 is the level just completed, so stageIndex must be at least 1
                    // here. A score equal to the stored best is not recorded.
                    if (score > stageBestScores[levelIndex][stageIndex - 1] && layoutId != defaultValues[world]) {

                        // new best for this level
                        stageBestScores[levelIndex][stageIndex - 1] = score;

                        saveProgress();
                    } else {
                        result = recordPrefix + score + nameText + stageBestScores[levelIndex][stageIndex - 1];
                    }

                    showMessage(result);
                }

                break;

            default:
                break;
        }

        // Remembers which screen was just handled; setting nextScreen to -1 makes the next call fall
        // through to default, so each screen is built only once per screen change.
        screen = nextScreen;
        nextScreen = -1;
        clearInput();
    }


    /**
     * Runs one frame and returns a code to the caller: 1 when key 9 is seen during play, 5 when
     * key code 13 leaves screen 3, 4 when screen 8 is dismissed, 3 when screen 5 is dismissed, and
     * 0 otherwise, including when an exception is caught.
     */
    public final int update(int delta) {
        try {
            // Game.quitRequested is set on every frame spent off the play screen.
            if (screen != 0) {
                Game.quitRequested = true;
            }
            if (form != null) {
                // The box gets the frame time even on frames that do nothing else.
                form.tick(delta);
            }
            // A pending screen takes the whole frame: refreshScreen builds it and nothing else
            // runs until the next update.
            if (nextScreen != -1) {
                refreshScreen();
                return 0;
            }
            // updateSound runs every frame once render has cleared firstFrame, and also when
            // needsRedraw asks for it.
            if (needsRedraw || !firstFrame) {
                updateSound();
                needsRedraw = false;
            }
            elapsedTime += delta;
            switch (screen) {
                case 0: {
                    // Key code 9 during play restarts the one-second spawn delay and reports 1 to
                    // the caller.
                    if (lastKey != -1) {
                        if (lastKey == 9) {
                            spawnTimer = 1000;
                            clearInput();
                            return 1;
                        }
                    }
                    // debug shortcuts
                    if (cheatMode) {
                        // Key 5 or a lastKey of 1 adds 100000 to totalFoodEaten.
                        if ((keysHeld & 0x10) != 0 || (keysPressed & 0x10) != 0 || lastKey == 1) {
                            totalFoodEaten += 100000;
                            keysPressed &= ~0x10;
                        }
                        if ((keysHeld & 0x800) != 0 || (keysPressed & 0x800) != 0) {
                            if (!arcadeMode) {
                                // Adds 3600000 to time, which otherwise grows by delta each
                                // frame.
                                time += 3600000;
                            }
                            keysPressed &= ~0x800;
                            clearInput();
                        }
                        if ((keysHeld & 0x20) != 0 || (keysPressed & 0x20) != 0) {
                            if (!arcadeMode) {
                                // The four length shortcuts set finalLength to
                                // targetLengths[world] plus 0, 1, 6 and 11. With a target of 20
                                // that gives 20, 21, 26 and 31.
                                finalLength = targetLengths[world];
                                updateProgress();
                            }
                            keysPressed &= ~0x20;
                        }
                        if ((keysHeld & 0x40) != 0 || (keysPressed & 0x40) != 0) {
                            if (!arcadeMode) {
                                finalLength = targetLengths[world] + 1;
                                updateProgress();
                            }
                            keysPressed &= ~0x40;
                        }
                        if ((keysHeld & 0x80) != 0 || (keysPressed & 0x80) != 0) {
                            if (!arcadeMode) {
                                finalLength = targetLengths[world] + 5 + 1;
                                updateProgress();
                            }
                            keysPressed &= ~0x80;
                        }
                        if ((keysHeld & 0x100) != 0 || (keysPressed & 0x100) != 0) {
                            if (!arcadeMode) {
                                finalLength = targetLengths[world] + 10 + 1;
                                updateProgress();
                            }
                            keysPressed &= ~0x100;
                        }
                        // Key 9 opens every level outside arcade play.
                        if ((keysHeld & 0x200) != 0 || (keysPressed & 0x200) != 0) {
                            if (!arcadeMode) {
                                unlockedLevels = levelCount();
                            }
                            keysPressed &= ~0x200;
                        }
                        // The star key is only used up here.
                        if ((keysHeld & 0x400) != 0 || (keysPressed & 0x400) != 0) {
                            keysPressed &= ~0x400;
                        }
                    }
                    // steering of the player's snake
                    Marker player = (Marker) actors.elementAt(0);
                    // Turns are taken only in the first 6000 of a cell's 14000 of progress, or
                    // once a full cell has passed, and never after reaching the goal. canTurn then
                    // allows one turn per cell step.
                    if ((player.moveProgress < 6000 || player.moveProgress >= 14000) && !player.detached) {
                        // The corner keys turn across the current heading. Key 9 (0x200) turns
                        // right when moving up or down and down when moving sideways, key 7
                        // (0x100) left or down, key 3 (0x80) right or up, and key 1 (0x40) left or
                        // up. In cheat mode the shortcuts above may already have cleared the
                        // latched bit, so only a held key reaches here.
                        if ((keysHeld & 0x200) != 0 || (keysPressed & 0x200) != 0) {
                            if (player.canTurn) {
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
                        // Keys 2, 8, 4 and 6, or a tap, turn up, down, left and right. A turn
                        // straight back is refused, so pressing up while moving down does nothing.
                        if ((keysHeld & 4) != 0 || hitTop || (keysPressed & 4) != 0) {
                            if (player.direction != 0 && player.canTurn) {
                                player.direction = 1;
                                player.canTurn = false;
                            }
                            // A tap flag is cleared even when the turn is refused, so a tap never
                            // carries over to a later cell.
                            hitTop = false;
                            keysPressed &= ~4;
                        }
                        if ((keysHeld & 8) != 0 || hitBottom || (keysPressed & 8) != 0) {
                            if (player.direction != 1 && player.canTurn) {
                                player.direction = 0;
                                player.canTurn = false;
                            }
                            hitBottom = false;
                            keysPressed &= ~8;
                        }
                        if ((keysHeld & 1) != 0 || hitLeft || (keysPressed & 1) != 0) {
                            if (player.direction != 3 && player.canTurn) {
                                player.direction = 2;
                                player.canTurn = false;
                            }
                            hitLeft = false;
                            keysPressed &= ~1;
                        }
                        if ((keysHeld & 2) != 0 || hitRight || (keysPressed & 2) != 0) {
                            if (player.direction != 2 && player.canTurn) {
                                player.direction = 3;
                                player.canTurn = false;
                            }
                            hitRight = false;
                            keysPressed &= ~2;
                        }
                        // Key 5 or a lastKey of 1 clears blocked.
                        if ((keysHeld & 0x10) != 0 || (keysPressed & 0x10) != 0 || lastKey == 1) {
                            keysPressed &= ~0x10;
                            blocked = false;
                        }
                    }
                    // While bricks are being cleared, the rest of the frame is skipped. The
                    // outline steps every 80 ms, and after five steps, about 400 ms, the clearing
                    // below runs once.
                    if (clearingBricks) {
                        shapeTimer -= delta;
                        if (shapeTimer < 0) {
                            shapeIndex++;
                            shapeTimer = 80;
                            if (shapeIndex >= shapeTable.length - 1) {
                                shapeIndex = 0;
                                clearingBricks = false;
                                // The board shakes for 400 ms by 0 to 3 pixels.
                                startShake(400, 4);
                                // On a boss level the clearing also counts as a hit on the boss.
                                if (bossLevel) {
                                    bossHit = true;
                                }
                                // Objects are walked from the end so that removeElementAt never
                                // shifts an element not yet visited. Type 14 also clears its
                                // boardCells entry; type 33 clears only its grid cell. Both are
                                // replaced by a type 15 object on the same cell, and every other
                                // type is left alone.
                                int objectIndex = actorList.size();
                                while (--objectIndex >= 0) {
                                    Actor obj = (Actor) actorList.elementAt(objectIndex);
                                    int type = obj.type;
                                    int col = obj.col;
                                    int row = obj.row;
                                    switch (type) {
                                        case 14:
                                            boardCells[col][row] = 0;
                                            break;
                                        case 33:
                                            break;
                                        default:
                                            continue;
                                    }
                                    grid[col][row] = 0;
                                    actorList.removeElementAt(objectIndex);
                                    addObject(15, col, row, null);
                                }
                                // Next, every cell whose boardCells is 4 is emptied in both arrays.
                                // cleared counts them for a single score entry at the player's
                                // head.
                                int cleared = 0;
                                int cx = boardCols;
                                while (--cx >= 0) {
                                    int cy = boardRows;
                                    while (--cy >= 0) {
                                        if (4 == boardCells[cx][cy]) {
                                            boardCells[cx][cy] = 0;
                                            grid[cx][cy] = 0;
                                            cleared++;
                                            bricksSmashed++;
                                        }
                                    }
                                }
                                Marker first = (Marker) actors.elementAt(0);
                                // One entry scores 250 per brick: clearing 6 bricks adds 1500 and
                                // the popup reads +6x250.
                                addScoreEntry(250, first.headCol, first.headRow, cleared);
                                return 0;
                            }
                        }
                        return 0;
                    }
                    // time counts only outside arcade play.
                    if (!arcadeMode) {
                        time += delta;
                    }
                    // ageTimer counts every play frame after the spawn delay and clearing checks.
                    ageTimer += delta;
                    // stays set once any snake has hit the border during this update
                    int hitWall = 0;
                    // Head animations are chosen every frame, before the snakes move.
                    updateHeadAnimations();
                    // Popup timers drop by 67 per ms, capped at 14000 per frame, so a popup
                    // started at 14000 lasts about 209 ms.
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
                    // last frame, and that check runs only while goalCol is not negative.
                    if (bursting) {
                        if (goalCol >= 0) {
                            int particle = 4;
                            while (--particle >= 0) {
                                int particleSize = randomInt(30);
                                particleExtents[particle] = (byte) particleSize;
                                int radius = randomInt(10);
                                particleDiameters[particle] = (short) (arrowSprite.frame * radius);
                                particleAngles[particle] += 10 + particle * particleExtents[particle];
                            }
                            if (arrowSprite.frame >= arrowSprite.frameCount - 1) {
                                bursting = false;
                            }
                        }
                    }
                    stepTimer -= delta;
                    if (stepTimer <= 0) {
                        // The goal and warning sprites and every snake's head and body sprites
                        // step once per 80 ms tick.
                        goalSprite.nextFrame();
                        warningSprite.nextFrame();
                        if (bursting) {
                            arrowSprite.nextFrame();
                        }
                        int sn = actors.size();
                        while (--sn >= 0) {
                            Marker animated = (Marker) actors.elementAt(sn);
                            animated.sprite.nextFrame();
                            animated.bodySprite.nextFrame();
                        }
                        stepTimer = 80;
                        // The tick passes this frame's delta to updateObjects, and that is what
                        // trapTimer counts down by.
                        updateObjects(delta, false);
                    }
                    // The spawn step and everything after it, including all movement, wait until
                    // spawnTimer has run out. Only initLevel and key 9 set it, so after the
                    // opening second this part runs every frame.
                    spawnTimer -= delta;
                    if (spawnTimer <= 0) {
                        // A failed check breaks out of the label and skips placing food for this
                        // frame only; the next frame draws a new spot.
                        spawnFood: {
                            if (pendingFood > 0) {
                                int col = randomInt(boardCols);
                                int row = randomInt(boardRows);
                                // The spot may not be the goal cell, nor, while the goal is open,
                                // the cells two and three rows above it.
                                if ((col != goalCol || row != goalRow) && (!goalOpen || col != goalCol || row != goalRow - 2)
                                        && (!goalOpen || col != goalCol || row != goalRow - 3) && grid[col][row] == 0) {
                                    // The spot is clamped into 1 to boardCols - 2 and 1 to
                                    // boardRows - 2 so the 3x3 check stays on the board; a draw at
                                    // column 0 is tested at column 0 but placed at column 1.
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
                                    // except on world 2 boss levels and in arcadeMode. It sets the
                                    // cooldown to 5 and does not use up pendingFood. On the level
                                    // at bossLevels[3] the bonus is type 12/9 instead of 11/8.
                                    if (bonusCooldown < 0 && noBonus == 0 && !arcadeMode) {
                                        bonusCooldown = 5;
                                        if (levelIndex == bossLevels[3]) {
                                            grid[spawnCol][spawnRow] = 12;
                                            addObject(9, spawnCol, spawnRow, null);
                                        } else {
                                            grid[spawnCol][spawnRow] = 11;
                                            addObject(8, spawnCol, spawnRow, null);
                                        }
                                    } else {
                                        // A food takes grid code 16, which processCell reads as
                                        // type 13.
                                        grid[spawnCol][spawnRow] = 16;
                                        foodPlaced++;
                                        addObject(13, spawnCol, spawnRow, null);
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
                                                // newest food. Computer actors steer by this map.
                                                distRow[cy] = (byte) Math.max(dist, Math.abs(spawnRow - cy));
                                            }
                                        }
                                        pendingFood--;
                                    }
                                }
                            }
                        }
                        // On boss levels bossPhase goes up by one every 3000 ms, unless a phase
                        // keeps setting bossTimer back.
                        if (bossLevel) {
                            bossTimer -= delta;
                            if (bossTimer < 0) {
                                bossPhase++;
                                bossTimer = 3000;
                            }
                        }
                        int s = actors.size();
                        Marker snake;
                        int effectTime;
                        // This loop walks the actors from last to first only to run their effect
                        // timers and mode changes. It ends in three ways. When the index drops
                        // below zero it runs the movement pass and returns. A snake in mode 1 or 3
                        // returns at once, so nothing moves that frame. A snake in mode 2 whose
                        // effect time has run out ends the loop, is put in mode 3 below, and the
                        // frame returns, again with no movement.
                        do {
                            if (--s < 0) {
                                // Snakes move from the last to the first, so the player moves
                                // after any computer snake.
                                int snakeIndex = actors.size();
                                while (--snakeIndex >= 0) {
                                    Marker current = (Marker) actors.elementAt(snakeIndex);
                                    // When blinkTimer runs out it restarts at 250 ms, or while
                                    // slowed at four times delta but at least 500 ms.
                                    int blink;
                                    if ((blink = current.blinkTimer - delta) < 0) {
                                        blink = current.slowed ? Math.max(delta << 2, 500) : 250;
                                    }
                                    current.blinkTimer = blink;
                                    // Progress per ms is 30 * 225 / 100 = 67, so a cell of 14000
                                    // takes about 209 ms; slowed it is 33, about 424 ms. The 14000
                                    // cap keeps a long frame to one cell.
                                    int speed = 30;
                                    if (current.slowed) {
                                        speed = 15;
                                    }
                                    int step = Math.min(14000, speed * 225 / 100 * delta);
                                    // Only the player's snake drives the scroll and the view
                                    // position.
                                    if (snakeIndex == 0) {
                                        int headCol = ((Actor) current.cells.elementAt(0)).col;
                                        int headRow = ((Actor) current.cells.elementAt(0)).row;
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
                                        int targetX = headCol * 14;
                                        int targetY = headRow * 14;
                                        int viewX = current.viewX;
                                        int viewY = current.viewY;
                                        // viewX and viewY move toward the head's pixel position by
                                        // step and stop on it.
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
                                        current.moveTo(viewX, viewY);
                                    }
                                    // A cell is 14000; the snake changes cell only when its
                                    // progress reaches that.
                                    current.moveProgress = current.moveProgress + step;
                                    Vector body = current.cells;
                                    if (current.moveProgress >= 14000) {
                                        // Moving hazards step once for every snake that completes
                                        // a cell, so with two snakes they step twice in that
                                        // frame.
                                        updateObjects(0, true);
                                        Vector trail = current.trail;
                                        int nx = current.headCol;
                                        int ny = current.headRow;
                                        int tail = body.size() - 1;
                                        int beforeTail = tail - 1;
                                        int oldX = current.headCol;
                                        int oldY = current.headRow;
                                        // The overshoot carries into the next cell: 14500 leaves
                                        // 500.
                                        current.moveProgress = Math.max(0, current.moveProgress - 14000);
                                        if (current.mode != 1 && !frozen) {
                                            // A pending portal jump replaces the normal step and
                                            // is used up here.
                                            if (current.warpX > -1) {
                                                nx = current.warpX;
                                                ny = current.warpY;
                                                current.warpX = -1;
                                                current.warpY = -1;
                                            } else {
                                                int dir = current.direction;
                                                // After reaching the goal the snake keeps the
                                                // direction it had then, whatever keys are pressed.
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
                                        // canTurn opens for the new cell only while the snake is
                                        // not detached.
                                        if (current.detached) {
                                            current.canTurn = false;
                                        } else {
                                            current.canTurn = true;
                                        }
                                        // Leaving the board clamps the target back to the edge.
                                        // For a one-cell step that is the head's own cell, which
                                        // holds 1 in grid. hitWall stays set for the rest of this
                                        // frame's actors, and it blocks the powered brick breaking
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
                                        // While frozen the target is not checked at all, so
                                        // nothing collides and nothing is picked up.
                                        if (!frozen) {
                                            // Free codes clear collided and warped. Code 1, a wall
                                            // or any snake cell, sets collided, and processCell
                                            // has no case for it. Other positive codes go to
                                            // processCell, which may set collided itself.
                                            switch (grid[nx][ny]) {
                                                case -1:
                                                case 0:
                                                    current.collided = false;
                                                    current.warped = false;
                                                    break;
                                                case 1:
                                                    current.collided = true;
                                                default:
                                                    if (grid[nx][ny] < 0) {
                                                        current.collided = false;
                                                        current.warped = false;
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
                                                    // Below tileFrames[4], which is 4, the cell counts as
                                                    // a brick only if a type 14 object sits there, and
                                                    // that object is removed. A boardCells of exactly 4
                                                    // counts as a brick with no object. Anything above 4
                                                    // still hurts.
                                                    if (boardCells[nx][ny] < tileFrames[4]) {
                                                        int objectIndex = actorList.size();
                                                        // Searches actorList from the end and stops at the
                                                        // first type 14 on this cell, or when none is left.
                                                        do {
                                                            if (--objectIndex < 0) {
                                                                break;
                                                            }
                                                            Actor obj;
                                                            switch ((obj = (Actor) actorList.elementAt(objectIndex)).type) {
                                                                case 14:
                                                                    if (obj.col == nx && obj.row == ny) {
                                                                        actorList.removeElementAt(objectIndex);
                                                                        found = 0;
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        } while (found != 0);
                                                    } else {
                                                        found = 4 == boardCells[nx][ny] ? 0 : -1;
                                                    }
                                                    // On a brick the snake passes through: a burst is
                                                    // added, the cell is emptied in both arrays, and no
                                                    // segment is lost.
                                                    if (found > -1) {
                                                        addObject(15, nx, ny, null);
                                                        current.collided = false;
                                                        boardCells[nx][ny] = 0;
                                                        grid[nx][ny] = 0;
                                                        hurt = 0;
                                                        // Computer actors break bricks too, but only the
                                                        // player earns the 250 and the bricksSmashed count.
                                                        if (!current.computer) {
                                                            addScoreEntry(250, nx, ny, 1);
                                                            bricksSmashed++;
                                                        }
                                                    }
                                                }
                                                if (hurt != 0) {
                                                    // In arcadeMode any hurt ends the game. Otherwise the
                                                    // snake stays where it is and loses its tail cell.
                                                    if (arcadeMode) {
                                                        gameOver = true;
                                                    } else {
                                                        nx = oldX;
                                                        ny = oldY;
                                                        Actor tailPart = (Actor) body.elementAt(tail);
                                                        // The lost tail becomes a brick (grid 17 with object
                                                        // 14) unless it lies on one of the two portals or
                                                        // on a trap cell, so those cells are never blocked
                                                        // this way. portals start as -1, which matches no
                                                        // cell. The segment before the removed tail then
                                                        // becomes the new tail.
                                                        int atGate = portals[0][0] == tailPart.col && portals[0][1] == tailPart.row
                                                                || portals[1][0] == tailPart.col && portals[1][1] == tailPart.row ? 1
                                                                : 0;
                                                        int atDoor = 0;
                                                        if (trapCells != null) {
                                                            for (int d = 0; d < trapCells.length; d++) {
                                                                if (tailPart.col == trapCells[d][0] && tailPart.row == trapCells[d][1]) {
                                                                    atDoor = 1;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (atGate == 0 && atDoor == 0) {
                                                            grid[tailPart.col][tailPart.row] = 17;
                                                            addObject(14, tailPart.col, tailPart.row, null);
                                                        }
                                                        body.removeElementAt(tail);
                                                        ((Actor) body.elementAt(tail - 1)).type = 67;
                                                    }
                                                }
                                            }
                                            // A chain under three cells ends the run for the
                                            // player; for the computer snake it finishes the stage
                                            // through updateProgress.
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
                                            // skips the boss and goal steps for this snake. A hurt
                                            // above may already have taken a tail cell.
                                            if (current.detached) {
                                                tail = body.size() - 1;
                                                advancePath(trail, body);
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
                                                addObject(16, nx, ny, null);
                                                continue;
                                            }
                                            if (!current.collided) {
                                                // pendingGrowth is a field of GameState, not of a snake, so
                                                // whichever snake steps next while it is positive
                                                // takes one segment of it. Without pendingGrowth the tail
                                                // moves up. With pendingGrowth the tail stays in place and
                                                // a type 68 trail entry is left at the old head.
                                                if (pendingGrowth == 0) {
                                                    Actor newTail = (Actor) body.elementAt(beforeTail);
                                                    newTail.type = 67;
                                                    grid[newTail.col][newTail.row] = 1;
                                                    Actor last = (Actor) body.elementAt(tail);
                                                    grid[last.col][last.row] = 0;
                                                    body.removeElementAt(tail);
                                                } else {
                                                    pendingGrowth--;
                                                    Actor first = (Actor) body.elementAt(0);
                                                    trail.addElement(new Actor(first.col, first.row, 68));
                                                    ((Actor) trail.lastElement()).pathIndex = 0;
                                                }
                                                // The new head takes type 65 and the old head
                                                // becomes body type 66, both marked 1 in grid.
                                                body.insertElementAt(new Actor(nx, ny, 65), 0);
                                                Actor newHead = (Actor) body.elementAt(0);
                                                grid[newHead.col][newHead.row] = 1;
                                                if (body.size() > 1) {
                                                    Actor neck = (Actor) body.elementAt(1);
                                                    neck.type = 66;
                                                    grid[neck.col][neck.row] = 1;
                                                }
                                            }
                                            current.headCol = nx;
                                            current.headRow = ny;
                                            // A game over switches to screen 3 at once. The
                                            // remaining actors, the boss and the shake are not
                                            // updated this frame.
                                            if (gameOver) {
                                                nextScreen = 3;
                                                return 0;
                                            }
                                            // Trail markers move two cells further down the body
                                            // after each step.
                                            advancePath(trail, body);
                                        }
                                        // Every world case below ends in continue, so on a boss
                                        // level the goal check after this block is never reached.
                                        // This block runs once for each snake that finished a
                                        // step, and it still runs while frozen stops the actors
                                        // from moving.
                                        if (bossLevel) {
                                            switch (world) {
                                                case 0: {
                                                    // World 0 boss: phase 0 places the 2x2 boss and the
                                                    // minions, 1 marks their cells, 2 and 3 switch their
                                                    // animations, and 4 clears the minions and takes a
                                                    // hit.
                                                    if (bossPhase > 4) {
                                                        bossPhase = 0;
                                                    }
                                                    bossUpdate: {
                                                        switch (bossPhase) {
                                                            case 0: {
                                                                int bossCol = -1;
                                                                int bossRowStart = -1;
                                                                // A new boss needs a 2x2 block: its cell, the one to
                                                                // the right and the two above, with column 0 to
                                                                // boardCols - 2 and row 1 to boardRows - 1. If any
                                                                // of the four cells is taken, the attempt waits
                                                                // another 3000 ms.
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
                                                                // one step apart. Odd waves try five random cells and
                                                                // take the free ones.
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
                                                                        if (grid[minionCol][minionRow] == 0 && minionCol != bossCol && minionCol != bossCol + 1
                                                                                && minionRow != bossRowStart) {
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
                                                            // Phase 1 strikes each part's cells with touchCell,
                                                            // then marks them: code 83 on the boss block and 84
                                                            // on each minion, which processCell reads as types
                                                            // 80 and 81. Each part's timer drops by one per
                                                            // step, and the part animates only once it reaches
                                                            // 0.
                                                            case 1: {
                                                                bossSpawning = false;
                                                                int p = bossParts.size();
                                                                while (--p >= 0) {
                                                                    Actor part = (Actor) bossParts.elementAt(p);
                                                                    part.timer = part.timer - 1;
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
                                                                    if (part.timer <= 0) {
                                                                        part.sprite.nextFrame();
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // Phase 2 starts the next animations, 1 on the boss
                                                            // and 4 on the minions, with holdFrame set to -1.
                                                            case 2: {
                                                                int p = bossParts.size();
                                                                while (--p >= 0) {
                                                                    Actor part;
                                                                    switch ((part = (Actor) bossParts.elementAt(p)).type) {
                                                                        case 80:
                                                                            part.sprite.playAnim(1, 0);
                                                                            part.sprite.holdFrame = -1;
                                                                            break;
                                                                        case 81:
                                                                            part.sprite.playAnim(4, 0);
                                                                            part.sprite.holdFrame = -1;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    part.sprite.nextFrame();
                                                                }
                                                                break;
                                                            }
                                                            // Phase 3 frees the boss block and plays animation 2
                                                            // only once the boss has been hit; minions play
                                                            // animation 5.
                                                            case 3: {
                                                                int p = bossParts.size();
                                                                while (--p >= 0) {
                                                                    Actor part;
                                                                    switch ((part = (Actor) bossParts.elementAt(p)).type) {
                                                                        case 80:
                                                                            if (bossHit) {
                                                                                grid[part.col + 1][part.row] = 0;
                                                                                grid[part.col][part.row] = 0;
                                                                                grid[part.col + 1][part.row - 1] = 0;
                                                                                grid[part.col][part.row - 1] = 0;
                                                                                int animation = bossHit ? 2 : 6;
                                                                                part.sprite.playAnim(animation, 0);
                                                                                part.sprite.holdFrame = part.sprite.frameCount - 1;
                                                                            }
                                                                            break;
                                                                        case 81: {
                                                                            part.sprite.playAnim(5, 0);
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
                                                            // Phase 4 removes every minion and frees its cell. A
                                                            // boss that was hit, once its animation ends, frees
                                                            // its block, is removed with the rest and costs one
                                                            // health.
                                                            case 4: {
                                                                int p = bossParts.size();
                                                                while (--p >= 0) {
                                                                    Actor part;
                                                                    switch ((part = (Actor) bossParts.elementAt(p)).type) {
                                                                        case 80:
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
                                                        // powerItemCount is positive, type 13 otherwise. While it
                                                        // is in one of those modes, items lose their marks
                                                        // and the boss is marked instead, except in phases 1
                                                        // and 3.
                                                        if ((leader = (Marker) actors.elementAt(0)).mode != 2
                                                                && leader.mode != 1) {
                                                            int p = bossParts.size();
                                                            while (--p >= 0) {
                                                                Actor part;
                                                                if ((part = (Actor) bossParts.elementAt(p)).type == 80
                                                                        && part.highlighted) {
                                                                    part.clearOverlay();
                                                                }
                                                            }
                                                            int q = actorList.size();
                                                            while (--q >= 0) {
                                                                Actor obj = (Actor) actorList.elementAt(q);
                                                                if (powerItemCount > 0 && obj.type == 8 && !obj.highlighted) {
                                                                    obj.setOverlay(new Sprite(itemSheet));
                                                                    obj.overlay.setAnimation(spawnTable[35][0]);
                                                                    continue;
                                                                }
                                                                if (powerItemCount <= 0 && obj.type == 13 && !obj.highlighted) {
                                                                    obj.setOverlay(new Sprite(itemSheet));
                                                                    obj.overlay.setAnimation(spawnTable[35][0]);
                                                                    continue;
                                                                }
                                                                if (powerItemCount > 0 && obj.type == 13 && obj.highlighted) {
                                                                    obj.clearOverlay();
                                                                    continue;
                                                                }
                                                                if (powerItemCount <= 0 && obj.type == 8 && obj.highlighted) {
                                                                    obj.clearOverlay();
                                                                }
                                                            }
                                                        } else {
                                                            int q = actorList.size();
                                                            while (--q >= 0) {
                                                                Actor obj;
                                                                if ((obj = (Actor) actorList.elementAt(q)).highlighted) {
                                                                    obj.clearOverlay();
                                                                }
                                                            }
                                                            int p = bossParts.size();
                                                            while (--p >= 0) {
                                                                Actor part;
                                                                if ((part = (Actor) bossParts.elementAt(p)).type == 80
                                                                        && !part.highlighted && bossPhase != 3 && bossPhase != 1) {
                                                                    part.setOverlay(new Sprite(itemSheet));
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
                                                    // Health is checked after every boss step; at 0 the
                                                    // stage ends.
                                                    if (bossHealth <= 0) {
                                                        updateProgress();
                                                    }
                                                    continue;
                                                }
                                                // World 1 boss: a head and five body parts sweep
                                                // left across two rows. Phase 0 picks the rows, 1
                                                // plays the head's opening animation, 2 and 3 move
                                                // every part one column per step, and 4 puts them
                                                // back at the right edge. A powered hit sets phase
                                                // -1.
                                                case 1: {
                                                    if (bossPhase > 4) {
                                                        bossPhase = 0;
                                                    }
                                                    switch (bossPhase) {
                                                        case -1: {
                                                            // Phase -1 holds bossTimer and freezes the snakes.
                                                            // It frees each part's two cells, plays 11 then 12
                                                            // on the body, and once a body part is on 12 plays 9
                                                            // on the head; when that ends play resumes at phase
                                                            // 4 with one health less.
                                                            bossTimer = 3000;
                                                            frozen = true;
                                                            int ready = 0;
                                                            int p = bossParts.size();
                                                            while (--p >= 0) {
                                                                Actor part = (Actor) bossParts.elementAt(p);
                                                                grid[Math.min(part.col, boardCols - 1)][part.row - 1] = 0;
                                                                grid[Math.min(part.col, boardCols - 1)][part.row] = 0;
                                                                if (p > 0 && part.sprite.animation != 12) {
                                                                    part.sprite.playAnim(11, 0);
                                                                    if (part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                        part.sprite.playAnim(12, 0);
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
                                                                    part.sprite.playAnim(9, 0);
                                                                }
                                                                part.sprite.nextFrame();
                                                            }
                                                            break;
                                                        }
                                                        case 0:
                                                            // Phase 0 runs once per sweep: bossRow from 1 to
                                                            // boardRows - 1 places every part on that row,
                                                            // covering it and the row above; the body parts take
                                                            // animation 10 and the head animation 0.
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
                                                            // Phase 1 pauses while touchCell reports the
                                                            // player's unpowered head in either head cell;
                                                            // otherwise it marks the head cell 93 and moves on
                                                            // when the head's animation 7 ends.
                                                            int pathBlocked = !touchCell(Math.max(0, head.col), head.row, 90)
                                                                    && !touchCell(Math.max(0, head.col), head.row - 1,
                                                                    90) ? 0 : 1;
                                                            if (pathBlocked == 0) {
                                                                grid[head.col][head.row] = 93;
                                                                if (head.sprite.animation == 0) {
                                                                    head.sprite.playAnim(7, 0);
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
                                                        // Phase 2 moves each part one column left per step,
                                                        // marking body cells 94 and head cells 93 over two
                                                        // rows and freeing the column the last part has
                                                        // left. It moves on to phase 3 once the head is left
                                                        // of column 4.
                                                        case 2: {
                                                            bossTimer = 3000;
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
                                                            if ((first = (Actor) bossParts.elementAt(0)).col < 4) {
                                                                bossPhase++;
                                                                first.sprite.setAnimation(9);
                                                                first.sprite.holdFrame = first.sprite.frameCount - 1;
                                                            }
                                                            break;
                                                        }
                                                        // Phase 3 keeps moving left; parts left of column 3
                                                        // play animation 12, and the phase moves on once
                                                        // every part's column is below 0.
                                                        case 3: {
                                                            bossTimer = 3000;
                                                            int allGone = 1;
                                                            int p = bossParts.size();
                                                            while (--p >= 0) {
                                                                Actor part = (Actor) bossParts.elementAt(p);
                                                                touchCell(Math.max(0, part.col), part.row, -1);
                                                                touchCell(Math.max(0, part.col), part.row - 1, -1);
                                                                part.col = part.col - 1;
                                                                if (part.col < 3) {
                                                                    part.sprite.playAnim(12, 0);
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
                                                        // Phase 4 sets up the next sweep: the head goes to
                                                        // boardCols - 1 and body part p to boardCols + p -
                                                        // 2, so part 1 shares the head's column and the
                                                        // others start off the board. bossRow -1 lets phase
                                                        // 0 pick new rows.
                                                        case 4: {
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
                                                    // arrowSprite2 steps once per boss step.
                                                    arrowSprite2.nextFrame();
                                                    Marker leader;
                                                    // Badges follow the world 0 rule, except that type
                                                    // 91 body parts carry the badge instead of the boss,
                                                    // and only in phase 2.
                                                    if ((leader = (Marker) actors.elementAt(0)).mode != 2
                                                            && leader.mode != 1) {
                                                        int p = bossParts.size();
                                                        while (--p >= 0) {
                                                            Actor part;
                                                            if ((part = (Actor) bossParts.elementAt(p)).type == 91
                                                                    && part.highlighted) {
                                                                part.clearOverlay();
                                                            }
                                                        }
                                                        int q = actorList.size();
                                                        while (--q >= 0) {
                                                            Actor obj = (Actor) actorList.elementAt(q);
                                                            if (powerItemCount > 0) {
                                                                if (obj.type == 8 && !obj.highlighted) {
                                                                    obj.setOverlay(new Sprite(itemSheet));
                                                                    obj.overlay.setAnimation(spawnTable[35][0]);
                                                                    continue;
                                                                }
                                                                if (obj.type == 13 && obj.highlighted) {
                                                                    obj.clearOverlay();
                                                                }
                                                                continue;
                                                            }
                                                            if (obj.type == 13 && !obj.highlighted) {
                                                                obj.setOverlay(new Sprite(itemSheet));
                                                                obj.overlay.setAnimation(spawnTable[35][0]);
                                                                continue;
                                                            }
                                                            if (obj.type == 8 && obj.highlighted) {
                                                                obj.clearOverlay();
                                                            }
                                                        }
                                                    } else {
                                                        int q = actorList.size();
                                                        while (--q >= 0) {
                                                            Actor obj;
                                                            if ((obj = (Actor) actorList.elementAt(q)).highlighted) {
                                                                obj.clearOverlay();
                                                            }
                                                        }
                                                        int p = bossParts.size();
                                                        while (--p >= 0) {
                                                            Actor part;
                                                            if ((part = (Actor) bossParts.elementAt(p)).type == 91
                                                                    && !part.highlighted && bossPhase == 2) {
                                                                part.setOverlay(new Sprite(itemSheet));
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
                                                    // steering of the computer actors
                                                    if (snakeIndex > 0) {
                                                        Marker rival = current;
                                                        // On world 2 every food is badged, each step, for
                                                        // the computer snake's steps.
                                                        int q = actorList.size();
                                                        while (--q >= 0) {
                                                            Actor obj;
                                                            if ((obj = (Actor) actorList.elementAt(q)).type == 13
                                                                    && !obj.highlighted) {
                                                                obj.setOverlay(new Sprite(itemSheet));
                                                                obj.overlay.setAnimation(spawnTable[35][0]);
                                                            }
                                                        }
                                                        // Forward is the direction rotateForward would give
                                                        // (0 to 3, 1 to 2, 2 to 0, 3 to 1) and back the one
                                                        // rotateBack would give, so each blocked flag tests
                                                        // the cell that turn would enter.
                                                        int rx = rival.headCol;
                                                        int ry = rival.headRow;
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
                                                        // distanceMap values of the three neighbours,
                                                        // clamped at the board edge; a lower value is nearer
                                                        // the newest food.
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
                                                        // turnMode 1 carries a turn chosen at a wall: about
                                                        // 29 times in 100 (randomInt above 70) it turns to
                                                        // the chosen side and goes back to mode 0. If the
                                                        // cell ahead is free the snake then goes on;
                                                        // otherwise the checks below still run.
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
                                                        // In mode 0 it turns toward a neighbour strictly
                                                        // nearer the food: ahead 4, forward 3 and back 5
                                                        // turns forward, while ties keep it going straight.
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
                                                        // Facing a wall with both sides free, it picks the
                                                        // next mode at random and the side from preferBack,
                                                        // then turns that way. With one side free it takes
                                                        // that side, and with neither it does not turn.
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
                                                // World 3: the first bossPartCells.length parts belong
                                                // to the boss. bossHealth - 1 picks which of them
                                                // animates, so each lost health point moves on to an
                                                // earlier one.
                                                case 3: {
                                                    if (bossPhase > 3) {
                                                        bossPhase = 1;
                                                    }
                                                    if (bossHit && bossPhase != 0) {
                                                        bossPhase = 4;
                                                    }
                                                    int bossIndex = bossHealth - 1;
                                                    // Falling pieces sit after the boss parts in the
                                                    // list. From the end, each armed piece counts its
                                                    // timer down by one per step; at 0 it strikes its
                                                    // cell, shakes the board, bursts and leaves a brick,
                                                    // code 17 with a type 14 object. The walk stops at
                                                    // the first unarmed piece or boss part.
                                                    int p = bossParts.size();
                                                    while (--p >= 0) {
                                                        Actor part = (Actor) bossParts.elementAt(p);
                                                        if (p < bossPartCells.length || !part.armed) {
                                                            break;
                                                        }
                                                        if (part.timer <= 0) {
                                                            touchCell(part.col, part.row, -1);
                                                            startShake(200, 2);
                                                            addObject(15, part.col, part.row, null);
                                                            grid[part.col][part.row] = 17;
                                                            addObject(14, part.col, part.row, null);
                                                            bossParts.removeElementAt(p);
                                                            continue;
                                                        }
                                                        part.timer = part.timer - 1;
                                                        part.sprite.nextFrame();
                                                    }
                                                    switch (bossPhase) {
                                                        // Phase 0 holds bossTimer while the current boss
                                                        // part plays to its last frame, then drops a set of
                                                        // pieces and moves to phase 1.
                                                        case 0: {
                                                            bossTimer = 3000;
                                                            int q = bossParts.size();
                                                            while (--q >= 0) {
                                                                Actor part = (Actor) bossParts.elementAt(q);
                                                                if (q == bossIndex) {
                                                                    if (part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                        part.sprite.setAnimation(1);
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
                                                        // Phase 2 arms every part, so the pieces start
                                                        // counting down.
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
                                                        // Phase 3 drops a new set once only the boss parts
                                                        // are left.
                                                        case 3: {
                                                            if (bossParts.size() <= bossPartCells.length) {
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
                                                        // Phase 4 follows a powered hit: animation 3 plays
                                                        // to its end, then the boss loses one health and the
                                                        // cycle starts again at phase 0.
                                                        case 4: {
                                                            bossTimer = 3000;
                                                            Actor boss;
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
                                                    // While any type 9 object is on the board those
                                                    // objects carry the badge and food loses it;
                                                    // otherwise food is badged.
                                                    int hasKey = 0;
                                                    int q = actorList.size();
                                                    while (--q >= 0) {
                                                        Actor obj = (Actor) actorList.elementAt(q);
                                                        if (obj.type == 9) {
                                                            hasKey = 1;
                                                            break;
                                                        }
                                                    }
                                                    int r = actorList.size();
                                                    while (--r >= 0) {
                                                        Actor obj = (Actor) actorList.elementAt(r);
                                                        if (hasKey != 0) {
                                                            if (obj.type == 9 && !obj.highlighted) {
                                                                obj.setOverlay(new Sprite(itemSheet));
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
                                                                obj.setOverlay(new Sprite(itemSheet));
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
                                        if (body.size() >= targetLengths[world] && !arcadeMode) {
                                            // An item on the goal cell is removed first, but only
                                            // the types listed; a snake or wall cell, code 1,
                                            // there keeps the goal from opening.
                                            switch (grid[goalCol][goalRow] - 3) {
                                                case 8:
                                                case 9:
                                                case 13:
                                                case 14:
                                                case 33:
                                                    removeObjectAt(goalCol, goalRow, -1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Only the player opens the goal, once per stage: the
                                            // burst starts, ten foods are queued, a type 26 object
                                            // appears, and the cell takes code 29, which
                                            // processCell reads as the goal.
                                            if (snakeIndex == 0 && !goalOpen && grid[goalCol][goalRow] != 1) {
                                                bursting = true;
                                                pendingFood += 10;
                                                addObject(26, goalCol, goalRow, null);
                                                grid[goalCol][goalRow] = 29;
                                                goalOpen = true;
                                            }
                                        }
                                    }
                                }
                                // The shake runs only after all actors have moved. While shakeTime
                                // is positive, both offsets are redrawn every frame from
                                // randomInt(shakeStrength).
                                shakeTime -= delta;
                                if (shakeTime > 0) {
                                    offsetX = randomInt(shakeStrength);
                                    offsetY = randomInt(shakeStrength);
                                    return 0;
                                }
                                offsetX = 0;
                                offsetY = 0;
                                return 0;
                            }
                            // effectTime runs down by delta; effectEnding turns on for the last
                            // 2333 ms, which changes the head animation.
                            if ((effectTime = (snake = (Marker) actors.elementAt(s)).effectTime) > 0) {
                                snake.effectTime = effectTime - delta;
                                if (effectTime < 2333) {
                                    snake.effectEnding = true;
                                }
                            } else {
                                snake.effectEnding = false;
                            }
                            // A slow effect ends together with its timer.
                            if (snake.slowed && effectTime <= 0) {
                                snake.slowed = false;
                            }
                            // Mode 1 plays the power-up animation; at its last frame the snake
                            // becomes powered, mode 2, for 7000 ms.
                            if (snake.mode == 1) {
                                if (snake.sprite.frame >= snake.sprite.frameCount - 1) {
                                    snake.mode = 2;
                                    snake.effectTime = 7000;
                                }
                                snake.blinkTimer = 250;
                                return 0;
                            }
                            // Mode 3 plays the power-down animation and returns to mode 0 at its
                            // last frame.
                            if (snake.mode == 3) {
                                if (snake.sprite.frame >= snake.sprite.frameCount - 1) {
                                    snake.mode = 0;
                                }
                                return 0;
                            }
                        } while (snake.mode != 2 || effectTime > 0);
                        // A powered snake whose time has run out starts mode 3.
                        snake.mode = 3;
                    }
                    return 0;
                }
                case 1:
                case 2:
                case 4:
                    // Screens 1, 2 and 4 wait for key 5 or any key code, then resume play.
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && lastKey == -1) {
                        return 0;
                    }
                    firstFrame = true;
                    nextScreen = 0;
                    updateSound();
                    return 0;
                case 3:
                    // Screen 3 retries the stage on key 5 or key code 23, and leaves with code 5
                    // on key code 13.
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
                    // The retry rebuilds the same stage, so the score starts again at 0 plus any
                    // bestCounts credit.
                    initLevel(true);
                    nextScreen = 0;
                    updateSound();
                    return 0;
                // Screen 5 waits for a key, then releases everything, marks the session finished
                // and returns 3.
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
                    // On a boss level screen 6 moves straight on, as there is no form to read.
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
                    // Screen 7 leads to screen 4, the next stage message.
                    nextScreen = 4;
                    updateSound();
                    return 0;
                }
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
                    // Screen 9 goes on at once on a boss level or when layoutId equals
                    // defaultValues[world]. Otherwise it waits for a key.
                    if (!bossLevel && (keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && lastKey == -1
                            && layoutId != defaultValues[world]) {
                        return 0;
                    }
                    // Example: finishing the last stage of level 2 with unlockedLevels 3 has
                    // already raised it to 4 in updateProgress; here levelIndex becomes 3, equal
                    // to 4 - 1, so both are clamped. After level 23, levelIndex 24 is clamped to
                    // 23 with unlockedLevels 25, and screen 8 follows.
                    if (stageIndex >= levelData[levelIndex].length) {
                        stageIndex = 0;
                        if (++levelIndex == unlockedLevels - 1) {
                            levelIndex = Math.min(levelCount() - 1, levelIndex);
                            unlockedLevels = Math.min(levelCount() + 1, unlockedLevels);
                            if (levelIndex == levelCount() - 1 && unlockedLevels == levelCount() + 1) {
                                nextScreen = 8;
                                return 0;
                            }
                        }
                        // Any finished level other than the last shows screen 5; a stage still
                        // left in the level shows screen 4.
                        nextScreen = 5;
                    } else {
                        nextScreen = 4;
                    }
                    updateSound();
                    return 0;
                default:
                    return 0;
            }
            return 3;
        } catch (Exception ex) {
            // Any exception in the frame is dropped and reported as code 0.
            return 0;
        }
    }


    public final void render(Graphics graphics) {
        try {
            // Nothing is drawn while dirty is set, from leaving the game until the next enterState
            // step 0.
            if (dirty) return;
            int width = screenWidth, height = screenHeight;
            // The results form is centred on the screen over a panel drawn by progressBar.
            if (screen == 6 && !bossLevel) {
                paintBoard(graphics);
                if (this.bossLevel) return;
                int viewW = DeviceUtil.getWidth(), viewH = DeviceUtil
                        .getHeight();
                int boxW = this.form.getWidth(), boxH = this.form.getHeight();
                int left = (viewW - boxW) >> 1, top = (viewH - boxH) >> 1;
                this.progressBar.draw(graphics, left, top, boxW, boxH);
                this.form.draw(graphics, left, top);
                return;
            }
            paintBoard(graphics);
            // During play there is no form, so only the board is drawn.
            if (form == null) return;
            // With screen 9 on the world's default layout, only the board is painted.
            if (screen == 9 &&
                    layoutId == defaultValues[world]) return;
            int left = (width - form.getWidth()) >> 1,
                    top = (height - form.getHeight()) >> 1;
            // The first render after a screen change draws the board only and clears firstFrame.
            if (firstFrame) {
                firstFrame = false;
                return;
            }
            // The panel starts half a tenth of the form's height plus 1 lower and is nine tenths
            // as tall: a 200-pixel form gets a 180-pixel panel 11 pixels down.
            progressBar.draw(graphics, left,
                    top +
                            (form.getHeight() / 10) / 2 + 1,
                    form.getWidth(), form.getHeight() * 9 / 10);
            form.draw(graphics, left, top);
        } catch (Exception e) {
        }
    }


    /**
     * Replaces any box with a one-item text box, alignment 2, 80 percent of the screen wide and as
     * tall as the text needs, then asks the canvas to redraw.
     */
    private void showMessage(String text) {
        closeMenu();
        DeviceUtil.clearScreen();
        form = new TextLayout();
        form.setup(1, 1, 3);
        form.setFonts(textFont, textFont, textFont);
        form.setAlignment(2);
        form.addItem(0, 1, text, null, 0);
        int viewH = DeviceUtil.getHeight();
        // A 240-pixel screen gives a 192-pixel box.
        int maxWidth = (DeviceUtil.getWidth() << 3) / 10;
        int height = form.computeHeight(maxWidth, viewH);
        form.setSize(maxWidth, height);
        Game.canvas.refresh();
    }


    /**
     * Releases and drops the current box; with no box it does nothing.
     */
    private void closeMenu() {
        if (form != null) {
            form.release();
            form = null;
        }
    }


    /**
     * The box, if any, sees every event first. Events 0 and 1 are press and release of a mapped
     * key, event 3 only records lastKey, and other events are dropped.
     */
    public final void handleKey(int keyCode, int event) {
        if (form != null) form.handleKey(keyCode, event);
        if (event != 0 && event != 1) {
            if (event == 3) this.lastKey = keyCode;
            return;
        }
        // Keys 2, 4, 6 and 8 give 4, 1, 2 and 8, which update reads as up, left, right and down; 5
        // gives 16; 1, 3, 7 and 9 give 64, 128, 256 and 512; 0 gives 32, star 1024 and pound 2048.
        // Any other key gives 0 and changes nothing.
        int gameKey = DeviceUtil.mapKey(keyCode);
        int mask = 0;
        switch (gameKey) {
            case Canvas.KEY_POUND:
                mask = 2048;
                break;
            case Canvas.KEY_STAR:
                mask = 1024;
                break;
            case Canvas.KEY_NUM0:
                mask = 32;
                break;
            case Canvas.KEY_NUM1:
                mask = 64;
                break;
            case Canvas.KEY_NUM2:
                mask = 4;
                break;
            case Canvas.KEY_NUM3:
                mask = 128;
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
            case Canvas.KEY_NUM7:
                mask = 256;
                break;
            case Canvas.KEY_NUM8:
                mask = 8;
                break;
            case Canvas.KEY_NUM9:
                mask = 512;
        }
        // A press sets the bit in both the held mask (keysHeld) and the latched mask
        // (keysPressed); a release clears only the held mask.
        if (event == 0) {
            keysHeld |= mask;
            keysPressed |= mask;
        } else keysHeld &= ~mask;
    }


    /**
     * A tap during play turns the player relative to its head: moving up or down, it turns toward
     * the side of the head's x the tap fell on; moving sideways, toward the side of its y. The
     * flags act on the next update.
     */
    public final void handlePointer(int px, int py, int event) {
        if (form != null) {
            form.handlePointer(px, py, event);
            return;
        }
        if (event == 0) {
            // The head position uses the board centred on the screen plus the shake offsets, and
            // at least one font height from the top.
            int baseX = ((DeviceUtil.getWidth() - boardWidth) >> 1) +
                    offsetX, baseY = Math
                    .max(boldFont.getHeight(),
                            (DeviceUtil
                                    .getHeight() -
                                    boardHeight)
                                    >> 1) +
                    offsetY;
            Marker first = (Marker) actors.elementAt(0);
            int markX = baseX + first.headCol * 14,
                    markY = baseY + first.headRow * 14;
            switch (first.direction) {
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


    public static void enableCheatMode() {
        cheatMode = true;
    }


    /**
     * Drops pending input and asks for a redraw, so the next update also replays the screen sound.
     */
    public final void stop() {
        clearInput();
        needsRedraw = true;
        Game.canvas.refresh();
    }


    /**
     * Forces the loading steps to count as not done and shows the stage message again.
     */
    public final void reset() {
        resourcesLoaded = false;
        needsRedraw = true;
        closeMenu();
        nextScreen = 1;
        refreshScreen();
    }


    /**
     * Forgets held, latched and last keys.
     */
    private void clearInput() {
        lastKey = -1;
        keysHeld = 0;
        keysPressed = 0;
    }


    /**
     * Earlier effects are stopped first so only one plays. While firstFrame is set, only screen
     * 6 plays its sound.
     */
    private void updateSound() {
        DeviceUtil.stopEffects();
        switch (screen) {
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
                if (!firstFrame || screen == 6) DeviceUtil.playEffect(1, 0);
                break;
            case 3:
                if (!firstFrame) {
                    DeviceUtil.playEffect(23, 0);
                    if (arcadeMode)
                        DeviceUtil.playEffect(13, 0);
                }
        }
    }


    /**
     * Returns 0 to bound - 1: the remainder of nextInt() lies within plus or minus bound - 1 and
     * abs folds it. bound must be positive; 0 throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }


    /**
     * Sets up the current stage: resets the stage fields, reads the layout stream into the boards
     * and objects, fits the board to the screen's orientation, sorts the objects and paints the
     * fixed background into bannerImage. It needs enterState steps 1 and 2 for the sheets and
     * images.
     */
    private void initLevel(boolean keepProgress) {
        trapCells = null;
        hitLeft = hitRight = hitTop = hitBottom = blocked = false;
        powerItemCount = pendingGrowth = 0;
        // Play waits one second before anything spawns or moves.
        spawnTimer = 1000;
        shapeTimer = 80;
        clearingBricks = false;
        shapeIndex = 0;
        bonusScore = bricksSmashed = ageTimer = stageRating = 0;
        goalOpen = bossLevel = false;
        bossTimer = 3000;
        anim = 30000;
        turnMode = shakeTime = offsetX = offsetY = 0;
        effects.removeAllElements();
        // startScore takes score before it is zeroed further down, so it holds the score
        // carried from the previous level.
        startScore = score;
        bonusTimer = 500;
        foodPlaced = 0;
        byte doorSlots = 0;
        scrollX = 0;
        scrollY = 500;
        // No goal until the stream names one.
        goalCol = goalRow = -1;
        // A boss level needs the level to match the world's target and arcadeMode to be off; the
        // -1 entry for world 4 never matches a non-negative level.
        if (levelIndex != bossLevels[world] || arcadeMode) {
            bossLevel = false;
        } else {
            bossLevel = true;
            bossParts.removeAllElements();
            // Each boss world loads its sheet and sets 4 health. World 3 places its four parts at
            // bossPartCells, world 1 a head (90) and five body parts (91) at the right edge, and
            // world 0 only prepares arrowSprite2, since its phase 0 places the boss later.
            switch (world) {
                case 3:
                    try {
                        bossSheet = ResourceLoader.load(2293761, false, resourceCache);
                    } catch (Exception e) {
                    }
                    bossPhase = 0;
                    bossHealth = 4;
                    arrowSprite2 = new Sprite(bossSheet);
                    arrowSprite2.setAnimation(6);
                    for (int i = 0; i < bossPartCells.length; i++) {
                        bossParts.addElement(new Actor(bossPartCells[i][0],
                                bossPartCells[i][1], 100));
                        ((Actor) bossParts.lastElement())
                                .sprite = new Sprite(
                                bossSheet);
                        ((Actor) bossParts.lastElement()).sprite
                                .setAnimation(4);
                    }
                    break;
                case 1:
                    try {
                        bossSheet = ResourceLoader.load(2293760, false, resourceCache);
                    } catch (Exception e) {
                    }
                    arrowSprite2 = new Sprite(bossSheet);
                    arrowSprite2.setAnimation(13);
                    bossPhase = 0;
                    bossHealth = 4;
                    bossParts.addElement(new Actor(boardCols - 1, 0, 90));
                    ((Actor) bossParts.lastElement()).sprite = new Sprite(bossSheet);
                    for (int i = 0; i < 5; i++) {
                        bossParts.addElement(new Actor(boardCols - 1 + i, 0, 91));
                        ((Actor) bossParts.lastElement()).sprite = new Sprite(bossSheet);
                    }
                    break;
                case 0:
                    try {
                        bossSheet = ResourceLoader.load(2293760, false, resourceCache);
                    } catch (Exception e) {
                    }
                    bossPhase = 0;
                    bossHealth = 4;
                    arrowSprite2 = new Sprite(defaultSheet);
                    arrowSprite2.setAnimation(0);
                    break;
            }
        }
        // The player's new snake is added first, so it is element 0.
        actors.removeAllElements();
        actors.addElement(new Marker());
        actorList.removeAllElements();
        // Every portals slot is reset to -1 for the new level.
        for (int i = 0; i < portals.length; i++)
            for (int j = 0; j < portals[i].length; j++)
                portals[i][j] = -1;
        DataInputStream stream;
        int portalIndex = 0;
        if (arcadeMode) {
            // layoutId records the layout id that was loaded; render compares it with
            // defaultValues[world] to decide whether to skip the overlay.
            layoutId = 1966098;
            stream = DeviceUtil.openStream(1966098);
        } else {
            layoutId = levelData[levelIndex][stageIndex];
            stream = DeviceUtil
                    .openStream(levelData[levelIndex][stageIndex]);
        }
        try {
            // Level stream layout: byte plane count, short cols, short rows, byte layer-sprite
            // count, then plane count × cols × rows cell bytes. Every plane is read into the same
            // boardCells, so the last plane in the stream is the one kept.
            byte planeCount = stream.readByte();
            short mapCols = stream.readShort(), mapRows = stream.readShort();
            tileSprites = new Sprite[stream.readByte()];
            for (int i = 0; i < tileSprites.length; i++) {
                tileSprites[i] = new Sprite(tileSheet);
                tileSprites[i].setAnimation(i);
            }
            // Grids are fixed at 14 × 19, so a stream with more than 14 columns or 19 rows throws
            // ArrayIndexOutOfBoundsException, which the IOException handler below does not catch.
            boardCells = new byte[14][19];
            grid = new byte[14][19];
            distanceMap = new byte[14][19];
            for (int plane = planeCount - 1; plane >= 0; plane--) {
                for (int col = 0; col < mapCols; col++) {
                    byte[] colCells = boardCells[col];
                    for (int row = 0; row < mapRows; row++) {
                        colCells[row] = stream.readByte();
                        // A cell value of 4 (tileFrames[4]) or more marks the tile as 1, anything
                        // lower as 0; object entries below then overwrite single tiles with their
                        // own codes.
                        if (colCells[row] >= tileFrames[4]) grid[col][row] = 1;
                        else
                            grid[col][row] = 0;
                    }
                }
            }
            // Object section: byte group count; per group one skipped byte and an int entry count;
            // per entry byte type, short col, short row, byte data length and that many data
            // bytes. A negative length throws NegativeArraySizeException.
            byte groupCount = stream.readByte();
            for (int group = 0; group < groupCount; group++) {
                stream.readByte();
                int entryCount = stream.readInt();
                for (int entry = 0; entry < entryCount; entry++) {
                    byte objType = stream.readByte();
                    short cellCol = stream.readShort();
                    short cellRow = stream.readShort();
                    byte dataLen;
                    byte[] data = new byte[dataLen = stream.readByte()];
                    for (int idx = 0; idx < dataLen; idx++) data[idx] = stream.readByte();
                    // Entry types 0 to 3 place the player heading 0, 2, 1 and 3, and 17 to 20 add
                    // a computer snake the same way. 26 is the goal, 29 a portal, 33 a moving
                    // hazard on code 36. 5, 6 and 7 take codes 8, 9 and 10, with 6 covering two
                    // rows and 7 two columns, and the listed item types take type + 3.
                    switch (objType) {
                        case 0:
                            this.spawnActor(cellCol, cellRow, 0, 0);
                            break;
                        case 1:
                            this.spawnActor(cellCol, cellRow, 2, 0);
                            break;
                        case 2:
                            this.spawnActor(cellCol, cellRow, 1, 0);
                            break;
                        case 3:
                            this.spawnActor(cellCol, cellRow, 3, 0);
                            break;
                        // Each such entry adds a Marker, but spawnActor fills the one at index 1.
                        case 17:
                            this.actors.addElement(new Marker());
                            this.spawnActor(cellCol, cellRow, 0, 1);
                            break;
                        case 18:
                            this.actors.addElement(new Marker());
                            this.spawnActor(cellCol, cellRow, 2, 1);
                            break;
                        case 19:
                            this.actors.addElement(new Marker());
                            this.spawnActor(cellCol, cellRow, 1, 1);
                            break;
                        case 20:
                            this.actors.addElement(new Marker());
                            this.spawnActor(cellCol, cellRow, 3, 1);
                            break;
                        case 26:
                            this.goalCol = (byte) cellCol;
                            this.goalRow = (byte) cellRow;
                            break;
                        case 29:
                            // A layout may hold at most two portals, the two slots of portals,
                            // filled in stream order.
                            this.setPortal(portalIndex, cellCol, cellRow);
                            portalIndex++;
                            break;
                        case 33:
                            grid[cellCol][cellRow] = 36;
                            this.addObject(33, cellCol, cellRow, data);
                            break;
                        // Type 13 counts a food and then falls through, so it also gets tile code
                        // type + 3 and an object with no data.
                        case 13:
                            this.foodPlaced++;
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 27:
                        case 34:
                            // Only type 11 is counted here; this count sizes trapCells after the
                            // loop.
                            if (objType == 11) doorSlots++;
                            grid[cellCol][cellRow] = (byte) (objType + 3);
                            this.addObject(objType, cellCol, cellRow, null);
                            break;
                        case 5:
                            grid[cellCol][cellRow] = 8;
                            this.addObject(5, cellCol, cellRow, data);
                            break;
                        case 6:
                            grid[cellCol][cellRow] = 9;
                            grid[cellCol][cellRow + 1] = 9;
                            this.addObject(6, cellCol, cellRow, data);
                            break;
                        case 7:
                            grid[cellCol][cellRow] = 10;
                            grid[cellCol + 1][cellRow] = 10;
                            this.addObject(7, cellCol, cellRow, data);
                    }
                }
            }
            // If reading fails before this point, trapCells stays null from the reset at the top,
            // which is why it is null-checked before use further down.
            trapCells = new byte[doorSlots][2];
            stream.close();
        } catch (IOException e) {
        }
        // landscape is set when width ≥ height. flipAll runs once when the orientation differs from
        // the last level, and again whenever landscape is set, with the size recomputed after each
        // flip.
        boolean wasPortrait = landscape;
        screenWidth = DeviceUtil.getWidth();
        screenHeight = DeviceUtil.getHeight();
        if (screenWidth >= screenHeight) {
            boardCols = 19;
            boardRows = 14;
            landscape = true;
        } else {
            boardCols = 14;
            boardRows = 19;
            landscape = false;
        }
        if (wasPortrait != landscape) flipAll();
        computeSize();
        if (landscape) {
            screenWidth = DeviceUtil.getWidth();
            screenHeight = DeviceUtil.getHeight();
            boardCols = 19;
            boardRows = 14;
            flipAll();
            computeSize();
        }
        // order actors by descending priority, then move kind 13 ahead of the others
        int swapped;
        // Objects are bubble-sorted by kind, highest first, so kinds 0, 3, 1 end as 3, 1, 0.
        // paintBoard walks the list from the end, so higher kinds are drawn later, over lower
        // ones.
        do {
            swapped = 0;
            for (int idx = 0; idx < this.actorList.size() - 1; idx++)
                if (((Actor) this.actorList.elementAt(idx))
                        .kind <
                        (
                                (
                                        Actor) this.actorList
                                        .elementAt(idx
                                                + 1))
                                .kind) {
                    swapElements(this.actorList, idx, idx + 1);
                    swapped = 1;
                }
        } while (swapped != 0);
        int swapped2;
        // Then each food (type 13) is bubbled ahead of every other object, keeping the order
        // otherwise, so food is drawn over the rest.
        do {
            swapped2 = 0;
            for (int idx2 = 0; idx2 < this.actorList.size() - 1; idx2++)
                if (((Actor) this.actorList.elementAt(idx2
                        + 1)).type == 13 && ((Actor) this.actorList.elementAt(idx2)).type != 13) {
                    swapElements(this.actorList, idx2, idx2 + 1);
                    swapped2 = 1;
                }
        } while (swapped2 != 0);
        // Head sprites get their first animation before anything is drawn.
        updateHeadAnimations();
        int oy = 0, ox = 0;
        Graphics g;
        int viewW = DeviceUtil.getWidth(), viewH = DeviceUtil.getHeight();
        // The banner is the board plus 42 pixels across and the HUD margin plus 21 down, but never
        // smaller than the screen: 14 by 19 cells with a margin of 9 give 238 by 296, raised to
        // 240 by 320.
        int contentH = boardRows * 14 + this.boardTopMargin() + 21,
                bannerW = boardCols * 14 + 42, bannerH = contentH;
        if (bannerW < viewW) bannerW = viewW;
        if (bannerH < viewH) bannerH = viewH;
        // The image is kept while its size still matches, so a replayed stage reuses it.
        if (this.bannerImage == null || bannerW != this.bannerImage.getWidth() ||
                bannerH != this.bannerImage.getHeight())
            this.bannerImage = Image.createImage(bannerW, bannerH);
        g = this.bannerImage.getGraphics();
        // The board is centred across the banner and placed at least boardTopMargin down: a
        // 240-pixel banner and a 196-pixel board put it at x 22.
        int originX = (bannerW - this.boardWidth) >> 1,
                originY = Math.max(this.boardTopMargin(), (viewH - this.boardHeight) >> 1);
        this.boardX = originX;
        this.boardY = originY;
        g.setColor(backgroundColors[world]);
        g.fillRect(0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight());
        oy = originY;
        ox = originX;
        if (this.needsTiledBackground()) {
            int spanW = boardCols * 14, spanH = boardRows * 14,
                    startX = -(14 - ox % 14), startY = -(14 - oy % 14);
            for (int col = 0; col < this.bgCells.length; col++) {
                int px0 = col * 14 + startX;
                for (int row = 0; row < this.bgCells[col].length; row++) {
                    int py0 = row * 14 + startY;
                    // Blocks are drawn only outside the part of the board more than one cell in
                    // from each edge; that inner part is left to the floor tiles.
                    if (px0 < ox + 14 || px0 > ox + spanW - 14 || py0 < oy +
                            14 ||
                            py0 > oy + spanH - 14) {
                        this.borderSprite.setAnimation(this.bgCells[col][row]);
                        this.borderSprite.setPosition(px0, py0);
                        this.borderSprite.paint(g);
                    }
                }
            }
            // Frames 56 and 57 run along the top and bottom edges, 58 and 59 along the left and
            // right ones.
            for (int idx = 0; idx < boardCols; idx++) {
                this.borderSprite.setAnimation(56);
                this.borderSprite.setPosition(ox + idx * 14, oy);
                this.borderSprite.paint(g);
                this.borderSprite.setAnimation(57);
                this.borderSprite.setPosition(ox + idx * 14, oy +
                        spanH);
                this.borderSprite.paint(g);
            }
            for (int idx = 0; idx < boardRows; idx++) {
                this.borderSprite.setAnimation(58);
                this.borderSprite.setPosition(ox, oy + idx * 14);
                this.borderSprite.paint(g);
                this.borderSprite.setAnimation(59);
                this.borderSprite.setPosition(ox + spanW, oy + idx * 14);
                this.borderSprite.paint(g);
            }
        } else {
            int off = 0;
            if (landscape) off = 4;
            // Edge frames come from tileFrames[0..3], shifted by 4 in landscape.
            this.borderSprite.setAnimation(tileFrames[1] +
                    off);
            this.borderSprite.setPosition(ox, oy);
            this.borderSprite.paint(g);
            this.borderSprite.setAnimation(tileFrames[0] +
                    off);
            this.borderSprite.setPosition(ox + this.boardWidth, oy);
            this.borderSprite.paint(g);
            this.borderSprite.setAnimation(tileFrames[3] +
                    off);
            this.borderSprite.setPosition(ox, oy);
            this.borderSprite.paint(g);
            this.borderSprite.setAnimation(tileFrames[2] +
                    off);
            this.borderSprite.setPosition(ox, oy + this.boardHeight);
            this.borderSprite.paint(g);
        }
        if (world == 1) {
            g.setColor(backgroundColors[world]);
            g.drawRect(originX - 1, originY, this.boardWidth, this.boardHeight);
        }

        int emptyKey = tileFrames[4];
        // Brick cells (4) are baked in as floor tile 0, so breaking a brick needs no change to the
        // banner; paintBoard draws the brick on top for as long as the cell holds 4.
        int col = boardCols;
        while (--col >= 0) {
            byte[] cells = boardCells[col];
            int px = originX + col * 14;
            int row = boardRows;
            while (--row >= 0) {
                int py = originY + row * 14;
                // Cells equal to tileFrames[4] are drawn with layer 0. Every other cell value must
                // be a valid index into tileSprites.
                if (cells[row] != emptyKey) {
                    this.tileSprites[cells[row]].setPosition(px, py);
                    this.tileSprites[cells[row]].paint(g);
                } else {
                    this.tileSprites[0].setPosition(px, py);
                    this.tileSprites[0].paint(g);
                }
            }
        }
        // Each stage starts unfrozen and with no boss hit pending.
        frozen = false;
        bossHit = false;
        // No food is queued while the level's own food remains or the goal is open.
        if (this.foodPlaced > 0 || goalOpen) pendingFood = 0;
        else pendingFood = 1;
        bossRow = -1;
        bossSpawning = false;
        bossWave = 0;
        gameOver = false;
        // Starting at 5, the cooldown falls below zero after six foods, so the spawn after that is
        // a bonus.
        bonusCooldown = 5;
        // Trap slots go back to -1 so that updateObjects records their positions afresh.
        if (trapCells != null) {
            for (int idx = 0; idx < trapCells.length; idx++) {
                trapCells[idx][0] = -1;
                trapCells[idx][1] = -1;
            }
        }
        trapPhase = 0;
        // The background frame is capped at 3 for the higher worlds.
        warningSprite.setAnimation(Math.min(world, 3));
        trapTimer = 3000;
        bursting = false;
        arrowSprite.setAnimation(0);
        arrowSprite.setSpeed(0);

        // Every halo arc restarts at diameter 20 with no start angle or extent.
        int chan = 4;
        while (--chan >= 0) {
            particleDiameters[chan] = 20;
            particleAngles[chan] = 0;
            particleExtents[chan] = 0;
        }
        int size = actors.size();
        while (--size >= 0) ((Marker) actors.elementAt(size)).blinkTimer = 250;
        stepTimer = 80;
        // score restarts at 0, plus bestCounts[world] when counters[world] names this stage.
        score = 0;
        if (counters[world][0] == levelIndex &&
                counters[world][1] ==
                        stageIndex)
            score += bestCounts[world];
        // Boss levels use a fixed goal text; other levels fill text 91 with targetLengths[world].
        if (bossLevel) goalText = DeviceUtil.getText(90);
        else
            goalText = DeviceUtil.format(DeviceUtil.getText(91),
                    new String[]{Integer.toString(targetLengths[world])});
    }


    /**
     * Lays out marker markerIndex from its head cell. The head (65) is at col and row, then the body
     * segments (66) and one tail (67) follow in the given direction: 0 row - 1, 1 row + 1, 2 col +
     * 1, 3 col - 1. Example: col 5, row 5, direction 2, a player gives (5,5), (6,5), (7,5).
     */
    private void spawnActor(int col, int row, int direction, int markerIndex) {
        Marker marker = (Marker) this.actors.elementAt(markerIndex);
        // The second snake is computer-run, turns the level into a boss level, and starts with
        // three body cells.
        if (markerIndex == 1) {
            marker.computer = true;
            bossLevel = true;
        }
        marker.sprite = new Sprite(this.defaultSheet);
        marker.bodySprite = new Sprite(this.defaultSheet);
        marker.tailSprite = new Sprite(this.defaultSheet);
        marker.trailSprite = new Sprite(this.defaultSheet);
        marker.mode = 0;
        marker.canTurn = false;
        marker.collided = false;
        marker.cells.removeAllElements();
        marker.trail.removeAllElements();
        // Tail, body and trail sprites take columns 14, 13 and 15 of the snake's row of
        // directionTable.
        marker.tailSprite.setAnimation(directionTable[markerIndex][14]);
        marker.bodySprite.setAnimation(directionTable[markerIndex][13]);
        marker.trailSprite.setAnimation(directionTable[markerIndex][15]);
        int segCol = col;
        int segRow = row;
        marker.cells.addElement(new Actor(segCol, segRow, 65));
        // The view starts on the head's pixel position.
        marker.moveTo(col * 14, row * 14);
        int bodyLength = marker.computer ? 3 : 1;
        for (int i7 = 0; i7 < bodyLength; ++i7) {
            // A direction outside 0 to 3 leaves every segment on the head cell.
            switch (direction) {
                case 0: {
                    --segRow;
                    break;
                }
                case 1: {
                    ++segRow;
                    break;
                }
                case 2: {
                    ++segCol;
                    break;
                }
                case 3: {
                    --segCol;
                }
            }
            marker.cells.addElement(new Actor(segCol, segRow, 66));
        }
        int i8 = 1;
        while (--i8 >= 0) {
            switch (direction) {
                case 0: {
                    --segRow;
                    break;
                }
                case 1: {
                    ++segRow;
                    break;
                }
                case 2: {
                    ++segCol;
                    break;
                }
                case 3: {
                    --segCol;
                }
            }
            marker.cells.addElement(new Actor(segCol, segRow, 67));
        }
        marker.direction = direction;
        marker.headCol = col;
        marker.headRow = row;
    }


    /**
     * score grows by mult times points. The effect keeps points and multiplier with a
     * timer of 14000.
     */
    private void addScoreEntry(int points, int x, int y, int mult) {
        score += mult * points;
        // The popup is a type 0 entry in effects; update fades its timer and paintBoard draws its
        // text.
        this.effects.addElement(new Actor(x, y, 0));
        ((Actor) this.effects.lastElement()).timer = 14000;
        ((Actor) this.effects.lastElement()).points = points;
        ((Actor) this.effects.lastElement()).multiplier = mult;
    }


    /**
     * Applies what happens when a head enters a cell whose grid code is object, for the snake
     * marker; the code is the object type plus 3. Items are used up and leave a type 16 burst,
     * barriers and hazards set collided, and codes with no case do nothing.
     */
    private void processCell(int object, int col, int row, Marker marker) {
        // board cells hold the object type plus 3
        object -= 3;
        switch (object) {
            // A type 4 item queues three more foods.
            case 4: {
                pendingFood += 3;
                grid[col][row] = 0;
                this.addObject(16, col, row, null);
                return;
            }
            case 5: {
                // data[0] of the object on this cell is the key. Every type 6 or 7 object with
                // the same key is cleared, with both of its cells.
                int linkKey = -1;
                int sz = this.actorList.size();
                while (--sz >= 0) {
                    Actor actor;
                    if ((actor = (Actor) this.actorList.elementAt(sz)).col == col && actor.row == row) {
                        linkKey = actor.data[0];
                        break;
                    }
                }
                sz = this.actorList.size();
                while (--sz >= 0) {
                    Actor actor = (Actor) this.actorList.elementAt(sz);
                    switch (actor.type) {
                        case 6:
                        case 7: {
                            if (linkKey != actor.data[0]) break;
                            grid[actor.col][actor.row] = 0;
                            if (actor.type == 7) {
                                grid[actor.col + 1][actor.row] = 0;
                            } else {
                                grid[actor.col][actor.row + 1] = 0;
                            }
                            Actor effect = new Actor(actor.col, actor.row, 16);
                            effect.sprite = new Sprite(this.itemSheet);
                            effect.sprite.setAnimation(altSpawnTable[actor.type][world]);
                            effect.kind = 1;
                            effect.layer = 1;
                            this.actorList.addElement(effect);
                            this.actorList.removeElementAt(sz);
                        }
                    }
                }
                grid[col][row] = 0;
                this.addObject(16, col, row, null);
                return;
            }
            // Two-cell barriers of types 6 and 7 block the snake; taking a type 5 item whose key
            // matches clears them.
            case 6: {
                marker.collided = true;
                break;
            }
            case 7: {
                marker.collided = true;
                return;
            }
            case 8: {
                // powerItemCount counts type 8 objects. addObject raises it, and this case and
                // removeObjectAt lower it, even in mode 2 where the cell is kept.
                --powerItemCount;
                if (marker.mode == 2) {
                    marker.effectEnding = false;
                    marker.effectTime = 7000;
                } else {
                    marker.mode = 1;
                    grid[col][row] = 0;
                }
                this.addObject(16, col, row, null);
                return;
            }
            // Starts the brick clearing that update runs over the next frames.
            case 9: {
                clearingBricks = true;
                this.addObject(16, col, row, null);
                return;
            }
            // Slows the snake for 7000 ms, with the first blink after 500 ms.
            case 10: {
                marker.slowed = true;
                marker.effectTime = 7000;
                marker.blinkTimer = 500;
                this.addObject(16, col, row, null);
                return;
            }
            // Code 14 is a closed trap cell set by updateObjects; the open states -1 and -11 are
            // negative, so the movement code never sends them here.
            case 11: {
                marker.collided = true;
                return;
            }
            // Food is counted outside arcade play, lowers bonusCooldown for whichever snake eats
            // it, and adds one growth.
            case 13: {
                if (!arcadeMode) {
                    ++totalFoodEaten;
                    if (cheatMode) {
                        totalFoodEaten += 10000;
                    }
                }
                --bonusCooldown;
                if (!marker.computer) {
                    // The multiplier is one more than the items carried. With 2 items,
                    // score gains 1500 and bonusScore gains 3.
                    this.addScoreEntry(500, col, row, marker.trail.size() + 1);
                    bonusScore += marker.trail.size() + 1;
                }
                grid[col][row] = 0;
                if (object == 13) {
                    ++pendingGrowth;
                }
                this.addObject(16, col, row, null);
                return;
            }
            // Code 17 is a brick from a lost tail or a falling piece; it blocks unless the powered
            // brick breaking in update removes it first.
            case 14: {
                marker.collided = true;
                return;
            }
            // Entering the open goal detaches the snake: it keeps its heading and shrinks each
            // step, and finalLength records its length at this moment.
            case 26: {
                marker.detached = true;
                marker.savedDirection = marker.direction;
                marker.collided = false;
                finalLength = marker.cells.size();
                return;
            }
            case 27: {
                return;
            }
            case 28: {
                return;
            }
            case 29: {
                if (marker.warped) break;
                // Bursts appear at both the portal entered and the exit portal.
                this.addObject(16, col, row, null);
                int exitPortal = 0;
                // Entering at portal 0 exits at portal 1; any other portal exits at portal 0.
                // warped stops a second jump from the arrival cell.
                if (col == this.portals[0][0] && row == this.portals[0][1]) {
                    exitPortal = 1;
                }
                marker.warpX = this.portals[exitPortal][0];
                marker.warpY = this.portals[exitPortal][1];
                this.addObject(16, this.portals[exitPortal][0], this.portals[exitPortal][1], null);
                marker.warped = true;
                return;
            }
            // A powered head removes the hazard and leaves a burst; otherwise the hazard blocks.
            case 33: {
                if (marker.mode == 2) {
                    this.removeObjectAt(col, row, 33);
                    this.addObject(15, col, row, null);
                    return;
                }
                marker.collided = true;
                return;
            }
            // Type 34 scores 1500 and adds one to bonusScore for the player only; any snake gets
            // three growth.
            case 34: {
                grid[col][row] = 0;
                this.addObject(16, col, row, null);
                if (!marker.computer) {
                    // This adds a flat 1500 at multiplier 1, plus 3 to pendingGrowth.
                    this.addScoreEntry(1500, col, row, 1);
                    ++bonusScore;
                }
                pendingGrowth += 3;
                return;
            }
            // World 0 boss (83) and minions (84): a powered head moves the fight to phase 3, and
            // only the boss counts as a hit; otherwise they block.
            case 80:
            case 81: {
                if (marker.mode == 2) {
                    bossPhase = 3;
                    if (object == 80) {
                        bossHit = true;
                    }
                    this.addObject(16, col, row, null);
                    return;
                }
                marker.collided = true;
                return;
            }
            // World 1 boss head (93) and body (94): a powered head starts the hit sequence at
            // phase -1; otherwise they block.
            case 90:
            case 91: {
                if (marker.mode == 2) {
                    bossPhase = -1;
                    bossHit = true;
                    this.addObject(16, col, row, null);
                    return;
                }
                marker.collided = true;
                return;
            }
        }
    }


    /**
     * Creates a board object of the given type on a cell with its frame from spawnTable, sets its
     * kind for updateObjects and its layer for paintBoard, and adds it to actorList. It does not
     * write grid; callers set the cell code themselves.
     */
    private void addObject(int object, int col, int row, byte[] data) {
        Actor actor = new Actor(col, row, object);
        switch (object) {
            case 33: {
                actor.sprite = new Sprite(this.bombSheet);
                break;
            }
            default: {
                actor.sprite = new Sprite(this.itemSheet);
            }
        }
        int column = 0;
        // A row with one entry serves all worlds. Longer rows are indexed by world.
        if (spawnTable[object].length > 1) {
            column = world;
        }
        actor.sprite.setAnimation(spawnTable[object][column]);
        actor.data = data;
        // kind picks the rule in updateObjects: 0 for type 14, 1 for 15 and 16, 3 for 13 and 27, 4
        // for items taken on contact, 5 for 26, 6 for 11, 7 for 29 and 35, 8 for 33. Layer 0 is
        // drawn under the snakes and layer 1 over them.
        switch (object) {
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 28:
            case 34: {
                if (object == 8) {
                    ++powerItemCount;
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
                this.actorList.addElement(actor);
                return;
            }
        }
        this.actorList.insertElementAt(actor, 0);
    }


    /**
     * Strikes one cell with a boss part or hazard of the given type. A player cell costs the
     * player a tail segment, and any code-1 cell is then emptied with a burst; a cell holding
     * another object loses it. Returns true only when type 90 or 91 reaches the player's unpowered
     * head.
     */
    private boolean touchCell(int col, int row, int type) {
        byte code;
        if ((code = grid[col][row]) > 0) {
            switch (code) {
                case 1: {
                    Marker player;
                    // Only the player's snake is searched, so a wall cell or a computer snake's
                    // cell, code 1 with no player segment, is still emptied and burst.
                    int segmentIndex = (player = (Marker) this.actors.elementAt(0)).cells.size();
                    while (--segmentIndex >= 0) {
                        Actor segment;
                        if ((segment = (Actor) player.cells.elementAt(segmentIndex)).col != col || segment.row != row) continue;
                        // A head hit by type 90 or 91 kills a marker not in mode 2. Returning
                        // true makes the caller drop the moving object.
                        if (segmentIndex == 0 && player.mode != 2 && (type == 90 || type == 91)) {
                            player.collided = true;
                            return true;
                        }
                        // Code 36 minus 3 lands on case 33 in processCell. There, mode 2 removes
                        // the type 33 object and adds an explosion.
                        if (segmentIndex == 0 && type == 33 && player.mode == 2) {
                            this.processCell(36, col, row, player);
                            return false;
                        }
                        // the snake loses its tail segment
                        Actor tail = (Actor) player.cells.elementAt(player.cells.size() - 1);
                        grid[tail.col][tail.row] = 0;
                        player.cells.removeElementAt(player.cells.size() - 1);
                        ((Actor) player.cells.lastElement()).type = 67;
                        // spawnActor builds 3 cells, or 5 for the computer, so one hit on the player's
                        // marker leaves 2 and sets nextScreen 3.
                        if (player.cells.size() < 3) {
                            nextScreen = 3;
                        }
                        break;
                    }
                    // tileFrames[4] is 4. A floor cell holding that value is cleared along with the
                    // hit.
                    if (boardCells[col][row] == tileFrames[4]) {
                        boardCells[col][row] = 0;
                    }
                    this.addObject(15, col, row, null);
                    grid[col][row] = 0;
                    break;
                }
                default: {
                    // For other codes the object there is removed, unless the code is the
                    // striker's own, a closed trap (14), or the striker is a hazard (33).
                    if (code != type && code != 14 && type != 33) {
                        this.removeObjectAt(col, row, code - 3);
                    }
                }
            }
        }
        return false;
    }


    /**
     * True for a brick, food or power item whose grid cell has been emptied by something else, so
     * updateObjects drops the leftover object.
     */
    private static boolean canRemove(Actor a) {
        int unitStatus;
        if (grid[a.col][a.row] == 0 && ((unitStatus = a.type) == 14 || unitStatus == 13 || unitStatus == 8)) {
            return true;
        }
        return false;
    }


    /**
     * Removes the last object in actorList on the cell whose type matches kind, or any type when
     * kind is -1, and empties the grid cell. Goal (26) and portal (29) objects are never removed
     * here, and with no match nothing changes.
     */
    private void removeObjectAt(int col, int row, int kind) {
        int actorCounter = this.actorList.size();
        while (--actorCounter >= 0) {
            Actor eltActor;
            if ((eltActor = (Actor) this.actorList.elementAt(actorCounter)).type == 26
                    || eltActor.type == 29
                    || eltActor.col != col
                    || eltActor.row != row
                    || kind != eltActor.type && kind != -1) continue;
            // Only a type 8 object lowers powerItemCount.
            if (eltActor.type != 13 && eltActor.type == 8) {
                --powerItemCount;
            }
            grid[col][row] = 0;
            this.actorList.removeElementAt(actorCounter);
            return;
        }
    }


    /**
     * Ages every board object by one step. It runs on each 80 ms tick with that frame's delta, and
     * with 0 and cellStep true whenever a snake completes a cell; then only the hazards move and
     * portals are not rebuilt. Afterwards it restores lost traps and portals and requeues food
     * when none is left.
     */
    private void updateObjects(int ticks, boolean cellStep) {
        trapTimer -= ticks;
        // trapPhase steps through 0 to 4 once every 3000 ticks, so a full kind-6 cycle takes 15000.
        if (trapTimer <= 0) {
            trapTimer = 3000;
            ++trapPhase;
            if (trapPhase > 4) {
                trapPhase = 0;
            }
        }
        boolean animateExit = false;
        int exitCount = 0;
        int trapCount = 0;
        int index = 0;
        int actorCounter = this.actorList.size();
        while (--actorCounter >= 0) {
            int column = 0;
            Actor actor;
            Sprite sprite = (actor = (Actor) this.actorList.elementAt(actorCounter)).sprite;
            int type = actor.type;
            if (actor.type == 13 || goalOpen) {
                animateExit = true;
            }
            if (spawnTable[type].length > 1) {
                column = world;
            }
            int solved = 0;
            if (cellStep && actor.kind == 8) {
                int oldCol = actor.col;
                int oldRow = actor.row;
                // frames holds pairs of direction and step count
                actor.stepCount++;
                // Example: data {1, 3, 2, 2} moves right for three steps, then down for two, then
                // starts over. These codes are 0 up, 1 right, 2 down and 3 left, unlike the snake
                // codes, and nothing clamps the path, so it must stay on the board.
                if (actor.stepCount > actor.data[actor.dataIndex + 1]) {
                    actor.stepCount = 1;
                    actor.dataIndex += 2;
                }
                if (actor.dataIndex >= actor.data.length) {
                    actor.dataIndex = 0;
                }
                switch (actor.data[actor.dataIndex]) {
                    case 0: {
                        actor.row--;
                        break;
                    }
                    case 1: {
                        actor.col++;
                        break;
                    }
                    case 2: {
                        actor.row++;
                        break;
                    }
                    case 3: {
                        actor.col--;
                    }
                }
                // The hazard's old cell is freed, and its new one takes code 36 after touchCell
                // has struck whatever was there.
                grid[oldCol][oldRow] = 0;
                if (this.touchCell(actor.col, actor.row, 33)) {
                    this.actorList.removeElementAt(actorCounter);
                    continue;
                }
                grid[actor.col][actor.row] = 36;
            } else {
                if (actor.highlighted) {
                    actor.overlay.nextFrame();
                }
                // The sweep covers five rows of goalCol. With goalRow 7 that is rows 5 to 9.
                // Case 3 then drops the cleared type 13 objects in the same pass.
                if (goalOpen && actor.col == goalCol && type == 13
                        && actor.row >= goalRow - 2 && actor.row <= goalRow + 2) {
                    grid[actor.col][actor.row] = 0;
                    ++pendingFood;
                }
                switch (actor.kind) {
                    case 0: {
                        // Once the frame reaches frameCount - 1 on the spawn animation, the sprite
                        // switches to its alternate animation.
                        if (sprite.animation == spawnTable[type][column] && sprite.frame >= sprite.frameCount - 1) {
                            sprite.setAnimation(altSpawnTable[type][column]);
                        }
                        // A brick whose code has been cleared from grid is dropped.
                        if (canRemove(actor)) {
                            this.actorList.removeElementAt(actorCounter);
                            continue;
                        }
                        sprite.nextFrame();
                        break;
                    }
                    // A burst is removed on its last frame.
                    case 1: {
                        if (sprite.frame >= sprite.frameCount - 1) {
                            this.actorList.removeElementAt(actorCounter);
                            continue;
                        }
                        sprite.nextFrame();
                        break;
                    }
                    case 2: {
                        int i10 = 0;
                        int i11 = actors.size();
                        while (--i11 >= 0) {
                            Marker marker = (Marker) actors.elementAt(i11);
                            if (actor.col != marker.headCol || actor.row != marker.headRow)
                                continue;
                            sprite.setAnimation(altSpawnTable[type][column]);
                            break;
                        }
                        if (sprite.animation == altSpawnTable[type][column] && sprite.frame >= sprite.frameCount - 1) {
                            i10 = 1;
                        }
                        if (i10 != 0 || canRemove(actor)) {
                            this.actorList.removeElementAt(actorCounter);
                            continue;
                        }
                        sprite.nextFrame();
                        break;
                    }
                    case 3:
                    case 5: {
                        if (actor.kind == 5 && !actor.waiting) continue;
                        // Food switches to its second animation after the first, and goes when a
                        // snake head stands on it or its grid code is gone.
                        if (sprite.animation == spawnTable[type][column] && sprite.frame >= sprite.frameCount - 1) {
                            sprite.setAnimation(altSpawnTable[type][column]);
                        }
                        sprite.nextFrame();
                        int i10 = actors.size();
                        while (--i10 >= 0) {
                            Marker marker;
                            // A marker whose head cell matches removes the object.
                            if (actor.col != (marker = (Marker) actors.elementAt(i10)).headCol
                                    || actor.row != marker.headRow) continue;
                            solved = 1;
                            break;
                        }
                        if (solved == 0 && !canRemove(actor)) break;
                        this.actorList.removeElementAt(actorCounter);
                        continue;
                    }
                    // An item taken on contact goes when any head is on its cell, or on either of
                    // the two cells for types 6 and 7, or when its grid code is gone.
                    case 4: {
                        int blocked = 0;
                        int i10 = actors.size();
                        while (--i10 >= 0) {
                            Marker marker = (Marker) actors.elementAt(i10);
                            if (type == 7) {
                                if ((actor.col == marker.headCol || actor.col + 1 == marker.headCol) && actor.row == marker.headRow) {
                                    blocked = 1;
                                }
                                continue;
                            }
                            if (type == 6) {
                                if (actor.col != marker.headCol || actor.row != marker.headRow && actor.row + 1 != marker.headRow)
                                    continue;
                                blocked = 1;
                                continue;
                            }
                            if (actor.col != marker.headCol || actor.row != marker.headRow) continue;
                            blocked = 1;
                            break;
                        }
                        if (blocked != 0 || canRemove(actor)) {
                            this.actorList.removeElementAt(actorCounter);
                            continue;
                        }
                        sprite.nextFrame();
                        break;
                    }
                    case 6: {
                        ++trapCount;
                        // Rows start at -1 and keep the first position seen for each kind-6
                        // object, in list order. trapCells needs at least as many rows as there
                        // are kind-6 objects.
                        if (trapCells[index][0] == -1) {
                            trapCells[index][0] = (byte) actor.col;
                            trapCells[index][1] = (byte) actor.row;
                        }
                        ++index;
                        // Phases 0 and 1 open the cell at -1. In 2 and 3 it closes to 14 unless
                        // something else holds the cell, in which case it stays busy until phase
                        // 0. In 4 a closed cell turns to -11.
                        switch (trapPhase) {
                            case 0:
                            case 1: {
                                grid[actor.col][actor.row] = -1;
                                actor.busy = false;
                                actor.layer = 0;
                                sprite.setAnimation(spawnTable[type][column]);
                                break;
                            }
                            case 2:
                            case 3: {
                                if (actor.busy) {
                                    sprite.setAnimation(spawnTable[type][column]);
                                    continue;
                                }
                                if (grid[actor.col][actor.row] != -1
                                        && grid[actor.col][actor.row] != 0
                                        && grid[actor.col][actor.row] != 14) {
                                    sprite.setAnimation(spawnTable[type][column]);
                                    actor.busy = true;
                                    break;
                                }
                                grid[actor.col][actor.row] = 14;
                                actor.layer = 0;
                                sprite.playAnim(spawnTable[type][column], 0);
                                // trapSpeeds[world] sets the sprite speed of the closing and
                                // opening animations.
                                sprite.speed = trapSpeeds[world];
                                break;
                            }
                            case 4: {
                                if (actor.busy || grid[actor.col][actor.row] != 14) {
                                    sprite.setAnimation(spawnTable[type][column]);
                                    break;
                                }
                                actor.layer = 0;
                                sprite.playAnim(altSpawnTable[type][column], 0);
                                sprite.speed = trapSpeeds[world];
                                grid[actor.col][actor.row] = -11;
                                break;
                            }
                        }
                        sprite.nextFrame();
                        break;
                    }
                    // Portals and type 35 write their code every tick, so a cell a snake has
                    // emptied gets it back; each portal found counts toward exitCount.
                    case 7: {
                        if (actor.type == 29) {
                            ++exitCount;
                        }
                        grid[actor.col][actor.row] = (byte) (type + 3);
                        sprite.nextFrame();
                        break;
                    }
                    case 8: {
                        sprite.nextFrame();
                        break;
                    }
                }
            }
        }
        // A lost kind-6 object is detected by count alone. All type 11 objects are dropped and
        // every trap cell is rebuilt and marked 14.
        if (trapCells != null && trapCount < trapCells.length) {
            int actorCounter2 = this.actorList.size();
            while (--actorCounter2 >= 0) {
                if (((Actor) this.actorList.elementAt(actorCounter2)).type != 11) continue;
                this.actorList.removeElementAt(actorCounter2);
            }
            for (int i6 = 0; i6 < trapCells.length; ++i6) {
                this.addObject(11, trapCells[i6][0], trapCells[i6][1], null);
                grid[trapCells[i6][0]][trapCells[i6][1]] = 14;
            }
        }
        // Fewer than two type 29 objects means one was lost. Both are removed and placed again at
        // the stored portal cells, but not on cellStep passes.
        if (exitCount < 2 && portals[0][0] > -1 && !cellStep) {
            int actorCounter2 = this.actorList.size();
            while (--actorCounter2 >= 0) {
                if (((Actor) this.actorList.elementAt(actorCounter2)).type != 29) continue;
                this.actorList.removeElementAt(actorCounter2);
            }
            this.setPortal(0, portals[0][0], portals[0][1]);
            this.setPortal(1, portals[1][0], portals[1][1]);
        }
        // With no type 13 left and no sweep running, pendingFood returns to 1 and foodPlaced to 0.
        if (!animateExit) {
            pendingFood = 1;
            foodPlaced = 0;
        }
    }


    /**
     * Each follower moves two entries along body per call and is dropped once past the end. With
     * 5 entries, pathIndex goes 2, then 4, then 6, which removes it.
     */
    private static void advancePath(Vector trail, Vector body) {
        int actorCounter = trail.size();
        while (--actorCounter >= 0) {
            Actor follower;
            (follower = (Actor) trail.elementAt(actorCounter)).pathIndex += 2;
            if (follower.pathIndex >= body.size()) {
                trail.removeElementAt(actorCounter);
                continue;
            }
            Actor segment = (Actor) body.elementAt(follower.pathIndex);
            // A follower takes the cell of the body segment at its index.
            follower.col = segment.col;
            follower.row = segment.row;
        }
    }


	/**
	 * A new shake replaces the one running: duration in ms, offsets from 0 to strength - 1.
	 */
	private void startShake(int duration, int strength) {
		shakeTime = duration;
		shakeStrength = strength;
	}


	/**
	 * Tries five random cells, column 0 to boardCols - 2 and row 0 to boardRows - 2, and adds an
	 * unarmed type 101 piece on each free one, so a set may hold fewer than five. The timer is
	 * max(boardCols, boardRows) plus 0 to 4: in portrait, 19 + 3 gives 22 steps.
	 */
	private void spawnPieces() {
		int i, r1, r2, depth;
		for (i = 0; i < 5; i++) {
			r1 = randomInt(boardCols - 1);
			r2 = randomInt(boardRows - 1);
			depth = randomInt(5);
			if (grid[r1][r2] == 0) {
				bossParts.addElement(new Actor(r1, r2, 101));
				((Actor) bossParts.lastElement()).sprite = new Sprite(bossSheet);
				((Actor) bossParts.lastElement()).sprite.setAnimation(0);
				((Actor) bossParts.lastElement()).armed = false;
				((Actor) bossParts.lastElement()).timer = Math.max(boardCols, boardRows) + depth;
			}
		}
	}


	/**
	 * Ends the current stage: rates finalLength, adds the rating to ratingTotal, clears the
	 * player's trail off boss levels and moves to the next stage. On a level's last stage it
	 * stores the best rating and may unlock the next level, then saves and asks for screen 6.
	 */
	private void updateProgress() {
		if (levelIndex == bossLevels[3]) {
			active = true;
		}
		// The thresholds are checked in rising order, so the last one that matches wins. If the
		// entry is 10, a counter of 12 gives 1, 16 gives 2 and 20 gives 3. Below the first
		// threshold, stageRating keeps its previous value.
		if (finalLength > targetLengths[world]) stageRating = 1;
		if (finalLength > targetLengths[world] + 5) stageRating = 2;
		if (finalLength >= targetLengths[world] + 10) stageRating = 3;

		// ratingTotal adds up every stage of the run, boss stages included.
		ratingTotal += stageRating;

		if (!bossLevel) {
			((Marker) actors.elementAt(0)).trail.removeAllElements();
		}

		stageIndex++;
		// levelData[levelIndex].length is the number of steps in the level, so the level ends
		// once stageIndex has gone through every entry.
		if (stageIndex >= levelData[levelIndex].length) {	//the level is finished
			if (!bossLevel) {
				// This keeps the best per-step average, using integer division: a ratingTotal of 37
				// over 10 entries stores 3. Boss levels never change it.
				bestRatings[levelIndex] = (byte) Math.max((ratingTotal / levelData[levelIndex].length), bestRatings[levelIndex]);
			}
			// The next level unlocks only when the highest unlocked level is finished. Replaying
			// an earlier level leaves unlockedLevels unchanged.
			if (levelIndex + 1 == unlockedLevels) {
				unlockedLevels++;
			}
		}
		// Progress is saved on every finished stage, whether or not the level is done.
		saveProgress();

		nextScreen = 6;
	}


	/**
	 * Chooses each head animation from direction, collided, mode and effectEnding, reading row 0
	 * of directionTable for the player and row 1 for others. Example: the player moving up,
	 * powered and not ending, plays directionTable[0][12].
	 */
	private void updateHeadAnimations() {
		int i, tableRow;
		Marker marker;
		i = actors.size();
		while (--i >= 0) {
			marker = (Marker) actors.elementAt(i);
			// the first actor takes the first animation row, all others the second
			if (i == 0) {
				tableRow = 0;
			} else {
				tableRow = 1;
			}
			switch (marker.direction) {
			case 0:
				if (marker.collided) {
					if (marker.mode == 0) {
						marker.sprite.playAnim(directionTable[tableRow][6], 0);
					} else {
						marker.sprite.playAnim(directionTable[tableRow][18], 0);
					}
				} else {
					// Modes 0 normal, 1 powering up, 2 powered and 3 powering down each have a
					// column, and modes 0 and 2 switch to another column while effectEnding is
					// set.
					switch (marker.mode) {
					case 0:
						if (marker.effectEnding) {
							marker.sprite.playAnim(directionTable[tableRow][28], 0);
						} else {
							marker.sprite.playAnim(directionTable[tableRow][0], 0);
						}
						break;
					case 1:
						marker.sprite.playAnim(directionTable[tableRow][7], 0);
						break;
					case 2:
						if (marker.effectEnding) {
							marker.sprite.playAnim(directionTable[tableRow][25], 0);
						} else {
							marker.sprite.playAnim(directionTable[tableRow][10], 0);
						}
						break;
					case 3:
						marker.sprite.playAnim(directionTable[tableRow][20], 0);
						break;
					}
				}
				break;

			case 1:
				if (marker.collided) {
					if (marker.mode == 0) {
						marker.sprite.playAnim(directionTable[tableRow][5], 0);
					} else {
						marker.sprite.playAnim(directionTable[tableRow][19], 0);
					}
				} else {
					switch (marker.mode) {
					case 0:
						if (marker.effectEnding) {
							marker.sprite.playAnim(directionTable[tableRow][30], 0);
						} else {
							marker.sprite.playAnim(directionTable[tableRow][1], 0);
						}
						break;
					case 1:
						marker.sprite.playAnim(directionTable[tableRow][9], 0);
						break;
					case 2:
						if (marker.effectEnding) {
							marker.sprite.playAnim(directionTable[tableRow][27], 0);
						} else {
							marker.sprite.playAnim(directionTable[tableRow][12], 0);
						}
						break;
					case 3:
						marker.sprite.playAnim(directionTable[tableRow][22], 0);
						break;
					}
				}
				break;

			case 2:
				if (marker.collided) {
					if (marker.mode == 0) {
						marker.sprite.playAnim(directionTable[tableRow][3], 0);
					} else {
						marker.sprite.playAnim(directionTable[tableRow][16], 0);
					}
				} else {
					switch (marker.mode) {
					case 0:
						if (marker.effectEnding) {
							marker.sprite.playAnim(directionTable[tableRow][29], 0);
						} else {
							marker.sprite.playAnim(directionTable[tableRow][2], 0);
						}
						break;
					case 1:
						marker.sprite.playAnim(directionTable[tableRow][8], 0);
						break;
					case 2:
						if (marker.effectEnding) {
							marker.sprite.playAnim(directionTable[tableRow][26], 0);
						} else {
							marker.sprite.playAnim(directionTable[tableRow][11], 0);
						}
						break;
					case 3:
						marker.sprite.playAnim(directionTable[tableRow][21], 0);
						break;
					}
				}
				break;

			case 3:
				if (marker.collided) {
					if (marker.mode == 0) {
						marker.sprite.playAnim(directionTable[tableRow][4], 0);
					} else {
						marker.sprite.playAnim(directionTable[tableRow][17], 0);
					}
				} else {
					// same animations as kind 2, drawn with transform 1
					switch (marker.mode) {
					case 0:
						if (marker.effectEnding) {
							marker.sprite.playAnim(directionTable[tableRow][29], 1);
						} else {
							marker.sprite.playAnim(directionTable[tableRow][2], 1);
						}
						break;
					case 1:
						marker.sprite.playAnim(directionTable[tableRow][8], 1);
						break;
					case 2:
						if (marker.effectEnding) {
							marker.sprite.playAnim(directionTable[tableRow][26], 1);
						} else {
							marker.sprite.playAnim(directionTable[tableRow][11], 1);
						}
						break;
					case 3:
						marker.sprite.playAnim(directionTable[tableRow][21], 1);
						break;
					}
				}
				break;
			}
		}
	}


	/**
	 * 14 pixels per cell: 19 by 14 cells give 266 by 196.
	 */
	private void computeSize() {
		boardWidth = boardCols * 14;
		boardHeight = boardRows * 14;
	}


	/**
	 * Paints one frame in a fixed order, and later passes draw over earlier ones: the background,
	 * the tiles, the boss parts behind, the layer 0 actors, the marker chains and trails, the
	 * boss parts in front, the layer 1 actors, the badges, the HUD, the score popups, the halo
	 * and the exit shape. Every pass reads actors.elementAt(0), so at least one Marker must exist.
	 */
	private void paintBoard(Graphics graphics) {
		int screenWidth = DeviceUtil.getWidth();
		int screenHeight = DeviceUtil.getHeight();
		// At scrollX 500 the offset is half the board width to the left: -(500 * 266 / 2 / 500) =
		// -133 for 19 columns.
		int scrollDx = -this.scrollX * (boardCols * 14) / 2 / 500;
		int scrollDy = -scrollY * (boardRows * 14) / 2 / 500;
		graphics.setColor(backgroundColors[world]);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int imageX = offsetX;
		int imageY = offsetY;
		// The board scrolls only if it does not fit the screen minus 42 pixels across or minus the
		// HUD margin and 21 down, the same margins as the banner.
		int maxW = DeviceUtil.getWidth() - 42;
		int maxH = DeviceUtil.getHeight() - this.boardTopMargin() - 21;
		// the board only scrolls when it does not fit on the screen
		if ((boardCols * 14 > maxW ? 1 : boardRows * 14 > maxH ? 1 : 0) != 0) {
			// Offsets are clamped so the banner never leaves a gap at any edge of the screen.
			if ((imageY += scrollDy) > 0) {
				imageY = 0;
			} else if (imageY + bannerImage.getHeight() < screenHeight) {
				imageY = screenHeight - bannerImage.getHeight();
			}
			if ((imageX += scrollDx) > 0) {
				imageX = 0;
			} else if (imageX + bannerImage.getWidth() < screenWidth) {
				imageX = screenWidth - bannerImage.getWidth();
			}
		}
		int originX = boardX + imageX;
		int originY = boardY + imageY;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(bannerImage, imageX, imageY, 20);
		// tileFrames[4] is 4, so only cells holding 4 are painted here. The cell value also indexes
		// tileSprites, so tileSprites needs at least five entries.
		int tileKind = tileFrames[4];
		int col = boardCols;
		while (--col >= 0) {
			int cellX = originX + col * 14;
			byte[] colCells = boardCells[col];
			for (int row = 0; row < boardRows; row++) {
				if (colCells[row] == tileKind) {
					Sprite tile;
					(tile = tileSprites[colCells[row]]).setPosition(cellX, originY + row * 14);
					tile.paint(graphics);
				}
			}
		}
		// Worlds 1 and 2 get an outline round the board in colorTableB.
		if (world == 2 || world == 1) {
			graphics.setColor(colorTableB[world]);
			graphics.drawRect(originX - 1, originY, boardWidth, boardHeight);
		}
		Marker first = (Marker) actors.elementAt(0);
		// moveProgress is kept in thousandths of a pixel. The leader's value of 7000 gives a 7 px
		// offset, and the boss parts and type 33 actors use it too.
		int leaderOffset = first.moveProgress / 1000;
		// Boss parts behind the snakes: warnings where parts are about to appear, and the world 0
		// boss drawn 14 pixels right and down of its cell.
		if (bossLevel) {
			int effectIndex = bossParts.size();
			while (--effectIndex >= 0) {
				Actor actor = (Actor) bossParts.elementAt(effectIndex);
				int px = originX + actor.col * 14;
				int py = originY + actor.row * 14;
				switch (actor.type) {
					case 80:
						switch (bossPhase) {
							case 0:
								// While the boss is being placed, its four cells show warnings
								// instead.
								if (bossSpawning) {
									warningSprite.playAnim(world, 0);
									warningSprite.setPosition(px, py);
									warningSprite.paint(graphics);
									warningSprite.setPosition(px + 14, py);
									warningSprite.paint(graphics);
									warningSprite.setPosition(px + 14, py - 14);
									warningSprite.paint(graphics);
									warningSprite.setPosition(px, py - 14);
									warningSprite.paint(graphics);
								} else {
									actor.sprite.setPosition(px + 14, py + 14);
									actor.sprite.paint(graphics);
								}
								continue;
							default:
								actor.sprite.setPosition(px + 14, py + 14);
								actor.sprite.paint(graphics);
								continue;
						}
					case 81:
						switch (bossPhase) {
							case 0:
								warningSprite.playAnim(world, 0);
								warningSprite.setPosition(px, py);
								warningSprite.paint(graphics);
								break;
						}
						continue;
					case 90:
						// Before a world 1 sweep, both rows it will cover show warnings across the
						// whole board.
						if (bossPhase == 0 && bossRow > -1) {
							warningSprite.playAnim(world, 0);
							int column = boardCols;
							while (--column >= 0) {
								warningSprite.setPosition(originX + column * 14, originY + bossRow * 14);
								warningSprite.paint(graphics);
								warningSprite.setPosition(originX + column * 14, originY + (bossRow - 1) * 14);
								warningSprite.paint(graphics);
							}
						}
						continue;
					case 101:
						warningSprite.playAnim(world, 0);
						warningSprite.setPosition(px, py);
						warningSprite.paint(graphics);
						continue;
				}
			}
		}
		// Layer 0 objects, drawn from the end of the list, at cell centres.
		int actorIndex = actorList.size();
		while (--actorIndex >= 0) {
			Actor actor = (Actor) actorList.elementAt(actorIndex);
			int px = originX + actor.col * 14 + 7;
			int py = originY + actor.row * 14 + 7;
			if (actor.type == 7) {
				iconSprite.setPosition(px, py);
				iconSprite.paint(graphics);
			}
			if (actor.layer == 0 && actor.visible) {
				// Trap cells show a warning during phase 1, one phase before they close.
				if (trapPhase == 1 && actor.type == 11) {
					warningSprite.playAnim(world, 0);
					int tileX = originX + actor.col * 14;
					int tileY = originY + actor.row * 14;
					warningSprite.setPosition(tileX, tileY);
					warningSprite.paint(graphics);
				}
				actor.sprite.setPosition(px, py);
				actor.sprite.paint(graphics);
			}
		}
		int markerIndex = actors.size();
		while (--markerIndex >= 0) {
			Marker marker;
			Vector segments = (marker = (Marker) actors.elementAt(markerIndex)).cells;
			// Each segment after the head is pulled toward the segment before it by step pixels.
			// The head moves by direction: 0 is down, 1 is up, 2 is left and 3 is right. When
			// frozen is set the chain is frozen on whole cells.
			int step = marker.moveProgress / 1000;
			if (frozen) {
				step = 0;
			}
			int segmentIndex = segments.size();
			while (--segmentIndex >= 0) {
				Actor segment = (Actor) segments.elementAt(segmentIndex);
				int px = originX + segment.col * 14 + 7;
				int py = originY + segment.row * 14 + 14;
				if (segmentIndex > 0) {
					Actor previous;
					if ((previous = (Actor) segments.elementAt(segmentIndex - 1)).col < segment.col) {
						px -= step;
					} else if (previous.col > segment.col) {
						px += step;
					}
					if (previous.row < segment.row) {
						py -= step;
					} else if (previous.row > segment.row) {
						py += step;
					}
				} else {
					switch (marker.direction) {
						case 0:
							py += step;
							break;
						case 1:
							py -= step;
							break;
						case 2:
							px -= step;
							break;
						case 3:
							px += step;
							break;
					}
				}
				switch (segment.type) {
					case 65:
						// The head is hidden while a portal jump is pending.
						if (marker.warpX == -1) {
							marker.sprite.setPosition(px, py);
							marker.sprite.paint(graphics);
						}
						continue;
					case 67:
						marker.tailSprite.setPosition(px, py);
						marker.tailSprite.paint(graphics);
						continue;
					default:
						// Body segments after index 2 use column 13 and the first two use column
						// 31.
						if (segmentIndex > 2) {
							marker.bodySprite.setAnimation(directionTable[markerIndex][13]);
						} else {
							marker.bodySprite.setAnimation(directionTable[markerIndex][31]);
						}
						marker.bodySprite.setPosition(px, py);
						marker.bodySprite.paint(graphics);
						continue;
				}
			}
			leaderOffset = ((Marker) actors.elementAt(0)).moveProgress / 1000;
			Vector trail;
			// Trail markers are drawn at their cells with no movement offset.
			int trailIndex = (trail = marker.trail).size();
			while (--trailIndex >= 0) {
				Actor trailPart = (Actor) trail.elementAt(trailIndex);
				int px = originX + trailPart.col * 14 + 7;
				int py = originY + trailPart.row * 14 + 14;
				marker.trailSprite.setPosition(px, py);
				marker.trailSprite.paint(graphics);
			}
		}
		// Boss parts in front of the snakes: world 0 minions in phases 1 to 3, the world 1 head
		// and body, and the world 3 boss parts.
		if (bossLevel) {
			int effectIndex = bossParts.size();
			while (--effectIndex >= 0) {
				Actor actor = (Actor) bossParts.elementAt(effectIndex);
				int px = originX + actor.col * 14;
				int py = originY + actor.row * 14;
				switch (actor.type) {
					case 81:
						switch (bossPhase) {
							case 1:
							case 2:
							case 3:
								px += 7;
								py += 7;
								actor.sprite.setPosition(px, py);
								actor.sprite.paint(graphics);
								continue;
						}
						continue;
					case 90:
						switch (bossPhase) {
							case -1:
								actor.sprite.setPosition(originX + actor.col * 14, originY + actor.row * 14);
								actor.sprite.paint(graphics);
								continue;
							case 1:
								actor.sprite.setPosition(originX + actor.col * 14, originY + actor.row * 14);
								actor.sprite.paint(graphics);
								continue;
							case 2:
								// While sweeping, the world 1 head slides left by the player's
								// progress, so it moves between cells in step with the player.
								actor.sprite.setPosition(originX + actor.col * 14 - leaderOffset, originY + actor.row * 14);
								actor.sprite.paint(graphics);
								continue;
							case 3:
								if (actor.col > 0) {
									actor.sprite.setPosition(originX + actor.col * 14 - leaderOffset, originY + actor.row * 14);
									actor.sprite.paint(graphics);
								}
								continue;
						}
						continue;
					case 91:
						switch (bossPhase) {
							case -1:
								if (actor.col < boardCols) {
									actor.sprite.setPosition(originX + actor.col * 14, originY + actor.row * 14);
									actor.sprite.paint(graphics);
								}
								continue;
							case 2:
								// Body parts bob by 0 to 2 pixels, from column plus progress
								// modulo 3.
								int wobble = (actor.col + leaderOffset) % 3;
								if (actor.col < boardCols) {
									actor.sprite.setPosition(originX + actor.col * 14 - leaderOffset, originY + actor.row * 14 + wobble);
									actor.sprite.paint(graphics);
								}
								continue;
							case 3:
								wobble = (actor.col + leaderOffset) % 3;
								if (actor.col > 0) {
									actor.sprite.setPosition(originX + actor.col * 14 - leaderOffset, originY + actor.row * 14 + wobble);
									actor.sprite.paint(graphics);
								}
								continue;
						}
						continue;
					case 100:
						actor.sprite.setPosition(originX + actor.col * 14, originY + actor.row * 14);
						actor.sprite.paint(graphics);
						continue;
				}
			}
		}
		// Layer 1 objects, over the snakes.
		Marker leader = (Marker) actors.elementAt(0);
		int movingIndex = actorList.size();
		while (--movingIndex >= 0) {
			Actor actor = (Actor) actorList.elementAt(movingIndex);
			int px = originX + actor.col * 14 + 7;
			int py = originY + actor.row * 14 + 7;
			if (actor.layer == 1 && actor.visible) {
				if (actor.type == 33) {
					// A type 33 hazard is drawn shifted toward its next step by the player's
					// progress, looking one pair ahead when its count is used up, just as
					// updateObjects will.
					int timer = actor.stepCount;
					int pathIndex = actor.dataIndex;
					// the path holds pairs of direction and duration
					if (timer >= actor.data[pathIndex + 1]) {
						pathIndex += 2;
					}
					if (pathIndex >= actor.data.length) {
						pathIndex = 0;
					}
					switch (actor.data[pathIndex]) {
						case 0:
							py -= leaderOffset;
							break;
						case 1:
							px += leaderOffset;
							break;
						case 2:
							py += leaderOffset;
							break;
						case 3:
							px -= leaderOffset;
							break;
					}
				}
				actor.sprite.setPosition(px, py);
				actor.sprite.paint(graphics);
			}
		}
		// A badge sits a cell above its object, or below it with transform 2 when the object is in
		// row 0 or 1.
		int badgeIndex = actorList.size();
		while (--badgeIndex >= 0) {
			Actor actor = (Actor) actorList.elementAt(badgeIndex);
			int px = originX + actor.col * 14 + 7;
			int py = originY + actor.row * 14 + 7;
			if (actor.highlighted) {
				Sprite badge = actor.overlay;
				if (actor.row > 1) {
					badge.playAnim(spawnTable[35][0], 0);
					badge.setPosition(px, py - 14);
					badge.paint(graphics);
				} else {
					badge.playAnim(spawnTable[35][0], 2);
					badge.setPosition(px, py + 7);
					badge.paint(graphics);
				}
			}
		}
		if (bossLevel) {
			int effectIndex = bossParts.size();
			while (--effectIndex >= 0) {
				Actor actor;
				switch ((actor = (Actor) bossParts.elementAt(effectIndex)).type) {
					case 101:
						// A falling piece is drawn timer cells right of and above its target and
						// closes in diagonally as the timer runs down: timer 3 at (5, 8) draws at
						// (8, 5). arrowSprite2 is drawn timer cells to the right on the target
						// row.
						int shift = actor.timer;
						arrowSprite2.setPosition(originX + (actor.col + shift) * 14 + 14 - leaderOffset, originY + actor.row * 14 + 14);
						arrowSprite2.paint(graphics);
						actor.sprite.setPosition(originX + (actor.col + shift) * 14 + 14 - leaderOffset, originY + (actor.row - shift) * 14 + leaderOffset);
						actor.sprite.paint(graphics);
				}
				if (actor.highlighted) {
					actor.overlay.setPosition(actor.type == 80 ? originX + actor.col * 14 + 14 : originX + actor.col * 14, originY + (actor.row - 1) * 14);
					actor.overlay.paint(graphics);
				}
			}
		}
		// The goal arrow points at the open goal from above, or from below with transform 2 when
		// the goal is in row 0 or 1, and disappears once the player is inside.
		if (goalOpen && !leader.detached) {
			int px = originX + goalCol * 14 + 7;
			int py = originY + goalRow * 14 - 7;
			if (goalRow < 2) {
				goalSprite.transform = 2;
				py += 28;
			} else {
				goalSprite.transform = 0;
			}
			goalSprite.setPosition(px, py);
			goalSprite.paint(graphics);
		}
		int hudWidth = DeviceUtil.getWidth();
		int versus = 0;
		Marker player = (Marker) this.actors.elementAt(0);
		byte target = targetLengths[world];
		int length;
		// The target is reached once the player's chain length is at least targetLengths[world].
		int reachedTarget = (length = Math.max(0, player.cells.size())) >= targetLengths[world] ? 1 : 0;
		int shownCount = length;
		// During screen 5 and 6 outside a boss level, the counter shows 0 so that it blinks.
		if ((this.screen == 6 || this.screen == 5) && !this.bossLevel) {
			shownCount = 0;
		}
		// labelY centres the text on the icon: icon 16 and font 10 give (17 - 10) >> 1 = 3, and
		// never less than 1.
		int labelY = Math.max(1, this.counterIcon.getHeight() + 1 - this.boldFont.getHeight() >> 1);
		if (!this.bossLevel) {
			// The score is drawn with anchor 24 at 20 pixels from the right edge, except on boss
			// levels.
			this.boldFont.drawString(graphics, Integer.toString(score), hudWidth - 20, labelY, 24);
		}
		int barHeight = this.barTileImage.getHeight();
		// On a 240-pixel screen halfBar is 120 * 7 / 10 = 84, the bar runs from x 36 to 204, and
		// each health step is 21 pixels.
		int halfBar = (hudWidth >> 1) * 7 / 10;
		int barX = hudWidth >> 1;
		int barY = this.getHudHeight() - barHeight >> 1;
		int barStep = halfBar / 4;
		int barMargin = (hudWidth >> 1) - halfBar;
		if (this.bossLevel) {
			int barCenterY = barY + (this.barTileImage.getHeight() >> 1);
			if (world == 2) {
				versus = 1;
			}
			// On world 2 the split moves by the difference of the two lengths less three each:
			// player 8 and rival 5 give 5 - 2 = 3, so the split is 3 pixels right of centre.
			if (versus != 0) {
				Marker rival = (Marker) this.actors.elementAt(1);
				shownCount = Math.max(0, length - 3);
				for (int drawX = barX = Math.max(barMargin, barX + (shownCount - (rival.cells.size() - 3))); drawX > barMargin; drawX -= this.barFillImage.getWidth()) {
					graphics.drawImage(this.barFillImage, drawX, barCenterY, 10);
				}
				graphics.drawImage(this.barLeftCap, barMargin, barCenterY, 10);
				graphics.drawImage(this.barRightCap, barX, barCenterY, 10);
			} else {
				shownCount = length;
				// bossHealth 0 moves the split four steps, the full halfBar, right of centre, while
				// bossHealth 4 leaves it at centre.
				barX += (4 - Math.max(0, this.bossHealth)) * barStep;
			}
			// The right part fills from the split to the end, and barTileImage marks the split on
			// top.
			for (int drawX = barX; drawX < hudWidth - barMargin; drawX += this.barMidImage.getWidth()) {
				graphics.drawImage(this.barMidImage, drawX, barCenterY, 6);
			}
			graphics.drawImage(this.barEndCap, hudWidth - barMargin, barCenterY, 6);
			graphics.drawImage(this.barTileImage, barX, barCenterY, 6);
		}
		if (this.layoutId == defaultValues[world]) {
			// Each factor is divided on its own. With a width of 240 and a margin of 36, (204 >>
			// 1) / 30 is 3, so anim 20000 fills 20 * 3 = 60 px. The fill starts from barX, which
			// the boss bar above may already have moved.
			int fillWidth = this.anim / 1000 * ((hudWidth - barMargin >> 1) / 30);
			for (int drawX = 0; drawX < fillWidth; drawX += this.barFillImage.getWidth()) {
				graphics.drawImage(this.barFillImage, barX - halfBar + drawX, barY + (this.barTileImage.getHeight() >> 1), 6);
			}
			graphics.drawImage(this.barLeftCap, barX - halfBar, barY + (this.barTileImage.getHeight() >> 1), 10);
			graphics.drawImage(this.barRightCap, barX - halfBar + fillWidth, barY + (this.barTileImage.getHeight() >> 1), 3);
		} else if (!this.bossLevel) {
			// Outside boss levels and the default layout: the icon and the length, with /target
			// while play is not arcade, the goal is shut and the target is not yet reached.
			graphics.drawImage(this.counterIcon, 1, (this.counterIcon.getHeight() >> 1) + 1, 6);
			this.boldFont.drawString(graphics, new StringBuffer().append(shownCount).append("").append(
					!arcadeMode && !this.goalOpen && reachedTarget == 0 ? new StringBuffer().append("/").append(target).toString() : "").toString(), this.counterIcon.getWidth() + 3, labelY, 20);
		}
		// Popups move with their timer. From row 3 down they start 28 pixels above the cell and
		// rise to 56 above; in rows 0 to 2 they start 14 pixels below the cell's top and sink to
		// 42.
		if (!bossLevel) {
			int popupIndex = effects.size();
			while (--popupIndex >= 0) {
				Actor popup = (Actor) effects.elementAt(popupIndex);
				int px = originX + popup.col * 14 + 7;
				int py = originY + popup.row * 14;
				int textY;
				if (popup.row < 3) {
					textY = py + 42 - (popup.timer / 1000 << 1);
				} else {
					textY = py - 56 + (popup.timer / 1000 << 1);
				}
				// After the goal, only every third popup is shown, and without its multiplier.
				if (leader.detached) {
					if (popupIndex % 3 == 0) {
						boldFont.drawString(graphics, new StringBuffer().append("+").append(popup.points).toString(), px, textY, 17);
					}
					continue;
				}
				if (popup.multiplier > 1) {
					// A multiplier above 1 is drawn with menuFont, as in +3x500.
					menuFont.drawString(graphics, new StringBuffer().append("+").append(popup.multiplier).append("x").append(popup.points).toString(), px, textY, 17);
					continue;
				}
				boldFont.drawString(graphics, new StringBuffer().append("+").append(popup.points).toString(), px, textY, 17);
			}
		}
		if (bursting && !arcadeMode) {
			paintHalo(graphics, originX, originY);
		}
		// While bricks clear, outline shapeIndex is filled around the player's head, with length /
		// 2 points.
		if (clearingBricks) {
			int py = originY;
			int px = originX;
			graphics.setColor(16774555);
			Marker pathOwner = (Marker) this.actors.elementAt(0);
			ShapePainter.fillShape(graphics, px + pathOwner.headCol * 14, py + pathOwner.headRow * 14, shapeTable[this.shapeIndex], 0, shapeTable[this.shapeIndex].length >> 1);
		}
	}


	/**
	 * Draws the goal halo: four white filled arcs centred on the goal, then a beam and an
	 * arrow.
	 */
	private void paintHalo(Graphics graphics, int originX, int originY) {
		// Centre of the goal cell.
		int cx = originX + goalCol * 14 + 7;
		int cy = originY + goalRow * 14 + 7;
		graphics.setColor(16777215);
		int ring = 4;
		while (--ring >= 0) {
			// Each arc's diameter is particleDiameters[ring], its start angle is particleAngles and its
			// extent is particleExtents. Being a byte, the extent stays within -128 to 127 degrees.
			graphics.fillArc(cx - (particleDiameters[ring] >> 1), cy - (particleDiameters[ring] >> 1), particleDiameters[ring], particleDiameters[ring], particleAngles[ring], particleExtents[ring]);
		}
		int dir = 1;
		this.centerPath.setAnimation(0);
		// A goal in the left half sends the beam left (dir 1), and one in the right half sends
		// it right to screenWidth.
		if (goalCol >= boardCols >> 1) {
			dir = 0;
		}
		this.centerPath.transform = dir;
		anchorOffsets = this.centerPath.getBounds(0);
		// The beam is tiled from the goal in steps of anchorOffsets[2] until it passes the screen
		// edge.
		if (arrowSprite.animation < 11) {
			switch (dir) {
				case 1:
					for (int drawX = cx + anchorOffsets[0]; drawX > -anchorOffsets[2]; drawX -= anchorOffsets[2]) {
						beamSprite.setPosition(drawX, cy + anchorOffsets[1]);
						beamSprite.paint(graphics);
					}
					break;
				default:
					for (int drawX = cx + anchorOffsets[0]; drawX < screenWidth + anchorOffsets[2]; drawX += anchorOffsets[2]) {
						beamSprite.setPosition(drawX, cy + anchorOffsets[1]);
						beamSprite.paint(graphics);
					}
			}
		}
		// The arrow is drawn on the last frame of animation 0 with transform dir.
		arrowSprite.playAnim(0, dir);
		arrowSprite.frame = arrowSprite.frameCount - 1;
		arrowSprite.setPosition(cx, cy);
		arrowSprite.paint(graphics);
	}


	// true when the neighbour in the given direction lies off the board or holds cell 1 or 17
	private static boolean isBlocked(int col, int row, int arrowCellValue, int direction) {
		// Direction 0 checks row + 1, 1 checks row - 1, 2 checks col - 1 and 3 checks col + 1, the
		// same codes the marker heads use. Any other value is never blocked. grid is indexed
		// [col][row].
		switch (direction) {
			case 0: {
				if (row + 1 >= boardRows) {
					return true;
				}
				byte cell;
				if ((cell = grid[col][row + 1]) == 1 || cell == 17) {
					return true;
				}
				break;
			}
			case 1: {
				if (row - 1 < 0) {
					return true;
				}
				byte cell;
				if ((cell = grid[col][row - 1]) == 1 || cell == 17) {
					return true;
				}
				break;
			}
			case 2: {
				if (col - 1 < 0) {
					return true;
				}
				byte cell;
				if ((cell = grid[col - 1][row]) == 1 || cell == 17) {
					return true;
				}
				break;
			}
			case 3: {
				if (col + 1 >= boardCols) {
					return true;
				}
				byte cell;
				if ((cell = grid[col + 1][row]) == 1 || cell == 17) {
					return true;
				}
				break;
			}
		}
		return false;
	}


    /**
     * Undoes rotateForward for directions 0 to 3: forward maps 0 to 3, 1 to 2, 2 to 0 and 3 to 1,
     * and this maps them back. Any other direction is left unchanged, but canTurn and preferBack
     * are still reset.
     */
    private void rotateBack(Marker marker) {
        marker.canTurn = false;
        preferBack = false;
        switch (marker.direction) {

            default:
                return;

            case 0:
                marker.direction = 2;
                break;

            case 1:
                marker.direction = 3;
                break;

            case 2:
                marker.direction = 1;
                break;

            case 3:
                marker.direction = 0;
                break;
        }
    }


    /**
     * Any direction outside 0 to 3 is left unchanged, but canTurn is still cleared and preferBack
     * is still set.
     */
    private void rotateForward(Marker marker) {

        marker.canTurn = false;
        preferBack = true;
        switch (marker.direction) {

            default:
                return;

            case 0:
                marker.direction = 3;
                return;

            case 1:
                marker.direction = 2;
                return;

            case 2:
                marker.direction = 0;
                return;

            case 3:
                marker.direction = 1;
                break;
        }
    }


    /**
     * The differences cancel out, so the result is always tierThresholds[4]: 6 + 6 + 6 + 6 = 24.
     */
    public static int levelCount() {

        return tierThresholds[1] + (tierThresholds[2] - tierThresholds[1]) + (tierThresholds[3] - tierThresholds[2]) + (tierThresholds[4] - tierThresholds[3]);
    }


    /**
     * Wipes all progress back to a new game and writes it out.
     */
    public static void resetState() {
        world = 0;
        stageIndex = 0;
        levelIndex = 0;
        unlockedLevels = 1;
        score = 0;
        time = 0;
        totalFoodEaten = 0;
        active = false;
        AnimationIds.enabled = false;
        for (int i = 0; i < cellGrid.length; i++) {
            for (int i2 = 0; i2 < cellGrid[i].length; i2++) {
                cellGrid[i][i2] = 0;
            }
        }
        for (int i = 0; i < bestRatings.length; i++) {
            bestRatings[i] = 0;
        }
        arcadeBest = 0;
        for (int i = 0; i < cellDone.length; i++) {
            cellDone[i] = false;
        }
        for (int i = 0; i < stageBestScores.length; i++) {
            for (int i2 = 0; i2 < stageBestScores[i].length; i2++) {
                stageBestScores[i][i2] = 0;
            }
        }
        for (int i = 0; i < bestCounts.length; i++) {
            bestCounts[i] = 0;
            for (int i2 = 0; i2 < counters[i].length; i2++) {
                // -1 makes counters match no stage, so no bestCounts credit applies.
                counters[i][i2] = -1;
            }
        }
        saveProgress();
    }


    /**
     * Makes loadStepsLeft report 3 again.
     */
    public static void applyTier() {
        resourcesLoaded = false;
    }


    /**
     * Progress is saved on every call. Sprites, images and lists are released only when
     * resourcesLoaded is set, and the flag is cleared first, so a repeated call only saves.
     */
    public final void releaseResources() {
        saveProgress();
        // stageIndex goes back to 0 on every call, so the next play starts a level from its first
        // stage.
        stageIndex = 0;
        if (resourcesLoaded) {
            resourcesLoaded = false;
            int length = eyeSprites.length;
            while (--length >= 0) {
                eyeSprites[length] = null;
            }
            goalSprite = null;
            iconSprite = null;
            defaultSheet = null;
            tileSheet = null;
            warningSheet = null;
            itemSheet = null;
            enemySheet = null;
            bombSheet = null;
            borderSprite = null;
            warningSprite = null;
            arrowSprite = null;
            counterIcon = null;
            barTileImage = null;
            barRightCap = null;
            barLeftCap = null;
            barFillImage = null;
            barEndCap = null;
            barMidImage = null;
            actors.removeAllElements();
            bossSheet = null;
            arrowSprite2 = null;
            // The tileSprites entries are set to null but the array is kept.
            for (int i = 0; i < tileSprites.length; i++) {
                tileSprites[i] = null;
            }
            actorList.removeAllElements();
            bossParts.removeAllElements();
            closeMenu();
        }
    }


    /**
     * Retries the stage: score is put back first so initLevel records the same startScore again,
     * and screen 1 follows.
     */
    public final void restart() {
        nextScreen = 1;
        needsRedraw = true;
        score = startScore;
        initLevel(true);
    }


    /**
     * Releases the game screen and marks the session finished.
     */
    public final void finish() {
        releaseResources();
        finished = true;
    }


    // Writes the current progress into the "progress" record.
    private static void saveProgress() {
        // Nothing is saved in cheat mode.
        if (cheatMode) {
            return;
        }
        byte[] data = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        try {
            // Layout: world, levelIndex and unlockedLevels as bytes; score, time and
            // totalFoodEaten as ints; active; 25 cellGrid bytes; 24 bestRatings bytes; arcadeBest;
            // AnimationIds.enabled; 4 cellDone flags; per world bestCounts and both counters as
            // ints; 64 stageBestScores ints; best; a count byte and the messages. That is 392
            // bytes before the messages.
            dataOut.writeByte(world);
            dataOut.writeByte(levelIndex);
            dataOut.writeByte(unlockedLevels);
            dataOut.writeInt(score);
            dataOut.writeInt(time);
            dataOut.writeInt(totalFoodEaten);
            dataOut.writeBoolean(active);
            for (int i = 0; i < cellGrid.length; i++) {
                for (int i2 = 0; i2 < cellGrid[i].length; i2++) {
                    dataOut.writeByte(cellGrid[i][i2]);
                }
            }
            for (int i = 0; i < bestRatings.length; i++) {
                dataOut.writeByte(bestRatings[i]);
            }
            dataOut.writeInt(arcadeBest);
            dataOut.writeBoolean(AnimationIds.enabled);
            for (int i = 0; i < cellDone.length; i++) {
                dataOut.writeBoolean(cellDone[i]);
            }
            for (int i = 0; i < bestCounts.length; i++) {
                dataOut.writeInt(bestCounts[i]);
                for (int i2 = 0; i2 < counters[i].length; i2++) {
                    dataOut.writeInt(counters[i][i2]);
                }
            }
            for (int i = 0; i < stageBestScores.length; i++) {
                for (int i2 = 0; i2 < stageBestScores[i].length; i2++) {
                    dataOut.writeInt(stageBestScores[i][i2]);
                }
            }
            dataOut.writeBoolean(best);
            // The message count is stored in a single byte.
            byte messageCount = (byte) messages.size();
            dataOut.writeByte(messageCount);
            for (int i = 0; i < messageCount; i++) {
                dataOut.writeUTF((String) messages.elementAt(i));
            }
            dataOut.flush();
            data = out.toByteArray();
            dataOut.close();
            out.close();
        } catch (Exception ex) {
        }
        DeviceUtil.saveRecord("progress", data, 0);
    }


    // Reads progress back from the "progress" record, in the order it was written.
    private static void loadProgress() {
        byte[] data;
        // With no record the defaults stay.
        if ((data = DeviceUtil.loadRecord("progress")) == null) {
            return;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dataIn;
            // A record shorter than this layout throws partway; the fields already read keep their
            // new values and the rest stay as they were.
            world = (dataIn = new DataInputStream(in)).readByte();
            levelIndex = dataIn.readByte();
            unlockedLevels = dataIn.readByte();
            score = dataIn.readInt();
            time = dataIn.readInt();
            totalFoodEaten = dataIn.readInt();
            active = dataIn.readBoolean();
            for (int i = 0; i < cellGrid.length; i++) {
                for (int i2 = 0; i2 < cellGrid[i].length; i2++) {
                    cellGrid[i][i2] = dataIn.readByte();
                }
            }
            for (int i = 0; i < bestRatings.length; i++) {
                bestRatings[i] = dataIn.readByte();
            }
            arcadeBest = dataIn.readInt();
            AnimationIds.enabled = dataIn.readBoolean();
            for (int i = 0; i < cellDone.length; i++) {
                cellDone[i] = dataIn.readBoolean();
            }
            for (int i = 0; i < bestCounts.length; i++) {
                bestCounts[i] = dataIn.readInt();
                for (int i2 = 0; i2 < counters[i].length; i2++) {
                    counters[i][i2] = dataIn.readInt();
                }
            }
            for (int i = 0; i < stageBestScores.length; i++) {
                for (int i2 = 0; i2 < stageBestScores[i].length; i2++) {
                    stageBestScores[i][i2] = dataIn.readInt();
                }
            }
            best = dataIn.readBoolean();
            byte messageCount = dataIn.readByte();
            for (int i = 0; i < messageCount; i++) {
                // Messages are appended to the vector, which is not cleared first.
                messages.addElement(dataIn.readUTF());
            }
            dataIn.close();
        } catch (Exception ex) {
        }
    }


    /**
     * Swaps two positions of the vector in place; both indexes must exist.
     */
    private static void swapElements(Vector vector, int index1, int index2) {
        Object object = vector.elementAt(index1);
        vector.setElementAt(vector.elementAt(index2), index1);
        vector.setElementAt(object, index2);
    }


    /**
     * Taller of the bold font and the counter icon, plus 1 pixel; e.g. heights 10 and 12 give 13.
     * Uses counterIcon, which releaseResources sets to null.
     */
    private int getHudHeight() {
        return Math.max(boldFont.getHeight(), counterIcon.getHeight()) + 1;
    }
}
