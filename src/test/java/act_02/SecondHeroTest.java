/*
 * Plays level 0 through Play to check swapping control between heroA and heroB. heroB stands at x
 * 1120, so dropping the hero from above that point makes it land on heroB; within 15 ticks
 * game.hero becomes heroB and heroA leaves play. Key 2 starts ACTION_SWAP, and 20 ticks later
 * control is back with heroA. The second test checks that starting level 1 gives control back to
 * heroA, and that spikes there take health down to 90.
 */
package act_02;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** heroB, built at the level's swap point: falling onto it hands over control, key 2 hands it back. */
@RunWith(Phone.class)
public class SecondHeroTest {
    @Test
    public void landingOnHeroBHandsOverAndKeyTwoHandsBack() {
        Play p = Play.newGame();
        Creature heroB = p.game.heroB;
        assertNotNull("level 0 has a swap point", heroB);
        assertEquals(1120, heroB.posX);
        assertEquals(9, heroB.formCode);
        p.at(1120, 100);
        p.tick(15);
        assertSame("heroB has control", heroB, p.game.hero);
        assertFalse(p.game.heroA.inPlay);
        int step = p.game.heroA.frameStep;
        p.tick(10);
        // Frames advance only while paint draws a creature, so an unchanged frameStep after 10
        // ticks shows that heroA was not drawn.
        assertEquals("hidden heroA is not drawn", step, p.game.heroA.frameStep);
        int x = heroB.posX;
        p.hold(Canvas.KEY_NUM6, 5);
        assertTrue("heroB walks " + x + " -> " + heroB.posX, heroB.posX > x + 5);
        p.tap(Canvas.KEY_NUM2);
        assertEquals(Creature.ACTION_SWAP, heroB.animId);
        p.tick(20);
        assertSame("back to heroA", p.game.heroA, p.game.hero);
        assertTrue(p.game.heroA.inPlay);
    }

    @Test
    public void onTheNextLevelTheHeroIsNoLongerCarried() {
        Play p = Play.newGame();
        p.at(1120, 100);
        p.tick(15);
        assertSame(p.game.heroB, p.game.hero);
        p.game.startLevel(1);
        p.waitForPlay();
        assertSame(p.game.heroA, p.game.hero);
        p.at(224, 112);
        p.tick(3);
        assertEquals("the spikes hurt", 90, p.game.hero.health);
    }
}
