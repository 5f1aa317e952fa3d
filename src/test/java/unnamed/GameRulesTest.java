/*
 * Checks the level's rules on one game of level 1, started with the first hero and left paused for
 * the whole class. It covers tile indexing, the map loaded from /level.bin, damage, blows, shots,
 * wrapped text, which units are active and the spreading open wall. The tests call GameCanvas
 * methods directly and change shared statics, so each puts back what it changed before it ends,
 * such as playerStats, shot slots or tile types. The class teardown sets state 0 first so that
 * leaving takes the running branch of Phone.leave, which presses -7 twice.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the level rests on, checked on level 1 while it is paused at its start. */
public class GameRulesTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.newGame(Phone.menu(), 0);
    }

    @AfterClass
    public static void leave() throws Exception {
        game.state = 0;
        Phone.leave();
    }

    /**
     * Entry 11 of a tile's definition row. The tests read 7 as an opened wall tile and 5 as a wall
     * tile, and walk past tiles whose value is 0.
     */
    static int kind(int tile) {
        return GameCanvas.tileDefs[GameCanvas.tileTypes[tile]][11];
    }

    @Test
    public void tileIndexFindsTheTileSetTilePositionPlaces() {
        // This is a round trip over every tile. setTilePosition gives the tile's centre less
        // offsetX and plus offsetY, so adding offsetX back and taking offsetY away gives map
        // coordinates that tileIndex must turn back into the same tile.
        for (int tile = 0; tile < GameCanvas.mapSize; tile++) {
            GameCanvas.setTilePosition(tile);
            assertEquals(tile, GameCanvas.tileIndex(GameCanvas.tileCenterX + GameCanvas.offsetX,
                    GameCanvas.tileCenterY - GameCanvas.offsetY));
        }
    }

    @Test
    public void levelBinRunLengthCodeGivesTheMap() throws Exception {
        byte[] tiles = LevelFile.tiles(1);
        assertEquals(tiles.length, GameCanvas.mapSize);
        int markers = 0;
        for (int tile = 0; tile < tiles.length; tile++) {
            // The camera has already opened part of the front wall.
            if (kind(tile) != 7) {
                assertEquals(tiles[tile], GameCanvas.tileTypes[tile]);
            }
            // Each tile of type 11 or 46 in the file must give one marker entry, and each entry
            // must have a positive first value.
            markers += tiles[tile] == 11 || tiles[tile] == 46 ? 1 : 0;
        }
        assertEquals(markers, GameCanvas.markers.length);
        for (int[] marker : GameCanvas.markers) {
            assertTrue(marker[0] > 0);
        }
    }

    @Test
    public void takeDamageSpendsStat7First() {
        byte[] stats = GameCanvas.playerStats.clone();
        // Worked example: 5 damage against stat 7 at 3 spends all 3 and takes the remaining 2 from
        // health, so 20 becomes 18 and flashTimer is set to 3.
        GameCanvas.playerStats[7] = 3;
        GameCanvas.playerStats[1] = 20;
        game.takeDamage(5);
        assertEquals(0, GameCanvas.playerStats[7]);
        assertEquals(18, GameCanvas.playerStats[1]);
        assertEquals(3, game.flashTimer);
        assertEquals(0, game.state);
        game.flashTimer = 0;
        // With health already at 0, even a blow of 0 ends the level in state 5, and no flash
        // starts.
        GameCanvas.playerStats[1] = 0;
        game.takeDamage(0);
        assertEquals(0, game.flashTimer);
        assertEquals(5, game.state);
        game.state = 0;
        System.arraycopy(stats, 0, GameCanvas.playerStats, 0, 8);
    }

    @Test
    public void blowsMissOrDoNoHarmAtTheBoundsAndAKillPays() {
        byte[] stats = GameCanvas.playerStats.clone();
        Enemy enemy = new Enemy(0, 0, false);
        // Bit 4 marks the enemy as active; the kill below must clear it and set bit 1.
        enemy.flags |= 4;
        // Skill 127: the hero never hits it, and it always hits, but armour 100 takes it all.
        enemy.params = new int[] {0, 127, 50, 0, 0};
        enemy.health = 50;
        GameCanvas.playerStats[5] = 100;
        // Fifty rounds each way give any blow that got through at these bounds many chances to
        // show in health.
        for (int i = 0; i < 50; i++) {
            game.damageUnit(enemy);
            game.strikeBack(enemy);
        }
        assertEquals(50, enemy.health);
        assertEquals(stats[1], GameCanvas.playerStats[1]);
        // Skill -100: the hero always hits, but armour 100 takes it all, and it never hits.
        enemy.params = new int[] {10, -100, 50, 100, 10};
        GameCanvas.playerStats[5] = 0;
        for (int i = 0; i < 50; i++) {
            game.damageUnit(enemy);
            game.strikeBack(enemy);
        }
        assertEquals(50, enemy.health);
        assertEquals(stats[1], GameCanvas.playerStats[1]);
        enemy.params[3] = 0;
        game.damageUnit(enemy);
        int blow = 50 - enemy.health;
        // With armour at 0 a blow takes from stat 2 plus stat 6 up to five more. For example,
        // stats 4 and 2 would take 6 to 11 of the 50.
        assertTrue(blow >= stats[2] + stats[6] && blow <= stats[2] + stats[6] + 5);
        enemy.health = 1;
        game.damageUnit(enemy);
        assertEquals(1, enemy.flags & 1);
        assertEquals(0, enemy.flags & 4);
        // A kill adds 5 to stat 0.
        assertEquals(stats[0] + 5, GameCanvas.playerStats[0]);
        System.arraycopy(stats, 0, GameCanvas.playerStats, 0, 8);
    }

    @Test
    public void shotsTakeMorePointsFartherAndTenSlotsAtMost() {
        int[] distances = {5, 20, 30, 50};
        for (int i = 0; i < distances.length; i++) {
            // Each shot goes into the highest free slot, from 9 down. Entry 8 grows with the
            // distance: 5, 20, 30 and 50 give 1, 2, 3 and 4. Entry 10 starts at 0.
            game.spawnShot(0, 0, distances[i], 0);
            int[] shot = game.shots[9 - i];
            assertEquals(i + 1, shot[8]);
            assertEquals(0, shot[10]);
        }
        assertArrayEquals(new int[] {10, 0, 20, 0, 30, 0, 40, 0}, java.util.Arrays.copyOf(game.shots[6], 8));
        // Six more shots take the six remaining slots, so all ten are in use.
        for (int i = 4; i < 10; i++) {
            game.spawnShot(0, 0, 0, 40);
        }
        int[][] full = new int[10][];
        for (int i = 0; i < 10; i++) {
            full[i] = game.shots[i].clone();
        }
        // With no free slot a new shot changes nothing, which the test shows by comparing every
        // slot before and after.
        game.spawnShot(100, 100, 0, 0);
        assertArrayEquals(full, game.shots);
        // Setting entry 0 to -1 frees every slot for the other tests.
        for (int[] shot : game.shots) {
            shot[0] = -1;
        }
    }

    @Test
    public void wrappedTextCountsItsLineBreaks() {
        javax.microedition.lcdui.Graphics g = Image.createImage(176, 200).getGraphics();
        // The result counts line breaks. The two | separators give 2 and a single word gives 0. A
        // width six pixels wider than "three" puts each of the three words on its own line, again
        // 2 breaks.
        assertEquals(2, GameCanvas.drawWrappedText(g, 0, 0, 176, 200, new StringBuffer("one|two|three"), game.font, 0));
        assertEquals(0, GameCanvas.drawWrappedText(g, 0, 0, 176, 200, new StringBuffer("a"), game.font, 0));
        int narrow = game.font.stringWidth("three") + 6;
        assertEquals(2, GameCanvas.drawWrappedText(g, 0, 0, narrow, 200, new StringBuffer("one two three"), game.font, 0));
    }

    @Test
    public void unitsAreActiveOnlyAboveAnOpenWall() {
        Sprite potion = Phone.unit(3);
        int below = GameCanvas.tileIndex(potion.x, potion.y);
        // From the potion's tile it steps down one band at a time, columnStride plus rowStride
        // tiles, until it finds a tile whose kind is not 0.
        while (kind(below) == 0) {
            below += GameCanvas.columnStride + GameCanvas.rowStride;
        }
        byte shut = GameCanvas.tileTypes[below];
        // Entry 12 of a definition gives the tile's other state. If the tile found is already open
        // (kind 7), the two are swapped so that shut and open each hold the right type.
        byte open = GameCanvas.tileDefs[shut][12];
        if (kind(below) == 7) {
            open = shut;
            shut = GameCanvas.tileDefs[open][12];
        }
        GameCanvas.tileTypes[below] = shut;
        // refreshActiveUnits sets bit 4 on the potion only while the wall tile below it is open.
        game.refreshActiveUnits();
        assertFalse(GameCanvas.hasFlag(potion.flags, 4));
        GameCanvas.tileTypes[below] = open;
        game.refreshActiveUnits();
        assertTrue(GameCanvas.hasFlag(potion.flags, 4));
        // A unit that is gone is seen on the map but not active.
        potion.flags |= 1;
        potion.flags &= ~8;
        game.refreshActiveUnits();
        assertFalse(GameCanvas.hasFlag(potion.flags, 4));
        assertTrue(GameCanvas.hasFlag(potion.flags, 8));
        // Bit 1 is cleared and the units refreshed again so that later tests find the potion as it
        // was.
        potion.flags &= ~1;
        game.refreshActiveUnits();
    }

    @Test
    public void theOpenWallSpreadsAlongItsZigZagAndResets() {
        // After a reset no tile is of kind 7 and tilesSpread is false. The loop also finds the
        // first wall tile (kind 5) in index order.
        game.resetFloodTiles();
        assertFalse(game.tilesSpread);
        int wall = -1;
        for (int tile = 0; tile < GameCanvas.mapSize; tile++) {
            assertNotEquals(7, kind(tile));
            if (wall < 0 && kind(tile) == 5) {
                wall = tile;
            }
        }
        int cs = GameCanvas.columnStride;
        int rs = GameCanvas.rowStride;
        // The third wall tile of the upper row, with its neighbours down right and down left.
        int start = wall + 3;
        // convertNeighbors must open the four tiles at the offsets asserted below. It must leave
        // the start tile itself, and the tiles two index steps away on either side, as wall.
        game.convertNeighbors(start);
        assertEquals(5, kind(start));
        assertEquals(7, kind(start + cs));
        assertEquals(7, kind(start + cs - rs));
        assertEquals(7, kind(start + rs));
        assertEquals(7, kind(start + rs - cs));
        assertEquals(5, kind(start + 2));
        assertEquals(5, kind(start - 2));
        game.resetFloodTiles();
        for (int tile = 0; tile < GameCanvas.mapSize; tile++) {
            assertNotEquals(7, kind(tile));
        }
        // The reset also asks for the layout to be rebuilt, since tile kinds have changed back.
        assertTrue(game.needLayoutRebuild);
    }
}
