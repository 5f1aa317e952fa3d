package unnamed;

/**
 * An object on the map: chest (0), lever (1), sign (2), potion (3) and gem (10); other types only
 * block the way.
 */
public class Enemy2 extends Sprite {
    public Enemy2(int x, int y, byte type) {
        this.x = x;
        this.y = y;
        this.type = type;
        // Only a chest starts with bit 64 set. Its first touch clears it, and later touches give
        // nothing.
        if (type == 0) {
            flags = 64;
        }
    }

    public void update() {
    }

    public boolean interact() {
        switch (type) {
            case 0:
                flags &= ~64;
                return true;
            case 1:
                // A lever flips bit 64 on every touch.
                flags ^= 64;
                return true;
            case 2:
                return true;
            case 3:
            case 10:
                // Potion and gem are taken: bit 1 marks them gone and bit 4 is dropped.
                flags |= 1;
                flags &= ~4;
                return true;
            default:
                return false;
        }
    }

    public int frameIndex() {
        return 4 * type;
    }
}
