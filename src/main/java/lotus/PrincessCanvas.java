/*
 * Runs a vertical-scrolling shooter as a state machine, with the current state in the inherited
 * state field. changeState does each state's entry work. For STATE_LOADING it starts a thread that
 * frees the previous image set, loads the images listed in resourceIds and then enters nextState.
 * paint draws every state, and in STATE_PLAYING each call also moves bullets, enemies, the boss
 * and the pickup, tests hits and checks for game over or the boss. The key callbacks steer the
 * menus and fire, charge or bomb in play. High scores, the auto-fire option and a saved run are
 * stored as 4-byte big-endian ints in two record stores.
 */
package lotus;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game canvas whose gameplay objects live in fixed pools built by initObjects: 18 player bullets,
 * 13 enemy slots, 20 enemy bullets and one pickup. Free slots are found by scanning for sprites
 * that are not alive.
 */
public class PrincessCanvas extends GameCanvasBase {

	static final int MAX_LIVES = 3;
	static final int MAX_BOMBS = 3;
	static final int EVENT_MENU = 1;
	static final int EVENT_NONE = 0;
	static final int EVENT_RESUME = 2;

	// Line colours cycled by drawMultilineText.
	private static final int[] BAR_COLORS = { 8234969, 8623050, 8880573, 10585790, 12422335 };

	static final int SPRITE_DEAD = 0;
	static final int SPRITE_ALIVE = 1;
	static final int SPRITE_GLOW = 2;
	static final int SPRITE_TRANSIENT = 3;

	public static final int KEY_ANY = 254;

	/* Image resource indices. */
	static final int IMAGE_CHARGE_FULL = 19;
	static final int IMAGE_CHARGING = 20;
	/**
	 * Size of the images array; every IMAGE_ constant and every id in the resource lists is below
	 * 54.
	 */
	public static final int IMAGE_COUNT = 54;
	static final int IMAGE_ICON = 53;
	static final int IMAGE_HEART = 9;
	static final int IMAGE_FLASH = 11;
	static final int IMAGE_FLASH_OVERLAY = 12;
	static final int IMAGE_BOSS_1 = 47;
	static final int IMAGE_BOSS_2 = 48;
	static final int IMAGE_BOSS_3 = 49;
	static final int IMAGE_BOSS_4 = 50;
	static final int IMAGE_BOSS_5 = 51;
	static final int IMAGE_BULLET_3 = 16;
	static final int IMAGE_BOSS_BULLET = 18;
	static final int IMAGE_ENEMY_BULLET = 13;
	static final int IMAGE_BULLET_2 = 15;
	static final int IMAGE_BULLET_1 = 14;
	static final int IMAGE_CHARGED_SHOT = 17;
	static final int IMAGE_TITLE = 3;
	/**
	 * Enemy strips, four per stage. The playing draw picks IMAGE_ENEMY_1_0 + (stage - 1) * 4 +
	 * layer, so stage 3 with layer 2 gives 27 + 8 + 2 = 37.
	 */
	static final int IMAGE_ENEMY_1_0 = 27, IMAGE_ENEMY_1_1 = 28, IMAGE_ENEMY_1_2 = 29, IMAGE_ENEMY_1_3 = 30,
			IMAGE_ENEMY_2_0 = 31, IMAGE_ENEMY_2_1 = 32, IMAGE_ENEMY_2_2 = 33, IMAGE_ENEMY_2_3 = 34,
			IMAGE_ENEMY_3_0 = 35, IMAGE_ENEMY_3_1 = 36, IMAGE_ENEMY_3_2 = 37, IMAGE_ENEMY_3_3 = 38,
			IMAGE_ENEMY_4_0 = 39, IMAGE_ENEMY_4_1 = 40, IMAGE_ENEMY_4_2 = 41, IMAGE_ENEMY_4_3 = 42,
			IMAGE_ENEMY_5_0 = 43, IMAGE_ENEMY_5_1 = 44, IMAGE_ENEMY_5_2 = 45, IMAGE_ENEMY_5_3 = 46;
	/**
	 * One explosion strip per stage, chosen as IMAGE_EXPLOSION_1 + stage - 1 and cut into 40 px
	 * frames.
	 */
	static final int IMAGE_EXPLOSION_1 = 22, IMAGE_EXPLOSION_2 = 23, IMAGE_EXPLOSION_3 = 24, IMAGE_EXPLOSION_4 = 25, IMAGE_EXPLOSION_5 = 26;
	static final int IMAGE_BOMB_SHARD = 52;
	static final int IMAGE_ITEM = 6;
	static final int IMAGE_HUD = 5;
	/* Background types. */
	static final int BACKGROUND_TILE = 1, BACKGROUND_STATIC = 2, BACKGROUND_TILE_ALT2 = 4;
	static final int IMAGE_DIGITS = 8;
	static final int IMAGE_PLAYER = 10;
	static final int IMAGE_PLAYER_EXPLOSION = 21;
	static final int IMAGE_GAUGE = 7;

	/**
	 * Given at a new game and again each time the player respawns after losing a life.
	 */
	static final int START_BOMBS = 3;
	/* Pickup kinds. */
	static final int ITEM_BOMB = 5;
	static final int ITEM_NONE = 0;
	static final int ITEM_WEAPON_4 = 4;
	static final int ITEM_WEAPON_2 = 2;
	static final int ITEM_WEAPON_1 = 1;
	static final int ITEM_WEAPON_3 = 3;
	static final int BONUS_POINTS = 500;
	/* Sprite pool sizes. */
	static final int PLAYER_BULLET_SLOTS = 18;
	/**
	 * Only the first enemyCount slots are updated: 3 to 5 in a wave, 1 in a boss fight, where slot
	 * 0 is the boss.
	 */
	static final int ENEMY_SLOTS = 13;
	static final int ENEMY_BULLET_SLOTS = 20;

	/**
	 * Starting scroll offset, 736 minus the canvas height; initStage and loadMap put scrollOffset
	 * back to it. With a 208 px canvas it is 528, so the map scrolls for 528 frames before
	 * stopping at 0.
	 */
	int baseY;

	static final int MODE_LANDSCAPE_TIP = 0, MODE_GOODBYE = 1, MODE_EXIT_CONFIRM = 2;

	/* Screen geometry */
	static final int SCREEN_HEIGHT = 208, SCREEN_WIDTH = 176;
	public static final int[] STAGE_ORDER = { 2, 4, 5, 3, 1 };

	// ------------------------------------------------------------------------------
	// Game states
	// ------------------------------------------------------------------------------
	static final int STATE_ABOUT = 20;
	static final int STATE_LOGO = 1;
	static final int STATE_CONFIRM = 13;
	static final int STATE_PLAYING = 6;
	static final int STATE_HELP = 9;
	static final int STATE_INIT = 0;
	static final int STATE_LOADING = 2;
	static final int STATE_MENU = 4;
	static final int STATE_GAME_OVER = 7;
	static final int STATE_PAUSE = 5;
	static final int STATE_SPLASH = 11;
	static final int STATE_HIGH_SCORES = 10;
	static final int STATE_TITLE = 3;
	static final int STATE_ENDING = 8;

	/**
	 * Shown in a ReturnForm by the STATE_ABOUT paint branch, one line per newline character.
	 */
	static final String ABOUT_TEXT = "关于：\n" + "开发商：\n" + "示例游戏工作室\n" + "客服电话：\n" + "000-00000000\n" + "客服邮箱：\n"
			+ "support@studio.example\n" + "网站：\n" + "www.studio.example";
	/* Localized system messages */
	static final String DANGER_TEXT = "危险";
	static final String CONGRATS_TEXT = "恭喜通关";
	static final String GAME_OVER_TEXT = "游戏结束";
	/* Story and control help text */
	static final String STORY_TEXT = "二战时期，德国纳粹帝国发起大规模军事扩张，并将战事很快蔓延至世界各国。英国皇家空军上尉约瑟塔，深夜接到中央情报局下达的称为“烈炎风暴”的机密指令。此次任务要求他们要在5日内摧毁纳粹在英国境外的军事部署，从而实现英军全线反击的军事策略。此行动事关重大，约瑟塔经过周密地部署后，次日便驾驶着代表英军反德决心的“飚蓝”战机奔赴战场。这架战机代表着全世界讨伐纳粹的决心，英勇顽强的斗志将重奏凯歌。相信战争一定会自此平息，和平的曙光将再次点亮蔚蓝的天空。" + "  " + "燃烧吧“飚蓝”……操作方法：\n" + "（导航键上/数字键2）--上移\n" + "（导航键下/数字键8）--下移\n" + "（导航键左/数字键4）--左移\n" + "（导航键右/数字键6）--右移\n" + "（导航键中/数字键5）--确定选项\n" + "（右软键）--保险\n" + "（导航键中/数字键5）--确定选项/发射子弹/长按为集气\n" + "菜单键/确认键：手机左软键\n" + "返回键：手机右软键";
	static final String RETRY_TEXT = "请再试一次...";
	static final String LEVEL_TEXT = "关卡";
	static final String PASS_TEXT = "过关";
	static final String THANKS_TEXT = "感谢您的使用";
	static final String LINE_3 = " ";
	static final String LINE_4 = " ";

	/** Score needed for each extra life. */
	int scorePerLife;
	int startCount = 60;
	static final int COUNTER_DIGITS = 2;
	/** Auto-fire option. */
	private boolean autoFire;
	/**
	 * True while a bomb runs. Each of its 16 frames the playing update clears enemy bullets and
	 * kills wave enemies, or takes 30 health from the boss.
	 */
	boolean bombFlash;
	boolean bossActive;
	/**
	 * Set when fire or key 5 starts a charge in play; cleared on release, or by the gauge code
	 * once chargeTimer reaches 70.
	 */
	boolean charging;
	/**
	 * Set when the last life's explosion ends; the playing branch then shows the game-over banner
	 * and afterwards switches to STATE_GAME_OVER.
	 */
	boolean gameOver;
	/* Sprite pools used for gameplay objects */
	/** Main player sprite. */
	Sprite player;
	/** Array of player bullets. */
	Sprite[] bullets;
	/** Boss reference for the current stage. */
	Sprite boss;
	/** Generic temporary sprite reference reused in loops. */
	Sprite tempSprite;
	/** Secondary temporary sprite reference reused in loops. */
	Sprite tempTarget;
	private byte[][] mapData;
	private byte[][] mapLayers;
	/** Enemy objects for the current stage. */
	Sprite[] enemies;
	/** Enemy bullets emitted by enemies. */
	Sprite[] enemyBullets;
	/** Stage to restore when leaving the help or about screen. */
	int savedStage;
	/** State to restore when leaving the help or about screen. */
	int returnState;
	/** Resource ids expected to be loaded for the next screen/stage. */
	private int[] resourceIds;
	/** Loaded image objects. */
	private Image[] images;
	/** Set once the player has lost a life in the current crash. */
	public static boolean lifeLost = false;
	/** Shared power-up sprite reused for various pickups. */
	Sprite pickup;
	Alert alert;

	/**
	 * Vertical map position passed to TileMap.drawMap; drawBackground lowers it by 1 a frame down
	 * to 0.
	 */
	int scrollOffset;

	/**
	 * Number of bullet slots the playing update scans; newGame and loadGame set it to all 18.
	 */
	int playerBulletCount;
	/**
	 * Pickups raise it up to 6. Odd levels fire one bullet and even levels two, and the level also
	 * sets bullet size, speed and sprite strip.
	 */
	int weaponLevel;
	/**
	 * Pickups stop at 9; the HUD shows one icon each up to 3, otherwise one icon beside a
	 * two-digit count.
	 */
	int bombs;
	/**
	 * Counts the frames of the current bomb; the bomb ends once it passes 15, and its low bit
	 * alternates the flash overlay cell.
	 */
	int flashTimer;
	/**
	 * Frames since the current charge started, raised once per playing frame while charging.
	 */
	int chargeTimer;
	/**
	 * Ticks since the stage, boss fight or game-over banner began. Banners show while it is under
	 * 10, and wave spawning stops once it passes stageTimeLimit.
	 */
	int stageTicks;
	/**
	 * Next position in resourceIds for the loader thread; the loading screen also reads it to size
	 * the progress bar.
	 */
	private int loadIndex;
	/**
	 * State that the loader thread enters when it finishes.
	 */
	int nextState;
	int menuIndex;
	/**
	 * Frames since the last changeState, raised at the end of each completed paint and wrapped to
	 * 0 after 20000. Menu slides, blinking and sprite animation all time themselves from it.
	 */
	private int frameCounter;
	/**
	 * The four best scores, highest first, kept in records 1 to 4 of the princess store.
	 */
	int[] highScores;

	/** Current stage index. */
	int stage;
	/**
	 * How many enemy bullet slots are in use: 6 to 10 in a wave and 8 to 16 in a boss fight, both
	 * within the 20-slot pool.
	 */
	int enemyBulletCount;
	/** Number of ticks during which enemies keep spawning before the boss. */
	int stageTimeLimit;
	/**
	 * How many enemy slots are scanned: 3 to 5 by stage, then 1 during the boss fight.
	 */
	int enemyCount;

	/**
	 * The list given to setResourceIds before the current one; the loader thread nulls those
	 * images before loading the new set.
	 */
	private int[] previousResourceIds;
	Random random;

	/**
	 * Sets defaults, then reads saved scores and the auto-fire option through loadProgress, which
	 * runs last because a first run writes the current autoFire into the new store. The sprite
	 * pools stay null until changeState(STATE_TITLE) runs initObjects.
	 */
	public PrincessCanvas(int width, int height, int frameDelay) {
		super(width, height, frameDelay);
		scorePerLife = 20000;
		baseY = 736 - super.height;
		frameCounter = 0;
		loadIndex = 0;
		mapData = null;
		mapLayers = null;

		autoFire = true;
		// Key 5 is mapped to bit 0x80.
		setKeyMapping(KEY_NUM5, ACTION_FLAG_6);
		this.images = new Image[IMAGE_COUNT];

		scrollOffset = baseY;
		flashTimer = 0;
		highScores = new int[4];

		player = null;
		enemies = null;
		bullets = null;
		enemyBullets = null;
		boss = null;
		tempSprite = null;
		pickup = null;
		random = new Random();

		loadProgress();
	}

	/**
	 * Stops the game loop first, then asks the MIDlet to end.
	 */
	public void exitGame() {
		super.stopLoop();
		Princess.instance.notifyDestroyed();
	}

	/**
	 * Runs the title menu entry at menuIndex, 0 to 5 in the order the menu draws them: new game,
	 * load, help, high scores, about, exit. Entries 0 and 1 drop the title image before the stage
	 * loads, and entry 3 reloads the HUD and digit strips through STATE_LOADING before showing the
	 * scores.
	 */
	public void handleTitleAction(int eventID) {

		switch (eventID) {

			case 0:
				images[IMAGE_TITLE] = null;
				newGame();
				break;
			case 1:
				images[IMAGE_TITLE] = null;
				loadGame();
				break;
			case 2:
				changeState(STATE_HELP);
				break;
			case 3:
				images[IMAGE_DIGITS] = null;
				images[IMAGE_HUD] = null;
				setResourceIds(new int[] {
						IMAGE_HUD, IMAGE_DIGITS
				});
				nextState = STATE_HIGH_SCORES;
				changeState(STATE_LOADING);
				break;
			case 4:
				changeState(STATE_ABOUT);
				break;
			case 5:
				exitGame();
				break;
			default:
				break;
		}

	}

	/**
	 * Runs the pause menu entry 0 to 4: resume, save, toggle auto-fire, help, main menu. Resuming
	 * clears both key states, so keys held while choosing are not carried into play.
	 */
	public void handleOptionAction(int eventID) {

		switch (eventID) {

			case 0:
				super.keyState = 0;
				super.prevKeyState = 0;
				changeState(STATE_PLAYING);
				break;
			case 1:
				saveGame();
				break;
			case 2:
				// The change is stored at once.
				autoFire = !autoFire;
				saveOptions();
				break;
			case 3:
				changeState(STATE_HELP);
				break;
			case 4:
				setResourceIds(new int[] {
						IMAGE_HUD, IMAGE_ICON, IMAGE_DIGITS
				});
				nextState = STATE_TITLE;
				changeState(STATE_LOADING);
				break;
			default:
				break;
		}

	}

	/**
	 * Splits the text at newline characters and draws each part one font line below the last,
	 * starting at y; returns the number of newlines, so "a\nb" draws two lines and returns 1. Each
	 * line before a newline gets a colour from BAR_COLORS offset by frameCounter, so the colours
	 * roll by one step per frame. The last part keeps the colour set for the line before it.
	 */
	public int drawMultilineText(String strText, int x, int y, int flags, Graphics g) {

		int counter = 0;

		int pos_start = 0;

		// save the starting position of next line's pos_start value
		int pos_next = 0;
		int lineHeight = 0;
		g.setFont(font);
		lineHeight = g.getFont().getHeight();
		pos_next = strText.indexOf('\n', 0);

		while (pos_next != -1) {

			// With frameCounter 7 and the third line (counter 2), the index is (7 % 5 + 2) % 5 =
			// 4.
			g.setColor(BAR_COLORS[(frameCounter % BAR_COLORS.length + counter) % BAR_COLORS.length]);
			g.drawString(strText.substring(pos_start, pos_next), x, y + counter * lineHeight, flags);
			pos_start = pos_next + "\n".length();
			// look for the next end of line
			pos_next = strText.indexOf('\n', pos_start);
			counter++;
		}

		// Draw last portion of text
		g.drawString(strText.substring(pos_start), x, y + counter * lineHeight, flags);

		return counter;
	}

	/**
	 * Draws the map at scrollOffset, then moves it one step for the next frame, except in pause
	 * and on the high-score screen, clamps the offset at 0 and resets the clip to 176 by 208.
	 */
	public void drawBackground(Graphics g) {
		TileMap.drawMap(g, 0, scrollOffset);
		if (state != STATE_PAUSE && state != STATE_HIGH_SCORES) {
			scrollOffset--;
		}
		if (scrollOffset <= 0) {
			scrollOffset = 0;
		}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT); // Set the clip
	}

	// 绘制数字
	public void drawNumber(int value, int x, int y, int digits, Graphics g) {
		// Draws the given number of digits, zero-padded, left to right from x at y, 8 px apart,
		// from a 7 px digit strip. 1234 over 7 digits shows 0001234. 123 over 2 digits shows 23.
		for (int i = digits - 1; i >= 0; i--) {
			// num becomes 10 to the power i, the place value of the digit drawn in this pass.
			int num = 1;
			for (int j = 0; j < i; j++) {
				num *= 10;
			}
			if (images[IMAGE_DIGITS] == null) {
				System.out.println("number is null");
			} else {
				// value % (num * 10) / num picks that digit, and times 7 gives its cell in the
				// strip; for 305 with i 1 that is 305 % 100 / 10 = 0. The digit lands at x +
				// (digits - 1 - i) * 8.
				drawAnchored(images[IMAGE_DIGITS], x + (digits - 1) * 8 - 8 * i, y, value % (num * 10) / num * 7, 0, 7, 7, Graphics.TOP | Graphics.LEFT, g);
			}
		}
	}

	/**
	 * Draws the string twice, first in edgeColor at (x, y), then in color one pixel right and
	 * down, so the edge colour shows along the top and left.
	 */
	public void drawOutlinedText(String str, int x, int y, int anchor, int edgeColor, int color, Font textFont, Graphics g) {
		g.setFont(textFont);
		setDirectColor(edgeColor, g);
		g.drawString(str, x, y, anchor);
		setDirectColor(color, g);
		g.drawString(str, x + 1, y + 1, anchor);
	}

	/**
	 * Puts one or two player bullets into the first free slots of the 18-slot pool at the player's
	 * centre; with no free slot nothing fires. Bullet size, speed and strip follow weaponLevel,
	 * the sprite column follows player.layer, and damage doubles when that layer matches the
	 * stage's pairing. Levels outside 1 to 6 fire nothing.
	 */
	private void fireBullet() {
		if (weaponLevel == 1 || weaponLevel == 3 || weaponLevel == 5) {
			for (int i = 0; i < PLAYER_BULLET_SLOTS; i++) {
				tempSprite = bullets[i];
				if (!tempSprite.alive) {
					// Size and speed grow with the level: level 3 gives a 3 by 5 bullet with speed
					// 3, which the draw code maps to strip (3 - 1) / 2 = 1.
					tempSprite.setSize(weaponLevel, weaponLevel + 2);
					tempSprite.timer = 1;
					tempSprite.speed = weaponLevel;
					tempSprite.layer = player.layer;
					tempSprite.setFrame(player.getCenterX(), player.getCenterY(), 0, weaponLevel * 2);
					// Layers 1, 3, 0 and 2 double damage on stages 1 to 4 in turn; stage 5 has no
					// pairing.
					if ((tempSprite.layer == 1 && stage == 1) || (tempSprite.layer == 3 && stage == 2) || (tempSprite.layer == 0 && stage == 3) || (tempSprite.layer == 2 && stage == 4))
						tempSprite.damage *= 2;
					break;
				}
			}
		} else if (weaponLevel == 2 || weaponLevel == 4 || weaponLevel == 6) {
			for (int i = 0; i < PLAYER_BULLET_SLOTS; i++) {
				tempSprite = bullets[i];
				if (!tempSprite.alive) {
					tempSprite.setSize(weaponLevel, weaponLevel + 2);
					// Left bullet of the pair: at level 4 it sits 4 / 2 + 1 = 3 px left of centre,
					// and the right one 3 px right.
					tempSprite.setFrame(player.getCenterX() - (weaponLevel / 2 + 1), player.getCenterY(), 0, weaponLevel * 2);
					tempSprite.timer = 0;
					tempSprite.speed = weaponLevel;
					tempSprite.layer = player.layer;
					if ((tempSprite.layer == 1 && stage == 1) || (tempSprite.layer == 3 && stage == 2) || (tempSprite.layer == 0 && stage == 3) || (tempSprite.layer == 2 && stage == 4))
						tempSprite.damage *= 2;
					break;
				}
			}
			for (int i = 0; i < PLAYER_BULLET_SLOTS; i++) {
				tempSprite = bullets[i];
				if (!tempSprite.alive) {
					tempSprite.setSize(weaponLevel, weaponLevel + 2);
					tempSprite.setFrame(player.getCenterX() + (weaponLevel / 2 + 1), player.getCenterY(), 0, weaponLevel * 2);
					tempSprite.timer = 2;
					tempSprite.speed = weaponLevel;
					tempSprite.layer = player.layer;
					if ((tempSprite.layer == 1 && stage == 1) || (tempSprite.layer == 3 && stage == 2) || (tempSprite.layer == 0 && stage == 3) || (tempSprite.layer == 2 && stage == 4))
						tempSprite.damage *= 2;
					break;
				}
			}
		}
	}

	/**
	 * Creates an image from "/<id>.png", returning the cached flash image when it is already
	 * loaded. Id 4 gives null, and a failed load is logged and also gives null.
	 */
	public Image loadImage(int id) {
		Image image = null;
		if (IMAGE_FLASH == id && images[IMAGE_FLASH] != null)
			return images[IMAGE_FLASH];
		try {
			// image 4 is never loaded
			if (id == 4) {
				return null;
			}
			image = Image.createImage("/" + id + ".png");
		} catch (Exception e) {
			System.out.println("images: " + e.toString());
		}
		return image;
	}

	/**
	 * Turns the stage into its boss fight. All enemy slots are cleared, slot 0 becomes the boss at
	 * the top centre with 200 health and 3000 points, and enemyCount drops to 1 so only that slot
	 * is updated. enemyBulletCount grows 8, 10, 12, 14, 16 for stages 1 to 5, and boss.layer picks
	 * one of three movement patterns. stageTicks restarts so the danger banner shows while it is
	 * under 10.
	 */
	private void startBossStage() {
		int x, y;
		bossActive = true;
		for (int i = 0; i < ENEMY_SLOTS; i++) {
			enemies[i].reset();
		}
		boss = enemies[0];
		boss.reset();
		if (stage == 1) {
			x = width / 2;
			y = 0;
			stageTimeLimit = 1;
			enemyBulletCount = 8;
			enemyCount = 1;
			boss.layer = 0;
		} else if (stage == 2) {
			x = width / 2;
			y = 0;
			stageTimeLimit = 1;
			enemyBulletCount = 10;
			enemyCount = 1;
			boss.layer = 1;
		} else if (stage == 3) {
			x = width / 2;
			y = 0;
			stageTimeLimit = 1;
			enemyBulletCount = 12;
			enemyCount = 1;
			boss.layer = 2;
		} else if (stage == 4) {
			x = width / 2;
			y = 0;
			stageTimeLimit = 1;
			enemyBulletCount = 14;
			enemyCount = 1;
			boss.layer = 0;
		} else {
			x = width / 2;
			y = 0;
			stageTimeLimit = 1;
			enemyBulletCount = 16;
			enemyCount = 1;
			boss.layer = 1;
		}
		boss.health = 200;
		boss.score = 3000;
		boss.setCenter(x, y);
		stageTicks = 0;
	}

	/**
	 * Prepares stage id. It loads the map, sets the wave sizes and the 25 images to load, resets
	 * every pooled sprite, and puts the player at the bottom centre in its blinking immune phase.
	 * It then enters STATE_LOADING with nextState STATE_PLAYING. Any id other than 1 to 5 instead
	 * offers the score to the high-score table and starts the ending. Boss and flash images are
	 * dropped first, so only the current stage's boss strip comes back.
	 */
	private void initStage(int id) {
		stage = id;
		if (id < 6) {
			loadMap();
		}
		int i;
		System.out.println("initStage:" + id);
		images[IMAGE_BOSS_1] = null;
		images[IMAGE_BOSS_2] = null;
		images[IMAGE_BOSS_3] = null;
		images[IMAGE_BOSS_4] = null;
		images[IMAGE_BOSS_5] = null;
		images[IMAGE_FLASH] = null;
		images[IMAGE_FLASH_OVERLAY] = null;
		if (stage == 1) {
			enemyBulletCount = 6;
			enemyCount = 3;
			stageTimeLimit = 600;
			// The five lists differ only in the boss strip (47 to 51), the explosion strip (22 to
			// 26) and the four enemy strips, each shifted by stage.
			setResourceIds(new int[] {
					21, 8, 19, 20, 9, 11, 12, 16, 18, 13, 15, 14, 17, 6, 5, 10, 47, 22, 27, 28, 29, 30, 52, 7, 53
			});
		} else if (stage == 2) {
			enemyBulletCount = 7;
			enemyCount = 3;
			stageTimeLimit = 600;
			setResourceIds(new int[] {
					21, 8, 19, 20, 9, 11, 12, 16, 18, 13, 15, 14, 17, 6, 5, 10, 48, 23, 31, 32, 33, 34, 52, 7, 53
			});
		} else if (stage == 3) {
			enemyBulletCount = 8;
			enemyCount = 4;
			stageTimeLimit = 600;
			setResourceIds(new int[] {
					21, 8, 19, 20, 9, 11, 12, 16, 18, 13, 15, 14, 17, 6, 5, 10, 49, 24, 35, 36, 37, 38, 52, 7, 53
			});
		} else if (stage == 4) {
			enemyBulletCount = 9;
			enemyCount = 4;
			stageTimeLimit = 600;
			setResourceIds(new int[] {
					21, 8, 19, 20, 9, 11, 12, 16, 18, 13, 15, 14, 17, 6, 5, 10, 50, 25, 39, 40, 41, 42, 52, 7, 53
			});
		} else {
			if (stage != 5) {
				saveScores(player.score, false);
				changeState(STATE_ENDING);
				return;
			}
			enemyBulletCount = 10;
			enemyCount = 5;
			stageTimeLimit = 600;
			setResourceIds(new int[] {
					21, 8, 19, 20, 9, 11, 12, 16, 18, 13, 15, 14, 17, 6, 5, 10, 51, 26, 43, 44, 45, 46, 52, 7, 53
			});
		}
		for (i = 0; i < PLAYER_BULLET_SLOTS; i++) {
			bullets[i].reset();
			// Every stage starts its bullets at damage 10, which fireBullet may double.
			bullets[i].damage = 10;
		}
		for (i = 0; i < ENEMY_SLOTS; i++) {
			enemies[i].reset();
		}
		for (i = 0; i < ENEMY_BULLET_SLOTS; i++) {
			enemyBullets[i].reset();
		}
		player.setCenter(width / 2, height - 20);
		// While hidden the player cannot be hit; the playing update blinks the ship for 31 frames
		// and then clears the flag.
		player.hidden = true;
		lifeLost = false;
		player.animStep = 0;
		scrollOffset = baseY;
		bombFlash = false;
		bossActive = false;
		charging = false;
		chargeTimer = 0;
		pickup.reset();
		gameOver = false;
		stageTicks = 0;
		nextState = STATE_PLAYING;
		changeState(STATE_LOADING);
	}

	/**
	 * New run: 3 lives, 3 bombs, weapon level 1, score 0, stage 1.
	 */
	private void newGame() {
		player.reset();
		player.setFrame(width / 2, height - 20, 3, 2);
		weaponLevel = 1;
		playerBulletCount = PLAYER_BULLET_SLOTS;
		player.health = MAX_LIVES;
		player.score = 0;
		bombs = START_BOMBS;
		initStage(1);
		System.out.println("Load OKOK");
	}

	/**
	 * Builds the pools anew: a 12 by 14 player, 18 player bullets and 20 enemy bullets of 2 by 2,
	 * 13 enemies of 15 by 15 and a 10 by 10 pickup. changeState(STATE_TITLE) calls it, so each
	 * return to the title discards the previous run's sprites, and play needs it to have run
	 * first.
	 */
	private void initObjects() {
		try {
			player = new Sprite(12, 14);
			player.layer = 0;
			player.timer = 0;
			int i;
			bullets = new Sprite[PLAYER_BULLET_SLOTS];
			for (i = 0; i < PLAYER_BULLET_SLOTS; i++) {
				bullets[i] = new Sprite(2, 2);
			}

			enemies = new Sprite[ENEMY_SLOTS];
			for (i = 0; i < ENEMY_SLOTS; i++) {
				enemies[i] = new Sprite(15, 15);
			}
			enemyBullets = new Sprite[ENEMY_BULLET_SLOTS];
			for (i = 0; i < ENEMY_BULLET_SLOTS; i++) {
				enemyBullets[i] = new Sprite(2, 2);
			}
			boss = null;
			pickup = new Sprite(10, 10);
		} catch (Exception e) {
			System.out.println("initializeThis");
		}
	}

	/*
	 * keyCode is a bit set: 1 up, 2 down, 4 left, 8 right, 0x10 fire,
	 * 0x20 left soft key, 0x40 right soft key, 0x80 numeric key 5.
	 */
	public void onKeysPressed(int keyCode) {
		System.out.println("key" + keyCode);
		// Each state reads the key bits its own way; in play a fire press fires at once, while
		// charging starts from onKeysHeld.
		switch (state) {
			case STATE_TITLE:
				// Title: any key restarts frameCounter, and only the left soft key opens the menu.
				frameCounter = 0;
				if ((keyCode & 0x20) != 0) {
					changeState(STATE_MENU);
				}
				break;
			case STATE_MENU:
				// Keys count only while the menu box is fully shown, frames 16 to 74; up and down
				// wrap menuIndex through 0 to 5.
				if (frameCounter > 15 && frameCounter < 75) {
					if ((keyCode & 1) != 0) {
						if (menuIndex > 0)
							menuIndex--;
						else
							menuIndex = 5;
					}
					if ((keyCode & 2) != 0) {
						if (menuIndex < 5)
							menuIndex++;
						else
							menuIndex = 0;
					}

					// Left soft key or fire chooses the entry; right soft key goes back to the
					// title.
					if ((keyCode & 0x20) != 0 || (keyCode & 0x10) != 0) {
						handleTitleAction(menuIndex);
						return;
					}
					if ((keyCode & 0x40) != 0) {
						changeState(STATE_TITLE);
						return;
					}
					if ((keyCode & 0x40) != 0 || (keyCode & 0x10) != 0) {
						handleTitleAction(menuIndex);
						return;
					}
					if ((keyCode & 0x20) != 0) {
						changeState(STATE_TITLE);
						return;
					}
				}

				// Any key sets frameCounter to 15, which shows the box fully at once, so the menu
				// closes only after 75 idle frames, when paint reaches 90.
				frameCounter = 15;
				break;

			// Pause: up and down wrap menuIndex through 0 to 4, left soft key or fire runs the
			// entry, and right soft key resumes.
			case STATE_PAUSE:
				if ((keyCode & 1) != 0) {
					if (menuIndex > 0) {
						menuIndex--;
					} else {
						menuIndex = 4;
					}
				}

				if ((keyCode & 2) != 0) {
					if (menuIndex < 4) {
						menuIndex++;
					} else {
						menuIndex = 0;
					}
				}

				if ((keyCode & 0x20) != 0 || (keyCode & 0x10) != 0) {
					handleOptionAction(menuIndex);
				}
				if ((keyCode & 0x40) != 0) {
					changeState(STATE_PLAYING);
				}

				break;

			case STATE_PLAYING:
				if ((keyCode & 0x20) != 0) {
					changeState(STATE_PAUSE);
					break;
				}
				// The fire key needs lives left; key 5 fires regardless.
				if ((player.health > 0 && (keyCode & 0x10) != 0) || (keyCode & 0x80) != 0) {
					fireBullet();
					break;
				}
				if ((keyCode & 0x80) != 0) {
					if (!charging) {
						charging = true;
						chargeTimer = 0;
					}
					break;
				}
				// A bomb needs the ship alive and not blinking, with lives and bombs left and no
				// bomb already running; it starts a 16-frame flash.
				if ((keyCode & 0x40) != 0 && player.alive && player.health > 0 && !player.hidden && bombs > 0 && !bombFlash) {
					bombFlash = true;
					bombs--;
					flashTimer = 0;
				}
				break;

			case STATE_ENDING:
				// The ending ignores keys for its first 20 frames; after that any key loads the
				// title images and returns to the title.
				if (frameCounter > 20) {
					setResourceIds(new int[] {
							IMAGE_TITLE, IMAGE_HUD, IMAGE_ICON
					});
					nextState = STATE_TITLE;
					changeState(STATE_LOADING);
				}
				break;

			// Help and about already switch back in paint; a key arriving here restores the saved
			// stage and state the same way.
			case STATE_HELP:
				stage = savedStage;
				changeState(returnState);
				break;

			case STATE_HIGH_SCORES:
				changeState(STATE_MENU);
				break;

			case STATE_ABOUT:
				stage = savedStage;
				changeState(returnState);
				break;

			default:
				break;
		}

	}

	/**
	 * Outside play a held key repeats as a press. In play, holding fire or key 5 starts a charge
	 * once, and later calls leave chargeTimer running.
	 */
	public void onKeysHeld(int keyCode) {
		if (this.state != STATE_PLAYING) {
			this.onKeysPressed(keyCode);
		} else {
			if (((keyCode & 0x10) != 0 || (keyCode & 0x80) != 0) && !charging) {
				charging = true;
				chargeTimer = 0;
			}
		}
	}

	/**
	 * Releasing fire or key 5 ends a charge, and a charge held past 14 frames launches one 15 by
	 * 15 shot from the first free bullet slot. Speed 10 marks the charged shot for the hit and
	 * draw code, and frame 3 lets it pass through three hits and end on the fourth.
	 */
	public void onKeysReleased(int keyCode) {
		if (this.state == STATE_PLAYING && ((keyCode & 0x10) != 0 || (keyCode & 0x80) != 0) && charging) {
			charging = false;
			// A long enough charge fires the big shot.
			if (chargeTimer > 14) {
				for (int i = 0; i < PLAYER_BULLET_SLOTS; i++) {
					tempSprite = bullets[i];
					if (!tempSprite.alive) {
						tempSprite.setSize(15, 15);
						tempSprite.setFrame(player.getCenterX(), player.getCenterY(), 0, 20);
						tempSprite.timer = 1;
						tempSprite.speed = 10;
						tempSprite.frame = 3;
						tempSprite.layer = player.layer;
						return;
					}
				}
			}
		}
	}

	/**
	 * Reads the princess store into highScores (records 1 to 4) and autoFire (record 5), returning
	 * true on success. On the first run the store is missing, so it creates one with four zero
	 * scores, the current auto-fire flag and a record 6 holding 1, and returns true with the
	 * defaults kept. Other store errors return false, and highScores stays all zero.
	 */
	public boolean loadProgress() {
		RecordStore rs;
		highScores = new int[4];
		try {
			rs = RecordStore.openRecordStore("princess", false);
		} catch (RecordStoreNotFoundException e1) {
			System.out.println("rms 1");
			try {

				RecordStore created = RecordStore.openRecordStore("princess", true);

				// Record ids count from 1 in the order records are added, so these four become the
				// score records 1 to 4 and the two after them records 5 and 6.
				byte[] b = {
						0, 0, 0, 0
				};
				for (int j = 0; j < 4; j++) {
					created.addRecord(b, 0, b.length);
				}
				byte[] b1 = {
						autoFire ? (byte) 1 : (byte) 0
				};

				byte[] b2 = {
						1
				};

				created.addRecord(b1, 0, b1.length);
				created.addRecord(b2, 0, b2.length);

				closeStore(created);
				return true;
			} catch (RecordStoreException e2) {
				System.out.println("rms 2");
				return false;
			}

		} catch (RecordStoreException e) {
			System.out.println("rms 3");
			return false;
		}
		try {
			for (int i1 = 0; i1 < 4; i1++) {
				byte[] b = rs.getRecord(i1 + 1);
				// Big-endian decode of four bytes: 0, 0, 1, 44 gives 256 + 44 = 300.
				highScores[i1] = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | (((b[2] & 0xff) << 8) + (b[3] & 0xff));
			}
			byte[] data = rs.getRecord(5);
			rs.getRecord(6);
			autoFire = data[0] == 1;

		} catch (Exception e) {
			System.out.println("rms 4");
			closeStore(rs);
			return false;
		}

		closeStore(rs);

		System.out.println("rms 5");
		return true;
	}

	/**
	 * Restores a run saved by saveGame from seven records of the princessProcess store: stage,
	 * lives, score, bombs, leading empty enemy slots, boss progress and weapon level. A missing
	 * store starts a new game instead, and other errors return false before anything changes. The
	 * boss and enemy slots are applied after initStage because it resets every pool; play resumes
	 * once STATE_LOADING finishes.
	 */
	public boolean loadGame() {
		RecordStore rs;
		int a[] = new int[7];
		try {

			rs = RecordStore.openRecordStore("princessProcess", false);
		} catch (RecordStoreNotFoundException e1) {
			newGame();
			return true;

		} catch (RecordStoreException e) {
			return false;
		}
		try {

			for (int i1 = 0; i1 < 7; i1++) {
				byte[] b = rs.getRecord(i1 + 1);
				a[i1] = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | (((b[2] & 0xff) << 8) + (b[3] & 0xff));
			}

		} catch (Exception e) {
			closeStore(rs);
			return false;
		}

		closeStore(rs);

		player.reset();
		player.setFrame(width / 2, height - 20, 3, 2);
		weaponLevel = a[6];
		playerBulletCount = PLAYER_BULLET_SLOTS;
		player.score = a[2];
		bombs = a[3];
		initStage(a[0]);
		player.health = a[1];
		// -1 means no boss fight was saved; otherwise the fight restarts with the boss at full
		// health and its saved animStep.
		if (a[5] != -1) {
			try {
				startBossStage();
				boss.animStep = a[5];
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			bossActive = true;
		} else {
			bossActive = false;
		}
		// The leading slots that were empty at the save stay empty.
		for (int j = 0; j < a[4]; j++) {
			enemies[j].alive = false;
		}

		return true;

	}

	/**
	 * Only requests a repaint; all game logic runs inside paint.
	 */
	public void update() {
		repaint();
	}

	/**
	 * Draws the current state, and in STATE_PLAYING also advances the game by one frame, so game
	 * speed follows the paint rate. An exception ends the frame with a log line and skips the
	 * frameCounter increment.
	 */
	public void paint(Graphics g) {
		try {

			g.setClip(0, 0, width, height);

			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			switch (state) {

				case STATE_LOADING:
					if (resourceIds != null && resourceIds.length != 0) {
						fillScreen(0, g);
						int barWidth = 7 * width / 8;
						// The bar fills (loadIndex + 1) / resourceIds.length of seven eighths of
						// the width, clamped; with width 176 and 25 ids, loadIndex 9 gives 10 *
						// 154 / 25 = 61 px.
						int barFilledWidth = (loadIndex + 1) * barWidth / resourceIds.length;
						if (barFilledWidth > barWidth) {
							barFilledWidth = barWidth;
						}
						g.setColor(12632256);
						g.drawString("读取中请稍候...", (width - barWidth) / 2 - 2, height / 2 - 6, Graphics.BASELINE | Graphics.LEFT);
						g.setColor(8900346);
						g.drawRect((width - barWidth) / 2 - 2, height / 2 - 4, barWidth + 3, 8);
						g.fillRect((width - barWidth) / 2, height / 2 - 2, barFilledWidth, 5);
					}
					break;

				case STATE_TITLE:
					// The loader may have freed the title image, so it is loaded again on demand.
					if (images[IMAGE_TITLE] == null) {
						images[IMAGE_TITLE] = this.loadImage(IMAGE_TITLE);
					}
					g.drawImage(images[IMAGE_TITLE], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
					drawAnchored(images[IMAGE_HUD], 10, height - 10, 0, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
					break;

				case STATE_MENU: {
					if (images[IMAGE_TITLE] == null) {
						images[IMAGE_TITLE] = this.loadImage(IMAGE_TITLE);
					}
					g.drawImage(images[IMAGE_TITLE], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
					// rctHight, 140, spans the box horizontally and rctWidth, 30, sets its height.
					int rctWidth = 30;
					int rctHight = 140;
					int rctTxtDiffPix = 7;
					int[] rctX = new int[6];
					rctX[0] = (width - rctHight) / 2;

					rctX[1] = (width - rctHight + rctWidth) / 2;
					rctX[2] = (width + rctHight - rctWidth) / 2;
					rctX[3] = (width + rctHight) / 2;

					rctX[4] = (width + rctHight - rctWidth) / 2;
					rctX[5] = (width - rctHight + rctWidth) / 2;

					int[] rctY = new int[6];
					int rctTxtPostY;

					// The menu box slides in, stays, then slides out.
					if (frameCounter < 15) {
						// Slide in over frames 0 to 14: at frame 7 the top sits 37 * 7 / 14 = 18
						// px above the bottom edge, before the 10 px lift below.
						rctTxtPostY = height - (rctWidth + rctTxtDiffPix) * frameCounter / 14;
					} else if (frameCounter < 75) {
						rctTxtPostY = height - rctWidth - rctTxtDiffPix;
					} else {
						// Frames 75 to 89 slide the box out, and at 90 the menu returns to the
						// title without drawing.
						if (frameCounter >= 90) {
							changeState(STATE_TITLE);
							return;
						}
						rctTxtPostY = height - (rctWidth + rctTxtDiffPix - (rctWidth + rctTxtDiffPix) * (frameCounter - 75) / 14);
					}
					rctTxtPostY -= 10;

					rctY[0] = rctTxtPostY + rctWidth / 2;
					rctY[1] = rctTxtPostY;
					rctY[2] = rctTxtPostY;
					rctY[3] = rctY[0];
					rctY[4] = rctTxtPostY + rctWidth;
					rctY[5] = rctY[4];
					int[] rctLowerX = new int[4];
					int[] rctLowerY = new int[4];
					rctLowerX[0] = (width - rctHight) / 2 + 25;
					rctLowerX[1] = rctX[0] + 115;
					rctLowerX[2] = rctX[0] + 115;
					rctLowerX[3] = (width - rctHight) / 2 + 25;
					rctLowerY[0] = rctTxtPostY + rctWidth / 2 - 7;
					rctLowerY[1] = rctTxtPostY + rctWidth / 2 - 7;
					rctLowerY[2] = rctTxtPostY + 28;
					rctLowerY[3] = rctTxtPostY + 28;

					// Translucent box behind the entry text, drawn through DirectGraphics with
					// ARGB colours.
					dg.drawPolygon(rctLowerX, 0, rctLowerY, 0, 4, 0xFF0000CC);
					dg.fillPolygon(rctLowerX, 0, rctLowerY, 0, 4, 0x880000FF);
					if (images[IMAGE_ICON] == null) {
						images[IMAGE_ICON] = this.loadImage(IMAGE_ICON);
					}
					int colX = rctHight / 2 - 20;
					int arrowY = rctTxtPostY + rctWidth / 2;
					// Arrows either side of the text sway by frameCounter % 8 / 2, 0 to 3 px;
					// source x 9 and 0 pick the two 9 px arrow cells.
					drawAnchored(images[IMAGE_ICON], width / 2 - (colX + frameCounter % 8 / 2), arrowY, 9, 0, 9, 9, Graphics.HCENTER | Graphics.VCENTER, g);
					drawAnchored(images[IMAGE_ICON], width / 2 + (colX + frameCounter % 8 / 2), arrowY, 0, 0, 9, 9, Graphics.HCENTER | Graphics.VCENTER, g);

					g.setColor(COLOR_WHITE);

					// Frames 15 to 19 shake the text by -1, 0 or +1 px as the box settles.
					if (frameCounter >= 15 && frameCounter < 20) {
						rctTxtPostY += frameCounter % 3 - 1;
					}

					g.setFont(Font.getDefaultFont());
					int textPosY = rctTxtPostY + (rctWidth + g.getFont().getHeight()) / 2;
					// 选择菜单
					switch (menuIndex) {
						case 0:
							g.drawString("开始游戏", width / 2, textPosY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 1:
							g.drawString("读取进度", width / 2, textPosY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 2:
							g.drawString("游戏帮助", width / 2, textPosY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 3:
							g.drawString("排行榜", width / 2, textPosY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 4:
							g.drawString("关于", width / 2, textPosY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 5:
							g.drawString("退出游戏", width / 2, textPosY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						default:
							break;
					}

					break;
				}

				case STATE_PAUSE: {
					// The background does not scroll in pause, and the HUD is drawn the same way
					// as in play.
					drawBackground(g);
					// Lives
					if (player.health <= 3) {
						for (int i = 0; i < player.health; i++)
							drawAnchored(images[IMAGE_HUD], 10 + i * 13, 10, 13 * 3, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
					} else {
						drawAnchored(images[IMAGE_HUD], 10, 10, 13 * 3, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
						drawNumber(player.health, 20, 8, 2, g);
					}
					g.drawImage(images[IMAGE_HEART], width - 5, 12, Graphics.RIGHT | Graphics.VCENTER);
					// Print score
					drawNumber(player.score, width - 63, 9, 7, g);
					// Print bombs
					if (bombs <= 3) {
						for (int i = 0; i < bombs; i++)
							drawAnchored(images[IMAGE_HUD], width - 35 + i * 13, height - 10, 13 * 1, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
					} else {
						drawAnchored(images[IMAGE_HUD], width - 35, height - 10, 13 * 1, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
						drawNumber(bombs, width - 25, height - 12, 2, g);
					}

					int rctWidth = 100;
					int rctHight = 100;
					int[] x = {
							(width - rctWidth) / 2,
							(width - rctWidth) / 2 + rctWidth,
							(width - rctWidth) / 2 + rctWidth,
							(width - rctWidth) / 2
					};
					int[] y = {
							(height - rctHight) / 2,
							(height - rctHight) / 2,
							(height - rctHight) / 2 + rctHight,
							(height - rctHight) / 2 + rctHight
					};

					y[0] += 8;
					y[1] += 8;
					y[2] += 8;
					y[3] += 8;
					x[0] -= 6;
					x[1]--;
					x[2]--;
					x[3] -= 6;

					// The menu text appears 10 frames after pausing.
					if (frameCounter < 10) {
						break;
					}

					// draw menu items
					g.setFont(Font.getDefaultFont());
					g.setColor(16753152);

					int colX = (width - rctWidth) / 2 + 20;
					int textY = (height - rctHight) / 2 + 15;
					int rctTxtDiffPix = super.fontHeight;
					colX -= 10;
					g.drawString("返回游戏", colX, textY, Graphics.TOP | Graphics.LEFT);
					g.drawString("保存进度", colX, textY + rctTxtDiffPix * 1, Graphics.TOP | Graphics.LEFT);
					g.drawString("自动开火：", colX, textY + rctTxtDiffPix * 2, Graphics.TOP | Graphics.LEFT);
					g.drawString("帮助", colX, textY + rctTxtDiffPix * 3, Graphics.TOP | Graphics.LEFT);
					g.drawString("主菜单", colX, textY + rctTxtDiffPix * 4, Graphics.TOP | Graphics.LEFT);
					// frameCounter % 6 / 2 cycles 0, 0, 1, 1, 2, 2. The cursor sits 2 px further
					// left in phases 1 and 2, and phase 2 also redraws the chosen entry in a
					// second colour, so it flashes.
					if (frameCounter % 6 / 2 == 0) {
						drawAnchored(images[IMAGE_ICON], colX - 10, textY + rctTxtDiffPix * menuIndex + 2, 9, 0, 9, 9, Graphics.TOP | Graphics.HCENTER, g);
					} else if (frameCounter % 6 / 2 == 1) {
						drawAnchored(images[IMAGE_ICON], colX - 12, textY + rctTxtDiffPix * menuIndex + 2, 9, 0, 9, 9, Graphics.TOP | Graphics.HCENTER, g);
					} else {
						drawAnchored(images[IMAGE_ICON], colX - 12, textY + rctTxtDiffPix * menuIndex + 2, 9, 0, 9, 9, Graphics.TOP | Graphics.HCENTER, g);
						g.setColor(3096576);
						switch (menuIndex) {
							case 0:
								g.drawString("返回游戏", colX, textY, Graphics.TOP | Graphics.LEFT);
								break;
							case 1:
								g.drawString("保存进度", colX, textY + rctTxtDiffPix * 1, Graphics.TOP | Graphics.LEFT);
								break;
							case 2:
								g.drawString("自动开火：", colX, textY + rctTxtDiffPix * 2, Graphics.TOP | Graphics.LEFT);
								break;
							case 3:
								g.drawString("帮助", colX, textY + rctTxtDiffPix * 3, Graphics.TOP | Graphics.LEFT);
								break;
							case 4:
								g.drawString("主菜单", colX, textY + rctTxtDiffPix * 4, Graphics.TOP | Graphics.LEFT);
								break;
							default:
								break;
						}
					}

					g.setColor(COLOR_WHITE);

					if (autoFire) {
						g.drawString("开", colX + 55 + glyphWidth, textY + rctTxtDiffPix * 2, Graphics.TOP | Graphics.LEFT);
						break;
					}
					g.drawString("关", colX + 55 + glyphWidth, textY + rctTxtDiffPix * 2, Graphics.TOP | Graphics.LEFT);

					break;
				}

				// One game frame. In order: scroll and HUD, the bomb, player bullet motion, boss
				// or wave motion and firing, pickup motion, hit tests, enemy drawing, bullet
				// drawing, player movement and drawing, enemy bullet drawing, flash, pickup,
				// banners, and then the game-over and boss-start checks. Enemies and bullets move
				// before the hit tests, while the player moves after them.
				case STATE_PLAYING: {
					drawBackground(g);
					// Lives
					if (player.health <= 3) {
						for (int i = 0; i < player.health; i++)
							drawAnchored(images[IMAGE_HUD], 10 + i * 13, 10, 13 * 3, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
					} else {
						drawAnchored(images[IMAGE_HUD], 10, 10, 13 * 3, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
						drawNumber(player.health, 20, 8, 2, g);
					}
					g.drawImage(images[IMAGE_HEART], width - 5, 12, Graphics.RIGHT | Graphics.VCENTER);
					// Print score
					drawNumber(player.score, width - 63, 9, 7, g);
					// The bottom-left HUD icon shows for 15 of every 20 frames.
					if (frameCounter % 20 < 15) {
						drawAnchored(images[IMAGE_HUD], 10, height - 10, 0, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
					}

					// Print bombs
					if (bombs <= 3) {
						for (int i = 0; i < bombs; i++)
							drawAnchored(images[IMAGE_HUD], width - 35 + i * 13, height - 10, 13 * 1, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
					} else {
						drawAnchored(images[IMAGE_HUD], width - 35, height - 10, 13 * 1, 0, 13, 13, Graphics.HCENTER | Graphics.VCENTER, g);
						drawNumber(bombs, width - 25, height - 12, 2, g);
					}

					// Empty gauge; the charge code below draws the filled part over it.
					drawAnchored(images[IMAGE_GAUGE], 10, height - 50, 0, 0, 8, 55, Graphics.HCENTER | Graphics.VCENTER, g);
					if (bombFlash) {
						for (int i = 0; i < ENEMY_BULLET_SLOTS; i++) // Eliminate all enemy bullets.
							if (enemyBullets[i].alive)
								enemyBullets[i].activate();
						// Outside a boss fight a bomb destroys each live wave enemy and awards its
						// score; in a boss fight it takes 30 health from the boss each frame
						// instead.
						if (!bossActive) {
							// Kill all enemies.
							for (int i = 0; i < enemyCount; i++) {
								tempSprite = enemies[i];
								if (tempSprite.alive) {
									tempSprite.activate();
									player.score += tempSprite.score;
								}
							}
						} else if (boss.alive) {
							// Over the 16 frames that is 480, more than the boss's 200; the boss
							// is destroyed when a bullet next hits it and the hit test finds
							// health at or below 0.
							boss.health -= 30;
						}
						flashTimer++;
						if (flashTimer > 15)
							bombFlash = false;
					}
					// Player bullets rise 10 px a frame and are freed once their centre leaves the
					// top or the sides.
					for (int i = 0; i < playerBulletCount; i++) {
						tempSprite = bullets[i];
						if (tempSprite.alive) {
							// Move bullet.
							tempSprite.y -= 10;
							// Check if bullet has left the screen.
							if (tempSprite.getCenterY() < 0 || tempSprite.getCenterX() < 0 || tempSprite.getCenterX() > width) {
								tempSprite.reset();
							}
						}
					}

					if (bossActive) {
						if (boss.alive) {
							// Boss movement pattern.
							if (boss.layer == 0) {
								if (boss.tick < 5)
									boss.y += 2;
								else if (boss.tick < 15)
									boss.x -= 2;
								else if (boss.tick < 30)
									boss.y += 2;
								else if (boss.tick >= 33) {
									if (boss.tick < 48)
										boss.y -= 2;
									else if (boss.tick < 58)
										boss.x += 2;
									else if (boss.tick < 73)
										boss.y += 2;
									else if (boss.tick >= 76) {
										if (boss.tick < 91)
											boss.y -= 2;
										else if (boss.tick < 101)
											boss.x += 2;
										else if (boss.tick < 116)
											boss.y += 2;
										else if (boss.tick >= 119) {
											if (boss.tick < 134)
												boss.y -= 2;
											else if (boss.tick < 144)
												boss.x -= 2;
											else
												boss.tick = 4;
										}
									}
								}
							} else if (boss.layer == 1) {
								// Layer 1: down for 10 ticks, then a loop of left 12, right 12,
								// right 12 and left 12 ticks at 2 px with 3-tick pauses, net zero;
								// tick 9 plus the increment restarts the loop at 10.
								if (boss.tick < 10) {
									boss.y += 2;
								} else if (boss.tick >= 10) {
									if (boss.tick < 22) {
										boss.x -= 2;
									} else if (boss.tick >= 25) {
										if (boss.tick < 37) {
											boss.x += 2;
										} else if (boss.tick >= 40) {
											if (boss.tick < 52) {
												boss.x += 2;
											} else if (boss.tick >= 55) {
												if (boss.tick < 67) {
													boss.x -= 2;
												} else
													boss.tick = 9;
											}
										}
									}
								}
							} else if (boss.layer == 2) {
								// Layer 2: down for 7 ticks and still for 3, then a loop of left
								// 12, right 12, right 12, left 12, left 12, down 20, right 24, up
								// 20 and left 12 ticks at 2 px with short pauses. The loop's net
								// travel is zero, and tick 6 restarts it at 7.
								if (boss.tick < 7) {
									boss.y += 2;
								} else if (boss.tick >= 10) {
									if (boss.tick < 22) {
										boss.x -= 2;
									} else if (boss.tick >= 25) {
										if (boss.tick < 37) {
											boss.x += 2;
										} else if (boss.tick >= 40) {
											if (boss.tick < 52) {
												boss.x += 2;
											} else if (boss.tick >= 55) {
												if (boss.tick < 67) {
													boss.x -= 2;
												} else if (boss.tick >= 70) {
													if (boss.tick < 82) {
														boss.x -= 2;
													} else if (boss.tick < 102) {
														boss.y += 2;
													} else if (boss.tick >= 105) {
														if (boss.tick < 129) {
															boss.x += 2;
														} else if (boss.tick >= 132) {
															if (boss.tick < 152) {
																boss.y -= 2;
															} else if (boss.tick >= 155) {
																if (boss.tick < 167) {
																	boss.x -= 2;
																} else {
																	boss.tick = 6;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
							boss.tick++;
							// On about one frame in 20 the boss fills every free slot up to
							// enemyBulletCount. Each bullet's timer is its place in the volley (0,
							// 1, 2 ...), and its speed is n / 20 % stage, so stage 1 always gives
							// 0 and stage 5 gives 0 to 4.
							int n = Math.abs(random.nextInt());
							if (n % 20 == 0) {
								int j = 0;
								for (int i = 0; i < enemyBulletCount; i++) {
									tempSprite = enemyBullets[i];
									if (!tempSprite.alive) {
										tempSprite.timer = j;
										tempSprite.speed = n / 20 % stage;
										// Speeds 2 and up spread the volley: place 0 at the
										// centre, 1 and 2 at 10 px left and right, 3 at 20 px
										// left, and every later place at 20 px right.
										if (tempSprite.speed > 1) {
											if (j == 0) {
												tempSprite.setCenter(boss.getCenterX(), boss.getCenterY());
											} else if (j == 1) {
												tempSprite.setCenter(boss.getCenterX() - 10, boss.getCenterY());
											} else if (j == 2) {
												tempSprite.setCenter(boss.getCenterX() + 10, boss.getCenterY());
											} else if (j == 3) {
												tempSprite.setCenter(boss.getCenterX() - 20, boss.getCenterY());
											} else {
												tempSprite.setCenter(boss.getCenterX() + 20, boss.getCenterY());
											}
										} else
											tempSprite.setCenter(boss.getCenterX(), boss.getCenterY());
										j++;
									}
								}
							}
						}

						// Boss bullets: timers 1 to 4 drift 1 or 2 px sideways a frame, and other
						// timers fall straight. Each falls 3 + speed px plus an extra 1 to 4 px
						// set by speed and timer; speed 3 with timer 3 falls 3 + 4 + 3 = 10 px.
						for (int i = 0; i < enemyBulletCount; i++) {
							tempSprite = enemyBullets[i];
							if (tempSprite.alive) {
								// Shots offset to the left or right
								if (tempSprite.timer == 1)
									tempSprite.x--;
								else if (tempSprite.timer == 2)
									tempSprite.x++;
								else if (tempSprite.timer == 3)
									tempSprite.x -= 2;
								else if (tempSprite.timer == 4)
									tempSprite.x += 2;
								tempSprite.y += 3;
								switch (tempSprite.speed) {
									case 1:
										if (tempSprite.timer == 0)
											tempSprite.y += 2;
										else if (tempSprite.timer == 1 || tempSprite.timer == 2)
											tempSprite.y++;
										break;
									case 3:
										if (tempSprite.timer == 3)
											tempSprite.y += 4;
										else if (tempSprite.timer == 1)
											tempSprite.y += 3;
										else if (tempSprite.timer == 0)
											tempSprite.y += 2;
										else if (tempSprite.timer == 2)
											tempSprite.y++;
										break;
									case 4:
										if (tempSprite.timer == 4)
											tempSprite.y += 4;
										else if (tempSprite.timer == 2)
											tempSprite.y += 3;
										else if (tempSprite.timer == 0)
											tempSprite.y += 2;
										else if (tempSprite.timer == 1)
											tempSprite.y++;
										break;
									default:
										break;
								}
								tempSprite.y += tempSprite.speed;
								// Check if this bullet has left the screen.
								if (tempSprite.getCenterY() > height || tempSprite.getCenterX() < 0 || tempSprite.getCenterX() > width) {
									tempSprite.reset();
								}
							}
						}
					} else {
						// Outside a boss fight only the first enemyCount slots move, fire or
						// spawn.
						for (int i = 0; i < enemyCount; i++) {
							tempSprite = enemies[i];
							if (tempSprite.alive) {
								// On about one frame in 20 a live enemy fires instead of moving,
								// by layer: layer 1 one shot, layer 2 two shots 3 px either side,
								// layer 3 three shots; layer 0 just skips the move.
								if (Math.abs(random.nextInt()) % 20 == 0) {
									// Enemy fires instead of moving this frame.
									switch (tempSprite.layer) {
										case 1:
											for (int j = 0; j < enemyBulletCount; j++) {
												tempTarget = enemyBullets[j];
												if (!tempTarget.alive) {
													tempTarget.setCenter(tempSprite.getCenterX(), tempSprite.getCenterY());
													tempTarget.layer = 1;
													// The bullet's timer is the firing enemy's layer,
													// and the enemy bullet loop below adds it to the fall
													// speed. A layer 3 shot falls 5 px per frame, and its
													// side shots also drift 2 px.
													tempTarget.timer = tempSprite.layer;
													break;
												}
											}
											break;
										case 2:
											for (int j = 0; j < enemyBulletCount; j++) {
												tempTarget = enemyBullets[j];
												if (!tempTarget.alive) {
													tempTarget.setCenter(tempSprite.getCenterX() - 3, tempSprite.getCenterY());
													tempTarget.layer = 0;
													tempTarget.timer = tempSprite.layer;
													break;
												}
											}
											for (int j = 0; j < enemyBulletCount; j++) {
												tempTarget = enemyBullets[j];
												if (!tempTarget.alive) {
													tempTarget.setCenter(tempSprite.getCenterX() + 3, tempSprite.getCenterY());
													tempTarget.layer = 2;
													tempTarget.timer = tempSprite.layer;
													break;
												}
											}
											break;
										case 3:
											for (int j = 0; j < enemyBulletCount; j++) {
												tempTarget = enemyBullets[j];
												if (!tempTarget.alive) {
													tempTarget.setCenter(tempSprite.getCenterX(), tempSprite.getCenterY());
													tempTarget.layer = 1;
													tempTarget.timer = tempSprite.layer;
													break;
												}
											}
											for (int j = 0; j < enemyBulletCount; j++) {
												tempTarget = enemyBullets[j];
												if (!tempTarget.alive) {
													tempTarget.setCenter(tempSprite.getCenterX() - 2, tempSprite.getCenterY());
													tempTarget.layer = 0;
													tempTarget.timer = tempSprite.layer;
													break;
												}
											}
											for (int j = 0; j < enemyBulletCount; j++) {
												tempTarget = enemyBullets[j];
												if (!tempTarget.alive) {
													tempTarget.setCenter(tempSprite.getCenterX() + 2, tempSprite.getCenterY());
													tempTarget.layer = 2;
													tempTarget.timer = tempSprite.layer;
													break;
												}
											}
											break;
										default:
											break;
									}
								} else {
									// Compute the next location of enemy sprites.
									if (tempSprite.timer == 0) {
										if (tempSprite.tick < 10) {
											tempSprite.y += 3;
										} else if (tempSprite.tick < 35) {
											tempSprite.x += 3;
										} else {
											tempSprite.y -= 3;
										}
									} else if (tempSprite.timer == 1) {
										if (tempSprite.tick < 30) {
											tempSprite.x += 3;
										} else if (tempSprite.tick < 34) {
											tempSprite.y += 3;
										} else {
											tempSprite.x -= 3;
										}
									} else if (tempSprite.timer == 2) {
										if (tempSprite.tick < 30) {
											tempSprite.x -= 3;
										} else if (tempSprite.tick < 34) {
											tempSprite.y += 3;
										} else {
											tempSprite.x += 3;
										}
									} else if (tempSprite.timer == 3) {
										if (tempSprite.tick < 10) {
											tempSprite.y -= 3;
										} else {
											tempSprite.x -= 2;
											tempSprite.y -= 3;
										}
									} else if (tempSprite.timer == 4) {
										if (tempSprite.tick < 10) {
											tempSprite.y += 3;
										} else {
											tempSprite.x += 2;
											tempSprite.y += 3;
										}
									} else if (tempSprite.timer == 5) {
										if (tempSprite.tick < 10) {
											tempSprite.y += 3;
										} else {
											tempSprite.x -= 2;
											tempSprite.y += 3;
										}
									} else if (tempSprite.timer == 6) {
										if (tempSprite.tick < 15) {
											tempSprite.y += 3;
										} else if (tempSprite.tick >= 20) {
											tempSprite.y -= 3;
										}
									} else if (tempSprite.timer == 7) {
										if (tempSprite.tick < 10) {
											tempSprite.y -= 3;
										} else {
											tempSprite.x += 2;
											tempSprite.y -= 3;
										}
									} else if (tempSprite.timer == 8) {
										if (tempSprite.tick < 40) {
											tempSprite.y -= 2;
										} else {
											tempSprite.y += 4;
											tempSprite.x += 3;
										}
									}
									tempSprite.tick++;
									// Check if this enemy has left the screen.
									if (tempSprite.getCenterY() < 0 || tempSprite.getCenterY() > height || tempSprite.getCenterX() < 0 || tempSprite.getCenterX() > width) {
										tempSprite.reset();
									}
								}
							} else if (stageTicks <= stageTimeLimit && Math.abs(random.nextInt()) % 10 == 0) {
								// Spawn a new enemy.
								int n = Math.abs(random.nextInt());
								// One number sets both type and drop. n % 4 gives the type, with
								// health 1, 1, 2, 3 and score 50, 100, 300, 500, and n % 20 the
								// drop: 14 and 15 a bomb, 16 to 19 a weapon, the rest nothing.
								// Since 4 divides 20 they are tied: 37 gives type 1 with drop 17,
								// weapon 2, and bombs come only from types 2 and 3.
								tempSprite.layer = n % 4;
								switch (tempSprite.layer) {
									case 0:
										tempSprite.health = 1;
										tempSprite.score = 50;
										break;
									case 1:
										tempSprite.health = 1;
										tempSprite.score = 100;
										break;
									case 2:
										tempSprite.health = 2;
										tempSprite.score = 300;
										break;
									case 3:
										tempSprite.health = 3;
										tempSprite.score = 500;
										break;
									default:
										break;
								}
								// For wave enemies, speed holds the drop kind, which is read when
								// the enemy dies.
								int drop = n % 20;
								if (drop != 15 && drop != 14) {
									if (drop == 16) {
										tempSprite.speed = ITEM_WEAPON_1;
									} else if (drop == 17) {
										tempSprite.speed = ITEM_WEAPON_2;
									} else if (drop == 18) {
										tempSprite.speed = ITEM_WEAPON_3;
									} else if (drop == 19) {
										tempSprite.speed = ITEM_WEAPON_4;
									} else {
										tempSprite.speed = ITEM_NONE;
									}
								} else {
									tempSprite.speed = ITEM_BOMB;
								}
								// Paths 0 and 4 share the entry (10, 0) but move differently, so
								// the nine paths have eight entry points.
								int path = Math.abs(random.nextInt()) % 9;
								if (path == 0) {
									tempSprite.setCenter(10, 0);
								} else if (path == 1) {
									tempSprite.setCenter(0, 10);
								} else if (path == 2) {
									tempSprite.setCenter(width, 10);
								} else if (path == 3) {
									tempSprite.setCenter(width - 10, height);
								} else if (path == 4) {
									tempSprite.setCenter(10, 0);
								} else if (path == 5) {
									tempSprite.setCenter(width - 10, 0);
								} else if (path == 6) {
									tempSprite.setCenter(width / 2, 0);
								} else if (path == 7) {
									tempSprite.setCenter(10, height);
								} else if (path == 8) {
									tempSprite.setCenter(width / 4, height);
								}
								tempSprite.timer = path;
							}
						}
						// Wave bullets fall 2 + timer px a frame. Only layer 3 side shots drift,
						// so the two shots of a layer 2 enemy fall in parallel 3 px either side of
						// it.
						for (int i = 0; i < enemyBulletCount; i++) {
							tempSprite = enemyBullets[i];
							if (bossActive) {
								tempSprite.reset();
							} else if (tempSprite.alive) {
								tempSprite.y += 2;
								tempSprite.y += tempSprite.timer;
								if (tempSprite.timer == 3) {
									if (tempSprite.layer == 0)
										tempSprite.x -= 2;
									else if (tempSprite.layer == 2)
										tempSprite.x += 2;
								}
								if (tempSprite.getCenterY() > height || tempSprite.getCenterX() > width || tempSprite.getCenterX() < 0) {
									tempSprite.reset();
								}
							}
						}
					}
					// The pickup moves 2 px on both axes, with timer choosing one of four
					// diagonals; it starts with timer 2, up and left.
					if (pickup.alive) {
						if (pickup.timer == 0) {
							pickup.x += 2;
							pickup.y += 2;
						} else if (pickup.timer == 1) {
							pickup.x += 2;
							pickup.y -= 2;
						} else if (pickup.timer == 2) {
							pickup.x -= 2;
							pickup.y -= 2;
						} else if (pickup.timer == 3) {
							pickup.x -= 2;
							pickup.y += 2;
						}
						// Bounces off the edges for a while, then leaves the screen.
						if (pickup.tick < 100) {
							// For its first 100 ticks, crossing an edge turns it back inward; past
							// the left edge, timer 0 sends it right and down. After that it is
							// freed once outside.
							if (pickup.getCenterX() < 0)
								pickup.timer = 0;
							else if (pickup.getCenterY() < 0)
								pickup.timer = 3;
							else if (pickup.getCenterX() > width)
								pickup.timer = 2;
							else if (pickup.getCenterY() > height)
								pickup.timer = 1;
						} else if (pickup.getCenterX() < 0 || pickup.getCenterX() > width || pickup.getCenterY() < 0 || pickup.getCenterY() > height) {
							pickup.reset();
						}
						pickup.tick++;
					}
					// Check if bullets have hit enemies.
					for (int i = 0; i < playerBulletCount; i++) {
						tempSprite = bullets[i];
						if (tempSprite.alive) {
							// Each enemy bullet the charged shot destroys lowers frame by one, and
							// below 0 the shot itself ends.
							if (tempSprite.speed == 10) {
								// The charged shot also destroys enemy bullets.
								for (int j = 0; j < enemyBulletCount; j++) {
									tempTarget = enemyBullets[j];
									if (tempTarget.alive && Sprite.intersects(tempSprite, tempTarget)) {
										tempTarget.activate();
										tempSprite.frame--;
										if (tempSprite.frame < 0) {
											tempSprite.activate();
										}
									}
								}
							}
							// Check if this bullet has hit an enemy or the pickup.
							for (int j = 0; j < enemyCount; j++) {
								tempTarget = enemies[j];
								if (tempSprite.alive && tempTarget.alive && Sprite.intersects(tempSprite, tempTarget)) {
									// Against the boss at 200 health and the default damage 10,
									// that is 20 plain hits.
									tempTarget.health -= tempSprite.damage;
									if (tempSprite.speed == 10) {
										tempSprite.frame--;
										if (tempSprite.frame < 0) {
											tempSprite.activate();
										}
									} else
										tempSprite.activate();
									if (tempTarget.health <= 0) {
										tempTarget.activate();
										// Crossing a multiple of scorePerLife (20000) gives a
										// life: from 19900, a 300-point kill reaches 20200, and 1
										// - 0 = 1.
										int score = player.score / scorePerLife;
										player.score += tempTarget.score;
										if (player.score / scorePerLife - score == 1) {
											// Extra life.
											player.health++;
										}
										// A pickup appears only if none is already on screen.
										// pickup.layer is its kind: 1..4 weapons, 5 bomb.
										if (tempTarget.speed != ITEM_NONE && !pickup.alive) {
											pickup.setCenter(tempTarget.getCenterX(), tempTarget.getCenterY());
											pickup.layer = tempTarget.speed;
											pickup.timer = 2;
											pickup.speed = 0;
										}
									}
								} else if (tempSprite.alive && pickup.alive && Sprite.intersects(tempSprite, pickup)) {
									tempSprite.activate();
									// Shooting a weapon pickup cycles its kind.
									if (pickup.layer >= ITEM_WEAPON_1 && pickup.layer <= ITEM_WEAPON_4) {
										pickup.layer++;
										if (pickup.layer > ITEM_WEAPON_4)
											pickup.layer = ITEM_WEAPON_1;
									}
								}
							}
						}
					}

					// Only a visible, alive ship can be hit, so the blinking phase after a respawn
					// or stage start keeps it immune.
					if (!this.player.hidden && this.player.alive) {
						// Check if an enemy bullet has hit the player.
						for (int i = 0; i < enemyBulletCount; i++) {
							tempSprite = enemyBullets[i];
							if (tempSprite.alive && Sprite.intersects(tempSprite, player)) {
								// lifeLost lets several hits at once cost only one life.
								// initStage and every Sprite.reset clear it.
								if (!lifeLost) {
									player.health--;
									lifeLost = true;
								}
								tempSprite.activate();
								player.activate();
							}
						}
						// Check if an enemy collided with the player.
						for (int i = 0; i < enemyCount; i++) {
							tempSprite = enemies[i];
							if (tempSprite.alive && Sprite.intersects(tempSprite, player)) {
								if (!lifeLost) {
									player.health--;
									lifeLost = true;
								}
								// An enemy that rams the player takes player.damage and
								// dies only if its health reaches 0.
								tempSprite.health -= player.damage;
								player.activate();
								if (tempSprite.health <= 0)
									tempSprite.activate();
							}
						}
					}

					// A bomb pickup adds one bomb up to 9. A weapon raises weaponLevel up to 6 and
					// sets player.layer to kind - 1, which picks the bullet column and the damage
					// pairing in fireBullet.
					if (player.alive && pickup.alive && Sprite.intersects(player, pickup)) {
						if (pickup.layer == ITEM_BOMB) {
							if (bombs < 9) {
								bombs++;
							}
						} else if (pickup.layer != ITEM_NONE) {
							if (weaponLevel < 6) {
								weaponLevel++;
							}
							player.layer = pickup.layer - 1;
						}
						pickup.reset();
					}

					stageTicks++;
					if (!bossActive) {
						for (int i = 0; i < enemyCount; i++) {
							tempSprite = enemies[i];
							if (tempSprite.alive) {
								// Enemy strips hold four frames side by side, and frameCounter % 8
								// / 2 steps through them every two frames.
								Image image = images[IMAGE_ENEMY_1_0 + (stage - 1) * 4 + tempSprite.layer];
								int w = image.getWidth() / 4;
								int h = image.getHeight();
								drawAnchored(image, tempSprite.getCenterX(), tempSprite.getCenterY(), frameCounter % 8 / 2 * w, 0, w, h, Graphics.HCENTER | Graphics.VCENTER, g);
							} else if (tempSprite.active) {
								// A slot that is no longer alive but still active shows its
								// 6-frame explosion from strip 22 + stage - 1, then is reset.
								drawAnchored(images[IMAGE_EXPLOSION_1 + stage - 1], tempSprite.getCenterX(), tempSprite.getCenterY(), tempSprite.animStep * 40, 0, 40, 40, Graphics.HCENTER | Graphics.VCENTER, g);
								tempSprite.animStep++;
								if (tempSprite.animStep >= 6) {
									tempSprite.reset();
								}
							}
						}
					} else if (boss.alive) {
						// Each boss strip has its own cell size; stage 4 cycles through 5 frames,
						// the others through 4.
						switch (stage) {
							case 1:
								drawAnchored(images[IMAGE_BOSS_1], boss.getCenterX(), boss.getCenterY(), frameCounter % 4 * 41, 0, 41, 61, Graphics.HCENTER | Graphics.VCENTER, g);
								break;
							case 2:
								drawAnchored(images[IMAGE_BOSS_2], boss.getCenterX(), boss.getCenterY(), frameCounter % 4 * 46, 0, 46, 50, Graphics.HCENTER | Graphics.VCENTER, g);
								break;
							case 3:
								drawAnchored(images[IMAGE_BOSS_3], boss.getCenterX(), boss.getCenterY(), frameCounter % 4 * 31, 0, 31, 41, Graphics.HCENTER | Graphics.VCENTER, g);
								break;
							case 4:
								drawAnchored(images[IMAGE_BOSS_4], boss.getCenterX(), boss.getCenterY(), frameCounter % 5 * 45, 0, 45, 50, Graphics.HCENTER | Graphics.VCENTER, g);
								break;
							case 5:
								drawAnchored(images[IMAGE_BOSS_5], boss.getCenterX(), boss.getCenterY(), frameCounter % 4 * 45, 0, 45, 47, Graphics.HCENTER | Graphics.VCENTER, g);
								break;
							default:
								break;
						}
					} else if (boss.active) {
						for (int i = 0; i < enemyBulletCount; i++) {
							enemyBullets[i].reset();
						}
						if (boss.animStep < 6) {
							drawAnchored(images[IMAGE_EXPLOSION_1 + stage - 1], boss.getCenterX(), boss.getCenterY(), boss.animStep * 40, 0, 40, 40, Graphics.HCENTER | Graphics.VCENTER, g);
						} else if (boss.animStep < 40) {
							int[] x = {
									30, 144, 144, 30
							};
							int[] y = {
									80, 80, 110, 110
							};
							dg.drawPolygon(x, 0, y, 0, 4, 0xFF0000CC);
							dg.fillPolygon(x, 0, y, 0, 4, 0x880000FF);
							g.setColor(COLOR_WHITE);
							g.setFont(Font.getDefaultFont());
							String str = "第 " + String.valueOf(stage) + " 关通过";
							g.drawString(str, width / 2, height / 2 - 2, Graphics.BASELINE | Graphics.HCENTER);
						}
						boss.animStep++;
						if (boss.animStep >= 40) {
							boss.animStep = 0;
							initStage(stage + 1);
							return;
						}
					}

					// (speed - 1) / 2 maps levels 1 and 2 to strip 14, 3 and 4 to 15, and 5 and 6
					// to 16, while speed 10 is the charged shot. A slot that is not alive but
					// still active plays the 3-frame shard animation.
					for (int i = 0; i < playerBulletCount; i++) {
						tempSprite = bullets[i];
						if (tempSprite.alive) {
							if (tempSprite.speed != 10) {
								switch ((tempSprite.speed - 1) / 2) {
									case 0:
										drawAnchored(images[IMAGE_BULLET_1], tempSprite.getCenterX(), tempSprite.getCenterY(), tempSprite.layer * 7, 0, 7, 15, Graphics.HCENTER | Graphics.VCENTER, g);
										break;
									case 1:
										drawAnchored(images[IMAGE_BULLET_2], tempSprite.getCenterX(), tempSprite.getCenterY(), tempSprite.layer * 10, 0, 10, 18, Graphics.HCENTER | Graphics.VCENTER, g);
										break;
									case 2:
										drawAnchored(images[IMAGE_BULLET_3], tempSprite.getCenterX(), tempSprite.getCenterY(), tempSprite.layer * 14, 0, 14, 20, Graphics.HCENTER | Graphics.VCENTER, g);
										break;
									default:
										break;
								}
							} else {
								drawAnchored(images[IMAGE_CHARGED_SHOT], tempSprite.getCenterX(), tempSprite.getCenterY(), tempSprite.layer * 35, 0, 35, 32, Graphics.HCENTER | Graphics.VCENTER, g);
							}
						} else if (tempSprite.active) {
							drawAnchored(images[IMAGE_BOMB_SHARD], tempSprite.getCenterX(), tempSprite.getCenterY(), tempSprite.animStep * 12, 0, 12, 11, Graphics.HCENTER | Graphics.VCENTER, g);
							tempSprite.animStep++;
							if (tempSprite.animStep >= 3)
								tempSprite.reset();
						}
					}

					int keys = getKeyState();
					// With autoFire on and no fire key held, the player fires every 4 ticks. Movement
					// is 5 px per frame, and opposite keys cancel each other. The centre stays more
					// than 5 px inside the screen.
					if (player.alive) {

						// Auto-fire while no fire key is held.
						if (stageTicks % 4 == 0 && (keys & 0x10) == 0 && (keys & 0x80) == 0 && autoFire)
							fireBullet();
						// Player ship movement.
						if ((keys & 4) != 0 && (keys & 8) == 0 && player.getCenterX() > 5) {
							player.x -= 5;
						}
						if ((keys & 8) != 0 && (keys & 4) == 0 && player.getCenterX() < width - 5) {
							player.x += 5;
						}
						if ((keys & 1) != 0 && (keys & 2) == 0 && player.getCenterY() > 5) {
							player.y -= 5;
						}
						if ((keys & 2) != 0 && (keys & 1) == 0 && player.getCenterY() < height - 5) {
							player.y += 5;
						}
						if (player.hidden) {
							// Blink while invulnerable.
							if (player.animStep % 2 == 0) {
								drawAnchored(images[IMAGE_PLAYER], player.getCenterX(), player.getCenterY(), player.tick % 2 * 22, 0, 22, 29, Graphics.HCENTER | Graphics.VCENTER, g);
							}
							player.animStep++;
							if (player.animStep > 30) {
								player.animStep = 0;
								player.hidden = false;
							}
						} else {
							drawAnchored(images[IMAGE_PLAYER], player.getCenterX(), player.getCenterY(), player.tick % 2 * 22, 0, 22, 29, Graphics.HCENTER | Graphics.VCENTER, g);
						}

						// player.tick runs from 0 to 7, and its low bit picks one of two 22 px
						// ship frames.
						player.tick = player.tick > 6 ? 0 : player.tick + 1;

						// chargeTimer 0..13 fills the gauge by 55 * t / 21 px (34 px at t = 13).
						// Frames 14..69 blink the full gauge. At 70 the charge is dropped, so a
						// release must land between 15 and 69 to fire.
						if (charging) {
							// Charge gauge and glow while the fire key is held.
							if (chargeTimer < 14) {
								// The filled part is cut from the bottom of the full-gauge cell
								// and drawn so its bottom stays at height - 22, the empty gauge's
								// lower edge; at chargeTimer 7 it is 18 px tall.
								drawAnchored(images[IMAGE_GAUGE], 10, height - 77 + 55 - 55 * chargeTimer / 21, 8, 55 - 55 * chargeTimer / 21, 8, 55 * chargeTimer / 21, Graphics.TOP | Graphics.HCENTER, g);
								drawAnchored(images[IMAGE_CHARGING], player.getCenterX() + 1, player.getCenterY() - 11, chargeTimer % 7 * 34, 0, 34, 33, Graphics.HCENTER | Graphics.VCENTER, g);
							} else if (chargeTimer < 70) {
								if (chargeTimer % 2 == 0) {
									drawAnchored(images[IMAGE_GAUGE], 10, height - 50, 8, 0, 8, 55, Graphics.HCENTER | Graphics.VCENTER, g);
								}
								drawAnchored(images[IMAGE_CHARGE_FULL], player.getCenterX() + 1, player.getCenterY() - 11, chargeTimer % 4 * 19, player.layer * 19, 19, 19, Graphics.HCENTER | Graphics.VCENTER, g);
							} else {
								charging = false;
							}
							chargeTimer++;
						}
					} else if (player.active) {
						// The explosion runs 6 frames. With lives left, the ship then respawns
						// blinking at the bottom centre and loses its weapon level, layer and
						// charge, while bombs refill to 3.
						drawAnchored(images[IMAGE_PLAYER_EXPLOSION], player.getCenterX(), player.getCenterY(), player.animStep * 40, 0, 40, 40, Graphics.HCENTER | Graphics.VCENTER, g);
						player.animStep++;
						if (player.animStep >= 6) {
							// With no lives left, gameOver is set, and stageTicks restarts so the
							// banner shows for 10 frames before the game-over switch below.
							if (player.health <= 0) {
								player.reset();
								gameOver = true;
								stageTicks = 0;
								return;
							}
							player.setCenter(width / 2, height - 20);
							player.hidden = true;
							player.animStep = 0;
							weaponLevel = 1;
							player.layer = 0;
							bombs = START_BOMBS;
							charging = false;
							chargeTimer = 0;
						}
					}

					// Wave bullets take one of two 9 px cells per stage: layer 1, the centre shot,
					// uses cell (stage - 1) * 2 and side shots the next one. Boss bullets use the
					// 13 px strip by stage.
					for (int i = 0; i < enemyBulletCount; i++) {
						tempSprite = enemyBullets[i];
						if (tempSprite.alive) {
							if (!bossActive) {
								if (tempSprite.layer == 1)
									drawAnchored(images[IMAGE_ENEMY_BULLET], tempSprite.getCenterX(), tempSprite.getCenterY(), (stage - 1) * 2 * 9, 0, 9, 9, Graphics.HCENTER | Graphics.VCENTER, g);
								else
									drawAnchored(images[IMAGE_ENEMY_BULLET], tempSprite.getCenterX(), tempSprite.getCenterY(), (stage * 2 - 1) * 9, 0, 9, 9, Graphics.HCENTER | Graphics.VCENTER, g);
							} else
								drawAnchored(images[IMAGE_BOSS_BULLET], tempSprite.getCenterX(), tempSprite.getCenterY(), (stage - 1) * 13, 0, 13, 15, Graphics.HCENTER | Graphics.VCENTER, g);
						} else if (tempSprite.active) {
							drawAnchored(images[IMAGE_BOMB_SHARD], tempSprite.getCenterX(), tempSprite.getCenterY(), tempSprite.animStep * 12, 0, 12, 11, Graphics.HCENTER | Graphics.VCENTER, g);
							tempSprite.animStep++;
							if (tempSprite.animStep >= 3)
								tempSprite.reset();
						}
					}

					if (bombFlash) // Draws bomb flash effect.
					{
						// Per-weapon tint, computed but not drawn.
						int color = 0;
						switch (player.layer) {
							case 0:
								color = 0x4400FF00;
								break;
							case 1:
								color = 0x44FF0000;
								break;
							case 2:
								color = 0x440000FF;
								break;
							case 3:
								color = 0x44FFFFFF;
								break;
							default:
								break;
						}
						// The overlay cell is player.layer * 2 plus flashTimer's low bit, so each
						// layer alternates between two 32 px cells.
						g.drawImage(images[IMAGE_FLASH], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
						drawAnchored(images[IMAGE_FLASH_OVERLAY], width / 2, height / 2, (player.layer * 2 + flashTimer % 2) * 32, 0, 32, 32, Graphics.HCENTER | Graphics.VCENTER, g);
					}
					if (pickup.alive && pickup.layer != ITEM_NONE) {
						// Kinds 1 to 5 map to 15 px cells 0 to 4 of the item strip.
						drawAnchored(images[IMAGE_ITEM], pickup.getCenterX(), pickup.getCenterY(), (pickup.layer - 1) * 15, 0, 15, 13, Graphics.HCENTER | Graphics.VCENTER, g);
					}
					// Banners shown during the first ticks of a stage or after game over.
					if (stageTicks < 10) {
						if (gameOver) {
							g.setColor(227, 238, 255);
							// Game-over banner, 90 px wide at x 43 and centred on the 208 px
							// height. The break keeps the game-over switch below from running
							// until stageTicks reaches 10.
							g.fillRect(43, (208 - super.fontHeight * 2 - 6) / 2, 90, super.fontHeight * 2 + 6);

							g.setColor(172, 187, 213);
							g.drawRect(43, (208 - super.fontHeight * 2 - 6) / 2, 90, super.fontHeight * 2 + 6);
							g.setFont(super.font);
							g.setColor(64, 64, 64);
							g.drawString(GAME_OVER_TEXT, 88, (208 - super.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
							break;
						}
						// While the boss warning shows, enemy bullets are cleared every frame.
						if (bossActive) {
							for (int i = 0; i < ENEMY_BULLET_SLOTS; i++) // Eliminate all enemy bullets.
								if (enemyBullets[i].alive)
									enemyBullets[i].activate();
							int[] x = {
									56, 116, 116, 56
							};
							int[] y = {
									75, 75, 100, 100
							};
							dg.drawPolygon(x, 0, y, 0, 4, 0xFF0000CC);
							dg.fillPolygon(x, 0, y, 0, 4, 0x880000FF);
							g.setColor(COLOR_WHITE);
							g.setFont(Font.getDefaultFont());
							g.drawString(DANGER_TEXT, width / 2, height / 2 - 10, Graphics.BASELINE | Graphics.HCENTER);
							break;
						}
						int[] x = {
								56, 116, 116, 56
						};
						int[] y = {
								85, 85, 110, 110
						};
						dg.drawPolygon(x, 0, y, 0, 4, 0xFF0000CC);
						dg.fillPolygon(x, 0, y, 0, 4, 0x880000FF);
						g.setColor(COLOR_WHITE);
						g.setFont(Font.getDefaultFont());
						String str = "第 " + String.valueOf(stage) + " 关";
						g.drawString(str, width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
						break;
					}

					if (gameOver) {
						saveScores(player.score, false);
						changeState(STATE_GAME_OVER);
						return;
					}

					// Once the spawn window has closed and every wave slot is empty, the boss
					// fight starts.
					if (stageTicks > stageTimeLimit && !bossActive) {
						int i;
						for (i = 0; i < enemyCount && !enemies[i].alive; i++) {
						}

						if (i == enemyCount) {
							startBossStage();
						}
					}
					break;
				}

				case STATE_GAME_OVER: {
					// Runs on the first game-over frame: it queues the menu images and loads into
					// the title through STATE_LOADING.
					int[] ids = {
							IMAGE_HUD, IMAGE_ICON, IMAGE_DIGITS
					};
					System.out.println("game Over:" + previousResourceIds.length + "," + resourceIds.length);
					setResourceIds(ids);

					nextState = STATE_TITLE;
					changeState(STATE_LOADING);

					break;
				}

				case STATE_ENDING:
					// The background is a random stage's map chosen on entry. After 100 frames the
					// title images load and the title returns; a key can do this from frame 21.
					drawBackground(g);
					g.setColor(COLOR_WHITE);
					g.drawString(CONGRATS_TEXT, width / 2, 50, Graphics.BASELINE | Graphics.HCENTER);
					g.drawString(THANKS_TEXT, width / 2, 80, Graphics.BASELINE | Graphics.HCENTER);
					g.drawString(LINE_3, width / 2, 100, Graphics.BASELINE | Graphics.HCENTER);
					g.drawString(LINE_4, width / 2, 120, Graphics.BASELINE | Graphics.HCENTER);
					if (frameCounter > 100) {
						setResourceIds(new int[] {
								IMAGE_TITLE, IMAGE_HUD, IMAGE_ICON, IMAGE_DIGITS
						});
						nextState = STATE_TITLE;
						changeState(STATE_LOADING);
					}
					break;

				// 显示游戏帮助
				case STATE_HELP: {
					// Puts STORY_TEXT on the display in a ReturnForm, then at once switches this
					// canvas back to the saved stage and state while the form is shown.
					ReturnForm sh = new ReturnForm("帮助", STORY_TEXT);
					sh.midlet = super.listener;
					sh.previousScreen = this;
					Display.getDisplay(super.listener).setCurrent(sh);
					stage = savedStage;
					changeState(returnState);
					break;
				}

				// 显示最高积分
				case STATE_HIGH_SCORES: {
					drawBackground(g);
					// Four rows 20 px apart, centred vertically, each an icon beside a 7-digit
					// score.
					int posX = (width - 81) / 2;
					int rowHeight = 20;
					int posY = (height - rowHeight * 4) / 2;

					for (int m = 0; m < 4; m++) {
						drawAnchored(images[IMAGE_HUD], posX, posY + rowHeight * m, 13 * 2, 0, 13, 13, Graphics.TOP | Graphics.LEFT, g);
						drawNumber(highScores[m], posX + 25, posY + rowHeight * m + 3, 7, g);
					}
					break;
				}

				case STATE_ABOUT: {
					ReturnForm sf = new ReturnForm("关于", ABOUT_TEXT);
					sf.midlet = super.listener;
					sf.previousScreen = this;
					Display.getDisplay(super.listener).setCurrent(sf);
					stage = savedStage;
					changeState(returnState);
					break;
				}

				default:
					break;
			}

			// Wrapping at 20000 keeps the counter positive; the modulo-based animations jump phase
			// once at the wrap.
			if (frameCounter < 20000) {
				frameCounter++;
			} else {
				frameCounter = 0;
			}

		} catch (Exception e) {
			System.out.println("paint:err " + e);
		}
	}

	/**
	 * Pauses a game in progress; other states are left unchanged.
	 */
	public void release() {

		if (this.state == STATE_PLAYING) {
			this.changeState(STATE_PAUSE);
		}
	}

	/**
	 * Reads a classpath resource one byte per call into a new array; an IOException is printed and
	 * the method returns null.
	 */
	public byte[] readResource(String res) {
		InputStream is = null;
		byte[] temp = null;

		try {
			is = getClass().getResourceAsStream(res);
			int avail;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			while ((avail = is.read()) != -1) {
				bos.write(avail);
			}

			temp = bos.toByteArray();

			is.close();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				is.close();
			} catch (IOException ce) {
			}
		}

		return temp;
	}

	/**
	 * Resets scrollOffset and loads map<stage - 1>.bin with tile set ztile<stage - 1>.png, so
	 * stage 1 uses map0 and ztile0.
	 */
	public void loadMap() {
		scrollOffset = baseY;
		TileMap.loadMap("/map" + (stage - 1) + ".bin", "/ztile" + (stage - 1) + ".png", SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Saves the run as seven 4-byte big-endian records in princessProcess, in the order loadGame
	 * reads them. A first save creates the store and adds records, and later saves overwrite
	 * records 1 to 7. It finishes with saveScores(0, true), which no non-negative score is below,
	 * so the high scores are only rewritten.
	 */
	public boolean saveGame() {
		byte[] b = new byte[4];
		int[] a = new int[7];
		RecordStore rs = null;
		boolean storeExists = true;
		a[0] = stage;
		a[1] = player.health;
		a[2] = player.score;
		a[3] = bombs;
		// Number of leading enemy slots that are not alive.
		int cleared;
		for (cleared = 0; cleared < enemyCount && !enemies[cleared].alive; cleared++) {
		}
		a[4] = cleared;

		// boss is null until a boss fight starts in this run, and that case gives -1.
		try {
			a[5] = boss.animStep;
		} catch (Exception ee) {
			a[5] = -1;
		}
		// Boss progress is kept only in a boss fight, and only when cleared + 1 equals
		// enemyCount: enemyCount is 1 and the live boss in slot 0 gives cleared 0. The boss
		// reference stays after the fight, so a later stage needs the bossActive check.
		if (!bossActive || cleared + 1 != enemyCount) {
			a[5] = -1;
		}

		a[6] = weaponLevel;

		try {

			rs = RecordStore.openRecordStore("princessProcess", false);
		} catch (RecordStoreNotFoundException e1) {
			storeExists = false;

			try {

				rs = RecordStore.openRecordStore("princessProcess", true);
			} catch (Exception e2) {
				e2.printStackTrace();

			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}

		// The shifts split each int big-endian: 20000 is stored as 0, 0, 78, 32.
		for (int i = 0; i < 7; i++) {
			b[0] = (byte) (0xff & (a[i] >>> 24));
			b[1] = (byte) (0xff & (a[i] >>> 16));
			b[2] = (byte) (0xff & (a[i] >>> 8));
			b[3] = (byte) (0xff & a[i]);
			try {

				if (storeExists) {
					rs.setRecord(i + 1, b, 0, b.length);
				} else {
					rs.addRecord(b, 0, b.length);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// rs is null when the store could not be created.
				if (rs != null) {
					closeStore(rs);
				}
				return false;
			}
		}
		saveScores(0, true);
		closeStore(rs);
		return true;
	}

	/**
	 * Inserts addScore into the descending top four ahead of the first lower entry, dropping the
	 * last; a tie does not enter. 900, 500, 300, 0 with 400 becomes 900, 500, 400, 300. It returns
	 * false without writing when the score does not qualify and forceSave is off, and also when
	 * the princess store is missing or a write fails.
	 */
	public boolean saveScores(int addScore, boolean forceSave) {

		boolean found = false;
		byte[] b = new byte[4];
		int j = 0, i = 0;

		for (i = 0; i < 4; i++) {
			if (highScores[i] < addScore) {
				// Insert the score, shifting lower ones down.
				for (j = 3; j > i; j--) {
					highScores[j] = highScores[j - 1];
				}
				highScores[i] = addScore;
				found = true;
				break;
			}
		}
		if (!found && !forceSave) {
			return false;
		}
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("princess", false);
		} catch (RecordStoreNotFoundException e1) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}

		for (i = 0; i < 4; i++) {
			b[0] = (byte) (0xff & (highScores[i] >>> 24));
			b[1] = (byte) (0xff & (highScores[i] >>> 16));
			b[2] = (byte) (0xff & (highScores[i] >>> 8));
			b[3] = (byte) (0xff & highScores[i]);
			try {
				rs.setRecord(i + 1, b, 0, b.length);
			} catch (Exception e) {
				closeStore(rs);
				return false;
			}
		}
		closeStore(rs);
		return true;
	}

	/**
	 * Writes autoFire to record 5 and 1 to record 6 of the princess store. Write errors are
	 * ignored and still return true; only a store that cannot be opened returns false.
	 */
	public boolean saveOptions() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("princess", false);
		} catch (RecordStoreNotFoundException e1) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}
		byte[] b1 = {
				autoFire ? (byte) 1 : (byte) 0
		};

		byte[] b2 = {
				1
		};

		try {

			rs.setRecord(5, b1, 0, b1.length);
			rs.setRecord(6, b2, 0, b2.length);
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
		closeStore(rs);
		return true;
	}

	/**
	 * Keeps the old list so the loader thread frees those images before loading the new ones; call
	 * it before changeState(STATE_LOADING).
	 */
	public void setResourceIds(int[] ids) {
		this.previousResourceIds = resourceIds;
		this.resourceIds = ids;
	}

	/**
	 * Resets frameCounter, runs the entry work for newState and then sets state. STATE_LOADING
	 * starts a thread that loads resourceIds and then calls changeState(nextState) itself, so
	 * callers set nextState and resourceIds first. The title rebuilds the sprite pools, the menus
	 * reset menuIndex, and help and about remember the state and stage to return to. Game over,
	 * ending, help, high scores and about pick a random stage 1 to 5, and ending and high scores
	 * load its map.
	 */
	public void changeState(int newState) {
		try {
			// Reset the frame counter.
			frameCounter = 0;
			if (spareThread != null && updating) {
				spareThread = null;
			}
			switch (newState) {

				case STATE_LOADING:
					loadIndex = 0;
					spareThread = null;
					// Loads the requested images in the background, then enters nextState.
					spareThread = new Thread() {
						public void run() {
							try {
								// updating stays false for the whole load and turns true just
								// before the switch to nextState.
								updating = false;
								if (previousResourceIds != null) {
									for (int i = 0; i < previousResourceIds.length; i++) {
										int n = previousResourceIds[i];
										images[n] = null;
									}
								}

								// Leaving for the title also drops the boss and flash images.
								if (nextState == STATE_TITLE) {
									images[IMAGE_BOSS_1] = null;
									images[IMAGE_BOSS_2] = null;
									images[IMAGE_BOSS_3] = null;
									images[IMAGE_BOSS_4] = null;
									images[IMAGE_BOSS_5] = null;
									images[IMAGE_FLASH] = null;
									images[IMAGE_FLASH_OVERLAY] = null;
								}
								if (resourceIds != null) {
									while (loadIndex < resourceIds.length) {
										int n = resourceIds[loadIndex];
										// Each listed image is reloaded even if already present;
										// id 4 stays null, as in loadImage.
										if (images[n] != null) {
											images[n] = null;
										}
										if (n != 4) {
											images[n] = Image.createImage("/" + n + ".png");
										}
										loadIndex++;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A failed load ends the application.
								exitGame();
							}
							// After a 100 ms pause the thread enters nextState, so that state's
							// entry work runs on the loader thread.
							sleepMs(100);
							updating = true;
							changeState(nextState);
						}
					};
					if (spareThread != null) {
						spareThread.start();
					}
					break;
				case STATE_TITLE:
					System.out.println("title 1");
					initObjects();
					System.out.println("title 2");
					break;

				case STATE_MENU:
					menuIndex = 0;
					break;

				case STATE_PAUSE:
					menuIndex = 0;
					break;

				case STATE_GAME_OVER:
					stage = Math.abs(random.nextInt()) % 5 + 1;
					break;

				case STATE_ENDING:
					stage = Math.abs(random.nextInt()) % 5 + 1;
					loadMap();
					break;

				case STATE_HELP:
					returnState = state;
					savedStage = stage;
					stage = Math.abs(random.nextInt()) % 5 + 1;
					break;

				case STATE_HIGH_SCORES:
					stage = Math.abs(random.nextInt()) % 5 + 1;
					loadMap();
					break;

				case STATE_ABOUT:
					returnState = state;
					savedStage = stage;
					stage = Math.abs(random.nextInt()) % 5 + 1;
					break;

				default:
					break;
			}

			// state changes last, so the help and about entry work can still read the old state
			// into returnState.
			state = newState;
		} catch (Exception e) {
			System.out.println("state " + e);
		}

		System.out.println("load image ok " + nextState + " " + state);
	}

	/**
	 * Queues the title images, loads into STATE_TITLE, whose entry work builds the sprite pools,
	 * and starts the loop.
	 */
	public void restartGame() {
		setResourceIds(new int[] {
				IMAGE_TITLE, IMAGE_HUD, IMAGE_ICON, IMAGE_DIGITS
		});
		nextState = STATE_TITLE;
		changeState(STATE_LOADING);
		startLoop();
	}
}
