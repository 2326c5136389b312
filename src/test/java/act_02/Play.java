package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Drives the canvas as its thread and a player do: ticks, paints (frames advance there) and keys. */
class Play {
    final GameCanvas game;
    final Graphics screen = Image.createImage(176, 220).getGraphics();

    Play() {
        GameMIDlet midlet = new GameMIDlet();
        MIDletBridge.registerMIDletAccess(new MIDletAccess(midlet) {
            public void startApp() {}
            public void pauseApp() {}
            public void destroyApp(boolean unconditional) {}
        });
        MIDletBridge.setCurrentMIDlet(midlet);
        game = new GameCanvas(midlet);
        game.init();
        // Level loads run at once on this thread, so each test sees them finished.
        game.loader = new GameLoader() {
            void startTask(int id) {
                taskId = id;
                run();
            }
        };
        Sprite.setup(game, game.loader);
    }

    /** Through the logos, the music prompt (no) and the main menu's new game to level 0. */
    static Play newGame() {
        Play p = new Play();
        p.tap(Canvas.KEY_NUM5);
        p.tap(Canvas.KEY_NUM8);
        p.tap(Canvas.KEY_NUM5);
        p.tap(Canvas.KEY_NUM5);
        p.tap(Canvas.KEY_NUM5);
        p.waitForPlay();
        return p;
    }

    /** A new game, then straight to level n. */
    static Play level(int n) {
        Play p = newGame();
        p.game.startLevel(n);
        p.waitForPlay();
        return p;
    }

    /** The first active enemy shot, or null. */
    Mob enemyShot() {
        for (int i = 0; i < game.enemyShots.length; i++)
            if (game.enemyShots[i].active) return game.enemyShots[i];
        return null;
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
            game.paint(screen);
        }
    }

    /** A press and release within one tick. */
    void tap(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
        tick(1);
    }

    /** Held for n ticks. */
    void hold(int key, int n) {
        game.keyPressed(key);
        tick(n);
        game.keyReleased(key);
        tick(1);
    }

    void waitForPlay() {
        for (int i = 0; i < 500 && game.page != GameCanvas.PAGE_PLAY; i++) {
            tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Puts the hero standing at (x, y) of the current level. */
    Creature at(int x, int y) {
        game.placeHero(game.hero, x, y);
        tick(2);
        return game.hero;
    }
}
