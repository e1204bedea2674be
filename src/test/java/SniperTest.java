import static org.junit.Assert.*;

import org.junit.Test;

/** The scope: the left soft key raises it, the arrows aim, fire spends a round on the guard under it. */
public class SniperTest extends FrozenPhoneTest {

	private int[] guardUnderTheAim() {
		int[] guard = game.actorFlags[0];
		// The aim is in pixels; shifting by 3 gives its tile, so aimX 70 puts the guard on tile 8.
		guard[1] = game.aimX >> 3;
		guard[2] = game.aimY >> 3;
		return guard;
	}

	@Test
	public void aShotKnocksOutTheGuardUnderTheRing() {
		phone.startMission(0);
		int heroX = game.playerX;
		phone.tap(Phone.LEFT_SOFT);
		assertEquals(1, game.actionState);
		phone.hold(Phone.RIGHT, 10);
		// Ten steps moved the aim 30 pixels, 3 a step.
		assertEquals(heroX + 30, game.aimX);
		assertEquals("he stays put", heroX, game.playerX);

		guardUnderTheAim();
		phone.steps(1);
		assertEquals("the red ring", 0, game.aimTarget);
		// He may have paced on a tile meanwhile.
		int[] guard = guardUnderTheAim();
		phone.tap(Phone.FIRE);
		assertEquals(0, guard[0]);
		assertEquals(7, game.ammo);

		phone.tap(Phone.LEFT_SOFT);
		assertEquals(0, game.actionState);
		assertEquals("the aim is back on him", heroX, game.aimX);
	}

	@Test
	public void anEmptyMagazineDoesNothing() {
		phone.startMission(0);
		phone.tap(Phone.LEFT_SOFT);
		game.ammo = 0;
		int[] guard = guardUnderTheAim();
		phone.tap(Phone.FIRE);
		// The flag stays 1: with no rounds, fire leaves him standing.
		assertEquals(1, guard[0]);
		assertEquals(0, game.ammo);
	}
}
