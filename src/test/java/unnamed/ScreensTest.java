/*
 * Drives a running game with key presses and touches through the Phone helper and checks the
 * fields each screen sets. GameCanvas state is 4 on the stat screen, 1 while the map is held and 5
 * at the end, and the suspended and helpOpen flags mark pausing. Leaving and dying are checked
 * through the midlet's level and nextStage and through which screen is shown.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The stat screen, the map, pausing, leaving and dying. */
public class ScreensTest {
    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    @Test
    public void hundredXpOpensTheStatScreenWithABonusToSpend() throws Exception {
        GameCanvas game = Phone.play(1);
        // Starting from 10, the chest's 90 makes exactly 100, and the stat reads 0 once the screen
        // opens.
        GameCanvas.playerStats[0] = 10;
        byte attack = GameCanvas.playerStats[2];
        byte skill = GameCanvas.playerStats[4];
        // The chest gives 90.
        Phone.touch(Phone.unit(0));
        Phone.waitFor(() -> game.bonusReady);
        assertEquals(4, game.state);
        assertEquals(0, GameCanvas.playerStats[0]);
        // Down stops at the last choice, up goes back to attack.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        // Three presses from 0 would reach 3, but the selection is held at 2.
        assertEquals(2, game.menuSelection);
        Phone.press(Canvas.UP);
        // FIRE on attack, index 2 of the stats, spends the bonus and returns to state 0.
        Phone.press(Canvas.FIRE);
        assertEquals(0, game.state);
        assertFalse(game.bonusReady);
        assertEquals(attack + 1, GameCanvas.playerStats[2]);
        assertEquals(skill, GameCanvas.playerStats[4]);
    }

    @Test
    public void gameCOpensTheStatScreenAnyTime() throws Exception {
        GameCanvas game = Phone.play(1);
        // The copy proves that FIRE with no bonus closes the screen and leaves every stat as it
        // was.
        byte[] stats = GameCanvas.playerStats.clone();
        Phone.press(Canvas.GAME_C);
        assertEquals(4, game.state);
        Phone.press(Canvas.FIRE);
        assertEquals(0, game.state);
        assertArrayEquals(stats, GameCanvas.playerStats);
    }

    @Test
    public void theMapShowsWhileGameAIsHeld() throws Exception {
        GameCanvas game = Phone.play(1);
        // A one-element array lets the lambda record the state seen while the key is down, since a
        // captured local must be effectively final.
        int[] states = new int[1];
        Phone.hold(Canvas.GAME_A, () -> (states[0] = game.state) == 1);
        assertEquals(1, states[0]);
        assertEquals(0, game.state);
        Phone.press(Canvas.RIGHT);
        assertTrue(game.gameLoopThread.isAlive());
    }

    @Test
    public void leftSoftKeyPausesAndAnyKeyGoesOn() throws Exception {
        GameCanvas game = Phone.play(1);
        // The soft key is sent as its raw code, not as a game action.
        Phone.pressCode(-6);
        assertTrue(game.suspended);
        int x = GameCanvas.cursorX;
        Phone.press(Canvas.RIGHT);
        assertFalse(game.suspended);
        // The key that resumes is used up, so RIGHT does not move the cursor.
        assertEquals(x, GameCanvas.cursorX);
    }

    @Test
    public void rightSoftKeyShowsHelpThenLeavesForTheMenu() throws Exception {
        GameCanvas game = Phone.play(1);
        Phone.pressCode(-7);
        assertTrue(game.suspended);
        assertTrue(game.helpOpen);
        Phone.pressCode(-7);
        Phone.waitFor(() -> Phone.shown() instanceof GameScreen);
        assertEquals(1, midlet.level);
        assertFalse(midlet.nextStage);
    }

    @Test
    public void deathShowsTheLoseTextAndAKeyReturnsToTheMenu() throws Exception {
        GameCanvas game = Phone.play(2);
        // Health is set to 1, so the trap's drain of 1 brings the end screen.
        GameCanvas.playerStats[1] = 1;
        // The trap lies straight below the start.
        assertEquals(GameCanvas.cursorX, Phone.center(Phone.tile(36))[0]);
        Phone.hold(Canvas.DOWN, () -> game.state == 5);
        assertFalse(game.gameWon);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.shown() instanceof GameScreen);
        // Nothing was saved: the game continues where it was.
        assertEquals(2, midlet.level);
    }
}
