import org.junit.BeforeClass;

/**
 * A test class that extends this gets a phone of its own (surefire gives each class a JVM),
 * answered NO at the sound prompt, at the main menu and frozen: the tests step the game.
 */
public abstract class FrozenPhoneTest {

	/**
	 * Shared by all tests of a class, so a test that changes saved state such as menuCount puts it
	 * back.
	 */
	static Phone phone;
	static GameState game;
	static PhantomCanvas canvas;

	@BeforeClass
	public static void startPhone() {
		phone = new Phone().toMainMenu().frozen();
		game = phone.game;
		canvas = phone.canvas;
	}
}
