/*
 * Exercises the level objects of the test levels where their levels place them: exits chained
 * level to level, heroB pushing and breaking blocks, a pressure door with its plate, a switch,
 * path and blinking platforms, a conveyor, shooters and collectibles, timed objects, event
 * markers, traps of several subtypes and their boxes, a long-hidden sprite, spikes and zones. Most
 * tests load a level with Play.level, place the hero with at, advance ticks and read GameCanvas
 * arrays and GameLoader's counters. playOut, ground and hurt are shared helpers.
 */
package act_02;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The level objects of the test levels 1..26, each at work where its level puts it. */
@RunWith(Phone.class)
public class ObjectsTest {
    /** The test levels in play order (level 3, the boss level, is tested elsewhere) and where each first exit leads. */
    static final int[][] CHAIN = {{1, 2}, {2, 3}, {4, 5}, {5, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 10}, {10, 11}, {11, 12},
        {12, 13}, {13, 14}, {14, 16}, {16, 19}, {19, 21}, {21, 22}, {22, 24}, {24, 25}, {25, 26}, {26, 23}, {23, -1}};

    /** Ticks while the level plays on (a script, then the level's end). */
    static void playOut(Play p) {
        // Capped at 300 ticks, so a level that never leaves play fails its assertion instead of
        // hanging.
        for (int i = 0; i < 300 && p.game.page == GameCanvas.PAGE_PLAY; i++)
            p.tick(1);
    }

    static boolean ground(GameCanvas g, int x, int y) {
        // Pixel coordinates become tile indices by shifting by 4, that is 16 px tiles: (960, 200)
        // reads tile (60, 12).
        int code = g.tileValueAt(x >> 4, y >> 4);
        // Only these four tile codes count as ground for the heroB check.
        return code == -2 || code == 2 || code == 5 || code == -5;
    }

    @Test
    public void everyLevelLoadsWithItsHeroesOnTheGroundAndLeadsToTheNext() {
        Play p = Play.newGame();
        GameCanvas g = p.game;
        // One game plays every CHAIN level in turn, each started with startLevel.
        for (int[] c : CHAIN) {
            g.startLevel(c[0]);
            p.waitForPlay();
            int y = g.hero.posY;
            p.tick(10);
            // Ten ticks with no change of y and idle animId 0 show the hero already stood on
            // ground at spawn.
            assertTrue("level " + c[0] + ": stands at the spawn", y == g.hero.posY && g.hero.animId == 0);
            // -1 means no exit, matching level 23's row.
            assertEquals("level " + c[0] + ": first exit", c[1], g.exits.length > 0 ? g.exits[0].eventId : -1);
            // Only levels with a swapPoints entry have a heroB to check.
            if (GameLoader.swapPoints[c[0]] != null)
                assertTrue("level " + c[0] + ": heroB on the ground", ground(g, g.heroB.posX, g.heroB.posY));
        }
    }

    @Test
    public void heroBPushesABlockAndTheHeroStandsOnIt() {
        Play p = Play.level(10);
        GameCanvas g = p.game;
        p.at(960, 200);                       // drop onto heroB: it takes over
        p.tick(20);
        // After 20 ticks hero is heroB, so the keys now drive it.
        assertSame(g.heroB, g.hero);
        Walker block = g.blocks[0];
        g.keyPressed(Canvas.KEY_NUM6);
        p.tick(30);
        // animId 6 is heroB's push state while 6 is held.
        assertEquals("pushing", 6, g.heroB.animId);
        g.keyReleased(Canvas.KEY_NUM6);
        assertTrue("the block moved right " + block.posX, block.posX > 1040);
        p.tap(Canvas.KEY_NUM2);               // heroB hands back
        p.tick(30);
        assertSame(g.heroA, g.hero);
        Creature hero = p.at(block.posX, 200);
        p.tick(20);
        // Standing on the block puts the feet 32 px above its posY and makes it the groundTarget.
        assertTrue("stands on the block", hero.posY == block.posY - 32 && hero.groundTarget == block);
    }

    @Test
    public void heroBBreaksABlockWithThreeStrikes() {
        Play p = Play.level(16);
        GameCanvas g = p.game;
        p.at(784, 240);
        p.tick(20);
        assertSame(g.heroB, g.hero);
        Walker block = g.blocks[0];
        // Taps 5, then waits 12 ticks, three times, so each strike ends before the next.
        for (int i = 0; i < 3; i++, p.tick(12))
            p.tap(Canvas.KEY_NUM5);
        assertFalse("broken", block.active);
    }

    @Test
    public void pressureDoorOpensThePlatesWhileStoodOn() {
        Play p = Play.level(2);
        GameCanvas g = p.game;
        Creature hero = p.at(400, 500);
        assertTrue(g.plates[0].active);
        p.tick(10);
        // Dropped from y 500, the hero comes to rest on the door at 545.
        assertEquals("on the door", 545, hero.posY);
        // animId 3 is the held-open state; the plate goes inactive while the door is held.
        assertTrue("held open, the barrier open", g.pressureDoors[0].animId == 3 && !g.plates[0].active);
        p.hold(Canvas.KEY_NUM6, 10);
        p.tick(6);
        assertTrue("walked through " + hero.posX, hero.posX > 440);
        // Once left, the door returns to animId 0 and the plate is active again.
        assertTrue("shut again, the barrier closed", g.pressureDoors[0].animId == 0 && g.plates[0].active);
        p.hold(Canvas.KEY_NUM4, 10);
        // Walking back stops at x 434 or more, against the closed barrier.
        assertTrue("the barrier stops the walk back " + hero.posX, hero.posX >= 434);
    }

    @Test
    public void theSwitchOnLevel6LeadsToLevel8() {
        Play p = Play.level(6);
        p.at(300, 128);
        p.tap(Canvas.KEY_NUM5);               // a strike: target 1 -> other.txt row 0 -> level 8
        p.waitForPlay();
        assertEquals(8, p.game.levelId);
    }

    @Test
    public void pathPlatformsCarryTheHero() {
        Play p = Play.level(5);
        GameCanvas g = p.game;
        PathSprite ellipse = g.movingPlatforms[0];
        Creature hero = p.at(326, 96);        // jump from the ledge's edge as the ellipse comes near
        p.tick(6);
        p.tap(Canvas.KEY_NUM3);
        // Waits up to 20 ticks for owner to be set, the sign of landing on a platform.
        for (int i = 0; i < 20 && hero.owner == null; i++)
            p.tick(1);
        assertSame("on the ellipse", ellipse, hero.owner);
        int minX = hero.posX, maxX = hero.posX;
        for (int i = 0; i < 20; i++) {
            p.tick(1);
            // Riding keeps the feet one px below the platform's posY on every tick.
            assertEquals(ellipse.posY + 1, hero.posY);
            minX = Math.min(minX, hero.posX);
            maxX = Math.max(maxX, hero.posX);
        }
        // A spread of over 40 px in x during 20 ticks shows the ellipse carried the hero.
        assertTrue("carried round", maxX - minX > 40);
        PathSprite line = g.movingPlatforms[1];
        // Placed 24 px into the second platform and 20 px above it, to fall onto it.
        hero = p.at(line.posX + 24, line.posY - 20);
        p.tick(5);
        assertSame("on the point path", line, hero.owner);
        int x = hero.posX, y = hero.posY;
        p.tick(30);
        // Over 30 ticks the point path moves the rider more than 30 px right and 10 px up.
        assertTrue("carried up and right", hero.posX > x + 30 && hero.posY < y - 10);
        assertEquals(line.posY + 1, hero.posY);
    }

    @Test
    public void blinkingPlatformVanishesAndComesBack() {
        Play p = Play.level(6);
        PathSprite platform = p.game.movingPlatforms[0];
        Creature hero = p.at(496, 80);
        p.tick(3);
        // 97 is the y of feet standing on the blinking platform.
        assertEquals("stands on it", 97, hero.posY);
        p.tick(10);
        // solid turning false is what lets the hero fall to the pit at 160.
        assertFalse("gone", platform.solid);
        p.tick(10);
        assertEquals("fell into the pit", 160, hero.posY);
        p.tick(20);
        assertTrue("back", platform.solid && platform.visible);
    }

    @Test
    public void conveyorCarriesTheHeroRight() {
        Play p = Play.level(7);
        Creature hero = p.at(110, 272);
        // isMounted is already true on being placed on the conveyor.
        assertTrue(hero.isMounted());
        p.tick(20);
        // Over 20 ticks the belt moves the idle hero at least 60 px, from 110 to 170.
        assertTrue("carried " + hero.posX, hero.posX >= 170 && hero.posY == 272 && hero.animId == 0);
    }

    @Test
    public void shootersSendCollectiblesGiveACoinAndAShield() {
        Play p = Play.level(8);
        GameCanvas g = p.game;
        Creature hero = p.at(200, 128);
        // Touching shooterObjects[0] deactivates it and launches all ten shooterShots at once.
        assertFalse("touched", g.shooterObjects[0].active);
        for (int i = 0; i < 10; i++)
            assertTrue("flies", g.shooterShots[i].active);
        p.tick(60);
        for (int i = 0; i < 10; i++)
            assertFalse("arrived at the counter", g.shooterShots[i].active);
        // Each of the ten shots adds one coin on arrival.
        assertEquals("the count rose by 10", 10, g.heroA.coinsCollected);
        p.at(300, 128);
        assertEquals("a coin", 11, g.heroA.coinsCollected);
        p.tick(10);
        assertFalse("the coin flew to the corner", g.shooterObjects[1].active);
        p.at(1445, 256);
        // At (1445, 256) the shield is picked up; a hit of 10 then leaves health at 100.
        assertTrue("invincible", hero.invulnerable);
        hero.receiveHit(10);
        assertEquals(100, hero.health);
    }

    @Test
    public void fourTimedObjectsBrokenClearLevel12() {
        Play p = Play.level(12);
        GameCanvas g = p.game;
        for (int k = 0; k < 4; k++) {
            ScreenObject o = g.timerObjects[k];
            // The hero stands on each object and strikes it three times, ten ticks apart.
            p.at(o.posX, o.posY);
            for (int s = 0; s < 3; s++, p.tick(10))
                p.tap(Canvas.KEY_NUM5);
            assertFalse("broken", o.active);
            // counters[3] counts the broken objects, 1 to 4.
            assertEquals(k + 1, GameLoader.counters[3]);
        }
        // The fourth break starts script 20, seen as screenMode 4.
        assertEquals("script 20 plays", 4, g.screenMode);
        playOut(p);
        assertEquals("cleared, on to level 13", 13, g.nextLevel);
    }

    @Test
    public void markersSetTheirCounterAndClearTheirLevel() {
        // Each row: the level, the counter its marker sets, and the level its clearing leads to.
        int[][] markers = {{7, 2, 8}, {11, 5, 12}, {19, 8, 21}};
        for (int[] m : markers) {
            Play p = Play.level(m[0]);
            GameCanvas g = p.game;
            // Only the first marker of each level is checked; its flagIndex must equal the row's
            // counter.
            TileSprite marker = g.eventMarkers[0];
            assertEquals(m[1], marker.flagIndex);
            p.at(marker.posX, marker.posY);
            assertEquals(1, GameLoader.counters[m[1]]);
            assertEquals("its script plays", 4, g.screenMode);
            playOut(p);
            assertEquals("level " + m[0] + " cleared", m[2], g.nextLevel);
        }
    }

    @Test
    public void theFourShootersOfLevel23EndTheGame() {
        Play p = Play.level(23);
        GameCanvas g = p.game;
        for (int i = 0; i < 4; i++)
            p.at(g.shooterObjects[i].posX + 7, 112);
        assertEquals(4, GameLoader.counters[6]);
        playOut(p);
        assertEquals("the ending", GameCanvas.PAGE_END, g.page);
    }

    /** Stands the hero at (x, y) of the level and returns the health lost in n ticks. */
    static int hurt(int level, int x, int y, int n) {
        Play p = Play.level(level);
        Creature hero = p.at(x, y);
        p.tick(n);
        // Loss is measured from maxHp, so it assumes the hero starts at full health.
        return hero.maxHp - hero.health;
    }

    @Test
    public void trapsOfEverySubtypeAct() {
        Play p = Play.level(1);                    // subtype 5: blinks, then drops onto the hero below
        RectUtil drop = p.game.traps[0];
        p.at(416, 96);
        p.tick(4);
        // Past y 32 after 4 ticks means the trap has begun to fall.
        assertTrue("falling " + drop.posY, drop.posY > 32);
        p.tick(4);
        // Four more ticks bring it onto the hero: 100 minus 10.
        assertEquals(90, p.game.hero.health);
        p = Play.level(14);                        // subtype 6: a beam that blinks
        boolean on = false, off = false;
        for (int i = 0; i < 12; i++, p.tick(1)) {
            // getBounds is null while the beam is off, so both states must show within 12 ticks.
            on |= p.game.traps[2].getBounds() != null;
            off |= p.game.traps[2].getBounds() == null;
        }
        assertTrue(on && off);
        p = Play.level(9);                         // subtype 10: a piston going up and down
        // For the piston, climb is the value that changes as it moves.
        int c = p.game.traps[3].climb;
        p.tick(5);
        assertTrue(p.game.traps[3].climb != c);
        // Each hurt call loads its own level, stands the hero in the trap's path and expects some
        // health lost.
        assertTrue("subtype 1 swings", hurt(24, 1008, 128, 14) > 0);
        assertTrue("subtype 3 stabs", hurt(8, 1370, 256, 10) > 0);
        assertTrue("subtype 6 burns", hurt(14, 128, 256, 14) > 0);
        assertTrue("subtype 10 crushes", hurt(9, 199, 880, 40) > 0);
    }

    @Test
    public void trapBoxesStayInsideTheirTables() {
        RectUtil swing = Play.level(24).game.traps[0];      // subtype 1
        swing.animId = 2;
        swing.frameId = 9;
        int[] box = swing.getBounds();
        // With animId 2 and frame 9 the box comes from pair 2: left edge posX - 43 + 7, top posY -
        // 39 + 10.
        assertEquals("pair 2 of the swing", swing.posX - 43 + 7, box[0]);
        assertEquals(swing.posY - 39 + 10, box[1]);
        swing.animId = 0;
        swing.frameId = 8;
        // animId 0 with frame 8 reads pair 1, whose left edge is posX - 65 + 7.
        assertEquals("pair 1", swing.posX - 65 + 7, swing.getBounds()[0]);
        RectUtil stab = Play.level(8).game.traps[0];        // subtype 3
        stab.animId = 6;
        stab.frameId = 8;
        box = stab.getBounds();
        // For the stab trap, animId 6 and frame 8 give a box starting 34 px right of and 43 px
        // above its position.
        assertEquals("frame 2 reads pair 1 of row 0", stab.posX + 34, box[0]);
        assertEquals(stab.posY - 43, box[1]);
    }

    @Test
    public void aPatrollingTrapRunsBetweenItsLimits() {
        RectUtil door = Play.level(24).game.traps[0];
        int x = door.posX;
        door.subtype = 4;                                   // subtype 4 moves traps[trapRow], itself
        door.patrolMinX = (short) (x - 40);
        door.patrolMaxX = (short) (x + 8);
        // Steps of 4 starting rightward; update is called directly, with no game tick.
        door.stepSize = 4;
        door.direction = door.dirRight;
        int min = x, max = x;
        for (int i = 0; i < 40; i++) {
            door.update();
            min = Math.min(min, door.posX);
            max = Math.max(max, door.posX);
        }
        // From x the trap reaches x + 4, x + 8, then x + 12, one step past the upper limit, before
        // turning; 13 steps down from x + 12 land exactly on x - 40.
        assertEquals("up to the upper limit", x + 12, max);
        assertEquals("and back down to the lower one", x - 40, min);
    }

    @Test
    public void aSpriteHiddenForLongIsDrawnAgain() {
        Play p = Play.level(12);
        ScreenObject o = p.game.timerObjects[0];
        o.visible = false;
        // 130 draws while hidden, then one visible draw; frameStep must not have gone negative.
        for (int i = 0; i < 130; i++)
            o.draw(p.screen);
        o.visible = true;
        o.draw(p.screen);
        assertTrue(o.frameStep >= 0);
    }

    @Test
    public void spikesHurtAndZonesAreFound() {
        // Level 1's spike pit costs 10 within 3 ticks.
        assertEquals("the spike pit", 10, hurt(1, 224, 112, 3));
        Play p = Play.level(13);
        p.at(900, 256);
        // On level 13, x 900 is outside the zone and 984 inside it.
        assertFalse(p.game.inZone);
        p.at(984, 256);
        assertTrue(p.game.inZone);
    }
}
