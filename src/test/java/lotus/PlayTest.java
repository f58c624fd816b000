/*
 * Plays the game frame by frame from a new game, setting sprite fields and counters directly to
 * stage exact situations. It covers firing and charging, bombs, pickups, kills and extra lives,
 * the boss and stage changes, losing, the pause menu, hiding the app and moving the ship.
 * Phone.newGame leaves the frame loop held, so the test paints every frame and can check state
 * after a known count.
 */
package lotus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {

	@Test
	public void newGameHasThreeLivesAndBombsAndFires() throws Exception {
		PrincessCanvas game = Phone.newGame();
		assertEquals(1, game.stage);
		assertEquals(3, game.player.health);
		assertEquals(3, game.bombs);
		assertEquals(0, Phone.inFlight(game.bullets));
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.inFlight(game.bullets));
		// Key 5 fires too, by its raw code (mapped to 0x80), once for each press.
		Phone.press(Canvas.KEY_NUM5);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(3, Phone.inFlight(game.bullets));
	}

	/**
	 * Leaves the boss one health point and puts the ship 25 px below its centre, so the shot fired
	 * reaches it within five frames. The loop stops on the frame the boss dies, and the frame
	 * counts that follow rely on this.
	 */
	private void killBoss(PrincessCanvas game) {
		game.boss.health = 1;
		game.player.setCenter(game.boss.getCenterX(), game.boss.getCenterY() + 25);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 5 && game.boss.alive; i++) {
			Phone.frames(1);
		}
		assertFalse(game.boss.alive);
	}

	@Test
	public void bossKillLoadsTheNextStageAndTheLastEndsAtTheTitle() throws Exception {
		Phone.newGame();
		PrincessCanvas game = Phone.bossFight();
		assertEquals(200, game.boss.health);
		assertEquals(1, game.enemyCount);
		// The boss enters from the top along its path.
		int y = game.boss.y;
		Phone.frames(5);
		// Five frames move the boss 10 px down, 2 px per frame, and take at least 5 * 30 = 150 of
		// its 200 health.
		assertEquals(y + 10, game.boss.y);
		// The bomb that cleared the screen is still flashing and drains the boss.
		assertTrue(game.boss.health <= 200 - 5 * 30);
		killBoss(game);
		// Explosion and "stage passed" banner for 40 frames, the kill's frame among them.
		Phone.frames(38);
		assertEquals(PrincessCanvas.STATE_PLAYING, game.state);
		// The kill's frame plus 38 makes 39; this fortieth frame starts loading the next stage.
		Phone.frames(1);
		assertEquals(PrincessCanvas.STATE_LOADING, game.state);
		Phone.await(PrincessCanvas.STATE_PLAYING);
		assertEquals(2, game.stage);
		assertFalse(game.bossActive);

		Phone.bossFight();
		// Setting stage 5 before the kill makes it the last stage. The same forty frames then end
		// in STATE_ENDING instead of loading, and the score goes in at the top of the high scores.
		game.stage = 5;
		killBoss(game);
		Phone.frames(39);
		assertEquals(PrincessCanvas.STATE_ENDING, game.state);
		assertEquals(game.player.score, game.highScores[0]);
		assertTrue(game.player.score >= 6000);
		Phone.frames(102);
		Phone.await(PrincessCanvas.STATE_TITLE);
	}

	@Test
	public void losingTheLastLifeSavesTheScoreAndShowsTheTitle() throws Exception {
		PrincessCanvas game = Phone.newGame();
		// Thirty-one frames end the blink after the stage start. After it, an enemy bullet laid on
		// the ship's centre takes the last life in one frame.
		Phone.frames(31);
		game.player.health = 1;
		game.player.score = 1234;
		game.enemyBullets[0].setCenter(game.player.getCenterX(), game.player.getCenterY());
		Phone.frames(1);
		assertEquals(0, game.player.health);
		// The explosion, then the game-over banner for ten frames.
		Phone.frames(5);
		assertTrue(game.gameOver);
		Phone.frames(9);
		assertEquals(PrincessCanvas.STATE_PLAYING, game.state);
		// This is the tenth frame of the banner, and it switches to STATE_GAME_OVER. The score is
		// then first in the table, and may have grown past the 1234 set above.
		Phone.frames(1);
		assertEquals(PrincessCanvas.STATE_GAME_OVER, game.state);
		assertEquals(game.player.score, game.highScores[0]);
		assertTrue(game.player.score >= 1234);
		Phone.frames(1);
		Phone.await(PrincessCanvas.STATE_TITLE);
	}

	@Test
	public void pauseMenuFreezesPlayAndActsOnItsEntries() throws Exception {
		PrincessCanvas game = Phone.newGame();
		Phone.frames(2);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(PrincessCanvas.STATE_PAUSE, game.state);
		int scroll = game.scrollOffset;
		int ticks = game.stageTicks;
		// Twelve paused frames must change neither the scroll offset nor the stage time.
		Phone.frames(12);
		assertEquals(scroll, game.scrollOffset);
		assertEquals(ticks, game.stageTicks);
		// The pause menu has five entries: UP from 0 wraps to 4, and DOWN goes back to 0. FIRE on
		// entry 0 resumes play, and RIGHT_SOFT closes a pause menu that has just opened.
		Phone.press(Phone.UP);
		assertEquals(4, game.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, game.menuIndex);
		Phone.press(Phone.FIRE);
		assertEquals(PrincessCanvas.STATE_PLAYING, game.state);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(PrincessCanvas.STATE_PLAYING, game.state);

		// Entry 2 turns auto-fire off and writes 0 to record 5 of the princess store, which a
		// newly built canvas reads back. Picking it again turns auto-fire on.
		Phone.pauseAndPick(2);
		assertFalse((Boolean) Phone.field(game, "autoFire"));
		assertEquals(0, RecordStore.openRecordStore("princess", false).getRecord(5)[0]);
		assertFalse((Boolean) Phone.field(new PrincessCanvas(176, 208, 40), "autoFire"));
		Phone.pauseAndPick(2);
		assertTrue((Boolean) Phone.field(new PrincessCanvas(176, 208, 40), "autoFire"));

		// Entry 3 sets STATE_HELP until a frame is painted, and by the time the help form is
		// current the state is back to PAUSE. The back command restarts the loop, so hold stops it
		// again before the next pick.
		Phone.pauseAndPick(3);
		assertEquals(PrincessCanvas.STATE_HELP, game.state);
		Phone.frames(1);
		Phone.waitFor("the help form", () -> Phone.current() instanceof ReturnForm);
		assertEquals(PrincessCanvas.STATE_PAUSE, game.state);
		ReturnForm help = (ReturnForm) Phone.current();
		help.commandAction(help.backCommand, help);
		Phone.waitFor("the canvas", () -> Phone.current() == game);
		Phone.hold();

		Phone.pauseAndPick(4);
		Phone.await(PrincessCanvas.STATE_TITLE);
	}

	@Test
	public void hidingOrPausingTheGameInPlayOpensThePauseMenu() throws Exception {
		PrincessCanvas game = Phone.newGame();
		// The loop is started so that hideNotify can be seen stopping it; showNotify restarts it.
		// RIGHT_SOFT leaves the pause that hiding opened, then pauseApp on the MIDlet pauses play
		// again.
		game.startLoop();
		game.hideNotify();
		assertEquals(PrincessCanvas.STATE_PAUSE, game.state);
		assertFalse((Boolean) Phone.field(game, "running"));
		game.showNotify();
		assertTrue((Boolean) Phone.field(game, "running"));
		Phone.hold();
		Phone.press(Phone.RIGHT_SOFT);
		Princess.instance.pauseApp();
		assertEquals(PrincessCanvas.STATE_PAUSE, game.state);
	}

	/** No more spawns, and one harmless enemy parked far from the action keeps the boss away. */
	private PrincessCanvas calm(PrincessCanvas game) {
		// With the stage time past its limit no new enemies spawn. Slot 1 gets 100 health so that
		// stray shots do not remove it.
		game.stageTicks = game.stageTimeLimit + 1;
		Sprite parked = game.enemies[1];
		parked.setCenter(30, 30);
		parked.layer = 0;
		parked.timer = 6;
		parked.health = 100;
		return game;
	}

	@Test
	public void volleysFollowTheWeaponLevelAutoFireAndAFullChargeFiresTheBigShot() throws Exception {
		PrincessCanvas game = calm(Phone.newGame());
		// At level 1 a press fires one bullet; at level 2 a press fires two more, making three.
		// Eight auto-fire frames add two more level-2 volleys: 3 + 2 * 2 = 7.
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.inFlight(game.bullets));
		game.weaponLevel = 2;
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.inFlight(game.bullets));
		// Auto-fire: one volley every four ticks.
		Phone.frames(8);
		assertEquals(7, Phone.inFlight(game.bullets));

		// Holding fire charges; released early it fires no big shot, at a full gauge it does.
		game.keyPressed(Phone.FIRE);
		game.keyRepeated(Phone.FIRE);
		assertTrue(game.charging);
		Phone.frames(5);
		game.keyReleased(Phone.FIRE);
		assertEquals(0, bigShots(game));
		game.keyPressed(Phone.FIRE);
		game.keyRepeated(Phone.FIRE);
		Phone.frames(15);
		game.keyReleased(Phone.FIRE);
		assertEquals(1, bigShots(game));
	}

	private int bigShots(PrincessCanvas game) {
		int count = 0;
		for (int i = 0; i < game.bullets.length; i++) {
			if (game.bullets[i].alive && game.bullets[i].speed == 10) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void aBombNeedsAVisiblePlayerAStockAndNoFlashRunning() throws Exception {
		PrincessCanvas game = Phone.newGame();
		// A bomb is refused during the blink after the start. After 31 frames one is accepted and
		// costs one of the three bombs; a second press while it flashes costs nothing. Within a
		// frame it destroys the parked enemy for points, and sixteen frames end the flash.
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse("blinking after the stage start", game.bombFlash);
		Phone.frames(31);
		calm(game);
		int score = game.player.score;
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(game.bombFlash);
		assertEquals(2, game.bombs);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, game.bombs);
		Phone.frames(1);
		assertFalse(game.enemies[1].alive);
		assertTrue(game.player.score > score);
		Phone.frames(15);
		assertFalse(game.bombFlash);
		game.bombs = 0;
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(game.bombFlash);
	}

	@Test
	public void shootingAWeaponPickupCyclesItsKindAndCatchingItArmsThePlayer() throws Exception {
		PrincessCanvas game = calm(Phone.newGame());
		// Shooting a pickup changes its kind: 1 becomes 2, 4 wraps to 1, and 5 stays 5.
		assertEquals(2, shootPickup(game, 1));
		assertEquals(1, shootPickup(game, 4));
		assertEquals(5, shootPickup(game, 5));

		// Catching kind 3 sets the weapon level and the player's layer to 2 and removes the
		// pickup. Kind 5 adds a bomb, 3 to 4, but a stock of 9 stays at 9.
		catchPickup(game, 3);
		assertEquals(2, game.weaponLevel);
		assertEquals(2, game.player.layer);
		assertFalse(game.pickup.alive);
		catchPickup(game, 5);
		assertEquals(4, game.bombs);
		game.bombs = 9;
		catchPickup(game, 5);
		assertEquals(9, game.bombs);
	}

	/** A pickup drifting up-left as a kill drops it, and a bullet just below it. */
	private int shootPickup(PrincessCanvas game, int kind) {
		game.pickup.setCenter(120, 100);
		game.pickup.layer = kind;
		game.pickup.timer = 2;
		// The bullet sits 2 px left of and 8 px below the pickup's centre, close enough to hit
		// within the one frame. Afterwards the pickup's layer gives its new kind.
		game.bullets[0].setCenter(118, 108);
		Phone.frames(1);
		return game.pickup.layer;
	}

	private void catchPickup(PrincessCanvas game, int kind) {
		game.pickup.setCenter(game.player.getCenterX(), game.player.getCenterY());
		game.pickup.layer = kind;
		Phone.frames(1);
	}

	@Test
	public void aKilledEnemyScoresExplodesEachTimeDropsItsPickupAndTwentyThousandGiveALife() throws Exception {
		PrincessCanvas game = calm(Phone.newGame());
		// 19900 + 300 = 20200 crosses 20000, so one life is added. The dropped pickup's kind is
		// ITEM_WEAPON_2, the value kill puts in the enemy's speed field.
		game.player.score = 19900;
		int lives = game.player.health;
		kill(game, 300);
		assertEquals(20200, game.player.score);
		assertEquals(lives + 1, game.player.health);
		assertTrue(game.pickup.alive);
		assertEquals(PrincessCanvas.ITEM_WEAPON_2, game.pickup.layer);

		game.pickup.reset();
		kill(game, 300);
		// A second kill of 300 reaches 20500 but adds no further life.
		assertEquals(20500, game.player.score);
		assertEquals(lives + 1, game.player.health);

		// A bullet stops at the first enemy it hits, even where two overlap.
		Sprite first = game.enemies[0], second = game.enemies[2];
		first.setCenter(120, 60);
		second.setCenter(120, 60);
		first.timer = second.timer = 6;
		first.health = second.health = 20;
		game.bullets[0].setCenter(120, 73);
		Phone.frames(1);
		// Both enemies start at 20 health, so one left at 20 shows the bullet hit only one of
		// them.
		assertTrue(first.health == 20 || second.health == 20);
	}

	/**
	 * Puts slot 0 13 px above the bullet with one health point and the given score, so one frame
	 * kills it.
	 */
	private void kill(PrincessCanvas game, int score) {
		Sprite enemy = game.enemies[0];
		enemy.setCenter(120, 60);
		enemy.timer = 6;
		enemy.health = 1;
		enemy.score = score;
		enemy.speed = PrincessCanvas.ITEM_WEAPON_2;
		game.bullets[0].setCenter(120, 73);
		Phone.frames(1);
		assertFalse(enemy.alive);
		// Six explosion frames, the kill's frame among them.
		Phone.frames(4);
		assertTrue(enemy.active);
		Phone.frames(1);
		assertFalse(enemy.active);
	}

	@Test
	public void theShipMovesWithTheArrowsAndStaysOnScreen() throws Exception {
		PrincessCanvas game = calm(Phone.newGame());
		int x = game.player.getCenterX();
		game.keyPressed(Phone.LEFT);
		Phone.frames(1);
		assertEquals(x - 5, game.player.getCenterX());
		Phone.frames(40);
		game.keyReleased(Phone.LEFT);
		assertTrue(game.player.getCenterX() > 0 && game.player.getCenterX() <= 5);
		game.keyPressed(Phone.DOWN);
		Phone.frames(10);
		game.keyReleased(Phone.DOWN);
		assertTrue(game.player.getCenterY() < 208 && game.player.getCenterY() >= 203);
	}
}
