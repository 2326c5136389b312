/*
 * A falling projectile. launch places it and starts a downward drop, and update moves it by
 * dropSpeed and stops it at the first tile row that isRisable accepts. draw animates it with posX
 * as its horizontal centre and posY as its bottom edge.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Bullet
  extends Sprite
{
  byte dropId;
  Effect linked = null;
  int dropSpeed = 0;
  byte[] frameSeq = { 0, 0, 1, 1, 0, 0, 1, 1 };
  int frameIndex = 0;
  
  Bullet()
  {
    this.active = false;
  }
  
  void launch(int x, int y, byte dropId)
  {
    this.posX = x;
    this.posY = y;
    this.width = 22;
    this.height = 11;
    this.dropId = dropId;
    this.dropSpeed = 7;
    this.active = true;
    // The effect is spawned 1 pixel left of and 8 pixels below the launch point, and it is
    // independent of linked, which reset clears.
    Effect.spawn(this.posX - 1, this.posY + 8, 2, 12, 0);
  }
  
  void update()
  {
    this.posY += this.dropSpeed;
    // Columns are taken 2 pixels inside each edge. With width 22 and posX 100, the scan covers
    // pixels 91 to 109.
    int i = this.game.tileIndex(this.posX - this.width / 2 + 2);
    int j = this.game.tileIndex(this.posX + this.width / 2 - 2);
    int k = this.game.tileIndex(this.posY);
    boolean landed = false;
    for (int m = i; m <= j; m++) {
      if (MapSprite.isRisable(this.game.tileValueAt(m, k), this.fallSpeed))
      {
        landed = true;
        this.posY = (k * 16);
        this.fallSpeed = 0;
        break;
      }
    }
    if (landed)
    {
      // Row k starts at pixel k*16, so the bottom edge comes to rest on the top of that tile row.
      this.posY = (k * 16);
      this.fallSpeed = 0;
      this.dropSpeed = 0;
    }
  }
  
  void draw(Graphics g)
  {
    g.setClip(0, 0, 176, 220);
    if (this.dropId != -1)
    {
      // The index is compared before it is incremented. At 7 it becomes 8 and is reset to 0, so
      // the drawn entries cycle through 1 to 7 and then 0.
      if (this.frameIndex++ >= this.frameSeq.length - 1) {
        this.frameIndex = 0;
      }
      this.game.drawFrame(g, this.posX - this.game.viewX - this.width / 2, this.posY - this.game.viewY - this.height, 25, 12, this.frameSeq[this.frameIndex], this.game.tImages[2]);
    }
  }
  
  int[] getBounds()
  {
    return new int[] { this.posX - this.width / 2, this.posY - this.height, this.width, this.height };
  }
  
  void reset()
  {
    this.active = false;
    if (this.linked != null) {
      this.linked.active = false;
    }
  }
}
