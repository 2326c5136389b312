/*
 * Runs the game on its own thread: every 70 ms tick takes the one queued key, advances the logic
 * of the current page, then repaints and draws that page. During play, key presses go straight to
 * the hero as codes, and then every enemy and level-object array is updated and drawn in a fixed
 * order. The camera follows cameraTarget, and a shake offset is applied to the world drawing only.
 * A level is entered in two steps: startLevel starts loader task 2 on the loading page, and once
 * GameLoader.finished is set, enterLevel builds every array from GameLoader's tables and places
 * the heroes. changeState then moves play on to game over, a door, a cleared level or the ending.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and loop. It owns the map, the camera, the heroes and every level object
 * array the sprites reach through Sprite.game, builds them per level from GameLoader's tables,
 * feeds the hero its keys, updates and draws everything each tick, and shows the menus. Its own
 * pages (logo, menus, loading, pause, game over, upgrades, ending) are kept in page; screenMode
 * is the running level's mode that changeState writes, and moveMode is 5 while a level runs.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Page ids that both tick and paint switch on; open sets page and resets cursor, pageTimer and
	 * message together.
	 */
	static final byte PAGE_LOGO = 0;
	static final byte PAGE_MUSIC = 1;
	static final byte PAGE_MENU = 2;
	static final byte PAGE_OPTIONS = 3;
	static final byte PAGE_TEXT = 4;
	static final byte PAGE_LOADING = 5;
	static final byte PAGE_PLAY = 6;
	static final byte PAGE_PAUSE = 7;
	static final byte PAGE_OVER = 8;
	static final byte PAGE_UPGRADE = 9;
	static final byte PAGE_END = 10;
	static final byte PAGE_INTRO = 11;
	/**
	 * Target tick length in ms; run sleeps for whatever of it is left, but never less than 10 ms.
	 */
	static final int TICK_MS = 70;

	/**
	 * The most recently constructed canvas, which getInstance returns.
	 */
	static GameCanvas instance;
	GameMIDlet midlet;
	GameLoader loader;
	/**
	 * The loop in run checks this once per tick, so clearing it stops the game after the tick in
	 * progress.
	 */
	boolean running = true;
	byte page = PAGE_LOGO;
	/**
	 * The page that the text and options pages return to when they close.
	 */
	byte backPage;
	/**
	 * Tells the loading page where to go next: PAGE_UPGRADE opens the upgrade screen, and any
	 * other value calls enterLevel.
	 */
	byte afterLoad;
	/**
	 * Menu selection; open resets it to 0 and choose moves it with wrap-around.
	 */
	int cursor;
	/**
	 * Ticks since the page opened. The logo swaps its image at 30 and leaves after 60, the menu
	 * message shows for 30 ticks, and the end page ignores keys for its first 10.
	 */
	int pageTimer;
	/**
	 * Only the newest key pressed between two ticks survives, because tick reads this once and
	 * then zeroes it.
	 */
	int queuedKey;
	String[] pageLines;
	String message;
	int dialogIndex;
	/**
	 * Counts ticks in door mode 10; on the 7th tick playTick calls enterDoor.
	 */
	int doorTimer;
	boolean atDoor;
	/**
	 * Set by key 0 while the hero has control; playTick uses it once and then clears it.
	 */
	boolean itemPressed;
	/**
	 * Hero code of the key currently held; it is fed to the hero every tick until that same key is
	 * released.
	 */
	int heldKey;

	/**
	 * Top-left corner of the 176 by 220 view, in map pixels.
	 */
	int viewX;
	int viewY;
	MapSprite cameraTarget;
	boolean autoTrack = true;
	boolean clampToView;
	/**
	 * Shake amplitude and remaining ticks per axis; drawWorld flips the sign of the offset each
	 * tick.
	 */
	int shakeX;
	int shakeY;
	int shakeTicksX;
	int shakeTicksY;

	/**
	 * Map size in 16 px tiles.
	 */
	int mapWidth;
	int mapHeight;
	/**
	 * Row-major tile ids at row * mapWidth + col. cellData maps an id to {sheet column, sheet row,
	 * transform}, and mapLookup maps an id to its collision code.
	 */
	byte[] mapData;
	byte[][] cellData;
	byte[] mapIds;
	byte[] mapLookup;
	Image tileSheet;

	/**
	 * hero receives the keys and is the first camera target. heroA is the player's creature, and
	 * heroB is an optional second creature placed from swapPoints.
	 */
	Creature hero;
	Creature heroA;
	Creature heroB;

	/**
	 * Values seen here: 2 means the hero has control, 4 dialogue, 10 a door in progress, 12 a
	 * cleared level, 0 the end and 1 game over; enterDoor also writes 5.
	 */
	byte screenMode;
	byte moveMode;
	boolean showingText;
	int timer;
	boolean timerRunning;
	int pendingKey;
	byte levelId;
	byte nextLevel;
	byte nextSpawn;
	/**
	 * When nonzero during hero control, playTick switches to dialogue mode 4; it is cleared every
	 * tick whether it was used or not.
	 */
	byte pendingCommand;
	short targetSlot;
	/**
	 * enterDoor reads exitLevel and exitSpawn to choose the level and spawn row to go to.
	 */
	short exitLevel;
	short exitSpawn;
	/**
	 * Facing given to heroA when a level is entered; it goes back to 1 after every entry.
	 */
	byte exitDirection = 1;
	int slotCount;
	boolean inZone;
	boolean heroOnTrigger;
	boolean bossTriggered;
	int killCount;
	byte keyCount;
	/**
	 * Earned one per cleared level and spent one per upgrade; newHero resets it to 0.
	 */
	short upgradePoints;
	boolean musicOn;

	/**
	 * Filled by the loader; the draw helpers skip any null entry, so an unloaded image is simply
	 * not drawn.
	 */
	Image[] actImages = new Image[22];
	Image[] tImages = new Image[23];
	Image[] sImages = new Image[6];
	Image[] roleImages = new Image[7];
	Image[] projectImages = new Image[6];
	Image[] otherImages = new Image[7];
	Image[] dialogImages = new Image[1];
	Image[] resultImages = new Image[2];
	Image[] logoImages = new Image[2];
	Image[] menuBackgrounds = new Image[5];
	Image[] gmImages = new Image[1];
	Image[] tellImages = new Image[1];
	Image digitImage;
	Image tipImage;
	Image menuBuffer;
	Graphics menuGraphics;
	Image backImage;
	Graphics backGraphics;

	/**
	 * The level arrays start out empty, so the update and draw loops do nothing before the first
	 * level. buildLevel replaces them for each level.
	 */
	ScreenObject[] switchObjects = new ScreenObject[0];
	ScreenObject[] pressureDoors = new ScreenObject[0];
	ScreenObject[] markerObjects = new ScreenObject[0];
	ScreenObject[] shooterObjects = new ScreenObject[0];
	ScreenObject[] timerObjects = new ScreenObject[0];
	ScreenObject[] shooterShots = new ScreenObject[0];
	Walker[] blocks = new Walker[0];
	RectUtil[] exits = new RectUtil[0];
	RectUtil[] plates = new RectUtil[0];
	RectUtil[] traps = new RectUtil[0];
	PathSprite[] movingPlatforms = new PathSprite[0];
	PathSprite[] straps = new PathSprite[0];
	TileSprite[] eventMarkers = new TileSprite[0];
	/**
	 * Fixed pools that are allocated once in init and reused. A slot is free when it is inactive,
	 * and when a pool is full a new drop or shot is skipped.
	 */
	Bullet[] healDrops = new Bullet[5];
	Effect[] effects = new Effect[16];
	Mob[] enemyShots = new Mob[10];
	Mob[] heroShots = new Mob[10];
	/**
	 * Slot 0 holds heroA and every other slot holds an Enemy; all loops over it start at 1 and
	 * cast.
	 */
	MapSprite[] sprites = new MapSprite[0];

	GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		instance = this;
	}

	static GameCanvas getInstance() {
		return instance;
	}

	/**
	 * Start-up order: the loader and Sprite.setup, the global tables, the pools and saveBuffer,
	 * then the logos.
	 */
	void init() {
		// Sprite.setup is given the canvas and loader before any table is loaded. The pools must
		// be filled before the first level, because clearPool and findFreeSlot dereference every
		// slot.
		loader = new GameLoader();
		Sprite.setup(this, loader);
		loader.loadDrawData();
		loader.loadPersonData();
		loader.loadOtherData();
		loader.loadStringData();
		GameLoader.saveBuffer = new byte[28];
		slotCount = GameLoader.saveBuffer.length;
		for (int i = 0; i < healDrops.length; i++) {
			healDrops[i] = new Bullet();
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Effect();
		}
		// One loop fills both shot pools, so both must stay the same length (10 each).
		for (int i = 0; i < enemyShots.length; i++) {
			enemyShots[i] = new Mob();
			heroShots[i] = new Mob();
		}
		loader.loadLogos();
	}

	public void run() {
		// init runs on the game thread that GameMIDlet starts, so all table loading happens there.
		init();
		while (running) {
			long start = System.currentTimeMillis();
			// An exception in a tick is printed and the loop carries on with the next tick.
			try {
				tick();
			} catch (Exception e) {
				System.out.println("tick error = " + e);
			}
			repaint();
			// serviceRepaints waits for paint to finish, so painting time is counted inside the 70
			// ms budget.
			serviceRepaints();
			// Example: if tick plus paint take 50 ms, the thread sleeps 20 ms; if they take 65 ms,
			// rest is 5 and the sleep is raised to 10.
			long rest = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	// ---------------------------------------------------------------- keys

	protected void keyPressed(int keyCode) {
		// While the hero has control, non-soft keys go straight to the hero and never reach
		// queuedKey, so tick only sees soft keys then, which pause the game. Key 0 asks for an
		// item, and unmapped keys are dropped.
		if (page == PAGE_PLAY && screenMode == 2 && !isSoftKey(keyCode)) {
			if (keyCode == KEY_NUM0) {
				itemPressed = true;
			} else if (heroCode(keyCode) != 0) {
				// pendingKey makes sure a tap that is released before the next tick is still seen
				// once; heldKey keeps repeating the code while the key stays down.
				heldKey = pendingKey = heroCode(keyCode);
			}
			return;
		}
		queuedKey = keyCode;
	}

	protected void keyReleased(int keyCode) {
		// A release with code 0 clears both stored codes.
		if (keyCode == 0) {
			pendingKey = 0;
			heldKey = 0;
		} else if (heroCode(keyCode) == heldKey) {
			heldKey = 0;
		}
	}

	/**
	 * Number keys are checked first, then game actions, but only for negative key codes. So
	 * KEY_NUM2 and the up action both give 1; 3 and 4 are left and right, 7 is fire, and 0 means
	 * no hero code.
	 */
	int heroCode(int keyCode) {
		switch (keyCode) {
			case KEY_NUM2:
				return 1;
			case KEY_NUM8:
				return 2;
			case KEY_NUM4:
				return 3;
			case KEY_NUM6:
				return 4;
			case KEY_NUM5:
				return 7;
			case KEY_NUM1:
				return 9;
			case KEY_NUM3:
				return 10;
		}
		if (keyCode < 0) {
			switch (getGameAction(keyCode)) {
				case UP:
					return 1;
				case DOWN:
					return 2;
				case LEFT:
					return 3;
				case RIGHT:
					return 4;
				case FIRE:
					return 7;
			}
		}
		return 0;
	}

	boolean isSoftKey(int keyCode) {
		// A soft key here is a negative code that maps to no game action.
		return keyCode < 0 && getGameAction(keyCode) == 0;
	}

	/**
	 * Menu keys: 2/8 or up/down move the cursor, 5 or fire returns the chosen item, else -1.
	 */
	int choose(int key, int count) {
		if (key == 0) {
			return -1;
		}
		int action = key < 0 ? getGameAction(key) : 0;
		if (key == KEY_NUM2 || action == UP) {
			// Adding count - 1 moves up with wrap-around: with 6 items, cursor 0 becomes 5.
			cursor = (cursor + count - 1) % count;
		} else if (key == KEY_NUM8 || action == DOWN) {
			cursor = (cursor + 1) % count;
		} else if (key == KEY_NUM5 || action == FIRE) {
			return cursor;
		}
		return -1;
	}

	// ---------------------------------------------------------------- pages

	void open(byte newPage) {
		page = newPage;
		cursor = 0;
		pageTimer = 0;
		message = null;
	}

	void showText(String[] lines) {
		backPage = page;
		pageLines = lines;
		open(PAGE_TEXT);
	}

	void tick() {
		int key = queuedKey;
		queuedKey = 0;
		pageTimer++;
		int choice;
		switch (page) {
			case PAGE_LOGO:
				// Leaves on any key, or after 60 ticks, which is about 4.2 s at 70 ms a tick.
				if (key != 0 || pageTimer > 60) {
					loader.loadMusic();
					open(PAGE_MUSIC);
				}
				break;
			case PAGE_MUSIC:
				// Both answers lead to the menu; only choice 0 starts the music.
				choice = choose(key, 2);
				if (choice != -1) {
					open(PAGE_MENU);
				}
				if (choice == 0) {
					loader.playMusic();
				}
				break;
			case PAGE_MENU:
				menuChoice(choose(key, 6));
				break;
			case PAGE_OPTIONS:
				// The options page has one item, so fire returns 0 and toggles music. A soft key,
				// star or pound frees the options images and returns.
				if (choose(key, 1) == 0) {
					toggleMusic();
				} else if (isSoftKey(key) || key == KEY_STAR || key == KEY_POUND) {
					loader.releaseGmImages();
					open(backPage);
				}
				break;
			case PAGE_TEXT:
				if (key != 0) {
					open(backPage);
				}
				break;
			case PAGE_INTRO:
				if (key != 0) {
					startLevel(0);
				}
				break;
			case PAGE_LOADING:
				// Polled every tick until the loader task reports that it has finished.
				if (GameLoader.finished) {
					if (afterLoad == PAGE_UPGRADE) {
						open(PAGE_UPGRADE);
					} else {
						enterLevel();
					}
				}
				break;
			case PAGE_PLAY:
				// A soft key pauses the game and skips playTick for this tick.
				if (isSoftKey(key)) {
					pause();
					break;
				} else if (screenMode == 4 && key == KEY_STAR) {
					// In dialogue mode, star sets the hero's scriptIndex to 127 and runs one
					// onTick at once.
					hero.scriptIndex = 127;
					hero.onTick();
				} else if (screenMode == 4 && showingText && key == KEY_NUM5) {
					// Key 5 moves to the next dialogue text, and wraps to the first one after the
					// last.
					dialogIndex = (dialogIndex + 1) % GameLoader.dialogTexts.length;
				}
				playTick();
				break;
			case PAGE_PAUSE:
				choice = choose(key, 2);
				if (choice == 0) {
					resume();
				} else if (choice == 1) {
					moveMode = 0;
					open(PAGE_MENU);
				}
				break;
			case PAGE_OVER:
				choice = choose(key, 4);
				if (choice == 0) {
					// Retry refills heroA and restarts the same level from spawn row 0.
					restoreHero(heroA);
					nextSpawn = 0;
					startLevel(levelId);
				} else if (choice == 1) {
					toggleMusic();
				} else if (choice == 2) {
					showText(GameLoader.helpTexts);
				} else if (choice == 3) {
					open(PAGE_MENU);
				}
				break;
			case PAGE_UPGRADE:
				upgradeChoice(choose(key, 5));
				break;
			case PAGE_END:
				// Keys are ignored for the first 10 ticks of the end page.
				if (key != 0 && pageTimer > 10) {
					open(PAGE_MENU);
				}
				break;
		}
	}

	void menuChoice(int choice) {
		switch (choice) {
			case 0:
				// A new game clears the status and counters and shows the intro page, where any
				// key starts level 0.
				newHero();
				GameLoader.lastStatus = 0;
				for (int i = 0; i < GameLoader.counters.length; i++) {
					GameLoader.counters[i] = 0;
				}
				loader.loadTellImages();
				open(PAGE_INTRO);
				break;
			case 1:
				newHero();
				// Both loads must succeed before play continues; otherwise the message shows under
				// the menu for 30 ticks.
				if (GameLoader.loadGameInfo() && loader.loadPlayerInfo(heroA)) {
					restoreHero(heroA);
					nextSpawn = 0;
					startLevel(nextLevel);
				} else {
					message = "Нет сохранения";
					pageTimer = 0;
				}
				break;
			case 2:
				backPage = page;
				loader.loadGmImages();
				open(PAGE_OPTIONS);
				break;
			case 3:
				showText(GameLoader.helpTexts);
				break;
			case 4:
				showText(GameLoader.authorTexts);
				break;
			case 5:
				// Exit stops the loop, stops the music and ends the MIDlet.
				running = false;
				loader.stopMusic(true);
				midlet.notifyDestroyed();
				break;
		}
	}

	/**
	 * Upgrades bought with the points a cleared level gives: max life, weapon damage and magic
	 * regeneration, the stats savePlayerInfo keeps. "Finish" goes on to the saved next level.
	 */
	void upgradeChoice(int choice) {
		// Each of choices 0 to 2 costs one point, and with no points left they do nothing.
		// Example: hpBonus 0 becomes 20, and restoreHero then sets maxHp to 120 and full health.
		// The stats are saved at once.
		if (choice >= 0 && choice <= 2 && upgradePoints > 0) {
			upgradePoints--;
			if (choice == 0) {
				heroA.hpBonus += 20;
			} else if (choice == 1) {
				heroA.attack += 2;
			} else {
				heroA.hpRegen += 2;
			}
			restoreHero(heroA);
			loader.savePlayerInfo(heroA);
		} else if (choice == 3) {
			// Finish plays nextLevel, which changeState(12) took from the first exit.
			startLevel(nextLevel);
		} else if (choice == 4) {
			open(PAGE_MENU);
		}
	}

	void toggleMusic() {
		if (musicOn) {
			loader.stopMusic(true);
		} else {
			loader.playMusic();
		}
	}

	void pause() {
		// Called from hideNotify and GameMIDlet.pauseApp; it only acts during play.
		if (page == PAGE_PLAY) {
			loader.stopMusic(false);
			open(PAGE_PAUSE);
		}
	}

	void resume() {
		if (musicOn) {
			loader.playMusic();
		}
		open(PAGE_PLAY);
	}

	protected void hideNotify() {
		pause();
	}

	void newHero() {
		hero = null;
		heroA = new Creature();
		hero = heroA;
		upgradePoints = 0;
	}

	void restoreHero(Creature c) {
		// maxHp is 100 plus the bought bonus, and health and magic are both refilled to it.
		c.maxHp = (short) (100 + c.hpBonus);
		c.health = c.maxHp;
		c.magic = c.maxHp;
		c.lives = (byte) c.startLives;
	}

	// ---------------------------------------------------------------- levels

	void startLevel(int lv) {
		nextLevel = (byte) lv;
		moveMode = 0;
		afterLoad = PAGE_PLAY;
		// finished is cleared before the loading page opens, so that page cannot act on the flag
		// left by the previous load.
		GameLoader.finished = false;
		open(PAGE_LOADING);
		loader.startTask(2);
	}

	/**
	 * The level has loaded: build its objects, place the hero at spawn row nextSpawn of
	 * spawnPoints ({x, y, stage event}) and play.
	 */
	void enterLevel() {
		// levelId must be set before buildLevel, which indexes per-level tables with it.
		levelId = nextLevel;
		hero = heroA;
		buildLevel();
		// A spawn row is {x, y, status}. nextSpawn is reset to 0 further down, so later entries
		// start at the first spawn unless a door sets another.
		short[] spawn = GameLoader.spawnPoints[nextSpawn];
		GameLoader.lastStatus = (byte) spawn[2];
		heroA.setFlag((byte) 0, exitDirection);
		placeHero(heroA, spawn[0], spawn[1]);
		heroB = null;
		// The row is {x, y, form offset, facing}, with null meaning no second hero; for example,
		// offset 2 gives formCode 11.
		short[] swap = GameLoader.swapPoints[levelId];
		if (swap != null) {
			heroB = new Creature(3);
			heroB.formCode = (byte) (9 + swap[2]);
			heroB.setFlag((byte) 0, (byte) swap[3]);
			placeHero(heroB, swap[0], swap[1]);
		}
		nextSpawn = 0;
		exitDirection = 1;
		pendingKey = heldKey = 0;
		showingText = false;
		inZone = heroOnTrigger = bossTriggered = false;
		// The camera is placed before the page opens, so the very first frame already shows the
		// hero.
		cameraTarget = hero;
		updateCamera();
		screenMode = 2;
		moveMode = 5;
		open(PAGE_PLAY);
	}

	void placeHero(Creature c, int x, int y) {
		// The next position is set along with the current one, so no movement is carried over from
		// the old level.
		c.posX = c.nextX = x;
		c.posY = c.nextY = y;
		c.fallSpeed = 0;
		c.deathPending = false;
		c.flagNotFollowing = 0;
		c.visible = c.inPlay = true;
		c.setState(Creature.ACTION_IDLE);
	}

	static int count(Object[] rows) {
		// A missing table gives a count of 0 and so an empty array.
		return rows == null ? 0 : rows.length;
	}

	void buildLevel() {
		switchObjects = new ScreenObject[count(GameLoader.switchRows)];
		for (int i = 0; i < switchObjects.length; i++) {
			switchObjects[i] = new ScreenObject(levelId, i, ScreenObject.TYPE_SWITCH);
		}
		pressureDoors = new ScreenObject[count(GameLoader.doorRows)];
		for (int i = 0; i < pressureDoors.length; i++) {
			pressureDoors[i] = new ScreenObject(levelId, i, ScreenObject.TYPE_DOOR);
		}
		markerObjects = new ScreenObject[count(GameLoader.markerRows)];
		for (int i = 0; i < markerObjects.length; i++) {
			markerObjects[i] = new ScreenObject(levelId, i, ScreenObject.TYPE_MARKER);
		}
		shooterObjects = new ScreenObject[count(GameLoader.shooterRows)];
		for (int i = 0; i < shooterObjects.length; i++) {
			shooterObjects[i] = new ScreenObject(levelId, i, ScreenObject.TYPE_SHOOTER);
		}
		// timerRows, spriteDefs and tileSpriteRows are indexed per level here; the other tables
		// are used as they stand.
		timerObjects = new ScreenObject[count(GameLoader.timerRows[levelId])];
		for (int i = 0; i < timerObjects.length; i++) {
			timerObjects[i] = new ScreenObject(levelId, i, ScreenObject.TYPE_TIMER);
		}
		// A fresh pool of 10 turret shots is built for every level.
		shooterShots = new ScreenObject[10];
		for (int i = 0; i < shooterShots.length; i++) {
			shooterShots[i] = new ScreenObject(i);
		}
		blocks = new Walker[count(GameLoader.walkerRows)];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = new Walker((byte) i);
		}
		exits = new RectUtil[count(GameLoader.exitRows)];
		for (int i = 0; i < exits.length; i++) {
			exits[i] = new RectUtil(levelId, i, 0);
		}
		plates = new RectUtil[count(GameLoader.plateRows)];
		for (int i = 0; i < plates.length; i++) {
			plates[i] = new RectUtil(levelId, i, 2);
		}
		traps = new RectUtil[count(GameLoader.spriteDefs[levelId])];
		for (int i = 0; i < traps.length; i++) {
			traps[i] = new RectUtil(levelId, i, 3);
		}
		movingPlatforms = new PathSprite[count(GameLoader.pathRows)];
		for (int i = 0; i < movingPlatforms.length; i++) {
			movingPlatforms[i] = new PathSprite(i, PathSprite.MODE_PATH);
		}
		straps = new PathSprite[count(GameLoader.strapRows)];
		for (int i = 0; i < straps.length; i++) {
			straps[i] = new PathSprite(i, PathSprite.MODE_STRAP);
		}
		eventMarkers = new TileSprite[count(GameLoader.tileSpriteRows[levelId])];
		for (int i = 0; i < eventMarkers.length; i++) {
			eventMarkers[i] = new TileSprite(levelId, i);
		}
		// Any pooled shot, drop or effect still active from the previous level is switched off.
		clearPool(healDrops);
		clearPool(effects);
		clearPool(enemyShots);
		clearPool(heroShots);
		buildEnemies();
	}

	/**
	 * Slot 0 is the hero; then the person bosses of this level, the bosses and the summons.
	 */
	void buildEnemies() {
		java.util.Vector list = new java.util.Vector();
		list.addElement(heroA);
		short[][] persons = GameLoader.personBossRows;
		for (int i = 0; i < count(persons); i++) {
			// Column 6 of a person row holds its level, so only this level's person bosses are
			// added.
			if (persons[i][6] == levelId) {
				list.addElement(new Enemy(1, i));
			}
		}
		for (int i = 0; i < count(GameLoader.bossBuilds); i++) {
			list.addElement(new Enemy(2, i));
		}
		for (int i = 0; i < count(GameLoader.summonBuilds); i++) {
			list.addElement(new Enemy(3, i));
		}
		sprites = new MapSprite[list.size()];
		list.copyInto(sprites);
		// Every enemy starts alive; onBossDefeated clears the level only once none is alive.
		for (int i = 1; i < sprites.length; i++) {
			((Enemy) sprites[i]).alive = true;
		}
		killCount = 0;
	}

	static void clearPool(Sprite[] pool) {
		for (int i = 0; i < pool.length; i++) {
			pool[i].active = false;
		}
	}

	/**
	 * Level change: changeState(0) ends the game, 1 is game over, 10 a door, 12 a cleared level
	 * (saved, then the upgrade screen while task 11 loads its images).
	 */
	void changeState(byte state) {
		// screenMode is written for every state, including those with no case below, such as 5
		// from enterDoor.
		screenMode = state;
		switch (state) {
			case 0:
				moveMode = 0;
				loader.releaseAllImages();
				loader.loadWinImage();
				open(PAGE_END);
				break;
			case 1:
				moveMode = 0;
				loader.loadOtherImages();
				open(PAGE_OVER);
				break;
			case 10:
				doorTimer = 0;
				break;
			case 12:
				moveMode = 0;
				// The next level comes from the first exit; for example, level 3's first exit
				// leads to 4. The game and player are saved before the upgrade page loads.
				nextLevel = (byte) firstExitLevel();
				upgradePoints++;
				loader.saveGameInfo(false);
				loader.savePlayerInfo(heroA);
				afterLoad = PAGE_UPGRADE;
				GameLoader.finished = false;
				open(PAGE_LOADING);
				loader.startTask(11);
				break;
		}
	}

	/**
	 * The level a cleared level leads to: where its first exit goes, or level 0 without one.
	 */
	int firstExitLevel() {
		return exits.length > 0 ? exits[0].eventId : 0;
	}

	// ---------------------------------------------------------------- play

	void playTick() {
		// Keys only reach the hero in mode 2; a pending tap takes priority over the held key and
		// is used only once.
		if (screenMode == 2) {
			if (itemPressed) {
				hero.onItemUse(11);
			}
			int code = pendingKey != 0 ? pendingKey : heldKey;
			pendingKey = 0;
			hero.onKeyEvent(code);
		}
		itemPressed = false;
		// Cleared before the hero updates, so it reflects only what this tick sets.
		inZone = false;
		hero.update();
		// The hero's update can leave the play page, for example on game over, and then the rest
		// of the tick is skipped.
		if (page != PAGE_PLAY) {
			return;
		}
		if (pendingCommand != 0 && screenMode == 2) {
			screenMode = 4;
			showingText = true;
			loader.loadDialogImages();
		}
		pendingCommand = 0;
		for (int i = 1; i < sprites.length; i++) {
			sprites[i].update();
		}
		update(movingPlatforms, false);
		update(straps, false);
		update(pressureDoors, false);
		// Plates and turrets are updated every tick whether active or not; the other arrays only
		// when active.
		update(plates, true);
		update(exits, false);
		update(traps, false);
		update(blocks, false);
		update(switchObjects, false);
		update(shooterObjects, true);
		update(timerObjects, false);
		update(heroShots, false);
		update(enemyShots, false);
		update(healDrops, false);
		update(effects, false);
		// The pre-increment makes the door fire on the 7th tick in mode 10.
		if (screenMode == 10 && ++doorTimer > 6) {
			enterDoor();
		}
		if (shakeTicksX > 0) {
			shakeTicksX--;
		}
		if (shakeTicksY > 0) {
			shakeTicksY--;
		}
	}

	static void update(Sprite[] list, boolean always) {
		for (int i = 0; i < list.length; i++) {
			if (always || list[i].active) {
				list[i].update();
			}
		}
	}

	/**
	 * After the door animation: an entered exit leads to level exitLevel at spawn exitSpawn,
	 * facing exitDirection; without one, play goes on.
	 */
	void enterDoor() {
		// The first exit whose animId is 1 is the one taken; if none has it, control returns to
		// the hero.
		for (int i = 0; i < exits.length; i++) {
			if (exits[i].animId == 1) {
				nextSpawn = (byte) exitSpawn;
				changeState((byte) 5);
				startLevel(exitLevel);
				return;
			}
		}
		screenMode = 2;
	}

	boolean inDoorZone(int[] box) {
		// Also kept in atDoor, which the HUD uses for the door hint.
		atDoor = findActiveSprite(box, exits) != null;
		return atDoor;
	}

	/**
	 * heroB's ceiling and boss trigger zones: the levels define none, so there are none.
	 */
	int[] getCharRect() {
		return null;
	}

	boolean inCeilingZone(int[] box) {
		return false;
	}

	boolean inHitZone(int[] box) {
		return false;
	}

	/**
	 * A struck switch's cost and level; nothing in the game reads them, so they are let go.
	 */
	void toggleTarget(byte cost, byte level) {
	}

	/**
	 * A person boss has finished dying; the level is cleared once no boss is left alive.
	 */
	void onBossDefeated() {
		// Any enemy that is still alive, summons included, keeps the level going.
		for (int i = 1; i < sprites.length; i++) {
			if (((Enemy) sprites[i]).alive) {
				return;
			}
		}
		changeState((byte) 12);
	}

	void hitEnemies(int[] box) {
		for (int i = 1; i < sprites.length; i++) {
			Enemy e = (Enemy) sprites[i];
			// swingHits limits one swing to one hit: once an enemy is struck, the check fails for
			// every enemy after it in the loop.
			if (e.alive && !e.dead && hero.swingHits == 0 && Sprite.intersectsBoxes(box, e.getHitbox())) {
				e.hurt(hero.attack);
				e.blinkTimer = 1;
				hero.swingHits++;
			}
		}
	}

	void hurtHero(int[] rect, int damage) {
		// Only a rectangle that overlaps the hero's tile area deals the damage.
		if (Sprite.intersectsBoxes(rect, hero.getTileArea(true))) {
			hero.receiveHit(damage);
		}
	}

	void spawnHealDrop(int x, int y, byte id) {
		Bullet b = (Bullet) findFreeSlot(healDrops);
		if (b != null) {
			b.launch(x, y, id);
		}
	}

	/**
	 * Returns the first match in array order, or null when the list is null or nothing overlaps.
	 */
	Sprite findActiveSprite(int[] box, Sprite[] list) {
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.length; i++) {
			if (list[i].active && Sprite.intersectsBoxes(box, list[i].getBounds())) {
				return list[i];
			}
		}
		return null;
	}

	Sprite findFreeSlot(Sprite[] pool) {
		for (int i = 0; i < pool.length; i++) {
			if (!pool[i].active) {
				return pool[i];
			}
		}
		return null;
	}

	PathSprite findPlatform(int[] box) {
		return (PathSprite) findActiveSprite(box, movingPlatforms);
	}

	TileSprite findTileSprite(int[] boxNow, int[] boxCur) {
		Sprite found = findActiveSprite(boxNow, eventMarkers);
		// The box for the current position is tried first, and the other box only when that finds
		// nothing.
		return (TileSprite) (found != null ? found : findActiveSprite(boxCur, eventMarkers));
	}

	// ---------------------------------------------------------------- map and camera

	int tileIndex(int px) {
		// An arithmetic shift by 4 divides by 16 rounding down, so px -1 gives tile -1.
		return px >> 4;
	}

	int tileIndexSigned(int py) {
		return py >> 4;
	}

	/**
	 * Collision code of a cell: mapData holds tile ids, mapLookup maps an id to its code. Columns
	 * outside the map are walls (-1), rows above or below are air (1).
	 */
	int tileValueAt(int col, int row) {
		// Columns are checked first, so a cell that is outside both ways counts as a wall.
		if (col < 0 || col >= mapWidth) {
			return -1;
		}
		if (row < 0 || row >= mapHeight || mapData == null) {
			return 1;
		}
		// The & 0xff makes ids 128 to 255 index the table as positives.
		return mapLookup[mapData[row * mapWidth + col] & 0xff];
	}

	void trackPlayer(int[] box) {
		// The view centres the box horizontally and keeps its vertical span between 60 and 180 px
		// of the view. Example: box y 100 with viewY 80 is above 140, so viewY becomes 40.
		viewX = box[0] + box[2] / 2 - 88;
		if (box[1] < viewY + 60) {
			viewY = box[1] - 60;
		} else if (box[1] + box[3] > viewY + 180) {
			viewY = box[1] + box[3] - 180;
		}
		// Clamped to the map edges; for a 40-tile map maxX is 640 - 176 = 464. A map smaller than
		// the screen clamps to 0.
		int maxX = mapWidth * 16 - 176;
		int maxY = mapHeight * 16 - 220;
		viewX = Math.max(0, Math.min(viewX, maxX));
		viewY = Math.max(0, Math.min(viewY, maxY));
	}

	void updateCamera() {
		if (cameraTarget != null) {
			// viewY is first put 130 px above the target, and trackPlayer then applies its
			// vertical limits and the clamp.
			viewY = cameraTarget.posY - 130;
			trackPlayer(cameraTarget.getTileArea(false));
		}
	}

	int[] viewBounds() {
		return new int[] {viewX, viewY, 176, 220};
	}

	int[] extendedViewBounds() {
		// Widened by 200 px on each side: 176 + 400 = 576.
		return new int[] {viewX - 200, viewY, 576, 220};
	}

	/**
	 * Shakes the view by the given amplitudes, x for tx ticks and y for ty ticks.
	 */
	void setShake(int ax, int ay, int tx, int ty) {
		shakeX = ax;
		shakeY = ay;
		shakeTicksX = tx;
		shakeTicksY = ty;
	}

	/**
	 * Draws cell frame of a strip of w-wide frames at (x, y), clipped to w by h.
	 */
	void drawFrame(Graphics g, int x, int y, int w, int h, int frame, Image img) {
		if (img != null) {
			// The source x is frame * w, and the clip is reset to the full screen afterwards.
			GameLoader.drawRegionFrame(g, frame * w, 0, w, h, x, y, 0, img);
			g.setClip(0, 0, 176, 220);
		}
	}

	// ---------------------------------------------------------------- drawing

	protected void paint(Graphics g) {
		// The whole screen is cleared to black before each page is drawn.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		try {
			switch (page) {
				case PAGE_LOGO:
					// Logo image 0 shows for the first 30 ticks, then image 1.
					drawImage(g, logoImages[pageTimer < 30 ? 0 : 1]);
					break;
				case PAGE_MUSIC:
					// drawMenu draws its items from texts[first] onward, so here menuTexts 28 and
					// 29.
					drawMenu(g, GameLoader.menuTexts[27], GameLoader.menuTexts, 28, 2);
					break;
				case PAGE_MENU:
					drawImage(g, menuBackgrounds[0]);
					drawMenu(g, null, GameLoader.menuTexts, 11, 6);
					if (message != null && pageTimer < 30) {
						drawCentered(g, message, 200);
					}
					break;
				case PAGE_OPTIONS:
					drawImage(g, menuBackgrounds[2]);
					drawImage(g, gmImages[0]);
					// The single item shows text 10 when music is on and text 9 when it is off.
					drawMenu(g, GameLoader.menuTexts[13], GameLoader.menuTexts, musicOn ? 10 : 9, 1);
					break;
				case PAGE_TEXT:
					drawImage(g, menuBackgrounds[3]);
					drawLines(g, pageLines, 10);
					break;
				case PAGE_INTRO:
					drawImage(g, tellImages[0]);
					drawLines(g, new String[] {GameLoader.menuTexts[30]}, 180);
					break;
				case PAGE_LOADING:
					drawCentered(g, GameLoader.menuTexts[22], 104);
					break;
				case PAGE_PLAY:
					drawWorld(g);
					break;
				case PAGE_PAUSE:
					drawWorld(g);
					drawMenu(g, GameLoader.menuTexts[24], GameLoader.menuTexts, 25, 2);
					break;
				case PAGE_OVER:
					drawImage(g, menuBackgrounds[1]);
					drawImage(g, otherImages[1]);
					drawMenu(g, GameLoader.menuTexts[17], GameLoader.menuTexts, 18, 4);
					break;
				case PAGE_UPGRADE:
					drawUpgrade(g);
					break;
				case PAGE_END:
					drawImage(g, resultImages[1]);
					drawLines(g, GameLoader.endTexts, 90);
					break;
			}
		} catch (Exception e) {
			System.out.println("paint error = " + e);
		}
	}

	void drawWorld(Graphics g) {
		// The offset alternates sign with the parity of the remaining ticks and is 0 once the
		// count runs out.
		int dx = shakeTicksX > 0 ? (shakeTicksX % 2 == 0 ? shakeX : -shakeX) : 0;
		int dy = shakeTicksY > 0 ? (shakeTicksY % 2 == 0 ? shakeY : -shakeY) : 0;
		// The translation is undone before the HUD, so the HUD never shakes.
		g.translate(dx, dy);
		drawTiles(g);
		draw(g, movingPlatforms);
		draw(g, straps);
		draw(g, pressureDoors);
		draw(g, plates);
		draw(g, exits);
		draw(g, traps);
		draw(g, blocks);
		draw(g, switchObjects);
		draw(g, shooterObjects);
		draw(g, timerObjects);
		draw(g, eventMarkers);
		// An enemy is drawn while active and visible, unless it is both dead and no longer alive.
		for (int i = 1; i < sprites.length; i++) {
			Enemy e = (Enemy) sprites[i];
			if (e.active && e.visible && (e.alive || !e.dead)) {
				e.draw(g);
			} else if (e.alive && (screenMode == 2 || screenMode == 4)) {
				// Hidden by its blink, its animation still keeps time, as the hero's does.
				e.frameStep++;
			}
		}
		// Heroes are drawn over the level objects but under shots, drops and effects.
		if (heroB != null) {
			heroB.draw(g);
		}
		if (heroA.inPlay) {
			heroA.draw(g);
		}
		draw(g, shooterShots);
		draw(g, heroShots);
		draw(g, enemyShots);
		draw(g, healDrops);
		draw(g, effects);
		g.translate(-dx, -dy);
		g.setClip(0, 0, 176, 220);
		drawHud(g);
	}

	static void draw(Graphics g, Sprite[] list) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].active) {
				list[i].draw(g);
			}
		}
	}

	void drawTiles(Graphics g) {
		if (tileSheet == null || mapData == null) {
			return;
		}
		// Only the tiles on screen are drawn. Example: viewY 8 gives rows 0 to (8 + 219) >> 4 =
		// 14, which is 15 rows.
		for (int row = viewY >> 4; row <= (viewY + 219) >> 4 && row < mapHeight; row++) {
			for (int col = viewX >> 4; col <= (viewX + 175) >> 4 && col < mapWidth; col++) {
				byte[] cell = cellData[mapData[row * mapWidth + col] & 0xff];
				g.setClip(0, 0, 176, 220);
				// cell[2] is passed to drawRegion as its transform.
				g.drawRegion(tileSheet, cell[0] * 16, cell[1] * 16, 16, 16, cell[2], col * 16 - viewX, row * 16 - viewY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Health (red) and the magic meter (blue) over the bar image, the collected count at the HUD
	 * point the collectibles fly to, the door hint and the dialogue box.
	 */
	void drawHud(Graphics g) {
		drawImageAt(g, sImages[0], 2, 2);
		int width = 60;
		g.setColor(0xd02020);
		// Both bars are 60 px at full and are scaled by maxHp; for example, health 50 of 120 gives
		// 25 px. The max calls keep a negative value at 0 and avoid dividing by 0.
		g.fillRect(4, 4, width * Math.max(0, hero.health) / Math.max(1, hero.maxHp), 4);
		g.setColor(0x2040e0);
		g.fillRect(4, 10, width * Math.max(0, hero.magic) / Math.max(1, hero.maxHp), 4);
		drawImageAt(g, tImages[0], 134, 6);
		g.setColor(0xffffff);
		g.drawString(String.valueOf(heroA.coinsCollected), 146, 4, Graphics.TOP | Graphics.LEFT);
		// Hints only appear while the hero has control.
		if (atDoor && screenMode == 2) {
			drawCentered(g, GameLoader.hintTexts[4], 24);
		}
		if (inZone && screenMode == 2) {
			drawImageAt(g, tipImage, 4, 24);
			drawLines(g, new String[] {GameLoader.hintTexts[0], GameLoader.hintTexts[1], GameLoader.hintTexts[3]}, 24);
		}
		if (showingText && screenMode == 4) {
			g.setColor(0x102050);
			g.fillRect(0, 150, 176, 70);
			drawImageAt(g, dialogImages[0], 0, 150);
			drawImageAt(g, roleImages[6], 126, 100);
			drawLines(g, new String[] {GameLoader.dialogTexts[dialogIndex]}, 154);
			g.setColor(0xc0c0c0);
			g.drawString(GameLoader.menuTexts[8], 88, 218, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	void drawUpgrade(Graphics g) {
		drawImageAt(g, roleImages[0], 0, 0);
		// The image cycles through actImages 18 to 21 with the cursor, so cursor 4 shows 18 again.
		drawImageAt(g, actImages[18 + cursor % 4], 120, 20);
		String[] items = {GameLoader.menuTexts[0], GameLoader.menuTexts[1], GameLoader.menuTexts[2], GameLoader.menuTexts[3], GameLoader.menuTexts[7]};
		for (int i = 0; i < items.length; i++) {
			g.setColor(i == cursor ? 0xffff00 : 0xffffff);
			g.drawString(items[i], 8, 20 + i * 18, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xffffff);
		// Only the three upgrade items have a description line.
		if (cursor < 3) {
			drawLines(g, new String[] {GameLoader.menuTexts[4 + cursor]}, 120);
		}
		g.drawString("HP " + heroA.maxHp + "  ATK " + heroA.attack + "  MP+ " + heroA.hpRegen, 8, 170, Graphics.TOP | Graphics.LEFT);
		g.drawString("* " + upgradePoints, 8, 190, Graphics.TOP | Graphics.LEFT);
	}

	void drawMenu(Graphics g, String title, String[] texts, int first, int count) {
		if (title != null) {
			g.setColor(0xffffff);
			drawCentered(g, title, 50);
		}
		for (int i = 0; i < count; i++) {
			g.setColor(i == cursor ? 0xffff00 : 0xffffff);
			// Items are spaced 18 px apart from y 80, and the one under the cursor is yellow.
			drawCentered(g, texts[first + i], 80 + i * 18);
		}
	}

	void drawCentered(Graphics g, String text, int y) {
		g.setClip(0, 0, 176, 220);
		g.drawString(text, 88, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Word-wrapped lines from y down, within the 176 wide screen.
	 */
	void drawLines(Graphics g, String[] lines, int y) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0xffffff);
		Font font = g.getFont();
		for (int i = 0; lines != null && i < lines.length; i++) {
			String rest = lines[i];
			while (rest.length() > 0) {
				int end = rest.length();
				// end moves back to the previous space while the text is wider than 168 px. A
				// first word wider than that has no earlier space and is drawn whole; the rest is
				// trimmed and wrapped on the next line.
				while (font.stringWidth(rest.substring(0, end)) > 168 && rest.lastIndexOf(' ', end - 1) > 0) {
					end = rest.lastIndexOf(' ', end - 1);
				}
				g.drawString(rest.substring(0, end), 4, y, Graphics.TOP | Graphics.LEFT);
				y += font.getHeight();
				rest = rest.substring(end).trim();
			}
		}
	}

	void drawImage(Graphics g, Image img) {
		if (img != null) {
			g.setClip(0, 0, 176, 220);
			// Centred on the middle of the 176 by 220 screen.
			g.drawImage(img, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	void drawImageAt(Graphics g, Image img, int x, int y) {
		if (img != null) {
			g.setClip(0, 0, 176, 220);
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
