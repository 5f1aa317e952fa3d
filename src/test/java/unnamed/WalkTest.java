package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class WalkTest {
    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    /**
     * Tiles whose state is -127 count as unseen, and walking should lower the count.
     */
    static int unseen() {
        int count = 0;
        for (int i = 0; i < GameCanvas.mapSize; i++) {
            count += GameCanvas.tileState[i] == -127 ? 1 : 0;
        }
        return count;
    }

    /**
     * A unit counts only if it is listed in activeUnits and has flag 4, so an unlisted unit gives
     * false.
     */
    static boolean active(Sprite unit) {
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            if (GameCanvas.units[GameCanvas.activeUnits[i]] == unit) {
                return GameCanvas.hasFlag(unit.flags, 4);
            }
        }
        return false;
    }

    @Test
    public void walkingOpensTheRoomInFrontIsBlockedAndSlidesAlongWalls() throws Exception {
        GameCanvas game = Phone.play(1);
        // The front wall below the hero is open, and the units above its open part are active.
        int below = GameCanvas.tileIndex(GameCanvas.cursorX, GameCanvas.cursorY);
        // Each step adds a column and a row until a tile's def has a nonzero entry 11.
        while (GameCanvas.tileDefs[GameCanvas.tileTypes[below]][11] == 0) {
            below += GameCanvas.columnStride + GameCanvas.rowStride;
        }
        assertEquals(7, GameCanvas.tileDefs[GameCanvas.tileTypes[below]][11]);
        Sprite potion = Phone.unit(3);
        Sprite barrel = Phone.unit(4);
        assertTrue(active(potion));
        assertFalse(active(barrel));
        assertFalse(active(Phone.unit(13)));
        int unseen = unseen();

        // The hall's east wall stops the hero.
        Phone.hold(Canvas.RIGHT, () -> false);
        int x = GameCanvas.cursorX;
        int y = GameCanvas.cursorY;
        // Half the width plus 4 px reaches the tile just right of the hero, whose entry 13 must
        // block.
        assertTrue(GameCanvas.tileDefs[GameCanvas.tileTypes[GameCanvas.tileIndex(x + 4 + GameCanvas.cursorWidth / 2, y)]][13] <= 0);
        // The camera followed and more of the map has been seen.
        assertTrue(game.scrollX > 0);
        assertTrue(unseen() < unseen);
        // The room in front of the hero moved with it.
        assertTrue(active(barrel));
        assertFalse(active(potion));

        // Down along the wall: the hero slides away from it.
        Phone.hold(Canvas.DOWN, () -> GameCanvas.cursorY > y + 30);
        assertTrue(GameCanvas.cursorY > y);
        assertTrue(GameCanvas.cursorX < x);
        // On down, until the barrel on the way stops the hero just above it.
        Phone.hold(Canvas.DOWN, () -> false);
        int top = barrel.y - Sprite.sizes[1][barrel.type];
        // Being within 2 px above the barrel's top means the hero stopped at it, not inside or
        // short of it.
        assertTrue(GameCanvas.cursorY <= top && GameCanvas.cursorY + 2 > top);
        // Horizontal overlap shows that the barrel, and not a wall, blocked the way.
        assertTrue(barrel.x < GameCanvas.cursorX + GameCanvas.cursorWidth
                && GameCanvas.cursorX < barrel.x + Sprite.sizes[0][barrel.type]);
    }
}
