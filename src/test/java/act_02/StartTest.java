/*
 * Starts a fresh canvas on the logo page and walks it to the main menu. After 61 ticks the music
 * prompt shows and the logo images have been dropped; key 5 answers yes, turns the music on and
 * opens the menu. Keys 8 and 2 then move the menu cursor, which wraps at the top.
 */
package act_02;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** From the start: logos, the music prompt, the main menu and its pages. */
@RunWith(Phone.class)
public class StartTest {
    @Test
    public void logosMusicPromptThenMainMenu() {
        Play p = new Play();
        assertEquals(GameCanvas.PAGE_LOGO, p.game.page);
        assertNotNull("logo loaded", p.game.logoImages[0]);
        p.tick(61);
        assertEquals(GameCanvas.PAGE_MUSIC, p.game.page);
        assertNull("loadMusic drops the logos", p.game.logoImages[0]);
        p.tap(Canvas.KEY_NUM5);
        assertEquals(GameCanvas.PAGE_MENU, p.game.page);
        assertTrue("yes plays the music", p.game.musicOn);
        p.tap(Canvas.KEY_NUM8);
        p.tap(Canvas.KEY_NUM8);
        assertEquals(2, p.game.cursor);
        p.tap(Canvas.KEY_NUM2);
        p.tap(Canvas.KEY_NUM2);
        p.tap(Canvas.KEY_NUM2);
        // Two downs from 0 reach 2, and three ups go 2, 1, 0 and then wrap to 5.
        assertEquals("wraps to exit", 5, p.game.cursor);
    }
}
