/*
 * Checks the shared canvas code on its own, outside play: packed image loading, key codes turned
 * into bit masks and callbacks, the frame loop, anchored and cropped drawing, the sine table,
 * sprite overlap and tile types. Recorder, a bare GameCanvasBase subclass, logs each key callback
 * as text and counts update calls so the tests can read them back. Phone.start runs first in each
 * emulator-backed test, so that Image and Princess.instance exist.
 */
package lotus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CanvasTest {

	/**
	 * Compares each packed image with its loose file by width, height and the top-left pixel only;
	 * the rest of the picture is not checked.
	 */
	@Test
	public void loadImageReadsEachPackedFileAndTheTwoLooseOnes() throws Exception {
		Phone.start();
		// Image n is the picture that /(n+1).png holds; 9 and 11 are read from /10.png and /12.png.
		short[] sources = { 5, 9, 11, 15, 25, 45 };
		for (int i = 0; i < sources.length; i++) {
			Image packed = Princess.instance.loadImage(sources[i]);
			Image file = Image.createImage("/" + (sources[i] + 1) + ".png");
			assertEquals(file.getWidth(), packed.getWidth());
			assertEquals(file.getHeight(), packed.getHeight());
			assertEquals(Phone.pixel(file, 0, 0), Phone.pixel(packed, 0, 0));
		}
	}

	/** The base canvas alone, its callbacks written down. */
	private static class Recorder extends GameCanvasBase {
		/**
		 * Each entry is "pressed ", "held " or "released " followed by the int the base class
		 * passed, so a whole sequence compares as one list string.
		 */
		final List<String> calls = new ArrayList<String>();
		int updates;

		Recorder() {
			super(176, 208, 10);
		}

		public void onKeysPressed(int key) {
			calls.add("pressed " + key);
		}

		public void onKeysHeld(int key) {
			calls.add("held " + key);
		}

		public void onKeysReleased(int key) {
			calls.add("released " + key);
		}

		public void update() {
			updates++;
		}

		public void release() {
		}

		protected void paint(Graphics g) {
		}
	}

	/**
	 * Pressed alone, each code must set exactly bit i of keyState in this order: UP 1, DOWN 2,
	 * LEFT 4, RIGHT 8, FIRE 16, LEFT_SOFT 32, RIGHT_SOFT 64. Its release must bring the mask back
	 * to 0.
	 */
	@Test
	public void keyCodesBecomePressHeldAndReleaseBits() throws Exception {
		Phone.start();
		Recorder canvas = new Recorder();
		int[] codes = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT };
		for (int i = 0; i < codes.length; i++) {
			canvas.keyPressed(codes[i]);
			assertEquals(1 << i, canvas.keyState);
			canvas.keyReleased(codes[i]);
			assertEquals(0, canvas.keyState);
		}
		canvas.calls.clear();
		canvas.keyPressed(Phone.UP);
		canvas.keyPressed(Phone.FIRE);
		canvas.keyRepeated(Phone.FIRE);
		canvas.keyReleased(Phone.UP);
		canvas.keyReleased(Phone.FIRE);
		// A press reports its own bit, then the whole held mask. UP gives pressed 1 and held 1;
		// FIRE then gives pressed 16 and held 17 (1 | 16). Once UP is up the held mask is 16, and
		// the releases follow in the order the keys were let go.
		assertEquals("[pressed 1, held 1, pressed 16, held 17, held 16, released 1, released 16]", canvas.calls.toString());

		// Mapping RIGHT_SOFT to ACTION_FLAG_0 is accepted, and its press then sets bit value 1,
		// the bit UP set above. Mapping UP to KEYPAD_FLAG is refused with false.
		assertTrue(canvas.setKeyMapping(Phone.RIGHT_SOFT, GameCanvasBase.ACTION_FLAG_0));
		canvas.keyPressed(Phone.RIGHT_SOFT);
		assertEquals(1, canvas.keyState);
		assertFalse(canvas.setKeyMapping(Phone.UP, GameCanvasBase.KEYPAD_FLAG));
	}

	@Test
	public void theFrameLoopUpdatesWhileRunningAndStops() throws Exception {
		Phone.start();
		Recorder canvas = new Recorder();
		canvas.updating = true;
		canvas.startLoop();
		Phone.waitFor("updates", () -> canvas.updates > 3);
		canvas.stopLoop();
		// The first sleep lets a frame already under way finish. After it the count must not move
		// over a further 100 ms, which shows that stopLoop ended the loop.
		Thread.sleep(50);
		int updates = canvas.updates;
		Thread.sleep(100);
		assertEquals(updates, canvas.updates);
	}

	/**
	 * Source rectangle (10, 0, 10, 10) is the blue frame. A new mutable MIDP image starts white,
	 * so a white neighbour shows where the frame ends: centred on (50, 50) it covers 45..54 on
	 * both axes, with 44 and 55 left white.
	 */
	@Test
	public void drawAnchoredShowsOneFrameAtItsAnchorAndCropImageCutsIt() throws Exception {
		Phone.start();
		// A strip of two 10x10 frames: red, then blue.
		Image strip = Image.createImage(20, 10);
		Graphics sg = strip.getGraphics();
		sg.setColor(0xFF0000);
		sg.fillRect(0, 0, 10, 10);
		sg.setColor(0x0000FF);
		sg.fillRect(10, 0, 10, 10);
		Recorder canvas = new Recorder();
		Image screen = Image.createImage(100, 100);
		Graphics g = screen.getGraphics();

		canvas.drawAnchored(strip, 50, 50, 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER, g);
		assertEquals(0x0000FF, Phone.pixel(screen, 45, 45));
		assertEquals(0xFFFFFF, Phone.pixel(screen, 44, 50));
		assertEquals(0x0000FF, Phone.pixel(screen, 54, 54));
		assertEquals(0xFFFFFF, Phone.pixel(screen, 55, 50));
		// HCENTER | TOP puts the frame's top edge on y = 70, so row 70 is blue and row 69 is
		// white. In the same way, TOP | LEFT at (0, 0) fills columns 0..9 only.
		canvas.drawAnchored(strip, 50, 70, 10, 0, 10, 10, Graphics.HCENTER | Graphics.TOP, g);
		assertEquals(0x0000FF, Phone.pixel(screen, 45, 70));
		assertEquals(0xFFFFFF, Phone.pixel(screen, 45, 69));
		canvas.drawAnchored(strip, 0, 0, 10, 0, 10, 10, Graphics.TOP | Graphics.LEFT, g);
		assertEquals(0x0000FF, Phone.pixel(screen, 0, 0));
		assertEquals(0xFFFFFF, Phone.pixel(screen, 10, 0));
		// After the draws the clip must be back to the screen's full 100-pixel width, so
		// drawAnchored leaves no narrowed clip behind.
		assertEquals(100, g.getClipWidth());

		Image cropped = GameCanvasBase.cropImage(strip, 10, 0, 10, 10);
		assertEquals(0x0000FF, Phone.pixel(cropped, 0, 0));
		assertEquals(0x0000FF, Phone.pixel(cropped, 9, 9));
	}

	/**
	 * Values are on a 256 scale: sine(90) and cosine(0) give 256. The expected 126 for 30 degrees
	 * and 131 for cosine 60 pin the table's own entries, not the exact 128, and sine(-30) must
	 * equal sine(30).
	 */
	@Test
	public void sineAndCosineFollowTheQuarterTable() {
		assertEquals(0, GameCanvasBase.sine(0));
		assertEquals(126, GameCanvasBase.sine(30));
		assertEquals(256, GameCanvasBase.sine(90));
		assertEquals(126, GameCanvasBase.sine(-30));
		assertEquals(256, GameCanvasBase.cosine(0));
		assertEquals(131, GameCanvasBase.cosine(60));
		assertEquals(0, GameCanvasBase.cosine(90));
	}

	/**
	 * Two 10x10 sprites intersect when their edges only meet: b at x = 10 or y = 10 counts. A
	 * one-pixel gap at x = 11, or at y = -11 above a, does not.
	 */
	@Test
	public void spritesThatOnlyTouchIntersect() {
		Sprite a = new Sprite(10, 10);
		Sprite b = new Sprite(10, 10);
		b.x = 10;
		assertTrue(Sprite.intersects(a, b));
		b.x = 11;
		assertFalse(Sprite.intersects(a, b));
		b.x = 0;
		b.y = 10;
		assertTrue(Sprite.intersects(a, b));
		b.y = -11;
		assertFalse(Sprite.intersects(a, b));
	}

	/**
	 * Writes straight into layer 0's static arrays, a 13-wide, 48-high grid indexed y * 13 + x. So
	 * (5, 2) reads index 31, which holds 0x42, and (6, 2) reads index 32, which holds 3. (2, 5)
	 * swaps the coordinates and finds an unset zero cell, which pins the x-then-y order. Each
	 * coordinate outside the grid gives 3.
	 */
	@Test
	public void tileTypeComesFromTheFlagsLowNibbleAndIsThreeOutside() {
		TileMap.layerWidths[0] = 13;
		TileMap.layerHeights[0] = 48;
		TileMap.tileFlags[0] = new byte[13 * 48];
		TileMap.tileFlags[0][2 * 13 + 5] = 0x42;
		TileMap.tileFlags[0][2 * 13 + 6] = 3;
		assertEquals(1, TileMap.getTileType(0, 0));
		assertEquals(3, TileMap.getTileType(5, 2));
		assertEquals(1, TileMap.getTileType(2, 5));
		assertEquals(5, TileMap.getTileType(6, 2));
		assertEquals(3, TileMap.getTileType(-1, 0));
		assertEquals(3, TileMap.getTileType(13, 0));
		assertEquals(3, TileMap.getTileType(0, 48));
	}
}
