/*
 * Opens the title menu, moves UP to the last entry and picks it with the frame loop running. It
 * then checks that the loop has stopped and that the emulator no longer holds a context for the
 * MIDlet.
 */
package lotus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitStopsTheLoopAndEndsTheMidlet() throws Exception {
		PrincessCanvas game = Phone.title();
		Phone.press(Phone.LEFT_SOFT);
		Phone.frames(16);
		Phone.press(Phone.UP);
		Phone.frames(1);
		game.startLoop();
		assertNotNull(MIDletBridge.getMIDletContext(Princess.instance));
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.field(game, "running"));
		assertNull(MIDletBridge.getMIDletContext(Princess.instance));
	}
}
