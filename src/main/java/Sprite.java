import javax.microedition.lcdui.Graphics;

/**
 * Shows one animation of a SpriteSheet at a position. A null sheet (a failed load) draws
 * nothing and behaves as a single-frame animation.
 */
public final class Sprite {

    // Transform 0 none, 1 horizontal mirror, 2 vertical flip.
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180
    };

    // Animation index in the sheet, position inside it, and its length.
    public int animation;
    public int frame;
    public int frameCount = 1;
    // nextFrame stops on this position; -1 loops.
    public int holdFrame = -1;
    public int transform;
    // Calls of nextFrame per step; 1 or less steps on every call.
    public int speed;

    private SpriteSheet sheet;
    private int x;
    private int y;
    private int ticks;
    private int layer;

    /**
     * Starts on animation 0, frame 0.
     */
    public Sprite(SpriteSheet sheet) {
        this.sheet = sheet;
        int[] sequence = sequence();
        if (sequence != null) {
            frameCount = sequence.length;
        }
    }

    // Frame indexes of the current animation, or null when there is nothing to show.
    private int[] sequence() {
        // An index past the sheet's animations draws nothing, like a null sheet.
        if (sheet == null || animation >= sheet.animations.length) {
            return null;
        }
        return sheet.animations[animation];
    }

    public void paint(Graphics g) {
        int[] sequence = sequence();
        if (sequence == null) {
            return;
        }
        int[] f = sheet.frames;
        // frame must stay below the sequence length; nextFrame and setAnimation keep it there.
        int i = sequence[frame] * 6;
        // The position is the anchor point: anchor (8, 16) at (50, 40) draws the region's corner
        // at (42, 24). The anchor offset is not mirrored with the transform.
        g.drawRegion(sheet.image, f[i], f[i + 1], f[i + 2], f[i + 3], TRANSFORMS[transform],
                x - f[i + 4], y - f[i + 5], Graphics.TOP | Graphics.LEFT);
    }

    public void nextFrame() {
        // With speed 3 the frame steps on every third call.
        if (speed > 1 && ++ticks < speed) {
            return;
        }
        ticks = 0;
        // A holdFrame beyond the last frame is never reached, so the animation loops.
        if (frame != holdFrame) {
            frame = (frame + 1) % frameCount;
        }
    }

    public void setAnimation(int anim) {
        // Asking for the current animation again keeps its frame and hold. A negative index is
        // ignored.
        if (anim < 0 || anim == animation) {
            return;
        }
        animation = anim;
        frame = 0;
        holdFrame = -1;
        int[] sequence = sequence();
        frameCount = sequence == null ? 1 : sequence.length;
    }

    public void playAnim(int anim, int transform) {
        if (anim < 0) {
            return;
        }
        // The transform applies even when the animation stays the same, and it must be 0, 1 or 2.
        this.transform = transform;
        setAnimation(anim);
    }

    // {x, y, w, h} of the current frame relative to the anchor. Each frame has one box, so i
    // (always 0 at the call sites) selects nothing.
    public int[] getBounds(int i) {
        // A 16 x 16 frame anchored at (8, 16) gives {-8, -16, 16, 16}.
        int[] sequence = sequence();
        if (sequence == null) {
            return new int[] {0, 0, 1, 1};
        }
        int[] f = sheet.frames;
        int k = sequence[frame] * 6;
        return new int[] {-f[k + 4], -f[k + 5], f[k + 2], f[k + 3]};
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSpeed(int v) {
        speed = v;
    }

    public void setLayer(int v) {
        layer = v;
    }
}
