/*
 * Checks starting a new game from the menu. The chosen hero and level 1 are set and written to the
 * record. The hero gets the stats and start cell from the data files, and the level waits paused
 * until a key. With a saved game, New game first asks for confirmation and offers a way back.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameWithTheSecondHeroStartsLevelOnePaused() throws Exception {
        GameCanvas game = Phone.newGame(Phone.menu(), 1);

        assertEquals(1, midlet.level);
        assertEquals(1, midlet.heroType);
        assertArrayEquals(LevelFile.heroStats(1), GameCanvas.playerStats);
        GameCanvas.setTilePosition(LevelFile.startCell(1));
        assertEquals(GameCanvas.tileCenterX, GameCanvas.cursorX);
        assertEquals(GameCanvas.tileCenterY, GameCanvas.cursorY);
        // The record holds the new game.
        midlet.level = 5;
        midlet.heroType = 0;
        midlet.unlocked = 0;
        midlet.loadGame();
        assertEquals(1, midlet.level);
        assertEquals(1, midlet.heroType);
        assertEquals(1, midlet.unlocked);

        // Up resumes the paused level.
        Phone.press(Canvas.UP);
        assertFalse(game.suspended);
    }

    @Test
    public void withASavedGameNewGameAsksFirstAndBackReturns() throws Exception {
        GameScreen menu = Phone.menu();
        midlet.unlocked = 1;
        Phone.press(Canvas.FIRE);
        // With a save, fire on New game opens the confirmation (menuLevel 1), and its first choice
        // returns to the main menu.
        assertEquals(1, menu.menuLevel);
        // No
        Phone.press(Canvas.FIRE);
        assertEquals(0, menu.menuLevel);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        // Yes
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        // Confirming leads to menuLevel 2, the hero choice, which has a Back item to its left.
        assertEquals(2, menu.menuLevel);
        // Back
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.FIRE);
        assertEquals(0, menu.menuLevel);
        assertTrue(menu.running);
    }
}
