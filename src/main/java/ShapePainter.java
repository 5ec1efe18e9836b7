import javax.microedition.lcdui.Graphics;

/**
 * Fills polygons, concave ones too, which MIDP's fillTriangle alone cannot.
 */
public final class ShapePainter {

    /**
     * Fills the polygon of count (dx, dy) points from point first of pts, offset by (x, y), in the
     * current colour. Each scan line is sampled at its pixel centres and filled between pairs of
     * edge crossings (even-odd rule).
     */
    public static void fillShape(Graphics g, int x, int y, int[] pts, int first, int count) {
        // pts holds x, y pairs: point i of the shape is pts[(first + i) * 2] and the int after it.
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            int py = pts[(first + i) * 2 + 1];
            top = Math.min(top, py);
            bottom = Math.max(bottom, py);
        }
        int[] crossings = new int[count];
        // Covers rows top to bottom - 1, so a box from y 0 to y 10 fills ten rows.
        for (int line = top; line < bottom; line++) {
            int n = 0;
            for (int i = 0; i < count; i++) {
                int a = (first + i) * 2;
                // The last point joins back to the first.
                int b = (first + (i + 1) % count) * 2;
                int x1 = pts[a], y1 = pts[a + 1], x2 = pts[b], y2 = pts[b + 1];
                // The half-open test skips horizontal edges and counts a vertex shared by two
                // edges once. It also keeps y2 - y1 nonzero below.
                if ((y1 <= line) != (y2 <= line)) {
                    // The edge's x at the line's centre, line + 1/2.
                    int cx = x1 + (2 * (line - y1) + 1) * (x2 - x1) / (2 * (y2 - y1));
                    // Insertion keeps the crossings in ascending order. There is at most one per
                    // edge, so count slots suffice.
                    int k = n++;
                    while (k > 0 && crossings[k - 1] > cx) {
                        crossings[k] = crossings[k - 1];
                        k--;
                    }
                    crossings[k] = cx;
                }
            }
            for (int k = 0; k + 1 < n; k += 2) {
                if (crossings[k + 1] > crossings[k]) {
                    g.fillRect(x + crossings[k], y + line, crossings[k + 1] - crossings[k], 1);
                }
            }
        }
    }
}
