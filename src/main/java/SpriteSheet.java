import javax.microedition.lcdui.Image;

/**
 * Frames and animations of one sheet, built by ResourceLoader. Every frame is a region of the
 * sheet image with an anchor; an animation is a sequence of frame indexes.
 */
public final class SpriteSheet {

    Image image;
    // Six ints per frame: x, y, w, h of the region in the image, then the anchor ax, ay.
    int[] frames;
    /**
     * Entry k is animation k. Entries may share one array, as an anims line appends the same array
     * n times.
     */
    int[][] animations;

    SpriteSheet(Image image, int[] frames, int[][] animations) {
        this.image = image;
        this.frames = frames;
        this.animations = animations;
    }
}
