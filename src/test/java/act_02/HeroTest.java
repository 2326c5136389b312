package act_02;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class HeroTest {
    @Test
    public void walksBothWays() {
        Play p = Play.newGame();
        Creature hero = p.game.hero;
        assertEquals(0, p.game.levelId);
        assertEquals(192, hero.posY);
        int x = hero.posX;
        p.hold(Canvas.KEY_NUM6, 5);
        assertTrue("walked right from " + x + " to " + hero.posX, hero.posX > x + 20);
        x = hero.posX;
        p.hold(Canvas.KEY_NUM4, 5);
        assertTrue("walked left from " + x + " to " + hero.posX, hero.posX < x - 20);
    }
}
