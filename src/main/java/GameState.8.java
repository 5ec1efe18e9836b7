import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameState {

    private int lives;
    private int state;
    private static boolean saveDisabled;
    private boolean redrawFlag;
    private BitmapFont menuFont;
    private BitmapFont font;
    private boolean isMenuVisible;
    private static int bestLevel;
    private String hintText;
    private String label;
    private SpriteSheet cursorSpriteSheet;
    private Sprite[] layers;
    private Sprite springSprite;
    private SpriteSheet eggSheet;
    private Sprite trampolineSprite;
    private SpriteSheet ballSheet;
    private Sprite eggTileSprite;
    private SpriteSheet eggTileSheet;
    private Sprite bossSprite;
    private SpriteSheet balloonSheet;
    private SpriteSheet heroSheet;
    private Sprite iconSprite;
    private int cursorCol;
    private int cursorRow;
    private int actorCount;
    private Vector actorList = new Vector();
    private Vector actors = new Vector();
    public static int difficulty;
    public static int levelIndex;
    private static int animFrame;
    public static int difficulty2 = 1;
    private static int[] bestCounts = new int[5];
    private static int[][] counters = new int[5][2];
    private static int time;
    private static int cursorX;
    private static boolean active;
    private static int[][] bestScores2;
    /**
     * Sized to levelLayout, with one byte per entry, so that array's length fixes this block's
     * size in the saved record.
     */
    public static byte[] bestScores = new byte[levelLayout.length];
    public static final byte[] indexTable = new byte[]{0, 6, 12, 18, 24};
    private SpriteSheet bombSheet;
    private Sprite cursorSprite;
    private Vector effects2 = new Vector();
    private static byte[][] cellGrid = new byte[5][5];
    private static boolean[] cellDone = new boolean[4];
    private Sprite[] eyeSprites = new Sprite[20];
    private static int score;
    private int startScore;
    private Image segmentImage;
    private Image barLeftImage;
    private Image barMidImage;
    private Image barFillImage;
    private Image barEndImage;
    private Image barRightImage;
    private Image barTileImage;
    private static boolean needsRedraw;
    public static boolean finished;
    private boolean preferRight;
    private static Vector messages;
    private static boolean best;

    /**
     * Undoes rotateForward for directions 0 to 3: forward maps 0 to 3, 1 to 2, 2 to 0 and 3 to 1,
     * and this maps them back. Any other direction is left unchanged, but moving and preferRight
     * are still reset.
     */
    private void rotateBack(Marker marker) {
        marker.moving = false;
        preferRight = false;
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
     * Any direction outside 0 to 3 is left unchanged, but moving is still cleared and preferRight
     * is still set.
     */
    private void rotateForward(Marker marker) {

        marker.moving = false;
        preferRight = true;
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
     * The differences cancel out, so the result is always indexTable[4]: 6 + 6 + 6 + 6 = 24.
     */
    public static int getStepOffset() {

        int i = 0;
        return i += indexTable[1] + (indexTable[2] - indexTable[1]) + (indexTable[3] - indexTable[2]) + (indexTable[4] - indexTable[3]);
    }

    /**
     * Returns all persisted progress to its starting values and saves at once, so the reset also
     * replaces the stored record.
     */
    public static void resetState() {
        difficulty = 0;
        animFrame = 0;
        levelIndex = 0;
        difficulty2 = 1;
        score = 0;
        time = 0;
        cursorX = 0;
        active = false;
        AnimationIds.enabled = false;
        for (int i = 0; i < cellGrid.length; i++) {
            for (int i2 = 0; i2 < cellGrid[i].length; i2++) {
                cellGrid[i][i2] = 0;
            }
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        bestLevel = 0;
        for (int i = 0; i < cellDone.length; i++) {
            cellDone[i] = false;
        }
        for (int i = 0; i < bestScores2.length; i++) {
            for (int i2 = 0; i2 < bestScores2[i].length; i2++) {
                bestScores2[i][i2] = 0;
            }
        }
        for (int i = 0; i < bestCounts.length; i++) {
            bestCounts[i] = 0;
            for (int i2 = 0; i2 < counters[i].length; i2++) {
                // Counters restart at -1, while every other value here restarts at 0.
                counters[i][i2] = -1;
            }
        }
        saveProgress();
    }

    public static void clearNeedsReset() {
        needsRedraw = false;
    }

    /**
     * Progress is saved on every call. Sprites, images and lists are released only when
     * needsRedraw is set, and the flag is cleared first, so a repeated call only saves.
     */
    public final void releaseResources() {
        saveProgress();
        animFrame = 0;
        if (needsRedraw) {
            needsRedraw = false;
            int length = eyeSprites.length;
            while (--length >= 0) {
                eyeSprites[length] = null;
            }
            bossSprite = null;
            iconSprite = null;
            heroSheet = null;
            cursorSpriteSheet = null;
            eggSheet = null;
            eggTileSheet = null;
            ballSheet = null;
            balloonSheet = null;
            springSprite = null;
            trampolineSprite = null;
            eggTileSprite = null;
            segmentImage = null;
            barLeftImage = null;
            barMidImage = null;
            barFillImage = null;
            barEndImage = null;
            barRightImage = null;
            barTileImage = null;
            actors.removeAllElements();
            bombSheet = null;
            cursorSprite = null;
            for (int i = 0; i < layers.length; i++) {
                layers[i] = null;
            }
            actorList.removeAllElements();
            effects2.removeAllElements();
            closeMenu();
        }
    }

    public final void restart() {
        state = 1;
        redrawFlag = true;
        // Restores the score captured in startScore, dropping points earned since then.
        score = startScore;
        initLevel(true);
    }

    public final void finish() {
        // Resources are released and progress saved before finished is raised.
        releaseResources();
        finished = true;
    }

    // Writes the current progress into the "progress" record.
    private static void saveProgress() {
        // When set, nothing is written, so the stored record keeps its previous contents.
        if (saveDisabled) {
            return;
        }
        byte[] data = null;
        // If serialization throws, the exception is swallowed, data stays null, and that null is
        // still passed to saveRecord.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        try {
            dataOut.writeByte(difficulty);
            dataOut.writeByte(levelIndex);
            dataOut.writeByte(difficulty2);
            dataOut.writeInt(score);
            dataOut.writeInt(time);
            dataOut.writeInt(cursorX);
            dataOut.writeBoolean(active);
            for (int i = 0; i < cellGrid.length; i++) {
                for (int i2 = 0; i2 < cellGrid[i].length; i2++) {
                    dataOut.writeByte(cellGrid[i][i2]);
                }
            }
            for (int i = 0; i < bestScores.length; i++) {
                dataOut.writeByte(bestScores[i]);
            }
            dataOut.writeInt(bestLevel);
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
            for (int i = 0; i < bestScores2.length; i++) {
                for (int i2 = 0; i2 < bestScores2[i].length; i2++) {
                    dataOut.writeInt(bestScores2[i][i2]);
                }
            }
            dataOut.writeBoolean(best);
            // The count is written as one byte and loadProgress reads it back the same way, so
            // both sides must keep this width.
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
        // With no stored record, every field keeps whatever value it already had.
        if ((data = DeviceUtil.loadRecord("progress")) == null) {
            return;
        }
        // If a read throws partway through, fields read before the failure keep their new values
        // and the rest keep their old ones.
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dataIn;
            difficulty = (dataIn = new DataInputStream(in)).readByte();
            levelIndex = dataIn.readByte();
            difficulty2 = dataIn.readByte();
            score = dataIn.readInt();
            time = dataIn.readInt();
            cursorX = dataIn.readInt();
            active = dataIn.readBoolean();
            for (int i = 0; i < cellGrid.length; i++) {
                for (int i2 = 0; i2 < cellGrid[i].length; i2++) {
                    cellGrid[i][i2] = dataIn.readByte();
                }
            }
            for (int i = 0; i < bestScores.length; i++) {
                bestScores[i] = dataIn.readByte();
            }
            bestLevel = dataIn.readInt();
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
            for (int i = 0; i < bestScores2.length; i++) {
                for (int i2 = 0; i2 < bestScores2[i].length; i2++) {
                    bestScores2[i][i2] = dataIn.readInt();
                }
            }
            best = dataIn.readBoolean();
            byte messageCount = dataIn.readByte();
            for (int i = 0; i < messageCount; i++) {
                // Messages are appended to the existing list, which is not cleared first.
                messages.addElement(dataIn.readUTF());
            }
            dataIn.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Both indexes must be valid for the vector. Equal indexes leave it unchanged.
     */
    private static void swapElements(Vector vector, int index1, int index2) {
        Object object = vector.elementAt(index1);
        vector.setElementAt(vector.elementAt(index2), index1);
        vector.setElementAt(object, index2);
    }

    /**
     * Taller of the menu font and the segment image, plus 1 pixel; e.g. heights 10 and 12 give 13.
     * Uses segmentImage, which releaseResources sets to null.
     */
    private int getHeightLimit() {
        return Math.max(menuFont.getHeight(), segmentImage.getHeight()) + 1;
    }

}
