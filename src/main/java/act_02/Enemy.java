/*
 * Runs boss and summon enemies on a tile map. Each one is built from a GameLoader row and then
 * driven once per frame by update. update moves the animation on, reacts when an animation
 * finishes and hurts the hero on contact. While the enemy is alive and not dead, it then steps its
 * script (tickScript, runScript), checks hits from hero shots and moves through tile collision.
 * actType picks the behaviour: 1 runs person-boss scripts, 2 runs shared boss scripts or its own
 * stepData, and 3 only turns toward the hero. onTick loads the next step into script and sets
 * waitCount and waitLimit, runScript acts when waitCount reaches given values, and setState sets
 * dx, dy and the animation cells that move and draw then use.
 */
package act_02;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Enemy extends MapSprite {	
	static final byte STATE_IDLE1 = 0;
	static final byte STATE_IDLE2 = 1;
	static final byte STATE_IDLE3 = 2;
	static final byte STATE_IDLE4 = 3;
	boolean stopPending = false;
	/**
	 * Script opcodes 50 to 64 and 200/201 are handled by runScript for type 1 (200 for type 2);
	 * isDone returns false for them, so each ends only when runScript itself calls onTick.
	 */
	static final byte CMD_FIRE_BY_LEVEL = 50;
	static final byte CMD_FACE_HERO = 51;
	static final byte CMD_SHOT_FAN = 53;
	static final byte CMD_WARP_STRIKE = 54;
	static final byte CMD_AIMED_BURST = 55;
	static final byte CMD_WARP_TO = 56;
	static final byte CMD_WARP_RANDOM = 57;
	static final byte CMD_SHOT_RAIN = 58;
	static final byte CMD_BOSS_BRANCH = 59;
	static final byte CMD_RUSH_TO_HERO = 60;
	static final byte CMD_62 = 62;
	static final byte CMD_AIM_DASH = 63;
	static final byte CMD_64 = 64;
	/**
	 * These two opcodes exceed the byte range, so they are declared as short.
	 */
	static final short CMD_WARP_PATTERN = 201;
	static final short CMD_BOSS_FACE_HERO = 200;
	static final byte EVENT_1 = 1;
	static final byte EVENT_2 = 2;
	static final byte EVENT_3 = 3;
	static final byte EVENT_4 = 4;
	static final byte EVENT_5 = 5;
	static final byte EVENT_6 = 6;
	static final byte EVENT_7 = 7;
	static final byte EVENT_8 = 8;
	/**
	 * State numbers passed to setState; the same numbers index the animation rows and several
	 * switch cases in update, isDone and applyContactDamage.
	 */
	static final byte STATE_SLAM = 9;
	static final byte STATE_HURT = 10;
	static final byte STATE_VANISH = 11;
	static final byte STATE_APPEAR = 12;
	static final byte STATE_STUN = 13;
	static final byte EVENT_14 = 14;
	static final byte EVENT_15 = 15;
	static final byte EVENT_16 = 16;
	static final byte STATE_FLINCH = 17;
	static final byte POSE_1 = 1;
	static final byte POSE_2 = 2;
	static final byte POSE_3 = 3;
	/**
	 * STATE_FALL and STATE_LEAP share their values with poses; snapToTrack and applyAccel compare
	 * animId against them.
	 */
	static final byte STATE_FALL = 4;
	static final byte POSE_5 = 5;
	static final byte POSE_6 = 6;
	static final byte STATE_LEAP = 7;
	static final byte POSE_8 = 8;
	static final byte POSE_9 = 9;
	static final byte POSE_10 = 10;
	static final byte POSE_11 = 11;
	static final byte POSE_12 = 12;
	static final byte POSE_13 = 13;
	static final byte MODE_1 = 1;
	static final byte MODE_2 = 2;
	static final byte MODE_3 = 3;
	static final byte MODE_4 = 4;
	static final byte MODE_5 = 5;
	static final byte SIDE_0 = 0;
	static final byte SIDE_1 = 1;
	static final byte SIDE_2 = 2;
	static final byte SCRIPT_FIRST = 50;
	static final byte CMD_LIMIT_60 = 60;
	
	/**
	 * Copy of kind for type 1 bosses; checkWall never starts a fall when it is 2 or 10.
	 */
	byte kind3;
	byte kindA;
	/**
	 * Row of BOX_TABLE used by getHitbox; row 3 is null, so that value yields no hitbox.
	 */
	byte boxIndex;
	/**
	 * First index into GameLoader.bossScripts for type 2, selecting which script set the boss
	 * uses.
	 */
	byte configIndex = 0;
	byte subType = 0;
	byte frameRow;
	/**
	 * For type 1, indexes stateAnimMap and selects the branch in CMD_BOSS_BRANCH; value 0 also
	 * switches on the stateMap remap and the image swap in drawFrames.
	 */
	byte bossType;
	byte stepDelay;
	/**
	 * Added to speed before the aimed lunge of type 2 opcode 8, so the lunge speed is 7 + 6 = 13.
	 */
	short accelStep;
	/**
	 * Loaded by opcode 7 and consumed once by setState(7), which clears both, so a later leap
	 * without opcode 7 starts with zero velocity.
	 */
	short shotDx;
	short shotDy;
	/**
	 * Added to dy each frame in state 7 of type 1, acting as that leap's gravity.
	 */
	short dashSpeed = 3;
	/**
	 * When 1, state 7 fires a shot on every frame while dy is at least -24.
	 */
	short boostFlag;
	/**
	 * Position before the current move, stored by checkHit; isDone multiplies the offsets of prevX
	 * and posX from a target to detect crossing it.
	 */
	int prevX;
	int prevY;
	/**
	 * spawnX is set on entering state 2 for type 2, and opcode 2 of isDone measures distance from
	 * it; spawnY keeps the starting height.
	 */
	int spawnX;
	int spawnY;
	int savedX;
	int savedY;
	/**
	 * Speed used with sineTable for aimed moves; it is reset to 7 after each use, so every frame
	 * adds its step to 7 again.
	 */
	int speed;
	/**
	 * Spawn point of a type 3 summon, from columns 0 and 1 of its row.
	 */
	int homeX;
	int homeY;
	/**
	 * Angle index computed by opcode 63 toward the hero's position at that moment; state 15 moves
	 * along it every frame.
	 */
	int angleIdx;
	/**
	 * Velocity for this frame; checkHit turns it into nextX/nextY, and the collision methods clip
	 * those before move commits them.
	 */
	int dx;
	int dy;
	/**
	 * Shots created by CMD_SHOT_RAIN, kept so step 15 of that command can set their lifeTime.
	 */
	Vector bullets = new Vector();
	/**
	 * Step rows for script 3 of a type 2 boss, used instead of GameLoader.bossScripts.
	 */
	short[][] stepData = null;
	
	
	/**
	 * Eight x,y pairs for CMD_WARP_RANDOM, indexed by an even slot; pairs 5 and 6 hold -1 and are
	 * never read, because those rolls warp beside the hero instead.
	 */
	static final short[] WARP_POINTS = new short[] { 
		0x20, 0x80,
		0xB0, 0x80,
		0x30, 0xA0,
		0x90, 0xA0,
		0x20, 0x50,
		-1, -1,
		-1, -1,
		0x70, 0x60,
		
	};
	short[] fallOffsets = new short[] {
		24, 147,
		85, 45,
		114, 30,
		0x5A, 0x6E,
		0x8C, 0xA0, 
	};	
	byte[][] tableOffsets = new byte[][] { { 38, 40, 2, 4, 6, 8, 10 }, { 28, 26, 24, 22, 20, 18, 16 } };
	byte[] tableRest = new byte[] { 20, 20, 20, 20, 20, 20, 20 };
	/**
	 * Set when a type 1 or 3 enemy takes an ordinary hit; updateBlink or applyAccel then spawns
	 * one timed effect and clears it.
	 */
	boolean pendingFire = false;
	
	/**
	 * For CMD_SHOT_FAN, each pair is the waitCount at which that slot fires and the bulletKind it
	 * fires; bulletOffsets gives each slot's muzzle offset from the enemy's position.
	 */
	byte[][] triggerPoints = new byte[][] { { 20, 10 }, { 30, 10 }, { 40, 10 }, { 50, 10 }, { 60, 10 } };
	byte[][] bulletOffsets = new byte[][] { { -29, -45 }, { -17, -59 }, { 2, -70 }, { 25, -59 }, { 35, -45 } };

	/**
	 * Each row holds x offset, y offset, width and height of the hitbox; getHitbox does not read
	 * the fifth value.
	 */
	static final short BOX_TABLE[][] = new short[][] {
		{ 15, -40, 30, 54, 20 },
		{ 15, -43, 65, 54, 30 },
		{ 15, -43, 100, 32, 30 },
		null,
		{ 0, -100, 150, 150, 50 },
		{ 15, -76, 150-70, 140, 50 },
		{ -30, -20, 60, 150, 50 },
	};
	
	/**
	 * Rows match personBossRows by index; onTick checks whether the finished scriptId is listed in
	 * the row of the current level.
	 */
	static final byte[][] SCRIPT_CANDIDATES = new byte[][] {
		{ 0x01, 2 },
		{ 0x01, 0 },	
		{ 0x01, 3 },	
	};

	/**
	 * Step data for the two data-row constructors, indexed by build, so build must be 0 or 1
	 * there.
	 */
	static final short[][][] CONFIGS = new short[][][] {
		{ {3,944}, {100,10}, {3,1056}, {100,20} },
		{ {3,1072}, {100,10}, {3,928}, {100,20} },
		
	};
	
	/**
	 * dead becomes true as soon as health reaches zero and stops scripts, hits and movement; alive
	 * stays true until the death animation ends, and update returns at once while it is false.
	 */
	boolean dead = false;
	int flagIndex;
	/**
	 * Remap from animId to animation row used by lookupState: row 0 for type 2 variant 2, row 1
	 * for type 1 bossType 0; indexes must stay below 14 and 16 respectively.
	 */
	byte [][] stateMap = new byte [][]
	{
		{ 0,3,2,1,4,3,3,2,2,9,10,11,12,0 },
		{ 	17,18,18,20,20,22,26,
			21,28,23,17,23,27,28,24,33,
		}
	};
	
	/**
	 * Two x,y pairs: pattern 1 of CMD_WARP_PATTERN uses the first and pattern 3 the second.
	 */
	static final short[] WARP_FIXED_POINTS = new short[] {
		48, 0x110,
		80, 0x110,
	};
	/**
	 * Four x,y pairs, one picked at random for each appearance in pattern 2.
	 */
	static final short[][] WARP_RANDOM_POINTS = new short[][] {
		{ 80, 0xB0 }, 
		{ 224, 0xB0 }, 
		{ 96, 0x110}, 
		{ 224, 0x110 },
	};
	/**
	 * Next slot of CMD_SHOT_FAN that may fire; slots below it are skipped, and it resets to 0 when
	 * the step ends.
	 */
	int triggerIndex = 0;
	int bulletKind;
	int spareValue;
	/**
	 * Static, so it is shared by every enemy and holds the posX of whichever ran checkHit last.
	 */
	static int lastX = 0;
	byte variant;
	boolean alive;
	/**
	 * 0 means no blink; otherwise updateBlink counts it up to 20.
	 */
	int blinkTimer;
	short animSpeed;
	short groupId;
	short renderLayer;
	/**
	 * Set when a stunning shot lands; state 13 then keeps its dx, and applyAccel skips the hero's
	 * hit effect.
	 */
	boolean hitHero = false;
	int tileX;
	int tileY;
	int targetX;
	int targetY;
	/**
	 * Set by opcode 4; state 4 of type 1 uses it to start falling at dy 1 (mode 0), or to hover at
	 * dy 0 (mode 1).
	 */
	int mode;
	int triggerType;
	
/**
 * Row layout: x, y, health, variant, kind, configIndex, flagIndex. The (short)(byte) cast keeps
 * only the low 8 bits of health, so 300 becomes 44.
 */
public Enemy( short data[][], int build ) {
		short row[] = data[build];
		posX = row[0];			
		posY = row[1];		
		health = (short)(byte)row[2];		
		variant = ((byte) row[3]);
		kind = row[4];
		active = true;
		actType = 2;
		configIndex =  (byte)row[5];		
		flagIndex = row[6];		
		// stepData comes from CONFIGS here, not from GameLoader.bossSteps.
		stepData = CONFIGS[build];
		setState(STATE_IDLE1);
		// With actType 2, the onTick below reads script 3 from stepData.
		scriptId = 0x03;
		setState(STATE_IDLE1);
		onTick();
		// The enemy stays inert after construction, because update returns while alive is false;
		// load is the path shown that sets it true.
		alive = false;
		visible = true;
		active = true;
	}

/**
 * Refills the same fields as the data-row constructor. It also clears dead and sets alive, so the
 * enemy starts updating. debug records the last step reached, and the printed message shows where
 * an exception arose.
 */
void load( short data[][], int build ) {
	int debug = 0;
	try {
		debug = 1;
		short row[] = data[build];
		debug = 23;
		posX = row[0];			
		posY = row[1];		
		health = (short)(byte) row[2];		
		variant = (byte)row[3];
		kind = row[4];	
		configIndex =  (byte)row[5];	
		actType = 2;
		flagIndex = row[6];		
				
		stepData = CONFIGS[build];
		debug = 3;
		setState(STATE_IDLE1);
		scriptId = 0x03;
		debug = 4;
		dead = false;	
		setState(STATE_IDLE1);
		debug=5;
		onTick();
		alive = true;
		visible = true;
		active = true;

	} 	catch (Exception ex) {
			System.out.println("init error = "+" "+ex +" debug = "+debug);
	}

}	
	
/**
 * bType 1 builds a person boss, 2 a boss and 3 a summon, each from its own GameLoader table; the
 * position is read from columns 0 and 1 of the chosen row.
 */
public Enemy( int bType, int build ) {
	try {				
		short row[]= null;
		switch ( bType ) {
		case 1:
			actType = 1;
			// Person-boss row: column 2 is the script id, 3 health, 4 render layer, 6 the level it
			// belongs to (read by onTick) and 8 kind.
			row = GameLoader.personBossRows[build];			
			scriptId = row[ 2 ];
			health = row[ 3 ];
			renderLayer = row[ 4 ];
			// The boss takes the side opposite the hero.
			side = (Sprite.game.hero.side == SIDE_0) ? (byte) 1 : (byte) 0;
			kind = (byte) row[ 8 ];
			kind3 = (byte) kind;
			bossType = (byte) build;
			stepDelay = 20; 
			break;	
		case 2:
			try {
				actType = 2; 
				// Boss row: column 2 health, 3 animSpeed, 4 boxIndex, 5 configIndex, 6 subType, 7
				// kind, 8 variant; the steps for script 3 come from bossSteps.
				row = GameLoader.bossBuilds[build];
				variant = (byte)row[8];
				health = row[2];
				animSpeed = row[3];
				boxIndex = (byte)row[4];
				configIndex = (byte)row[5];
				subType = (byte)row[6];
				kind = row[7];								
				stepData = GameLoader.bossSteps[build];
				
				setState(STATE_IDLE1);
				scriptId = 0x03;
				frameRow = 2;
				stepDelay = 10; 
				dead = false;										
				paused = false;
				break;
			} catch (Exception ex) {
				System.out.println("boss error =  "+ex);
				break;
			}
		case 3:
			actType = 3; 		
			// Summon row: columns 0 and 1 are also the home point, 2 health, 3 animSpeed, 5
			// groupId, 7 kind.
			row = GameLoader.summonBuilds[build]; 
			homeX = row[0];	
			homeY = row[1];										
			health = row[ 2 ];
			animSpeed = row[ 3 ];
			groupId = row[ 5 ];
			kind = row[ 7 ]; 							
			side = (Sprite.game.hero.side == SIDE_0) ? (byte) 1 : (byte) 0;
			scriptId = 0;
			scriptIndex = -1; 
			setState((byte)0);
			onTick();
			active = true;
			visible = true;
			break;	
		default:
			break;
		}
		
		// Shared tail for all types: position from columns 0 and 1, with the start height kept in
		// spawnY.
		posX = row[0];			
		posY = row[1];
		spawnY = posY;		
		
		// Setting scriptIndex to -1 makes the next onTick load step 0 of the chosen script.
		scriptIndex = -1;
		onTick();
		active = true;
		
	} 	catch (Exception ex) {
			System.out.println("boss init error = "+ex + " type = "+bType);
	}
}

/**
 * Returns 1 when right of the hero and -1 otherwise, including when level with the hero.
 */
int facingSign() {
	if (posX > Sprite.game.hero.posX) {
		return 0x01;
	} else {
		return -0x01;
	}
}

/**
 * Sets the velocity for newState according to actType, chooses an animation row, then loads its
 * cells and restarts at frame 0. For type 1, a -1 in stateAnimMap marks an unsupported state, and
 * the method returns with animId and dx/dy unchanged.
 */
void setState(byte newState) {
	byte animIndex = 0;
	switch (actType) {
	case 1:
		if (GameLoader.stateAnimMap[bossType][newState] == -0x01)
			return;
		switch (newState) {
		case 1: case 13:
			dx = applyFacing(9);
			dy = 0;
			break;
		case 2:
			dx = applyFacing(10);
			dy = 0;
			break;
		case 3:
			dy = -4;
			break;
		case 4:
			dx = 0;
			// mode 0 gives a slow fall start (dy 1), mode 1 a hover (dy 0); any other mode keeps
			// the current dy.
			switch (mode) {
			case 0x00:
				dy = 1;
				break;
			case 0x01:
				dy = 0;
				break;
			default:
				break;

			}
			break;
		case 5: case 16:
			dx = 0;
			dy = 0;
			break;
		case 12:
			visible = true;
			break;
		// Consumes the leap velocity loaded by opcode 7 and clears it.
		case 7:
			dx = applyFacing(shotDx);
			dy = shotDy;
			shotDx = shotDy = 0;
			break;
		case 17:
			blinkTimer = 1;
			break;
		default:
			dx = dy = 0;
			break;
		}
		animIndex = GameLoader.stateAnimMap[bossType][newState];
		break;
	case 2:
		switch (newState) {
		case 0:
			dx = 0;			
			break;
		case 2:
			dx = applyFacing(0x03);
			dy = 0;

			spawnX = posX;
			break;
		case 3:
			// Levels 3 and 0x19 walk at 1 per frame instead of 2.
			if(Sprite.game.levelId == 0x03 || Sprite.game.levelId == 0x19){
				dx = applyFacing(0x01);
				dy = 0;	
			}else{
				dx = applyFacing(0x02);
				dy = 0;
			}
			
			break;
		case 4:
			dx = 0;
			dy = 1;				
			break;
		case 5:
			// Variant 4 jumps straight up at -10; every other variant leaps forward 8 and up 20.
			switch (variant) {
			case 4:
				dy = -10;
				break;
			default:
				dx = applyFacing(8);
				dy = -20;
				break;
			}
			animId = 5;
			break;
		case 6:
			dx = 0;
			dy = 0;
			break;
		case 7:
			dx = applyFacing(5);
			dy = 0;
			break;
		case 8:
			break;
		// Kind 8 stands still and blinks. A falling enemy keeps falling with dy forced downward.
		// Otherwise speedTowardHero(0) gives dx 0 but may still change flag 0.
		case 10:
			if (kind == 8) {
				dx = 0;
				blinkTimer = 1;						
			} else {
				if (dy != 0) {
					dx = 0;
					dy = Math.abs(dy);
					break;
				} else {
					dx = speedTowardHero(0);				
					hitHero = false;										
				}
			}
			break;
		case 11:
			// The hit effect depends on the hero's formCode: form 3 spawns an attached effect 10
			// pixels above the enemy.
			if (Sprite.game.hero.formCode == 3) {
				Effect.spawnAttached(posX, posY - 0x0A, 13, 5, 1,
						false, false);
			} else {
				Effect.spawnTimed(posX, posY, 1, 13, 3, -1);
			}
			break;
		case 12:

			break;
		case 13:
			if (kind == 8) {
				dx = 0;
				dy = 0;
			} else {
				if (dy != 0) {
					dx = 0;
					dy = Math.abs(dy);
				} else {
					// A stunning hit (hitHero) leaves dx as it was instead of pushing at speed 3.
					if (!hitHero)
						dx = speedTowardHero(3);
					hitHero = false;
				}
				blinkTimer = 1;
			}
			// When the stunned enemy is on the hero's side, flag 0 is set to the opposite of that
			// side.
			if (Sprite.game.hero.side == side) {
				if (Sprite.game.hero.side == SIDE_1 ) {
					setFlag((byte) 0, (byte) 0);
				} else {
					setFlag((byte) 0, (byte) 1);
				}
			}
			break;
		default:
			dx = dy = 0;
			break;
		}
		animIndex = newState;
		break;
	case 3:
		switch (newState) {
		case 0:
			dx = 0;
			break;
		case 2:
			dx = -applyFacing(1);
			dy = -4;
			animId = 0x02;
			break;
		default:
			break;
		}
		animIndex = newState;
		break;
	default:
		break;
	}

	// animId is set here only so lookupState can read it; state 17 borrows row 0, and the real
	// state is stored after the remap.
	if (newState == 17) {
		animId = 0;
	} else {
		animId = newState;
	}

	if (actType == 2 && variant == 2) {
		animIndex = lookupState(this.animId, actType);
	}
	if (actType == 1 && bossType == 0) {
		animIndex = lookupState(this.animId, actType);
	}

	animId = newState;
	// cells is the frame list for this animation; frameStep is the index into it, advanced by
	// draw.
	cells = GameLoader.animations[kind][animIndex];
	frameStep = 0;
	frameId = cells[frameStep];
}
	/**
	 * Type 1 reads row 1 of stateMap, type 2 row 0; any other type gets 0.
	 */
	byte lookupState( int index, int type ) {
		switch ( type ) {
		case 0x01:
			return stateMap[ 0x01 ][ index ];
		case 0x02:
			return stateMap[ 0x00 ][ index ];
		default: 
			return 0x00;
		}
	}

	// Returns the speed signed towards the hero's side, turning to face the hero when needed.
	int speedTowardHero( int speed ) {
		// Example: speed 3 at posX 100 with the hero at 150 returns -3; the result is positive
		// only when at or right of the hero.
		int dxVal = Math.abs( speed );
		int tmpSide = getFacing( ( byte ) 0 );
		if ( tmpSide == 0x00 ) {
			if ( posX >= Sprite.game.hero.posX ) {
				return  dxVal ;
			} else {
				setFlag( ( byte )0x00, ( byte )0x01 );
				return -dxVal;
			}
		} else {
			if ( posX >= Sprite.game.hero.posX ) {
				setFlag( ( byte )0x00, ( byte )0x00 );
				return dxVal;
			} else {
				return -dxVal;
			}
		}
	} 
		
	/**
	 * Acts on the current script step loaded by onTick. Most timed commands check waitCount
	 * against fixed frame numbers, and call onTick to move on once waitCount passes waitLimit.
	 */
	void runScript() {
		switch (actType) {
		case 0x01:
			try {
				switch ( script[ 0 ] ) {
				case CMD_FIRE_BY_LEVEL:
					
					// Only levels 11, 16, 20 and 3 fire here; on other levels the step still ends
					// at once through onTick.
					switch( Sprite.game.levelId ) {
					case 11:
						fireBullet( 2, script[ 1 ] );break;
					case 16:
						fireBullet( 4, script[ 1 ] );break;
					case 20:
						fireBullet( 3, script[ 1 ] );break;
					case 3:
						fireBullet( 1, script[ 1 ] );break;
					}									
					onTick();
					break;
				case CMD_FACE_HERO:
					if ( Sprite.game.hero.posX > posX ) 
						setFlagWithIndex( (byte)0, (byte)1, 1 );
					else 
						setFlagWithIndex( (byte)0, (byte)0, 2 );
					onTick();
					break;
				case CMD_SHOT_FAN: {
					int angle = GameLoader.computeAngleIndex( Sprite.game.hero.posX - posX, Sprite.game.hero.posY - posY );
					
					// Each frame, every slot from triggerIndex on is respawned. The slot whose
					// trigger matches waitCount fires an aimed shot 30 pixels lower; the others
					// get a fixed angle 30 shot. Example: at waitCount 30 slot 1 matches,
					// triggerIndex becomes 2 and bulletKind 10.
					for ( int j = triggerIndex; j < bulletOffsets.length; j++ ) {
						if ( waitCount ==  triggerPoints[ j ][ 0 ] ) {
							triggerIndex = j + 1;
							bulletKind = triggerPoints[ j ][ 1 ];
							
							// Slot j of enemyShots is switched off before each spawn; Mob.spawn
							// takes the whole array.
							Sprite.game.enemyShots[ j ].active = false;	
							Mob.create( angle, bulletKind, 2, (posX + bulletOffsets[ j ][ 0 ] ), (posY + bulletOffsets[ j ][ 1 ] + 30), 1, 3, Sprite.game.enemyShots);		
						} else {						
							Sprite.game.enemyShots[ j ].active = false;	
							Mob.create( 30, 0, 2, (posX + bulletOffsets[ j ][ 0 ] ), (posY + bulletOffsets[ j ][ 1 ] ), 1, 3, Sprite.game.enemyShots);	
						}
					}
					// waitLimit is 70 for this command (set in onTick), which is past the last
					// trigger at 60.
					if ( waitCount > waitLimit ) {
						triggerIndex = 0;
						onTick();
					}
					
					break;
				}
				case CMD_WARP_STRIKE:
					// Timeline within the 150-frame limit: vanish at 10, store the position at 65,
					// reappear on the hero at 70, attack at 84, vanish at 104, and reappear at
					// 144.
					switch ( waitCount ) {
					case 10:
						setState( STATE_VANISH ); break;
					case 65:
						savedX = posX; savedY = posY; break;
					case 70:			
						switch(Sprite.game.levelId){					
						case 3:
						case 11:
						case 0x17:						
							if(Sprite.game.hero.getFacing( (byte)0 ) == 1){
								posX = Sprite.game.hero.posX;
								setFlagWithIndex( (byte)0, (byte)1, 3 );						
							}else{
								posX = Sprite.game.hero.posX;
								setFlagWithIndex( (byte)0, (byte)0, 4 );						
							}	
							break;	
						case 0x07:
							// Level 7 sets flag 0 the other way round from the levels above for
							// the same hero facing.
							if(Sprite.game.hero.getFacing( (byte)0 ) == 1){
								posX = Sprite.game.hero.posX;
								setFlagWithIndex( (byte)0, (byte)0, 3 );						
							}else{
								posX = Sprite.game.hero.posX;
								setFlagWithIndex( (byte)0, (byte)1, 4 );						
							}	
							break;	
						default:
							break;
						}
						posY = Sprite.game.hero.posY;					
						setState( (byte)0xC );
						break;
					case 84:
						switch ( Sprite.game.levelId ) {
						case 3: case 11: case 0x17:	setState( STATE_SLAM ); break;
						case 7:	setState( EVENT_8 ); break;
						default: break;
						} break;
					case 94: 
						// Only level 7 ends the step here; other levels continue to the later
						// frames.
						if(Sprite.game.levelId == 0x07)	onTick(); break;
					case 104:
						setState( STATE_VANISH ); break;
					case 140:
						switch ( Sprite.game.levelId ) {
						case 3:
							targetX = Sprite.game.hero.posX;
							targetY = Sprite.game.hero.posY;
							break;
						default: break;
						}
						break;
					case 144:
						switch ( Sprite.game.levelId ) {
						case 3:
							posX = targetX;
							posY = targetY;
							setState( STATE_SLAM );
							break;
						default:
							posX = 160;
							posY = 192;
							setState( STATE_APPEAR );
							break;
						}
						break;							
					default: break;
					}		
					if ( waitCount > waitLimit )
						onTick();
					break;
				case CMD_AIMED_BURST: {
					int angle = GameLoader.computeAngleIndex( Sprite.game.hero.posX - posX, Sprite.game.hero.posY - posY );

					// Fires every frame of the step, aimed at the hero's current position, until
					// waitCount passes the limit taken from script[1].
					Mob.create(angle, 0x0A, 0x02, ( posX + applyFacing( 0x0D ) ), ( posY + ( -0x23 ) ), 1, 2,Sprite.game.enemyShots );

					if ( waitCount > waitLimit ) {
						onTick();
					}

					break;
				}
				case CMD_WARP_TO:
					// Vanishes at frame 10 and reappears at the script's x,y at frame 20; the case
					// order does not matter to the switch.
					switch ( waitCount ) {

					case 0x14:					
						posX = script[ 1 ];
						posY = script[ 2 ]; 
						setState( STATE_APPEAR );  break;
					case 0x0A:						
						setState( STATE_VANISH ); break;
					default: break;
					}

					if ( waitCount > waitLimit ) 
						onTick();
					break;
				case CMD_WARP_RANDOM:
					switch ( waitCount ) {

					case 0x2:					
						setState( STATE_VANISH );  break;						
					default: break;
					}

					if ( waitCount > waitLimit ) {						
						setState( STATE_APPEAR );
						// warpSlot is an even value from 0 to 14, so it indexes one x,y pair in
						// WARP_POINTS.
						int warpSlot = GameLoader.randomInt( 8 ) * 2;

						// Slots 10 and 12 of WARP_POINTS are unused, so those rolls warp next to the hero.
						if(warpSlot != 10 && warpSlot != 12 ){
							posX = WARP_POINTS[ warpSlot ];
							posY = WARP_POINTS[ warpSlot + 1 ];
							// Slots 0 and 8 return to state 0 and restart as script 5; the other
							// points just continue to the next step.
							if ( warpSlot != 0 && warpSlot != 8 ) {
								onTick();
							} else {
								setState( (byte)0 );
								startScript( 5 );
							}
						} else {
							posX = Sprite.game.hero.posX + 30;
							posY = Sprite.game.hero.posY;
							startScript( 13 );
						}
					}
					break;				
				case CMD_SHOT_RAIN:
					switch ( waitCount ) {
					case 2:
						// At frame 2 the list is rebuilt with six shots. Even ones start at y 208,
						// odd ones at y 0. Each x is a random value under 176 from viewX plus 30
						// per index. A null from Mob.create is not stored.
						bullets.removeAllElements();
						for ( int i = 0; i < 6; i++ ) {
							int ranXVal = GameLoader.randomInt( 176 ) + Sprite.game.viewX;
							Mob currentBullet;
							if ( i % 2 == 0 ) {
								currentBullet = Mob.create( 10, 0, 1, ranXVal + i * 30, 208, 1, 0, Sprite.game.enemyShots );
							} else {
								currentBullet = Mob.create( 30, 0, 2, ranXVal + i * 30, 0, 1, 0, Sprite.game.enemyShots );
							}
							if( currentBullet != null) bullets.addElement(currentBullet);
						}
						break;				
					case 0xF:
						// At frame 15 every stored shot gets a lifeTime of 20.
						for(int i = 0; i < bullets.size(); i++){
							((Mob)bullets.elementAt(i)).lifeTime = 20;
						}
						break;
					default: break;
					}
					if ( waitCount > waitLimit ) { onTick(); }
					break;
				case CMD_BOSS_BRANCH:
					// At frame 3 bossType 1 starts script 3, bossType 3 script 11 and bossType 4
					// script 9; other bossTypes do nothing here.
					switch ( bossType ){
					case 0x01:							
						if(waitCount == 3){
							startScript(EVENT_3);
						}
						break;
					case 0x03:
						if(waitCount == 3){
							startScript(11);
						}
						break;
					case 4:
						if(waitCount == 3){
							startScript(9);
						}
						break;
					default: break;
					}
					break;
				case CMD_RUSH_TO_HERO:
					// At frame 5 the hero's x becomes the target and flag 0 is set toward it. At
					// frame 8 a target within 30 pixels selects state 6, otherwise state 13.
					// Example: posX 100 with target 120 gives a distance of 20, so state 6.
					switch ( waitCount ) {

					case 0x05:
						targetX = Sprite.game.hero.posX;
						if ( posX < targetX ) {
							setFlagWithIndex( (byte)0, (byte)1, 5 );
						} else {
							setFlagWithIndex( (byte)0, (byte)0, 6 );
						}
						break;
					case 0x08:				
						if ( Math.abs( posX - targetX ) <= 30 ) {
							setState( (byte)0x06 );	
						}else{
							setState( (byte)0x0D );
						}			
						break;


					default: break;
					}

					// Once the enemy reaches or passes the target in the direction of
					// getFacing(0), it snaps to the target and stops.
					if ( getFacing( ( byte )0 ) == 1 && posX >= targetX 
							|| getFacing( ( byte )0 ) == 0x00 && posX <= targetX ) {
						posX = targetX; setState( (byte)0 );	
					}

					if ( waitCount > waitLimit )
						onTick();
					break;
				case CMD_62:
					// Starts script 13 on the same frame the step runs.
					startScript(13);
					break;	
				case CMD_WARP_PATTERN:
					// script[2] selects the pattern: 1 and 3 warp to one fixed point, 2 warps
					// randomly four times and then onto the hero. Pattern 2 reaches its final slam
					// at frame 138 only if waitLimit (script[1]) is at least that high.
					switch(script[ 2 ]){
					case 1:
						switch ( waitCount ) {
						case 0xA:
							savedX = posX;
							savedY = posY;
							setState(STATE_VANISH);
							break;				
						case 0x14:
							posX = WARP_FIXED_POINTS[0];
							posY = WARP_FIXED_POINTS[1];
							setState( STATE_APPEAR );
							break;					
						default: break;
						}	
						break;
					case 2:
						switch ( waitCount ) {
						case 0x0005:						
							setState(STATE_VANISH);
							break;				
						case 0x0012: {
							int pointIdx = GameLoader.randomInt( 4 );
							posX = WARP_RANDOM_POINTS[ pointIdx ][ 0 ];
							posY = WARP_RANDOM_POINTS[ pointIdx ][ 1 ];
							setState( STATE_APPEAR );
							break;
						}
						case 0x001F:	
							setState(STATE_VANISH);
							break;				
						case 0x002C: {
							int pointIdx = GameLoader.randomInt( 4 );
							posX = WARP_RANDOM_POINTS[ pointIdx ][ 0 ];
							posY = WARP_RANDOM_POINTS[ pointIdx ][ 1 ];
							setState( STATE_APPEAR );
							break;
						}
						case 0x0039:	
							setState(STATE_VANISH);
							break;							
						case 0x0046: {
							int pointIdx = GameLoader.randomInt( 4 );
							posX = WARP_RANDOM_POINTS[pointIdx][0];
							posY = WARP_RANDOM_POINTS[pointIdx][1];
							setState( STATE_APPEAR );
							break;
						}
						case 0x0053:	
							setState(STATE_VANISH);
							break;							
						case 0x0060: {
							int pointIdx = GameLoader.randomInt( 4 );
							posX = WARP_RANDOM_POINTS[pointIdx][0];
							posY = WARP_RANDOM_POINTS[pointIdx][1];
							setState( STATE_APPEAR );
							break;
						}
						// Records the hero's position at frame 120 and appears there at frame 125.
						case 0x0078:	
							targetX = Sprite.game.hero.posX;
							targetY = Sprite.game.hero.posY;
							break;																											
						case 0x007D:
							posX = targetX;
							posY = targetY;															
							setState( STATE_APPEAR );
							break;	
						case 0x008A:
							setState(STATE_SLAM);
							break;						
						default: break;
						}	
						break;
					case 3:
						switch ( waitCount ) {
						case 0xA:
							savedX = posX;
							savedY = posY;
							setState(STATE_VANISH);
							break;				
						case 0x14:
							posX = WARP_FIXED_POINTS[2];
							posY = WARP_FIXED_POINTS[3];
							setState( STATE_APPEAR );
							break;					
						default: break;
						}	
						break;				
					default: break;
					}
					if ( waitCount > waitLimit )
						onTick();
					break;		
				default: break;
				}
			} 	catch (Exception ex) {			
					System.out.println("boss1 error ex = "+ex+" demoInfo[0] = "+script[ 0 ]);
			}
				
			break;				
		case 0x02:
			// Opcode 200 faces the hero and moves on at once; the switch on scriptId below still
			// runs in the same frame.
			switch ( script[ 0 ] ) {
				case CMD_BOSS_FACE_HERO:
					if ( Sprite.game.hero.posX > posX ) {
						setFlagWithIndex( (byte)0, (byte)1, 1 );
					} else {
						setFlagWithIndex( (byte)0, (byte)0, 2 );
					}
					onTick();
					break;
				default: break;
			}	
			switch ( scriptId ) { 
			case 0x02:
				switch ( script[ 0 ] ) {
				// Aimed lunge: at frame 5 the target is the hero. At 10 the velocity is speed 13
				// along the angle; index + 10 modulo 40 reads the table a quarter of its 40 steps
				// ahead for dy. Example: a table entry of 64 gives 13 * 64 >> 6 = 13. At 14 the
				// enemy is pushed forward 3 and lifted 4.
				case 8:		
					switch ( waitCount ) {
					case 0x5:
						targetX = Sprite.game.hero.posX;	
						targetY = Sprite.game.hero.posY;						
						speed = 7; accelStep = 6;		
						break;
					case 0xA: {
						speed += accelStep;							
						int angle = GameLoader.computeAngleIndex( targetX - posX, targetY - posY );  				
						dx = ( speed * GameLoader.sineTable[ angle ] >> 6 );
						dy = ( speed * GameLoader.sineTable[ ( angle + 10 ) % 40 ] >> 6 );
						speed = 7;
						break;
					}
					case 0xE:
						dx = dx + applyFacing( 3 );
						dy = dy - 4;							
						break;																		
					default: break;
					}
					if ( waitCount > waitLimit ) 
						onTick();

					break;
				case 12:	
					switch ( waitCount ) {
					case 0x5: 
						// A hop: dy is lowered by 7 once, at frame 5.
						dy = dy -7;
						break;							
					default: break;
					}
					if ( waitCount > waitLimit ) onTick();
					break;
				default: break;
				}
				// After script 2 has looped (stopPending), the boss switches to script 3 once its
				// hitbox no longer overlaps the hero.
				if(getHitbox() != null && Sprite.game.hero.visible && stopPending){
					if(!Sprite.intersectsBoxes(getHitbox(), Sprite.game.hero.getTileArea( true ))) {
						startScript(EVENT_3);
					}
				}					
				break;	
			case 3:
				// Script 3 switches back to script 2 when the hitbox touches the hero, and clears
				// stopPending.
				if(getHitbox() != null && Sprite.game.hero.visible)
					if(Sprite.intersectsBoxes(getHitbox(), Sprite.game.hero.getTileArea(true))){
						stopPending = false;	
						startScript(EVENT_2);
					}
				break;					
			default: break;
			}
			break;
		case 0x03:
			turnToHero();
			switch ( scriptId ) {
			default: break;
			}
			break;
		default: break;
		}
	}

	// Runs the blink after a hit; the sprite flickers until the timer reaches 20.
	void updateBlink() {
		// A pending hit restarts the blink from 1 and spawns its effect once.
		if ( pendingFire ) {
			blinkTimer = 1;
			Effect.spawnTimed( posX, posY, 1, 13, 3, -1 );
			pendingFire = false;
		}
		if ( blinkTimer != 0 ) {
			blinkTimer++;
			// Even counts show the sprite and odd ones hide it. From 1 the timer reaches 20 after
			// 19 frames, and then the sprite is left visible.
			if ( blinkTimer % 2 == 0 ) {
				visible = true;
			} else {
				visible = false;
			}
			if ( blinkTimer >= 20 ) {
				blinkTimer = 0;
				visible = true;
			}
		}
	}

	void update() {
		try {
			if ( !alive ) return;
			// frameStep is advanced by draw, so here it can be one past the last cell; that is the
			// signal that an animation ended.
			int lastFrame = cells.length - 1;
			switch ( actType ) {
				case 1:
					if ( frameStep > lastFrame ) {
						frameStep = 0;
						// End of an animation for type 1: 6, 8, 9 and 12 return to idle, 11 hides
						// the sprite, 14 is the death and 15 resets the dash speed.
						switch ( animId ) {
						case 6: case 8: case 9:
							setState( (byte)0 );
							break;
						case 11:
							visible = false;
							break;
						case 12:
							setState( (byte)0 );
							break;
						case 14:
							alive = false;
							Effect.spawnOwned( posX, posY, 1, 12, 5, this );
							Sprite.game.onBossDefeated();
							break;
						case 15:
							speed = 6;
							break;
						default: break;
						}
					}
					updateBlink();
					frameId = cells[ frameStep ];
					// Dash along angleIdx, moving posX/posY directly without tile checks. Speed is
					// 6 + 2 = 8 on the first frame after a reset and 7 + 2 = 9 after that.
					if ( animId == 15 ) {
						speed += 2;
						dx = speed * GameLoader.sineTable[ angleIdx ] >> 6;
						dy = speed * GameLoader.sineTable[ ( angleIdx + 10 ) % 40 ] >> 6;
						posX += dx;
						posY += dy;
						speed = 7;
					}
					// The slam shakes the screen on frame 6. The break skips the state 8 check,
					// but the contact and script steps after the switch still run.
					if ( animId == 9 ) {
						if ( frameId == 6 ) {
							Sprite.game.setShake( 0, 2, 0, 30 );
						}
						break;
					}
					if ( animId == 8 ) {
						switch ( Sprite.game.levelId ) {
						case 3: {
							byte dir = side;
							// On level 3, state 8 fires one shot at frame id 20 and step 7.
							if ( frameId == 20 && frameStep == 7 ) {
								Mob.create( 0, applyFacing( 10 ), 5, posX, posY - 13, 3, 0, Sprite.game.enemyShots, dir, posX, posY );
							}
							break;
						}
						default: break;
						}
					}
					break;
				case 2:		
					// End of an animation for type 2: 1 returns to idle, the leap (5) turns into a
					// fall (4), and 11 is the death. For 10 and 13, a boss on the hero's side sets
					// flag 0 to the opposite side and restarts script 2 before going idle.
					if ( frameStep > lastFrame ) {
						frameStep = 0;		
					
						switch(animId){
						case 0x01:
							setState((byte)0);
							break;
						case 0x05:
							setState((byte)0x04);
							break;
						case 0x0A: case 0x0D:
							if(Sprite.game.hero.side == side){
								if(side == SIDE_1){
									setFlag( (byte)0, (byte)0 );
								}else{
									setFlag( (byte)0, (byte)1 );
								}
								startScript(0x2);
							}		
							setState((byte)0);
							break;
						case 0x0B:
							alive = false; 	
							paused = false;			
							Effect.spawnOwned( posX, posY, 1, 12, 5, this);
							break;
						default:
							break;
						}
					}
					frameId = cells[ frameStep ];			
					switch ( variant ) {
						case 1:
							switch ( animId ) {
							case 0x06:
									// Variant 1 shoots during state 6 at frame id 12 and step 10;
									// the angle is computed but the shot uses angle 0.
									int angle = GameLoader.computeAngleIndex( Sprite.game.hero.posX - posX, Sprite.game.hero.posY - posY );	
									if ( frameId == 0x0C && frameStep == 0x0A ) {
											int tmp_x = posX;
											int tmp_y = posY;
											Mob.create(0, (applyFacing( 0x0C )),1, (tmp_x+applyFacing( 0x10 )), tmp_y - 25, 1, 4, Sprite.game.enemyShots );
									}
									
								break;	
							default: break;
							}
							break;
						case 2:
							switch ( animId ) {
							case 0x06:
								// Variant 2 shoots at frame id 20 and step 7, then moves its
								// script on.
								if ( frameId == 0x14 && frameStep == 0x07 ) {
									byte dir = side;
									Mob.create(0,(applyFacing( 0x0C )),1, posX + applyFacing( 0x10 ), posY - 20 + 5, 3, 0, Sprite.game.enemyShots,dir,posX,posY);
									onTick();
								}	
								break;	
							default: break;
							}
							break;
						default: break;
					}
					// Type 2 reaches applyContactDamage both here and after the switch, so contact
					// is checked twice per frame for it.
					applyContactDamage();
					break;							
				default: break;			
			}	
				
			applyContactDamage();
			// Order matters: checkHit derives nextX/nextY from dx/dy, and move clips and commits
			// them. Once dead is set, scripts, hits and movement stop while the death animation
			// plays.
			if ( alive && ! dead ) {
				tickScript();
				runScript();
				checkHit();
				move();			
			}			
		} catch (Exception ex) {
			System.out.println("update enemy error = "+ex+"  actType ="+actType);
		} 	
	}
	void checkHit() {
		// Computes the next position and keeps the current one before any hit can change state.
		nextX = posX + dx; nextY = posY + dy;
		prevX = posX; prevY = posY; lastX = posX;
		Sprite col = Sprite.game.findActiveSprite( getTileArea( true ), Sprite.game.heroShots ); 
		if ( col != null ) {
			// A hero shot of kind 1 in pose 5 stuns: 40 damage and the shot removed. Types 1 and 3
			// go straight on from stun to flinch.
			if ( col.kind == 0x01 && col.animId == POSE_5 ) {
				hitHero = true;
				damage( 40 );
				col.active = false;
				if ( ! dead ) {
					Effect.spawnAttached( posX, posY - 10, 13, 5, 1, false, false );
					setState( STATE_STUN );
					if ( actType == 1 || actType == 3 ) {
						setState( STATE_FLINCH );
					}
				}
			} else {
				// Ordinary shots deal 10. Type 2 enters the hurt state and asks the hero to show
				// its hit effect.
				if ( actType == 2 ) {
						damage( 10 );
						if (! dead )  {
							Sprite.game.hero.hitEffectPending = true;
							setState( STATE_HURT );
							col.active = false;
						}
				} else if ( actType == 1 || actType == 3 ) {
					 
						// Types 1 and 3 take the damage even while blinking, but the shot is only
						// removed, and a new blink started, when the enemy was not already
						// blinking.
						damage( 10 );
						if ( ! dead && blinkTimer == 0 ) {
							blinkTimer = 1;
							pendingFire = true;
							col.active = false;
						}
						
				}															
			}
		
		}
		return;			
	}
	/**
	 * Finds the first slope whose square contains nextX/nextY and snaps nextY onto its surface.
	 * Example: left 100, top 200, width 32 at nextX 110 gives surfaceY 200 + 32 - 10 = 222 for
	 * direction 0, or 200 + 10 = 210 for direction 1.
	 */
	void snapToTrack() {
		if ( GameLoader.slopes == null ) return;
		int slopeLeft = 0;
		int slopeTop = 0;
		int slopeDir = 0;
		int slopeWidth = 0;
		int slopeHit = -0x01;
		int surfaceY = 0;
			
		for ( int i = 0; i < GameLoader.slopes.length; i++ ) {
			// Each entry packs left (11 bits), top (11 bits), width (9 bits) and slope direction (1 bit).
			slopeLeft = ( GameLoader.slopes[ i ] >> 0x15 ) & 0x7FF;
			slopeTop = ( GameLoader.slopes[ i ] >> 0xA ) & 0x7FF;
			slopeWidth = ( GameLoader.slopes[ i ] >> 1 ) & 0x1FF;
			slopeDir = GameLoader.slopes[ i ] & 1;  
			surfaceY = slopeDir == 0 ? slopeTop + slopeWidth - ( nextX - slopeLeft ) : slopeTop + ( nextX - slopeLeft );
																																							
			if ( nextX >= slopeLeft && nextX <= slopeLeft + slopeWidth 
					&& nextY >= slopeTop && nextY <= slopeTop + slopeWidth ) {
				boolean pass = false;
				// Falling and standing accept a position up to 5 pixels above the surface; walking
				// accepts up to 14.
				if ( dy > 0 ) {
					if ( nextY >= surfaceY - 5 ) {
						pass = true;
					}
				} else if ( dx != 0 ) {		
					if ( nextY >= surfaceY - 13 ) {
						pass = true;
					}
					if ( nextY >= surfaceY - 14 ) {
						pass = true;
					}
				} else {
					if ( nextY >= surfaceY - 5 ) {
						pass = true;
					}
				}
			
				if ( pass ) {
					slopeHit = i;
					slopeIndex = ( byte )slopeHit;
					onSlope = true;
				}
			
				// Only the first slope whose square contains the point is considered.
				break;
			} else {
				// When leaving the slope it was on while not rising, nextY is pinned to the height
				// of the end it left by.
				if(dy>=0)
				if( onSlope && slopeIndex == i) {
					if(nextX > slopeLeft + slopeWidth ){
						if(slopeDir == 0x01)	nextY = slopeTop + slopeWidth;
						else nextY = slopeTop;
					}else if(nextX < slopeLeft){
						if(slopeDir == 0x01)	nextY = slopeTop;
						else nextY = slopeTop + slopeWidth;
					}
				}
			}
		}
		
		// Landing on a slope ends a fall or leap and puts the feet on the surface; a leap that is
		// still rising is left alone.
		if ( slopeHit != -0x01 ) {
			if ( ( animId == STATE_FALL || animId == STATE_LEAP ) && dy >= 0 ) {
				setState( (byte)0 );
			}
			
			if ( animId != STATE_LEAP && dy >= 0 )
				nextY = surfaceY;
		} else {		
			slopeIndex =-0x01;
			onSlope = false;
		}
		
	}

	void move() {						
		// Nothing moves unless the game is in moveMode 5; applyAccel changes dx/dy first, then the
		// tile checks clip nextX/nextY before they are committed.
		if(Sprite.game.moveMode != 5) return;
		applyAccel();
		moveSteps();
		posX = nextX;
		posY = nextY;
	}
	
	void moveSteps(){
		switch ( actType ) {
		
		case 1:

			switch ( animId ) { 							
				// States 4, 12 and 15 check vertical collision before horizontal.
				case 4: case 0xC: case 0xf:
					moveVertical();
					moveHorizontal();
					break;
				default:
					moveHorizontal();
					moveVertical();			
			}	
			break;
				
		case 2:	

			// Variants 0 and 5 only check walls. Variant 3 checks nothing, so its next position is
			// committed as computed.
			switch ( variant ) {		
				case 0: 
				case 5:					
					moveHorizontal();				
					break;
					
				case 3:						
					break;
					
				default:
					switch ( animId ) {
						case 2: case 3: case 4: case 5:	case 0xA: case 0xD:
							moveHorizontal();
							moveVertical();
							break;
						default:
							moveHorizontal();
							moveVertical();			
							break;
					}
				break;
			}
			break;
			
		case 0x03:
			// Both calls do nothing for type 3, so a summon's next position is committed
			// unchecked.
			moveHorizontal();
			moveVertical();
			break;	
		default: break;	
		}

	}
		

	void moveHorizontal() {
		switch ( actType ) {
		case 0x01:
		case 0x02:
			// Moving enemies test the tiles they move into; still ones use checkWall to push out
			// of walls.
			if ( dx != 0 ) {
				collideTiles( 0 );
			} else {
				checkWall( 0 );	
			}
			break;	
		default:	
			break;		
		}
		
		return;
	}
	
	/**
	 * dir 0 tests horizontal and dir 1 vertical movement. When blocked, it moves nextX or nextY
	 * against the tile and returns true.
	 */
	boolean collideTiles( int dir ) {		
		
		int i, j;
		int edgeX;
		
		if ( dir == 0x00 ) {
			// No horizontal blocking while on a slope.
			if ( onSlope ) return false;
			
			int firstCol;
			// Box size plus offset for the current animation; animId << 1 selects the x entry of
			// that animation's pair.
			int deltaXL = GameLoader.mapSpriteBoxSizes[ kind ][ (animId << 0x1)]  + GameLoader.mapSpriteBoxOffsets[ kind ][ (animId << 0x1)];
			if ( dx > 0 ) {
				int tileTopL = getAnchor( 2 )[ 1 ];
				int tileTopR = getAnchor( 3 )[ 1 ];
				
				edgeX = nextX + deltaXL;
				
				int lastCol = Sprite.game.tileIndex( edgeX );
				firstCol = Sprite.game.tileIndex( posX );
				// Below 8 pixels per frame only the destination column is tested; faster moves
				// scan from the current column so a 16-pixel tile cannot be skipped. Example: posX
				// 100 (column 6), edge 140 (column 8) and dx 10 scan columns 6 to 8.
				if(dx<8)
					firstCol = lastCol;
				
				for ( j = firstCol; j <= lastCol; j++ ) {
					for ( i = tileTopL; i <= tileTopR; i++ ) {
						int tileValue = Sprite.game.tileValueAt(j, i);
						// Tile value -5 also blocks rightward movement. Example: a hit at column 8
						// gives nextX = 128 - deltaXL.
						if( MapSprite.isClearTile(tileValue) || tileValue == -0x05 ){
							nextX = j * 16 - deltaXL;
							tileX = j;
							tileY = i; 
							return true;
						}
					}
				}	
				return false;
	
			} else if ( dx < 0 ) {
				int tileTopL = getAnchor( 0 )[ 1 ];
				int tileTopR = getAnchor( 1 )[ 1 ];		
				
				edgeX = nextX - deltaXL;
				
				int lastCol = Sprite.game.tileIndex( edgeX );
				firstCol = Sprite.game.tileIndex( posX );
				if(dx>-8)
				firstCol = lastCol;
				for ( j = firstCol; j >= lastCol ; j-- ) {
					for ( i = tileTopL; i <= tileTopR; i++ ) {
						if( MapSprite.isClearTile(Sprite.game.tileValueAt(j, i))){
							// Places the left edge against the right side of the blocking column.
							nextX = (j + 1) * 16 + deltaXL;
							return true;
						}
					}
				}	
				return false;
			}
		} else if ( dir == 1 ) {
			if ( dy >= 0 ) {
				int[] footAnchor = getAnchor( 5 );
				int topYR = footAnchor[ 1 ], topYL = topYR;
				// Fast falls test extra rows: one above the foot row from dy 16, and one below
				// from dy 22.
				if(dy>=16) topYL = footAnchor[ 1 ]-1;
				if(dy>=22) topYR = footAnchor[ 1 ]+1;
				
							
				int topXR = footAnchor[ 0 ];

				for ( i = topYL; i <= topYR; i++ ) {
					int blockId = Sprite.game.tileValueAt( topXR, i );
					if ( MapSprite.isFallable( blockId, dy ) ){
						// Lands on top of the tile row that was hit.
						nextY = i * 16 ;
						return true;
					}
				}
				return false;						
			} else {
				int[] headAnchor = getAnchor( 6 );
				int topYR = headAnchor[ 1 ]; 
				int topYL = topYR + 1; 
				// Rising means dy is negative, so this always holds, and rows topYR + 1 down to
				// topYR are tested.
				if(dy<=16) topYL =topYR;
				int topXR = headAnchor[ 0 ]; 

				for ( i = topYL+1 ; i >= topYR  ; i-- ) {
					int blockId = Sprite.game.tileValueAt( topXR, i );
					if ( MapSprite.isFallable( blockId,dy ) ) {
						// Places the enemy below the ceiling row, offset by the box height of the
						// current animation.
						nextY = ( i + 1 ) * 16 + GameLoader.mapSpriteBoxSizes[ kind ][ animId * 2 + 1 ] ; 
						return true;
					}
				}
			
				return false;
			}
		}
		
		return false;
	}

	void moveVertical()
	{
		switch ( actType ) {
		
		case 1:
			if( ( dy < 0 ) ) {
				collideTiles( 1 );		
			} else if ( dy > 0 ) {
				// For type 1, landing from any fall returns to idle; landing from a leap also
				// moves the script on.
				if ( collideTiles( 1 ) ) { 
					switch( animId ) {						
						case STATE_LEAP: 
							setState((byte)0);
							onTick();							
							break;
						default:						
							setState((byte)0);						
					}						
				} 
			}else{
				// Standing still (dy 0) asks checkWall whether the enemy should start to fall.
				checkWall( 1 );				
			}
			break;	
		
		case 0x02:
			if ( dy > 0 ) {
				// Type 2 only stops falling in state 4; rising or standing goes to checkWall.
				if ( collideTiles( 1 ) ) {
					switch ( animId ) {
						case 0x04:	    
							setState( (byte)0 );
							dy = 0;						
							break;
						default:
							break;
					}
				}
			}else{
				checkWall( 1 );				
			}
			break;	
		default:
			break;
		}
	}
	
	/**
	 * dir 0 pushes a still enemy out of any wall tile in its front column. dir 1 switches to the
	 * fall state when there is nothing under its feet, it is not on a slope and it is not
	 * attached.
	 */
	void checkWall(int dir) {	
		switch(actType){
		case 1:			
			switch(dir){
			case 0:
				int deltaX = GameLoader.mapSpriteBoxSizes[ kind ][ (animId << 0x1)]  + GameLoader.mapSpriteBoxOffsets[ kind ][ (animId << 0x1)];					
				int[] faceFront,faceBack;				
								
				if(getFacing( ( byte )0 ) == 1 ){
					faceFront = getAnchor(2);
					faceBack = getAnchor(3);
				}else{
					faceFront = getAnchor(0);
					faceBack = getAnchor(1);
				}
	
				// Rows from just below the front anchor down to the back anchor are tested; the
				// anchors used depend on getFacing(0).
				for ( int i = faceFront[1] + 0x01; i <= faceBack[1]; i++ ) {
					int blockId = Sprite.game.tileValueAt( faceFront[0], i );								
					if ( MapSprite.isClearTile( blockId ) ) {
						if(getFacing( ( byte )0 ) == 1 )
							nextX = faceFront[0] * 16 - (deltaX) + 1;
						else
							nextX = faceFront[0] * 16 + 16 + deltaX - 2;
					}											
				}			
				break;
			case 1:
				switch ( animId ) {
				case 0:
					// Type 1 starts falling only from idle, and never when kind3 is 2 or 10.
					if(!collideTiles(1) && !onSlope && !isAttached() && kind3 != 2 && kind3 != 0x0A){
						setState((byte)0x04);
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 0x02:
			switch(dir){
			case 0:
				int deltaX = GameLoader.mapSpriteBoxSizes[ kind ][ (animId << 0x1)]  + GameLoader.mapSpriteBoxOffsets[ kind ][ (animId << 0x1)];					
				int[] faceFront,faceBack;
							
				if(getFacing( ( byte )0 ) == 1 ){
					faceFront = getAnchor(2);
					faceBack = getAnchor(3);
				}else{
					faceFront = getAnchor(0);
					faceBack = getAnchor(1);
				}
	
				for ( int i = faceFront[1] + 0x01; i <= faceBack[1]; i++ ) {
					int blockId = Sprite.game.tileValueAt( faceFront[0], i );								
					if ( MapSprite.isClearTile( blockId ) ) {
						if(getFacing( ( byte )0 ) == 1 )
							nextX = faceFront[0] * 16 - (deltaX) + 1;
						else
							nextX = faceFront[0] * 16 + 16 + deltaX - 2;
					}					
					
				}			
				break;
			case 1:
				switch ( animId ) {
				// Type 2 can start falling from idle, walking or hurt states.
				case 0:case 0x01: case 0x02: case 3: case 0x0A: case 0x0D:
					if(!collideTiles(1) && !onSlope && !isAttached()){
						setState((byte)0x04);
					}
					break;
				default:
					break;
				}
				
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	
	void applyAccel() {	
		switch ( actType ) {
		
		case 1:
			switch ( animId ) {
			// Fall state of type 1: three shots at waitCount 4, 10 and 16, and no gravity between
			// frames 1 and 44, so it hovers. After that dy grows by 4 per frame up to 16, for
			// example 1, 5, 9, 13, 16.
			case 4:
				if(waitCount == 4 )fireBullet(0x02, 0x06);
				else if(waitCount == 0x0A)fireBullet(0x02, 0x06);
				else if(waitCount == 0x10)fireBullet(0x02, 0x06);			
				if(!(waitCount >= 45 || waitCount == 0)) break;
				dy += 4;				
				if ( dy >= 16 )dy = 16;
				break;		
			case 7:
				dy += dashSpeed;
				if(boostFlag ==1)
					if(dy >=-24)
						fireBullet(0x02, 0x06);
				
				if ( dy >= 16 ) dy = 16;
				
				break;															
			// The flinch state spawns the pending hit effect once.
			case 0x11:
				if(pendingFire){
					Effect.spawnTimed( posX, posY, 1, 13, 3, -1 );
					pendingFire = false;
				}
				break;			
			
			default: break;
			}															
			break;
		case 2:
			switch ( animId ) {
			case STATE_FALL:
				// Type 2 falls with gravity 6 up to 28 pixels per frame.
				dy += 6;
				if ( dy >= 0x1c )
					dy = 0x1c;						
				break;			
			case 0x05:
				// A rising leap slows by 3 per frame and turns into a fall at dy 1, then gains 6
				// per frame up to 28. Example from -20: -17, -14, -11, -8, -5, -2, 1, 7, 13, 19,
				// 25, 28.
				if ( dy <0){
					dy +=3;
					if(dy >= 0) dy = 1;
				}else{
					dy = ( dy >= 0x1c ) ? 0x1c : (dy + 6);
				}
				break;	
			case 0x0A: case 0x0D: 
				// Shows the hero's hit effect once per flag, except after a stunning shot.
				if(!hitHero && Sprite.game.hero.hitEffectPending){
					Effect.spawnTimed( posX, posY, 1, 13, 3, -1 );
					Sprite.game.hero.hitEffectPending = false;
				}
				break; 	
			default: break;			
			}			
			break;
		
		default: break;
		}	
	}
		
	

	/**
	 * In the hurt state, drawX shifts by one pixel, alternating with frameStep; drawFrames calls
	 * it after computing drawX for each piece.
	 */
	void applyHitShake() {			
			if ( animId == 0xA )
				if ( ( frameStep % 2 ) == 0 ) {
					drawX++;
				} else {
					drawX--;
				}
	}

	/**
	 * Moves to the next script step, loads it into script and prepares its counters and state.
	 * Calls that reach the end of a script restart or switch scripts, then return without loading
	 * a step of their own.
	 */
	void onTick() {
		switch ( actType ) {
		case 0x01:
			scriptIndex++;
			// At the end of a type 1 script, the inner onTick restarts it from step 0. Then, for
			// the row of the current level, a listed scriptId jumps elsewhere. Example: level row
			// 0 lists 1 and 2, so ending script 1 starts script 2.
			if ( scriptIndex >= GameLoader.personBossScripts[scriptId].length ) {			
				scriptIndex = -0x01;									
				onTick();
				for (int i = 0; i < GameLoader.personBossRows.length ; i++ ) {
					if ( Sprite.game.levelId == GameLoader.personBossRows[i][6] ) {
						// The row index i of personBossRows also indexes SCRIPT_CANDIDATES, so a
						// level match at row 3 or later would read past its three rows. The jump
						// always goes to column 1 of that row.
						for ( int k = 0; k < SCRIPT_CANDIDATES[i].length; k++ ) {
							if ( scriptId == SCRIPT_CANDIDATES[i][k] ) {
								startScript(SCRIPT_CANDIDATES[i][ 1 ]);
							}
						}
					}
				}
				return;	
			}
			
			script = GameLoader.personBossScripts[scriptId][scriptIndex];
			// Negative opcodes are loaded but trigger nothing.
			if ( script[0] >= 0 ) {			
				switch ( script[ 0 ] )	{
				case 15:	waitCount = 1;	waitLimit = 30; break;
				case CMD_FIRE_BY_LEVEL:	case CMD_FACE_HERO:break;
				case CMD_SHOT_FAN:	waitCount = 1;	waitLimit = 70;setState( (byte)0 );break;
				case CMD_WARP_STRIKE: 	waitCount = 1;	waitLimit = 150; break;
				case CMD_AIMED_BURST:    waitCount = 1;	waitLimit = script[ 1 ];break;
				case CMD_WARP_TO:    waitCount = 1;	waitLimit = 30; break;
				case CMD_WARP_RANDOM:    waitCount = 1;	waitLimit = 15; break;
				case CMD_SHOT_RAIN:	waitCount = 1;	waitLimit = 50; break;
				case CMD_BOSS_BRANCH:    waitCount = 1;	waitLimit = 10; break;
				case CMD_RUSH_TO_HERO:    waitCount = 1;	waitLimit = 20; break;
				case CMD_62:    waitCount = 1;	waitLimit = 10; break;
				// Aims the dash at the hero's position now and moves straight on to the following
				// step in the same call.
				case CMD_AIM_DASH:    
					targetX = Sprite.game.hero.posX;
					targetY = Sprite.game.hero.posY;	
					angleIdx = GameLoader.computeAngleIndex( targetX - posX, targetY - posY );
					speed = 6; accelStep = 7;
					onTick();
					break;
				case 0x64:		waitCount = 1;	waitLimit = script[ 1 ]; break;
				case 0x65: 		setFlagWithIndex( (byte)0,(byte)script[ 1 ], 7 );
					break;
				case CMD_WARP_PATTERN:
					waitCount = 1;	waitLimit = script[ 1 ]; break;
										
				default:
						// Motion opcodes set their parameters before setState uses them: 1 sets
						// flag 0 from the target x, 4 sets mode, 5 and 10 wait, and 7 loads the
						// leap. Any other opcode only becomes the state.
						switch(script[ 0 ]){
						case 0x01:
							if( posX < script[ 1 ]) {
								setFlagWithIndex( (byte)0,(byte)1, 9);
							} else {
								setFlagWithIndex( (byte)0,(byte)0, 10);
							}
							break;
						case 0x04:
							waitCount = 1;	mode = script[1] ;
							break;
						case 0x5:
						case 10:	waitCount = 1;	waitLimit = script[1] ; break;						
						case 0x07:
							shotDx = (short)script[1];
							shotDy = (short)script[2];
							dashSpeed = (short)script[3];
							boostFlag = (short)script[4];
							break;
						default: break;
						}
					setState( (byte)script[0] ); 
					break;
			}						
			}				
			
			break;
		case 0x02:
			{
				scriptIndex++;
			
				// Script 3 runs from the boss's own step data, the others from the shared table.
				if ( ( ( scriptId != 3 ) 
						&& scriptIndex >= GameLoader.bossScripts[configIndex][scriptId].length ) 
							|| scriptId == 3 
							&& scriptIndex >= stepData.length ) {
					// End of a type 2 script: 0 goes to 3, 3 to 1, 1 back to 0 (made visible
					// again). Script 2 loops and sets stopPending, and others loop. So the cycle
					// runs 3, 1, 0, 3.
					switch(scriptId){			
						case 0x0: 
							startScript( EVENT_3 );								
							break;
						case 0x1: visible = true;
							startScript( 0 ); 
							break;
						case 2:
							stopPending = true;
							scriptIndex = -0x01;										
							onTick();
							break;
						case 3:
							startScript( EVENT_1 );
							break;
						default:
							scriptIndex = -0x01;										
							onTick();
							break;
					}				
					return;
				}
			
				// script 3 reads stepData and the rest read GameLoader.bossScripts.
				script = scriptId == 3 ? stepData[ scriptIndex ] : GameLoader.bossScripts[configIndex][scriptId][scriptIndex];
					switch (script[0])  {
							case 1:		
								// Opcode 1 walks unless the boss is in the hurt state, and checks
								// contact at once.
								if ( animId != STATE_HURT ) setState( (byte)0x1 );								
								applyContactDamage();
								break;								
							case 0x08: case 0x0c:	
								waitCount = 1;
								waitLimit = script[ 1 ] ;
							
								setState( (byte)script[0] ); 
								break;
							case 0x64:  waitCount = 1; waitLimit					
								= script[ 1 ] ;
								break;
							case 0x65:  setFlagWithIndex( (byte)0,(byte)script[ 1 ], 11 ); break;		
							// Opcode 200 only sets idle here; runScript does the turn and moves
							// the step on.
							case CMD_BOSS_FACE_HERO:  setState( (byte)0 ); break;
							default:setState( (byte)script[0] ); 
							break;
					}			
							
				break;
			}
		default:
			break;
		}			
	}
	
	void applyContactDamage() {
		
			// Nothing happens while the hero is blinking or dying, so contact damage cannot repeat
			// during the hero's blink.
			if(Sprite.game.hero.blinkTimer==0 && Sprite.game.hero.animId != Creature.ACTION_DYING){
			
				byte it = 0;
				switch(actType){	
				case 1:
					switch(animId){
					// Type 1 body states hurt with its tile area for 8; attack states 2, 13, 6, 8
					// and 9 use the linked rectangle instead.
					case 4: case 7:		case 0x1:	case 0xF:
						it = 8;
						Sprite.game.hurtHero( getTileArea(false), it );
						break;
					
					case 0x2: case 0xD:case 0x6: case 0x8: case 0x09:
						Sprite.game.hurtHero(getLinkedRect(), 8);
						break;
					default:
						break;
					}
					break;
				case 0x02:
					// Variants 1 and 2 hurt only in their listed states, with 5 damage; every
					// other variant hurts on any overlap of its tile area.
					switch(variant){
					case 1:
						switch(animId){
						case 1: case POSE_2:case POSE_5:
							Sprite.game.hurtHero(getLinkedRect(), 5);
							break;
						default:
							break;
						}
						break;
					case 2:
						switch(animId){
						case 1: case STATE_LEAP:
							Sprite.game.hurtHero(getRectForFrame(), 5);
							break;
						default:
							break;
						}
						break;
					default:
						Sprite.game.hurtHero( Enemy.this.getTileArea( true ),5 );
						break;
					}
					break;					
				
				default:break;
				}
		}
	}

	/**
	 * Builds a new x, y, w, h box from BOX_TABLE, mirrored when getFacing(0) is 0. Example: box 0
	 * at posX 100 gives x 115 when facing 1, or 100 - 15 - 30 = 55 when facing 0.
	 */
	int[] getHitbox() {
		int arr[] = new int[ 4 ];
		int boxId = boxIndex;
		if ( BOX_TABLE[ boxId ] != null ) {
			arr[ 0 ] = posX + (int)BOX_TABLE[ boxId][ 0 ];
			arr[ 1 ] = posY + (int)BOX_TABLE[ boxId][ 1 ];
			arr[ 2 ] = (int)BOX_TABLE[ boxId][ 2 ];
			arr[ 3 ] = (int)BOX_TABLE[ boxId][ 3 ];
			if ( getFacing( ( byte )0 ) == 0x00 ) {
				arr[ 0 ] = posX - (int)BOX_TABLE[ boxId][ 0 ] - arr[ 2 ];
			}
		} else {
			return null;
		}
		return arr;
	}

	/**
	 * True only when the id matches triggerType and is not 0.
	 */
	boolean isSameType( int type ) {
		if ( triggerType == type && type != 0 ) return true;
		return false;
	}

	/**
	 * Reacts to a map trigger, only while idle. 1 leaps, 7 enters state 1. 3 and 4 first set flag
	 * 0 and end the call; on a later call with that flag already set they start walking (state 3
	 * or 2), unless the trigger has the enemy's triggerType.
	 */
	void checkTrigger( int triggerId ) {
		boolean sameType = this.isSameType( triggerId );
		
		switch ( triggerId ) {
		case 1:
			if ( animId == 0 ) setState( (byte)0x05 );
			break;
		case 3:
			switch ( animId ) {
			case 0:
				if ( getFacing( ( byte )0 ) == 1 )  {
					setFlagWithIndex( (byte)0, (byte)0, 12 );
					break;
				}
				if ( ! sameType ) setState( ( byte )0x03 );
				break;
			default: break;
			}
			break;
		case 4:
			switch ( animId ) { 				
			case 0:
				if ( getFacing( ( byte )0 ) == 0x00 )   {
					setFlagWithIndex( (byte)0, (byte)1, 13 );
					break;
				}
				if ( ! sameType ) setState( ( byte )0x02 );
				break;		
			default:
				break;
			}
			break;
		case 7:
			switch ( animId ) {
			case 0:
				setState( (byte)1 );
				break;
			default:
				break;
			}
			break;
		default:
			break;
	}				
}


	
	void draw(Graphics ug) {					
		drawFrames(ug);
		// frameStep advances only in screen modes 2 and 4, so animations, and the end-of-animation
		// checks in update, pause in every other mode.
		if(Sprite.game.screenMode == 2 || Sprite.game.screenMode == 4)  
			frameStep++;
			
	}
	
	
	/**
	 * Draws every piece of the current frame at its offset, mirrored according to getFacing(0).
	 */
	void drawFrames(Graphics ug) {		

		short parts[] = GameLoader.framePieces[kind][frameId];
		short temp[] = new short[4];
		int drawIndex;
		int clipBase;								
		
		// Each frame piece takes four shorts: image, clip index, x offset and y offset.
		for ( int piece = 0; piece < parts.length / 4; piece++ ) {
			drawIndex = 4 * piece;
			// The clip index is 1-based and its sign only affects rotation; each clip takes four
			// shorts in mapSpriteRegions.
			clipBase = 4 * ( Math.abs( parts[ drawIndex + 1 ] ) - 0x01 );
			for ( int g = 0; g < 4; g++ ) temp[ g ] = GameLoader.mapSpriteRegions[kind][ clipBase + g ];
			// When mirrored, the offset is negated and the piece width subtracted, so the piece
			// flips around posX. Example: posX 100, offset 10, width 20 and viewX 0 give 110
			// facing 1, or 100 - 10 - 20 = 70 otherwise.
			drawX = getFacing( (byte)0 ) == 1	? ( posX + parts[ drawIndex + 2 ] - Sprite.game.viewX ) : ( posX - parts[ drawIndex + 2 ] - temp[ 2 ] - Sprite.game.viewX );
			drawY = posY + parts[ drawIndex + 3 ] - Sprite.game.viewY;     
			byte rotate = Sprite.quadrant( parts[ drawIndex ], parts[ drawIndex + 1 ] );
			image = Sprite.game.actImages[Math.abs(parts[ drawIndex ])]; 
			switch(actType){
			case 1:
				// bossType 0 draws image slot 5 in place of slot 0.
				if(bossType == 0){
					
					if(Math.abs(parts[ drawIndex ])==0){
						image = Sprite.game.actImages[5]; 
					}else{
						image = Sprite.game.actImages[Math.abs(parts[ drawIndex ])]; 
					}
					
				}
				break;
			default:
				break;
			}
					
			applyHitShake();
			if ( getFacing( ( byte )0 ) == 1 ) {
				GameLoader.drawSprite( ug, temp, drawX, drawY, rotate, image );
			} else {
				GameLoader.drawSpriteFlipped( ug, temp, drawX, drawY, rotate, image );
			}
		}		
		return;
	}
	/**
	 * Returns true when the current script step has finished, and for some steps snaps the enemy
	 * to its goal first.
	 */
	boolean isDone() {
		
		if ( actType == 1 ) {
			switch ( script[0] ) {							
			case 1:
			case 2:
				// Walk steps end at or past the x in script[1], snapping to it.
				if ( getFacing( ( byte )0 ) == 1 && posX >= script[ 1 ] || getFacing( ( byte )0 ) == 0 && posX <= script[ 1 ] ) {
					posX = script[ 1 ];
					setState( (byte)0 );
					return true;
				}
				break;
			case 3:
				// A rise step ends at or above the y in script[1] and switches to state 5.
				if ( posY <= script[ 1 ] ) {					
					setState( (byte)0x05 ); 
					return true;
				}
				break;

				
			// A fall step ends when ground is under the feet, or the enemy is on a slope or
			// attached.
			case 4:
				if(dy>=0) {
					int[] footAnchor = getAnchor(5);
					int topYL = footAnchor[1] - 1;
					int topYR = footAnchor[1];
					int topXR = footAnchor[0]; 
					for ( int j = topYL; j <= topYR; j++ ) {
						if ( MapSprite.isFallable( Sprite.game.tileValueAt( topXR, j ),dy ) || onSlope || isAttached() ) {
							return true;
						}
					}	
				}
				
				break;
			
			case 5:case 0x0A: case 0x0F: case 0x64:
				if ( waitCount > waitLimit ) return true;
				break;
			case CMD_FIRE_BY_LEVEL:
			case CMD_FACE_HERO:
			case CMD_SHOT_FAN:
			case CMD_WARP_STRIKE:
			case CMD_AIMED_BURST:
			case CMD_WARP_TO:
			case CMD_WARP_RANDOM:
			case CMD_SHOT_RAIN:
			case CMD_BOSS_BRANCH:
			case CMD_RUSH_TO_HERO:
			case CMD_62:
			case CMD_64:
			case CMD_WARP_PATTERN:
				return false;
			// Other steps end on the last frame of their animation.
			default:
				if ( frameStep >= cells.length - 1 )
					return true;
				break;
										
			}
			
			// If the enemy dropped back to idle before its step ended, it re-enters the step's
			// state; wait opcodes 100 and 101 are not states.
			if ( animId == 0 && animId != script[ 0 ] && script[ 0 ] != 100 && script[ 0 ] != 101 ) setState( (byte)script[ 0 ] );
			
		} else if ( actType == 2 ) {
			
			switch ( script[ 0 ] ) {
			case 0x02: {
				short spd = script[ 1 ];

				// Ends once the enemy is at least as far from spawnX as from the hero. Example:
				// spawnX 100 with the hero at 200 ends at posX 150.
				boolean outDst = ( Math.abs( posX - spawnX ) >= Math.abs( posX - Sprite.game.hero.posX ));

				if (  outDst ) {
					return true;
				}
				break;
			}
			// Walks to x script[1], setting flag 0 toward it. A sign change of (prevX - pos) *
			// (posX - pos) means it stepped past. Example: prevX 98, posX 102, target 100 gives -2
			// * 2 < 0, so it snaps to 100.
			case 0x03: {
				short pos = script[ 1 ];
										
				if ( posX == pos ) {
					setState( (byte)0x0 );
					return true;
				}
				if ( prevX < pos && getFacing( ( byte )0 ) != 1 ) {
					setFlagWithIndex( (byte)0x00, (byte)1, 14 );
				} else if ( prevX > pos && getFacing( ( byte )0 ) != 0x0 ) {
					setFlagWithIndex( (byte)0x00, (byte)0x0, 15 );
				}
					
				dx = applyFacing(dx);							

				if ( animId == 0x0 ) setState( (byte)POSE_3 );
				
				if ( ( prevX - pos ) * ( posX - pos ) < 0 ) {
					posX = script[ 1 ];
					setState( (byte)0 ); return true;
				}
			
				break;
			}
			case POSE_5:
				switch ( variant ) {
				case 1:
				case 4:
					if ( frameStep >= cells.length - 1 )
						return true;
					break;
				default:
					break;
				}
				break;
			case 0x07: {
				short spd = script[ 1 ];
				
				if ( posX == spd ) {
					setState( (byte)0x0 );
					return true;
				}
				if ( prevX < spd && getFacing( ( byte )0 ) != 1 ) {
					setFlag( (byte)0x00, (byte)1 );
				} else if ( prevX > spd && getFacing( ( byte )0 ) != 0x0 ) {
					setFlag( (byte)0x00, (byte)0x0 );
				}
					
				dx = applyFacing(dx);							

				if( animId == 0x00 ) setState( (byte)0x07 );
				
				if ( ( prevX - spd ) * ( posX - spd ) < 0 ) {
					posX = script[ 1 ];
					
					setState( (byte)0 ); return true;
				}

				break;														
			}
			case 0x08:
			case 0x0C:
				return false;
			case 0x64:
				if ( waitCount > waitLimit ) return true;
				break;
			case CMD_BOSS_FACE_HERO:
				return false;
			default:
				if ( frameStep >= cells.length - 1 ) return true;
				break;
			}
		} else if ( actType == 3 ) {
			switch ( script[ 0 ] ) {
			case 2: case 0x64: 
				if ( waitCount > waitLimit ) return true;
				break;
			case POSE_3:	
				return false;
			default:
				if ( frameStep >= cells.length - 1 )
					return true;
				break;
											
			}
		}

		return false;
		
	}

	/**
	 * Fires according to lock at the hero, from 13 pixels ahead and 10 up; an angle index of 40
	 * fires nothing.
	 */
	void fireBullet( int lock, int bulletId ) {
		try {
			int bestX = Sprite.game.hero.posX; 
			int bestY = Sprite.game.hero.posY; 
			int angle = GameLoader.computeAngleIndex( bestX - (int)posX, bestY - (int)posY );  	  				
			
			if ( angle != 40 ) {
				
				switch ( lock ) {				
				case 1:
					Mob.create( angle, bulletId, 1, ( posX + applyFacing( 0x0D ) ), ( posY - 10 ), 1, 1, Sprite.game.enemyShots );
					
					break;
				case 0x02:
					Mob.create( angle, bulletId, 1, ( posX + applyFacing( 0x0D ) ), ( posY - 10 ), 1, 0x07, Sprite.game.enemyShots );
					

					break;
				case 3:
					// Lock 3 always uses bullet id 7 and spawns 8 pixels higher.
					Mob.create( angle, 7, 1, ( posX + applyFacing( 0x0D ) ), ( posY - 10 -8 ), 1, 0x0, Sprite.game.enemyShots );
					
					break;
				case 4:
					Mob.create( angle, bulletId, 1, ( posX + applyFacing( 0x0D ) ), ( posY - 10 ), 1, 1, Sprite.game.enemyShots );
					// Lock 4 adds side shots at angle ± 2. +2 is skipped at 38 and 39 and -2 at 0
					// and 1, so side shots only use indexes from 2 to 37. Example: angle 38 fires
					// 38 and 36.
					if( angle!= 0x26 && angle!= 0x27) 
						Mob.create( angle + 2, bulletId, 1, ( posX + applyFacing( 0x0D ) ), ( posY - 10 ), 1, 1, Sprite.game.enemyShots );
					if( angle!= 1 && angle!= 0) 
						Mob.create( angle - 2, bulletId, 1, ( posX + applyFacing( 0x0D ) ), ( posY - 10 ), 1, 1, Sprite.game.enemyShots );
					
					
					break;				
				default:
					break;
				}
							
			}								
		} catch ( Exception ex ) {
			System.out.println( "bullet ex = " + ex );
		}
	}

	void turnToHero() {
		if ( Sprite.game.hero.posX > posX ) {
			setFlagWithIndex( (byte)0, (byte)1, 19 );
		} else {
			setFlagWithIndex( (byte)0, (byte)0, 20 );
		}
	}

	/**
	 * Restarts the given script from its first step. Type 2 first returns to state 0 so the new
	 * script does not carry over the old motion.
	 */
	void startScript( int id ) {	
		switch ( actType ) {
		case 1:		
		case 3:				
			scriptIndex = -0x01;
			scriptId = ( short )id;
			onTick();			
			break;
		case 2:
			scriptIndex = -0x01;
			scriptId = ( short )id;
			setState((byte)0);
			onTick();			
			break;
		default:
			break;
		}
	}	
	
	void hurt( int amount ) {
		damage( amount );
	}

	void damage( int bulletDamage ) {
		// A negative damage value still removes one point.
		health -= bulletDamage >= 0 ? bulletDamage : 1;
		// Death needs alive, so an enemy that was never loaded cannot die. Type 1 plays state 14
		// and counts a kill; type 2 plays state 11 and bumps counters 1, and 9 as well for variant
		// 2.
		if ( health <= 0 && alive ) {
			dead = true;
			
			switch ( actType ) {
			case 1:
				setState( (byte)0xE );
				Sprite.game.killCount++;
				break;
			case 2: 
				setState( (byte)0xB ); 
				GameLoader.counters[1]++; 
				if(variant == 2) 
					GameLoader.counters[9]++;
			
				break;
			default: break;
			
			}
		}		
	}
	
	void moveByStep( int step ){}
}
