/*
 * Drives play through the shared frozen phone: loading and briefing pages, walking and pickups,
 * wall and door collisions, guard contact and the noise alarm; positions are in pixels, with 8 px
 * tiles and 2 px per walking step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mission start and play on mission 0's map (its layout is in src/main/resources/m0). */
public class MissionTest extends FrozenPhoneTest {

	@Test
	public void missionZeroLoadsBriefsAndPlays() {
		phone.mainMenu();
		phone.tap(Phone.FIRE);
		assertEquals("mission select", 1, game.phase);
		phone.tap(Phone.FIRE);
		assertEquals("LOADING", canvas.modeLoading, canvas.screenState);
		phone.steps(1);
		assertEquals(canvas.modePlay, canvas.screenState);
		// play lowers loadProgress by one per step, even while the briefing is paged.
		assertEquals(8, canvas.loadProgress);
		assertEquals(0, game.levelId);
		assertEquals(30, game.energy);
		assertEquals(3, game.actorFlags.length);
		phone.steps(8);
		assertEquals("the bars are open", 0, canvas.loadProgress);
		// Each Fire raises pageNumber from 1, and paging ends on the 16th tap, at page 17.
		for (int page = 1; page < 16; page++) phone.tap(Phone.FIRE);
		assertTrue("the last briefing page still shows", game.paged);
		phone.tap(Phone.FIRE);
		assertFalse(game.paged);
		phone.knockOutGuards();

		// From the start, 24 px right and 22 px up he steps on the first coin.
		phone.hold(Phone.RIGHT, 12);
		// 12 steps at 2 px give 24 px, and 11 give 22 px.
		phone.hold(Phone.UP, 11);
		assertEquals(50, game.score);
		assertEquals(1, game.coins);
		assertTrue("the pickup panel shows", game.busy);
		phone.steps(20);
		assertFalse(game.busy);
		phone.hold(Phone.DOWN, 3);
		phone.hold(Phone.RIGHT, 40);
		assertEquals(132, game.playerX);
		// The camera follows playerX - (buf_w - 16) / 2, which is 88 here.
		assertEquals("the view follows him", 132 - 88, game.tileMap.cameraX);
		assertEquals("the first tutorial trigger", 1, game.flagMap[1][0]);
	}

	@Test
	public void everyMissionLoadsItsBriefingAndMap() {
		game.menuCount = 8;
		for (int mission = 0; mission < 8; mission++) {
			phone.startMission(mission);
			assertEquals(canvas.modePlay, canvas.screenState);
			assertEquals(mission, game.levelId);
			assertTrue(game.actorFlags.length > 0);
		}
		game.menuCount = 1;
	}

	@Test
	public void wallsStopTheHero() {
		phone.startMission(0);
		phone.knockOutGuards();
		phone.hold(Phone.LEFT, 20);
		// At x 10 his left corners would sit at 7, in wall column 0.
		assertEquals("the wall's tile ends at 8 and he is 7 px wide", 12, game.playerX);
	}

	@Test
	public void aDoorOpensOnlyWithAKey() {
		phone.startMission(0);
		phone.knockOutGuards();
		phone.heroAt(13, 10);
		phone.hold(Phone.LEFT, 10);
		// A step from 100 to 98 would put his left corners at 95, in door column 11.
		assertEquals("the door at x 88..95 stops him", 100, game.playerX);
		assertEquals(0, game.groups[0][3]);

		phone.heroAt(36, 10);
		phone.steps(1 + 20);
		assertEquals(1, game.keys);
		assertEquals(20, game.score);
		phone.heroAt(13, 10);
		phone.hold(Phone.LEFT, 20);
		// canStand opens the door when a key is held, but reads the tile first, so only the
		// following step gets through.
		assertEquals(1, game.groups[0][3]);
		assertTrue("he walks through", game.playerX < 88);
	}

	@Test
	public void aGuardCloseByDrainsEnergy() {
		phone.startMission(0);
		int[] guard = game.actorFlags[0];
		game.actorFlags = new int[][] { guard };
		guard[1] = game.playerX >> 3;
		guard[2] = game.playerY >> 3;
		// play raises stepCount to 1 before moveGuards, so the guard stays put and contact alone
		// costs one energy.
		phone.steps(1);
		assertEquals(29, game.energy);
		assertEquals(0, game.selectedTarget);
		assertTrue("the view shakes", canvas.cameraOffset != 0);

		guard[1] += 5;
		phone.steps(1);
		assertEquals(29, game.energy);
		assertEquals(-1, game.selectedTarget);
		assertEquals(0, canvas.cameraOffset);
	}

	@Test
	public void noiseAbove83RaisesTheAlarmUntilItRunsOut() {
		phone.startMission(0);
		game.actorFlags = new int[][] { { 1, 30, 23, 1 } };
		game.power = 83;
		phone.steps(1);
		// Standing still lowers power by one, and the alarm needs power above 83.
		assertEquals("standing still calms him", 82, game.power);
		assertEquals(0, game.alarm);

		phone.hold(Phone.RIGHT, 1);
		assertEquals(84, game.power);
		assertEquals(1, game.aiState);
		assertTrue(game.highlightOn);
		phone.steps(4);
		// stepCount hits a multiple of 4 within these steps, and the alarmed guard turns toward
		// the hero's column then.
		assertEquals("the guard turns toward him", -1, game.actorFlags[0][3]);

		// alarm was 100 after the move and 96 after four calm steps, so it runs out within these
		// 99.
		phone.steps(99);
		assertEquals(0, game.aiState);
		assertFalse(game.highlightOn);
	}
}
