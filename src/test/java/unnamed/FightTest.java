/*
 * Plays fights through Phone's key presses on levels 1 and 2. The first test pulls the lever and
 * passes the gate, then kills the melee enemy with fire. It then waits for a ranged shot and a
 * blow that flashes and spends stat 7. The second test checks that the hero's fire launches a shot
 * on level 2. After each test the game is left for the menu, so every test starts from a fresh
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class FightTest {
    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    /**
     * A slot whose entry 0 is -1 is free, so any other value there counts as a shot in flight.
     */
    static boolean shotFlying(GameCanvas game) {
        for (int[] shot : game.shots) {
            if (shot[0] != -1) {
                return true;
            }
        }
        return false;
    }

    /** Pulls the lever of level 1 and walks through the gate it opens. */
    static void throughTheGate(GameCanvas game) throws Exception {
        Sprite lever = Phone.unit(1);
        Phone.touch(lever);
        // The lever's touch starts the camera show (state 2), and walking only works once play is
        // back in state 0.
        Phone.waitFor(() -> game.state == 0);
        int[] gate = Phone.center(lever.params[1]);
        Phone.walkTo(GameCanvas.cursorX, gate[1] + 4);
        Phone.walkTo(gate[0] + 40, gate[1] + 4);
    }

    @Test
    public void fireKillsTheEnemyInFrontWhileEnemiesStrikeAndShootBack() throws Exception {
        GameCanvas game = Phone.play(1);
        throughTheGate(game);
        Sprite melee = Phone.unit(13);
        // Stat 7 is raised to 99 so that the blows taken in this fight come off it and health
        // stays at its maximum, stat 3.
        GameCanvas.playerStats[7] = 99;
        Phone.walkTo(melee.x, GameCanvas.cursorY + 10);
        Phone.hold(Canvas.DOWN, () -> false);
        Phone.hold(Canvas.FIRE, () -> GameCanvas.hasFlag(melee.flags, 1));
        assertTrue(GameCanvas.hasFlag(melee.flags, 1));
        assertFalse(GameCanvas.hasFlag(melee.flags, 4));
        // Stat 0 starts at 0 in a new game on level 1 and a kill adds 5, so 5 shows this was the
        // only kill.
        assertEquals(5, GameCanvas.playerStats[0]);
        int tile = GameCanvas.tileIndex(melee.x, melee.y);
        assertEquals(13, GameCanvas.tileTypes[tile]);
        // The ranged enemy shoots; blows flash red and go to stat 7 first.
        Phone.waitFor(() -> shotFlying(game));
        Phone.waitFor(() -> game.flashTimer > 0);
        assertEquals(GameCanvas.playerStats[3], GameCanvas.playerStats[1]);
        assertTrue(GameCanvas.playerStats[7] < 99);
    }

    @Test
    public void fromLevelTwoTheHerosShotsFly() throws Exception {
        GameCanvas game = Phone.continueAt(Phone.menu(), 2, 0);
        Phone.press(Canvas.RIGHT);
        assertFalse(shotFlying(game));
        boolean[] shot = {false};
        Phone.hold(Canvas.FIRE, () -> shot[0] = shotFlying(game));
        assertTrue(shot[0]);
    }
}
