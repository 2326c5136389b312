/*
 * Plays level 3 through the Play helper with the hero on the floor at y 192 and steps the game
 * tick by tick. It checks the boss's walk and return, its thrown shot and touch damage, damage
 * from the hero's sword and magic with blinking, and its death, which leads through the upgrade
 * page to level 4. A last test does the same for a summon on level 13.
 */
package act_02;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Level 3's boss (person.txt row 1, kind 2, at x 320 on the floor y 192), played: its script (a
 * pause, then throw, charge left to x 64, throw, walk back to x 320, throw, rest), its boomerang,
 * its touch, the hero's sword (5) and magic (0), and its death, which clears the level.
 */
@RunWith(Phone.class)
public class BossTest {
    Play p;
    Enemy boss;

    /** A new game on level 3, with the hero standing at x on the floor. */
    Creature start(int x) {
        p = Play.level(3);
        assertEquals(3, p.game.levelId);
        // Slot 0 is the hero, so a length of 2 means exactly one enemy.
        assertEquals("the hero and one boss", 2, p.game.sprites.length);
        boss = (Enemy) p.game.sprites[1];
        return p.at(x, 192);
    }

    @Test
    public void theBossFollowsItsScript() {
        start(40);
        assertEquals(1, boss.actType);
        assertTrue(boss.alive);
        assertEquals(120, boss.health);
        assertEquals(320, boss.posX);
        assertEquals(192, boss.posY);
        // Waits up to 60 ticks for the walk state, then checks that one tick moves the boss 9 px
        // left.
        for (int i = 0; i < 60 && boss.animId != 1; i++) p.tick(1);
        assertEquals("walks", 1, boss.animId);
        int x = boss.posX;
        p.tick(1);
        assertEquals("left, 9 px a tick", x - 9, boss.posX);
        for (int i = 0; i < 40 && boss.animId == 1; i++) p.tick(1);
        assertEquals("charged left to x 64", 64, boss.posX);
        assertEquals("stays on the floor", 192, boss.posY);
        // The next walk is the way back: wait for it to begin, then for it to end.
        for (int i = 0; i < 40 && boss.animId != 1; i++) p.tick(1);
        for (int i = 0; i < 40 && boss.animId == 1; i++) p.tick(1);
        assertEquals("and walked back home", 320, boss.posX);
    }

    @Test
    public void itThrowsABoomerangThatHurts() {
        Creature hero = start(250);
        Mob m = null;
        // Polls for up to 40 ticks until the first active enemy shot appears.
        for (int i = 0; i < 40 && m == null; i++) {
            p.tick(1);
            m = p.enemyShot();
        }
        assertNotNull("a shot in enemyShots", m);
        assertEquals("thrown in state 8", 8, boss.animId);
        assertEquals(3, m.kind);
        assertEquals(boss.posY - 13, m.posY);
        int x = m.posX;
        p.tick(2);
        assertTrue("flies towards the hero", m.posX < x);
        // A drop from 100 to 92 is 8 damage.
        for (int i = 0; i < 20 && hero.health == 100; i++) p.tick(1);
        assertEquals("the shot hit", 92, hero.health);
        assertEquals("from where it stood", 320, boss.posX);
    }

    @Test
    public void touchingItHurts() {
        Creature hero = start(120);
        // At x 120 the hero stands in the charge's path, so it is hurt by touch while no shot is
        // out.
        for (int i = 0; i < 90 && hero.health == 100; i++) p.tick(1);
        assertEquals(92, hero.health);
        assertEquals("hit by the charge", 1, boss.animId);
        assertTrue(Math.abs(boss.posX - hero.posX) < 40);
        assertNull("not by a shot", p.enemyShot());
    }

    @Test
    public void theSwordHurtsItAndItBlinks() {
        start(290);
        p.tap(Canvas.KEY_NUM5);
        // Six ticks let the swing land: 120 - 6 = 114.
        p.tick(6);
        assertEquals("one hit of the hero's attack (6)", 120 - 6, boss.health);
        assertTrue("blinks", boss.blinkTimer > 0);
        boolean hidden = false;
        // Blinking toggles visible, so at least one of the next four ticks must hide the boss.
        for (int i = 0; i < 4; i++) {
            p.tick(1);
            hidden |= !boss.visible;
        }
        assertTrue("blinks", hidden);
    }

    @Test
    public void aMagicShotHurtsItAndItBlinks() {
        start(200);
        p.tap(Canvas.KEY_NUM0);
        for (int i = 0; i < 30 && boss.health == 120; i++) p.tick(1);
        assertEquals("a magic shot deals 40", 80, boss.health);
        assertEquals("hurt", 17, boss.animId);
        assertTrue("blinks", boss.blinkTimer > 0);
    }

    @Test
    public void atZeroHealthItDiesAndTheLevelIsCleared() {
        start(290);
        // Health equal to the attack of 6 makes one sword hit lethal.
        boss.health = 6;
        p.tap(Canvas.KEY_NUM5);
        p.tick(1);
        assertTrue(boss.dead);
        assertEquals("dying", 14, boss.animId);
        // The page leaves PAGE_PLAY once the level is cleared and loading starts.
        for (int i = 0; i < 60 && p.game.page == GameCanvas.PAGE_PLAY; i++) p.tick(1);
        assertFalse(boss.alive);
        assertEquals(1, p.game.killCount);
        boolean blast = false;
        for (Effect e : p.game.effects)
            blast |= e.active && e.kind == 12 && e.animId == 5;
        assertTrue("the death effect", blast);
        assertEquals("level cleared", 12, p.game.screenMode);
        assertEquals("on to the first exit's level", 4, p.game.nextLevel);
        p.tick(2);
        assertEquals(GameCanvas.PAGE_UPGRADE, p.game.page);
        // Three downs move the cursor from 0 to 3, the finish item, and 5 then picks it.
        for (int i = 0; i < 3; i++) p.tap(Canvas.KEY_NUM8);
        p.tap(Canvas.KEY_NUM5);
        p.waitForPlay();
        assertEquals("\"finish upgrading\" plays level 4", 4, p.game.levelId);
    }

    @Test
    public void aSummonStandsAndAMagicShotHurtsIt() {
        p = Play.level(13);
        Enemy summon = (Enemy) p.game.sprites[1];
        assertEquals("built from summonBuilds", 3, summon.actType);
        assertTrue(summon.alive);
        // On level 13 the floor is at y 256.
        p.at(200, 256);
        p.tap(Canvas.KEY_NUM0);
        p.tick(16);
        assertEquals(60, summon.health);
        assertEquals("hurt", 17, summon.animId);
    }
}
