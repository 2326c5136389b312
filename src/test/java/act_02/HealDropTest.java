package act_02;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Level 4's boss (level4.txt bossBuilds row 0: Enemy actType 2, variant 1, kind 10, at x 640 on the
 * lower ground, y 272), played: its script (face the hero and fire, walk to x 560, ...), its shot,
 * its death by the hero's magic (40) and sword, and the heal its death effect drops.
 */
@RunWith(Phone.class)
public class HealDropTest {
    Play p;
    Enemy boss;

    /** A new game on level 4, with the hero standing at x on the lower ground. */
    Creature start(int x) {
        p = Play.level(4);
        assertEquals("the hero and one boss", 2, p.game.sprites.length);
        boss = (Enemy) p.game.sprites[1];
        assertTrue(boss.actType == 2 && boss.variant == 1 && boss.kind == 10 && boss.alive);
        return p.at(x, 272);
    }

    @Test
    public void itFiresAtTheHeroAndWalksByItsScript() {
        Creature hero = start(500);
        Mob m = null;
        for (int i = 0; i < 40 && (m = p.enemyShot()) == null; i++) p.tick(1);
        assertNotNull("a shot in enemyShots", m);
        assertEquals("fired in state 6", 6, boss.animId);
        assertEquals("from x 640, facing the hero", 640 - 16, m.origX);
        assertTrue(m.kind == 1 && m.animId == 4 && m.posY == 272 - 25);
        int x = m.posX;
        p.tick(1);
        assertEquals("flies left, 12 px a tick", x - 12, m.posX);
        for (int i = 0; i < 20 && hero.health == 100; i++) p.tick(1);
        assertEquals("the shot hit", 92, hero.health);
        assertFalse("and is gone", m.active);
        for (int i = 0; i < 10 && boss.animId != 3; i++) p.tick(1);
        assertEquals("walks", 3, boss.animId);
        for (int i = 0; i < 60 && boss.animId == 3; i++) p.tick(1);
        assertEquals("to x 560", 560, boss.posX);
        assertEquals("on the ground", 272, boss.posY);
    }

    @Test
    public void itsHitRectFollowsTheFrameStep() {
        start(500);
        boss.animId = 7;                // borrows the slot of state 1, the strike
        boss.frameStep = 2;
        assertEquals("the blade (hitrect 1), not the body", 26, boss.getRectForFrame()[2]);
    }

    @Test
    public void killedByTheHeroItDropsAHealThatHeals() {
        Creature hero = start(500);
        p.tap(Canvas.KEY_NUM0);
        for (int i = 0; i < 40 && boss.health == 100; i++) p.tick(1);
        assertEquals("a magic shot deals 40", 60, boss.health);
        // stunned, it hits back (its script 2: face, lunge, strike), then goes on with its script 3
        for (int i = 0; i < 90 && (boss.scriptId != 3 || boss.animId != 6); i++) p.tick(1);
        boss.health = 6;
        GameLoader.random = new java.util.Random(1);   // first roll 11: GameLoader.stepFlags[11] = 0, a drop
        p.at(boss.posX + (boss.getFacing((byte) 0) == 1 ? 40 : -40), 272);   // in its box (BOX_TABLE 0), in front
        p.tap(Canvas.KEY_NUM5);
        assertTrue("the sword killed it", boss.dead && boss.health <= 0);
        assertEquals("dying", 11, boss.animId);
        Bullet drop = null;
        boolean blast = false;
        for (int i = 0; i < 40 && drop == null; i++) {
            p.tick(1);
            for (Effect e : p.game.effects)
                blast |= e.active && e.kind == 12 && e.animId == 5;
            for (Bullet b : p.game.healDrops)
                if (b.active) drop = b;
        }
        assertFalse("died", boss.alive);
        assertTrue("the death effect (sprite 12 anim 5)", blast);
        assertNotNull("its death effect dropped a heal", drop);
        p.tick(2);
        assertEquals("where it died", boss.posX, drop.posX);
        assertEquals("landed on the ground", 272, drop.posY);
        p.at(drop.posX - 40, 272).setFlag((byte) 0, (byte) 1);
        hero.health = 60;
        assertTrue("not yet touched", drop.active);
        for (int i = 0; i < 20 && drop.active; i++) p.hold(Canvas.KEY_NUM6, 1);
        assertEquals("touching it heals 20", 80, hero.health);
        assertFalse("and it is gone", drop.active);
    }
}
