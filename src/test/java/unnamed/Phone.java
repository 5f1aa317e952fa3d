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
        Headless.main(new String[] {"--usesystemclassloader", "unnamed.midlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof midlet && shown() != null);
        return (midlet) MIDletBridge.getCurrentMIDlet();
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
