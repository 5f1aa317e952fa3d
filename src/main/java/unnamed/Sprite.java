package unnamed;

/**
 * Base of every unit on the map: enemies and objects. x and y are the foot of the unit in map
 * pixels, and its footprint reaches sizes[0][type] right and sizes[1][type] up from there.
 */
public abstract class Sprite {
    /** [0][type] footprint width, [1][type] footprint height. */
    public static byte[][] sizes;
    /** One row a frame: sheet, source x, source y, width, height, anchor x. */
    public static int[][] frames;

    public int x;
    public int y;
    public int type;
    public int flags;
    public int health;
    public int[] params;

    /** Whether the footprint meets the cursor's. */
    public boolean touchesPlayer() {
        // Both boxes are anchored at the foot and reach upward. Spans are half-open, so an edge
        // shared with the cursor's box is no touch.
        return x < GameCanvas.cursorX + GameCanvas.cursorWidth && GameCanvas.cursorX < x + sizes[0][type]
                && y - sizes[1][type] < GameCanvas.cursorY && GameCanvas.cursorY - GameCanvas.cursorHeight < y;
    }

    public abstract void update();

    /** Acts on the cursor's touch; true when the unit did something. */
    public abstract boolean interact();

    /** The row of frames to draw now. */
    public abstract int frameIndex();
}
