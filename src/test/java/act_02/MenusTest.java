/*
 * Drives the menus with keys: the title screens into the main menu, options, the help and author
 * pages, pause, the upgrade screen after a cleared level, saving and continuing, and exit. menu
 * and choose are the shared helpers; choose moves the cursor down with 8 until it reaches the
 * item, so item numbers are menu positions. The save test relies on a save written by one Play
 * being read by a later Play in the same test.
 */
package act_02;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu's pages, pause, the upgrade screen, save and continue. */
@RunWith(Phone.class)
public class MenusTest {
    /**
     * The key code the game reads for pause and for leaving the options page.
     */
    static final int SOFT_KEY = -6;

    static Play menu() {
        Play p = new Play();
        // 61 ticks pass before 5 is tapped, enough for the opening screens to accept the key.
        p.tick(61);
        p.tap(Canvas.KEY_NUM5);
        assertEquals(GameCanvas.PAGE_MENU, p.game.page);
        return p;
    }

    static void choose(Play p, int item) {
        while (p.game.cursor != item) p.tap(Canvas.KEY_NUM8);
        p.tap(Canvas.KEY_NUM5);
    }

    @Test
    public void optionsSwitchTheMusicOffAndOn() {
        Play p = menu();
        choose(p, 2);
        assertEquals(GameCanvas.PAGE_OPTIONS, p.game.page);
        // On the options page each tap of 5 flips musicOn.
        p.tap(Canvas.KEY_NUM5);
        assertFalse(p.game.musicOn);
        p.tap(Canvas.KEY_NUM5);
        assertTrue(p.game.musicOn);
        p.tap(SOFT_KEY);
        assertEquals(GameCanvas.PAGE_MENU, p.game.page);
    }

    @Test
    public void helpAndAuthorPagesOpenAndClose() {
        Play p = menu();
        choose(p, 3);
        assertEquals(GameCanvas.PAGE_TEXT, p.game.page);
        assertSame(GameLoader.helpTexts, p.game.pageLines);
        assertTrue(GameLoader.helpTexts.length > 0);
        p.tap(Canvas.KEY_NUM5);
        assertEquals(GameCanvas.PAGE_MENU, p.game.page);
        choose(p, 4);
        assertSame(GameLoader.authorTexts, p.game.pageLines);
        assertTrue(GameLoader.authorTexts.length > 0);
    }

    @Test
    public void pauseStopsAndResumesPlay() {
        Play p = Play.newGame();
        p.tap(SOFT_KEY);
        assertEquals(GameCanvas.PAGE_PAUSE, p.game.page);
        int x = p.game.hero.posX;
        p.hold(Canvas.KEY_NUM6, 5);
        assertEquals("frozen while paused", x, p.game.hero.posX);
        p.tap(Canvas.KEY_NUM5);
        assertEquals(GameCanvas.PAGE_PLAY, p.game.page);
        p.tap(SOFT_KEY);
        p.tap(Canvas.KEY_NUM8);
        p.tap(Canvas.KEY_NUM5);
        assertEquals("exit goes to the main menu", GameCanvas.PAGE_MENU, p.game.page);
    }

    @Test
    public void continueWithoutASaveStaysInTheMenu() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // Deletes every record store first, so no earlier save can be found.
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        Play p = menu();
        choose(p, 1);
        assertEquals(GameCanvas.PAGE_MENU, p.game.page);
        assertNotNull(p.game.message);
        // Opening help and leaving it gives the menu a next visit, where the message must be gone.
        choose(p, 3);
        p.tap(Canvas.KEY_NUM5);
        assertNull("shown once, not on the next visit", p.game.message);
    }

    @Test
    public void aClearedLevelSavesAnUpgradeIsBoughtAndContinueResumesThere() throws Exception {
        Play p = Play.newGame();
        // Moves the game straight to state 12, which one tick later shows the upgrade screen as
        // after a cleared level.
        p.game.changeState((byte) 12);
        p.tick(1);
        assertEquals(GameCanvas.PAGE_UPGRADE, p.game.page);
        assertEquals("one point per cleared level", 1, p.game.upgradePoints);
        p.tap(Canvas.KEY_NUM5);
        // The first item spends the single point and raises maxHp from 100 to 120.
        assertEquals("max life raised", 120, p.game.heroA.maxHp);
        p.tap(Canvas.KEY_NUM8);
        p.tap(Canvas.KEY_NUM5);
        // The second item, reached with 8, changes nothing without points: attack stays at 6.
        assertEquals("no points left", 6, p.game.heroA.attack);
        // A new Play in the same test reads the save written when the level was cleared.
        Play again = menu();
        choose(again, 1);
        again.waitForPlay();
        assertEquals("resumes at the level after the cleared one", 1, again.game.levelId);
        assertEquals(120, again.game.heroA.maxHp);
        assertEquals(120, again.game.heroA.health);
    }

    @Test
    public void exitClosesTheGame() {
        Play p = menu();
        choose(p, 5);
        // Exit is seen only through running turning false.
        assertFalse(p.game.running);
    }
}
