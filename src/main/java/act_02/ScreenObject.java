/*
 * Handles several kinds of level objects in one class, chosen by the type passed to the
 * three-argument constructor: switches, markers, pickups, doors, shooters and timed objects, each
 * reading its position and settings from its own table row. A one-argument constructor sets only a
 * launch delay and the idle state. A shooter in STATE_SHOOT moves each active entry of
 * game.shooterShots once that entry's waitTicks passes its delay. update runs per-type logic:
 * doors step through an animation cycle driven by setOwner and clearOwner and set every
 * game.plates entry's opened flag, shooters fly to a fixed target box and count arrivals, and
 * timed objects blink and expire. Switches and finished doors hand their targetId to
 * activateTarget.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class ScreenObject extends Sprite {

	static final byte TYPE_SWITCH = 1;
	static final byte TYPE_MARKER = 2;
	static final byte TYPE_PICKUP = 3;
	static final byte TYPE_DOOR = 4;
	static final byte TYPE_SHOOTER = 5;
	static final byte TYPE_TIMER = 6;
	static final byte DOOR_UP = 4;
	static final byte DOOR_DOWN = 5;
	static final byte MIRROR_NONE = 0;
	static final byte MIRROR_X = 1;
	static final byte MIRROR_Y = 2;
	static final byte STATE_READY = 0;
	static final byte STATE_TARGET = 1;
	static final byte STATE_FIRE = 2;
	static final byte STATE_RECOVER = 3;

	byte type;
	byte cost;
	byte level;
	byte pendingCost;
	byte pendingLevel;

	/**
	 * -1 means no target, and activateTarget then does nothing; other values are 1-based slots.
	 */
	short targetId = -1;
	short extra;

	int flags;
	Sprite owner;
	byte aiState;
	int stepX;
	int stepY;
	byte speed;

	/**
	 * Instance copies of the codes stored in aiState.
	 */
	byte STATE_IDLE = 0;
	byte STATE_AIM = 1;
	byte STATE_SHOOT = 2;
	short[] launchDelays = {
		0, 5, 10, 15, 20, 
		25, 30, 35, 40, 45
	};

	short delay = 0;

	/**
	 * Ticks counted while a shot waits; compared with delay before each move.
	 */
	int waitTicks;

	byte frameTick;
	int blinkTimer;
	/**
	 * update expires a timed object once this is 0 or below.
	 */
	int lifeTimer;
	static final byte STATE_HOLD = 1;
	static final byte STATE_RELEASE = 2;


	public ScreenObject(int id) {
		try {
			this.animId = 1;
			this.kind = 11;
			// id indexes launchDelays, so only 0..9 are valid; each projectile starts 5 ticks after
			// the previous one.
			this.delay = launchDelays[id];
			this.aiState = STATE_IDLE;
		} catch (Exception error) {
			System.out.println(new StringBuffer().append("function eror ex = ").append(error).toString());
		}
	}

	ScreenObject(int levelId, int id, int objectType) {
		this.type = (byte) objectType;

		short[] row = null;

		switch (this.type) {
			default:
				break;
			case TYPE_SWITCH:
				row = GameLoader.switchRows[id];
				kind = 6;
				animId = 5;

				cost = (byte) row[2];
				// A level of -1 is left unset.
				if (row[3] != -1) {
					level = (byte) row[3];
				}

				targetId = row[4];
				break;
			case TYPE_MARKER:
				row = GameLoader.markerRows[id];
				width = row[2];
				height = row[3];
				extra = row[4];
				break;
			case TYPE_PICKUP:
				row = GameLoader.pickupRows[id];
				posX = row[0];
				posY = row[1];
				width = 48;
				height = 48;
				animId = (byte) row[2];
				kind = 4;
				break;
			case TYPE_DOOR:
				row = GameLoader.doorRows[id];
				cost = (byte) row[2];
				level = (byte) row[3];
				targetId = row[4];
				width = 33;
				height = 27;
				animId = 0;
				kind = 6;
				break;
			case TYPE_SHOOTER:
				row = GameLoader.shooterRows[id];
				// Shooter size and animation follow row[2]; values outside 0..3 leave them
				// unchanged.
				switch (row[2]) {
					case 0:
						width = 25;
						height = 25;
						animId = 0;
						break;
					case 1:
						width = 15;
						height = 15;
						animId = 1;
						break;

					case 2:
						width = 15;
						height = 15;
						animId = 2;
						break;

					case 3:
						width = 14;
						height = 14;
						animId = 3;
						break;
				}

				stepX = 3;
				stepY = 5;


				speed = 14;
				this.aiState = STATE_IDLE;
				kind = 11;
				break;

			case TYPE_TIMER:
				// levelId is used only here, to pick the level's timer rows; objectType decides the
				// object type.
				row = GameLoader.timerRows[levelId][id];
				this.animId = (byte) row[2];
				this.frameTick = 1;
				this.kind = 10;
				this.blinkTimer = 0;
				this.lifeTimer = 10;
				break;
		}
		// Every row-backed type takes its position from row[0] and row[1], and the pickup case
		// ends up setting it twice. An unknown type leaves row null and the position untouched,
		// but the object is still made active.
		if (row != null) {
			posX = row[0];
			posY = row[1];

		}

		active = true;
	}

	int[] getBounds() {
		switch (type) {
			case TYPE_MARKER:
				// Markers use the width and height from their own row instead of the inherited
				// bounds.
				return new int[]{this.posX, this.posY, this.width, this.height};
			default:
				return super.getBounds();
		}
	}

	byte getMirror() {
		switch (this.type) {
			case TYPE_PICKUP:
				// Bits 29-31 select the mode and bit 28 mirrors the sprite vertically when that mode
				// is 1.
				if ((this.flags >> 29 & 7) == 1) {
					if ((this.flags >> 28 & 1) == 1) {
						return MIRROR_Y;
					}
					return MIRROR_NONE;
				}
		}
		return MIRROR_NONE;
	}

	void update() {
		if (this.type == TYPE_DOOR) {
			// Doors cycle 0 -> 1 (setOwner) -> 3 (opening ends) -> 2 (clearOwner) -> 0 (closing
			// ends). An open door releases an owner that no longer overlaps it, using a Creature's
			// hit box or any other sprite's bounds.
			if (this.owner != null && animId == 3) {
				boolean ownerIsCreature = this.owner instanceof Creature;
				if (ownerIsCreature && !intersectsBoxes(getBounds(), ((Creature) this.owner).getHitBox(false))) {
					this.clearOwner();
				} else if (!ownerIsCreature && !intersectsBoxes(getBounds(), this.owner.getBounds())) {
					this.clearOwner();
				}
			}

			// frameStep past the last frame of the current animation marks that animation as done.
			if (this.frameStep > GameLoader.spriteAnims[this.kind][this.animId].length - 1) {
				if (this.animId == 1) {
					this.setAnimation(3);

					for (int i = 0; i < Sprite.game.plates.length; ++i) {
						Sprite.game.plates[i].opened = true;
					}

					// Only a Walker owner triggers the target when the door finishes opening.
					if (this.owner instanceof Walker) {
						this.activateTarget();
					}
				} else if (this.animId == 2) {
					this.setAnimation(0);

					for (int i = 0; i < Sprite.game.plates.length; ++i) {
						Sprite.game.plates[i].opened = false;
					}
				}
			}
		}
		int targetY;
		int targetX;
		if (this.type == TYPE_SHOOTER) {
			// In STATE_AIM this object flies toward (134, 4) in view space for animId 0 or 1, or
			// toward world (0, 0) otherwise. It re-aims every tick at speed 14 and switches off
			// once its 25 by 25 box meets the 8 by 8 target box.
			if (aiState == STATE_AIM) {

				targetX = 0;
				targetY = 0;

				switch (animId) {
					case 0:
						targetX = 134 + Sprite.game.viewX;
						targetY = 4 + Sprite.game.viewY;
						break;
					case 1:
						targetX = 134 + Sprite.game.viewX;
						targetY = 4 + Sprite.game.viewY;
						break;
				}

				int angle = GameLoader.computeAngleIndex(targetX - posX, targetY - posY);
				// These overwrite the 3 and 5 set by the constructor.
				stepX = speed * GameLoader.sineTable[angle] >> 6;
				stepY = speed * GameLoader.sineTable[(angle + 10) % 40] >> 6;
				posX += stepX;
				posY += stepY;


				if (Sprite.intersectsBoxes(this.getSelfBox(), this.getTargetBox(animId))) {
					active = false;
				}
			}

			targetX = 0;
			targetY = 0;

			switch (animId) {
				case 0:
					targetX = 134 + Sprite.game.viewX;
					targetY = 6 + Sprite.game.viewY;
					break;
				case 1:
					targetX = 134 + Sprite.game.viewX;
					targetY = 6 + Sprite.game.viewY;
					break;
			}

			int angle;
			int i;


			// Each active shot is re-aimed from its own position with this object's speed.
			if (aiState == STATE_SHOOT) {
				for (i = 0; i < Sprite.game.shooterShots.length; i++) {
					if (Sprite.game.shooterShots[i].active) {
						angle = GameLoader.computeAngleIndex(targetX - Sprite.game.shooterShots[i].posX, targetY - Sprite.game.shooterShots[i].posY);
						stepX = speed * GameLoader.sineTable[angle] >> 6;
						stepY = speed * GameLoader.sineTable[(angle + 10) % 40] >> 6;

						// The post-increment compares the old count: a shot with delay 5 waits
						// while waitTicks goes 0..4 and first moves on its sixth tick.
						if (Sprite.game.shooterShots[i].waitTicks++ >= Sprite.game.shooterShots[i].delay) {
							Sprite.game.shooterShots[i].posX += stepX;
							Sprite.game.shooterShots[i].posY += stepY;

							if (Sprite.intersectsBoxes(this.getBoxAt(Sprite.game.shooterShots[i].posX, Sprite.game.shooterShots[i].posY), this.getTargetBox(animId))) {
								Sprite.game.shooterShots[i].active = false;
								// Every arrival adds one to the hero's coinsCollected. The arrival
								// of shot 9 returns this shooter to STATE_IDLE, even if earlier
								// shots are still flying.
								Sprite.game.hero.coinsCollected++;
								Sprite.game.shooterShots[i].waitTicks = 0;
								if (i == 9) {
									this.aiState = STATE_IDLE;
								}
							}
						}
					}
				}
			}
		}

		if (this.type == TYPE_TIMER) {
			if (this.lifeTimer <= 0) {
				this.active = false;
				this.visible = false;
				GameLoader.counters[3]++;
				Effect.spawnOwned(this.posX, this.posY, 1, 12, 5, this);
			}

			// A nonzero blinkTimer runs a short flash: from 1 it goes to 2 shown, 3 hidden, 4
			// shown, 5 hidden, and at 6 resets to 0 with the object shown.
			if (this.blinkTimer != 0) {
				this.blinkTimer++;
				if (this.blinkTimer % 2 == 0) {
					this.visible = true;
				} else {
					this.visible = false;
				}
				if (this.blinkTimer >= 6) {
					this.blinkTimer = 0;
					this.visible = true;
				}
			}
		}
	}


	/**
	 * A fixed 25 by 25 box, the size of shooter sprite 0, used for the STATE_AIM arrival test.
	 */
	int[] getSelfBox() {

		int[] box = new int[4];
		box[0] = posX;
		box[1] = posY;
		box[2] = 25;
		box[3] = 25;

		return box;
	}

	/**
	 * A 15 by 15 box at the given point, used for each shot's arrival test.
	 */
	int[] getBoxAt(int x, int y) {

		int[] box = new int[4];
		box[0] = x;
		box[1] = y;
		box[2] = 15;
		box[3] = 15;
		return box;
	}

	int[] getTargetBox(int anim) {

		int[] box = new int[4];

		// animId 0 and 1 both place the box at (134, 6) relative to the view; other values leave
		// it at world (0, 0).
		switch (anim) {
			case 0:
				box[0] = 134 + Sprite.game.viewX;
				box[1] = 6 + Sprite.game.viewY;
				break;
			case 1:
				box[0] =  134 + Sprite.game.viewX;
				box[1] =  6 + Sprite.game.viewY;
				break;
		}
		box[2] = 8;
		box[3] = 8;
		return box;
	}

	void applyUpgrade() {
		Sprite.game.toggleTarget(this.cost, this.level);
	}

	void draw(Graphics graphics) {
		super.draw(graphics);
	}

	void toggle() {
		// Only switches respond: animId flips between 4 and 5, and any other value becomes 4,
		// before the target is activated.
		if (this.type == TYPE_SWITCH) {
			if (this.animId == 4) {
				this.animId = 5;
			} else {
				this.animId = 4;
			}
			this.activateTarget();
		}
	}

	void setOwner(Sprite owner) {
		this.owner = owner;
		// Only a closed door (animId 0) starts opening; in other states the owner is just
		// recorded.
		if (this.animId == 0) {
			this.animId = 1;
		}
	}

	void clearOwner() {

		this.owner = null;
		// Only a fully open door (animId 3) starts closing.
		if (this.animId == 3) {
			this.animId = 2;

		}
	}

	private void activateTarget() {
		if (this.targetId != -1) {
			// targetId is 1-based, so id 3 uses slot 2. targetSlot stays stored even when the
			// check below fails.
			Sprite.game.targetSlot = (short) (this.targetId - 1);
			// The slot must link back to this id and its saveBuffer entry must be 0; then the hero
			// is set to state 0 before startLevel(8).
			if (GameLoader.targetLinks[Sprite.game.targetSlot][0] == this.targetId && GameLoader.saveBuffer[Sprite.game.targetSlot] == 0) {
				Creature hero = Sprite.game.hero;
				GameCanvas canvas = Sprite.game;
				hero.setState((byte) 0);
				Sprite.game.startLevel(8);
			}
		}
	}
}
