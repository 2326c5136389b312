package act_02;

import javax.microedition.lcdui.Graphics;

public class TileSprite
  extends Sprite
{
  byte flagIndex = 0;
  
  /**
   * tileSpriteRows rows hold x, y, animId and variant in that order.
   */
  TileSprite(int group, int index)
  {
    short[] def = GameLoader.tileSpriteRows[group][index];
    this.posX = def[0];
    this.posY = def[1];
    this.animId = ((byte)def[2]);
    this.flagIndex = ((byte)def[3]);
    // Kind 9 selects this sprite's draw tables.
    this.kind = 9;
    this.active = true;
  }
  
  void update() {}
  
  void draw(Graphics g)
  {
    super.draw(g);
  }
}
