/*
 * Runs one stage of a tile game: map, units and player stats live in fields shared with
 * GameLoopThread, which each frame passes the held key to handleInput, moves the camera, redraws
 * only newly exposed strips of a wrapping offscreen buffer with drawMap, steps units and shots,
 * then repaints. Tiles are indexed in bands of columnStride cells then rowStride cells, so adding
 * either stride steps half a tile diagonally down; tileIndex and setTilePosition convert between
 * pixels and indices. The state field picks what paint shows: 0 play, 1 map overview, 2 timed tile
 * change, 3 text page, 4 stat screen, 5 end text. Key callbacks only record keys.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    /**
     * Indices into units of the units that are updated and drawn; only the first unitCount entries
     * count. refreshActiveUnits fills it and updateUnits re-sorts it by y each frame so paint
     * draws back to front.
     */
    public static int[] activeUnits;

    public static int unitCount;
    public final static int maxRecords = 100;
    /**
     * A tile cell is 32 px wide and 16 px high, with offsetX and offsetY half of each; tileIndex
     * and drawMap also use the masks 0x1F and 0xF, so these four values must change together with
     * those masks.
     */
    public static int tileWidth = 32;
    public static int offsetX = 16;
    public static int tileHeight = 16;
    public static int offsetY = 8;
    /**
     * viewHeight is the screen height less the 18 px HUD strip; the offscreen buffer has exactly
     * the view's size.
     */
    int viewHeight, viewWidth;
    /**
     * In each band of tile indices the first columnStride cells form one staggered half-row and
     * the next rowStride cells the half-row below it, so a band holds columnStride + rowStride
     * cells and covers 16 px of height.
     */
    public static int rowStride;
    public static int columnStride;
    /**
     * Type 1 unit whose target tiles the loop rewrites during state 2, or -1 when there is none.
     */
    int focusUnit;
    /**
     * Tone data for playSound; playPendingSound picks soundSuccess for bits 1 or 2 of
     * pendingSounds, soundBonus for bit 8 and soundFail for bit 4, which handleInput sets when the
     * stage is won.
     */
    private static final byte[] soundSuccess = new byte[]{2, 74, 58, 97, 57, -107, -36, -127, 81, -67, -71, -108, 4, 0, 11, 30, -94, 84, 47, 67, 52, 0, 0};
    private static final byte[] soundBonus = new byte[]{2, 74, 58, 97, 57, -107, -36, -127, 81, -67, -71, -108, 4, 0, 15, 34, -94, 48, 37, 2, 112, 41, 2, -80, 0, 0};
    private static final byte[] soundFail = new byte[]{2, 74, 58, 97, 57, -107, -36, -127, 81, -67, -71, -108, 4, 0, 17, 30, -94, 44, 42, -62, 44, 42, -61, 76, 52, -64, 0};
    /**
     * Graphics.TOP | Graphics.LEFT (16 | 4), the anchor used for every drawImage in this class.
     */
    private static final int anchorTopLeft = 20;
    /**
     * Player stats by use: [0] counter that opens the stat screen at 100, [1] health, [2] added to
     * damage dealt, [3] health maximum, [4] hit and dodge roll, [5] subtracted from damage taken,
     * [6] added to damage dealt, [7] pool spent before health, capped at 99.
     */
    public static byte[] playerStats = new byte[8];
    /**
     * Number of tiles; every index into tileTypes and tileState must stay below it.
     */
    public static int mapSize;
    /**
     * Pixel position written by setTilePosition instead of a return value; read it right after the
     * call, before anything else calls setTilePosition.
     */
    public static int tileCenterX;

    public static int tileCenterY;
    /**
     * Length of the black line drawn on each of the first 12 rows from every corner during state
     * 2; the shrinking values round off the view's corners.
     */
    public static final byte[] cornerInsets = new byte[]{12, 9, 7, 6, 5, 3, 3, 2, 1, 0, 0, 0};
    /**
     * Map size in pixels; the camera is clamped to mapWidth - viewWidth and mapHeight -
     * viewHeight, the player to mapWidth and mapHeight.
     */
    public static int mapWidth;
    /**
     * Point in the view where updateCamera keeps the player; handleInput moves it toward the
     * trailing side on each move so more of the map shows ahead.
     */
    public int cursorViewX;
    public int cursorViewY;
    public static int mapHeight;
    /**
     * All units, indexed by unit index; an empty tile whose tileState is -125 or more holds unit
     * tileState + 125, which drawMap draws into the buffer.
     */
    public static Sprite[] units;

    /**
     * Player frame tables indexed by getFrameIndex: anchor offset, height, width and source
     * offsets of each frame in spriteSheets[1].
     */
    public static byte[] frameOffsetX;
    public static byte[] frameHeights;
    public static byte[] frameWidths;
    public static int[] frameDrawX;
    public static byte[] frameDrawY;
    /**
     * Buffer of the view's size whose content wraps around at scrollFracX and scrollFracY, so
     * scrolling only redraws the exposed strips.
     */
    public static Image offscreenImage;
    /**
     * Bit set of sounds requested during the frame; playPendingSound plays at most one of them and
     * then clears it.
     */
    int pendingSounds;
    Sound beeper;
    /**
     * Set between hideNotify and showNotify; while set the loop skips whole frames, painting
     * included.
     */
    boolean inactive;
    /**
     * Values of playerStats[6] and [5] from before the last pickup; while they differ, the stat
     * screen shows the old value and a blinking gain.
     */
    int prevStat6;
    /**
     * Unit in the aim cone closest to the player this frame, or -1; melee, aimed shots and the
     * health bar all use it.
     */
    int nearestUnit;
    /**
     * Set by the first press of the -7 soft key; a second press while set stops the game, and any
     * other key while paused clears it.
     */
    boolean helpOpen;
    Font font;

    Graphics offscreenGraphics;
    int screenHeight;
    /**
     * Player footprint: collisions test cursorX ± cursorWidth / 2 (± 6 px), and the aim cone
     * measures from the footprint's centre.
     */
    public static int cursorWidth = 13;
    public static int cursorHeight = 2;
    /**
     * 0 up, 1 right, 2 down, 3 left, as set by handleInput.
     */
    public static int aimDirection;
    /**
     * Player position in map pixels, clamped to 0..mapWidth and 0..mapHeight by handleInput.
     */
    public static int cursorX;
    public static int cursorY;
    int textIndex;
    /**
     * Image sheets by index: 0 holds tiles and the background parts, 1 the player frames, 3 and 4
     * the HUD icons, digits and shot glyphs; unit frames name their own sheet.
     */
    public static Image[] spriteSheets;
    /**
     * Counts 0..79 and wraps; paint uses it to slide the marker animation.
     */
    int animTick;
    /**
     * Player action phase, advanced once per painted frame: 0 lets a held FIRE hit nearestUnit, 1
     * lets units strike back, 2 lets FIRE send a shot on later levels. It wraps after 11, or after
     * 5 when aiming up or down or firing.
     */
    int attackCharge;
    /**
     * Last pressed key; the loop passes it to handleInput every frame while keyDown is set, which
     * gives key repeat.
     */
    int heldKey;
    boolean fireHeld;
    int releasedKey;
    boolean keyReleasePending;
    boolean keyDown;
    /**
     * Last unit in y order that is above the player; paint draws the player right after it. -1000
     * means none and matches the placeholder index paint uses before the first unit.
     */
    public static int lowestUnit;
    public static String[] textTable = null;
    
    /**
     * Tile the player stood on last, so enter-tile effects in handleInput fire once per entry; -1
     * forces the first check.
     */
    int lastTile;
    private static Random random = new Random();
    /**
     * Gems, spent one at a time to open tiles whose passability column is -1.
     */
    byte gemCount;
    /**
     * Step table for tileIndex: tileLayout values 0..4 mean one columnStride back, one rowStride
     * back, no step, one rowStride forward, one columnStride forward.
     */
    static byte[] dirDeltaY = new byte[]{0, -1, 0, 1, 0};
    static byte[] dirDeltaX = new byte[]{-1, 0, 0, 0, 1};
    /**
     * True while kind-7 flood tiles exist; updateCamera resets them before starting a new flood,
     * and maybeResetFlood clears them once the player has left.
     */
    boolean tilesSpread;
    /**
     * 16 by 32 table with one entry per pixel of a tile cell, telling tileIndex which neighbouring
     * index that pixel belongs to.
     */
    public static byte[][] tileLayout;
    /**
     * Seam of the wrapping offscreen buffer: buffer column scrollFracX and row scrollFracY show
     * the map point scrollBaseX, scrollBaseY.
     */
    int scrollFracX;
    int scrollFracY;
    /**
     * Drawn overlays: [0] and [1] map position, [2] tile, [3] visible flag set by
     * updateItemVisibility; an x of 0 or less disables one.
     */
    public static int[][] markers;
    public midlet midlet;
    /**
     * Makes the loop pause the game after its first frame.
     */
    boolean firstFrame;
    /**
     * Paused: paint overlays the pause texts, and the next key press only resumes.
     */
    boolean suspended;
    /**
     * Type of each tile, an index into tileDefs; 0 is empty and may hold a unit.
     */
    public static byte[] tileTypes;
    /**
     * Per tile: -127 not yet seen on the map overview, -126 seen, -125 or more a unit index offset
     * by 125.
     */
    public static byte[] tileState;
    /**
     * scrollX and scrollY are the camera wanted this frame, scrollBaseX and scrollBaseY the camera
     * the offscreen buffer holds; the loop closes the gap each frame.
     */
    int scrollX;
    int scrollBaseX;
    int scrollY;
    int scrollBaseY;
    /**
     * Background image repeated every 32 px in both directions under the tiles.
     */
    public static Image tileImage;
    /**
     * Stat screen row 0..2, choosing which stat the bonus raises.
     */
    int menuSelection;
    /**
     * Makes the loop call handleInput with forced true even without a key, so tile effects and
     * collisions are checked again after a teleport or tile change; handleInput clears it.
     */
    public boolean forceRedraw;
    /**
     * Redraw the whole buffer next frame; while set, updateCamera also skips its 10 px per frame
     * limit.
     */
    boolean fullRedraw;
    /**
     * On a full redraw, true moves the buffer to the new camera and false keeps the old camera so
     * the view does not jump; the loop sets it back to true afterwards.
     */
    boolean keepScroll;
    /**
     * The HUD strip below the view is repainted only while this is set.
     */
    boolean hudDirty;
    int state;
    /**
     * Frames left in state 2 or 3, counted down by the loop.
     */
    int stateTimer;
    /**
     * 10 shot slots of 11 ints: [0..7] up to four x, y points, [8] point count, [9] glyph
     * direction 0..6, [10] current point. A [0] of -1 marks a free slot.
     */
    int[][] shots;

    public static String[] messages = null;
    /**
     * Portal pairs: stepping onto tile [0] while it is of type 10 moves the player to the centre
     * of tile [1].
     */
    public static int[][] portals;
    public static int portalCount;
    Thread gameLoopThread;
    /**
     * Per tile type: [1]..[3] main image offsets and height, [4]..[10] an optional second image,
     * [11] kind (5 and 7 drive the flood), [12] replacement type, [13] passability (above 0
     * walkable, -1 opens with a gem).
     */
    public static byte[][] tileDefs;
    /**
     * Set when tiles change, so the loop rebuilds activeUnits and marker visibility before the
     * next unit update.
     */
    boolean needLayoutRebuild;
    /**
     * The stat screen applies one increase on confirm while this is set.
     */
    boolean bonusReady;
    /**
     * Loop condition; clearing it ends the stage, after which the loop releases resources and
     * leaves.
     */
    boolean running;
    int screenWidth;
    /**
     * Set when the player reaches a tile of type 48 or more; the loop then advances the stage.
     */
    boolean gameWon;
    /**
     * Melee reach as a Manhattan distance in px: 30 on level 1, 100 on later levels.
     */
    int nearDistance;
    byte prevStat5;
    /**
     * Frames left of the red border shown after damage.
     */
    int flashTimer;

    /**
     * Sets up the view, an 18 px HUD strip below it, the offscreen buffer drawn once at the
     * clamped camera, and ten free shot slots. The loop thread starts last, after every
     * field it reads is set.
     */
    public GameCanvas(midlet app) {
        textIndex = 0;
        state = 0;
        fullRedraw = false;
        tilesSpread = false;
        nearDistance = 30;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        offscreenGraphics = null;
        nearestUnit = -1;
        animTick = 0;
        helpOpen = false;
        gameWon = false;
        suspended = false;
        inactive = true;
        keyDown = false;
        keyReleasePending = false;
        // One Sound object serves every effect; playSound re-initialises it with new data each
        // time.
        beeper = new Sound(440, 20L);
        fireHeld = false;
        gemCount = 0;
        hudDirty = true;
        firstFrame = true;
        heldKey = 0;
        forceRedraw = true;
        releasedKey = 0;
        scrollX = 0;
        scrollY = 0;
        bonusReady = false;
        pendingSounds = 0;
        menuSelection = 0;
        keepScroll = true;
        lastTile = -1;
        focusUnit = -1;
        running = true;
        scrollFracX = 0;
        scrollFracY = 0;
        flashTimer = 0;
        needLayoutRebuild = true;
        attackCharge = 0;
        this.midlet = app;
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewWidth = screenWidth;
        viewHeight = screenHeight - 18;
        prevStat5 = playerStats[5];
        prevStat6 = playerStats[6];
        if (midlet.level > 1) {
            nearDistance = 100;
        }
        // The player is held at the view's centre until the first move shifts the hold point.
        cursorViewX = viewWidth / 2;
        cursorViewY = viewHeight / 2;
        offscreenImage = Image.createImage(viewWidth, viewHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        scrollX = cursorX - viewWidth / 2;
        scrollY = cursorY - viewHeight / 2;
        scrollX = Math.max(0, scrollX);
        scrollY = Math.max(0, scrollY);
        // min follows max, so on a map narrower than the view the scroll goes negative instead of
        // 0; e.g. mapWidth 100 with viewWidth 128 gives -28.
        scrollX = Math.min(scrollX, mapWidth - viewWidth);
        scrollY = Math.min(scrollY, mapHeight - viewHeight);
        drawMap(offscreenGraphics, scrollX, scrollY, 0, 0, viewWidth, viewHeight);
        // The buffer now holds exactly this camera, with its seam at 0, 0.
        scrollBaseX = scrollX;
        scrollBaseY = scrollY;
        shots = new int[10][11];
        for (int row = 0; row < shots.length; row++) {
            shots[row][0] = -1;
        }
        gameLoopThread = new GameLoopThread(this, app);
        gameLoopThread.start();
    }

    /**
     * Moves the active units, undoes moves into other live units or onto the player, finds
     * nearestUnit in the aim cone, sorts activeUnits by y, sets lowestUnit and lets a held FIRE
     * hit nearestUnit. The loop calls it only in state 0.
     */
    void updateUnits() {
        if (++animTick > 79) {
            animTick = 0;
        }
        nearestUnit = -1;
        long bestDist = 9999999L;
        int remaining = unitCount;
        while (--remaining >= 0) {
            int unitIdx = activeUnits[remaining];
            // Only units flagged both 32 and 4 move or can be aimed at; the rest are skipped
            // entirely.
            if ((units[unitIdx].flags & 32) != 0 && hasFlag(units[unitIdx].flags, 4)) {
                // Saved so a blocked move can be undone.
                int savedX = units[unitIdx].x;
                int savedY = units[unitIdx].y;
                units[unitIdx].update();
                // Bit 0x10 marks a unit whose move was undone this frame; it is cleared first and
                // set again below on a collision.
                units[unitIdx].flags &= ~0x10;
                // attackCharge 1 is the frame on which units strike back. Type 12 units also send
                // a shot toward the cursor.
                if (attackCharge == 1 && hasFlag(units[unitIdx].flags, 2)) {
                    if (units[unitIdx].type == 12) {
                        spawnShot(units[unitIdx].x, units[unitIdx].y, cursorX, cursorY);
                    }
                    strikeBack(units[unitIdx]);
                }
                // Units flagged 1 are not obstacles.
                for (int other = 0; other < unitCount; other++) {
                    int otherIdx = activeUnits[other];
                    if (otherIdx != unitIdx && !hasFlag(units[otherIdx].flags, 1) && Enemy.overlaps(units[unitIdx], units[otherIdx])) {
                        units[unitIdx].x = savedX;
                        units[unitIdx].y = savedY;
                        units[unitIdx].flags |= 0x10;
                        break;
                    }
                }
                // A unit may not step onto the player; its position is restored, but 0x10 is not
                // set for this case.
                if (units[unitIdx].touchesPlayer()) {
                    units[unitIdx].x = savedX;
                    units[unitIdx].y = savedY;
                }
                if (hasFlag(units[unitIdx].flags, 32)) {
                    // Offsets from the player's footprint to the unit, each corrected by half of
                    // the unit's and the footprint's size.
                    int dx = units[unitIdx].x + Sprite.sizes[0][units[unitIdx].type] / 2 - cursorX - cursorWidth / 2;
                    int dy = units[unitIdx].y - Sprite.sizes[1][units[unitIdx].type] / 2 - (cursorY - cursorHeight / 2);
                    int inAim = 0;
                    // Aim cone: up (0) or down (2) needs |dx| ≤ 2|dy| with the unit on that side,
                    // 2 px slack allowed; left (3) or right (1) needs |dy| ≤ 2|dx|. E.g. aiming up
                    // with dx 10, dy -8: 10 ≤ 16 and -8 ≤ 2, so it qualifies at distance 164.
                    if (2 * Math.abs(dy) >= Math.abs(dx) && ((aimDirection == 0 && dy <= 2) || (aimDirection == 2 && dy >= -2))) {
                        inAim = 1;
                    }
                    if (Math.abs(dy) <= 2 * Math.abs(dx) && ((aimDirection == 3 && dx <= 2) || (aimDirection == 1 && dx >= -2))) {
                        inAim = 1;
                    }
                    if (inAim != 0) {
                        long dist = dx * dx + dy * dy;
                        if (dist < bestDist) {
                            nearestUnit = unitIdx;
                            bestDist = dist;
                        }
                    }
                }
            }
        }
        // Bubble sort of activeUnits by ascending y, repeated until a pass swaps nothing, so paint
        // draws farther units first.
        int sorted = 1;
        lowestUnit = -1000;
        while (sorted != 0) {
            sorted = 0;
            int pos = unitCount - 1;
            while (--pos >= 0) {
                if (units[activeUnits[pos]].y > units[activeUnits[pos + 1]].y) {
                    sorted = 1;
                    int swap = activeUnits[pos];
                    activeUnits[pos] = activeUnits[pos + 1];
                    activeUnits[pos + 1] = swap;
                }
            }
        }
        // As the list is ascending, this ends on the last unit above the player, or leaves -1000
        // when none is above.
        for (int pos = 0; pos < unitCount; pos++) {
            if (units[activeUnits[pos]].y < cursorY) {
                lowestUnit = activeUnits[pos];
            }
        }
        // Melee only in charge phase 0, with FIRE held and the target within nearDistance in
        // Manhattan px.
        if (fireHeld && nearestUnit >= 0 && attackCharge == 0 && Math.abs(cursorX - units[nearestUnit].x) + Math.abs(cursorY - units[nearestUnit].y) < nearDistance) {
            damageUnit(units[nearestUnit]);
        }
    }

    /**
     * Advances each live shot one point per frame and frees its slot once [10] reaches the point
     * count [8]; paint shows the point at [10].
     */
    public void updateShots() {
        for (int row = shots.length - 1; row >= 0; row--) {
            if (shots[row][0] == -1) {
                continue;
            }
            shots[row][10]++;
            if (shots[row][10] >= shots[row][8]) {
                shots[row][0] = -1;
            }
        }
    }

    /**
     * Player's melee hit: rolls to hit against the unit's params[1], subtracts damage, and on
     * death adds 5 to playerStats[0], sets flag 1, clears flag 4 and may put type 13 on the unit's
     * tile.
     */
    void damageUnit(Sprite unit) {
        // randomInt(20) - 10 gives -10..9. E.g. playerStats[4] 5 against params[1] 3 hits when
        // randomInt gives 9..19, 11 times in 20.
        if (playerStats[4] + randomInt(20) - 10 > unit.params[1]) {
            // Damage is playerStats[2] + 0..5 - params[3] + playerStats[6], never below 0.
            unit.health -=
                    Math.max(playerStats[2] + randomInt(6) - unit.params[3] + playerStats[6], 0);
        }
        if (unit.health <= 0) {
            playerStats[0] += 5;
            hudDirty = true;
            unit.flags |= 1;
            int tile = tileIndex(unit.x, unit.y);
            // Only an empty tile that holds no unit index gets type 13; the change needs a full
            // redraw but keeps the camera still.
            if (tileTypes[tile] == 0 && tileState[tile] <= -126) {
                tileTypes[tile] = 13;
                fullRedraw = true;
                keepScroll = false;
            }
            unit.flags &= ~4;
        }
    }

    /**
     * Drops the static map, image and text references, which outlive the canvas, so they can be
     * collected; the loop calls it after running turns false, when paint already returns early.
     */
    public void releaseResources() {
        spriteSheets = null;
        Sprite.sizes = null;
        tileDefs = null;
        tileLayout = null;
        tileImage = null;
        offscreenImage = null;
        offscreenGraphics = null;
        markers = null;
        tileTypes = null;
        tileState = null;
        units = null;
        activeUnits = null;
        portals = null;
        Sprite.frames = null;
        messages = null;
        frameDrawX = null;
        frameWidths = null;
        frameDrawY = null;
        frameHeights = null;
        frameOffsetX = null;
        textTable = null;
    }

    /**
     * Draws the map seen from world point (originX, originY) into the rectangle clipX, clipY,
     * clipW, clipH: background first, then tiles and units held in empty tiles, row by row from
     * the top so lower rows cover upper ones. The loop calls it for full redraws and for each
     * strip exposed by scrolling.
     */
    public void drawMap(Graphics graphics, int originX, int originY, int clipX, int clipY, int clipW,
                        int clipH) {
        int shift = 0;
        graphics.setClip(clipX, clipY, clipW, clipH);
        // Starts one partial background tile left and above so the pattern lines up with map
        // coordinates; background rows repeat every 32 px.
        for (int px = clipX - (originX & 0x1F); px < clipX + clipW; px += tileWidth) {
            for (int py = clipY - (originY & 0xF); py < clipY + clipH; py += 2 * tileHeight) {
                graphics.drawImage(tileImage, px, py, anchorTopLeft);
            }
        }
        // Steps back half a row from the origin's tile so tiles reaching into the clip from above
        // are drawn too; shift records whether the first row step is rowStride (1) or columnStride
        // (0).
        int tile = tileIndex(originX, originY);
        if (tile % (columnStride + rowStride) < columnStride) {
            if (originY % tileHeight < offsetY) {
                if (originX % tileWidth >= offsetX) {
                    shift = 1;
                }
            } else {
                if (originX % tileWidth < offsetX) {
                    shift = 1;
                    tile -= rowStride;
                } else {
                    tile -= columnStride;
                }
            }
        } else {
            if (originY % tileHeight < offsetY) {
                if (originX % tileWidth < offsetX) {
                    tile -= columnStride;
                } else {
                    shift = 1;
                    tile -= rowStride;
                }
            } else {
                if (originX % tileWidth < offsetX) {
                    shift = 1;
                }
            }
        }
        int rowTile = tile;
        // Rows are 8 px apart; the extra 6 catch tiles and units taller than a row that start
        // below the clip. E.g. clipH 110 gives 19, so 20 rows are drawn.
        int rows = clipH / offsetY + 2 + 4;
        for (int row = 0; row <= rows; row++) {
            int cell = rowTile;
            setTilePosition(cell);
            int offY = tileCenterY - originY;
            int offX = tileCenterX - originX;
            // Cells in a row are 32 px apart; the row ends once a cell starts right of the clip
            // width.
            do {
                byte type = tileTypes[cell];
                if (type != 0) {
                    // A non-empty tile stands tileDefs[type][3] px tall above its centre point and
                    // is drawn from sheet 0 offset by [1] and [2]; clipRectIfOverlap both tests
                    // and sets the clip.
                    if (clipRectIfOverlap(clipX + offX, clipY + offY - tileDefs[type][3], tileWidth,
                            tileDefs[type][3], clipX, clipY, clipX + clipW, clipY + clipH, graphics)) {
                        graphics.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
                        graphics.drawImage(spriteSheets[0], clipX + offX - tileDefs[type][1],
                                clipY + offY - tileDefs[type][3] - tileDefs[type][2], anchorTopLeft);
                        // The second image is drawn only when [4] is 0 or more, at offset [9],
                        // [10] with size [7], [8] and source [5], [6].
                        if (tileDefs[type][4] >= 0 && clipRectIfOverlap(
                                clipX + offX + tileDefs[type][9],
                                clipY + offY - tileDefs[type][3] + tileDefs[type][10], tileDefs[type][7],
                                tileDefs[type][8], clipX, clipY, clipX + clipW, clipY + clipH, graphics)) {
                            graphics.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
                            graphics.drawImage(spriteSheets[0],
                                    clipX + offX - tileDefs[type][5] + tileDefs[type][9],
                                    clipY + offY - tileDefs[type][6] + tileDefs[type][10] - tileDefs[type][3],
                                    anchorTopLeft);
                        }
                    }
                } else {
                    // Empty tiles may hold a unit, stored as tileState - 125
                    if (cell >= 0 && cell < mapSize && 125 + tileState[cell] >= 0) {
                        int unitIdx = 125 + tileState[cell];
                        // The unit frame gives sheet [0], source offset [1], [2], size [3], [4]
                        // and anchor [5]; the unit is placed from the tile's position, not from
                        // its own x and y.
                        int frame = units[unitIdx].frameIndex();
                        if (clipRectIfOverlap(clipX + offX - Sprite.frames[frame][5] + 16,
                                clipY + offY - Sprite.frames[frame][4] + Sprite.sizes[1][units[unitIdx].type] / 2 - 8,
                                Sprite.frames[frame][3], Sprite.frames[frame][4], clipX, clipY, clipX + clipW,
                                clipY + clipH, graphics)) {
                            graphics.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
                            graphics.drawImage(spriteSheets[Sprite.frames[frame][0]],
                                    clipX + offX - Sprite.frames[frame][5] - Sprite.frames[frame][1] + 16,
                                    clipY + offY - Sprite.frames[frame][4]
                                            + Sprite.sizes[1][units[unitIdx].type] / 2 - Sprite.frames[frame][2]
                                            - 8,
                                    anchorTopLeft);
                        }
                    }
                }
                cell++;
                offX += tileWidth;
            } while (offX < clipW);
            // Rows alternate between the two strides; see rowStride.
            if (shift != 0) {
                rowTile += rowStride;
            } else {
                rowTile += columnStride;
            }
            shift = shift == 0 ? 1 : 0;
        }
    }

    /**
     * Player frame from aimDirection and attackCharge: while a key is held without FIRE, a walking
     * base (up 6, right 0, down 8, left 3) moves on one after charge 2 and, sideways, one more
     * after 5 and back after 8; otherwise a standing frame 10..13, plus 4 while firing past charge
     * 2. E.g. right held at charge 6 gives 2, at 9 gives 1.
     */
    private int getFrameIndex() {
        int frame = 0;
        switch (aimDirection) {
            case 0:
                frame = 6;
                break;

            case 2:
                frame = 8;
                break;

            case 3:
                frame = 3;
                break;
        }
        if ((keyDown) && !fireHeld) {
            if (attackCharge > 2) {
                frame++;
            }

            if ((aimDirection == 3) || (aimDirection == 1)) {
                if (attackCharge > 5) {
                    frame++;
                }

                if (attackCharge > 8) {
                    frame--;
                }
            }
        } else {
            switch (aimDirection) {
                case 0:
                    frame = 12;
                    break;

                case 1:
                    frame = 10;
                    break;

                case 2:
                    frame = 13;
                    break;

                case 3:
                    frame = 11;
                    break;
            }

            if ((attackCharge > 2) && (fireHeld)) {
                frame += 4;
            }
        }
        return frame;
    }

    /**
     * Half-row number of an index: the band number, plus one in the band's rowStride part. E.g.
     * with columnStride 5 and rowStride 4, index 12 gives row 1 and index 16 row 2.
     */
    public static int rowOf(int index) {
        int row = index / (columnStride + rowStride);
        if (index % (columnStride + rowStride) >= columnStride) {
            row++;
        }
        return row;
        
    }

    // Index of the tile under a pixel position; rows of columnStride and rowStride cells alternate.
    public static int tileIndex(int x, int y) {
        // The masks pick the pixel inside a 32 by 16 cell. tileLayout maps that pixel to 0..4,
        // which dirDeltaX and dirDeltaY turn into a step of one columnStride or one rowStride back
        // or forward, or no step. For x = 40, y = 20 the base is 2 * columnStride + rowStride + 1
        // before that step. The masks must agree with tileWidth and tileHeight.
        int col = x & 0x1F;
        int row = y & 0xF;
        int band = y / tileHeight;
        return (band + 1) * columnStride + band * rowStride + x / tileWidth +
                columnStride * dirDeltaX[tileLayout[row][col]] +
                rowStride * dirDeltaY[tileLayout[row][col]];
    }

    public static boolean hasFlag(int flags, int mask) {
        if ((flags & mask) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Pixel point of a tile index: cells in the columnStride part sit 16 px left of and 8 px above
     * cells in the rowStride part. E.g. with columnStride 5 and rowStride 4, index 12 gives 80, 24
     * and index 16 gives 64, 32.
     */
    public static void setTilePosition(int index) {
        int row = index / (columnStride + rowStride);
        int col = index % (columnStride + rowStride);
        if (col < columnStride) {
            tileCenterX = col * tileWidth - offsetX;
            tileCenterY = row * tileHeight + offsetY;
        } else {
            tileCenterX = (col - columnStride) * tileWidth;
            tileCenterY = row * tileHeight + tileHeight;
        }
    }

    /**
     * Stops any current sound first so the new one replaces it; exceptions reach playPendingSound,
     * which ignores them.
     */
    private void playSound(byte[] sound) throws Exception {
        beeper.stop();
        beeper.init(sound, 1);
        beeper.play(1);
    }

    /**
     * Pauses when the canvas is hidden; showNotify lets frames run again, but play stays suspended
     * until a key is pressed.
     */
    public void hideNotify() {
        suspended = true;
        inactive = true;
    }

    /**
     * Stat screen of state 4 on a 128 px panel centred on the screen: the three raisable stats,
     * the blinking increase beside the selected row when bonusReady, stats 5 and 6 with any gain
     * since the last pickup, the two HUD counters, and bars for health and for playerStats[0] out
     * of 100.
     */
    public void drawStatScreen(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.translate(Math.max(0, (screenWidth - 128) / 2),
                Math.max(0, (screenHeight - 128 - GameScreen.font.getHeight()) / 2));
        // Player frame 0, 1 or 2, changing every 200 ms.
        int frame = (int) (System.currentTimeMillis() % 600L) / 200;
        graphics.setClip(30 - frameOffsetX[frame], 45 - frameHeights[frame], frameWidths[frame],
                frameHeights[frame]);
        graphics.drawImage(spriteSheets[1], 30 - frameOffsetX[frame] - frameDrawX[frame],
                45 - frameHeights[frame] - frameDrawY[frame], anchorTopLeft);
        drawSprite(0, 72, 10, 109, 89, 13, 12, graphics);
        drawNumber(95, 11, playerStats[3], 2, graphics, false);
        drawSprite(0, 74, 25, 82, 88, 10, 13, graphics);
        drawNumber(95, 28, playerStats[2], 2, graphics, false);
        drawSprite(0, 70, 40, 92, 89, 17, 13, graphics);
        drawNumber(95, 45, playerStats[4], 2, graphics, false);
        if (bonusReady) {
            drawSprite(0, 56, 25, 42, 70, 7, 14, graphics);
            // The increase beside the selected row, +3 for playerStats[3] and +1 otherwise,
            // matches what handleInput applies and shows two thirds of the time.
            if (frame < 2) {
                switch (menuSelection) {
                    case 0:
                        drawNumber(107, 11, 3, 1, graphics, true);
                        break;

                    case 1:
                        drawNumber(107, 28, 1, 1, graphics, true);
                        break;

                    case 2:
                        drawNumber(107, 45, 1, 1, graphics, true);
                        break;
                }
            }
        }
        int blink = 0;
        if (System.currentTimeMillis() % 1000L > 500L) {
            blink = 1;
        }
        // After a pickup raised the stat, the old value shows and, every other half second, the
        // gain; e.g. 2 raised to 5 shows 2 and a blinking 3 behind its prefix glyph.
        if (playerStats[5] != prevStat5) {
            drawNumber(20, 67, prevStat5, 2, graphics, false);
            if (blink != 0) {
                drawNumber(32, 67, playerStats[5] - prevStat5, 2, graphics, true);
            }
        } else {
            drawNumber(20, 67, playerStats[5], 2, graphics, false);
        }
        drawSprite(0, 4, 65, 0, 102, 10, 9, graphics);
        if (playerStats[6] != prevStat6) {
            drawNumber(20, 81, prevStat6, 2, graphics, false);
            if (blink != 0) {
                drawNumber(32, 81, playerStats[6] - prevStat6, 2, graphics, true);
            }
        } else {
            drawNumber(20, 81, playerStats[6], 2, graphics, false);
        }
        drawSprite(0, 4, 79, 82, 101, 8, 11, graphics);
        drawSprite(3, 65, 70, Sprite.frames[7][1], Sprite.frames[7][2], Sprite.frames[7][3], Sprite.frames[7][4],
                graphics);
        drawNumber(75, 74, playerStats[7], 2, graphics, false);
        drawSprite(3, 95, 70, Sprite.frames[40][1], Sprite.frames[40][2], Sprite.frames[40][3],
                Sprite.frames[40][4], graphics);
        drawNumber(105, 74, gemCount, 2, graphics, false);
        // Only the x centring is undone, so the bars below span the screen width while keeping the
        // panel's y offset.
        graphics.translate(-graphics.getTranslateX(), 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBar(30, 100, screenWidth - 20 - 20, 4, playerStats[1], playerStats[3], -65536, -10092544,
                graphics);
        drawBar(30, 115, screenWidth - 20 - 20, 4, playerStats[0], 100, -65281, -16777080, graphics);
        drawNumber(10, 99, playerStats[1], 2, graphics, false);
        drawNumber(10, 114, playerStats[0], 2, graphics, false);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        drawHint(graphics);
    }

    /**
     * Records the key for the loop. State 2 ignores keys, a key in state 3 ends the text within
     * two frames, and in state 5 it ends the stage.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
            case 2:
                return;

            case 3:
                stateTimer = 1;
                break;
            case 5:
                running = false;
                break;
            default:
                break;
        }

        keyDown = true;
        this.heldKey = keyCode;
    }

    /**
     * Soft keys are left out because handleInput clears keyDown for them itself; releases during
     * state 2 are ignored.
     */
    public void keyReleased(int keyCode) {
        if (suspended) {
            return;
        }

        if ((keyCode == -6) || (keyCode == -7)) {
            return;
        }

        if (state == 2) {
            return;
        }

        // Clearing keyDown stops the per-frame repeat in GameLoopThread. releasedKey is handled by
        // handleKeyRelease.
        keyDown = false;
        keyReleasePending = true;
        releasedKey = keyCode;
        fireHeld = false;
    }

    /**
     * Applies one frame of the held key, or with forced true only re-checks the player's tile and
     * collisions. Order matters: soft keys and pause first, then the stat menu, then movement,
     * tile effects, unit contact and finally wall collision, which may undo or slide the move.
     */
    public void handleInput(int keyCode, boolean forced) {
        // The -7 soft key: the first press opens the help overlay, a second one ends the game.
        if (keyCode == -7) {
            if (helpOpen) {
                running = false;
            } else {
                helpOpen = true;
            }

            suspended = true;
            keyDown = false;
            return;
        }

        // Any key while paused only resumes; forced calls pass through so a pending re-check still
        // happens.
        if ((suspended) && (!forced)) {
            suspended = false;
            hudDirty = true;
            helpOpen = false;
            keyDown = false;
            return;
        }

        if (keyCode == -6) {
            suspended = true;
            keyDown = false;
            return;
        }

        // Stat screen: FIRE or GAME_C confirms and applies the chosen increase once; UP and DOWN
        // move within rows 0..2.
        if (state == 4) {
            keyDown = false;
            if ((getGameAction(keyCode) == FIRE) || (getGameAction(keyCode) == GAME_C)) {
                fullRedraw = true;
                hudDirty = true;
                if (bonusReady) {
                    bonusReady = false;
                    switch (menuSelection) {
                        case 0:
                            playerStats[3] += 3;
                            break;

                        case 1:
                            playerStats[2] += 1;
                            break;

                        default:
                            playerStats[4] += 1;
                            break;
                    }
                }

                prevStat5 = playerStats[5];
                prevStat6 = playerStats[6];
                state = 0;
                return;
            }

            if (getGameAction(keyCode) == DOWN) {
                if (menuSelection < 2) {
                    menuSelection += 1;
                }
            }

            if (getGameAction(keyCode) == UP) {
                if (menuSelection > 0) {
                    menuSelection -= 1;
                }
            }
            return;
        }

        // Saved so unit contact and collisions can undo the move.
        int oldX = cursorX;
        int oldY = cursorY;
        // Cleared here so a forced re-check runs once; a teleport below sets it again.
        forceRedraw = false;
        if (!forced) {
            // Moving also shifts where the camera holds the cursor, so more of the map ahead is
            // visible. With viewWidth 128, moving right holds it at x 21 and moving left at x 116.
            switch (getGameAction(keyCode)) {
                case UP:
                    // Vertical steps are half the horizontal ones, 2 px against 4, matching the
                    // 2:1 tile shape.
                    cursorY -= 2;
                    aimDirection = 0;
                    cursorViewY = 5 * viewHeight / 6;
                    break;
                case LEFT:
                    cursorX -= 4;
                    aimDirection = 3;
                    cursorViewX = 5 * viewWidth / 6 + 10;
                    break;
                case RIGHT:
                    cursorX += 4;
                    aimDirection = 1;
                    cursorViewX = viewWidth / 6;
                    break;
                case DOWN:
                    cursorY += 2;
                    aimDirection = 2;
                    cursorViewY = 2 * viewHeight / 6 + 15;
                    break;
                case FIRE:
                    // Ranged shot from level 2 on, only in charge phase 2: at nearestUnit, or else
                    // 25 px up or down with about ±20 px sideways spread, or 50 px sideways with
                    // the same vertical spread.
                    if (midlet.level > 1 && this.attackCharge == 2) {
                        if (nearestUnit >= 0) {
                            spawnShot(cursorX, cursorY, units[nearestUnit].x,
                                    units[nearestUnit].y);
                        } else {
                            switch (aimDirection) {
                                case 0:
                                    spawnShot(cursorX, cursorY,
                                            (cursorX + 20) - randomInt(40), cursorY - 25);
                                    break;

                                case 1:
                                    spawnShot(cursorX, cursorY, cursorX + 50,
                                            (cursorY - 20) + randomInt(40));
                                    break;

                                case 2:
                                    spawnShot(cursorX, cursorY,
                                            (cursorX + 20) - randomInt(40), cursorY + 25);
                                    break;
                                case 3:
                                    spawnShot(cursorX, cursorY, cursorX - 50,
                                            (cursorY - 20) + randomInt(40));
                                    break;
                            }
                        }
                    }
                    fireHeld = true;
                    break;
                // Map overview while GAME_A is held; handleKeyRelease returns to play.
                case GAME_A:
                    state = 1;
                    break;
                case GAME_C:
                    state = 4;
                    keyDown = false;
                    break;
                default:
                    break;
            }
            // Only the lower bounds are clamped here; the upper ones are applied at the end of the
            // method.
            if (cursorY < 0) {
                cursorY = 0;
            }
            if (cursorX < 0) {
                cursorX = 0;
            }
        }
        int tile = tileIndex(cursorX, cursorY);
        // Standing on type 37 risks a point of damage every frame; entering it costs a point for
        // sure.
        if (tileTypes[tile] == 37) {
            drainHealth(false);
        }
        // Enter-tile effects fire once per newly entered tile.
        if (tile != lastTile) {
            if (tileTypes[tile] == 10) {
                pendingSounds |= 8;
                // Teleports to the paired tile's centre; forceRedraw makes the next frame re-run
                // handleInput at the new spot.
                for (int portal = 0; portal < portals.length; portal++) {
                    if (portals[portal][0] == tile) {
                        setTilePosition(portals[portal][1]);
                        cursorX = tileCenterX;
                        cursorY = tileCenterY;
                        forceRedraw = true;
                        fullRedraw = true;
                        break;
                    }
                }
            } else if (tileTypes[tile] >= 48) {
                pendingSounds |= 4;
                gameWon = true;
                state = 5;
            } else if (tileTypes[tile] == 36) {
                // Turns the whole connected area of type 36 into 37 and costs one point.
                revealTile(tile);
                drainHealth(true);
                fullRedraw = true;
                keepScroll = false;
            } else if (tileTypes[tile] == 37) {
                drainHealth(true);
            }
            lastTile = tile;
        }
        // Any active unit touching the player blocks the move; units without flag 32 are also
        // interacted with, except on forced re-checks.
        int remaining = unitCount;
        while (--remaining >= 0) {
            int unitIdx = activeUnits[remaining];
            if ((units[unitIdx].flags & 4) != 0 && units[unitIdx].touchesPlayer()) {
                if (!hasFlag(units[unitIdx].flags, 32)) {
                    int savedFlags = units[unitIdx].flags;
                    if (!forced && units[unitIdx].interact()) {
                        // Type 1: centres the camera on the average of its params[0] target tiles
                        // (params[3k + 1]) and runs state 2 for 20 frames while the loop rewrites
                        // them.
                        if (units[unitIdx].type == 1) {
                            focusUnit = unitIdx;
                            int count = units[unitIdx].params[0];
                            int extra = 0;
                            if (hasFlag(units[unitIdx].flags, 64)) {
                                extra++;
                            }
                            scrollX = 0;
                            scrollY = 0;
                            for (int k = 0; k < count; k++) {
                                setTilePosition(units[unitIdx].params[3 * k + 1]);
                                scrollX += tileCenterX;
                                scrollY += tileCenterY;
                            }
                            scrollX /= count;
                            scrollY /= count;
                            scrollX -= viewWidth / 2;
                            scrollY -= viewHeight / 2;
                            forceRedraw = true;
                            fullRedraw = true;
                            keyDown = false;
                            state = 2;
                            stateTimer = 20;
                        } else if (units[unitIdx].type == 2) {
                            forceRedraw = true;
                            fullRedraw = true;
                            state = 3;
                            stateTimer = 40;
                            textIndex = units[unitIdx].params[0];
                        } else if (units[unitIdx].type == 0) {
                            prevStat5 = playerStats[5];
                            prevStat6 = playerStats[6];
                            playerStats[5] = (byte) Math.max(units[unitIdx].params[0], playerStats[5]);
                            playerStats[6] = (byte) Math.max(units[unitIdx].params[1], playerStats[6]);
                            if (hasFlag(savedFlags, 64)) {
                                state = 4;
                            }
                            switch (units[unitIdx].params[2]) {
                                case 1:
                                    markAllSeen();
                                    pendingSounds |= 1;
                                    break;

                                case 2:
                                    playerStats[1] = playerStats[3];
                                    pendingSounds |= 1;
                                    break;

                                case 3:
                                    // Summed as an int, since 90 more can pass a byte: at 100
                                    // the stat screen opens with its bonus and the rest is kept,
                                    // as GameLoopThread does for kills.
                                    if (playerStats[0] + 90 >= 100) {
                                        bonusReady = true;
                                        state = 4;
                                        keyDown = false;
                                    }
                                    playerStats[0] = (byte) ((playerStats[0] + 90) % 100);
                                    pendingSounds |= 1;
                                    break;
                            }
                            // Zeroed so the one-time effect cannot repeat.
                            units[unitIdx].params[2] = 0;
                        } else if (units[unitIdx].type == 3) {
                            tileState[tileIndex(units[unitIdx].x, units[unitIdx].y)] = -126;
                            fullRedraw = true;
                            keepScroll = false;
                            int count = 5;
                            hudDirty = true;
                            pendingSounds |= 1;
                            for (; count > 0; count--) {
                                if (playerStats[1] < playerStats[3]) {
                                    playerStats[1] += 1;
                                } else {
                                    playerStats[7]++;
                                    playerStats[7] = (byte) Math.min(playerStats[7], 99);
                                }
                            }
                        } else if (units[unitIdx].type == 10) {
                            tileState[tileIndex(units[unitIdx].x, units[unitIdx].y)] = -126;
                            fullRedraw = true;
                            keepScroll = false;
                            hudDirty = true;
                            gemCount++;
                            pendingSounds |= 1;
                        }
                    }
                }
                // The move is undone for every touching active unit, interactive or not.
                cursorX = oldX;
                cursorY = oldY;
            }
        }
        // Collision: the move stands only if the tiles under the left edge, the right edge and the
        // centre on cursorY are all walkable ([13] above 0).
        int moving = 1;
        int step = -1;
        while (moving != 0) {
            moving = 0;
            if (tileDefs[tileTypes[tileIndex(cursorX - cursorWidth / 2, cursorY)]][13] > 0 &&
                    tileDefs[tileTypes[tileIndex(cursorX + cursorWidth / 2, cursorY)]][13] > 0 &&
                    tileDefs[tileTypes[tileIndex(cursorX, cursorY)]][13] > 0) {
                continue;
            }
            // A -1 tile under either edge is opened with a gem: types 22 and 23 along the
            // rowStride line through it become 14 and 15, types 27 and 28 along the columnStride
            // line become 8 and 9, in both directions from the hit tile.
            if ((tileDefs[tileTypes[tileIndex(cursorX - cursorWidth / 2, cursorY)]][13] == -1 ||
                    tileDefs[tileTypes[tileIndex(cursorX + cursorWidth / 2, cursorY)]][13] == -1) &&
                    gemCount > 0) {
                gemCount--;
                pendingSounds |= 2;
                fullRedraw = true;
                keepScroll = false;
                hudDirty = true;
                int hitTile = tileIndex(cursorX - cursorWidth / 2, cursorY);
                if (tileDefs[tileTypes[hitTile]][13] != -1) {
                    hitTile = tileIndex(cursorX + cursorWidth / 2, cursorY);
                }
                byte hitType = tileTypes[hitTile];
                if (hitType == 22 || hitType == 23) {
                    int up = 0;
                    while (true) {
                        if (tileTypes[hitTile - up * rowStride] == 22) {
                            tileTypes[hitTile - up * rowStride] = 14;
                        } else if (tileTypes[hitTile - up * rowStride] == 23) {
                            tileTypes[hitTile - up * rowStride] = 15;
                        } else {
                            break;
                        }
                        up++;
                    }
                    int down = 1;
                    while (true) {
                        if (tileTypes[hitTile + down * rowStride] == 22) {
                            tileTypes[hitTile + down * rowStride] = 14;
                        } else if (tileTypes[hitTile + down * rowStride] == 23) {
                            tileTypes[hitTile + down * rowStride] = 15;
                        } else {
                            break;
                        }
                        down++;
                    }
                }
                if (hitType == 27 || hitType == 28) {
                    int up = 0;
                    while (true) {
                        if (tileTypes[hitTile - up * columnStride] == 27) {
                            tileTypes[hitTile - up * columnStride] = 8;
                        } else if (tileTypes[hitTile - up * columnStride] == 28) {
                            tileTypes[hitTile - up * columnStride] = 9;
                        } else {
                            break;
                        }
                        up++;
                    }
                    int down = 1;
                    while (true) {
                        if (tileTypes[hitTile + down * columnStride] == 27) {
                            tileTypes[hitTile + down * columnStride] = 8;
                        } else if (tileTypes[hitTile + down * columnStride] == 28) {
                            tileTypes[hitTile + down * columnStride] = 9;
                        } else {
                            break;
                        }
                        down++;
                    }
                }
            }
            cursorX = oldX;
            cursorY = oldY;
            // Blocked: try sliding along the wall, first one way, then the other.
            if (!forced && step != 0) {
                moving = 1;
                switch (getGameAction(keyCode)) {
                    case UP:
                        cursorX -= 4 * step;
                        cursorY -= 2;
                        break;
                    case LEFT:
                        cursorX -= 4;
                        cursorY -= 2 * step;
                        break;
                    case RIGHT:
                        cursorX += 4;
                        cursorY += 2 * step;
                        break;
                    case DOWN:
                        cursorX += 4 * step;
                        cursorY += 2;
                        break;
                }
                // step goes -1, then 1, then 0, so a blocked move tries two slides and then stays
                // put; e.g. a blocked RIGHT tries x + 4 with y - 2, then x + 4 with y + 2.
                if (step == -1) {
                    step = 1;
                } else {
                    step = 0;
                }
            }
        }
        // Upper bounds: the player may reach mapWidth and mapHeight exactly.
        cursorY = Math.min(cursorY, mapHeight);
        cursorX = Math.min(cursorX, mapWidth);
    }

    /**
     * Runs on the loop thread: releasing GAME_A leaves the map overview and repaints the HUD.
     */
    public void handleKeyRelease() {
        if ((getGameAction(releasedKey) == GAME_A) && (state == 1)) {
            state = 0;
            hudDirty = true;
        }

        keyReleasePending = false;
    }

    /**
     * Draws value as digits 5 px wide on a 6 px pitch from spriteSheets[4], least significant at
     * the right, keeping only the last digits; withCursor first draws a prefix glyph and moves
     * right 6 px. E.g. 47 with 2 digits draws 4 at x and 7 at x + 6.
     */
    public void drawNumber(int x, int y, int value, int digits, Graphics graphics, boolean withCursor) {
        if (withCursor) {
            graphics.setClip(x, y, 5, 6);
            graphics.drawImage(spriteSheets[4], x - 50 - 119, y - 33, anchorTopLeft);
            x += 6;
        }
        for (int d = 0; d < digits; d++) {
            graphics.setClip(x + (digits - d - 1) * 6, y, 5, 6);
            graphics.drawImage(spriteSheets[4], (x + (digits - d - 1) * 6) - 5 * (value % 10) - 119,
                    y - 33, anchorTopLeft);
            value /= 10;
        }
    }

    /**
     * Takes damage from playerStats[7] first and the rest from health; health at 0 or below
     * switches to the end screen, state 5. E.g. [7] 2 and amount 5 leave [7] at 0 and take 3
     * health.
     */
    void takeDamage(int amount) {
        if (amount > 0) {
            // Only real damage flashes the border, for 3 frames.
            flashTimer = 3;
            hudDirty = true;
        }

        if (playerStats[7] > 0) {
            int min = Math.min(playerStats[7], amount);
            playerStats[7] -= min;
            amount -= min;
        }

        playerStats[1] -= amount;
        if (playerStats[1] <= 0) {
            state = 5;
        }
    }

    /**
     * Spreads a flood from start over kind-5 tiles, replacing each with its tileDefs[..][12] type
     * and updating the tiles below it. It walks four ways: back by columnStride; forward by
     * columnStride then back by rowStride; back by rowStride; forward by rowStride then back by
     * columnStride. A walk stops at a tile that is not kind 5 or at a band edge; where the cell
     * across the other stride is kind 5, it applies the replacement to the current cell once more
     * and stops.
     */
    void convertNeighbors(int start) {
    	int pos = start;
        // Walk one: back by columnStride, stopping at a band's first cell.
        while (pos > columnStride) {
            pos -= columnStride;
            if (tileDefs[tileTypes[pos]][11] != 5) {
				break;
			}
			tileTypes[pos] = tileDefs[tileTypes[pos]][12];
			tilesSpread = true;
	        needLayoutRebuild = true;
			fullRedraw = true;
			updateTileNeighbors(pos);
			if (pos % (columnStride + rowStride) == 0) {
				break;
			}
			int above = pos - rowStride;
			int found = 0;
			if ((above >= 0) && (tileDefs[tileTypes[above]][11] == 5)) {
				found = 1;
			}
			if (found != 0) {
				tileTypes[pos] = tileDefs[tileTypes[pos]][12];
				updateTileNeighbors(pos);
				break;
			}
		}
		int low = start;
		// Walk two runs only when the tile one rowStride back from start is not kind 5; it goes
		// forward by columnStride until a part edge or a kind-5 tile one rowStride back ends it.
		if ((low >= rowStride) && (tileDefs[tileTypes[low - rowStride]][11] != 5)) {
			while (low < mapSize - columnStride) {
				low += columnStride;
				if (tileDefs[tileTypes[low]][11] != 5) {
					low -= columnStride;
					break;
				}
				tileTypes[low] = tileDefs[tileTypes[low]][12];
				updateTileNeighbors(low);
				int rem = low % (columnStride + rowStride);
				if ((rem == columnStride - 1) ||
						(rem == columnStride + rowStride - 1) ||
						((low - rowStride >= 0) && (tileDefs[tileTypes[low - rowStride]][11] == 5))) {
					break;
				}
			}
			// Then back by rowStride from where the forward run stopped, until a tile whose
			// columnStride-back neighbour is kind 5.
			spread: {
				int found;
				do {
					if (low <= rowStride) {
						break spread;
					}
					low -= rowStride;
					if (tileDefs[tileTypes[low]][11] != 5) {
						break spread;
					}
					tileTypes[low] = tileDefs[tileTypes[low]][12];
					updateTileNeighbors(low);
					int rem = low % (columnStride + rowStride);
					if (rem == columnStride - 1 || rem == columnStride + rowStride - 1) {
						break spread;
					}
					int left = low - columnStride;
					found = 0;
					if ((left >= 0) && (tileDefs[tileTypes[left]][11] == 5)) {
						found = 1;
					}
				} while (found == 0);
				tileTypes[low] = tileDefs[tileTypes[low]][12];
				updateTileNeighbors(low);
			}
		}
		// Walk three: back by rowStride, stopping at the first cell of either part of a band.
		int up = start;
		while (up > rowStride) {
			up -= rowStride;
			if (tileDefs[tileTypes[up]][11] != 5) {
				break;
			}
			tileTypes[up] = tileDefs[tileTypes[up]][12];
			updateTileNeighbors(up);
			tilesSpread = true;
			fullRedraw = true;
			int rem = up % (columnStride + rowStride);
			if (rem == 0 || rem == columnStride) {
				break;
			}
			int left = up - columnStride;
			int found = 0;
			if ((left >= 0) && (tileDefs[tileTypes[left]][11] == 5)) {
				found = 1;
			}
			if (found != 0) {
				tileTypes[up] = tileDefs[tileTypes[up]][12];
				updateTileNeighbors(up);
				break;
			}
		}
		// Walk four: forward by rowStride to the far end, then back by columnStride from there.
		int down = start;
		while (down < mapSize - rowStride) {
			down += rowStride;
			if (tileDefs[tileTypes[down]][11] != 5) {
				down -= rowStride;
				break;
			}
			tileTypes[down] = tileDefs[tileTypes[down]][12];
			updateTileNeighbors(down);
			int rem = down % (columnStride + rowStride);
			if ((rem == columnStride - 1) ||
					(rem == columnStride + rowStride - 1) ||
					((down - columnStride >= 0) && (tileDefs[tileTypes[down - columnStride]][11] == 5))) {
				break;
			}
		}
		while (down > columnStride) {
			down -= columnStride;
			if (tileDefs[tileTypes[down]][11] != 5) {
				break;
			}
			tileTypes[down] = tileDefs[tileTypes[down]][12];
			updateTileNeighbors(down);
			int rem = down % (columnStride + rowStride);
			if (rem == columnStride - 1 || rem == columnStride + rowStride - 1) {
				break;
			}
			int aboveCell = down - rowStride;
			int aboveFound = 0;
			if ((aboveCell >= 0) && (tileDefs[tileTypes[aboveCell]][11] == 5)) {
				aboveFound = 1;
			}
			if (aboveFound != 0) {
				tileTypes[down] = tileDefs[tileTypes[down]][12];
				updateTileNeighbors(down);
				break;
			}
		}
	}

    /**
     * Replaces the kind-5 tile one band below pos (pos + columnStride + rowStride, same x, 16 px
     * lower) and, when pos's passability [13] is not 0, the kind-5 tile two bands below as well.
     */
    void updateTileNeighbors(int pos) {
        if (((pos + columnStride) + rowStride < mapSize) &&
                (tileDefs[tileTypes[(pos + columnStride) + rowStride]][11] == 5)) {
            tileTypes[(pos + columnStride) + rowStride] =
                    tileDefs[tileTypes[(pos + columnStride) + rowStride]][12];
        }

        if (tileDefs[tileTypes[pos]][13] != 0 &&
                (((pos + 2 * columnStride) + 2 * rowStride < mapSize) &&
                        (tileDefs[tileTypes[(pos + 2 * columnStride) + 2 * rowStride]][11] == 5))) {
            tileTypes[(pos + 2 * columnStride) + 2 * rowStride] =
                    tileDefs[tileTypes[(pos + 2 * columnStride) + 2 * rowStride]][12];
        }
    }

    /**
     * Marks every unseen tile as seen so the whole map shows on the overview; tiles holding unit
     * indices are left alone.
     */
    void markAllSeen() {
        for (int idx = 0; idx < tileState.length; idx += 1) {
            if (tileState[idx] == -127) {
                tileState[idx] = -126;
            }
        }
    }

    /**
     * Recursive fill: turns type 36 at index into 37 and repeats on the four stride neighbours, so
     * the depth grows with the size of the connected area; indices outside the map are ignored.
     */
    void revealTile(int index) {
        if (index < 0 || index > mapSize - 1) {
            return;
        }
        if (tileTypes[index] == 36) {
            tileTypes[index] = 37;
            revealTile(index + rowStride);
            revealTile(index + columnStride);
            revealTile(index - rowStride);
            revealTile(index - columnStride);
        }
    }

    /**
     * Draws the current state. In play: the buffer, markers, shots, units with the player, state 2
     * corners, the damage border and a dirty HUD; over any state, the pause texts while suspended.
     */
    public void paint(Graphics graphics) {
        if (!running) {
            return;
        }
        switch (state) {
            case 0:
            case 2:
                int maxX;

                // The wrapping buffer is drawn in four pieces around its seam. E.g. viewWidth 128
                // and scrollFracX 40: buffer columns 40..127 go to screen 0..87 and columns 0..39
                // to 88..127.
                graphics.setClip(0, 0, viewWidth - scrollFracX, viewHeight - scrollFracY);
                graphics.drawImage(offscreenImage, 0 - scrollFracX, 0 - scrollFracY, anchorTopLeft);

                graphics.setClip(viewWidth - scrollFracX, 0, scrollFracX, viewHeight - scrollFracY);
                graphics.drawImage(offscreenImage, viewWidth - scrollFracX, 0 - scrollFracY, anchorTopLeft);

                graphics.setClip(0, viewHeight - scrollFracY, viewWidth - scrollFracX, scrollFracY);
                graphics.drawImage(offscreenImage, 0 - scrollFracX, viewHeight - scrollFracY, anchorTopLeft);

                graphics.setClip(viewWidth - scrollFracX, viewHeight - scrollFracY, scrollFracX,
                        scrollFracY);
                graphics.drawImage(offscreenImage, viewWidth - scrollFracX, viewHeight - scrollFracY,
                        anchorTopLeft);

                // Markers are animated: the source slides 3 px per 8 ticks, 0 to 29 px over the
                // 80-tick cycle.
                int markerIdx = markers.length;
                while (--markerIdx >= 0) {
                    if (markers[markerIdx][0] > 0) {
                        if (markers[markerIdx][3] == 0) {
                            continue;
                        }

                        if (clipToView(markers[markerIdx][0] - scrollX, markers[markerIdx][1] - scrollY, 3, 9,
                                graphics)) {
                            graphics.drawImage(spriteSheets[0],
                                    markers[markerIdx][0] - scrollX - 3 * animTick / 8 - 10,
                                    markers[markerIdx][1] - scrollY - 102, anchorTopLeft);
                        }
                    }
                }
                // Each shot shows only its current point, [10]. Column [9] picks the 9 px
                // wide glyph from spriteSheets[4].
                int shotIdx = shots.length;
                while (--shotIdx >= 0) {
                    if (shots[shotIdx][0] < 0) {
                        continue;
                    }
                    int step = shots[shotIdx][10];
                    if (clipToView(shots[shotIdx][2 * step] - scrollX - 4,
                            shots[shotIdx][2 * step + 1] - scrollY - 3 - 25, 9, 7, graphics)) {
                        graphics.drawImage(spriteSheets[4],
                                shots[shotIdx][2 * step] - scrollX - 4 - 9 * shots[shotIdx][9] -
                                        36,
                                shots[shotIdx][2 * step + 1] - scrollY - 3 - 25 - 31, anchorTopLeft);
                    }
                }
                // Units go back to front with the player inserted after lowestUnit; ord -1 stands
                // for before the first unit, so with lowestUnit -1000 the player is drawn first.
                // minX and maxX track the horizontal span drawn so far.
                maxX = 0;
                int minX = viewWidth;
                int ord = -1;
                for (; ord < unitCount; ord++) {
                    int unitIdx = -1000;
                    if (ord >= 0) {
                        unitIdx = activeUnits[ord];
                        if (hasFlag(units[unitIdx].flags, 4)) {
                            int frame = units[unitIdx].frameIndex();

                            int screenX = units[unitIdx].x - scrollX - Sprite.frames[frame][5];
                            int screenY =
                                    (units[unitIdx].y - scrollY - Sprite.frames[frame][4]) + Sprite.sizes[1][units[unitIdx].type] /
                                            2;

                            int spriteW = Sprite.frames[frame][3];

                            // Types 12 and up are always drawn; other units only when their span
                            // meets what has been drawn so far, which starts empty (minX
                            // viewWidth, maxX 0). drawMap already puts units held in tileState
                            // into the buffer.
                            if ((units[unitIdx].type >= 12) || (screenX + spriteW >= minX && screenX <= maxX)) {
                                if (clipToView(screenX, screenY, spriteW, Sprite.frames[frame][4], graphics)) {
                                    minX = Math.min(minX, screenX);
                                    maxX = Math.max(maxX, screenX + spriteW);
                                    graphics.drawImage(spriteSheets[Sprite.frames[frame][0]],
                                            screenX - Sprite.frames[frame][1], screenY - Sprite.frames[frame][2], anchorTopLeft);

                                    // Health bar over the targeted unit: 10 px at full health,
                                    // scaled by health / params[2]; e.g. 5 of 20 gives 2 px.
                                    if (nearestUnit == unitIdx && Math.abs(cursorX - units[nearestUnit].x) +
                                            Math.abs(cursorY - units[nearestUnit].y) < nearDistance) {
                                        graphics.setClip(0, 0, viewWidth, viewHeight);
                                        graphics.setColor(0, 0, 0);
                                        graphics.fillRect((units[unitIdx].x - scrollX) - 6,
                                                (units[unitIdx].y - scrollY - Sprite.frames[frame][4]) - 3, 12
                                                , 3);
                                        graphics.setColor(255, 0, 0);
                                        graphics.fillRect((units[unitIdx].x - scrollX) - 5,
                                                (units[unitIdx].y - scrollY - Sprite.frames[frame][4]) - 2,
                                                (10 * units[unitIdx].health) / units[unitIdx].params[2], 1);
                                    }
                                }
                            }
                        }
                    }

                    // The player is drawn right after the last unit above it.
                    if ((lowestUnit == unitIdx) || (unitCount == 0)) {
                        // attackCharge advances only when the player is painted, so action timing
                        // follows painted frames.
                        attackCharge++;
                        if (attackCharge > 11) {
                            attackCharge = 0;
                        }

                        if (((aimDirection == 0) || (aimDirection == 2) || (fireHeld)) && attackCharge > 5) {
                            attackCharge = 0;
                        }

                        int frame = getFrameIndex();

                        // A 13 by 7 image from sheet 0 goes at the player's feet first, then the
                        // player frame over it.
                        graphics.setClip(
                                (cursorX - scrollX) - 7,
                                (cursorY - scrollY) - 5,
                                13,
                                7);
                        graphics.drawImage(spriteSheets[0], (cursorX - scrollX) - 7 - 109,
                                (cursorY - scrollY) - 5 - 103, anchorTopLeft);

                        graphics.setClip(cursorX - scrollX - frameOffsetX[frame],
                                cursorY - scrollY - frameHeights[frame], frameWidths[frame],
                                frameHeights[frame]);

                        // The player's span joins minX and maxX, so later units overlapping it are
                        // drawn on top.
                        minX = Math.min(minX, cursorX - scrollX - frameOffsetX[frame]);
                        maxX =
                                Math.max(maxX, (cursorX - scrollX) - frameOffsetX[frame] + frameWidths[frame]);

                        graphics.drawImage(spriteSheets[1],
                                cursorX - scrollX - frameOffsetX[frame] - frameDrawX[frame],
                                cursorY - scrollY - frameHeights[frame] - frameDrawY[frame], anchorTopLeft);
                    }
                }
                // State 2 blacks out the four corners using cornerInsets.
                if (state == 2) {
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.setColor(0, 0, 0);
                    for (int row = 0; row < cornerInsets.length; row++) {
                        graphics.drawLine(0, row, cornerInsets[row], row);
                        graphics.drawLine((viewWidth - cornerInsets[row]) - 1, row, viewWidth - 1, row);
                        graphics.drawLine(0, viewHeight - row, cornerInsets[row], viewHeight - row);
                        graphics.drawLine((viewWidth - cornerInsets[row]) - 1, viewHeight - row,
                                viewWidth - 1,
                                viewHeight - row);
                    }
                }

                if (flashTimer > 0) {
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.setColor(255, 0, 0);
                    graphics.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
                }

                // The HUD below the view is drawn only when dirty: health bar, playerStats[0] bar
                // out of 100, and the [7] and gem counters with their icons.
                if (hudDirty) {
                    hudDirty = false;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.translate(0, viewHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, getHeight() - viewHeight);
                    drawBar(10, 2, getWidth() - 20, 2, playerStats[1], playerStats[3], -65536, -10092544,
                            graphics);
                    drawBar(30, 8, getWidth() - 60, 4, playerStats[0], 100, -65281, -16777126, graphics);
                    graphics.setClip(0, 4, Sprite.frames[7][3], Sprite.frames[7][4]);
                    graphics.drawImage(spriteSheets[3], 0 - Sprite.frames[7][1], 4 - Sprite.frames[7][2], anchorTopLeft);
                    drawNumber(12, 7, playerStats[7], 2, graphics, false);
                    graphics.setClip(screenWidth - 10, 4, Sprite.frames[40][3], Sprite.frames[40][4]);
                    graphics.drawImage(spriteSheets[3], (screenWidth - 10) - Sprite.frames[40][1],
                            4 - Sprite.frames[40][2], anchorTopLeft);
                    drawNumber((screenWidth - 10) - 12 - 1, 7, gemCount, 2, graphics, false);
                }
                // Every translation is undone so later drawing uses screen coordinates.
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                break;

            case 1:
                drawMinimap(graphics);
                break;

            case 3:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, viewWidth, viewHeight);
                graphics.setColor(255, 255, 255);
                // textTable entry chosen by the last type 2 unit.
                drawWrappedText(graphics, 5, 4, viewWidth - 10, viewHeight,
                        new StringBuffer(textTable[textIndex]), font, 0);
                break;

            case 4:
                drawStatScreen(graphics);
                break;

            case 5:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                StringBuffer buffer;
                if (gameWon) {
                    // With stages left, messages[0]; after the last stage, messages[6], a line
                    // break, messages[10] and digits built from the level and stats, ending in
                    // their sum mod 10. E.g. level 9 with stats 5, 20 and 6 appends 0, 94, 78, 91
                    // and 0.
                    if (midlet.level < midlet.stageCount) {
                        drawWrappedText(graphics, 5, 4, screenWidth - 10, screenHeight - 15,
                                new StringBuffer(messages[0]), font, 0);
                    } else {
                        buffer = new StringBuffer(messages[6]);
                        buffer.append("|");
                        buffer.append(messages[10]);
                        buffer.append(9 - midlet.level);
                        buffer.append(99 - playerStats[2]);
                        buffer.append(98 - playerStats[3]);
                        buffer.append(97 - playerStats[4]);
                        buffer.append((midlet.level + playerStats[2] + playerStats[3] + playerStats[4]) % 10);
                        drawWrappedText(graphics, 5, 10, screenWidth - 10, screenHeight - 15, buffer, font
                                , 0);
                    }
                } else {
                    drawWrappedText(graphics, 5, 4, screenWidth - 10, screenHeight - 15,
                            new StringBuffer(messages[1]), font, 0);
                }

                // keyDown is cleared so no key repeats while the end text shows.
                keyDown = false;
                drawHint(graphics);
        }

        // Pause overlay: messages[4] and [5] near the bottom corners, and in the centre
        // messages[3] when helpOpen or messages[2] otherwise.
        if (suspended) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            GameScreen.drawOutlinedString(graphics,
                    (screenWidth - GameScreen.font.stringWidth(messages[4]) / 2) - 3,
                    viewHeight - GameScreen.font.getHeight(), messages[4], GameScreen.font, GameScreen.fullBrightness);

            GameScreen.drawOutlinedString(graphics, GameScreen.font.stringWidth(messages[5]) / 2 + 3,
                    viewHeight - GameScreen.font.getHeight(), messages[5], GameScreen.font, GameScreen.fullBrightness);
            if (helpOpen) {
                GameScreen.drawOutlinedString(graphics, getWidth() / 2, screenHeight / 2,
                        messages[3], GameScreen.font, GameScreen.fullBrightness);
                return;
            }

            GameScreen.drawOutlinedString(graphics, getWidth() / 2, screenHeight / 2, messages[2],
                    GameScreen.font, GameScreen.fullBrightness);
        }
    }

    /**
     * Background bar, then the fill scaled by value over maxValue with value capped at maxValue;
     * e.g. 7 of 10 on 108 px fills 75.
     */
    public void drawBar(int x, int y, int width, int height, int value, int maxValue, int fillColor, int bgColor, Graphics graphics) {
        graphics.setColor(bgColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, (Math.min(value, maxValue) * width) / maxValue, height);
    }

    // The first pass measures the widest line, the second draws the text centred.
    public static int drawWrappedText(Graphics graphics, int x, int y, int w, int h, StringBuffer buffer, Font font, int skipLines) {
        // Texts under 2 characters draw nothing and return 0.
        if (buffer.length() < 2) {
            return 0;
        }

        // The trailing space flushes the last word; it is appended to the caller's buffer.
        buffer.append(" ");
        int textX = x + 3;
        int lineY = y;
        int maxWidth = w - 3;

        graphics.setFont(font);

        int segStart = 0;
        int lineWidth = 0;
        int lineIdx = 0;
        int maxLineWidth = 0;
        graphics.setColor(255, 255, 255);

        int lines = 0;

        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                segStart = 0;
                lineWidth = 0;
                lineIdx = 0;
                // From here maxLineWidth holds the left margin that centres the widest line.
                maxLineWidth = Math.max((maxWidth - maxLineWidth) / 2, 0);
            }

            for (int pos = 0; pos < buffer.length(); pos++) {
                // Words end at spaces or '|'; a word that would pass maxWidth starts a new line,
                // and '|' always forces one.
                if ((buffer.charAt(pos) == ' ' || buffer.charAt(pos) == '|') && pos > 0) {
                    int substringWidth = font.substringWidth(buffer.toString(), segStart, pos - segStart);
                    if (lineWidth + substringWidth > maxWidth) {
                        lineIdx++;
                        lineWidth = 0;

                        if (segStart < buffer.length()) {
                            segStart++;
                        }
                    }

                    if (pass == 0) {
                        maxLineWidth = Math.max(maxLineWidth, lineWidth + substringWidth);
                    } else {
                        // Lines before skipLines and lines that would end below y + h are not
                        // drawn.
                        if (lineIdx - skipLines >= 0 && lineY + (lineIdx - skipLines) * font.getHeight() + font.getHeight() <= y + h
                                && pos - segStart > 0) {
                            graphics.drawSubstring(buffer.toString(), segStart, pos - segStart, maxLineWidth + textX + lineWidth,
                                    lineY + (lineIdx - skipLines) * font.getHeight(), anchorTopLeft);
                        }

                    }
                    lineWidth += substringWidth;
                    segStart = pos;
                    if (buffer.charAt(pos) == '|') {
                        lineIdx++;
                        lineWidth = 0;
                        if (segStart < buffer.length()) {
                            segStart++;
                        }
                    }
                }
            }
            lines = lineIdx;

            if (pass == 0) {
                // After measuring, the block of lines is centred vertically within h.
                lineY += Math.max(0, (h - (lineIdx * font.getHeight())) / 2);
            }
        }
        return lines;
    }

    /**
     * Draws messages[9] centred at the bottom of the screen.
     */
    private void drawHint(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.setFont(GameScreen.font);
        graphics.drawString(messages[9], screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * forced costs 1 point; otherwise damage needs two rolls, randomInt(20) - 10 above
     * playerStats[4] and randomInt(1 + playerStats[5]) == 0. E.g. [4] 0 and [5] 1 give 9/20 × 1/2,
     * 9 in 40 per frame.
     */
    void drainHealth(boolean forced) {
        if (forced) {
            takeDamage(1);
        } else {
            if (randomInt(20) - 10 > playerStats[4] && randomInt(1 + playerStats[5]) == 0) {
                takeDamage(1);
            }
        }
    }

    /**
     * Returns 0..bound - 1: the remainder of a signed int lies in -(bound - 1)..bound - 1 and abs
     * folds it; bound must be positive.
     */
    static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Copies the width by height region at originX, originY of a sheet to x, y by clipping.
     */
    public void drawSprite(int sheetIndex, int x, int y, int originX, int originY, int width,
                           int height, Graphics graphics) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(spriteSheets[sheetIndex], x - originX, y - originY, anchorTopLeft);
    }

    /**
     * Map overview of state 1: one cell per columnStride-part tile, scaled to fill the screen and
     * centred; seen tiles of kinds 5 and 7 get diagonal lines, units flagged 8 and not 1 become
     * dots, red with flag 32 and teal otherwise, and a green square marks the player.
     */
    public void drawMinimap(Graphics minimap) {
        minimap.setColor(0, 0, 0);
        minimap.fillRect(0, 0, screenWidth, screenHeight);
        minimap.setClip(0, 0, screenWidth, screenHeight);
        minimap.setColor(155, 155, 119);

        // Bands counted without the last two bands' worth of cells; e.g. mapSize 90 with strides 5
        // and 4 gives 8 rows.
        int rowCount = (mapSize - 2 * columnStride - 2 * rowStride) / (columnStride + rowStride);
        int cellW = screenWidth / columnStride;
        int cellH = screenHeight / rowCount;

        minimap.translate((screenWidth - cellW * (columnStride)) / 2,
                (screenHeight - cellH * (rowCount)) / 2);

        minimap.fillRect(0, 0, cellW * (columnStride), cellH * (rowCount));

        int col = 0;
        int row = 0;

        int idx = 0;
        while (idx < mapSize - 2 * columnStride - 2 * rowStride) {
            col++;
            int cx = col - 1;
            // Past the last column: skips the band's rowStride part (rowStride - 1 here plus the
            // idx++ below) and starts the next row.
            if (cx >= columnStride) {
                col = 0;
                idx += rowStride - 1;
                row++;
            } else {
                switch (tileDefs[tileTypes[idx]][11]) {
                    case 7:
                    case 5:
                        // Colour chosen by passability [13]: 0, 1, or any other value.
                        if (tileDefs[tileTypes[idx]][13] == 0) {
                            minimap.setColor(82, 66, 49);
                        } else if (tileDefs[tileTypes[idx]][13] == 1) {
                            minimap.setColor(255, 255, 0);
                        } else {
                            minimap.setColor(249, 170, 70);
                        }

                        if (tileState[idx] != -127) {
                            int d1 = 0;
                            int d2 = 0;
                            if ((idx - columnStride >= 0) && (tileDefs[tileTypes[idx - columnStride]][11] == 7 || tileDefs[tileTypes[idx - columnStride]][11] == 5)) {
                                d1 = 1;
                            }
                            if ((idx - rowStride >= 0) && (tileDefs[tileTypes[idx - rowStride]][11] == 7 || tileDefs[tileTypes[idx - rowStride]][11] == 5)) {
                                d2 = 1;
                            }
                            // One line joins toward the neighbour one columnStride back, the other
                            // toward the one rowStride back; with neither, both are drawn as a
                            // cross.
                            if (d1 == 0 && d2 == 0) {
                                d1 = d2 = 1;
                            }
                            if (d1 != 0) {
                                minimap.drawLine(cx * cellW, row * cellH, cx * cellW + cellW, row * cellH + cellH);
                            }
                            if (d2 != 0) {
                                minimap.drawLine(cx * cellW + cellW, row * cellH, cx * cellW, row * cellH + cellH);
                            }
                        }
                        break;
                }
            }
            idx++;
        }
        for (int u = 0; u < Enemy.length; u++) {
            if (hasFlag(units[u].flags, 8) && !hasFlag(units[u].flags, 1)) {
                if (hasFlag(units[u].flags, 32)) {
                    minimap.setColor(255, 21, 21);
                } else {
                    minimap.setColor(33, 100, 100);
                }
                // Pixel positions are shifted by half a tile, then scaled from tile size to cell
                // size.
                minimap.fillRect((units[u].x + offsetX) * cellW / tileWidth, (units[u].y + offsetY) * cellH / tileHeight, 2, 2);
            }

        }

        // The player mark is at least 3 px: a black outline with a green fill inset by 1 px.
        int markW = Math.max(3, cellW);
        int markH = Math.max(3, cellH);
        minimap.setColor(0, 0, 0);
        minimap.drawRoundRect((cursorX + offsetX) * cellW / tileWidth - markW / 2,
                (cursorY + offsetY) * cellH / tileHeight - markH / 2, markW, markH, 1, 1);
        minimap.setColor(0, 155, 0);
        minimap.fillRoundRect((cursorX + offsetX) * cellW / tileWidth - markW / 2 + 1,
                (cursorY + offsetY) * cellH / tileHeight - markH / 2 + 1, (markW - 1),
                (markH - 1), 1, 1);
        minimap.setColor(255, 255, 0);
        minimap.translate(-minimap.getTranslateX(), -minimap.getTranslateY());
    }

    /**
     * Plays one sound per frame by priority, bit 4 over bits 1 and 2 over bit 8; with sound off it
     * returns before clearing pendingSounds.
     */
    final void playPendingSound() {
        if (midlet.soundOn == 0) {
            return;
        }

        try {
            if ((pendingSounds & 4) != 0) {
                playSound(soundFail);
            } else if (((pendingSounds & 1) == 0) && ((pendingSounds & 2) == 0)) {
                if ((pendingSounds & 8) != 0) {
                    playSound(soundBonus);
                }
            } else {
                playSound(soundSuccess);
            }
        } catch (Exception e) {
        }
        pendingSounds = 0;
    }

    /**
     * When the rectangle meets the clip bounds, sets the clip to it, cut to 0..clipRight and
     * 0..clipBottom, and returns true; callers draw only then.
     */
    public boolean clipRectIfOverlap(int x, int y, int w, int h, int clipLeft, int clipTop,
                                     int clipRight, int clipBottom, Graphics graphics) {
        if (x < clipRight && x + w > clipLeft && y < clipBottom && y + h > clipTop) {
            graphics.setClip(x, y, w, h);
            graphics.clipRect(0, 0, clipRight, clipBottom);
            return true;
        }
        return false;
    }

    /**
     * Same test and clip against the view, 0..viewWidth and 0..viewHeight.
     */
    public boolean clipToView(int x, int y, int w, int h, Graphics graphics) {
        if (x < viewWidth && x + w > 0 && y < viewHeight && y + h > 0) {
            graphics.setClip(x, y, w, h);
            graphics.clipRect(0, 0, viewWidth, viewHeight);
            return true;
        }
        return false;
    }

    /**
     * Lets the loop run frames again and marks the HUD for repainting, since its strip is
     * otherwise drawn only when dirty.
     */
    public void showNotify() {
        inactive = false;
        hudDirty = true;
    }

    /**
     * Fills the last free slot with up to four points evenly spaced between start and end,
     * excluding both, and a glyph direction; with no free slot the shot is dropped. E.g. from 0, 0
     * to 30, 0: squared distance 900 gives 3 points at x 7, 15 and 22.
     */
    public void spawnShot(int startX, int startY, int endX, int endY) {
        for (int slot = shots.length - 1; slot >= 0; slot--) {
            if (shots[slot][0] != -1) {
                continue;
            }

            // Farther shots get more points: under 100, 500 and 1000 px² give 1, 2 and 3,
            // otherwise 4.
            long distSq = (startX - endX) * (startX - endX) + (startY - endY) * (startY - endY);

            int count = 4;
            if (distSq < 100L) {
                count = 1;
            } else if (distSq < 500L) {
                count = 2;
            } else if (distSq < 1000L) {
                count = 3;
            }

            for (int seg = 0; seg < count; seg++) {
                shots[slot][2 * seg] = startX + (seg + 1) * (endX - startX) / (count + 1);
                shots[slot][2 * seg + 1] = startY + (seg + 1) * (endY - startY) / (count + 1);
            }

            // Direction 0..6 from the quadrant and slope = 100·|dy| / (|dx| + 1): right and up
            // starts at 0, right and down at 2, left and down at 4, left and up at 6, moved on
            // past slopes 41 and 241. E.g. left and up with slope 100 goes 6, 7, then wraps to 0.
            int dir = 2;
            if (endX - startX > 0) {
                if (endY - startY <= 0) {
                    dir = 0;
                }

            } else {
                if (endY - startY > 0) {
                    dir = 4;
                } else {
                    dir = 6;
                }
            }
            long slope = 100 * Math.abs(startY - endY) / (Math.abs(startX - endX) + 1);
            if (dir == 0 || dir == 4) {
                if (slope < 241L) {
                    dir++;
                }

                if (slope < 41L) {
                    dir++;
                }

            } else {
                if (slope > 241L) {
                    dir++;
                }

                if (slope > 41L) {
                    dir++;
                }
            }
            if (dir >= 7) {
                dir = 0;
            }
            // [10] of 0 starts the shot at its first point.
            shots[slot][8] = count;
            shots[slot][9] = dir;
            shots[slot][10] = 0;
            return;
        }

    }

    /**
     * Sets each marker's visible flag: hidden when its own tile is kind 7, when the tile one band
     * below is kind 5, or when the scan runs off the map within two bands; shown otherwise.
     */
    void updateItemVisibility() {
        for (int idx = 0; idx < markers.length; idx++) {
            markers[idx][3] = 0;
            int tile = markers[idx][2];
            if (tileDefs[tileTypes[tile]][11] != 7) {
                int next = tile + (rowStride + columnStride);
                int steps = 0;
                while (next < mapSize) {
                    steps++;
                    byte kind = tileDefs[tileTypes[next]][11];
                    if (kind == 7 || steps > 1) {
                        markers[idx][3] = 1;
                        break;
                    }
                    if (kind == 5) {
                        markers[idx][3] = 0;
                        break;
                    }
                    next += columnStride + rowStride;
                }
            }
        }
    }

    /**
     * Rebuilds activeUnits: each unit scans down by bands from its tile; reaching kind 7 makes a
     * unit without flag 1 active (flag 4) and marks any unit for the overview (flag 8), while kind
     * 5 or the map bottom leaves it inactive. Flag 8 is never cleared here.
     */
    void refreshActiveUnits() {
        unitCount = 0;
        for (int idx = 0; idx < Enemy.length; idx++) {
            units[idx].flags &= ~4;
            int tile = tileIndex(units[idx].x, units[idx].y);
            while (tile < mapSize - columnStride - rowStride) {
                byte kind = tileDefs[tileTypes[tile]][11];
                if (kind == 5) {
                    break;
                }

                if (kind != 7) {
                    tile += columnStride + rowStride;
                } else {
                    if (!(hasFlag(units[idx].flags, 1))) {
                        units[idx].flags |= 4;
                        activeUnits[unitCount++] = idx;
                    }
                    units[idx].flags |= 8;
                    break;
                }
            }
        }
    }

    /**
     * A unit's counter-hit, the mirror of damageUnit: it hits when params[1] + randomInt(20) - 10
     * beats playerStats[4], for params[0] + 0..3 - playerStats[5] + params[4], at least 0.
     */
    void strikeBack(Sprite unit) {
        if (unit.params[1] + randomInt(20) - 10 > playerStats[4]) {
            takeDamage(Math.max(
                    unit.params[0] + randomInt(4) - playerStats[5] + unit.params[4], 0));
        }
    }

    /**
     * Scans down by bands from the player's tile; with no kind-7 tile on that line the flood is
     * removed.
     */
    void maybeResetFlood() {
        int tile = tileIndex(cursorX, cursorY);
        int clear = 1;
        while (tile < mapSize) {
            if (tileDefs[tileTypes[tile]][11] == 7) {
                clear = 0;
                break;
            }
            tile += rowStride + columnStride;
        }
        if (clear != 0) {
            resetFloodTiles();
        }
    }

    /**
     * Turns every kind-7 tile back through its [12] type and asks for a full redraw and an
     * active-unit rebuild.
     */
    void resetFloodTiles() {
        for (int idx = 0; idx < mapSize; idx++) {
            if (tileDefs[tileTypes[idx]][11] == 7) {
                tileTypes[idx] = tileDefs[tileTypes[idx]][12];
            }
        }
        tilesSpread = false;
        fullRedraw = true;
        needLayoutRebuild = true;
    }

    /**
     * Moves the camera toward the player's hold point, marks tiles in view as seen, and in play
     * starts or clears the flood depending on the tiles under the player. The loop calls it before
     * bringing the buffer up to date.
     */
    void updateCamera() {
        if (state != 2) {
            // In state 2 the camera set by the type 1 interaction is kept.
            scrollX = cursorX - cursorViewX;
            scrollY = cursorY - cursorViewY;
            // Without a full redraw, each axis moves at most 10 px per frame from the buffer's
            // camera; e.g. base 100 and target 130 give 110.
            if (!fullRedraw) {
                if (scrollY > scrollBaseY) {
                    scrollY = (scrollBaseY + Math.min(10, scrollY - scrollBaseY));
                }
                if (scrollY < scrollBaseY) {
                    scrollY = (scrollBaseY + Math.max(-10, scrollY - scrollBaseY));
                }
                if (scrollX > scrollBaseX) {
                    scrollX = (scrollBaseX + Math.min(10, scrollX - scrollBaseX));
                }
                if (scrollX < scrollBaseX) {
                    scrollX = (scrollBaseX + Math.max(-10, scrollX - scrollBaseX));
                }
            }
        }
        scrollX = Math.max(0, scrollX);
        scrollY = Math.max(0, scrollY);
        scrollX = Math.min(scrollX, mapWidth - viewWidth);
        scrollY = Math.min(scrollY, mapHeight - viewHeight);

        int tileStart = tileIndex(scrollX, scrollY);
        // Walks the visible half-rows, span + 1 cells each, alternating strides from the top-left
        // tile and turning -127 into -126.
        int span = viewWidth / tileWidth - 1;
        int tileEnd = tileIndex(scrollX + viewWidth, scrollY + viewHeight);
        int cell = tileStart;
        int parity = 0;
        if (cell % (columnStride + rowStride) < columnStride) {
            parity = 1;
        }
        while (cell < tileEnd && (cell + span <= mapSize)) {
            for (int k = 0; k <= span; k++) {
                if (tileState[cell + k] == -127) {
                    tileState[cell + k] = -126;
                }
            }
            if (parity != 0) {
                cell += columnStride;
                if (parity == 0) {
                    parity = 1;
                } else {
                    parity = 0;
                }
            } else {
                cell += rowStride;
                if (parity == 0) {
                    parity = 1;
                } else {
                    parity = 0;
                }
            }
        }

        // Flood start: scan down by bands from the player's tile; kind 5 before any kind 7 counts
        // as found, and when neither is met, kind 7 within the two bands above the scan's end also
        // counts.
        if (state == 0) {
            int cursorTile = tileIndex(cursorX, cursorY);
            int found = 0;
            while (cursorTile < mapSize) {
                byte kind = tileDefs[tileTypes[cursorTile]][11];
                if (kind == 7) {
                    break;
                }
                if (kind == 5) {
                    found = 1;
                    break;
                }
                cursorTile += rowStride + columnStride;
            }
            if (found == 0) {
                for (int back = 1; back < 3; back++) {
                    if (cursorTile - back * (columnStride + rowStride) >= 0) {
                        byte kind = tileDefs[tileTypes[cursorTile - back * (columnStride + rowStride)]][11];
                        if (kind == 7) {
                            found = 1;
                            continue;
                        }
                        if (kind == 5) {
                            break;
                        }
                    }
                }
            }

            // Any old flood is cleared first, then this tile is replaced, its lower neighbours
            // updated and the spread run from it.
            if (found != 0) {
                if (tilesSpread) {
                    resetFloodTiles();
                }
                tileTypes[cursorTile] = tileDefs[tileTypes[cursorTile]][12];
                updateTileNeighbors(cursorTile);
                tilesSpread = true;
                fullRedraw = true;
                convertNeighbors(cursorTile);
            }

            // When nothing forced a full redraw this frame, checks whether the player has left the
            // flood.
            if (tilesSpread && !fullRedraw) {
                maybeResetFlood();
            }
        }
    }
}
