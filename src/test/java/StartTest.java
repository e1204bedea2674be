/*
 * Runs the game on its own thread and walks the start screens with timed key presses and polling
 * waits, checking the selection and game state on each screen, then picks Exit and waits for the
 * game to stop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The first screens, from the sound prompt to the main menu and out, on the game's own thread. */
public class StartTest {

	@Test
	public void promptIntroMenuAndExit() throws Exception {
		Phone phone = new Phone();
		PhantomCanvas canvas = phone.canvas;
		assertEquals(13, canvas.screenState);
		assertEquals("a fresh phone presets YES", 3, canvas.selectedItem);

		// The game is not frozen here, so it uses press, which holds the key long enough for the
		// game's own step to see it.
		phone.press(Phone.DOWN);
		assertEquals(4, canvas.selectedItem);
		phone.press(Phone.FIRE);
		assertEquals("NO keeps the music off", 0, phone.game.musicOn);
		phone.waitFor("the intro", () -> canvas.screenState == canvas.modeSplash);
		phone.waitFor("the backdrop", () -> canvas.screenState == canvas.modeBackdrop);
		phone.waitFor("the main menu", () -> canvas.screenState == canvas.modeMenu);
		assertEquals(0, phone.game.phase);
		assertEquals("Play", phone.game.lines[phone.game.lineStarts[0] + canvas.selectedItem]);

		String[] walked = new String[5];
		for (int i = 0; i < 5; i++) {
			phone.press(Phone.DOWN);
			walked[i] = phone.game.lines[canvas.selectedItem];
		}
		assertArrayEquals(new String[] { "Settings", "Help", "About", "High Scores", "Exit" }, walked);
		assertFalse("Exit is the last item", canvas.rightHighlight);

		phone.press(Phone.FIRE);
		// Polls for renderEnabled to go false, the flag that Phone.frozen also clears to stop the
		// game's thread.
		phone.waitFor("the MIDlet to quit", () -> !canvas.renderEnabled);
		assertEquals(canvas.modeExit, canvas.screenState);
	}
}
