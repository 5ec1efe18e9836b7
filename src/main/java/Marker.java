import java.util.Vector;

/**
 * A snake: its head cell and direction, its body and trail segments, its sprites and its
 * timed states.
 */
public final class Marker {
    public int startCol;
    public int startRow;
    public int direction;
    public Vector cells = new Vector();
    public Vector trail = new Vector();
    public Sprite sprite;
    public Sprite bodySprite;
    public Sprite tailSprite;
    public Sprite trailSprite;
    public int mode;
    public int effectTime;
    public boolean alt;
    public boolean collided;
    public boolean slowed;
    public boolean computer;
    public boolean detached;
    public int savedDirection;
    public int warpX = -1;
    public int warpY = -1;
    public boolean eating;
    public int moveProgress;
    public int blinkTimer;
    public boolean canTurn;
    public int width;
    public int height;

    public void moveTo(int x, int y) {
        width = x;
        height = y;
    }
}
