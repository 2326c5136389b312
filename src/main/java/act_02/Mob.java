/*
 * Pooled projectiles and moving objects that fly outward along one of 40 table directions: each
 * update adds speed to distance and sets the position to the spawn origin plus distance times
 * the sine and cosine entries. One of the create overloads claims a free slot from a Mob array and
 * seeds it. update then culls the object by view region, moves it, and ends its flight on tile
 * contact. draw mirrors the parts when the horizontal offset is negative. The static turning flag,
 * turn counter, shooterSide and shooterX are shared by every Mob, and each create call resets the
 * turn state for all of them.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Mob extends Sprite {
   byte state;
   byte speed;
   byte direction;
   short distance;
   short origX;
   short origY;
   short moveMode;
   int animCounter;
   int lifeTime;
   /**
    * Shared by all instances, so one kind-3 mob that strays too far puts every kind-3 mob into the
    * turning branch until the next create resets it.
    */
   static boolean turning = false;
   int turnStep;
   static int shootTurnCounter = 0;
   static byte shooterSide;
   static int shooterX;

   /**
    * Pool slots start inactive; one of the create overloads activates a slot when it is handed
    * out.
    */
   Mob() {
      this.active = false;
   }

   /**
    * Passes when the x coordinate lies within 200 pixels of either side of the 176-pixel-wide view
    * and the y coordinate is strictly inside the 220 rows below viewY. With viewX 0, x from -199
    * to 375 passes. Modes 0 and 1 apply the same test, and any other mode always fails.
    */
   boolean isInRange(int ax, int ay, byte mode) {
      switch(mode) {
      case 0:
         return ax > this.game.viewX - 200 && ax < this.game.viewX + 176 + 200 && ay > this.game.viewY && ay < this.game.viewY + 220;
      case 1:
         return ax > this.game.viewX - 200 && ax < this.game.viewX + 176 + 200 && ay > this.game.viewY && ay < this.game.viewY + 220;
      default:
         return false;
      }
   }

   void update() {
      // Kind-3 objects are also culled by isInRange, using the mode stored by the last create call that
      // set shooterSide.
      if(this.kind == 3 && !this.isInRange(this.posX, this.posY, shooterSide)) {
         this.active = false;
      }

      // Three culling tests: kind 1 with animId 5 or 8 must stay inside viewBounds, and animId 4
      // must stay inside extendedViewBounds. Anything else outside viewBounds is dropped unless it
      // is kind 1 or animId 3. A culled object still moves for the rest of this update.
      if(this.kind == 1 && (this.animId == 5 || this.animId == 8)) {
         if(!Sprite.intersectsBoxes(this.getBounds(), this.game.viewBounds())) {
            this.active = false;
         }
      } else if(this.animId == 4) {
         if(!Sprite.intersectsBoxes(this.getBounds(), this.game.extendedViewBounds())) {
            this.active = false;
         }
      } else if(!Sprite.intersectsBoxes(this.getBounds(), this.game.viewBounds()) && this.kind != 1 && this.animId != 3) {
         this.active = false;
      }

      // offsets use a 40-step sine table in fixed point (>> 6); index + 10 reads the cosine
      switch(this.state) {
      case 0:
         switch(this.kind) {
         case 3:
            if(this.animId != 0) {
               this.distance += this.speed;
               this.lastMove = this.distance * GameLoader.sineTable[this.direction] >> 6;
               this.fallSpeed = this.distance * GameLoader.sineTable[(this.direction + 10) % 40] >> 6;
               this.posX = this.origX + this.lastMove;
               this.posY = this.origY + this.fallSpeed;
            } else {
               // Once the x distance from shooterX exceeds 100, the shared flag turns on and this
               // mob's step becomes -speed. The distance then shrinks through zero, so the position
               // slides back past the origin along the same line.
               if(Math.abs(this.posX - shooterX) > 100) {
                  turning = true;
                  this.turnStep = -this.speed;
               } else if(!turning) {
                  this.turnStep = this.speed;
               }

               if(turning) {
                  // The shared counter is post-incremented, so distance only starts changing once
                  // the counter reaches 6. That is six turning updates counted across all kind-3
                  // mobs.
                  if(shootTurnCounter++ > 5) {
                     this.distance += this.turnStep;
                  }
               } else {
                  this.distance += this.turnStep;
               }

               this.lastMove = this.distance * GameLoader.sineTable[this.direction] >> 6;
               this.fallSpeed = this.distance * GameLoader.sineTable[(this.direction + 10) % 40] >> 6;
               this.posX = this.origX + this.lastMove;
               this.posY = this.origY + this.fallSpeed;
            }
            break;
         default:
            this.distance += this.speed;
            this.lastMove = this.distance * GameLoader.sineTable[this.direction] >> 6;
            this.fallSpeed = this.distance * GameLoader.sineTable[(this.direction + 10) % 40] >> 6;
            this.posX = this.origX + this.lastMove;
            this.posY = this.origY + this.fallSpeed;
         }
         break;
      default:
         break;
      }

      // Ground contact for animId 5: the tile columns are taken from the width inset by 2 pixels
      // on each side. If any tile in that row passes isRisable for the current vertical step, posY
      // snaps to tileY * 16, motion stops and the object is deactivated.
      if(this.animId == 5) {
         int tileXLeft = this.game.tileIndex(this.posX - this.width / 2 + 2);
         int tileXRight = this.game.tileIndex(this.posX + this.width / 2 - 2);
         int tileY = this.game.tileIndex(this.posY);
         boolean collide = false;

         int x;
         for(x = tileXLeft; x <= tileXRight; ++x) {
            if(MapSprite.isRisable(this.game.tileValueAt(x, tileY), this.fallSpeed)) {
               collide = true;
               this.posY = tileY * 16;
               this.fallSpeed = 0;
               break;
            }
         }

         if(collide) {
            this.posY = tileY * 16;
            this.fallSpeed = 0;
            this.speed = 0;
            this.active = false;
         }
      }

      // Runs independently of the block above. A kind-1 object over any tile that isClearTile
      // accepts snaps to the row and spawns an effect 15 pixels lower before being deactivated.
      if(this.kind == 1 && this.animId == 5) {
         int tileXLeft = this.game.tileIndex(this.posX - this.width / 2);
         int tileXRight = this.game.tileIndex(this.posX + this.width / 2);
         int tileY = this.game.tileIndex(this.posY);
         boolean collide = false;

         for(int x = tileXLeft; x <= tileXRight; ++x) {
            if(MapSprite.isClearTile(this.game.tileValueAt(x, tileY))) {
               collide = true;
               break;
            }
         }

         if(collide) {
            this.posY = tileY * 16;
            this.lastMove = 0;
            Effect.spawnAttached(this.posX, this.posY + 15, (short)13, 5, (byte)1, false, false);
            this.active = false;
         }
      }

   }

   void draw(Graphics g) {
      this.advanceFrame();
      // Each frame entry is a run of 4 shorts: an image index, a 1-based clip index into spriteRegions
      // whose signs also feed Sprite.quadrant, and an x and y offset from the position.
      short[] parts = GameLoader.spriteFrames[this.kind][this.frameId];

      for(int i = 0; i < parts.length / 4; ++i) {
         int ic = i * 4;
         short[] cube = GameLoader.spriteRegions[this.kind][Math.abs(parts[ic + 1]) - 1];
         int cx = this.posX + parts[ic + 2];
         int cy = this.posY + parts[ic + 3];
         cy -= this.game.viewY;
         byte flag = Sprite.quadrant(parts[ic], parts[ic + 1]);
         Image gi = this.game.actImages[Math.abs(parts[ic])];
         cx -= this.game.viewX;
         // When moving left, the part is mirrored around posX by subtracting both the offset and
         // the part width. With posX 100, offset 4 and width 10, it is drawn at 86 instead of 104.
         if(this.lastMove >= 0) {
            GameLoader.drawSprite(g, cube, cx, cy, flag, gi);
         } else {
            cx = this.posX - parts[ic + 2] - GameLoader.spriteRegions[this.kind][Math.abs(parts[ic + 1]) - 1][2] - this.game.viewX;
            GameLoader.drawSpriteFlipped(g, cube, cx, cy, flag, gi);
         }
      }

      // Incremented after drawing, so advanceFrame on the next draw sees the new step.
      ++this.frameStep;
   }

   int[] getBounds() {
      return super.getBounds();
   }

   /**
    * Returns null when the pool has no free slot. This overload also writes the shared shooterX
    * and shooterSide, which every kind-3 mob then uses in update. The moveMode value passes through a
    * byte cast, so only values from -128 to 127 survive.
    */
   static Mob create(int angle, int speed, int moveMode, int x, int y, int kind, int animId, Mob[] pool, int side, int fromX, int fromY) {
      Mob m = (Mob)game.findFreeSlot(pool);
      if(m == null) {
         return null;
      } else {
         m.posX = x;
         m.posY = y;
         m.origX = (short)x;
         m.origY = (short)y;
         m.state = 0;
         shooterX = fromX;
         m.direction = (byte)angle;
         m.speed = (byte)speed;
         m.moveMode = (short)(byte)moveMode;
         m.distance = 5;
         shooterSide = (byte)side;
         // Seeding lastMove and fallSpeed lets draw pick the facing before the first update has run.
         m.lastMove = m.distance * GameLoader.sineTable[m.direction] >> 6;
         m.fallSpeed = m.distance * GameLoader.sineTable[(m.direction + 10) % 40] >> 6;
         m.kind = kind;
         m.animId = (byte)animId;
         m.active = true;
         // Resetting the shared turn state here affects every live kind-3 mob, not only the new
         // one.
         shootTurnCounter = 0;
         turning = false;
         return m;
      }
   }

   /**
    * Same setup as the other overloads, but shooterX and shooterSide keep whatever the last caller
    * stored.
    */
   static Mob create(int angle, int speed, int moveMode, int x, int y, int kind, int animId, Mob[] pool) {
      Mob m = (Mob) game.findFreeSlot(pool);
      if (m == null) {
         return null;
      } else {
         m.posX = x;
         m.posY = y;
         m.origX = (short)x;
         m.origY = (short)y;
         m.state = 0;
         m.direction = (byte)angle;
         m.speed = (byte)speed;
         m.moveMode = (short)(byte)moveMode;
         m.distance = 5;
         m.lastMove = m.distance * GameLoader.sineTable[m.direction] >> 6;
         m.fallSpeed = m.distance * GameLoader.sineTable[(m.direction + 10) % 40] >> 6;
         m.kind = kind;
         m.animId = (byte)animId;
         m.active = true;
         shootTurnCounter = 0;
         turning = false;
         return m;
      }
   }

   static Mob create(int angle, int speed, int moveMode, int x, int y, int kind, int animId, Mob[] pool, int facingFlags) {
      Mob m = (Mob) game.findFreeSlot(pool);
      if (m == null) {
         return null;
      } else {
         m.posX = x;
         m.posY = y;
         m.origX = (short)x;
         m.origY = (short)y;
         m.state = 0;
         m.direction = (byte)angle;
         m.speed = (byte)speed;
         m.moveMode = (short)(byte)moveMode;
         // The starting distance is -1 when facingFlags is 0 and 1 otherwise. The object begins one
         // step from its origin, on the side given by that sign.
         if (facingFlags == 0) {
            m.distance = -1;
         } else {
            m.distance = 1;
         }

         m.lastMove = m.distance * GameLoader.sineTable[m.direction] >> 6;
         m.fallSpeed = m.distance * GameLoader.sineTable[(m.direction + 10) % 40] >> 6;
         m.kind = kind;
         m.animId = (byte)animId;
         m.active = true;
         shootTurnCounter = 0;
         turning = false;
         return m;
      }
   }
}
