package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless mode in this JVM and presses its keys. */
class Phone {
    static midlet start() throws Exception {
        // The statics as a new start of the phone's VM has them.
        midlet.level = 1;
        midlet.unlocked = 0;
        midlet.musicOn = 1;
        midlet.soundOn = 1;
        midlet.heroType = 0;
        midlet.nextStage = false;
        Headless.main(new String[] {"--usesystemclassloader", "unnamed.midlet"});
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
        if (menu.menuLevel == 1) {
            press(Canvas.RIGHT);
            press(Canvas.FIRE);
        }
        for (int i = 0; i < hero; i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        waitFor(() -> shown() instanceof GameCanvas);
        GameCanvas game = (GameCanvas) shown();
        waitFor(() -> game.suspended);
        return game;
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

    static void pressCode(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
