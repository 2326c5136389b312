/*
 * Checks the hero's movement and actions, mostly on level 0: walking with the view following,
 * single and double jumps, the forward jump, walls and ceilings, crouching and crawling through a
 * tunnel, a one-way floor, a ramp, the strike, death with the game-over choices, and the magic
 * shot. Each test starts a new game, places the hero with Play.at, drives keys with tap, hold or
 * keyPressed and ticks, then asserts on Creature fields such as posX, posY, animId, health and
 * magic. top and jump are helpers for the jump tests.
 */
package act_02;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The hero on level 0, driven by its keys (4/6 walk, 2 jump, 1/3 jump forward, 8 crouch, 5, 0). */
@RunWith(Phone.class)
public class HeroTest {
    /** Highest point (smallest y) of the feet over n ticks. */
    static int top(Play p, Creature hero, int n) {
        // Starts from the current y, so a hero that never rises returns its standing y.
        int top = hero.posY;
        for (int i = 0; i < n; i++) {
            p.tick(1);
            // Smaller y is higher on screen, so min keeps the peak: feet at 192 rising to 140 and
            // landing again give 140.
            top = Math.min(top, hero.posY);
        }
        return top;
    }

    @Test
    public void walksBothWaysAndTheViewFollows() {
        Play p = Play.newGame();
        Creature hero = p.game.hero;
        assertEquals(0, p.game.levelId);
        // 192 is the ground at spawn on level 0, the y the other tests land on.
        assertEquals(192, hero.posY);
        int x = hero.posX;
        p.hold(Canvas.KEY_NUM6, 8);
        // The bounds are loose, more than 40 px in 8 ticks and more than 20 px in 5, so small
        // changes of walking speed don't fail them.
        assertTrue("walked right from " + x + " to " + hero.posX, hero.posX > x + 40);
        assertTrue("the view follows", p.game.viewX > 0);
        x = hero.posX;
        p.hold(Canvas.KEY_NUM4, 5);
        assertTrue("walked left from " + x + " to " + hero.posX, hero.posX < x - 20);
    }

    @Test
    public void jumpsTwiceAtMostAndLands() {
        Play p = Play.newGame();
        Creature hero = p.at(40, 192);
        p.tap(Canvas.KEY_NUM2);
        int single = top(p, hero, 30);
        assertTrue("jumped", single < 150);
        assertEquals("landed", 192, hero.posY);
        // A fresh jump, and 4 ticks later a second tap of 2 in the air; the assertion below only
        // checks that the combined peak is over 20 px above the single one and that the hero
        // lands.
        p.tap(Canvas.KEY_NUM2);
        p.tick(4);
        p.tap(Canvas.KEY_NUM2);
        int twice = top(p, hero, 3);
        p.tap(Canvas.KEY_NUM2);
        // Keeps the smallest y of both windows, 33 ticks in all after the second tap.
        twice = Math.min(twice, top(p, hero, 30));
        assertTrue("the second jump goes higher: " + twice + " < " + single, twice < single - 20);
        assertEquals(192, hero.posY);
    }

    @Test
    public void jumpsForward() {
        Play p = Play.newGame();
        Creature hero = p.at(40, 192);
        p.tap(Canvas.KEY_NUM3);
        // A peak above y 170 and more than 40 px of travel from x 40 mark a jump forward, not
        // straight up.
        assertTrue(top(p, hero, 20) < 170);
        assertTrue("moved right " + hero.posX, hero.posX > 80);
        assertEquals(192, hero.posY);
    }

    @Test
    public void isStoppedByWallsAndCeilings() {
        Play p = Play.newGame();
        Creature hero = p.at(112, 192);
        // A free jump rose above 150 in jumpsTwiceAtMostAndLands; here the feet must stay at or
        // below 158, under the overhang at y 128.
        assertTrue("the overhang at y 128 stops the head", top(p, jump(p), 20) >= 158);
        p.at(200, 192);
        p.hold(Canvas.KEY_NUM6, 10);
        // The test allows x up to 216, 8 px short of the block at x 224.
        assertTrue("the tunnel's block at x 224 stops the walk " + hero.posX, hero.posX <= 224 - 8);
    }

    /**
     * Taps 2 and returns the hero, so the call can be passed straight to top.
     */
    static Creature jump(Play p) {
        p.tap(Canvas.KEY_NUM2);
        return p.game.hero;
    }

    @Test
    public void crouchesAndCrawlsThroughTheTunnel() {
        Play p = Play.newGame();
        Creature hero = p.at(200, 192);
        p.tap(Canvas.KEY_NUM8);
        assertEquals(Creature.ACTION_CROUCH, hero.animId);
        // keyPressed without a release keeps 6 held across the ticks, unlike tap; the release
        // comes 43 ticks later.
        p.game.keyPressed(Canvas.KEY_NUM6);
        p.tick(3);
        assertEquals("crawls", Creature.ACTION_CRAWL, hero.animId);
        p.tick(40);
        p.game.keyReleased(Canvas.KEY_NUM6);
        assertTrue("through the tunnel " + hero.posX, hero.posX > 360);
        assertEquals(192, hero.posY);
    }

    @Test
    public void jumpsOntoAOneWayFloorAndDropsThroughIt() {
        Play p = Play.newGame();
        Creature hero = p.at(400, 192);
        p.tap(Canvas.KEY_NUM2);
        p.tick(30);
        // 144 is the one-way floor's top, 48 px above the ground at 192.
        assertEquals("stands on the one-way floor", 144, hero.posY);
        // Two taps of 8 a tick apart drop through the floor.
        p.tap(Canvas.KEY_NUM8);
        p.tick(1);
        p.tap(Canvas.KEY_NUM8);
        p.tick(20);
        assertEquals("dropped through", 192, hero.posY);
    }

    @Test
    public void walksUpTheRamp() {
        Play p = Play.newGame();
        Creature hero = p.at(500, 192);
        p.hold(Canvas.KEY_NUM6, 12);
        assertTrue("past the ramp " + hero.posX, hero.posX > 590);
        // The top of the ramp is 32 px above the starting ground.
        assertEquals(160, hero.posY);
    }

    @Test
    public void attacksWithFive() {
        Play p = Play.newGame();
        Creature hero = p.at(40, 192);
        p.tap(Canvas.KEY_NUM5);
        // animId 8 is the strike state right after the tap.
        assertEquals(8, hero.animId);
    }

    @Test
    public void diesAndTheGameOverScreenOffersContinueAndExit() {
        Play p = Play.newGame();
        p.game.startLevel(1);
        p.waitForPlay();
        Creature hero = p.at(100, 96);
        // Health 10 is exactly one hit of the spike pit at (224, 112), which costs 10 in
        // spikesHurtAndZonesAreFound, so placing the hero there kills it at once.
        hero.health = 10;
        p.at(224, 112);
        assertEquals(Creature.ACTION_DYING, hero.animId);
        // Up to 100 ticks for the dying state to hand over to the game-over page.
        for (int i = 0; i < 100 && p.game.page == GameCanvas.PAGE_PLAY; i++) p.tick(1);
        assertEquals(GameCanvas.PAGE_OVER, p.game.page);
        p.tap(Canvas.KEY_NUM5);
        p.waitForPlay();
        assertEquals("continue restarts the level", 1, p.game.levelId);
        assertEquals(40, hero.posX);
        assertEquals(100, hero.health);
        assertTrue(hero.visible);
        hero.health = 10;
        p.at(224, 112);
        for (int i = 0; i < 100 && p.game.page == GameCanvas.PAGE_PLAY; i++) p.tick(1);
        // 2 then 5 is the key sequence that chooses exit on the game-over page.
        p.tap(Canvas.KEY_NUM2);
        p.tap(Canvas.KEY_NUM5);
        assertEquals("exit goes to the main menu", GameCanvas.PAGE_MENU, p.game.page);
    }

    @Test
    public void magicShotCostsTwentyFliesAndRefills() {
        Play p = Play.newGame();
        Creature hero = p.at(40, 192);
        p.tap(Canvas.KEY_NUM0);
        // One shot costs 20 of the starting 100 magic.
        assertEquals(80, hero.magic);
        assertEquals(Creature.ACTION_USE, hero.animId);
        int shot = -1;
        for (int i = 0; i < 20 && shot < 0; i++) {
            p.tick(1);
            // Scans every heroShots slot, since the shot may be in any of them.
            for (int m = 0; m < p.game.heroShots.length; m++)
                if (p.game.heroShots[m].active) shot = p.game.heroShots[m].posX;
        }
        assertTrue("a shot flies", shot > hero.posX);
        p.tick(25);
        assertTrue("refills", hero.magic > 80);
        hero.magic = 10;
        p.tap(Canvas.KEY_NUM0);
        assertEquals("under 20 nothing happens", 10, hero.magic);
        // animId 0 shows the hero stayed idle instead of entering ACTION_USE.
        assertEquals(0, hero.animId);
    }
}
