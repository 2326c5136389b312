/*
 * Models a controllable map character: key events choose an action, setState turns the action into
 * horizontal and vertical speeds plus an animation row, and the per-tick update runs animation,
 * blink, regeneration and the death countdown. For heroA and heroB, updateAction builds a proposed
 * position (nextX, nextY) from posX/posY plus the speeds. A fixed chain of checks against
 * the screen, slopes, platforms, blocks, switches and hazards adjusts it, then syncPosition applies
 * gravity and commits it. Animation progress is counted in draw, and updateAction picks the
 * follow-up action when an animation runs out. Script steps from GameLoader.script are started by
 * startScript, advanced by onTick and judged finished by isDone.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Creature extends MapSprite {

	static final byte ACTION_IDLE = 0;
	static final byte ACTION_WALK = 1;
	static final byte ACTION_CROUCH = 2;
	static final byte ACTION_FALL = 3;
	static final byte ACTION_JUMP = 4;
	static final byte ACTION_JUMP_UP = 5;
	static final byte ACTION_PUSH = 6;
	static final byte ACTION_CRAWL = 7;
	static final byte ACTION_ATTACK = 8;
	static final byte ACTION_SLIDE = 9;
	static final byte ACTION_SWING = 10;
	static final byte ACTION_HIT = 11;
	static final byte ACTION_SHOOT = 12;
	static final byte ACTION_USE = 13;
	static final byte ACTION_DYING = 14;
	static final byte ACTION_JUMP_FALL = 15;
	static final byte ACTION_CROUCH_ATTACK = 16;
	static final byte ACTION_CARRIED = 17;
	static final byte ACTION_SWAP = 18;
	/**
	 * Counts consecutive onKeyEvent calls with the same code after the first; it is reset to 0
	 * when the code changes and is read by the crouch-drop test.
	 */
	byte repeatCount = 0;
	byte blinkTimer;
	byte lives;
	short maxHp;
	short startLives;
	/**
	 * A second meter beside health: onItemUse spends 20 of it, regenHealth refills it by hpRegen
	 * toward health, and takeDamage pulls it down to health whenever health falls below it.
	 */
	short magic;
	short ai_state0;
	short bonusHp;
	short hpBonusRaw;
	short hpRegen;
	short coinsCollected;
	byte jumps;
	byte healTimer;
	byte pressCount = 0;
	short coinLimit;
	/**
	 * Key code of the previous onKeyEvent call, compared with the new one to detect repeats.
	 */
	int lastKeyCode;
	/**
	 * Shared by all creatures. onKeyEvent sets bits 0–2; bit 0 allows a second jump in setState,
	 * and bit 2 lets kind 3 in form 9 switch to action 6 when walking into a block. Nothing in this
	 * class clears them.
	 */
	static int inputFlags;
	boolean hitFlag = false;
	boolean scriptEnded;
	/**
	 * Counts jumps started since the last return to action 0 or 12; setState refuses a third.
	 */
	byte jumpCount;
	/**
	 * Must be true for a fresh key 7 during action 9 to raise hitFlag; cleared when action 9 ends.
	 */
	boolean canAttack = false;
	/**
	 * Block the creature stands on; while set, settleAxis does not start a fall.
	 */
	Walker groundTarget;
	/**
	 * Platform the creature landed on, dropped once their boxes stop overlapping; while set, side
	 * pushes from platforms are skipped.
	 */
	ScreenObject standingPlatform;
	PathSprite mountedOn = null;
	byte[] cacheBytes;
	byte[] statBuffer = new byte[30];
	byte[] tmpBytes = new byte[5];
	static int landMode = 0;
	short spawnTimer = 0;
	short resetTimer = 0;
	short hpBonus;
	short restartDelay;
	/**
	 * Read by the no-argument constructor for the attack value, indexed by formCode.
	 */
	byte[] attackByForm = { 6, 5, 5, 5, 14 };
	/**
	 * ACTION_TABLE row used for action 0 by creatures that are not kind 0 while heroA is in
	 * control.
	 */
	int homeForm = 0;
	/**
	 * Set when the dying animation ends; tickDeathTimer then counts down to the game state change.
	 */
	boolean deathPending = false;
	static final byte CMD_HOLD = 61;
	boolean attackPending = false;
	boolean swapLatched = false;
	boolean canJump = true;
	boolean canUseItem = true;
	byte lastDir = -1;
	int idleCount;
	int idleLimit = 4;
	int pauseCount;
	int repeatLimit = 4;
	byte[] animSetA = { 5, 6, 7, 8 };
	byte[] animSetB = { 9, 10, 11, 12 };
	/**
	 * Maps [formCode][action] to an animation row of GameLoader.animations[kind]. Rows 0–4 cover
	 * actions 0–16, rows 9–12 cover actions 0–18, and rows 5–8 hold only action 0, so formCode
	 * must stay within 0–12 and the action within its row's length. Example: formCode 2 with
	 * action 7 gives row 32.
	 */
	static final byte[][] ACTION_TABLE = {
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 },
			{ 17, 18, 19, 20, 21, 21, 17, 22, 23, 17, 17, 24, 17, 23, 25, 20,
					26 },
			{ 27, 28, 29, 30, 31, 31, 27, 32, 33, 27, 27, 34, 27, 33, 35, 30,
					36 },
			{ 37, 38, 39, 40, 41, 41, 37, 42, 43, 37, 37, 44, 37, 43, 45, 40,
					46 },
			{ 47, 48, 49, 50, 51, 51, 47, 52, 53, 47, 47, 54, 47, 53, 55, 50,
					56 }, { 11 }, { 12 }, { 13 }, { 14 },
			{ 0, 1, 2, 0, 0, 5, 2, 7, 8, 9, 10, 0, 12, 13, 14, 15, 16, 16, 24 },
			{ 3, 4, 2, 3, 3, 5, 6, 7, 5, 9, 10, 3, 12, 13, 14, 15, 16, 15, 23 },
			{ 6, 7, 2, 6, 6, 5, 6, 7, 8, 8, 10, 6, 12, 13, 14, 15, 16, 17, 25 },
			{ 9, 10, 2, 9, 9, 5, 6, 7, 8, 9, 10, 9, 12, 13, 14, 15, 16, 18, 26 } };
	boolean visible = false;
	int tickCount = 0;
	/**
	 * Vertical lift, indexed by formCode % 9, applied to heroA when it is placed back at heroB's
	 * position after action 18.
	 */
	byte[] swapLiftY = { 30, 30, 30, 10 };
	boolean awake = true;
	boolean pendingCheck = false;
	/**
	 * Limits an attack to one hit: reset to 0 when an attack starts, and checkMeleeHits only strikes
	 * while it is still 0.
	 */
	int swingHits;
	/**
	 * Offset tables for slopes whose height differs from their width, indexed by [hed][x − slope
	 * x]. Row 0 has 49 entries and row 1 has 65, so such slopes can be at most 48 or 64 wide.
	 */
	static final byte[][] SLOPE_TABLE = {
			{ 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10,
					11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18,
					18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 25 },
			{ 0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6, 7, 7, 8, 8, 9, 9, 10, 11, 11,
					12, 12, 13, 13, 14, 15, 15, 16, 16, 17, 17, 18, 19, 19, 20,
					20, 21, 21, 22, 23, 23, 24, 24, 25, 25, 26, 27, 27, 28, 28,
					29, 29, 30, 31, 31, 32, 32, 33, 33, 34, 35, 35, 36, 37 } };
	/**
	 * Position at the start of this tick's movement; isDone uses prevX to notice that a walk
	 * target was crossed.
	 */
	int prevX;
	int prevY;
	byte pendingState = -1;
	boolean invincible = false;
	boolean onPlatform;
	boolean solidHit = false;
	static int scoreBonus = 0;
	/**
	 * Script id that checkTriggers starts, indexed by GameLoader.lastStatus 0–10.
	 */
	static final byte[] EVENT_SCRIPT_IDS = { 19, 20, 21, 20, 20, 23, 20, 20, 1, 20, 20 };
	/**
	 * Nonzero suppresses markerObjects damage in checkHazards; checkHeroSwap keeps it up to date.
	 */
	int flagNotFollowing = 0;
	int regenTimer;
	/**
	 * Set by a switch in animation 2; once true, receiveHit ignores all damage.
	 */
	boolean invulnerable;
	short attack;
	int itemTimer;
	boolean hitEffectPending;

	/**
	 * Starts idle, facing value 1, with health and magic at 100 because hpBonus is still 0 here.
	 * attack is read from attackByForm using formCode as it stands before the reset below.
	 * setState reads Sprite.game, so the game must already exist.
	 */
	public Creature() {
		actType = 0;
		setState(ACTION_IDLE);
		setFlag((byte) 0, (byte) 1);
		coinsCollected = 0;
		jumps = 0;
		healTimer = 0;
		coinLimit = 999;
		startLives = 1;
		lives = 1;
		attack = attackByForm[formCode];
		restartDelay = 30;
		hpRegen = 4;
		health = maxHp = (short) (100 + hpBonus);
		magic = ai_state0 = maxHp;
		if (!Sprite.game.timerRunning)
			spawnTimer = 59;
		formCode = 0;
		active = true;
	}

	/**
	 * Same setup with a fixed attack of 10 and both timers at 59. setState runs before kind is
	 * assigned, so the first cells follow the earlier kind value until the next setState
	 * call.
	 */
	public Creature(int charIdx) {
		actType = 0;
		setState(ACTION_IDLE);
		setFlag((byte) 0, (byte) 1);
		coinsCollected = 0;
		jumps = 0;
		healTimer = 0;
		coinLimit = 999;
		startLives = 1;
		lives = 1;
		attack = 10;
		restartDelay = 30;
		hpRegen = 4;
		health = maxHp = (short) (100 + hpBonus);
		magic = ai_state0 = maxHp;
		spawnTimer = 59;
		resetTimer = 59;
		kind = charIdx;
		active = true;
	}

	/**
	 * Per-tick entry point, skipped entirely in screenMode 3. Animation and movement run first,
	 * then blink, magic regeneration and the death countdown; script steps advance only in screenMode
	 * 4.
	 */
	void update() {
		if (Sprite.game.screenMode != 3) {
			updateAction();
			tickHitTimer();
			regenHealth();
			tickDeathTimer();
			if (Sprite.game.screenMode == 4) {
				tickScript();
			}
		}
	}

	private void reset() {
	}

	/**
	 * Setting the index to −1 makes onTick's pre-increment land on step 0 and run it at once. The
	 * id passes through a byte cast, so values above 127 wrap to negative.
	 */
	void startScript(int scriptIdx) {
		scriptIndex = -1;
		scriptId = (byte) scriptIdx;
		onTick();
	}

	/**
	 * The test uses the shared game.timer value before the increment, so from 0 the change to game
	 * state 1 comes on the 32nd tick; the timer is then zeroed for its next use.
	 */
	private void tickDeathTimer() {
		if (deathPending) {
			if (Sprite.game.timer++ > 30) {
				Sprite.game.changeState((byte) 1);
				Sprite.game.timer = 0;
				deathPending = false;
			}
		}
	}

	// blinks the sprite for a while after being hit
	void tickHitTimer() {
		// 0 means not blinking, and setState(11) starts the count at 1. Even counts show the
		// sprite and odd ones hide it, so it flickers every tick until 30, then stops with the
		// sprite visible. checkHazards ignores hazards for this whole span.
		if (blinkTimer == 0)
			return;
		blinkTimer++;
		if (blinkTimer % 2 == 0) {
			visible = true;
		} else {
			visible = false;
		}
		if (blinkTimer >= 30) {
			blinkTimer = 0;
			visible = true;
		}
	}

	/**
	 * Turns a key code into an action change that depends on the current animId. Code 1 and codes
	 * 9/10 start the upward actions, 2 crouches or drops, 3 and 4 turn or move toward facing 0 or
	 * 1, 7 attacks, and 8 forwards a key release. Any other code ends walking, crawling, pushing
	 * or air steering.
	 */
	void onKeyEvent(int keyCode) {
		// Once a drop through a tile valued 5 sets the static counter to 1, it advances on each
		// key event and returns to 0 on the third event after being set.
		if (landMode != 0 && landMode++ >= 3) {
			landMode = 0;
		}
		inputFlags |= 7;
		// True only when the same non-zero code arrived last time, so a held key does not
		// retrigger one-shot actions.
		boolean same = isRepeatedKey(keyCode);
		switch (keyCode) {
		case 1:
			// Code 1 on heroB at rest starts action 18, whose end hands control back to heroA in
			// updateAction.
			if (equals(Sprite.game.heroB)
					&& Sprite.game.heroB.fallSpeed == 0) {
				setState(ACTION_SWAP);
			}
			// Nothing more happens while heroA is hidden, which checkHeroSwap does when heroB takes
			// over.
			if (!Sprite.game.heroA.inPlay)
				return;
			switch (animId) {
			case ACTION_IDLE:
			case 12: {
				int[] anchor = getAnchor(4);
				if (!same) {
					// Inside a door zone the game state changes to 10 instead of a jump; outside
					// one, a tile valued 2 or −2 at anchor 4 blocks the jump.
					if (!Sprite.game.inDoorZone(getTileArea(true))) {
						if (Sprite.game
								.tileValueAt(anchor[0], anchor[1]) != 2
								&& Sprite.game
										.tileValueAt(anchor[0], anchor[1]) != -2) {
							setState(ACTION_JUMP_UP);
						}
					} else {
						Sprite.game.changeState((byte) 10);
					}
				}
				break;
			}
			case ACTION_WALK:
				setState(ACTION_JUMP);
				break;
			case ACTION_CROUCH: {
				// When isTileAt(4, 1) holds or the tile at anchor 4 is 5, the crouch stands back
				// up.
				int[] anchor = getAnchor(4);
				if (isTileAt(4, 1)
						|| Sprite.game.tileValueAt(anchor[0], anchor[1]) == 5) {
					setState(ACTION_IDLE);
				}
				switch (keyCode) {
				case 3:
					setState(ACTION_CRAWL);
					break;
				case 4:
					setState(ACTION_CRAWL);
					break;
				default:
					break;
				}
				break;
			}
			// A repeated code 1 in the air retriggers the same jump; setState allows a second one
			// only while input bit 0 is set and refuses a third.
			case ACTION_JUMP:
				if (!same) {
					setState(ACTION_JUMP);
				}
				break;
			case ACTION_JUMP_UP:
				if (!same)
					setState(ACTION_JUMP_UP);
				break;
			default:
				break;
			}
			break;
		case 2:
			Sprite.game.pendingKey = 0;
			if (!Sprite.game.heroA.inPlay)
				return;
			switch (animId) {
			case ACTION_IDLE:
			case 12:
				setState(ACTION_CROUCH);
				break;
			case ACTION_CROUCH: {
				// repeatCount is updated only after this test, so a drop needs a fresh press or
				// the fourth consecutive identical event: the counts seen are 0, 0, 1 and then 2.
				if (isAttached() && (!same || repeatCount > 1)) {
					setState(ACTION_FALL);
				}
				int[] anchor = getAnchor(5);
				// A tile valued 5 under the crouch also drops the creature and starts the static
				// repeat counter.
				if (Sprite.game.tileValueAt(anchor[0], anchor[1]) == 5
						&& (!same || repeatCount > 1)) {
					setState(ACTION_FALL);
					landMode = 1;
				}
				break;
			}
			default:
				break;
			}
			break;
		case 3:
			Sprite.game.pendingKey = 0;

			switch (animId) {
			case ACTION_IDLE:
			case 12:
				// Standing, code 3 turns to facing 0 and walks. Crouched, it only turns, and it
				// crawls on a later event once already facing 0. Falling, it turns first and then
				// steers at −6 per tick.
				if (getFacing((byte) 0) == 1) {
					setFlag((byte) 0, (byte) 0);
				}
				setState(ACTION_WALK);
				break;
			case ACTION_CROUCH:
				if (getFacing((byte) 0) == 1) {
					setFlag((byte) 0, (byte) 0);
				} else {
					setState(ACTION_CRAWL);
				}
				break;
			case ACTION_FALL:
				if (getFacing((byte) 0) == 1) {
					setFlag((byte) 0, (byte) 0);
				} else {
					lastMove = -6;
				}
				break;
			default:
				break;
			}
			break;
		case 4:
			Sprite.game.pendingKey = 0;

			switch (animId) {
			case ACTION_IDLE:
			case 12:
				// Mirror of code 3 for facing 1, steering at +6.
				if (getFacing((byte) 0) == 0) {
					setFlag((byte) 0, (byte) 1);
				}
				setState(ACTION_WALK);
				break;
			case ACTION_CROUCH:
				if (getFacing((byte) 0) == 0) {
					setFlag((byte) 0, (byte) 1);
				} else {
					setState(ACTION_CRAWL);
				}
				break;
			case ACTION_FALL:
				if (getFacing((byte) 0) == 0) {
					setFlag((byte) 0, (byte) 1);
				} else {
					lastMove = 6;
				}
				break;
			default:
				break;
			}
			break;
		case 7:
			Sprite.game.pendingKey = 0;

			// Attacks are allowed while heroA is shown, or while heroB is in form 10 or 11.
			if (!Sprite.game.heroA.inPlay
					&& Sprite.game.heroB.formCode != 10
					&& Sprite.game.heroB.formCode != 11) {
				return;
			}

			switch (animId) {
			case ACTION_IDLE:
			case 12:
				// Standing (action 8) and crouching (action 16) attacks reset swingHits so that
				// this swing can land one hit.
				if (!same) {
					setState(ACTION_ATTACK);
					attackPending = true;
					swingHits = 0;
				}
				break;
			case ACTION_CROUCH:
				setState(ACTION_CROUCH_ATTACK);
				attackPending = true;
				swingHits = 0;
				break;
			// During action 9, a fresh press raises hitFlag only while canAttack holds.
			case 9:
				if (!same && canAttack)
					hitFlag = true;
				break;
			default:
				break;
			}
			break;
		case 8:
			Sprite.game.pendingKey = 0;
			Sprite.game.keyReleased(0);
			break;
		case 9:
			Sprite.game.pendingKey = 0;
			if (equals(Sprite.game.heroB)
					&& Sprite.game.heroB.fallSpeed == 0) {
				setState(ACTION_SWAP);
			}
			if (!Sprite.game.heroA.inPlay)
				return;
			switch (animId) {
			// Turns toward facing 0 (code 9) or facing 1 (code 10). From standing, walking or
			// crouching it starts action 4 unless a tile valued 2 or −2 is at anchor 4; in the air
			// it retriggers action 4 as a second jump.
			case ACTION_IDLE:
			case ACTION_WALK:
			case ACTION_CROUCH:
			case 12: {
				int[] anchor = getAnchor(4);
				if (!same) {
					if (getFacing((byte) 0) == 1) {
						setFlag((byte) 0, (byte) 0);
					}
					if (Sprite.game
							.tileValueAt(anchor[0], anchor[1]) != 2
							&& Sprite.game
									.tileValueAt(anchor[0], anchor[1]) != -2) {
						setState(ACTION_JUMP);
					}
				}
				break;
			}
			case ACTION_JUMP:
			case ACTION_JUMP_UP:
				if (!same) {
					setState(ACTION_JUMP);
				}
				break;
			default:
				break;
			}
			break;
		case 10:
			if (equals(Sprite.game.heroB)
					&& Sprite.game.heroB.fallSpeed == 0) {
				setState(ACTION_SWAP);
			}
			Sprite.game.pendingKey = 0;
			if (!Sprite.game.heroA.inPlay)
				return;
			switch (animId) {
			case ACTION_IDLE:
			case ACTION_WALK:
			case ACTION_CROUCH:
			case 12: {
				int[] anchor = getAnchor(4);
				if (!same) {
					if (getFacing((byte) 0) == 0) {
						setFlag((byte) 0, (byte) 1);
					}
					if (Sprite.game
							.tileValueAt(anchor[0], anchor[1]) != 2
							&& Sprite.game
									.tileValueAt(anchor[0], anchor[1]) != -2) {
						setState(ACTION_JUMP);
					}
				}
				break;
			}
			case ACTION_JUMP:
			case ACTION_JUMP_UP:
				if (!same) {
					setState(ACTION_JUMP);
				}
				break;
			default:
				break;
			}
			break;
		default:
			// Any other code returns walking (1) and pushing (6) to idle, stops air steering in
			// action 3, and turns crawling (7) back into a crouch.
			switch (animId) {
			case ACTION_WALK:
			case ACTION_PUSH:
				setState(ACTION_IDLE);
				break;
			case ACTION_FALL:
				lastMove = 0;
				break;
			case ACTION_CRAWL:
				setState(ACTION_CROUCH);
				break;
			default:
				break;
			}
			break;
		}

		if (lastKeyCode == keyCode) {
			repeatCount++;
		} else {
			repeatCount = 0;
		}
		lastKeyCode = keyCode;
	}

	/**
	 * Activates timerObjects[0] and places its position 17 left of and 37 above the given point.
	 */
	private void setCursorPosition(int x, int y) {
		Sprite.game.timerObjects[0].active = true;
		Sprite.game.timerObjects[0].posX = x - 17;
		Sprite.game.timerObjects[0].posY = y - 37;
	}

	/**
	 * Item 11 costs 20 magic and starts action 13. That action's frame 35 at step 11 fires a Mob and
	 * re-enables canUseItem, and actions 0, 12 and 11 re-enable it as well. Until then canUseItem
	 * blocks another use. Other item codes do nothing.
	 */
	void onItemUse(int itemType) {
		switch (itemType) {
		case 11:
			if (magic >= 20 && canUseItem) {
				canUseItem = false;
				itemTimer = 0;
				setState(ACTION_USE);
				magic -= 20;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the speeds for the chosen action, then loads its animation. lastMove is the horizontal
	 * step per tick, passed through applyFacing, and fallSpeed is the vertical step, negative
	 * while rising. frameStep restarts at 0 so that updateAction can detect when the new animation
	 * ends.
	 */
	void setState(byte actionId) {
		switch (actionId) {
		case ACTION_IDLE:
		case 12:
			fallSpeed = 0;
			lastMove = 0;
			jumpCount = 0;
			canUseItem = true;
			break;
		case ACTION_WALK:
			// Walking speed is 8 for kind 0 or form 11, otherwise 3.
			if (formCode == 11) {
				lastMove = applyFacing(8);
			} else {
				lastMove = (kind == 0 ? applyFacing(8)
						: applyFacing(3));
			}
			fallSpeed = 0;
			break;
		case ACTION_FALL:
			lastMove = 0;
			fallSpeed = 1;
			break;
		// The first jump launches at −20 with a drift of 7. A second one needs input bit 0 and
		// launches at −17 with a drift of 8. A third is refused, and that early return leaves
		// animId and the running animation unchanged.
		case ACTION_JUMP:
			if (++jumpCount > 2)
				return;
			if (jumpCount == 2 && (inputFlags & 1) == 0)
				return;
			if (jumpCount == 1) {
				fallSpeed = -20;
				lastMove = applyFacing(7);
				break;
			}
			fallSpeed = -17;
			lastMove = applyFacing(8);
			break;
		// Same jump counting for the straight-up jump: −20 first, then −18, with no drift change.
		case ACTION_JUMP_UP:
			if (++jumpCount > 2)
				return;
			if (jumpCount == 2 && (inputFlags & 1) == 0)
				return;
			if (jumpCount == 1) {
				fallSpeed = -20;
				break;
			}
			fallSpeed = -18;
			break;
		case ACTION_PUSH:
			lastMove = applyFacing(3);
			fallSpeed = 0;
			break;
		case ACTION_CRAWL:
			lastMove = applyFacing(5);
			fallSpeed = 0;
			break;
		// Moves at step 1 while 20 or more units from Enemy.lastX, otherwise stands at step 0.
		case 9:
			if (Math.abs(posX - Enemy.lastX) >= 20) {
				lastMove = applyFacing(1);
			} else {
				lastMove = applyFacing(0);
			}
			break;
		case ACTION_HIT:
			// Hit reaction, which starts the blink. In the air it stops horizontal motion and
			// turns any rise into a fall of equal speed, e.g. −12 becomes 12.
			blinkTimer = 1;
			if (fallSpeed != 0) {
				lastMove = 0;
				fallSpeed = Math.abs(fallSpeed);
			} else {
				// On the ground the creature is pushed back at 6 against its facing only if the
				// tile three columns toward the push side (x − 3 when facing 1, x + 3 when facing
				// 0) passes MapSprite.isFallable; otherwise it stays put.
				int[] anchor = getAnchor(5);
				int x = anchor[0];
				int backWx = anchor[0] - 3;
				int frontWx = anchor[0] + 3;
				int y = anchor[1];
				int fallable = 0;
				if (getFacing((byte) 0) == 1) {
					for (int wx = backWx; wx <= x; ++wx) {
						if (MapSprite.isFallable(Sprite.game
								.tileValueAt(backWx, y), fallSpeed)) {
							fallable = 1;
						} else {
							fallable = 0;
						}
					}
				} else {
					for (int wx = frontWx; wx >= x; --wx) {
						if (MapSprite.isFallable(Sprite.game
								.tileValueAt(frontWx, y), fallSpeed)) {
							fallable = 1;
						} else {
							fallable = 0;
						}
					}
				}
				if (fallable != 0) {
					lastMove = -applyFacing(6);
				} else {
					lastMove = 0;
				}
			}

			canUseItem = true;
			break;
		case ACTION_DYING:
			awake = true;
			pendingCheck = false;
			lastMove = 0;
			fallSpeed = 0;
			break;
		case ACTION_JUMP_FALL:
			fallSpeed = 1;
			break;
		default:
			fallSpeed = 0;
			lastMove = 0;
			break;
		}
		// A row of −1 from getAnimRow falls back to the action number itself.
		this.animId = actionId;
		byte result = getAnimRow(this.animId);
		if (result == -1) {
			result = this.animId;
		}
		// kind must index GameLoader.animations, and the chosen row must exist for that kind.
		cells = GameLoader.animations[kind][result];
		frameStep = 0;
		frameId = cells[frameStep];
	}

	/**
	 * When game.hero is heroB, or this creature is kind 0, the row comes from ACTION_TABLE for
	 * formCode. Other creatures only have action 0 mapped, through homeForm. Every other action,
	 * and every action before game.hero is set, gets row 0.
	 */
	byte getAnimRow(int action) {
		if (Sprite.game.hero != null) {
			if (Sprite.game.hero.equals(Sprite.game.heroB)) {
				return ACTION_TABLE[formCode][action];
			}
			if (kind == 0) {
				return ACTION_TABLE[formCode][action];
			}
			if (action == 0) {
				return ACTION_TABLE[homeForm][action];
			}
		}
		return 0;
	}

	/**
	 * Only in moveMode 5: gravity and drift for the action are applied, the proposed position is
	 * resolved against tiles, and the result becomes the real position. Other modes leave posX and
	 * posY untouched here.
	 */
	void syncPosition() {
		if (Sprite.game.moveMode != 5)
			return;
		applyPhysics();
		moveBothAxes();
		posX = nextX;
		posY = nextY;
	}

	/**
	 * frameStep is advanced in draw. Once it passes the last cell, the finished action is chained
	 * to its follow-up before the frame is read. Frame events such as shakes, projectiles and hits
	 * are keyed on both frameId and frameStep so each fires once per play of the animation. An
	 * exception is printed, and the rest of this tick's work is skipped.
	 */
	void updateAction() {
		try {
			if (frameStep >= cells.length) {
				frameStep = 0;
				switch (animId) {
				// Action 4 continues as 15 and action 5 as 3. Attack, hit, use and carried actions
				// return to idle, and the crouching attack returns to a crouch.
				case ACTION_JUMP:
					setState(ACTION_JUMP_FALL);
					break;
				case ACTION_JUMP_UP:
					setState(ACTION_FALL);
					break;
				case ACTION_ATTACK:
					setState(ACTION_IDLE);
					break;
				case 9:
					setState(ACTION_IDLE);
					canAttack = false;
					break;
				case 10:
				case ACTION_HIT:
				case ACTION_USE:
					setState(ACTION_IDLE);
					break;
				// End of dying: the creature is hidden and loses a life, and deathPending starts
				// the countdown in tickDeathTimer.
				case ACTION_DYING:
					setState(ACTION_IDLE);
					inPlay = false;
					visible = false;
					deathPending = true;
					lives--;
					break;
				case ACTION_CROUCH_ATTACK:
					setState(ACTION_CROUCH);
					break;
				case ACTION_CARRIED:
					setState(ACTION_IDLE);
					break;
				// End of action 18: control returns to heroA, which is placed at heroB's position
				// raised by swapLiftY[formCode % 9], copies its flags and is launched with action
				// 4, while heroB goes idle.
				case ACTION_SWAP:
					setState(ACTION_IDLE);
					Sprite.game.hero = Sprite.game.heroA;
					Sprite.game.heroA.inPlay = true;
					Sprite.game.heroA.visible = true;
					Sprite.game.heroB.setState((byte) 0);
					Sprite.game.hero.posX = Sprite.game.hero.nextX = Sprite.game.heroB.posX;
					Sprite.game.hero.posY = Sprite.game.hero.nextY = Sprite.game.heroB.posY
							- swapLiftY[formCode % 9];
					Sprite.game.hero.flags = Sprite.game.heroB.flags;
					Sprite.game.hero.setState((byte) 4);
					break;
				default:
					break;
				}
			}
			frameId = cells[frameStep];
			if (animId == 9) {
				// Shakes the screen once, on frame 47 at step 8 of action 9.
				if (frameId == 47 && frameStep == 8) {
					Sprite.game.setShake(5, 5,
							2, 2);
				}
			} else if (animId == ACTION_USE) {
				// The item projectile is fired once, 40 ahead and 13 up, and only after it can
				// another item be used.
				if (frameId == 35 && frameStep == 11) {
					Mob.create(
							0,
							applyFacing(14),
							5,
							posX + applyFacing(40),
							posY - 13, 1, 5,
							Sprite.game.heroShots);
					Sprite.game.hero.canUseItem = true;
				}
			} else if (animId == ACTION_SWAP && frameId == 26 && frameStep == 4) {
			}
			// Outside attacks, a non-zero idleCount steps up each idle tick and wraps to 0 past
			// idleLimit: with the limit at 4 it runs 1, 2, 3, 4, 0 and then stays 0.
			if (animId != ACTION_ATTACK && animId != ACTION_CROUCH_ATTACK && animId != 9) {
				if (animId == ACTION_IDLE && idleCount != 0) {
					int next;
					if (idleCount >= idleLimit) {
						next = 0;
					} else {
						idleCount = next = idleCount + 1;
					}
					idleCount = next;
				}
			} else if (formCode == 10) {
				if (frameId >= 6) {
					int absDx1 = (getFacing((byte) 0) == 1) ? 39 : 1;
					int absDx2 = (getFacing((byte) 0) == 1) ? -1 : -4;
					if (frameId == 6 && frameStep == 3) {
						Mob.create(
								absDx1,
								applyFacing(14),
								5,
								posX + applyFacing(47) + absDx2,
								posY - 41, 3, 1,
								Sprite.game.heroShots);
					} else if (frameId == 6 && frameStep == 5) {
						Mob.create(
								absDx1,
								applyFacing(14),
								5,
								posX + applyFacing(47) + absDx2,
								posY - 41, 3, 1,
								Sprite.game.heroShots);
					} else if (frameId == 6 && frameStep == 7) {
						Mob.create(
								absDx1,
								applyFacing(14),
								5,
								posX + applyFacing(47) + absDx2,
								posY - 41, 3, 1,
								Sprite.game.heroShots);
					} else if (frameId == 8 && frameStep == 9) {
						Mob.create(
								absDx1,
								applyFacing(14),
								5,
								posX + applyFacing(47) + absDx2,
								posY - 41, 3, 1,
								Sprite.game.heroShots);
					} else if (frameId == 8 && frameStep == 11) {
						Mob.create(
								absDx1,
								applyFacing(14),
								5,
								posX + applyFacing(47) + absDx2,
								posY - 41, 3, 1,
								Sprite.game.heroShots);
					} else if (frameId == 8 && frameStep == 13) {
						Mob.create(
								absDx1,
								applyFacing(14),
								5,
								posX + applyFacing(47) + absDx2,
								posY - 41, 3, 1,
								Sprite.game.heroShots);
					}
				}
			} else {
				// In other forms, form 2 shakes the screen, form 3 fires one Mob and form 4 up to
				// three. All of them then test melee contact through checkMeleeHits.
				if (formCode == 2) {
					if (frameId == 90 && frameStep == 2) {
						Sprite.game.setShake(0, 6,
								0, 1);
					}
				} else if (formCode == 3) {
					if (frameId == 126 && frameStep == 9) {
						Mob.create(0,
								applyFacing(14), 5,
								posX + applyFacing(42), posY - 17, 1, 5,
								Sprite.game.heroShots, flags);
					}
				} else if (formCode == 4) {
					int offset = (getFacing((byte) 0) == 1) ? 12 : -4;
					if (frameId == 155 && frameStep == 7) {
						Mob.create(0,
								applyFacing(14), 5,
								posX + applyFacing(20) + offset, posY - 20, 1, 8,
								Sprite.game.heroShots, flags);
					}
					if (frameId == 156 && frameStep == 9) {
						Mob.create(0,
								applyFacing(14), 5,
								posX + applyFacing(20) + offset, posY - 20, 1, 8,
								Sprite.game.heroShots, flags);
					}
					if (frameId == 157 && frameStep == 11) {
						Mob.create(0,
								applyFacing(14), 5,
								posX + applyFacing(20) + offset, posY - 20, 1, 8,
								Sprite.game.heroShots, flags);
					}
				}
				checkMeleeHits();
			}
			// The collision pipeline runs only for heroA and heroB, and not while dying or while
			// the death countdown is pending.
			if (animId != ACTION_DYING && !deathPending
					&& (equals(Sprite.game.heroB) || equals(Sprite.game.heroA))) {
				updateMovement();
			}
			syncPosition();
		} catch (Exception ex) {
			System.out.println("actor action ex = " + ex);
		}
	}

	boolean isHeadInFallableTile() {
		int[] pos = getAnchor(6);
		if (MapSprite.isFallable(Sprite.game.tileValueAt(pos[0],
				pos[1]), fallSpeed)) {
			return true;
		}
		return false;
	}

	/**
	 * Chooses the order of the vertical check (moveVertical) and the horizontal check
	 * (moveHorizontal). Crouching, falling, straight-jump, hit and drift actions resolve
	 * vertically first; action 4 does so only while the tile at anchor 6 is passable; all other
	 * actions go horizontal first. The order matters because either check can change the action
	 * and speeds that the other then uses.
	 */
	void moveBothAxes() {
		switch (animId) {
		case ACTION_CROUCH:
		case ACTION_FALL:
		case ACTION_JUMP_UP:
		case ACTION_HIT:
		case ACTION_JUMP_FALL:
			moveVertical();
			moveHorizontal();
			break;
		case ACTION_JUMP:
			if (isHeadInFallableTile()) {
				moveVertical();
				moveHorizontal();
				break;
			}
			moveHorizontal();
			moveVertical();
			break;
		default:
			moveHorizontal();
			moveVertical();
			break;
		}
	}

	/**
	 * With horizontal speed, collideTiles(0) makes the move. When it returns true, walking stops,
	 * crawling becomes crouching, and the vertical check runs again for the new action. Without
	 * horizontal speed, settleAxis(0) aligns the box against side tiles.
	 */
	void moveHorizontal() {
		if (lastMove != 0) {
			boolean xChanged = collideTiles(0);
			if (xChanged) {
				switch (animId) {
				case ACTION_WALK:
					setState(ACTION_IDLE);
					break;
				case ACTION_CRAWL:
					setState(ACTION_CROUCH);
					break;
				default:
					break;
				}
			}

			if (xChanged) {
				moveVertical();
			}
		} else {
			settleAxis(0);
		}
	}

	/**
	 * Rising into a tile (collideTiles(1) true) ends a jump by setting fallSpeed to 1. Falling onto
	 * one lands falls and jumps as idle, and crawling as a crouch. With no vertical speed,
	 * settleAxis(1) decides whether the creature starts to fall.
	 */
	void moveVertical() {
		if (fallSpeed < 0) {
			if (collideTiles(1)) {
				switch (animId) {
				case ACTION_JUMP:
				case ACTION_JUMP_UP:
					fallSpeed = 1;
					break;
				default:
					break;
				}
			}
		} else if (fallSpeed > 0) {
			if (collideTiles(1)) {
				switch (animId) {
				case ACTION_FALL:
				case ACTION_JUMP:
				case ACTION_JUMP_UP:
				case ACTION_JUMP_FALL:
					setState(ACTION_IDLE);
					break;
				case ACTION_CRAWL:
					setState(ACTION_CROUCH);
					break;
				default:
					break;
				}
			}
		} else {
			settleAxis(1);
		}
	}

	/**
	 * For axis 0, solidX is this kind's hitbox span for the action. A matching row in the anchor 2
	 * column puts nextX at column × 16 − span (column 5 with span 12 gives 68). A match in
	 * the anchor 0 column puts it at (column + 1) × 16 + span. The second scan runs last, so it
	 * wins when both columns match.
	 */
	void settleAxis(int axis) {
		if (axis == 0) {
			int solidX = GameLoader.mapSpriteBoxSizes[kind][animId << 1]
					+ GameLoader.mapSpriteBoxOffsets[kind][animId << 1];
			int yA = getAnchor(2)[1];
			int yB = getAnchor(3)[1];
			int wx = getAnchor(2)[0];
			for (int y = yA; y <= yB; ++y) {
				if (MapSprite.isClearTile(Sprite.game.tileValueAt(wx, y))) {
					nextX = wx * 16 - solidX;
				}
			}
			int yC = getAnchor(0)[1];
			int yD = getAnchor(1)[1];
			int wx2 = getAnchor(0)[0];
			for (int y = yC; y <= yD; ++y) {
				if (MapSprite.isClearTile(Sprite.game
						.tileValueAt(wx2, y))) {
					nextX = (wx2 + 1) * 16 + solidX;
				}
			}
			return;
		}
		if (axis == 1) {
			// A grounded action starts falling when nothing supports it: collideTiles(1) is false, and
			// there is no attachment, slope, block, mount, platform or tile valued ±5 at anchor 5.
			switch (animId) {
			case ACTION_IDLE:
			case ACTION_WALK:
			case ACTION_CROUCH:
			case ACTION_PUSH:
			case ACTION_CRAWL:
			case 12: {
				int[] anchor = getAnchor(5);
				if (!collideTiles(1) && !isAttached() && !onSlope
						&& !hasGroundTarget() && !isMounted()
						&& !hasStandingPlatform()
						&& Sprite.game.tileValueAt(
								anchor[0], anchor[1]) != 5
						&& Sprite.game.tileValueAt(
								anchor[0], anchor[1]) != -5) {
					setState(ACTION_FALL);
				}
				break;
			}
			default:
				break;
			}
			// If the creature is still grounded after the first test, an attached creature over a
			// passable tile at anchor 6 that is not ±5 also starts falling.
			switch (animId) {
			case ACTION_IDLE:
			case ACTION_CROUCH:
			case 12: {
				int[] anchor = getAnchor(6);
				int tileValue = Sprite.game
						.tileValueAt(anchor[0], anchor[1]);
				if (tileValue != 5 && tileValue != -5
						&& MapSprite.isFallable(tileValue, fallSpeed)
						&& isAttached()) {
					setState(ACTION_FALL);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Changes the speeds for the current action each tick. Falls add 5 (kind 0) or 7 per tick, and
	 * once the speed is at or above 28 it is held at 28.
	 */
	void applyPhysics() {
		switch (animId) {
		case ACTION_FALL:
			if (kind == 0) {
				fallSpeed = fallSpeed >= 28 ? 28 : fallSpeed + 5;
				break;
			}
			fallSpeed = fallSpeed >= 28 ? 28 : fallSpeed + 7;
			break;
		// The jump rise slows by 4 a tick (−20, −16, −12, −8, −4, 0), so it lasts five ticks and
		// then drifts at 2. While falling, the drift grows by 2 toward the facing, up to 8.
		case ACTION_JUMP:
			if (fallSpeed < 0) {
				fallSpeed += 4;
				if (fallSpeed >= 0) {
					fallSpeed = 0;
					lastMove = applyFacing(2);
				}
				break;
			}
			if (getFacing((byte) 0) == 0) {
				lastMove = lastMove <= -8 ? -8 : lastMove - 2;
			} else {
				lastMove = lastMove >= 8 ? 8 : lastMove + 2;
			}
			fallSpeed = fallSpeed >= 28 ? 28 : fallSpeed + 5;
			break;
		// At the top of a straight jump, fallSpeed becomes 1 so that moveVertical treats it as
		// a fall.
		case ACTION_JUMP_UP:
			if (fallSpeed < 0) {
				fallSpeed += 4;
				if (fallSpeed >= 0) {
					fallSpeed = 1;
				}
				break;
			}
			fallSpeed = fallSpeed >= 28 ? 28 : fallSpeed + 5;
			break;
		// During attack actions 8–10 a rise slows by 5, and a fall grows by 5 until it is above
		// 18, when it is set to 18. At 0 nothing changes, so grounded attacks keep their height.
		case ACTION_ATTACK:
		case 9:
		case 10:
			if (fallSpeed < 0) {
				fallSpeed += 5;
				break;
			}
			if (fallSpeed > 0) {
				fallSpeed = fallSpeed > 18 ? 18 : fallSpeed + 5;
			}
			break;
		// Dying drifts at 3 along the facing with no vertical motion.
		case ACTION_DYING:
			lastMove = applyFacing(3);
			fallSpeed = 0;
			break;
		case ACTION_JUMP_FALL:
			if (getFacing((byte) 0) == 0) {
				lastMove = lastMove <= -8 ? -8 : lastMove - 2;
			} else {
				lastMove = lastMove >= 8 ? 8 : lastMove + 2;
			}
			fallSpeed = fallSpeed >= 28 ? 28 : fallSpeed + 5;
			break;
		default:
			break;
		}
	}

	/**
	 * Queues the given value, cast to a byte, as the next level with spawn point 0.
	 */
	void setInputState(int item) {
		Sprite.game.nextLevel = (byte) item;
		Sprite.game.nextSpawn = 0;
	}

	/**
	 * Advances the running script by one step. Past the last step, the level and script id decide
	 * what follows: chaining into script 26, which runs its first step at once through
	 * startScript, a game state change, or a return to screenMode 2 with the text hidden. debug
	 * records how far it got, for the exception message.
	 */
	void onTick() {
		int debug = 0;
		try {
			++scriptIndex;
			debug = 1;
			scriptEnded = false;
			if (scriptIndex >= GameLoader.script[scriptId].length) {
				scriptEnded = true;
				debug = 2;
				// Example: on level 0, script 19 ends by starting script 26, and script 26 ends
				// with game state 12.
				switch (Sprite.game.levelId) {
				case 0:
					switch (scriptId) {
					case 19:
						startScript(26);
						break;
					case 26:
						Sprite.game.changeState((byte) 12);
						break;
					default:
						Sprite.game.showingText = false;
						Sprite.game.screenMode = 2;
						break;
					}
					break;
				case 3:
				case 4:
				case 5:
				case 8:
				case 9:
				case 12:
				case 13:
				case 15:
				case 25:
				case 26:
					switch (scriptId) {
					case 1:
					case 20:
						startScript(26);
						break;
					case 26:
						debug = 100;
						Sprite.game.changeState((byte) 12);
						debug = 101;
						break;
					default:
						Sprite.game.showingText = false;
						Sprite.game.screenMode = 2;
						break;
					}
					break;
				case 7:
					switch (scriptId) {
					case 21:
						Sprite.game.changeState((byte) 12);
						break;
					default:
						Sprite.game.showingText = false;
						Sprite.game.screenMode = 2;
						break;
					}
					break;
				case 11:
					switch (scriptId) {
					case 23:
						Sprite.game.changeState((byte) 12);
						break;
					default:
						Sprite.game.showingText = false;
						Sprite.game.screenMode = 2;
						break;
					}
					break;
				case 19:
					switch (scriptId) {
					case 1:
					case 20:
						Sprite.game.changeState((byte) 12);
						break;
					default:
						Sprite.game.showingText = false;
						Sprite.game.screenMode = 2;
						break;
					}
					break;
				case 23:
					switch (scriptId) {
					case 20:
						debug = 108;
						Sprite.game.changeState((byte) 0);
						debug = 104;
						break;
					default:
						Sprite.game.showingText = false;
						Sprite.game.screenMode = 2;
						break;
					}
					break;
				// Levels without a rule return to screenMode 2 but leave showingText as it is.
				default:
					Sprite.game.screenMode = 2;
					break;
				}
			} else {
				debug = 103;
				// Each step is an array: element 0 is the command and element 1 its argument.
				script = GameLoader.script[scriptId][scriptIndex];
				switch (script[0]) {
				// Command 4 starts action 4 and, when an argument is present, arms a wait of that
				// length for isDone.
				case 4:
					setState((byte) script[0]);
					if (script.length > 1) {
						waitCount = 1;
						waitLimit = script[1];
					}
					break;
				// Command 13 starts action 13, then hands the argument to onItemUse, which for
				// item 11 restarts action 13 and charges 20 magic.
				case 13:
					setState((byte) script[0]);
					onItemUse(script[1]);
					break;
				// isDone always returns false for command 61.
				case CMD_HOLD:
					break;
				case 100:
					waitCount = 1;
					waitLimit = script[1];
					break;
				case 101:
					setFlag((byte) 0, (byte) script[1]);
					break;
				default:
					if (script[0] >= 0) {
						setState((byte) script[0]);
						break;
					}
					// negative entries start a level
					Sprite.game.nextLevel = (byte) (Math
							.abs(script[0]) - 1);
					// Example: −3 selects level index 2. script[1] becomes nextSpawn, so
					// level-start steps need both elements.
					Sprite.game.changeState((byte) 5);
					Sprite.game.nextSpawn = (byte) script[1];
					Sprite.game.startLevel(Sprite.game.nextLevel);
					break;
				}
			}
		} catch (Exception ex) {
			System.out.println("---------->ex = " + ex + "debug  = " + debug);
		}
	}

	/**
	 * Melee contact test during attack frames. game.hitEnemies receives the box first. Then the
	 * first switchObjects object hit is upgraded and toggled, an timerObjects object loses 4 lifeTimer and
	 * blinks, or, for kind 3 only, a block in animation 1 loses 4 life. swingHits is shared by
	 * all three groups, so one swing lands at most one hit.
	 */
	void checkMeleeHits() {
		int[] bbox = getTileArea(true);
		Sprite.game.hitEnemies(bbox);
		ScreenObject hit;
		if (Sprite.game.switchObjects != null) {
			hit = (ScreenObject) Sprite.game
					.findActiveSprite(bbox, Sprite.game.switchObjects);
			if (hit != null && swingHits == 0) {
				hit.applyUpgrade();
				hit.toggle();
				++swingHits;
			}
		}

		if (Sprite.game.timerObjects != null) {
			hit = (ScreenObject) Sprite.game
					.findActiveSprite(bbox, Sprite.game.timerObjects);
			if (hit != null && swingHits == 0) {
				hit.lifeTimer -= 4;
				hit.blinkTimer = 1;
				++swingHits;
			}
		}
		if (Sprite.game.blocks != null) {
			Walker block = (Walker) Sprite.game
					.findActiveSprite(bbox, Sprite.game.blocks);
			if (kind == 3 && block != null && block.animId == 1
					&& swingHits == 0) {
				block.life -= 4;
				block.blinkTimer = 1;
				++swingHits;
			}
		}
	}

	/**
	 * Scans the packed slope list for the first slope whose rectangle contains the proposed point
	 * and puts the creature on its surface when it is close enough. The height is fixed per level:
	 * 32 on levels 0–1 and 34 on levels 17 and 19, each with its own SLOPE_TABLE row. Other levels
	 * use a height equal to the width, so the surface moves one unit per unit of x.
	 */
	void snapToSlope() {
		if (GameLoader.slopes == null)
			return;
		int hitSlope = -1;
		int surfaceY = 0;
		int tableRow = 0;
		int i = 0;
		while (i < GameLoader.slopes.length) {
			// packed slope: x (11 bits), y (11 bits), width (9 bits), rising flag (1 bit)
			int slopeX = GameLoader.slopes[i] >> 21 & 0x7ff;
			int slopeY = GameLoader.slopes[i] >> 10 & 0x7ff;
			int slopeW = GameLoader.slopes[i] >> 1 & 0x1ff;
			int slopeH;
			switch (Sprite.game.levelId) {
			case 0:
			case 1:
				tableRow = 0;
				slopeH = 32;
				break;
			case 17:
			case 19:
				tableRow = 1;
				slopeH = 34;
				break;
			default:
				slopeH = slopeW;
				break;
			}
			int slopeFlag = GameLoader.slopes[i] & 1;
			if (nextX < slopeX || nextX > slopeX + slopeW
					|| nextY < slopeY || nextY > slopeY + slopeH) {
				// On leaving the slope it stood on while not rising, y is pinned to the end just
				// crossed. At the high-x end that is slopeY + height for flag 1 and slopeY for flag 0,
				// and the reverse at the low-x end. onSlope and slopeIndex are cleared after the
				// loop.
				if (fallSpeed >= 0 && onSlope && slopeIndex == i) {
					if (nextX > slopeX + slopeW) {
						if (slopeFlag == 1) {
							nextY = slopeY + slopeH;
						} else {
							nextY = slopeY;
						}
					} else if (nextX < slopeX) {
						if (slopeFlag == 1) {
							nextY = slopeY;
						} else {
							nextY = slopeY + slopeH;
						}
					}
				}
				i++;
				continue;
			}
			int offset;
			// Example: a slope 32 wide and 32 high at y 100, with an x offset of 10, gives a
			// surface y of 122 for flag 0 and 110 for flag 1.
			if (slopeW == slopeH) {
				offset = nextX - slopeX;
			} else {
				offset = SLOPE_TABLE[tableRow][nextX - slopeX];
			}
			surfaceY = slopeFlag == 0 ? slopeY + slopeH - offset : slopeY + offset;
			boolean touching = false;
			// Contact tolerances are 9 short of the surface while falling (the loosest of the
			// three tests), 14 while moving sideways and 5 when still. With the surface at 122, a
			// fall at y 114 counts as contact because 114 ≥ 113.
			if (fallSpeed > 0) {
				if (nextY >= surfaceY - 5)
					touching = true;
				if (nextY >= surfaceY - 7)
					touching = true;
				if (nextY >= surfaceY - 9)
					touching = true;
			} else if (lastMove != 0) {
				if (nextY >= surfaceY - 13)
					touching = true;
				if (nextY >= surfaceY - 14)
					touching = true;
			} else if (nextY >= surfaceY - 5) {
				touching = true;
			}
			if (touching) {
				hitSlope = i;
				slopeIndex = (byte) i;
				onSlope = true;
			}
			// Only the first slope containing the point is considered, whether or not there is
			// contact.
			break;
		}
		// On contact while not rising, a fall or jump lands as idle and y is set onto the surface;
		// while rising, neither happens.
		if (hitSlope != -1) {
			if ((animId == ACTION_FALL || animId == ACTION_JUMP_FALL
					|| animId == ACTION_JUMP || animId == ACTION_JUMP_UP)
					&& fallSpeed >= 0) {
				setState(ACTION_IDLE);
			}
			if (animId != ACTION_JUMP && fallSpeed >= 0) {
				nextY = surfaceY;
			}
		} else {
			slopeIndex = -1;
			onSlope = false;
		}
	}

	/**
	 * In screenMode 2, when the current stage event exists and its unlock condition holds, the
	 * script that EVENT_SCRIPT_IDS lists for GameLoader.lastStatus is started.
	 */
	private void checkTriggers() {
		if (Sprite.game.screenMode == 2
				&& GameLoader.stageEvents[GameLoader.lastStatus] != -1
				&& isUnlockReady(GameLoader.lastStatus)) {
			Sprite.game.pendingCommand = EVENT_SCRIPT_IDS[GameLoader.lastStatus];
			startScript(Sprite.game.pendingCommand);
		}
	}

	/**
	 * Flags 1, 3, 6 and 9 need their counter to reach 7, 4, 4 and 8; the other flags need their
	 * counter to equal 1. When met, flags 2, 5, 7 and 8 also clear hintFlags 1 to 4 in order.
	 * Unknown flags give false. markSeenEnemy sets counters, and switch objects raise counter 6.
	 */
	boolean isUnlockReady(int flag) {
		switch (flag) {
		case 0:
			if (GameLoader.counters[0] == 1) {
				return true;
			}
			return false;
		case 1:
			if (GameLoader.counters[1] >= 7) {
				return true;
			}
			return false;
		case 2:
			if (GameLoader.counters[2] == 1) {
				GameLoader.hintFlags[1] = 0;
				return true;
			}
			return false;
		case 3:
			if (GameLoader.counters[3] >= 4) {
				return true;
			}
			break;
		case 4:
			if (GameLoader.counters[4] == 1) {
				return true;
			}
			return false;
		case 5:
			if (GameLoader.counters[5] == 1) {
				GameLoader.hintFlags[2] = 0;
				return true;
			}
			break;
		case 6:
			if (GameLoader.counters[6] >= 4) {
				return true;
			}
			break;
		case 7:
			if (GameLoader.counters[7] == 1) {
				GameLoader.hintFlags[3] = 0;
				return true;
			}
			break;
		case 8:
			if (GameLoader.counters[8] == 1) {
				GameLoader.hintFlags[4] = 0;
				return true;
			}
			break;
		case 9:
			if (GameLoader.counters[9] >= 8) {
				return true;
			}
			break;
		case 10:
			if (GameLoader.counters[10] == 1) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * True when facing 1 at or past viewX + 156, or when facing 0 left of viewX.
	 */
	private boolean isOutOfBounds(byte dir) {
		if (getFacing(dir) == 1
				&& posX >= Sprite.game.viewX + 176
						- 20) {
			return true;
		}
		if (getFacing(dir) == 0
				&& posX < Sprite.game.viewX) {
			return true;
		}
		return false;
	}

	/**
	 * Builds 16 × 220 strips from viewY, at viewX + 166 and at viewX + 10. It returns the first
	 * strip when posX is left of it or right of viewX + 10, otherwise null. clampToScreen moves
	 * nextX to the returned strip's x.
	 */
	int[] getRightStrip() {
		int[] rightCollision = new int[4];
		int[] leftCollision = new int[4];
		rightCollision[0] = Sprite.game.viewX + 176 - 10;
		rightCollision[1] = Sprite.game.viewY;
		rightCollision[2] = 16;
		rightCollision[3] = 220;
		if (rightCollision[0] > posX)
			return rightCollision;
		leftCollision[0] = Sprite.game.viewX + 10;
		leftCollision[1] = Sprite.game.viewY;
		leftCollision[2] = 16;
		leftCollision[3] = 220;
		if (leftCollision[0] < posX)
			return rightCollision;
		return null;
	}

	/**
	 * Returns the strip at viewX + 10 while posX is to its right, otherwise null.
	 */
	int[] getLeftStrip() {
		int[] leftCollision = new int[4];
		leftCollision[0] = Sprite.game.viewX + 10;
		leftCollision[1] = Sprite.game.viewY;
		leftCollision[2] = 16;
		leftCollision[3] = 220;
		if (leftCollision[0] < posX)
			return leftCollision;
		return null;
	}

	/**
	 * During normal play, and not while falling or jumping, touching an active TileSprite sets the
	 * counter for its flagIndex to 1, which isUnlockReady reads.
	 */
	private void markSeenEnemy() {
		if (Sprite.game.screenMode != 2
				|| Sprite.game.eventMarkers == null || animId == ACTION_JUMP
				|| animId == ACTION_FALL || animId == ACTION_JUMP_FALL) {
			return;
		}
		TileSprite enemy = Sprite.game
				.findTileSprite(getTileArea(true),
						getTileArea(false));
		if (enemy == null || !enemy.active)
			return;
		GameLoader.counters[enemy.flagIndex] = 1;
	}

	/**
	 * Box used to push blocks, chosen by the value passed (kind at the call sites). Value 0 uses
	 * the creature's own area. Value 3, while heroB is in control, gives a 10 × 10 box at x + 35
	 * when facing 1 or x − 42 otherwise, 29 up. All other values give null.
	 */
	int[] getPushBox(int i) {
		switch (i) {
		case 0:
			return getTileArea(true);
		case 3:
			if (Sprite.game.hero != null
					&& Sprite.game.hero.equals(Sprite.game.heroB)) {
				int[] box = new int[4];
				int x1 = getFacing((byte) 0) == 1 ? 35 : -42;
				int y1 = 29;
				box[0] = posX + x1;
				box[1] = posY - y1;
				box[2] = 10;
				box[3] = 10;
				return box;
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Gap kept from a block by each kind: X when set back by it, Y when pushing it.
	 */
	int getTargetOffsetX(int i) {
		switch (i) {
		case 0:
			return 10;
		case 3:
			return 35;
		default:
			return 0;
		}
	}

	int getTargetOffsetY(int i) {
		switch (i) {
		case 0:
			return 0;
		case 3:
			return 17;
		default:
			return 0;
		}
	}

	/**
	 * Per-tick movement pipeline for the heroes. The proposed position starts as position plus
	 * speeds, and each check may move it or change the action. Later checks override earlier ones,
	 * so this order decides which contact wins. syncPosition commits the result after this
	 * returns.
	 */
	void updateMovement() {
		nextX = posX + lastMove;
		nextY = posY + fallSpeed;
		prevX = posX;
		prevY = posY;
		markSeenEnemy();
		clampToScreen();
		checkZones();
		checkTriggers();
		checkHeroSwap();
		checkShooters();
		checkHealPickup();
		checkPlates();
		tryAttach();
		snapToSlope();
		checkBlocks();
		checkStraps();
		checkPressureDoors();
		checkHazards();
		// Called for its effect on the game; the result is not used here.
		Sprite.game
				.inDoorZone(getTileArea(true));
		// heroB raises heroOnTrigger inside the char rect and a ceiling zone, and clears it on
		// leaving the rect. Other creatures arm bossTriggered in a hit zone.
		if (equals(Sprite.game.heroB)) {
			if (Sprite.intersectsBoxes(getTileArea(true),
					Sprite.game.getCharRect())) {
				if (Sprite.game
						.inCeilingZone(getTileArea(true))) {
					Sprite.game.heroOnTrigger = true;
				}
			} else {
				Sprite.game.heroOnTrigger = false;
			}
		} else if (Sprite.game
				.inHitZone(getTileArea(true))) {
			Sprite.game.bossTriggered = true;
		}
		trackCamera();
	}

	/**
	 * Hazard damage, skipped while blinking or dying. Each touching source calls receiveHit on
	 * its own, so two sources in one tick both deal damage: a mob deals 8; markerObjects deals 10, except
	 * in form 12 or while flagNotFollowing is set; a gate in animation 2 or 7 deals 10; a door
	 * deals 10. A kind 1 mob in animation 4 is removed on contact.
	 */
	private void checkHazards() {
		if (blinkTimer != 0)
			return;
		if (animId == ACTION_DYING)
			return;
		int[] bbox = getTileArea(true);
		Sprite mob = Sprite.game.findActiveSprite(bbox,
				Sprite.game.enemyShots);
		if (mob != null) {
			Effect.spawnAttached(mob.posX, mob.posY, 13, 4, 1,
					false, true);
			if (mob.kind == 1 && mob.animId == 4) {
				mob.active = false;
			}
			receiveHit(8);
		}
		if (Sprite.game.markerObjects != null) {
			int[] tbbox = getTileArea(false);
			if (Sprite.game
					.findActiveSprite(tbbox, Sprite.game.markerObjects) != null
					&& formCode != 12 && flagNotFollowing == 0) {
				receiveHit(10);
			}
		}
		if (Sprite.game.movingPlatforms != null) {
			Sprite gate = Sprite.game
					.findActiveSprite(getTileArea(false), Sprite.game.movingPlatforms);
			if (gate != null && (gate.animId == 2 || gate.animId == 7)) {
				receiveHit(10);
			}
		}
		if (Sprite.game.traps != null && Sprite.game
				.findActiveSprite(bbox, Sprite.game.traps) != null) {
			receiveHit(10);
		}
	}

	/**
	 * A falling creature lands on a platform when the box from getTileArea(false) misses it, the
	 * box from getTileArea(true) hits it, and posY is no lower than its top. It then stands idle
	 * 12 below the top and is registered as the platform's owner.
	 */
	private void checkPressureDoors() {
		if (Sprite.game.pressureDoors == null)
			return;
		for (int i = 0; i < Sprite.game.pressureDoors.length; ++i) {
			if (fallSpeed > 0
					&& !Sprite.intersectsBoxes(Sprite.game.pressureDoors[i]
							.getBounds(), getTileArea(false))
					&& Sprite.intersectsBoxes(Sprite.game.pressureDoors[i]
							.getBounds(), getTileArea(true))
					&& posY <= Sprite.game.pressureDoors[i].posY
							- Sprite.game.pressureDoors[i].height) {
				setStandingPlatform(Sprite.game.pressureDoors[i]);
				setState(ACTION_IDLE);
				nextY = Sprite.game.pressureDoors[i].posY
						- Sprite.game.pressureDoors[i].height + 12;
				Sprite.game.pressureDoors[i].setOwner(this);
			}
		}
		if (standingPlatform != null
				&& !Sprite.intersectsBoxes(getTileArea(true),
						standingPlatform.getBounds())) {
			standingPlatform = null;
		}
		// Touching a platform while not standing on one pushes nextX to the creature's side
		// of it, half its width plus 10 out: a platform at x 200 and 40 wide moves a creature at x
		// 190 to 170. Walking stops. A creature at exactly the platform's x is not pushed.
		for (int i = 0; i < Sprite.game.pressureDoors.length; ++i) {
			if (standingPlatform == null
					&& Sprite.intersectsBoxes(Sprite.game.pressureDoors[i]
							.getBounds(), getTileArea(true))
					&& !Sprite.game.pressureDoors[i]
							.equals(Sprite.game.pressureDoors)) {
				if (posX < Sprite.game.pressureDoors[i].posX) {
					nextX = Sprite.game.pressureDoors[i].posX
							- Sprite.game.pressureDoors[i].width / 2
							- 10;
				} else if (posX > Sprite.game.pressureDoors[i].posX) {
					nextX = Sprite.game.pressureDoors[i].posX
							+ Sprite.game.pressureDoors[i].width / 2
							+ 10;
				}
				if (animId == ACTION_WALK) {
					setState(ACTION_IDLE);
				}
			}
		}
	}

	/**
	 * Touching a trigger from no lower than its y mounts it and lands any fall or jump as idle. A
	 * mounted creature dismounts once its getTileArea(false) box no longer overlaps the trigger.
	 */
	private void checkStraps() {
		if (Sprite.game.straps == null)
			return;
		if (!isMounted()) {
			PathSprite trigger = (PathSprite) Sprite.game
					.findActiveSprite(getTileArea(true), Sprite.game.straps);
			if (trigger != null && posY <= trigger.posY) {
				mount(trigger);
				if (animId == ACTION_FALL || animId == ACTION_JUMP_FALL
						|| animId == ACTION_JUMP
						|| animId == ACTION_JUMP_UP) {
					setState(ACTION_IDLE);
				}
			}
		} else if (!Sprite.intersectsBoxes(getTileArea(false),
				mountedOn.getBounds())) {
			releaseMount();
		}
	}

	/**
	 * Mines act as ground and obstacles, in three passes. First, falling onto the top of an active
	 * block that is not in animation 1 lands the creature idle at top + 1 and stops horizontal
	 * motion. When several blocks qualify, the last one in the array wins.
	 */
	private void checkBlocks() {
		if (Sprite.game.blocks == null)
			return;
		Walker[] blocks = Sprite.game.blocks;
		Walker t = null;
		int c = 0;
		for (int i = 0; i < blocks.length; ++i) {
			if (blocks[i].active
					&& fallSpeed > 0
					&& !Sprite.intersectsBoxes(blocks[i]
							.getBounds(), getTileArea(false))
					&& Sprite.intersectsBoxes(blocks[i]
							.getBounds(), getTileArea(true))
					&& posY <= blocks[i].posY
							- blocks[i].height
					&& blocks[i].animId != 1) {
				t = blocks[i];
				++c;
			}
		}
		if (c != 0) {
			setState(ACTION_IDLE);
			groundTarget = t;
			nextY = t.posY - t.height + 1;
			lastMove = 0;
			c = 0;
		}
		if (groundTarget != null
				&& !Sprite.intersectsBoxes(getTileArea(true),
						groundTarget.getBounds())) {
			groundTarget = null;
		}
		// Second, walking, crawling or pushing on a block at exactly that height keeps it as
		// ground, with y pinned.
		for (int i = 0; i < blocks.length; ++i) {
			if (blocks[i].active
					&& Sprite.intersectsBoxes(blocks[i]
							.getBounds(), getTileArea(true))
					&& posY == blocks[i].posY - blocks[i].height + 1
					&& (animId == ACTION_CRAWL
							|| animId == ACTION_WALK || animId == ACTION_PUSH)) {
				t = blocks[i];
				++c;
			}
		}
		if (c != 0) {
			groundTarget = t;
			nextY = t.posY - t.height + 1;
		}
		// Third, other blocks touching the target box block the creature. Outside action 6 it is
		// set back by half the block's width plus getTargetOffsetX. Walking into one starts action
		// 6 only for kind 3 in form 9 with input bit 2, and goes idle otherwise. In action 6 the
		// creature is held against the block and moves it by its own speed when facing it.
		for (int i = 0; i < blocks.length; ++i) {
			if (!blocks[i].active
					|| !Sprite.intersectsBoxes(blocks[i]
							.getBounds(), getPushBox(kind))
					|| blocks[i].equals(groundTarget)) {
				continue;
			}
			if (animId != ACTION_PUSH) {
				if (posX < blocks[i].posX) {
					nextX = blocks[i].posX - blocks[i].width / 2
							- getTargetOffsetX(kind);
				} else if (posX > blocks[i].posX) {
					nextX = blocks[i].posX + blocks[i].width / 2
							+ getTargetOffsetX(kind);
				}
				if (animId == ACTION_WALK
						&& blocks[i]
								.collidesWith(getPushBox(kind))) {
					if ((inputFlags & 4) != 0
							&& kind == 3 && formCode == 9) {
						setState(ACTION_PUSH);
					} else {
						setState(ACTION_IDLE);
					}
				}
			} else if (animId == ACTION_PUSH
					&& blocks[i].collidesWith(getPushBox(kind))) {
				if (getFacing((byte) 0) == 1
						&& posX < blocks[i].posX) {
					nextX = blocks[i].posX
							- blocks[i].width / 2
							- (GameLoader.mapSpriteBoxSizes[kind][animId * 2]
									+ GameLoader.mapSpriteBoxOffsets[kind][animId * 2])
							+ 3
							- getTargetOffsetY(kind);
				} else if (getFacing((byte) 0) == 0
						&& posX > blocks[i].posX) {
					nextX = blocks[i].posX
							+ blocks[i].width / 2
							+ (GameLoader.mapSpriteBoxSizes[kind][animId * 2]
									+ GameLoader.mapSpriteBoxOffsets[kind][animId * 2])
							- 3
							+ getTargetOffsetY(kind);
				}

				if ((posX < blocks[i].posX
						&& getFacing((byte) 0) == 1)
						|| (posX > blocks[i].posX
								&& getFacing((byte) 0) == 0)) {

					blocks[i].tryMove(lastMove);
				}
			}
		}
	}

	/**
	 * Plates block sideways movement. Moving right or standing still puts nextX at the
	 * plate's x minus the hitbox span. Moving left puts it past the plate's right edge plus the
	 * span. Walking stops and crawling becomes a crouch.
	 */
	private void checkPlates() {
		if (Sprite.game.plates == null)
			return;
		Sprite plate = Sprite.game
				.findActiveSprite(getTileArea(true),
						Sprite.game.plates);
		if (plate != null) {
			if (lastMove >= 0) {
				nextX = plate.posX
						- (GameLoader.mapSpriteBoxSizes[kind][animId * 2]
								+ GameLoader.mapSpriteBoxOffsets[kind][animId * 2]);
			} else if (lastMove < 0) {
				nextX = plate.posX + plate.width
						+ (GameLoader.mapSpriteBoxSizes[kind][animId * 2]
								+ GameLoader.mapSpriteBoxOffsets[kind][animId * 2]);
			}
			if (animId == ACTION_WALK) {
				setState(ACTION_IDLE);
			}
			if (animId == ACTION_CRAWL) {
				setState(ACTION_CROUCH);
			}
		}
	}

	/**
	 * Touching an active effect Bullet heals health, not magic, by 20 up to maxHp (90 becomes 100)
	 * and resets the pickup. healTimer reaches 1 on the first touch, so every touch heals.
	 */
	private void checkHealPickup() {
		if (Sprite.game.healDrops == null)
			return;
		Bullet pickup = (Bullet) Sprite.game
				.findActiveSprite(getTileArea(false),
						Sprite.game.healDrops);
		if (pickup != null) {
			++healTimer;
			if (healTimer >= 1) {
				if (health != maxHp) {
					health += 20;
					if (health >= maxHp) {
						health = maxHp;
					}
				}
				healTimer = 0;
			}
			pickup.reset();
		}
	}

	/**
	 * Handles switch objects in shooterObjects; each acts once, because it then leaves play or takes
	 * STATE_AIM or STATE_SHOOT. Animation 0 activates every inactive shooterShots at the switch.
	 * Animation 1 adds a coin to heroA while this creature's count is under coinLimit. Animation 2
	 * sets invulnerable. Animation 3 raises counter 6.
	 */
	private void checkShooters() {
		if (Sprite.game.shooterObjects == null)
			return;
		ScreenObject sw = (ScreenObject) Sprite.game
				.findActiveSprite(getTileArea(true),
						Sprite.game.shooterObjects);
		if (sw != null && sw.aiState != sw.STATE_AIM
				&& sw.aiState != sw.STATE_SHOOT) {
			switch (sw.animId) {
			case 0:
				for (int i = 0; i < Sprite.game.shooterShots.length; ++i) {
					if (!Sprite.game.shooterShots[i].active) {
						Sprite.game.shooterShots[i].active = true;
						Sprite.game.shooterShots[i].posX = sw.posX;
						Sprite.game.shooterShots[i].posY = sw.posY;
						Sprite.game.shooterShots[i].waitTicks = 0;
					}
				}
				sw.active = false;
				sw.aiState = sw.STATE_SHOOT;
				Effect.spawn(sw.posX + sw.width,
						sw.posY + 10 + sw.height, 1, 12, 0);
				break;
			case 1:
				if (coinsCollected < coinLimit)
					Sprite.game.heroA.coinsCollected++;
				sw.aiState = sw.STATE_AIM;
				Effect.spawn(sw.posX + sw.width,
						sw.posY + 10 + sw.height, 1, 12, 0);

				break;
			case 2:
				invulnerable = true;
				sw.active = false;
				Effect.spawnAttached(posX, posY, 12, 4, 46,
						true, false);
				Effect.spawn(sw.posX, sw.posY, 1, 12, 0);
				break;
			case 3:
				Effect.spawn(sw.posX + sw.width,
						sw.posY + 10 + sw.height, 1, 12, 0);
				sw.active = false;
				++GameLoader.counters[6];
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Works only on levels with swap points. heroA touching heroB while falling, drifting or hit
	 * with vertical speed hands control to heroB, which takes action 17 while heroA is hidden.
	 * swapLatched stops this from repeating each tick until heroA is no longer airborne.
	 * flagNotFollowing becomes 1 on the hand-over and for every other creature, and 0 while heroA
	 * is airborne apart from heroB.
	 */
	private void checkHeroSwap() {
		if (GameLoader.swapPoints[Sprite.game.levelId] == null)
			return;
		if (equals(Sprite.game.heroA)) {
			if (animId != ACTION_FALL && animId != ACTION_JUMP_FALL && animId != ACTION_HIT
					|| fallSpeed == 0) {
				swapLatched = false;
			} else if (Sprite
					.intersectsBoxes(
							getTileArea(true),
							Sprite.game.heroB
									.getHitBox(true))) {
				if (!swapLatched) {
					flagNotFollowing = 1;
					blinkTimer = 0;
					inPlay = false;
					Sprite.game.hero = Sprite.game.heroB;
					Sprite.game.hero.setState((byte) 17);
					swapLatched = true;
				}
			} else {
				flagNotFollowing = 0;
				swapLatched = false;
			}
		} else {
			flagNotFollowing = 1;
		}
	}

	/**
	 * Returns {x, y, width, height} at the proposed position (true) or the current one. Width and
	 * height come from hitBoxOffsetA and the offset from hitBoxOffsetB, mirrored for facing 0.
	 * Example: width 20, height 40 and offset 5 at x 100, y 200 give x 105 facing 1 or 75 facing
	 * 0, and y 160. Form 12 lowers the top by 20 and shortens the box by 20.
	 */
	int[] getHitBox(boolean currentPos) {
		int baseX = currentPos ? nextX : posX;
		int baseY = currentPos ? nextY : posY;
		int yAdd = 0;
		int offX = getFacing((byte) 0) == 1 ? (int) GameLoader.mapSpriteBoxOffsets[kind][animId << 1]
				: -(GameLoader.mapSpriteBoxSizes[kind][animId << 1] + GameLoader.mapSpriteBoxOffsets[kind][animId << 1]);
		switch (formCode) {
		case 12:
			yAdd = 20;
			break;
		default:
			break;
		}

		return new int[] {
				baseX + offX,
				baseY - GameLoader.mapSpriteBoxSizes[kind][(animId << 1) + 1] + yAdd,
				GameLoader.mapSpriteBoxSizes[kind][animId << 1],
				GameLoader.mapSpriteBoxSizes[kind][(animId << 1) + 1] - yAdd };
	}

	/**
	 * While the game clamps to the view, a proposed box that overlaps either edge strip has
	 * nextX set to that strip's x.
	 */
	private void clampToScreen() {
		if (!Sprite.game.clampToView)
			return;
		if (Sprite
				.intersectsBoxes(getTileArea(true),
						getLeftStrip())) {
			nextX = getLeftStrip()[0];
		}
		if (Sprite.intersectsBoxes(getTileArea(true),
				getRightStrip())) {
			nextX = getRightStrip()[0];
		}
	}

	/**
	 * During normal play with autoTrack on, the game follows the proposed box.
	 */
	private void trackCamera() {
		if (Sprite.game.screenMode == 2
				&& Sprite.game.autoTrack
				&& Sprite.game.screenMode != 10) {
			Sprite.game.trackPlayer(getTileArea(true));
		}
	}

	/**
	 * Zone rows are {level, x, y, w, h}. Overlapping any zone of this level sets inZone, which
	 * this method never clears.
	 */
	private void checkZones() {
		for (int i = 0; i < GameLoader.zones.length; ++i) {
			if (GameLoader.zones[i][0] == Sprite.game.levelId) {
				int[] zone = { GameLoader.zones[i][1], GameLoader.zones[i][2],
						GameLoader.zones[i][3], GameLoader.zones[i][4] };
				if (Sprite.intersectsBoxes(getTileArea(true), zone)) {
					Sprite.game.inZone = true;
				}
			}
		}
	}

	/**
	 * Runs on every 21st call, because the test reads the count before incrementing. magic climbs by
	 * hpRegen, and once it reaches health it is held equal to health.
	 */
	void regenHealth() {
		if (regenTimer++ >= 20) {
			magic = magic >= health ? health : (short) (magic + hpRegen);
			regenTimer = 0;
		}
	}

	boolean isRepeatedKey(int keyCode) {
		return lastKeyCode == keyCode && keyCode != 0;
	}

	int getDoubleAttack() {
		return attack + attack;
	}

	/**
	 * False when the tile at anchor 4 is passable for the current fallSpeed.
	 */
	boolean canMoveForward() {
		int[] nextPos = getAnchor(4);
		if (MapSprite.isFallable(Sprite.game.tileValueAt(nextPos[0], nextPos[1]), fallSpeed))
			return false;
		return true;
	}

	/**
	 * Reports whether the current script step has finished; a null script never finishes.
	 */
	boolean isDone() {
		if (script == null)
			return false;
		switch (script[0]) {
		case 1: {
			// Command 1 walks to x = script[1]. It turns toward the target from prevX and walks,
			// finishing on an exact hit or on crossing the target, which shows as opposite signs:
			// prevX 95, posX 103 and target 100 give −5 × 3 < 0, so posX snaps to 100.
			short mx = script[1];
			if (posX == mx) {
				setState(ACTION_IDLE);
				return true;
			}
			if (prevX < mx
					&& getFacing((byte) 0) != 1) {
				setFlag((byte) 0, (byte) 1);
			} else if (prevX > mx
					&& getFacing((byte) 0) != 0) {
				setFlag((byte) 0, (byte) 0);
			}
			lastMove = applyFacing(lastMove);
			if (animId == ACTION_IDLE) {
				setState(ACTION_WALK);
			}
			if ((prevX - mx) * (posX - mx) < 0) {
				posX = script[1];
				setState(ACTION_IDLE);
				return true;
			}
			return false;
		}
		// Movement commands finish on returning to idle, or, when given an argument, once
		// waitCount passes waitLimit.
		case 3:
		case 4:
		case 5:
		case 15:
			if (animId == ACTION_IDLE) {
				return true;
			}
			if (script.length <= 1)
				return false;
			if (waitCount > waitLimit) {
				return true;
			}
			return false;
		case CMD_HOLD:
			return false;
		case 100:
			if (waitCount > waitLimit) {
				return true;
			}
			return false;
		default:
			break;
		}
		// Level-start steps finish at once; any other action finishes on its last animation cell.
		if (script[0] < 0)
			return true;
		if (frameStep >= cells.length - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Requires a current mount; the rider is cleared before the reference is dropped.
	 */
	void releaseMount() {
		mountedOn.setRider(null);
		mountedOn = null;
	}

	boolean isMounted() {
		return mountedOn != null;
	}

	void mount(PathSprite trigger) {
		this.mountedOn = trigger;
		trigger.setRider(this);
	}

	void setStandingPlatform(ScreenObject sprite) {
		this.standingPlatform = sprite;
	}

	/**
	 * With defense fixed at 0, any non-negative amount is subtracted from health in full, and a
	 * negative amount still removes 1. magic is pulled down to health. At 0 the dying action starts
	 * and the blink counter is cleared.
	 */
	void takeDamage(int dmg) {
		int defense = 0;
		if (dmg - defense >= 0) {
			health -= dmg - defense;
			if (magic >= health) {
				magic = health;
			}
		} else {
			--health;
		}
		if (health <= 0) {
			health = 0;
			magic = 0;
			setState(ACTION_DYING);
			blinkTimer = 0;
		}
	}

	boolean hasGroundTarget() {
		return groundTarget != null;
	}

	boolean hasStandingPlatform() {
		return standingPlatform != null;
	}

	/**
	 * Cutscene hooks for script step 1. In script 9 an effect appears 220 above the hero at waitCount
	 * 6, and the creature shows itself crouched at 21. In script 26 it hides and spawns an effect
	 * at the hero at count 10.
	 */
	void moveByStep(int step) {
		switch (scriptId) {
		case 9:
			switch (step) {
			case 1:
				if (waitCount == 6) {
					Effect.spawn(
							Sprite.game.hero.posX,
							Sprite.game.hero.posY
									- 220, 4, 12, 6);
				}
				if (waitCount == 21) {
					visible = true;
					setState(ACTION_CROUCH);
				}
				return;
			default:
				return;
			}
		case 26:
			switch (step) {
			case 1:
				if (waitCount == 10) {
					visible = false;
					Effect.spawn(
							Sprite.game.hero.posX,
							Sprite.game.hero.posY,
							1, 12, 8);
				}
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Hit reaction, then damage; a lethal hit replaces the reaction with dying at once. Ignored
	 * entirely after invulnerable.
	 */
	void receiveHit(int dmg) {
		if (this.invulnerable)
			return;
		setState(ACTION_HIT);
		takeDamage(dmg);
	}

	/**
	 * frameStep advances here in screenMode 2 and 4 even while the sprite is hidden, so
	 * animations, and the transitions updateAction makes when they end, keep time during blinking
	 * and dying.
	 */
	void draw(Graphics g) {
		if (visible) {
			super.drawFrames(g);
		}
		if (Sprite.game.screenMode == 2
				|| Sprite.game.screenMode == 4)
			++frameStep;
	}

}
