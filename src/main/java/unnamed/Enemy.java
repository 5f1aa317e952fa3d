package unnamed;

/**
 * A hostile unit: type 12 shoots from afar, type 13 fights up close. params hold attack, skill,
 * max health, armour and damage bonus, each drawn from this level's range.
 */
public class Enemy extends Sprite {
    /** Units loaded for the level, enemies and objects alike. */
    public static int length;
    /** Low and high ends of the five params' ranges, set per level. */
    public static int[] paramMin = new int[5];
    public static int[] paramMax = new int[5];

    int walkStep;

    public Enemy(int x, int y, boolean ranged) {
        this.x = x;
        this.y = y;
        type = ranged ? 12 : 13;
        flags = 32;
        params = new int[5];
        for (int i = 0; i < params.length; i++) {
            // The draw covers paramMin[i] to paramMax[i]; with min 3 and max 5 it passes 3 to
            // randomInt.
            params[i] = paramMin[i] + GameCanvas.randomInt(paramMax[i] - paramMin[i] + 1);
        }
        // A new enemy starts at full health, since params[2] is its max health.
        health = params[2];
    }

    /** Whether the footprints of a and b meet. */
    public static boolean overlaps(Sprite a, Sprite b) {
        // Both spans are half-open, so footprints that only share an edge don't overlap.
        return a.x < b.x + sizes[0][b.type] && b.x < a.x + sizes[0][a.type]
                && a.y - sizes[1][a.type] < b.y && b.y - sizes[1][b.type] < a.y;
    }

    /** Steps 2 px across and 1 px up or down toward the cursor, on walkable tiles only. */
    public void update() {
        int dx = GameCanvas.cursorX - x;
        int dy = GameCanvas.cursorY - y;
        int newX = x + 2 * sign(dx);
        int newY = y + sign(dy);
        // Standing on the cursor's point is no step, so walkStep only advances on a real move.
        // Column 13 of the target tile's def must be positive for the move to be taken.
        if ((newX != x || newY != y)
                && GameCanvas.tileDefs[GameCanvas.tileTypes[GameCanvas.tileIndex(newX, newY)]][13] > 0) {
            x = newX;
            y = newY;
            walkStep = (walkStep + 1) % 4;
        }
        // Distance here is dx plus dy in absolute values. At dx 60 and dy -30 it is 90, so a
        // ranged enemy sets bit 2 and a melee one clears it.
        if (Math.abs(dx) + Math.abs(dy) < (type == 12 ? 100 : 30)) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
    }

    static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    public boolean interact() {
        return false;
    }

    public int frameIndex() {
        // Four frame rows per type, and walkStep cycles 0 to 3 through them.
        return 4 * type + walkStep;
    }
}
