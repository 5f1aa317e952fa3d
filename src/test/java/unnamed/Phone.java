package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless mode in this JVM and presses its keys. */
class Phone {
    /**
     * The statics outlive each run in this one JVM, so they are reset here.
     */
    static midlet start() throws Exception {
        // The statics as a new start of the phone's VM has them.
        midlet.level = 1;
        midlet.unlocked = 0;
        midlet.musicOn = 1;
        midlet.soundOn = 1;
        midlet.heroType = 0;
        midlet.nextStage = false;
        // The game must load in the tests' class loader; a loader of its own would give it
        // separate statics.
        Headless.main(new String[] {"--usesystemclassloader", "unnamed.midlet"});
        // Both the MIDlet and its first screen must exist before keys are sent.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof midlet && shown() != null);
        return (midlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and ends the intro with a key: the main menu is running. */
    static GameScreen menu() throws Exception {
        start();
        GameScreen menu = (GameScreen) shown();
        waitFor(() -> menu.screenState == 1);
        press(Canvas.FIRE);
        waitFor(() -> menu.running);
        return menu;
    }

    /** From the main menu: New game, then the hero; returns the level once it is paused. */
    static GameCanvas newGame(GameScreen menu, int hero) throws Exception {
        while (menu.selectedItem != 1) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        // Menu level 1 is the question asked when a game is saved; RIGHT then FIRE picks Yes.
        if (menu.menuLevel == 1) {
            press(Canvas.RIGHT);
            press(Canvas.FIRE);
        }
        for (int i = 0; i < hero; i++) {
            press(Canvas.RIGHT);
        }
        return enterLevel();
    }

    /** From the main menu: Continue with a game saved at this level with this hero. */
    static GameCanvas continueAt(GameScreen menu, int level, int hero) throws Exception {
        // Set once the menu runs, after its thread has loaded the record, so they are not
        // overwritten.
        midlet.unlocked = 1;
        midlet.level = level;
        midlet.heroType = (byte) hero;
        System.arraycopy(LevelFile.heroStats(hero), 0, GameCanvas.playerStats, 0, 8);
        // With unlocked 1, LEFT from item 1 reaches item 0, Continue.
        press(Canvas.LEFT);
        return enterLevel();
    }

    /** Fire on the menu's choice; returns the level it loads once it is paused. */
    private static GameCanvas enterLevel() throws Exception {
        press(Canvas.FIRE);
        waitFor(() -> shown() instanceof GameCanvas);
        GameCanvas game = (GameCanvas) shown();
        // A level starts paused.
        waitFor(() -> game.suspended);
        return game;
    }

    /** A new game at level 1, or one continued at a later level, with the first hero, resumed. */
    static GameCanvas play(int level) throws Exception {
        GameScreen menu = menu();
        GameCanvas game = level == 1 ? newGame(menu, 0) : continueAt(menu, level, 0);
        press(Canvas.UP);
        return game;
    }

    /**
     * Leaves a level for the menu as a player does, and waits until that menu runs: its thread
     * loads the saved game into the statics first, and a won level hands on to the next one.
     */
    static void leave() throws Exception {
        for (Displayable screen = shown(); screen instanceof GameCanvas
                || screen instanceof GameScreen && !((GameScreen) screen).running; screen = shown()) {
            if (screen instanceof GameScreen) {
                GameScreen menu = (GameScreen) screen;
                // A menu reached from a won level may hand on to the next level instead of
                // running.
                waitFor(() -> menu.running || shown() != menu);
                continue;
            }
            GameCanvas game = (GameCanvas) screen;
            // A level takes keys after its first frame, and none during the camera show.
            waitFor(() -> !game.firstFrame && game.state != 2);
            // State 5 is a lost level, and it is left with FIRE.
            if (game.state == 5) {
                press(Canvas.FIRE);
            } else if (game.running) {
                pressCode(-7);
                pressCode(-7);
            }
            waitFor(() -> shown() != game);
        }
    }

    /** The first unit of a type. */
    static Sprite unit(int type) {
        // Enemy.length counts every loaded unit, objects included.
        for (int i = 0; i < Enemy.length; i++) {
            if (GameCanvas.units[i].type == type) {
                return GameCanvas.units[i];
            }
        }
        throw new AssertionError("no unit of type " + type);
    }

    /** The first tile of a type. */
    static int tile(int type) {
        for (int i = 0; i < GameCanvas.mapSize; i++) {
            if (GameCanvas.tileTypes[i] == type) {
                return i;
            }
        }
        throw new AssertionError("no tile of type " + type);
    }

    /**
     * The middle of a tile's diamond on the map. The game's setTilePosition gives the same less
     * offsetX and plus offsetY, but into statics the game's own thread also writes.
     */
    static int[] center(int tile) {
        // Each band holds columnStride tiles, then rowStride tiles shifted half a diamond. With 10
        // and 9, tile 23 is at (128, 16) and tile 33 at (144, 24).
        int band = GameCanvas.columnStride + GameCanvas.rowStride;
        int col = tile % band;
        if (col < GameCanvas.columnStride) {
            return new int[] {32 * col, 16 * (tile / band)};
        }
        return new int[] {32 * (col - GameCanvas.columnStride) + 16, 16 * (tile / band) + 8};
    }

    /** Walks into an object from its left until it acts. */
    static void touch(Sprite object) throws Exception {
        GameCanvas game = (GameCanvas) shown();
        // Taking sets bit 1, chests and levers change bit 64; activity bits 4 and 8 come and go.
        int flags = object.flags & 65;
        walkTo(object.x - 14, object.y);
        hold(Canvas.RIGHT, () -> game.state != 0 || (object.flags & 65) != flags);
    }

    static Displayable shown() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static int code(int gameAction) {
        return ((Canvas) shown()).getKeyCode(gameAction);
    }

    /** Presses and releases the key of a game action on the shown screen. */
    static void press(int gameAction) throws Exception {
        pressCode(code(gameAction));
    }

    /** Presses a key, waits until the screen has acted on it, then releases it. */
    static void pressCode(int code) throws Exception {
        Displayable screen = shown();
        send(true, code);
        if (screen instanceof GameScreen) {
            // The menu thread clears keyPending, then acts and repaints.
            GameScreen menu = (GameScreen) screen;
            // Waits for both, so the menu has acted and drawn before the release.
            waitFor(() -> !menu.keyPending && !menu.needsRepaint);
        } else if (screen instanceof GameCanvas) {
            // The level clears keyDown for a key it only acts on once, or ends, or moves with it.
            GameCanvas game = (GameCanvas) screen;
            int[] frames = {0, game.animTick};
            // Two seen frames mean the key has been taken even if keyDown stays set.
            waitFor(() -> !game.keyDown || !game.running || frames(game, frames) >= 2);
        }
        release(screen, code);
    }

    /** Holds the key of a game action until the condition holds or the hero stops moving. */
    static void hold(int gameAction, Callable<Boolean> until) throws Exception {
        // Nothing is pressed when the condition already holds.
        if (until.call()) {
            return;
        }
        GameCanvas game = (GameCanvas) shown();
        int code = code(gameAction);
        send(true, code);
        // Counted in the level's own frames: the hero has stopped after 10 frames without a move.
        // Fire stands still, so only the condition or 300 frames end it. The hero moves only in
        // play, so another state ends it too.
        int[] frames = {0, game.animTick};
        int still = 0;
        int x = GameCanvas.cursorX;
        int y = GameCanvas.cursorY;
        // A wall-clock cap of 30 s as well, in case frames stop.
        long end = System.currentTimeMillis() + 30000;
        while (!until.call() && still < 10 && frames[0] < 300 && game.state == 0 && System.currentTimeMillis() < end) {
            int seen = frames[0];
            // A short sleep, so few frames pass between polls uncounted.
            Thread.sleep(2);
            if (frames(game, frames) != seen) {
                still = gameAction != Canvas.FIRE && x == GameCanvas.cursorX && y == GameCanvas.cursorY ? still + 1 : 0;
                x = GameCanvas.cursorX;
                y = GameCanvas.cursorY;
            }
        }
        release(game, code);
    }

    /** Walks up or down, then left or right, toward a map position. */
    static void walkTo(int x, int y) throws Exception {
        // Vertical first, within 2 px, then horizontal within 4 px.
        walk(true, y, 2);
        walk(false, x, 4);
    }

    /**
     * Holds a direction until the hero is nearer than near to the target on one axis, and walks
     * back when a frame run before the release carried it past. A hero that can't move ends it.
     */
    private static void walk(boolean vertical, int target, int near) throws Exception {
        IntSupplier at = vertical ? () -> GameCanvas.cursorY : () -> GameCanvas.cursorX;
        // Up to 6 turns, so overshoots can be walked back.
        for (int turn = 0; turn < 6; turn++) {
            int from = at.getAsInt();
            int way = from < target ? 1 : -1;
            if (Math.abs(from - target) < near) {
                return;
            }
            hold(vertical ? (way > 0 ? Canvas.DOWN : Canvas.UP) : (way > 0 ? Canvas.RIGHT : Canvas.LEFT),
                    () -> (at.getAsInt() - target) * way > -near);
            // No movement at all means the hero is blocked.
            if (at.getAsInt() == from) {
                return;
            }
        }
    }

    /**
     * Counts the frames of play seen so far into frames[0]: animTick steps once each frame while
     * the level is in play. frames[1] keeps the last tick seen.
     */
    static int frames(GameCanvas game, int[] frames) {
        if (game.animTick != frames[1]) {
            frames[1] = game.animTick;
            frames[0]++;
        }
        return frames[0];
    }

    /** Releases a key; the level has taken the release once its next frame clears it. */
    private static void release(Displayable screen, int code) throws Exception {
        send(false, code);
        if (screen instanceof GameCanvas) {
            GameCanvas game = (GameCanvas) screen;
            waitFor(() -> !game.keyReleasePending || !game.running);
        }
    }

    /**
     * Puts a key event on the phone's event queue and waits until the screen has had it, or the
     * MIDlet it went to has ended.
     */
    private static void send(boolean pressed, int code) throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access.getDisplayAccess();
        // There is no display once the MIDlet has ended.
        if (display == null) {
            return;
        }
        if (pressed) {
            display.keyPressed(code);
        } else {
            display.keyReleased(code);
        }
        CountDownLatch handed = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch falls once the key has
        // been handled.
        Display.getDisplay(access.midlet).callSerially(handed::countDown);
        while (!handed.await(20, TimeUnit.MILLISECONDS)) {
            // A MIDlet that ended never runs the latch, so the wait stops here.
            if (MIDletBridge.getMIDletAccess() != access) {
                return;
            }
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms, for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
