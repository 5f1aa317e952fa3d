/*
 * Drives the main menu through key presses and direct calls. It checks wrap-around selection,
 * which skips Continue when there is no save and skips item 3, and the music toggle kept in the
 * record store. It also covers the help and controls screens, two ways to quit, the scroll limits
 * and the matrix readers. Each test starts a fresh headless MIDlet through Phone.menu, which ends
 * the intro with fire.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void leftAndRightWrapAndSkipContinueAndSound() throws Exception {
        GameScreen menu = Phone.menu();
        Phone.press(Canvas.LEFT);
        assertEquals(6, menu.selectedItem);
        Phone.press(Canvas.RIGHT);
        assertEquals(1, menu.selectedItem);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        assertEquals(4, menu.selectedItem);
        Phone.press(Canvas.LEFT);
        assertEquals(2, menu.selectedItem);
    }

    @Test
    public void musicToggleIsSaved() throws Exception {
        // Item 2 is the music toggle: fire flips musicOn and saves it. Loading the record over a
        // forced 1 must therefore read 0 back, and the selection stays on 2.
        GameScreen menu = Phone.menu();
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        assertEquals(0, midlet.musicOn);
        midlet.musicOn = 1;
        midlet.loadGame();
        assertEquals(0, midlet.musicOn);
        Phone.press(Canvas.FIRE);
        assertEquals(1, midlet.musicOn);
        assertEquals(2, menu.selectedItem);
    }

    @Test
    public void helpAndControlsReturnOnFire() throws Exception {
        GameScreen menu = Phone.menu();
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        // screenState 1 is the running menu. Items 4 and 5 open screens 2 and 3, and fire on
        // either returns to 1.
        assertEquals(2, menu.screenState);
        Phone.press(Canvas.FIRE);
        assertEquals(1, menu.screenState);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        assertEquals(3, menu.screenState);
        // Seven action lines, a blank line and the footer.
        assertTrue(menu.scrollRange >= 9);
        Phone.press(Canvas.DOWN);
        assertEquals(0, menu.scrollOffset);
        Phone.press(Canvas.FIRE);
        assertEquals(1, menu.screenState);
    }

    @Test
    public void quitItemEndsTheMidlet() throws Exception {
        Phone.menu();
        Object app = MIDletBridge.getCurrentMIDlet();
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
    }

    @Test
    public void rightSoftKeyTwiceEndsTheMidlet() throws Exception {
        GameScreen menu = Phone.menu();
        Object app = MIDletBridge.getCurrentMIDlet();
        // The first -7 moves the selection to item 6, the same item that ends the MIDlet on fire.
        // The second press ends it, seen as a different current MIDlet on the bridge.
        Phone.pressCode(-7);
        assertEquals(6, menu.selectedItem);
        Phone.pressCode(-7);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
    }

    @Test
    public void clampSelectionWrapsPerMenu() throws Exception {
        GameScreen menu = Phone.menu();
        // Wrapping depends on the menu. On the main menu without a save 0 becomes 6 and 7 becomes
        // 1, while with a save 7 becomes 0. menuLevel 1 wraps to 0 at 2, and menuLevel 2 wraps at
        // 4.
        midlet.unlocked = 0;
        menu.selectedItem = 0;
        menu.clampSelection();
        assertEquals(6, menu.selectedItem);
        menu.selectedItem = 7;
        menu.clampSelection();
        assertEquals(1, menu.selectedItem);
        midlet.unlocked = 1;
        menu.selectedItem = 7;
        menu.clampSelection();
        assertEquals(0, menu.selectedItem);
        menu.menuLevel = 1;
        menu.selectedItem = 2;
        menu.clampSelection();
        assertEquals(0, menu.selectedItem);
        menu.menuLevel = 2;
        menu.selectedItem = 4;
        menu.clampSelection();
        assertEquals(0, menu.selectedItem);
        // menuLevel is put back to 0 so the menu is left on the main list.
        menu.menuLevel = 0;
    }

    @Test
    public void controlsScrollStopsAtBothEnds() throws Exception {
        GameScreen menu = Phone.menu();
        // Item 5 is the controls screen. Each handleAction call acts on lastKeyCode as if the key
        // came again.
        menu.selectedItem = 5;
        menu.scrollRange = 40;
        menu.lastKeyCode = menu.getKeyCode(Canvas.DOWN);
        for (int i = 0; i < 20; i++) {
            menu.handleAction();
        }
        // The offset stops at scrollRange minus linesPerPage plus 1. With 10 lines a page and
        // range 40 that is 31.
        assertEquals(40 - menu.linesPerPage + 1, menu.scrollOffset);
        menu.lastKeyCode = menu.getKeyCode(Canvas.UP);
        for (int i = 0; i < 20; i++) {
            menu.handleAction();
        }
        assertEquals(0, menu.scrollOffset);
    }

    @Test
    public void matricesReadRowsOfSignedValues() throws Exception {
        GameScreen menu = Phone.menu();
        // Each matrix is an int row count, an int column count, then the values row by row. Here
        // that is two rows of two signed bytes, then one row of two big-endian shorts: bytes -1,
        // -2 read as -2, and bytes 1, 0 as 256.
        byte[] data = {0, 0, 0, 2, 0, 0, 0, 2, 1, -2, 3, -4, 0, 0, 0, 1, 0, 0, 0, 2, -1, -2, 1, 0};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        assertArrayEquals(new byte[][] {{1, -2}, {3, -4}}, menu.readByteMatrix(in));
        assertArrayEquals(new int[][] {{-2, 256}}, menu.readShortMatrix(in));
    }
}
