/**
 * One object on the board: a snake segment, a board item, a score pop-up or a boss part.
 */
public final class Actor {
    public int col;
    public int row;
    public int type;
    public int kind;
    public int layer;
    public Sprite sprite;
    public Sprite overlay;
    public boolean highlighted;
    public int timer;
    public boolean armed;
    public byte[] data;
    public int dataIndex;
    public int stepCount;
    public int pathIndex;
    public int points;
    public int multiplier;
    public boolean busy;
    public boolean waiting;
    public boolean visible = true;

    /**
     * All other fields start at Java defaults (zero, false or null), apart from visible.
     */
    public Actor(int col, int row, int type) {
        this.col = col;
        this.row = row;
        this.type = type;
    }

    /**
     * These two keep highlighted true exactly while an overlay is set through them.
     */
    public void setOverlay(Sprite overlay) {
        this.overlay = overlay;
        highlighted = true;
    }

    public void clearOverlay() {
        overlay = null;
        highlighted = false;
    }
}
