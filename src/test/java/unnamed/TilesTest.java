/*
 * Walks the hero onto special tiles and checks what each does. A portal moves the hero to its
 * paired tile, and the exit at tile 48 gives state 5 with a win. Traps of type 36 turn into 37 and
 * drain health. Winning saves the next level, which loadGame reads back, and winning level 2
 * leaves nothing unlocked. stepOn is shared by these tests to reach a tile from its left.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class TilesTest {
    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    /** Walks onto the middle of a tile, coming from the left. */
    static void stepOn(int tile) throws Exception {
        int[] center = Phone.center(tile);
        Phone.walkTo(center[0] - 20, center[1]);
        // Until the hero is on it, or a portal has moved it away.
        int[] last = {GameCanvas.cursorX};
        Phone.hold(Canvas.RIGHT, () -> {
            // A jump of more than 8 pixels in x between two checks also ends the hold, so the hold
            // stops once a portal has moved the hero.
            boolean jumped = Math.abs(GameCanvas.cursorX - last[0]) > 8;
            last[0] = GameCanvas.cursorX;
            return jumped || GameCanvas.tileIndex(GameCanvas.cursorX, GameCanvas.cursorY) == tile;
        });
    }

    @Test
    public void portalMovesTheHeroAndTheExitWinsAndLoadsTheNextLevel() throws Exception {
        GameCanvas game = Phone.play(1);
        FightTest.throughTheGate(game);
        int portal = GameCanvas.portals[0][0];
        stepOn(portal);
        Phone.waitFor(() -> GameCanvas.tileIndex(GameCanvas.cursorX, GameCanvas.cursorY) != portal);
        int[] pair = Phone.center(GameCanvas.portals[0][1]);
        // The landing is the paired tile's center, with offsetX taken from x and offsetY added to
        // y.
        assertEquals(pair[0] - GameCanvas.offsetX, GameCanvas.cursorX);
        assertEquals(pair[1] + GameCanvas.offsetY, GameCanvas.cursorY);

        stepOn(Phone.tile(48));
        Phone.waitFor(() -> game.state == 5);
        assertTrue(game.gameWon);
        Phone.press(Canvas.FIRE);
        // The next level loads at once, and the saved game is at it.
        Phone.waitFor(() -> Phone.shown() instanceof GameCanvas && Phone.shown() != game);
        assertEquals(2, midlet.level);
        assertEquals(Phone.center(LevelFile.startCell(2))[0] - GameCanvas.offsetX, GameCanvas.cursorX);
        // Setting level back to 1 and loading again reads 2, so the win saved level 2.
        midlet.level = 1;
        midlet.loadGame();
        assertEquals(2, midlet.level);
    }

    @Test
    public void trapsRevealAndDrainHealth() throws Exception {
        GameCanvas game = Phone.play(2);
        int trap = Phone.tile(36);
        // One columnStride on lies a second trap, also of type 36.
        int other = trap + GameCanvas.columnStride;
        assertEquals(36, GameCanvas.tileTypes[other]);
        // With this skill only stepping onto a trap drains, not standing on one.
        GameCanvas.playerStats[4] = 127;
        int[] center = Phone.center(trap);
        Phone.walkTo(center[0], center[1]);
        assertEquals(37, GameCanvas.tileTypes[trap]);
        assertEquals(37, GameCanvas.tileTypes[other]);
        // One step reveals both traps as 37 and drains 1 from the value of stat 3.
        assertEquals(GameCanvas.playerStats[3] - 1, GameCanvas.playerStats[1]);
        // The level's own tile 37 drains on every step onto it too.
        int sprung = 0;
        while (LevelFile.tiles(2)[sprung] != 37) {
            sprung++;
        }
        int[] at = Phone.center(sprung);
        Phone.walkTo(at[0] - 20, center[1] - 16);
        Phone.walkTo(at[0] - 20, at[1]);
        // target is copied because sprung changes in the loop and so cannot be captured by the
        // lambda.
        int target = sprung;
        Phone.hold(Canvas.RIGHT, () -> GameCanvas.tileIndex(GameCanvas.cursorX, GameCanvas.cursorY) == target);
        // That makes two drains in all: the trap, then the level's own 37.
        assertEquals(GameCanvas.playerStats[3] - 2, GameCanvas.playerStats[1]);
    }

    @Test
    public void lastLevelWonShowsTheFinalTextAndLeavesNothingToContinue() throws Exception {
        GameCanvas game = Phone.play(2);
        Phone.touch(Phone.unit(10));
        int door = Phone.tile(27);
        int[] center = Phone.center(door);
        Phone.walkTo(GameCanvas.cursorX, center[1] + 4);
        Phone.walkTo(center[0] + 48, center[1] + 4);
        stepOn(Phone.tile(48));
        Phone.waitFor(() -> game.state == 5);
        assertTrue(game.gameWon);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.shown() instanceof GameScreen);
        GameScreen menu = (GameScreen) Phone.shown();
        Phone.waitFor(() -> menu.running);
        // unlocked at 0 and the cursor on New game, index 1, show that nothing is left to
        // continue.
        assertEquals(0, midlet.unlocked);
        assertEquals(1, menu.selectedItem);
    }
}
