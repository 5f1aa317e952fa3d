package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAtTheMainMenuAndAKeyEndsTheIntro() throws Exception {
        Phone.start();
        GameScreen menu = (GameScreen) Phone.shown();
        // screenState 1 is the intro that the key should cut short.
        Phone.waitFor(() -> menu.screenState == 1);
        long pressed = System.currentTimeMillis();
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> menu.running);
        // The intro would wait 5 s without the key.
        assertTrue(System.currentTimeMillis() - pressed < 2000);
        assertEquals(27, menu.str.length);
        assertEquals("New game", menu.str[1]);
        // Nothing saved yet: the cursor starts on New game.
        assertEquals(1, menu.selectedItem);
        assertEquals(0, menu.menuLevel);
    }
}
