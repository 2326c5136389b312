/*
 * Short-lived animated effects kept in the game's effect pool. The static spawn methods fill a
 * free slot, update runs behaviour chosen by kind and animation, and draw renders the frame parts,
 * counts down the lifetime and chains follow-up effects on expiry. Lifetime counts completed
 * passes through the animation, not frames. The static owner and spawnMode are shared by every
 * effect, so each spawn overwrites what the previous one left.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect extends Sprite {
    /**
     * Pixels moved up or down per update while animation 6 runs; spawn sets it to 21.
     */
    int riseSpeed;

    /**
     * Remaining animation passes; any negative value is never counted down, so such an effect
     * lasts until something else deactivates it.
     */
    short lifetime;

    short extra;

    int count;

    String label;

    int slot;

    /**
     * When set, draw snaps the effect to the hero every frame, its lifetime drops by 4 per pass,
     * and expiry clears the hero's invulnerability.
     */
    boolean followPlayer = false;

    /**
     * When set and followPlayer is not, draw pins the effect 20 pixels above the hero.
     */
    boolean attachAbove = false;

    /**
     * Drop picked by the last animation 5 roll; -1 means nothing was spawned.
     */
    byte dropId;

    /**
     * Source given to the latest spawnOwned call, shared by all effects and read by the animation
     * 5 drop check.
     */
    static Sprite owner;

    static byte spawnMode;

    static int spawnCount;

    static int spawnTotal;

    Effect() {
        this.active = false;
    }

    /**
     * All spawners reuse a free slot from the effect pool and do nothing when the pool is full.
     */
    static void spawnOwned(int x, int y, int lifetime, int kind,
                           int animId, Sprite source) {
        Effect effect = (Effect) game.findFreeSlot(game.effects);
        if (effect == null)
            return;
        effect.posX = x;
        effect.posY = y;
        effect.kind = kind;
        effect.lifetime = (short) lifetime;
        effect.animId = (byte) animId;
        spawnMode = 1;
        effect.followPlayer = false;
        effect.attachAbove = false;
        effect.active = true;
        owner = source;
        effect.frameStep = 0;
    }

    static void spawn(int x, int y, int lifetime, int kind, int animId) {
        Effect effect = (Effect) game.findFreeSlot(game.effects);
        if (effect == null)
            return;
        effect.posX = x;
        effect.posY = y;
        effect.kind = kind;
        effect.lifetime = (short) lifetime;
        effect.animId = (byte) animId;
        spawnMode = 1;
        effect.riseSpeed = 21;
        effect.followPlayer = false;
        effect.attachAbove = false;
        effect.active = true;
        effect.frameStep = 0;
    }

    static void spawnTimed(int x, int y, int lifetime, int kind, int animId, int mode) {
        Effect effect = (Effect) game.findFreeSlot(game.effects);
        if (effect == null)
            return;
        effect.posX = x;
        effect.posY = y;
        effect.kind = kind;
        effect.lifetime = (short) lifetime;
        effect.animId = (byte) animId;
        spawnMode = (byte) mode;
        effect.followPlayer = false;
        effect.active = true;
        effect.frameStep = 0;
    }

    static void spawnAttached(int x, int y, int kind, int animId, int lifetime, boolean follow, boolean aboveHero) {
        Effect effect = (Effect) game.findFreeSlot(game.effects);
        if (effect == null)
            return;
        effect.posX = x;
        effect.posY = y;
        effect.kind = kind;
        effect.animId = (byte) animId;
        effect.lifetime = (short) lifetime;
        effect.active = true;
        effect.followPlayer = follow;
        effect.attachAbove = aboveHero;
    }

    int[] getBounds() {
        return super.getBounds();
    }

    void update() {
        // A kind 12 animation 4 effect consumes the active sprite that findActiveSprite returns
        // for its box, replacing it with a one-pass kind 13 effect at that sprite's position.
        if (this.kind == 12 && this.animId == 4) {
            Sprite target = game.findActiveSprite(getBounds(), game.sprites);
            if (target != null) {
                spawnAttached(target.posX, target.posY, 13, 4, 1, false, false);
                target.active = false;
            }
        }
        // The drop roll fires on one exact moment, frame 22 at step 4, and only when the latest
        // owner is an Enemy of act type 2.
        if (this.kind == 12 && this.animId == 5 && owner instanceof Enemy && ((Enemy)owner).actType == 2 &&
                this.frameId == 22 && this.frameStep == 4) {
            this.dropId = assets.stepFlags[assets.randomInt(14)];
            if (this.dropId != -1)
                game.spawnHealDrop(this.posX, this.posY + 1, this.dropId);
        }
        if (this.active &&
                this.kind == 12 && this.animId == 6) {
            // Animation 6 rises while the hero runs script 26 and sinks otherwise.
            if (game.hero.scriptId == 26) {
                this.posY -= this.riseSpeed;
            } else {
                this.posY += this.riseSpeed;
            }
        }
    }

    void draw(Graphics g) {
        if (!this.active)
            return;
        this.advanceFrame();
        short[] parts = assets.spriteFrames[this.kind][this.frameId];
        // Each part is four shorts: signed picture id, signed 1-based region id, then x and y
        // offsets; the signs pick the transform.
        for (int part = 0; part < parts.length / 4; part++) {
            int k = part * 4;
            short[] region = assets.spriteRegions[this.kind][Math.abs(parts[k + 1]) - 1];
            byte transform = quadrant(parts[k], parts[k + 1]);
            int partX = 0;
            int partY = 0;
            Image pic = getPicture(Math.abs(parts[k]));
            if (pic != null)
                if (this.followPlayer) {
                    this.posX = game.hero.posX;
                    this.posY = game.hero.posY;
                    partX = this.posX + parts[k + 2] - game.viewX;
                    partY = this.posY + parts[k + 3] - game.viewY;
                } else if (this.attachAbove) {
                    this.posX = game.hero.posX;
                    this.posY = game.hero.posY - 20;
                    partX = this.posX + parts[k + 2] - game.viewX;
                    partY = this.posY + parts[k + 3] - game.viewY;
                } else {
                    partX = this.posX + parts[k + 2] - game.viewX;
                    partY = this.posY + parts[k + 3] - game.viewY;
                }
            assets.drawSprite(g, region, partX, partY, transform, pic);
        }
        // The step grows after drawing, so exceeding the last index means the final frame was just
        // shown; advanceFrame wraps it to 0 on the next draw.
        this.frameStep = (byte) (this.frameStep + 1);
        // Example: lifetime 3 with a 5-frame animation lasts 15 draws; a followPlayer effect with
        // lifetime 8 ends after two passes, 8 to 4 to 0.
        if (this.lifetime != -1 && this.lifetime >= 0 &&
                this.frameStep > assets.spriteAnims[this.kind][this.animId].length - 1) {
            if (this.followPlayer) {
                this.lifetime = (short)(this.lifetime - 4);
            } else {
                this.lifetime = (short)(this.lifetime - 1);
            }
            if (this.lifetime <= 0) {
                if (this.followPlayer)
                    game.hero.invulnerable = false;
                this.attachAbove = false;
                this.active = false;
                // Expiry chains animation 8 into a four-pass animation 6 effect above the hero,
                // and animation 6 into a one-pass animation 7 effect.
                if (this.animId == 6)
                    spawn(game.hero.posX, game.hero.posY, 1, 12, 7);
                if (this.animId == 8)
                    spawn(game.hero.posX, game.hero.posY - 20, 4, 12, 6);
            }
        }
        // While the hero is invulnerable, each drawn effect also paints a frame and its own
        // remaining lifetime in the top-left corner, resetting the clip to 176 by 220 before each
        // call.
        if (game.hero.invulnerable) {
            g.setClip(0, 0, 176, 220);
            game.drawFrame(g, 4, 5, game.digitImage.getWidth(), 9, 0, game.digitImage);
            g.setClip(0, 0, 176, 220);
            assets.drawRegionFrame(g, 3, 9, this.lifetime, 3, 7, 8, 0, game.digitImage);
        }
    }
}
