package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameWithTheSecondHeroStartsLevelOnePaused() throws Exception {
        Phone.start();
        GameScreen menu = (GameScreen) Phone.shown();
        Phone.waitFor(() -> menu.screenState == 1);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> menu.running);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> menu.menuLevel == 2);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.shown() instanceof GameCanvas);
        GameCanvas game = (GameCanvas) Phone.shown();

        assertEquals(1, midlet.level);
        assertEquals(1, midlet.heroType);
        assertArrayEquals(LevelFile.heroStats(1), GameCanvas.playerStats);
        GameCanvas.setTilePosition(LevelFile.startCell(1));
        assertEquals(GameCanvas.tileCenterX, GameCanvas.cursorX);
        assertEquals(GameCanvas.tileCenterY, GameCanvas.cursorY);

        Phone.waitFor(() -> game.suspended);
        Phone.press(Canvas.UP);
        assertFalse(game.suspended);
    }
}
