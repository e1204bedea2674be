import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in a headless MicroEmulator inside the test's JVM (one per test class) and
 * presses keys on its canvas. Key codes are the emulator's default device's.
 */
public class Phone {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;

	public final PhantomMIDlet midlet;
	public final PhantomCanvas canvas;
	public final GameState game;

	public Phone() {
		// Loading through the system class loader makes PhantomMIDlet the same class the test
		// sees, so the cast below holds and the test reaches the live game objects.
		Headless.main(new String[] { "--appclassloader", "system", "PhantomMIDlet" });
		midlet = (PhantomMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		game = canvas.gameState;
	}

	/** Holds a key long enough for the game's 60 ms step to see it. */
	public void press(int keyCode) {
		canvas.keyPressed(keyCode);
		sleep(150);
		canvas.keyReleased(keyCode);
		// 90 ms is more than one 60 ms step, so the game sees the key up before the next press.
		sleep(90);
	}

	public void waitFor(String what, java.util.function.BooleanSupplier condition) {
		// Gives up after 20 seconds rather than hang the build.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** Answers the sound prompt with NO and cuts the intro short, to reach the main menu. */
	public Phone toMainMenu() {
		press(DOWN);
		press(FIRE);
		waitFor("the intro", () -> canvas.screenState == canvas.modeSplash);
		game.introTimer = 144;
		waitFor("the main menu", () -> canvas.screenState == canvas.modeMenu);
		return this;
	}

	/**
	 * Stops the game's own thread, so that a test steps the game itself: press then step, with
	 * no race against the clock. The canvas keeps drawing on each step.
	 */
	public Phone frozen() {
		canvas.renderEnabled = false;
		// The pause must outlast the game thread's next look at the flag; only then is the flag
		// set back, so drawing goes on.
		sleep(300);
		canvas.renderEnabled = true;
		return this;
	}

	/** With the game frozen: presses a key for one step. */
	public void tap(int keyCode) {
		canvas.keyPressed(keyCode);
		// Down and up around a single step, so the game sees the key for exactly that step.
		game.step();
		canvas.keyReleased(keyCode);
	}

	/** With the game frozen: holds a key for a number of steps. */
	public void hold(int keyCode, int steps) {
		canvas.keyPressed(keyCode);
		for (int i = 0; i < steps; i++) game.step();
		canvas.keyReleased(keyCode);
	}

	/** With the game frozen: back to the main menu's first item, from any screen. */
	public void mainMenu() {
		canvas.screenState = canvas.modeMenu;
		// Phase 0 is what the real main menu shows, as StartTest checks.
		game.phase = 0;
		canvas.selectedItem = 0;
	}

	/** With the game frozen, from any screen: through the menus into a mission, its briefing read. */
	public void startMission(int mission) {
		mainMenu();
		tap(FIRE);
		// The mission's index is how many items down it sits.
		for (int i = 0; i < mission; i++) tap(DOWN);
		tap(FIRE);
		steps(1 + 8);
		while (game.paged) tap(FIRE);
	}

	/** Puts the hero on a tile's centre; the next step scrolls the view to him. */
	public void heroAt(int tileX, int tileY) {
		// Tiles are 8 pixels wide; tile (3, 5) gives (28, 44).
		game.playerX = tileX * 8 + 4;
		game.playerY = tileY * 8 + 4;
	}

	public void knockOutGuards() {
		// A zero first flag is what a shot leaves on a guard.
		for (int i = 0; i < game.actorFlags.length; i++) game.actorFlags[i][0] = 0;
	}

	public void steps(int count) {
		for (int i = 0; i < count; i++) game.step();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			// Rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
