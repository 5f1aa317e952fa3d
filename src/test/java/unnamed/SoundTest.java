/*
 * Picks up the same item with sound on and with sound off. It then reads the Sound stub's kept
 * data and playing flag to see whether a sound was played.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class SoundTest {
    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    static GameCanvas takeTheGem(int soundOn) throws Exception {
        GameScreen menu = Phone.menu();
        midlet.soundOn = soundOn;
        GameCanvas game = Phone.newGame(menu, 0);
        Phone.press(Canvas.UP);
        Phone.touch(Phone.unit(10));
        // The sound is played by the next frame's playPendingSound.
        int[] frames = {0, game.animTick};
        // Waits two frames past the current animTick, so playPendingSound has had a frame to run
        // after the touch.
        Phone.waitFor(() -> Phone.frames(game, frames) >= 2);
        return game;
    }

    @Test
    public void anItemPlaysASoundWhileSoundIsOn() throws Exception {
        GameCanvas game = takeTheGem(1);
        assertNotNull(game.beeper.data);
        assertTrue(game.beeper.playing);
        // pendingSounds back at 0 shows the queue was emptied.
        assertEquals(0, game.pendingSounds);
    }

    @Test
    public void noSoundWhileSoundIsOff() throws Exception {
        GameCanvas game = takeTheGem(0);
        assertNull(game.beeper.data);
        assertFalse(game.beeper.playing);
    }
}
