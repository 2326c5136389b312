/*
 * One sprite class serving four map-object variants, chosen by the constructor's s and kept in
 * variant: 0 loads from exitRows, 1 from objMatrixI, 2 from plateRows and 3 from spriteDefs. For
 * variant 3, the subtype field selects the behaviour. getBounds, update and draw all
 * dispatch first on variant and then, for variant 3, on subtype. Variant 0 hands its exit values to the
 * game when the hero touches it, and variant 2 switches all plates on or off. Variant-3 subtypes
 * blink then drift, move or lift the trap whose index equals their row, oscillate, or fire
 * Mob projectiles at the hero.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RectUtil extends Sprite {
   static final byte STATE_ARMED = 0;
   static final byte STATE_FIRED = 1;
   static final byte STATE_HIT = 2;
   static final byte STATE_DONE = 3;
   static final byte MODE_IDLE = 0;
   static final byte MODE_RUN = 1;
   static final byte MODE_WAIT = 2;
   static final byte MODE_JUMP = 3;
   short trapIndex;
   short variant;
   int climb;
   short hitWidth;
   short hitHeight;
   short delay;
   short[] extra;
   boolean active3;
   boolean opened;
   short eventId;
   short bg;
   byte[] visCounter;
   short patrolMaxX;
   short patrolMinX;
   byte subtype;
   byte trapRow;
   byte direction;
   byte stepSize;
   final byte dirRight = 1;
   final byte dirLeft = 0;
   byte counter;
   byte delta;
   byte[][] swingBoxOffsets;
   byte[][] stabBoxOffsets;
   boolean finished;
   boolean[] triggered;
   boolean climbing;
   int tick;

   RectUtil(int p, int k, int s) {
      this.delta = 0;
      // Seven x,y pairs per row, read two entries at a time by getBounds for subtype 1.
      this.swingBoxOffsets = new byte[][]{{-85, -63, -65, -52, -43, -39, -16, -32, 11, -39, 33, -52, 53, -63}, {-85, -63, -65, -52, -43, -39, -16, -32, 11, -39, 33, -52, 53, -63}};
      // Three x,y pairs per row, read by getBounds for subtype 3.
      this.stabBoxOffsets = new byte[][]{{-30, -32, 34, -43, -32, -32}, {-45, -32, 5, -32, 48, -32}, {-52, -70, -6, -70, 41, -70}};
      this.climbing = false;
      this.tick = 0;
      // These defaults are set before the switch because the loaders below may overwrite them, as
      // subtype 10 does with climbing and subtype 5 with delta.
      this.variant = (short)s;
      switch(s) {
      case 0:
         // The constructor's k is used as the exitRows row index, because loadExit indexes by
         // its second parameter.
         this.loadExit(p, k);
         this.active = true;
         break;
      case 1:
         this.loadStrip(k);
         this.active = true;
         break;
      case 2:
         // Variant 2 does not set active here because loadPlate already does.
         this.loadPlate(k);
         break;
      case 3:
         // Reads spriteDefs[p][k]. The row number k becomes trapRow, the trap index some
         // subtypes drive.
         this.loadTrap(p, k);
         this.active = true;
      }

      this.visible = true;
   }

   void loadExit(int k, int s) {
      short[] mh = GameLoader.exitRows[s];
      this.posX = mh[0];
      this.posY = mh[1];
      this.width = mh[2];
      this.height = mh[3];
      this.direction = (byte)mh[4];
      this.eventId = mh[5];
      this.bg = mh[6];
      // trapIndex is the row index truncated to a byte. update uses it to find this object's own
      // entry in game.exits.
      this.trapIndex = (short)(byte)s;
      this.animId = 0;
      this.kind = 5;
   }

   void loadPlate(int s) {
      short[] mj = GameLoader.plateRows[s];
      this.posX = mj[0];
      this.posY = mj[1];
      this.width = mj[2];
      this.height = mj[3];
      this.animId = (byte)mj[4];
      this.trapIndex = (short)(byte)s;
      // One counter per game slot, cleared to zero.
      this.visCounter = new byte[this.game.slotCount];
      this.kind = 7;
      this.climb = this.height;
      // hitWidth adds 20 pixels to the width. getShadow centres it, so the shadow box reaches 10
      // pixels past each side.
      this.hitWidth = (short)(this.width + 20);
      this.hitHeight = this.height;
      this.active = true;

      for(int i = 0; i < this.visCounter.length; ++i) {
         this.visCounter[i] = 0;
      }

   }

   void loadTrap(int k, int staticObj) {
      try {
         short[] mi = GameLoader.spriteDefs[k][staticObj];
         this.posX = mi[0];
         this.posY = mi[1];
         this.animId = (byte)mi[2];
         this.subtype = (byte)mi[3];
         this.width = mi[4];
         this.height = mi[5];
         // Columns 0 to 5 are shared by every subtype, and columns from 6 on are read only for the
         // subtypes that use them.
         switch(mi[3]) {
         case 4:
            this.direction = (byte)mi[6];
            this.stepSize = (byte)mi[7];
            this.patrolMaxX = mi[8];
            this.patrolMinX = mi[9];
            this.trapRow = (byte)staticObj;
            break;
         case 5:
            this.trapRow = (byte)staticObj;
            this.finished = false;
            this.delta = (byte)mi[6];
            break;
         case 7:
            this.triggered = new boolean[8];
            this.stepSize = (byte)mi[6];
            this.trapRow = (byte)staticObj;
            break;
         case 9:
            this.counter = 0;
            break;
         case 10:
            this.climbing = true;
            this.climb = 0;
         }

         // delay and kind are set only when the row was read without an exception.
         this.delay = 10;
         this.kind = 14;
      } catch (Exception ex) {
         System.out.println("trap ex = " + ex + "data = " + this.subtype);
      }

   }

   void loadStrip(int j) {
      short[] mi = GameLoader.objMatrixI[j];
      this.posX = mi[0];
      this.posY = mi[1];
      this.width = mi[2];
      this.height = mi[3];
      this.kind = mi[4];
      this.animId = (byte)mi[5];
      this.delay = mi[6];
      // Everything after column 7 is copied into extra. A row shorter than 7 entries makes the
      // size negative and throws, and nothing here catches it.
      this.extra = new short[mi.length - 7];
      this.climb = this.height;
      System.arraycopy(mi, 7, this.extra, 0, this.extra.length);
   }

   int[] getHitBox() {
      return super.getBounds();
   }

   /**
    * Collision box as x, y, width, height, chosen per variant and subtype. Variant 1 is a 21-pixel
    * strip ending at posY + climb, and variant 2 has climb as its height. A null result means no
    * box this frame.
    */
   int[] getBounds() {
      switch(this.variant) {
      case 0:
         return new int[]{this.posX + 10, this.posY + 24, this.width, this.height};
      case 1:
         return new int[]{this.posX, this.posY + this.climb - 21, this.width, 21};
      case 2:
         return new int[]{this.posX, this.posY, this.width, this.climb};
      case 3:
         switch(this.subtype) {
         case 0:
            return new int[]{this.posX - 3, this.posY - 40, this.width, this.height};
         case 1:
            // These branches wrap frameId as a side effect of asking for the bounds, keeping it
            // within the seven pairs of the table rows read below.
            switch(this.animId) {
            case 0:
               this.frameId = (short)(byte)(this.frameId % 7);
               break;
            case 1:
               this.frameId = (short)(byte)(this.frameId % 7);
               break;
            case 2:
               this.frameId = (short)(byte)(this.frameId % 7);
            }

            return new int[]{this.posX + this.swingBoxOffsets[this.animId % 2][this.frameId * 2] + 7, this.posY + this.swingBoxOffsets[this.animId % 2][this.frameId * 2 + 1] + 10, this.width, this.height};
         case 2:
         case 8:
         case 9:
         default:
            break;
         case 3:
            switch(this.animId) {
            case 6:
               this.frameId = (short)(byte)(this.frameId % 6);
               break;
            case 7:
               this.frameId = (short)(byte)(this.frameId % 6);
               break;
            case 8:
               this.frameId = (short)(byte)(this.frameId % 6);
            }

            // frameId 5 yields no box. Otherwise frameId / 2 * 2 picks an even column, so frameId
            // 4 reads the pair at columns 4 and 5.
            if(this.frameId == 5) {
               return null;
            }

            return new int[]{this.posX + this.stabBoxOffsets[this.animId % 6][this.frameId / 2 * 2], this.posY + this.stabBoxOffsets[this.animId % 6][this.frameId / 2 * 2 + 1], this.width, this.height};
         case 4:
            // Subtypes 4 to 7 anchor the box at the bottom centre. With posX 100, posY 80, width
            // 20 and height 16, the box is (90, 64, 20, 16).
            return new int[]{this.posX - this.width / 2, this.posY - this.height, this.width, this.height};
         case 5:
            return new int[]{this.posX - this.width / 2 - 2, this.posY - this.height, this.width, this.height};
         case 6:
            if(this.frameId == -1) {
               return null;
            }

            return new int[]{this.posX - this.width / 2, this.posY - this.height, this.width, this.height};
         case 7:
            return new int[]{this.posX - this.width / 2, this.posY - this.height - this.height / 2, this.width, this.height};
         case 10:
            // The box is half the width, centred, and covers only the bottom sixth of the height,
            // moved by climb. With width 40 and height 60, it is (posX - 10, posY - 10 + climb,
            // 20, 10).
            return new int[]{this.posX - this.width / 2 + this.width / 4, this.posY - this.height / 6 + this.climb, this.width / 2, this.height / 6};
         }
      }

      return null;
   }

   void update() {
      try {
         if(this.variant != 1) {
            ;
         }

         switch(this.variant) {
         case 0:
            if(this.game.screenMode == 10) {
               // Exit handoff only happens while screenMode is 10. Overlap copies the exit's
               // event, background and direction into the game and sets the exit's animation to
               // 1. In any other mode the animation is reset to 0 on every update.
               if(this.game.exits != null && intersectsBoxes(this.game.hero.getHitBox(true), this.getBounds())) {
                  this.game.exitLevel = this.game.exits[this.trapIndex].eventId;
                  this.game.exitSpawn = this.game.exits[this.trapIndex].bg;
                  this.game.exitDirection = this.game.exits[this.trapIndex].direction;
                  this.game.exits[this.trapIndex].setAnimation(1);
               }
            } else {
               this.game.exits[this.trapIndex].setAnimation(0);
            }
            break;
         case 2:
            // This runs on every update, so the plates are forced to match opened each frame
            // rather than toggled once.
            if(this.opened) {
               for(int i = 0; i < this.game.plates.length; ++i) {
                  if(this.game.plates[i].active) {
                     this.game.plates[i].active = false;
                  }
               }
            } else {
               for(int i = 0; i < this.game.plates.length; ++i) {
                  this.game.plates[i].active = true;
               }
            }
            break;
         case 3:
            try {
               switch(this.subtype) {
               case 0:
                  this.sizeToFrame();
                  break;
               case 1:
               case 2:
               case 3:
               case 6:
               case 8:
               default:
                  break;
               case 4:
                  this.patrol();
                  break;
               case 5:
                  // This order matters: when tickBlink ends the blink on this update, tick is
                  // already 0 and finished is true. dropAfterBlink therefore starts moving in
                  // the same call, and checkTrigger cannot restart the sequence.
                  this.tickBlink();
                  this.checkTrigger();
                  this.dropAfterBlink();
                  break;
               case 7:
                  this.checkTrigger();
                  this.riseWhenTriggered();
                  break;
               case 9:
                  this.fireAtPlayer();
                  break;
               case 10:
                  // The sprite oscillates between climb 0 and just below -(height - 32) in steps
                  // of 2. With height 64, climb falls 0, -2, ... -32, -34, then climbing turns
                  // false, it rises back to 0, and climbing turns true again.
                  if(this.climbing) {
                     if(this.climb >= -(this.height - 32)) {
                        this.climb -= 2;
                        this.climbing = true;
                     } else {
                        this.climbing = false;
                     }
                  } else if(this.climb < 0) {
                     this.climb += 2;
                  } else {
                     this.climbing = true;
                  }
               }
            } catch (Exception ex) {
               System.out.println("ex1 = " + ex + " TRAP_TYPE = " + this.subtype);
            }
         }
      } catch (Exception ex) {
         System.out.println("----------------->ex =" + ex + " autoType= " + this.variant);
      }

   }

   private void fireAtPlayer() {
      byte[][] muzzleOffsets = new byte[][]{{-30, 6}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {35, 5}, {0, 0}};
      // The angle is an index into the same direction table that Mob uses. Ranges of it choose
      // animIds 17 to 23, and an angle matching no branch keeps the previous animId.
      int angle = GameLoader.computeAngleIndex(this.game.hero.posX - this.posX, this.game.hero.posY - this.posY);
      if(angle > 20 && angle <= 25) {
         this.animId = 17;
      } else if(angle == 20) {
         this.animId = 18;
      } else if(angle >= 15 && angle < 20) {
         this.animId = 19;
      } else if(angle > 25 && angle <= 39) {
         this.animId = 23;
      } else if(angle >= 20 && angle < 25) {
         this.animId = 22;
      } else if(angle > 0 && angle <= 5) {
         this.animId = 21;
      } else if(angle > 5 && angle < 10) {
         this.animId = 21;
      } else if(angle == 10) {
         this.animId = 20;
      } else if(angle == 0) {
         this.animId = 22;
      }

      // The counter is post-incremented, so a projectile is spawned on the 22nd call and every 22
      // calls after that. It starts at an offset read from muzzleOffsets row animId % 17 and flies along
      // angle with speed 12. If mobPool has no free slot, create returns null and nothing is
      // fired.
      if(this.counter++ > 20) {
         Mob.create(angle, 12, 1, this.posX + muzzleOffsets[this.animId % 17][0], this.posY - 18 + muzzleOffsets[this.animId % 17][1], 1, 3, this.game.enemyShots);
         this.counter = 0;
      }

   }

   private void sizeToFrame() {
      // Wraps frameStep before it indexes the current animation's entries.
      if(this.frameStep > GameLoader.spriteAnims[this.kind][this.animId].length - 1) {
         this.frameStep = 0;
      }

      // Only frames whose entry equals 16 get an 8-by-32 size. Every other frame gets zero size,
      // so the subtype-0 box has no area.
      if((short)GameLoader.spriteAnims[this.kind][this.animId][this.frameStep] == 16) {
         this.width = 8;
         this.height = 32;
      } else {
         this.height = 0;
         this.width = 0;
      }

   }

   private void dropAfterBlink() {
      // After the blink has finished, posY shifts by delta on every update from then on.
      if(this.active && this.finished && this.tick == 0) {
         this.posY += this.delta;
      }

   }

   private void checkTrigger() {
      switch(this.subtype) {
      case 5:
         // The trigger starts the blink only once: tick goes to 1 only while it is 0 and the trap
         // has not finished.
         if(this.active && intersectsBoxes(this.getTrapArea(0), this.game.hero.getHitBox(true)) && this.tick == 0 && !this.finished) {
            this.tick = 1;
         }
         break;
      case 7:
         if(this.game.traps[this.trapRow].active && intersectsBoxes(this.getTrapArea(this.trapRow), this.game.hero.getHitBox(true))) {
            // Latches the pull for trap trapRow. Once set, nothing here clears it.
            this.triggered[this.trapRow % 5] = true;
         }
      }

   }

   private void riseWhenTriggered() {
      // While latched, the trap rises by stepSize each update until posY drops below 0, and then
      // it is deactivated.
      if(this.game.traps[this.trapRow].active && this.triggered[this.trapRow % 5]) {
         if(this.game.traps[this.trapRow].posY >= 0) {
            this.game.traps[this.trapRow].posY -= this.stepSize;
         } else {
            this.game.traps[this.trapRow].active = false;
         }
      }

   }

   void patrol() {
      // The door moves right until posX is above patrolMaxX, then left, facing dirLeft, until
      // posX is at or below patrolMinX. With limits 80 and 100 and stepSize 4, posX runs 96, 100,
      // 104, 100, ... 84, 80, 84.
      if(this.game.traps[this.trapRow].posX <= this.patrolMinX && this.game.traps[this.trapRow].direction == this.dirRight) {
         this.game.traps[this.trapRow].posX += this.stepSize;
         this.game.traps[this.trapRow].direction = this.dirRight;
      } else if(this.game.traps[this.trapRow].posX > this.patrolMaxX || this.game.traps[this.trapRow].direction == this.dirLeft && this.game.traps[this.trapRow].posX > this.patrolMinX) {
         this.game.traps[this.trapRow].posX -= this.stepSize;
         this.game.traps[this.trapRow].direction = this.dirLeft;
      } else {
         this.game.traps[this.trapRow].posX += this.stepSize;
         this.game.traps[this.trapRow].direction = this.dirRight;
      }

   }

   int[] getShadow() {
      return new int[]{this.posX + this.width / 2 - this.hitWidth / 2, this.posY + this.height / 2 - this.hitHeight / 2, this.hitWidth, this.hitHeight};
   }

   int[] getTrapArea(int door) {
      switch(this.subtype) {
      case 5:
         // Widens the trap by 5 pixels on each side and extends the area 80 pixels below posY.
         return new int[]{this.posX - this.width / 2 - 5, this.posY - this.height, this.width + 10, this.height + 80};
      case 6:
      default:
         break;
      case 7:
         // The area is built around the door rather than the trap, enlarged by multiples of the
         // trap's own width and height.
         return new int[]{this.game.traps[door].posX - this.width / 2 - 2 * this.width, this.game.traps[door].posY - 4 * this.height, this.game.traps[door].width + 4 * this.width, this.game.traps[door].height + 2 * this.height};
      }

      return null;
   }

   static short[] intersect(short[] a, short[] b) {
      // Overlap of two x, y, w, h boxes. With (0,0,10,10) and (5,5,10,10) the result is (5,5,5,5).
      // Width or height comes out zero or negative when the boxes do not overlap.
      int[] c = new int[]{Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[0] + a[2], b[0] + b[2]) - Math.max(a[0], b[0]), Math.min(a[1] + a[3], b[1] + b[3]) - Math.max(a[1], b[1])};
      return new short[]{(short)c[0], (short)c[1], (short)c[2], (short)c[3]};
   }

   void tickBlink() {
      if(this.tick != 0) {
         ++this.tick;
         // Counting from 1, even ticks show and odd ticks hide the trap. At 6 it resets to 0, is
         // marked finished and stays visible.
         if(this.tick % 2 == 0) {
            this.visible = true;
         } else {
            this.visible = false;
         }

         if(this.tick >= 6) {
            this.tick = 0;
            this.finished = true;
            this.visible = true;
         }
      }

   }

   void draw(Graphics g) {
      try {
         int cy = 0;
         int cx = 0;
         int cw = 0;
         int ch = 0;
         this.advanceFrame();
         // Hidden or frameless states draw nothing, but frameStep still advances below.
         if(this.frameId != -1 && this.visible) {
            short[] parts = GameLoader.spriteFrames[this.kind][this.frameId];

            for(int i = 0; i < parts.length / 4; ++i) {
               int ic = i * 4;
               short[] cube = GameLoader.spriteRegions[this.kind][Math.abs(parts[ic + 1]) - 1];
               cx = cube[0];
               cy = cube[1];
               cw = cube[2];
               ch = cube[3];
               int gx = this.posX + parts[ic + 2];
               int gy = this.posY + parts[ic + 3];
               gy -= this.game.viewY;
               byte flag2 = Sprite.quadrant(parts[ic], parts[ic + 1]);
               Image gi = this.game.actImages[Math.abs(parts[ic])];
               gx -= this.game.viewX;
               short[] cube2 = new short[]{(short)cx, (short)cy, (short)cw, (short)ch};
               switch(this.variant) {
               case 0:
                  GameLoader.drawSprite(g, cube2, gx, gy, flag2, gi);
                  break;
               case 1:
                  GameLoader.drawSprite(g, cube2, gx, gy, flag2, gi);
                  break;
               case 2:
                  GameLoader.drawSprite(g, cube2, gx, gy, flag2, gi);
                  break;
               case 3:
                  switch(this.subtype) {
                  case 10:
                     // The part is drawn climb pixels lower than usual, and the clip keeps the
                     // box's top edge while adding climb to its height. With height 64 and climb
                     // -20, the part moves up 20 pixels and its top 20 pixels are cut off.
                     GameLoader.drawSpriteClipped(g, cube2, gx, gy + this.climb, flag2, gi, new short[]{(short)(this.posX - this.width / 2 - this.game.viewX), (short)(this.posY - this.height - this.game.viewY), this.width, (short)(this.height + this.climb)});
                     break;
                  default:
                     GameLoader.drawSprite(g, cube2, gx, gy, flag2, gi);
                  }
                  break;
               default:
                  GameLoader.drawSprite(g, cube2, gx, gy, flag2, gi);
               }
            }
         }

         // Frames advance only while screenMode is 2, so in other modes the animation stays
         // frozen.
         if(this.game.screenMode == 2) {
            ++this.frameStep;
         }
      } catch (Exception ex) {
         System.out.println("------------->ex= " + ex);
      }

   }
}
