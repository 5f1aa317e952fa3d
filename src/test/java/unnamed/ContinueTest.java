/*
 * Checks that Continue brings back the game the new game saved: level 1, hero 2 and that hero's
 * starting stats from /local.bin. It does not bring back stat 0 as changed in play before the
 * level was left with key code -7 twice.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueResumesTheSavedLevelHeroAndStats() throws Exception {
        GameCanvas game = Phone.newGame(Phone.menu(), 2);
        // Progress made in play is not saved when the level is left.
        GameCanvas.playerStats[0] = 42;
        Phone.pressCode(-7);
        Phone.pressCode(-7);
        Phone.waitFor(() -> Phone.shown() instanceof GameScreen);
        GameScreen menu = (GameScreen) Phone.shown();
        Phone.waitFor(() -> menu.running);
        // Continue is offered and selected.
        assertEquals(0, menu.selectedItem);
        Phone.press(Canvas.FIRE);
        // The level Continue loads must be a new GameCanvas, not the one that was left.
        Phone.waitFor(() -> Phone.shown() instanceof GameCanvas && Phone.shown() != game);
        assertEquals(1, midlet.level);
        assertEquals(2, midlet.heroType);
        assertArrayEquals(LevelFile.heroStats(2), GameCanvas.playerStats);
    }
}
