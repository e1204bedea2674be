/*
 * Opens each main-menu page, checks how its cursor or scrolling is bounded and that Fire leads
 * back to page 0, and checks that settings and scores are read back from the record stores by a
 * new GameState.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The menu pages that open from the main menu, and what they save. */
public class MenuTest extends FrozenPhoneTest {

	/**
	 * Main-menu items 0 to 4 open pages 1, 2, 3, 4 and 7.
	 */
	private void open(int item) {
		phone.mainMenu();
		for (int i = 0; i < item; i++) phone.tap(Phone.DOWN);
		phone.tap(Phone.FIRE);
	}

	@Test
	public void missionSelectListsTheUnlockedMissionsThenBack() {
		open(0);
		assertEquals(1, game.phase);
		assertEquals("the first mission, under the title", 1, canvas.selectedItem);
		phone.tap(Phone.DOWN);
		phone.tap(Phone.DOWN);
		// menuCount is 1, so the cursor stops at menuCount + 1 = 2, the Back row.
		assertEquals("one mission on a fresh phone, then Back", 2, canvas.selectedItem);
		assertFalse(canvas.rightHighlight);
		phone.tap(Phone.FIRE);
		assertEquals(0, game.phase);
		assertEquals(canvas.modeMenu, canvas.screenState);
	}

	@Test
	public void musicFlipsAndTheRecordStoresAreReadBack() {
		open(1);
		assertEquals(2, game.phase);
		assertEquals("the prompt was answered NO", 0, game.musicOn);
		phone.tap(Phone.FIRE);
		assertEquals(1, game.musicOn);
		Player menuSong = canvas.musicPlayer;
		phone.startMission(0);
		assertEquals("the mission's song replaces the menu's", Player.CLOSED, menuSong.getState());
		open(1);
		phone.tap(Phone.FIRE);
		assertEquals(0, game.musicOn);
		// The cursor stays on item 0, so the next Fire turns music back on, and saveSettings
		// stores musicOn 1 together with menuCount 3.
		game.menuCount = 3;
		phone.tap(Phone.FIRE);
		game.names[4] = "KEPT";
		game.scores[4] = 5;
		game.saveScores();

		GameState reloaded = new GameState(canvas);
		phone.frozen();
		// The new GameState put its own map on the canvas, so the shared game's map is put back.
		canvas.tileMap = game.tileMap;
		TileMap.game = game;
		assertEquals(1, reloaded.musicOn);
		assertEquals(3, reloaded.menuCount);
		assertEquals("the sound prompt presets YES", 3, canvas.selectedItem);
		assertEquals("KEPT", reloaded.names[4]);
		assertEquals(5, reloaded.scores[4]);
		// Puts the shared game back to one unlocked mission for this class's other tests.
		game.menuCount = 1;
	}

	@Test
	public void helpScrollsToItsLastLineAndNoFurther() {
		open(2);
		assertEquals(3, game.phase);
		int last = game.lineStarts[4] - game.lineStarts[3] - 12;
		// Three taps past the end check the clamp at count - 12.
		for (int i = 0; i < last + 3; i++) phone.tap(Phone.DOWN);
		assertEquals(last, game.scrollLine);
		assertFalse(canvas.rightHighlight);
		assertTrue(canvas.leftHighlight);
		for (int i = 0; i < last + 3; i++) phone.tap(Phone.UP);
		assertEquals(0, game.scrollLine);
		phone.tap(Phone.FIRE);
		assertEquals(0, game.phase);
	}

	@Test
	public void aboutAndHighScoresOpenAndFireReturns() {
		open(3);
		assertEquals(4, game.phase);
		phone.tap(Phone.FIRE);
		assertEquals(0, game.phase);
		open(4);
		assertEquals(7, game.phase);
		phone.tap(Phone.FIRE);
		assertEquals(0, game.phase);
	}

	@Test
	public void aBlankNameIsStoredAsAnon() {
		game.score = 700;
		game.scoreSlot = 0;
		phone.midlet.showNameEntry();
		phone.midlet.nameField.setString("   ");
		phone.midlet.commandAction(phone.midlet.saveCommand, null);
		assertEquals("ANON", game.names[0]);
		assertEquals(700, game.scores[0]);
		assertEquals(700, game.highScore);
		assertEquals(7, game.phase);
	}
}
