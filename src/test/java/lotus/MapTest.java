package lotus;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The maps are read through String.class, which only the emulator's own MIDlet class loader (as
 * a phone does) turns to the game's jar; so here the game runs in that loader, reached by name.
 */
public class MapTest {

	private static Object get(Object owner, String name) throws Exception {
		Field f = owner.getClass().getField(name);
		return f.get(owner);
	}

	@Test
	public void eachStageDrawsItsOwnMap() throws Exception {
		Headless.main(new String[] { "lotus.Princess" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Object splash = get(midlet, "welcomeScreen");
		splash.getClass().getMethod("showNextScreen").invoke(splash);
		Object game = get(midlet, "gameScreen");
		Phone.waitFor("the title", () -> (Integer) get(game, "state") == PrincessCanvas.STATE_TITLE);
		Field stage = game.getClass().getDeclaredField("stage");
		stage.setAccessible(true);
		Method loadMap = game.getClass().getMethod("loadMap");
		Method drawBackground = game.getClass().getMethod("drawBackground", Graphics.class);
		Image screen = Image.createImage(176, 208);
		for (int s = 1; s <= 5; s++) {
			stage.setInt(game, s);
			loadMap.invoke(game);
			drawBackground.invoke(game, screen.getGraphics());
			int tile = Phone.pixel(Image.createImage("/ztile" + (s - 1) + ".png"), 0, 0);
			assertEquals(tile, Phone.pixel(screen, 0, 0));
			assertEquals(tile, Phone.pixel(screen, 175, 207));
		}
	}
}
