/*
 * Checks the two record stores. In princessProcess a run is saved from pause entry 1 as one 4-byte
 * big-endian int per record; princess keeps the four high scores and the auto-fire setting. Saved
 * runs are reloaded through title menu entry 1 and compared field by field, and high scores are
 * checked for order, ties and when they are written.
 */
package lotus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class ProgressTest {

	private static void save() {
		Phone.pauseAndPick(1);
		Phone.press(Phone.RIGHT_SOFT);
	}

	private static int[] saved() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("princessProcess", false);
		int[] values = new int[rs.getNumRecords()];
		for (int i = 0; i < values.length; i++) {
			byte[] b = rs.getRecord(i + 1);
			// b[0] is shifted without a mask, so its sign carries into the result, while the other
			// bytes are masked to 0..255. Bytes FF FF FF FF give -1, the value saved when there is
			// no boss.
			values[i] = (b[0] << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		}
		rs.closeRecordStore();
		return values;
	}

	/**
	 * Phone.start comes first so that the emulator's record stores exist; a store not yet created
	 * is ignored.
	 */
	private static void forgetSave() throws Exception {
		Phone.start();
		try {
			RecordStore.deleteRecordStore("princessProcess");
		} catch (RecordStoreNotFoundException e) {
		}
	}

	@Test
	public void saveWritesTheRunOnceCreatedThenOverwritten() throws Exception {
		forgetSave();
		PrincessCanvas game = Phone.newGame();
		game.player.score = 4321;
		game.weaponLevel = 4;
		save();
		// stage, lives, score, bombs, leading empty enemy slots, no boss, weapon level
		assertArrayEquals(new int[] { 1, 3, 4321, 3, 3, -1, 4 }, saved());
		// A second save overwrites the same records rather than adding more, and only lives and
		// bombs change.
		game.player.health = 2;
		game.bombs = 5;
		save();
		assertArrayEquals(new int[] { 1, 2, 4321, 5, 3, -1, 4 }, saved());
	}

	@Test
	public void loadRestoresTheSavedRunOrStartsANewGame() throws Exception {
		forgetSave();
		PrincessCanvas game = Phone.title();
		Phone.menu(1);
		Phone.await(PrincessCanvas.STATE_PLAYING);
		// With no saved run, entry 1 starts a plain new game.
		assertEquals(1, game.stage);
		assertEquals(3, game.player.health);
		assertEquals(0, game.player.score);

		// An earlier stage's boss stays in slot 0; out of a fight no boss is saved, and the
		// leading slots saved empty load empty.
		game.boss = game.enemies[0];
		game.enemies[game.enemyCount - 1].setCenter(88, 50);
		save();
		Phone.title();
		Phone.menu(1);
		Phone.await(PrincessCanvas.STATE_PLAYING);
		assertFalse(game.bossActive);
		assertEquals(0, Phone.inFlight(game.enemies));

		// Saved in a boss fight with stage 3 and these values set, the run reloads with every
		// field and an active boss at a full 200 health.
		Phone.bossFight();
		game.stage = 3;
		game.player.score = 7000;
		game.player.health = 2;
		game.bombs = 4;
		game.weaponLevel = 5;
		save();
		Phone.title();
		Phone.menu(1);
		Phone.await(PrincessCanvas.STATE_PLAYING);
		assertEquals(3, game.stage);
		assertEquals(7000, game.player.score);
		assertEquals(2, game.player.health);
		assertEquals(4, game.bombs);
		assertEquals(5, game.weaponLevel);
		assertTrue(game.bossActive);
		assertTrue(game.boss.alive);
		assertEquals(200, game.boss.health);
	}

	@Test
	public void highScoresAreKeptInTheStoreAndShownUntilAKey() throws Exception {
		PrincessCanvas game = Phone.title();
		RecordStore rs = RecordStore.openRecordStore("princess", false);
		// A fresh store holds four zero scores in records 1 to 4, and auto-fire on as the single
		// byte 1 in record 5.
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, rs.getRecord(1));
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, rs.getRecord(4));
		assertArrayEquals(new byte[] { 1 }, rs.getRecord(5));
		rs.closeRecordStore();
		game.saveScores(300, false);
		game.saveScores(1234567, false);
		// A newly built canvas reads the scores back from the store, highest first.
		assertArrayEquals(new int[] { 1234567, 300, 0, 0 }, new PrincessCanvas(176, 208, 40).highScores);

		Phone.menu(3);
		Phone.await(PrincessCanvas.STATE_HIGH_SCORES);
		Phone.frames(1);
		// First row: the score digits beside the icon.
		assertEquals(Phone.pixel(javax.microedition.lcdui.Image.createImage("/8.png"), 0, 0), Phone.pixel(Phone.screen, 73, 68));
		// Any key, here UP, leaves the table for the menu.
		Phone.press(Phone.UP);
		assertEquals(PrincessCanvas.STATE_MENU, game.state);
	}

	@Test
	public void scoresGoInOrderATieBelowAndOnlyInsertedOrForcedOnesAreWritten() throws Exception {
		PrincessCanvas game = Phone.title();
		game.highScores = new int[] { 900, 500, 300, 100 };
		// 400 goes below 500 and pushes 100 out. A second 500 ties and goes below the first, and
		// 50 fits nowhere and returns false. With force true the call returns true without
		// inserting 0, and loadProgress reads back the same four.
		assertTrue(game.saveScores(400, false));
		assertArrayEquals(new int[] { 900, 500, 400, 300 }, game.highScores);
		assertTrue(game.saveScores(500, false));
		assertArrayEquals(new int[] { 900, 500, 500, 400 }, game.highScores);
		assertFalse(game.saveScores(50, false));
		assertTrue(game.saveScores(0, true));
		assertArrayEquals(new int[] { 900, 500, 500, 400 }, game.highScores);
		game.loadProgress();
		assertArrayEquals(new int[] { 900, 500, 500, 400 }, game.highScores);
	}
}
