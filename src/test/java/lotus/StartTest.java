/*
 * Follows start-up from the splash, skipped by keys, through its slide while the game canvas is
 * built, to the hand-over to the title. The title's image is checked by one pixel, and a splash
 * paint after the hand-over must not throw.
 */
package lotus;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashRunsIntoTheTitle() throws Exception {
		Phone.start();
		SplashCanvas splash = Princess.instance.welcomeScreen;
		Phone.waitFor("the splash", () -> Phone.current() == splash);
		assertEquals(SplashCanvas.FIRST_STATE, splash.state);
		// Each key skips one press image; the third starts the slide.
		splash.keyPressed(Phone.FIRE);
		splash.keyPressed(Phone.FIRE);
		assertEquals(SplashCanvas.FIRST_STATE, splash.state);
		splash.keyPressed(Phone.FIRE);
		assertEquals(SplashCanvas.SECOND_STATE, splash.state);
		Phone.waitFor("the game canvas", () -> Princess.instance.gameScreen != null);
		assertEquals(-34, splash.movers[0].x);
		assertEquals(110, splash.movers[1].x);
		assertEquals(60, splash.movers[2].x);
		PrincessCanvas game = Princess.instance.gameScreen;
		Phone.waitFor("the title", () -> game.state == PrincessCanvas.STATE_TITLE && Phone.current() == game);
		game.paint(Phone.screen.getGraphics());
		assertEquals(Phone.pixel(Image.createImage("/3.png"), 0, 0), Phone.pixel(Phone.screen, 88, 100));
		// A splash paint still queued after the hand-over finds its images freed.
		splash.paint(Phone.screen.getGraphics());
	}
}
