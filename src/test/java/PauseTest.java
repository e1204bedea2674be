/*
 * Checks the pause menu, page 6, opened from play by a key or by the phone hiding the game, and
 * that hiding and showing outside play leaves the menu unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu: from play by the right soft key or the phone's own pause, and outside play. */
public class PauseTest extends FrozenPhoneTest {

	@Test
	public void pauseFromPlayAndResume() {
		phone.startMission(0);
		phone.knockOutGuards();
		phone.hold(Phone.RIGHT, 5);
		int heroX = game.playerX;
		phone.tap(Phone.RIGHT_SOFT);
		assertEquals(canvas.modeMenu, canvas.screenState);
		assertEquals(6, game.phase);
		phone.steps(3);
		phone.tap(Phone.FIRE);
		assertEquals("Resume", canvas.modePlay, canvas.screenState);
		assertEquals(heroX, game.playerX);
		assertFalse(game.needsRestart);

		phone.midlet.pauseApp();
		canvas.showNotify();
		assertEquals(6, game.phase);
		phone.tap(Phone.DOWN);
		phone.tap(Phone.DOWN);
		// Item 2 on page 6 leaves sniper mode, stops the sway and opens the main menu.
		phone.tap(Phone.FIRE);
		assertEquals("Main Menu", 0, game.phase);
		assertEquals(canvas.modeMenu, canvas.screenState);
	}

	@Test
	public void hidingOutsidePlayLeavesTheScreenAsItWas() {
		phone.mainMenu();
		phone.tap(Phone.DOWN);
		canvas.hideNotify();
		canvas.showNotify();
		phone.steps(1);
		assertEquals(canvas.modeMenu, canvas.screenState);
		assertEquals(0, game.phase);
		assertEquals(1, canvas.selectedItem);
	}
}
