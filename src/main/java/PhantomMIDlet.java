import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet owns the canvas and hands the high-score name form back to it when the form is
 * closed.
 */
public class PhantomMIDlet extends MIDlet
		implements CommandListener {
	
	public boolean firstStart = true;

	public PhantomCanvas game;

	public PhantomMIDlet() {
		game = new PhantomCanvas(this);
	}

	/**
	 * startApp also runs on every resume from pause; only the first call shows the canvas and
	 * builds GameState, so a resume keeps the running game.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (firstStart) {	
			game.gameState = new GameState(game);

			Display.getDisplay(this).setCurrent(game);
			
			firstStart = false;
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Rendering is switched off before settings are saved, so the canvas stops drawing during
		// shutdown.
		game.renderEnabled = false;
		
		game.gameState.saveSettings();
		
		notifyDestroyed();
	}

	public void pauseApp() {
		// Only acts in modePlay while loadProgress is below 8; it moves to modeMenu and releases
		// keys 13 and 8 so they are not held on resume.
		if (game.screenState == game.modePlay && game.loadProgress < 8) {
			game.gameState.resumePending = true;
			game.gameState.needsRestart = true;
			
			game.gameState.phase = 6;
			
			game.selectedItem = 0;
			
			game.screenState = game.modeMenu;
			
			game.keyStates[13] = false;
			game.keyStates[8] = false;
		}
	}

	public void quitGame() {
		try {
			game.renderEnabled = false;
			destroyApp(true);
			
			notifyDestroyed();
		}
		catch (Exception exception) {
		}
	}

	public TextField nameField;
	public Command saveCommand;

	public void showNameEntry() {
		Form form = new Form("    High Score    ");
		form.append("Please Enter Name");
		
		// The name is limited to 4 characters.
		nameField = new TextField("", "", 4, TextField.ANY);
		form.append(nameField);
		
		saveCommand = new Command("Save", Command.BACK, 1);
		form.addCommand(saveCommand);
		
		form.setCommandListener(this);

		Display.getDisplay(this).setCurrent(form);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			// A blank or whitespace-only name is stored as ANON; any other name is stored as
			// typed, without trimming.
			if (nameField.getString().trim().compareTo("") == 0) {
				game.gameState.names[game.gameState.scoreSlot] = "ANON";
				game.gameState.scores[game.gameState.scoreSlot] = game.gameState.score;
			}
			else {
				game.gameState.names[game.gameState.scoreSlot] = nameField.getString();
				game.gameState.scores[game.gameState.scoreSlot] = game.gameState.score;
			}
			
			game.gameState.saveScores();
			
			game.screenState = game.modeMenu;
			
			game.gameState.phase = 7;
			
			game.selectedItem = -1;
			
			game.leftHighlight = false;
			game.rightHighlight = false;
		}
		
		// Any command, not only Save, returns the display to the canvas.
		Display.getDisplay(this).setCurrent(game);
		System.gc();
	}
}
