/*
 * Plays missions to their end through the shared frozen phone and checks what GameState does
 * afterwards: the tally phase, the unlock count, the high-score slot, mission 5's stage loads and
 * mission 7's cutscene.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mission end: the tally, unlocking, the high-score name, mission 5's stages and the cutscene. */
public class EndTest extends FrozenPhoneTest {

	/**
	 * play() checks the tile under the hero once per step, so one step on EXIT either ends the
	 * mission or, in mission 5's first two stages, sets loadingFlag.
	 */
	private void reachTheExit() {
		phone.heroAt(game.targetX >> 3, game.targetY >> 3);
		phone.steps(1);
	}

	@Test
	public void completingTalliesUnlocksAndTakesTheName() {
		phone.startMission(0);
		phone.knockOutGuards();
		phone.heroAt(6, 21);
		// One step picks up the prize here, and 20 more run busyTimer down to zero.
		phone.steps(1 + 20);
		reachTheExit();
		assertEquals(canvas.modeOver, canvas.screenState);
		assertEquals(5, game.phase);
		assertEquals(0, canvas.textIndex);
		// endMission unlocks menuIndex + 2 = 2 because that beats menuCount.
		assertEquals("mission 1 is unlocked", 2, game.menuCount);
		phone.steps(2);
		assertTrue("the ticker slides in", canvas.scrollX < 208);

		phone.tap(Phone.FIRE);
		// 50 beats every zero in the table, so checkScore walks scoreSlot from 4 down to 0.
		assertEquals(0, game.scoreSlot);
		phone.midlet.nameField.setString("ZED");
		phone.midlet.commandAction(phone.midlet.saveCommand, null);
		assertEquals("ZED", game.names[0]);
		assertEquals(50, game.scores[0]);
		assertEquals(7, game.phase);

		phone.mainMenu();
		phone.tap(Phone.FIRE);
		phone.tap(Phone.DOWN);
		phone.tap(Phone.DOWN);
		// Mission select now runs from 1 to menuCount + 1 = 3: mission 0, mission 1, Back.
		assertEquals("mission 1, then Back", 3, canvas.selectedItem);
	}

	@Test
	public void losingAllEnergyFailsTheMission() {
		phone.startMission(0);
		int unlocked = game.menuCount;
		game.energy = 1;
		// With the guard on the hero's tile, moveGuards takes the last energy point.
		game.actorFlags[0][1] = game.playerX >> 3;
		game.actorFlags[0][2] = game.playerY >> 3;
		phone.steps(1);
		assertEquals(canvas.modeOver, canvas.screenState);
		assertEquals(8, game.phase);
		assertEquals(unlocked, game.menuCount);
		phone.tap(Phone.FIRE);
		// A zero score is not above scores[4], so checkScore opens the table directly.
		assertEquals("no score: the table as it was", 7, game.phase);
	}

	@Test
	public void missionFiveRunsThreeStages() {
		game.menuCount = 8;
		phone.startMission(5);
		for (int stage = 1; stage < 3; stage++) {
			phone.knockOutGuards();
			reachTheExit();
			assertEquals(1, game.loadingFlag);
			// Each step raises loadProgress to 8, and the step after that loads the next block.
			phone.steps(8);
			assertEquals("the bars have closed", 8, canvas.loadProgress);
			phone.steps(1);
			assertEquals(stage, game.stageNumber);
			assertEquals(0, game.loadingFlag);
			phone.steps(8);
			assertEquals(0, canvas.loadProgress);
		}
		phone.knockOutGuards();
		reachTheExit();
		assertEquals(canvas.modeOver, canvas.screenState);
		assertEquals(5, game.phase);
	}

	@Test
	public void theLastMissionEndsWithTheCutscene() {
		game.menuCount = 8;
		phone.startMission(7);
		phone.knockOutGuards();
		reachTheExit();
		phone.tap(Phone.FIRE);
		assertEquals(14, canvas.screenState);
		assertNotNull(game.tileMap.cachedFrames[1][195]);
		assertNotNull(game.tileMap.cachedFrames[1][209]);
		phone.tap(Phone.FIRE);
		// Case 14 reads the fire key only once animTimer passes 30.
		assertEquals("fire waits for the second face", 14, canvas.screenState);
		phone.steps(30);
		phone.tap(Phone.FIRE);
		assertEquals(canvas.modeMenu, canvas.screenState);
	}
}
