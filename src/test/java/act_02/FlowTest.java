/*
 * Plays three story paths of the game: a level-7 marker that starts a script and clears the level,
 * a door on level 0, and the last level's four shooters leading to the ending and back to the
 * menu. Each test builds a Play session, places the hero with at, advances ticks and taps keys,
 * then checks GameCanvas fields and GameLoader's shared counters.
 */
package act_02;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Stage events and their scripts with dialogue, doors, cleared levels and the ending. */
@RunWith(Phone.class)
public class FlowTest {
    @Test
    public void aMarkerStartsTheStageScriptWhoseDialogueStarSkipsAndTheLevelIsCleared() {
        Play p = Play.level(7);
        p.at(288, 272);
        // Standing on the marker raises counter 2 at once, before any tick.
        assertEquals("the marker set counter 2", 1, GameLoader.counters[2]);
        p.tick(2);
        assertEquals("script 21 runs", 4, p.game.screenMode);
        assertTrue(p.game.showingText);
        int line = p.game.dialogIndex;
        p.tap(Canvas.KEY_NUM5);
        assertEquals("5 shows the next line", line + 1, p.game.dialogIndex);
        // Star skips the rest of the dialogue, so one tick later the level counts as cleared.
        p.tap(Canvas.KEY_STAR);
        p.tick(1);
        assertEquals("cleared: the upgrade screen", GameCanvas.PAGE_UPGRADE, p.game.page);
        assertEquals("then the level its exit leads to", 8, p.game.nextLevel);
        // Taps 2 twice and then 5 to leave the upgrade screen; only the level that play resumes on
        // is checked.
        p.tap(Canvas.KEY_NUM2);
        p.tap(Canvas.KEY_NUM2);
        p.tap(Canvas.KEY_NUM5);
        p.waitForPlay();
        assertEquals(8, p.game.levelId);
    }

    @Test
    public void aDoorLeadsToTheNextLevel() {
        Play p = Play.newGame();
        p.at(1234, 160);
        p.tap(Canvas.KEY_NUM2);
        // Key 2 at the door switches screenMode to 10 right away, before the next level loads.
        assertEquals(10, p.game.screenMode);
        p.tick(8);
        p.waitForPlay();
        assertEquals(1, p.game.levelId);
        assertEquals(40, p.game.hero.posX);
    }

    @Test
    public void theLastLevelEndsInTheEndingAndReturnsToTheMenu() {
        Play p = Play.level(23);
        int[] shooters = {120, 200, 280, 360};
        for (int i = 0; i < shooters.length; i++) p.at(shooters[i], 112);
        assertEquals(4, GameLoader.counters[6]);
        // At most 60 ticks, stopping as soon as the page leaves play.
        for (int i = 0; i < 60 && p.game.page == GameCanvas.PAGE_PLAY; i++) p.tick(1);
        assertEquals(GameCanvas.PAGE_END, p.game.page);
        assertNotNull(p.game.resultImages[1]);
        // The ending gets 11 ticks before 5 is tapped to leave it.
        p.tick(11);
        p.tap(Canvas.KEY_NUM5);
        assertEquals(GameCanvas.PAGE_MENU, p.game.page);
    }
}
