import java.util.Vector;

/**
 * A snake: its head cell and direction, its body and trail segments, its sprites and its
 * timed states.
 */
public final class Marker {
    public int headCol;
    public int headRow;
    public int direction;
    /**
     * Both vectors start empty for a new snake.
     */
    public Vector cells = new Vector();
    public Vector trail = new Vector();
    public Sprite sprite;
    public Sprite bodySprite;
    public Sprite tailSprite;
    public Sprite trailSprite;
    public int mode;
    public int effectTime;
    public boolean effectEnding;
    public boolean collided;
    public boolean slowed;
    public boolean computer;
    public boolean detached;
    public int savedDirection;
    public int warpX = -1;
    public int warpY = -1;
    public boolean warped;
    public int moveProgress;
    public int blinkTimer;
    public boolean canTurn;
    public int viewX;
    public int viewY;

    /**
     * Moves only the view position. headCol, headRow and the vectors are left unchanged.
     */
    public void moveTo(int x, int y) {
        viewX = x;
        viewY = y;
    }
}
