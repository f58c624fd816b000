package lotus;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: the game in MicroEmulator without a window (record stores in memory, each test
 * class in a JVM of its own), driven frame by frame through the canvas's own paint and keys.
 */
final class Phone {

	/** Key codes that the emulator's arrows, centre and soft keys send. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static PrincessCanvas game;
	static Image screen;

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Lets the emulator start lotus.Princess from the test class path. */
	static synchronized void start() throws Exception {
		if (screen == null) {
			Headless.main(new String[] { "--appclassloader", "system", "lotus.Princess" });
			screen = Image.createImage(176, 208);
		}
	}

	static Displayable current() {
		return Display.getDisplay(Princess.instance).getCurrent();
	}

	/** The title, reached through the splash's hand-over or the game's own restart, loop held. */
	static PrincessCanvas title() throws Exception {
		start();
		if (game == null) {
			Princess.instance.welcomeScreen.showNextScreen();
			game = Princess.instance.gameScreen;
		} else {
			game.restartGame();
		}
		waitFor("the title", () -> game.state == PrincessCanvas.STATE_TITLE && current() == game);
		hold();
		return game;
	}

	/** Stops the frame loop, so that only the test paints. */
	static void hold() throws Exception {
		game.stopLoop();
		Thread.sleep(100);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			game.paint(screen.getGraphics());
		}
	}

	static void press(int code) {
		game.keyPressed(code);
		game.keyReleased(code);
	}

	/** Opens the menu on the title and picks entry index. */
	static void menu(int index) {
		press(LEFT_SOFT);
		frames(16);
		for (int i = 0; i < index; i++) {
			press(DOWN);
			frames(1);
		}
		press(FIRE);
	}

	/** Pauses play, from a fresh pause menu, and picks entry index. */
	static void pauseAndPick(int entry) {
		if (game.state == PrincessCanvas.STATE_PAUSE) {
			press(RIGHT_SOFT);
		}
		press(LEFT_SOFT);
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	static void await(int state) throws Exception {
		waitFor("state " + state, () -> game.state == state);
	}

	static PrincessCanvas newGame() throws Exception {
		title();
		menu(0);
		await(PrincessCanvas.STATE_PLAYING);
		return game;
	}

	/** Ends the blink, lets the stage time run out and drops a bomb, so that the boss comes. */
	static PrincessCanvas bossFight() {
		frames(31);
		game.stageTicks = game.stageTimeLimit + 1;
		// The boss takes slot 0 with the path step an earlier enemy left there.
		game.enemies[0].tick = 50;
		press(RIGHT_SOFT);
		for (int i = 0; i < 40 && !game.bossActive; i++) {
			frames(1);
		}
		assertTrue(game.bossActive);
		return game;
	}

	static int inFlight(Sprite[] sprites) {
		int count = 0;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].alive) {
				count++;
			}
		}
		return count;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** A private field of the game's classes, where no other way shows a result. */
	static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
