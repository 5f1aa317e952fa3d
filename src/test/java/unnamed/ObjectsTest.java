/*
 * Walks the hero into each kind of map object on levels 1 and 2 and checks what it does. Chests
 * raise stats, give XP and show the stat screen once; potions heal and shield; gems open the gem
 * door; signs show text; levers switch tiles during the camera show. Each test starts from the
 * menu through Phone.play and leaves for the menu afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class ObjectsTest {
    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    @Test
    public void chestRaisesStatsShowsTheStatScreenOnceAndGivesXp() throws Exception {
        GameCanvas game = Phone.play(1);
        Sprite chest = Phone.unit(0);
        int[] params = chest.params.clone();
        Phone.touch(chest);
        assertEquals(4, game.state);
        // The chest's params 0 and 1 become stats 5 and 6, and its 90 XP take stat 0 from 0 to 90.
        // State 4 holds until fire.
        assertEquals(params[0], GameCanvas.playerStats[5]);
        assertEquals(params[1], GameCanvas.playerStats[6]);
        assertEquals(90, GameCanvas.playerStats[0]);
        Phone.press(Canvas.FIRE);
        assertEquals(0, game.state);
        // A second touch shows nothing and gives nothing.
        Phone.touch(chest);
        assertEquals(0, game.state);
        assertEquals(90, GameCanvas.playerStats[0]);
    }

    @Test
    public void chestXpPastAHundredGivesTheBonusAndKeepsTheRest() throws Exception {
        GameCanvas game = Phone.play(1);
        // Worked example: stat 0 at 50 plus the chest's 90 makes 140, past 100, so bonusReady is
        // set and the 40 over 100 is kept.
        GameCanvas.playerStats[0] = 50;
        Phone.touch(Phone.unit(0));
        assertEquals(4, game.state);
        assertTrue(game.bonusReady);
        assertEquals(40, GameCanvas.playerStats[0]);
    }

    @Test
    public void chestsOfLevelTwoRevealTheMapAndHeal() throws Exception {
        GameCanvas game = Phone.play(2);
        Phone.touch(Phone.unit(0));
        Phone.press(Canvas.FIRE);
        for (int i = 0; i < GameCanvas.mapSize; i++) {
            assertNotEquals(-127, GameCanvas.tileState[i]);
        }
        // Health is lowered to 10 so that the second chest's heal up to stat 3 can be seen.
        GameCanvas.playerStats[1] = 10;
        Phone.walkTo(GameCanvas.cursorX, GameCanvas.cursorY + 16);
        Sprite second = GameCanvas.units[1];
        Phone.walkTo(second.x - 14, GameCanvas.cursorY);
        Phone.touch(second);
        assertEquals(GameCanvas.playerStats[3], GameCanvas.playerStats[1]);
        Phone.press(Canvas.FIRE);
        assertEquals(0, game.state);
    }

    @Test
    public void potionHealsThenShieldsAndIsGone() throws Exception {
        Phone.play(1);
        // Health starts two below its maximum. The potion fills it to stat 3 and also sets stat 7
        // to 3, the shield that blows spend first.
        GameCanvas.playerStats[1] = (byte) (GameCanvas.playerStats[3] - 2);
        Sprite potion = Phone.unit(3);
        Phone.touch(potion);
        assertEquals(GameCanvas.playerStats[3], GameCanvas.playerStats[1]);
        assertEquals(3, GameCanvas.playerStats[7]);
        assertTrue(GameCanvas.hasFlag(potion.flags, 1));
        // The potion's tile is marked -126 once the potion is taken.
        assertEquals(-126, GameCanvas.tileState[GameCanvas.tileIndex(potion.x, potion.y)]);
    }

    @Test
    public void gemOpensTheGemDoor() throws Exception {
        GameCanvas game = Phone.play(1);
        Phone.touch(Phone.unit(10));
        assertEquals(1, game.gemCount);
        // The door is the first tile of type 23. It becomes type 15, and the tile one rowStride
        // before it becomes type 14, as the hero passes with the gem, which is spent.
        int door = Phone.tile(23);
        int run = door - GameCanvas.rowStride;
        int x = Phone.center(door)[0];
        int y = Phone.center(door)[1] - 4;
        // The hero lines up 24 px left of the door's centre and 4 px above it, then walks right.
        // Ending more than 30 px past the centre shows the door let it through.
        Phone.walkTo(x - 24, y);
        Phone.walkTo(x + 40, y);
        assertEquals(0, game.gemCount);
        assertEquals(15, GameCanvas.tileTypes[door]);
        assertEquals(14, GameCanvas.tileTypes[run]);
        assertTrue(GameCanvas.cursorX > x + 30);
    }

    @Test
    public void signShowsTheLevelTextUntilAKey() throws Exception {
        GameCanvas game = Phone.play(1);
        Sprite sign = Phone.unit(2);
        // The wall beside it leaves no room on its left: the hero comes from above.
        Phone.walkTo(sign.x - 4, sign.y - 16);
        // Down is held until play stops. State 3 is the sign's text screen, and textIndex comes
        // from the sign's param 0.
        Phone.hold(Canvas.DOWN, () -> game.state != 0);
        assertEquals(3, game.state);
        assertEquals(sign.params[0], game.textIndex);
        assertEquals(GameCanvas.textTable[game.textIndex], "A lever in the east hall opens the gate.");
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> game.state == 0);
    }

    @Test
    public void leverSwitchesItsTilesDuringTheCameraShow() throws Exception {
        GameCanvas game = Phone.play(1);
        Sprite lever = Phone.unit(1);
        // A lever's params hold a count, then three entries per tile: the tile index at 3k+1, the
        // type before the touch at 3k+2 and the type after at 3k+3. The tile switch happens during
        // the camera show, state 2.
        int first = lever.params[1];
        assertEquals(lever.params[2], GameCanvas.tileTypes[first]);
        Phone.touch(lever);
        assertEquals(2, game.state);
        Phone.waitFor(() -> game.state == 0);
        for (int k = 0; k < lever.params[0]; k++) {
            assertEquals(lever.params[3 * k + 3], GameCanvas.tileTypes[lever.params[3 * k + 1]]);
        }
    }
}
