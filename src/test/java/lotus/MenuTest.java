/*
 * Drives the title menu by keys and painted frames: opening it, wrapping the cursor both ways,
 * closing it and timing out when idle. It also checks the help and about entries, which hand the
 * display to a ReturnForm and take it back.
 */
package lotus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void menuOpensWrapsRoundAndGoesBack() throws Exception {
		PrincessCanvas game = Phone.title();
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(PrincessCanvas.STATE_MENU, game.state);
		// Sixteen frames are painted before any cursor key, the same wait Phone.menu uses after
		// opening. UP from entry 0 wraps to 5, and DOWN from 5 wraps back to 0.
		Phone.frames(16);
		Phone.press(Phone.UP);
		assertEquals(5, game.menuIndex);
		Phone.frames(1);
		Phone.press(Phone.DOWN);
		assertEquals(0, game.menuIndex);
		Phone.frames(1);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(PrincessCanvas.STATE_TITLE, game.state);
		// Left idle, the box slides out and the title comes back.
		Phone.press(Phone.LEFT_SOFT);
		// Ninety idle frames still leave the menu up; the ninety-first brings the title back.
		Phone.frames(90);
		assertEquals(PrincessCanvas.STATE_MENU, game.state);
		Phone.frames(1);
		assertEquals(PrincessCanvas.STATE_TITLE, game.state);
	}

	@Test
	public void helpShowsItsFormAndComesBackToTheRunningMenu() throws Exception {
		showsFormAndComesBack(2, "帮助", PrincessCanvas.STORY_TEXT);
	}

	@Test
	public void aboutShowsItsFormAndComesBackToTheRunningMenu() throws Exception {
		showsFormAndComesBack(4, "关于", PrincessCanvas.ABOUT_TEXT);
	}

	private void showsFormAndComesBack(int entry, String title, String text) throws Exception {
		PrincessCanvas game = Phone.title();
		Phone.menu(entry);
		Phone.frames(1);
		Phone.waitFor("the form", () -> Phone.current() instanceof ReturnForm);
		ReturnForm form = (ReturnForm) Phone.current();
		assertEquals(title, form.getTitle());
		assertEquals(text, ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
		assertEquals(PrincessCanvas.STATE_MENU, game.state);
		// While the form is shown the frame loop must stop. Its back command must restart the loop
		// and show the canvas again, with the menu still open.
		Phone.waitFor("the loop to stop", () -> !(Boolean) Phone.field(game, "running"));
		form.commandAction(form.backCommand, form);
		Phone.waitFor("the canvas", () -> Phone.current() == game);
		assertTrue((Boolean) Phone.field(game, "running"));
		assertEquals(PrincessCanvas.STATE_MENU, game.state);
	}
}
