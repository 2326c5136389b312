/*
 * Abstract base for sprites that move over the tile map. It resolves pending moves (nextX, nextY)
 * against tiles through collideTiles, which reads tile cells from getAnchor and the box that
 * getTileArea builds from GameLoader size and offset tables for the current kind and animId.
 * Drawing assembles each frame from the quadruples in GameLoader.framePieces, mirroring them by
 * the facing bit in flags. tickScript calls the subclass hooks in a fixed order each tick.
 * tryAttach links the sprite to a PathSprite platform through owner and setRider.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MapSprite
  extends Sprite
{
  static final byte ATTACK_ANIM_ID = 100;
  
  static final byte ATTACK_ANIM_ALT_ID = 101;
  
  static final byte STATE_IDLE = 0;
  
  static final byte STATE_WALK = 1;
  
  static final byte FACING_LEFT = 0;
  
  static final byte FACING_RIGHT = 1;
  
  static final byte PHASE_START = 0;
  
  static final byte PHASE_STEP = 1;
  
  static final byte PHASE_HOLD = 2;
  
  static final byte PHASE_END = 3;
  
  static final byte MODE_NONE = 0;
  
  static final byte MODE_DEFAULT = 0;
  
  byte flags;
  
  byte actType;
  
  byte stateCode;
  
  short boundLeft;
  
  short boundRight;
  
  short boundTop;
  
  short boundBottom;
  
  short waitCount;
  
  short waitLimit;
  
  short scriptId;
  
  short scriptIndex;
  short health;
  byte side;
  byte slopeIndex;
  
  /**
   * When set, collideTiles in mode 0 reports no horizontal block.
   */
  boolean onSlope = false;
  
  boolean inPlay;
  
  /**
   * Non-null means attached. attachTo and attachOwner set it, and detach clears it.
   */
  PathSprite owner = null;
  
  short[] script;
  
  /**
   * Only a blocked rightward move in collideTiles records the blocking cell in tileCol and
   * tileRow.
   */
  int tileCol;
  
  int tileRow;
  
  int dirCode = 0;
  
  byte formCode;
  
  int formIndex;
  
  Image image = null;
  
  MapSprite()
  {
    this.frameStep = 0;
    this.inPlay = true;
    this.visible = true;
  }
  
  /**
   * collideTiles treats these values as blocking in both horizontal directions.
   */
  static boolean isClearTile(int tile)
  {
    return (tile == -1) || (tile == -2) || (tile == 0);
  }
  
  /**
   * Moving down (speed 0 or more) accepts four values. Moving up accepts only -2 and 2.
   */
  static boolean isFallable(int tile, int speed)
  {
    if (speed >= 0) {
      return (tile == -2) || (tile == 2) || (tile == 5) || (tile == -5);
    }
    return (tile == -2) || (tile == 2);
  }
  
  static boolean isSolidTile(int tile)
  {
    return (tile == -1) || (tile == -2);
  }
  
  /**
   * Moving down accepts the same four values as isFallable. Moving up accepts only 2.
   */
  static boolean isRisable(int tile, int speed)
  {
    if (speed >= 0) {
      return (tile == 2) || (tile == -2) || (tile == 5) || (tile == -5);
    }
    return tile == 2;
  }
  
  /**
   * Mode 0 tests horizontal motion and mode 1 tests vertical motion. On a block, it corrects nextX
   * or nextY and returns true. Any other mode, or a lastMove of 0 in mode 0, returns false.
   */
  boolean collideTiles(int mode)
  {
    int i = 0;
    if (mode == 0)
    {
      if (this.onSlope) {
        return false;
      }
      // This is the box width plus its offset for the current animation, read at index animId*2 of
      // each table.
      int i2 = GameLoader.mapSpriteBoxSizes[this.kind][(this.animId << 1)] + GameLoader.mapSpriteBoxOffsets[this.kind][(this.animId << 1)];
      if (this.lastMove > 0)
      {
        int k = getAnchor(2)[1];
        int m = getAnchor(3)[1];
        int n = this.game.tileIndex(this.nextX + i2);
        int j = this.game.tileIndex(this.posX);
        // A move of under 8 pixels tests only the destination column. A longer move scans from the
        // current column to the destination, so with lastMove 10 going from column 5 to column 7,
        // it checks columns 5, 6 and 7.
        if (this.lastMove < 8) {
          j = n;
        }
        for (int i1 = j; i1 <= n; i1++) {
          for (int i3 = k; i3 <= m; i3++)
          {
            int tile = this.game.tileValueAt(i1, i3);
            // Rightward moves also block on -5, while the leftward branch does not.
            if (isClearTile(tile) || (tile == -5))
            {
              // This puts the leading edge on the left edge of the blocking column. With i2 10 and
              // column 7, nextX is 102, so the edge lands at 112, which is 7*16.
              this.nextX = (i1 * 16 - i2);
              this.tileCol = i1;
              this.tileRow = i3;
              return true;
            }
          }
        }
        return false;
      }
      if (this.lastMove < 0)
      {
        int k = getAnchor(0)[1];
        int m = getAnchor(1)[1];
        int n = this.game.tileIndex(this.nextX - i2);
        int j = this.game.tileIndex(this.posX);
        if (this.lastMove > -8) {
          j = n;
        }
        for (int i1 = j; i1 >= n; i1--) {
          for (int i3 = k; i3 <= m; i3++) {
            if (isClearTile(this.game.tileValueAt(i1, i3)))
            {
              // This places the trailing side so that the left edge lines up with the right edge
              // of the blocking column, at (i1+1)*16.
              this.nextX = ((i1 + 1) * 16 + i2);
              return true;
            }
          }
        }
        return false;
      }
    }
    else if (mode == 1)
    {
      if (this.fallSpeed >= 0)
      {
        int[] anchor = getAnchor(5);
        int k = anchor[1];
        int m = k;
        // Faster falls widen the rows tested around the anchor row. With the anchor on row 10,
        // speed 16 tests rows 9 and 10, and speed 22 tests rows 9 to 11.
        if (this.fallSpeed >= 16) {
          m = anchor[1] - 1;
        }
        if (this.fallSpeed >= 21) {
          k = anchor[1] + 1;
        }
        int n = anchor[0];
        for (int j = m; j <= k; j++) {
          if (isFallable(this.game.tileValueAt(n, j), this.fallSpeed))
          {
            // Other kinds snap to the top of the row. Kind 0 snaps only if it is a Creature and
            // Creature.landMode is 0. A kind 0 sprite that is not a Creature keeps scanning the
            // remaining rows.
            if (this.kind != 0)
            {
              this.nextY = (j * 16);
              return true;
            }
            if ((this instanceof Creature))
            {
              if (Creature.landMode == 0)
              {
                this.nextY = (j * 16);
                return true;
              }
              return false;
            }
          }
        }
        return false;
      }
      int[] anchor = getAnchor(6);
      int k = anchor[1];
      int m = anchor[1] + 1;
      // fallSpeed is negative on this branch, so m always equals the anchor row. The loop
      // therefore tests the row below the box top and then the top row itself.
      if (this.fallSpeed <= 16) {
        m = anchor[1];
      }
      int n = anchor[0];
      for (int j = m + 1; j >= k; j--) {
        if (isFallable(this.game.tileValueAt(n, j), this.fallSpeed))
        {
          // This sets the box top to the lower edge of the blocking row, with nextY (the bottom)
          // one box height further down.
          this.nextY = ((j + 1) * 16 + GameLoader.mapSpriteBoxSizes[this.kind][(this.animId * 2 + 1)]);
          return true;
        }
      }
      return false;
    }
    return false;
  }
  
  /**
   * Compares the tile under one getAnchor corner with the given value.
   */
  boolean isTileAt(int corner, int tile)
  {
    int[] anchor = getAnchor(corner);
    if (this.game.tileValueAt(anchor[0], anchor[1]) == tile) {
      return true;
    }
    return false;
  }
  
  MapSprite findActiveSprite()
  {
    // Index 0 is skipped. The first active sprite after it is cast to MapSprite and returned.
    if (this.game.sprites.length > 1)
    {
      for (int i = 1; i < this.game.sprites.length; i++) {
        if (this.game.sprites[i].active) {
          return (MapSprite)this.game.sprites[i];
        }
      }
      return null;
    }
    return null;
  }
  
  abstract void update();
  
  void draw(Graphics g)
  {
    drawFrames(g);
    // frameStep advances only in screen modes 2 and 4, so animations hold their step in other
    // modes.
    if ((this.game.screenMode == 2) || (this.game.screenMode == 4)) {
      this.frameStep++;
    }
  }
  
  void drawFrames(Graphics g)
  {
    int i = 0;
    try
    {
      i = 1;
      short[] parts = GameLoader.framePieces[this.kind][this.frameId];
      i = 2;
      short[] clip = new short[4];
      int camX = this.game.viewX;
      int camY = this.game.viewY;
      int j = 0;
      i = 3;
      // each part takes four entries: image, clip index, x offset, y offset
      for (int m = 0; m < parts.length / 4; m++)
      {
        int n = m * 4;
        // The clip entry is 1-based and signed. Its absolute value minus 1, times 4, picks four
        // region values, so -3 selects entries 8 to 11. Both signed entries go on to quadrant.
        int i3 = (Math.abs(parts[(n + 1)]) - 1) * 4;
        for (int i4 = 0; i4 < 4; i4++) {
          clip[i4] = GameLoader.mapSpriteRegions[this.kind][(i3 + i4)];
        }
        // Facing left mirrors the piece about posX. With posX 100, offset 5, clip width 20 and
        // camX 0, it is drawn at 105 facing right and at 75 facing left, spanning 75 to 95.
        this.drawX = (getFacing((byte)0) == 1 ? this.posX + parts[(n + 2)] - camX : this.posX - parts[(n + 2)] - clip[2] - camX);
        
        this.drawY = (this.posY + parts[(n + 3)] - camY);
        i = 4;
        byte transform = quadrant(parts[n], parts[(n + 1)]);
        i = 5;
        this.image = this.game.actImages[Math.abs(parts[n])];
        
        i = 9;
        prepareFrame();
        if (getFacing((byte)0) == 1)
        {
          i = 10;
          GameLoader.drawSprite(g, clip, this.drawX, this.drawY, transform, this.image);
        }
        else
        {
          i = 11;
          GameLoader.drawSpriteFlipped(g, clip, this.drawX, this.drawY, transform, this.image);
        }
      }
    }
    catch (Exception ex)
    {
      // i holds the last step reached, so the printed number shows where the exception happened.
      System.out.println("-------------------->ex  = " + ex + " debug =  " + i);
    }
  }
  
  abstract void onTick();
  
  abstract void moveByStep(int step);
  
  void tickScript()
  {
    int i = 0;
    try
    {
      i = 1;
      boolean done = isDone();
      i = 2;
      if (done)
      {
        i = 3;
        onTick();
      }
      i = 4;
      // moveByStep runs every tick with scriptIndex, whether or not isDone was true.
      moveByStep(this.scriptIndex);
      i = 5;
      // waitCount counts up only while it is nonzero, and both fields reset once it passes
      // waitLimit. For example, limit 5 clears the timer after it has been read as 6.
      if ((this.waitCount != 0) && 
        (this.waitCount++ > this.waitLimit))
      {
        this.waitCount = 0;
        this.waitLimit = 0;
      }
    }
    catch (Exception ex)
    {
      System.out.println("888888888888888888888ex  = " + ex + " debug = " + i);
    }
  }
  
  abstract boolean isDone();
  
  abstract void setState(byte state);
  
  int[] getBounds()
  {
    return null;
  }
  
  /**
   * For actType 0 or 1, input 0 maps to state 0. Every other combination returns -1.
   */
  byte nextState(byte input)
  {
    switch (this.actType)
    {
    case 0: 
      switch (input)
      {
      case 0: 
        return 0;
      }
      return -1;
    case 1: 
      switch (input)
      {
      case 0: 
        return 0;
      }
      return -1;
    }
    return -1;
  }
  
  /**
   * Only the current position moves, and nextX and nextY are left unchanged.
   */
  void shift(int dx, int dy)
  {
    this.posX += dx;
    this.posY += dy;
  }
  
  /**
   * This returns {left, top, width, height} in pixels, either at the pending target (nextX,
   * nextY) or at the current position.
   */
  int[] getTileArea(boolean atTarget)
  {
    int i = atTarget ? this.nextX : this.posX;
    int j = atTarget ? this.nextY : this.posY;
    int m = 0;
    int i3 = 0;
    int n = 0;
    int i1 = 0;
    
    // This is the left edge relative to x. With offset 4 and width 20, facing right gives x+4 to
    // x+24 and facing left gives x-24 to x-4.
    int k = getFacing((byte)0) == 1 ? GameLoader.mapSpriteBoxOffsets[this.kind][(this.animId << 1)] : -(GameLoader.mapSpriteBoxSizes[this.kind][(this.animId << 1)] + GameLoader.mapSpriteBoxOffsets[this.kind][(this.animId << 1)]);
    if (this.kind == 0)
    {
      if (this.animId == 4)
      {
        if (this.frameId == 21) {
          m = 0;
        }
        if ((this.frameId == 10) || (this.frameId == 11) || (this.frameId == 12) || (this.frameId == 13)) {
          // For these frames the top drops by 16 and the height shrinks by 16, because i1 is
          // subtracted from the top and added to the height.
          i1 = -16;
        }
      }
      else if (this.animId == 5)
      {
        if (this.frameId == 9)
        {
          // Frame 9 narrows the box by 6 and shifts it 6 pixels toward the facing direction.
          n = 6;
          m = getFacing((byte)0) == 1 ? 6 : -6;
        }
      }
    }
    return new int[] { i + k + m, j - GameLoader.mapSpriteBoxSizes[this.kind][((this.animId << 1) + 1)]

      - i1, GameLoader.mapSpriteBoxSizes[this.kind][(this.animId << 1)] - n, GameLoader.mapSpriteBoxSizes[this.kind][((this.animId << 1) + 1)]

      + i1 };
  }
  
  int[] getLinkedRect()
  {
    // Returns null when the tables are absent, when the animation has no sequence (-1), or when
    // the current frameStep has no rectangle (-1). Otherwise the rectangle is offset from
    // posX/posY and mirrored when facing left.
    if (GameLoader.hitSeqIds != null)
    {
      byte b1 = GameLoader.hitSeqIds[this.kind][this.animId];
      if ((b1 != -1) && (GameLoader.hitSeqSteps[this.kind][b1][this.frameStep] != -1))
      {
        byte b2 = GameLoader.hitSeqSteps[this.kind][b1][this.frameStep];
        
        int[] rect = new int[4];
        rect[0] = (this.posX + GameLoader.hitRectTable[this.kind][b2][0]);
        rect[1] = (this.posY + GameLoader.hitRectTable[this.kind][b2][1]);
        rect[2] = GameLoader.hitRectTable[this.kind][b2][2];
        rect[3] = GameLoader.hitRectTable[this.kind][b2][3];
        if (getFacing((byte)0) == 0) {
          rect[0] = (this.posX - GameLoader.hitRectTable[this.kind][b2][0] - rect[2]);
        }
        return rect;
      }
    }
    return null;
  }
  
  int[] getRectForForm()
  {
    if (GameLoader.hitSeqIds != null)
    {
      int i = this.kind;
      // Step and rectangle rows come from formIndex (0 maps to 0, and 1 to 4 map to 11 to 14,
      // while any other value keeps kind). The sequence id is still read from this sprite's kind
      // row.
      switch (this.formIndex)
      {
      case 0: 
        i = 0;
        break;
      case 1: 
        i = 11;
        break;
      case 2: 
        i = 12;
        break;
      case 3: 
        i = 13;
        break;
      case 4: 
        i = 14;
        break;
      }
      byte b1 = GameLoader.hitSeqIds[this.kind][this.animId];
      if ((b1 != -1) && (GameLoader.hitSeqSteps[i][b1][this.frameStep] != -1))
      {
        byte b2 = GameLoader.hitSeqSteps[i][b1][this.frameStep];
        
        int[] rect = new int[4];
        rect[0] = (this.posX + GameLoader.hitRectTable[i][b2][0]);
        rect[1] = (this.posY + GameLoader.hitRectTable[i][b2][1]);
        rect[2] = GameLoader.hitRectTable[i][b2][2];
        rect[3] = GameLoader.hitRectTable[i][b2][3];
        if (getFacing((byte)0) == 0) {
          rect[0] = (this.posX - GameLoader.hitRectTable[i][b2][0] - rect[2]);
        }
        return rect;
      }
    }
    return null;
  }
  
  int[] getRectForFrame()
  {
    if (GameLoader.hitSeqIds != null)
    {
      int i = 0;
      // animId 1 uses the sequence of animation 9, and animId 7 uses that of animation 1.
      if (this.animId == 1) {
        i = 9;
      } else if (this.animId == 7) {
        i = 1;
      } else {
        i = this.animId;
      }
      byte b1 = GameLoader.hitSeqIds[this.kind][i];
      if ((b1 != -1) && (GameLoader.hitSeqSteps[this.kind][b1][this.frameStep] != -1))
      {
        byte b2 = GameLoader.hitSeqSteps[this.kind][b1][this.frameStep];
        
        int[] rect = new int[4];
        rect[0] = (this.posX + GameLoader.hitRectTable[this.kind][b2][0]);
        rect[1] = (this.posY + GameLoader.hitRectTable[this.kind][b2][1]);
        rect[2] = GameLoader.hitRectTable[this.kind][b2][2];
        rect[3] = GameLoader.hitRectTable[this.kind][b2][3];
        if (getFacing((byte)0) == 0) {
          rect[0] = (this.posX - GameLoader.hitRectTable[this.kind][b2][0] - rect[2]);
        }
        return rect;
      }
    }
    return null;
  }
  
  int[] getAnchor(int corner)
  {
    int[] area = getTileArea(true);
    int i = 0;
    int j = 1;
    int k = 2;
    int m = 3;
    
    int n = 0;
    int i1 = 0;
    // Corners 0 to 3 are the top-left, bottom-left, top-right and bottom-right of the target box,
    // where the bottom uses its last pixel row and the right edge adds the width without
    // subtracting 1. Corners 5, 6, 7 and 4 are the target point, the box top, 16 pixels above the
    // point, and 16 pixels above the box top. Any other corner yields pixel 0,0.
    switch (corner)
    {
    case 0: 
      n = area[i];
      i1 = area[j];
      break;
    case 1: 
      n = area[i];
      i1 = area[j] + area[m] - 1;
      break;
    case 2: 
      n = area[i] + area[k];
      i1 = area[j];
      break;
    case 3: 
      n = area[i] + area[k];
      i1 = area[j] + area[m] - 1;
      break;
    case 5: 
      n = this.nextX;
      i1 = this.nextY;
      break;
    case 6: 
      n = this.nextX;
      i1 = this.nextY - GameLoader.mapSpriteBoxSizes[this.kind][((this.animId << 1) + 1)];
      
      break;
    case 7: 
      n = this.nextX;
      i1 = this.nextY - 16;
      break;
    case 4: 
      n = this.nextX;
      i1 = this.nextY - GameLoader.mapSpriteBoxSizes[this.kind][((this.animId << 1) + 1)] - 16;
    }
    return new int[] { this.game.tileIndex(n), this.game.tileIndexSigned(i1) };
  }
  
  boolean tryAttach()
  {
    // Nothing happens unless pressureDoors is loaded. The method returns true only on a new
    // attachment, and a detachment returns false.
    if (this.game.pressureDoors != null)
    {
      if (!isAttached())
      {
        PathSprite platform = this.game.findPlatform(getTileArea(true));
        if (platform == null) {
          return false;
        }
        if ((platform.animId == 2) || (platform.animId == 7)) {
          return false;
        }
        // All three conditions must hold. The sprite must be falling or still, its current box
        // must not overlap the platform box moved down 5 pixels, and posY must be no more than 5
        // below the platform top.
        int i = this.fallSpeed >= 0 ? 1 : 0;
        
        int j = !Sprite.intersectsArea(platform.getBounds()[0], platform.getBounds()[1] + 5, platform.getBounds()[2], platform.getBounds()[3], getTileArea(false)) ? 1 : 0;
        
        int k = this.posY <= platform.getBounds()[1] + 5 ? 1 : 0;
        if ((i != 0) && (j != 0) && (k != 0))
        {
          if (platform.pathType == 11) {
            platform.solid = true;
          }
          attachTo(platform);
          setState(nextState((byte)0));
          // This places the bottom 1 pixel below the platform top.
          this.nextY = (platform.getBounds()[1] + 1);
          return true;
        }
      }
      else if ((!Sprite.intersectsBoxes(getTileArea(false), this.owner.getBounds())) || (this.posY > this.owner.getBounds()[1] + 5))
      {
        detach();
      }
    }
    return false;
  }
  
  void attachTo(PathSprite platform)
  {
    this.owner = platform;
    platform.setRider(this);
  }
  
  void detach()
  {
    // owner must be non-null here. tryAttach calls this only while attached.
    this.owner.setRider(null);
    this.owner = null;
  }
  
  void attachOwner(PathSprite platform)
  {
    this.owner = platform;
    platform.setRider(this);
  }
  
  void releaseOwner(PathSprite platform)
  {
    platform.setRider(null);
    // Only the rider is cleared here, and this.owner stays set.
    platform = null;
  }
  
  boolean isAttached()
  {
    return this.owner != null;
  }
  
  // bit 0 holds the horizontal facing, bit 1 the second axis
  byte getFacing(byte axis)
  {
    if ((axis & 0x1) == 0) {
      return (byte)(this.flags & 0x1);
    }
    return (byte)(this.flags >>> 1 & 0x1);
  }
  
  void setFlagWithIndex(byte axis, byte value, int index)
  {
    if ((axis & 0x1) == 0)
    {
      // The other bit is kept and value is ORed in unmasked, so only 0 or 1 leaves that bit
      // intact.
      this.flags = ((byte)(this.flags & 0x2));this.flags = ((byte)(this.flags | value));
    }
    else
    {
      this.flags = ((byte)(this.flags & 0x1));this.flags = ((byte)(this.flags | value << 1));
    }
    // The camera is recomputed only when this sprite is the camera target.
    if (equals(this.game.cameraTarget)) {
      this.game.updateCamera();
    }
  }
  
  void setFlag(byte axis, byte value)
  {
    if ((axis & 0x1) == 0)
    {
      this.flags = ((byte)(this.flags & 0x2));this.flags = ((byte)(this.flags | value));
    }
    else
    {
      // The horizontal bit is kept and value is shifted into bit 1.
      this.flags = ((byte)(this.flags & 0x1));this.flags = ((byte)(this.flags | value << 1));
    }
    if (equals(this.game.cameraTarget)) {
      this.game.updateCamera();
    }
  }
  
  boolean containsValue(int value, byte[] values)
  {
    for (int i = 0; i < values.length; i++) {
      if (value == values[i]) {
        return true;
      }
    }
    return false;
  }
  
  int applyFacing(int value)
  {
    // This returns the magnitude signed by facing. -3 gives 3 facing right and -3 facing left.
    int i = Math.abs(value);
    return getFacing((byte)0) == 1 ? i : -i;
  }
}
