/*
 * Drives level platforms that either follow a scripted motion or push a rider sideways, chosen
 * once by the mode passed to the constructor. In path mode, loadPath fills the fields from a path
 * table row, and update moves the platform each tick around an ellipse or along a looping list of
 * points, or toggles a linked platform's solidity and visibility. The position change of that tick
 * is then applied to the rider. In strap mode the platform stays put, update shifts the rider by a
 * fixed speed, and draw tiles the strap's blocks from a separate block table. Position math
 * multiplies by entries of the shared 40-step angle table and shifts right by 6.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A moving platform built from a level table row: either a point path, ellipse or blinking
 * platform (MODE_PATH) or a conveyor strap (MODE_STRAP) that pushes whatever sprite is set as
 * rider.
 */
public class PathSprite extends Sprite {

	static final byte MODE_PATH = 0;
	static final byte MODE_STRAP = 100;

	byte kind4;
	byte strapRow;
	byte direction;

	/**
	 * Flat x,y pairs for path type 3: point n sits at indices 2n and 2n+1, which is why point
	 * indices are shifted left by one before use.
	 */
	short[] pathPoints;
	short[] strapIds;
	short mode;
	short blinkTimer;
	short pathType;
	short speed;
	/**
	 * These are point indices, not array offsets.
	 */
	short fromPoint;
	short toPoint;
	short radiusX;
	short radiusY;
	short pathRow;
	short angleIndex = 0;
	short phase = 0;

	int centerX;
	int centerY;
	/**
	 * World x,y of the current segment's ends; update measures travel from segmentStart and snaps
	 * to segmentEnd.
	 */
	int[] segmentStart = new int[2];
	int[] segmentEnd = new int[2];

	boolean solid = true;
	boolean frozen = false;
	boolean finished;

	/**
	 * The sprite that update carries or pushes each tick; null means nothing is moved.
	 */
	MapSprite rider;

	PathSprite(int index, int mode) {
		this.mode = (short) mode;
		switch (mode) {
			case MODE_PATH:
				loadPath(index);
				break;

			case MODE_STRAP:
				loadStrap(index);
				break;
		}
	}

	void loadStrap(int i) {
		short[] row = GameLoader.strapRows[i];
		this.posX = row[0];
		this.posY = row[1];
		this.width = row[2];
		// The extra pixel pairs with getBounds starting one pixel above posY, so the box's bottom
		// edge stays at posY + row[3] while its top reaches one pixel higher.
		this.height = (short) (row[3] + 1);
		this.direction = (byte) row[4];
		this.speed = row[5];
		// Entries from index 6 on are block ids, one per x,y pair in strapBlocks for this row;
		// draw walks both in the same order.
		this.strapIds = new short[row.length - 6];
		System.arraycopy(row, 6, this.strapIds, 0, this.strapIds.length);
		this.strapRow = (byte) i;
		this.kind = 8;
		this.active = true;
	}

	void loadPath(int ind) {
		this.pathRow = (short) ind;
		short[] row = GameLoader.pathRows[ind];
		this.pathType = row[1];
		switch (this.pathType) {
			case 2:
				this.lastMove = row[5];
				this.centerX = row[3];
				this.centerY = row[4];
				// update halves these radii, so the row values act as the ellipse's full width and
				// height.
				this.radiusX = row[8];
				this.radiusY = row[9];
				break;

            case 3:
                // Points start at row index 8; the row needs at least two points, since toPoint
                // starts at 1.
                this.pathPoints = new short[row.length - 8];
                System.arraycopy(row, 8, this.pathPoints, 0, this.pathPoints.length);
                this.fromPoint = 0;
                this.toPoint = (short)(this.fromPoint + 1);
                this.angleIndex = (short)GameLoader.computeAngleIndex(this.pathPoints[this.toPoint << 1] - this.pathPoints[this.fromPoint << 1], this.pathPoints[(this.toPoint << 1) + 1] - this.pathPoints[(this.fromPoint << 1) + 1]);
                this.segmentStart[0] = this.pathPoints[this.fromPoint << 1];
                this.segmentStart[1] = this.pathPoints[(this.fromPoint << 1) + 1];
                this.segmentEnd[0] = this.pathPoints[this.toPoint << 1];
                this.segmentEnd[1] = this.pathPoints[(this.toPoint << 1) + 1];
                // lastMove is the distance added per tick, and fallSpeed is the distance travelled
                // along the current segment, starting at 0.
                this.lastMove = row[5];
                this.fallSpeed = 0;
                break;

			case 11:
				this.blinkTimer = 0;
				break;

			case 20:
				this.animId = 1;
				break;
		}
		this.kind4 = (byte) row[2];
		this.posX = row[3];
		this.posY = row[4];
		// A nonzero row[6] makes update return at once, so the platform never moves.
		this.finished = row[6] != 0;
		this.kind = 0;
		this.animId = (byte) row[0];
		this.rider = null;
		this.active = true;
	}

	int[] getBounds() {
		switch (this.mode) {
			case MODE_PATH:
				// A type-11 gate that has gone non-solid reports no bounds, so nothing can collide
				// with it until update restores it.
				if (!this.solid) {
					return null;
				} else {
					return super.getBounds();
				}
			case MODE_STRAP:
				return new int[]{this.posX, this.posY - 1, this.width, this.height};

			default:
				return null;
		}
	}

	void update() {
		if (this.finished) {
			return;
		}
		// Saved so the rider can be moved by exactly this tick's change in position.
		int oldX = this.posX;
		int oldY = this.posY;
		switch (this.mode) {
			case MODE_PATH:
				switch (this.pathType) {
					case 2:
						// Example: with radiusX 40 and a table entry of 64, posX = centerX + (20 *
						// 64 >> 6) = centerX + 20; y reads the entry 10 steps further on in the
						// 40-step index.
						this.posX = this.centerX + (this.radiusX / 2 * GameLoader.sineTable[this.angleIndex] >> 6);
						this.posY = this.centerY + (this.radiusY / 2 * GameLoader.sineTable[(this.angleIndex + 10) % 40] >> 6);
						++this.angleIndex;
						if (this.angleIndex > GameLoader.sineTable.length - 1) {
							this.angleIndex = 0;
						}
						break;
					case 3:
						// Every type-3 platform scans all of movingPlatforms and switches off
						// animId 21 platforms past a levelId-specific edge: x <= -50 for levelId 1
						// and 23, y <= -50 with x <= 300 for 18, and x from 943 to 949 for 20.
						if (Sprite.game.levelId == 1 || Sprite.game.levelId == 23) {
							for (int i = 0; i < Sprite.game.movingPlatforms.length; ++i) {
								if (Sprite.game.movingPlatforms[i].animId == 21 && Sprite.game.movingPlatforms[i].posX <= -50) {
									Sprite.game.movingPlatforms[i].active = false;
								}
							}
						} else if (Sprite.game.levelId == 18) {
							for (int i = 0; i < Sprite.game.movingPlatforms.length; ++i) {
								if (Sprite.game.movingPlatforms[i].animId == 21 && Sprite.game.movingPlatforms[i].posY <= -50 && Sprite.game.movingPlatforms[i].posX <= 300) {
									Sprite.game.movingPlatforms[i].active = false;
								}
							}
						} else if (Sprite.game.levelId == 20) {
							for (int i = 0; i < Sprite.game.movingPlatforms.length; ++i) {
								if (Sprite.game.movingPlatforms[i].animId == 21 && Sprite.game.movingPlatforms[i].posX >= 943 && Sprite.game.movingPlatforms[i].posX <= 949) {
									Sprite.game.movingPlatforms[i].active = false;
								}
							}
						}

						// Example: with lastMove 3 the platform sits 3, 6, 9 units from
						// segmentStart on successive ticks, along the heading in angleIndex.
						this.fallSpeed += this.lastMove;
						this.posX = this.segmentStart[0] + (this.fallSpeed * GameLoader.sineTable[this.angleIndex] >> 6);
						this.posY = this.segmentStart[1] + (this.fallSpeed * GameLoader.sineTable[(this.angleIndex + 10) % 40] >> 6);
						// On overshoot the position snaps to segmentEnd, so error never carries
						// into the next segment.
						if (reachedEnd(angleIndex)) {
							this.posX = this.segmentEnd[0];
							this.posY = this.segmentEnd[1];
							this.fromPoint = this.toPoint;
							// After the last point, toPoint wraps to 0. With three points (six
							// shorts) it runs 1, 2, 0, 1, so the path loops.
							this.toPoint = (short) (this.toPoint >= this.pathPoints.length / 2 - 1 ? 0 : this.toPoint + 1);
							this.angleIndex = (short) GameLoader.computeAngleIndex(this.pathPoints[this.toPoint << 1] - this.pathPoints[this.fromPoint << 1], this.pathPoints[(this.toPoint << 1) + 1] - this.pathPoints[(this.fromPoint << 1) + 1]);
							this.segmentStart[0] = this.segmentEnd[0];
							this.segmentStart[1] = this.segmentEnd[1];
							this.segmentEnd[0] = this.pathPoints[this.toPoint << 1];
							this.segmentEnd[1] = this.pathPoints[(this.toPoint << 1) + 1];
							this.fallSpeed = 0;
						}
						break;
					case 11:
						// For type 11 pathRow is used as an index into game.movingPlatforms, not into
						// the path table.
						short gate = this.pathRow;
						if (Sprite.game.movingPlatforms[gate].active) {
							if (Sprite.game.movingPlatforms[gate].solid) {
								// A rider starts the gate's countdown at 1, and it is bumped to 2
								// the same tick. Visibility follows blinkTimer / 2 % 2: hidden at
								// 2 and 3, shown at 4 and 5, and so on until 10, when the gate
								// turns non-solid and hidden.
								if (this.rider != null && Sprite.game.movingPlatforms[gate].blinkTimer == 0) {
									Sprite.game.movingPlatforms[gate].blinkTimer = 1;
								}
								if (Sprite.game.movingPlatforms[gate].blinkTimer != 0) {
									++Sprite.game.movingPlatforms[gate].blinkTimer;
									if (Sprite.game.movingPlatforms[gate].blinkTimer / 2 % 2 == 0) {
										Sprite.game.movingPlatforms[gate].visible = true;
									} else {
										Sprite.game.movingPlatforms[gate].visible = false;
									}
								}

								if (Sprite.game.movingPlatforms[gate].blinkTimer >= 10) {
									Sprite.game.movingPlatforms[gate].blinkTimer = 0;
									Sprite.game.movingPlatforms[gate].solid = false;
									Sprite.game.movingPlatforms[gate].visible = false;
								}
							} else {
								// While non-solid, the timer counts from 0 to 25 ticks before the
								// gate returns solid and visible, whether or not anything rides.
								Sprite.game.movingPlatforms[gate].blinkTimer++;
								if (Sprite.game.movingPlatforms[gate].blinkTimer >= 25) {
									Sprite.game.movingPlatforms[gate].blinkTimer = 0;
									Sprite.game.movingPlatforms[gate].solid = true;
									Sprite.game.movingPlatforms[gate].visible = true;
								}
							}
						}
						break;
				}
				// Type 11 never moves this sprite, so its rider gets a zero shift.
				if (this.rider != null) {
					this.rider.shift(this.posX - oldX, this.posY - oldY);
				}
				break;
			case MODE_STRAP:
				if (this.rider != null) {
					// Only direction 0 (toward smaller x) and 1 (toward larger x) push; any other
					// value leaves the rider in place.
					switch (this.direction) {
						case 0:
							this.rider.shift(-this.speed, 0);
							break;

						case 1:
							this.rider.shift(this.speed, 0);
							break;
					}
				}
				break;
		}
	}

	// Checks whether the sprite has passed the segment end, depending on the quadrant of its heading.
	boolean reachedEnd(int angle) {
		// Example: angle 5, end (100, 50) and position (101, 60) return true because x has passed
		// 100. Indices outside 0..39 always return false.
		if (angle >= 0 && angle < 10) {
			if (this.posX > this.segmentEnd[0] || this.posY < this.segmentEnd[1]) {
				return true;
			}
		} else if (angle >= 10 && angle < 20) {
			if (this.posX < this.segmentEnd[0] || this.posY < this.segmentEnd[1]) {
				return true;
			}
		} else if (angle >= 20 && angle < 30) {
			if (this.posX < this.segmentEnd[0] || this.posY > this.segmentEnd[1]) {
				return true;
			}
		} else if (angle >= 30 && angle < 40 && (this.posX > this.segmentEnd[0] || this.posY > this.segmentEnd[1])) {
			return true;
		}

		return false;
	}

	void draw(Graphics graphics) {
		switch (this.mode) {
			case MODE_PATH:
				advanceFrame();
				if (this.visible) {
					// Each frame is a run of four shorts: image id, 1-based region id, x offset
					// and y offset. The signs of the first two pick the transform through
					// quadrant.
					short[] parts = GameLoader.spriteFrames[this.kind][this.frameId];

					for (int i = 0; i < parts.length / 4; ++i) {
						short[] clip = GameLoader.spriteRegions[this.kind][Math.abs(parts[i * 4 + 1]) - 1];
						int drawX = this.posX + parts[i * 4 + 2] - Sprite.game.viewX;
						int drawY = this.posY + parts[i * 4 + 3] - Sprite.game.viewY;
						byte transform = Sprite.quadrant(parts[i * 4], parts[i * 4 + 1]);
						Image image = Sprite.game.actImages[Math.abs(parts[i * 4])];
						// A missing image ends the whole draw at once, skipping the remaining
						// parts and this tick's frameStep increment.
						if (image == null) {
							return;
						}

						GameLoader.drawSprite(graphics, clip, drawX, drawY, transform, image);
					}
				}

				++this.frameStep;
				break;

			case MODE_STRAP:
				for (int block = 0; block < this.strapIds.length; ++block) {
					// Wrapping here keeps the strap on a two-frame cycle: draws use steps 0, 1, 0,
					// 1, even though the field reaches 2 after the increment.
					this.frameStep = this.frameStep >= 2 ? (byte) 0 : this.frameStep;
					this.frameId = (short) this.lookupFrameIndex(this.strapIds[block], this.frameStep);
					short blockX = GameLoader.strapBlocks[this.strapRow][block << 1];
					short blockY = GameLoader.strapBlocks[this.strapRow][(block << 1) + 1];
					// Block id 5 spans 80 pixels and all others 16; blocks that do not overlap the
					// 176 by 220 view are skipped.
					int blockWidth = this.strapIds[block] == 5 ? 80 : 16;
					int blockHeight = 16;
					if (Sprite.boxOverlaps(blockX, blockY, blockWidth, blockHeight, Sprite.game.viewX, Sprite.game.viewY, 176, 220)) {
						short[] parts = GameLoader.spriteFrames[this.kind][this.frameId];

						for (int i = 0; i < parts.length / 4; ++i) {
							int base = i * 4;
							short[] clip = GameLoader.spriteRegions[this.kind][Math.abs(parts[base + 1]) - 1];
							int drawX = blockX + parts[base + 2] - Sprite.game.viewX;
							int drawY = blockY + parts[base + 3] - Sprite.game.viewY;
							byte transform = Sprite.quadrant(parts[base], parts[base + 1]);
							Image image = Sprite.game.actImages[Math.abs(parts[base])];
							if (image != null) {
								GameLoader.drawSprite(graphics, clip, drawX, drawY, transform, image);
							} else {
								// Unlike path mode, a missing image is only logged, and the loop
								// goes on with the next part.
								System.out.println(new StringBuffer().append("TRANS.STRAP PIC NOT EXIST picId = ").append(parts[base]).append(" SP = ").append(Sprite.game.levelId + 1).toString());
							}
						}
					}
				}

				++this.frameStep;
				break;
		}
	}

	/**
	 * Row in spriteAnims is picked by direction (four per direction) and the position of the
	 * strap id in {20, 5, 1, 10}; unknown ids fall back to frame 0.
	 */
	private byte lookupFrameIndex(int strapId, int frameStep) {
		byte[] strapKinds = {20, 5, 1, 10};

		for (int i = 0; i < strapKinds.length; ++i) {
			if (strapId == strapKinds[i]) {
				// Example: direction 1 and strap id 1 read row 4 * 1 + 2 = 6.
				return GameLoader.spriteAnims[this.kind][4 * this.direction + i][frameStep];
			}
		}

		return 0;
	}

	/**
	 * update moves whatever sprite is stored here; passing null stops the carrying or pushing.
	 */
	void setRider(MapSprite rider) {
		this.rider = rider;
	}
}
