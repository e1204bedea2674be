/*
 * Runs the MIDlet lifecycle around a single PhantomCanvas. The constructor builds the canvas, and
 * the first startApp attaches a new GameState and shows it. pauseApp drops an active game back to
 * the menu, and destroyApp stops rendering and saves settings. showNameEntry swaps in a high-score
 * form; commandAction writes the entered name and current score into the score tables, saves them
 * and returns the display to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PhantomMIDlet extends MIDlet
		implements CommandListener {
	
	/**
	 * startApp runs again after every resume, so this flag limits GameState creation and the
	 * display switch to the first call and a resume keeps the current game.
	 */
	public boolean firstStart = true;

	public PhantomCanvas canvas;

	public PhantomMIDlet() {
		canvas = new PhantomCanvas(this);
	}

	public void startApp() throws MIDletStateChangeException {
		if (firstStart) {	
			canvas.gameState = new GameState(canvas);

			Display.getDisplay(this).setCurrent(canvas);
			
			firstStart = false;
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Rendering stops first so the canvas no longer draws while settings are written and the
		// MIDlet is torn down.
		canvas.renderEnabled = false;
		
		canvas.gameState.saveSettings();
		
		notifyDestroyed();
	}

	public void pauseApp() {
		// Only acts in modePlay while loadProgress is below 8; it moves to modeMenu and releases
		// keys 13 and 8 so they are not held on resume.
		if (canvas.screenState == canvas.modePlay && canvas.loadProgress < 8) {
			canvas.gameState.resumePending = true;
			canvas.gameState.needsRestart = true;
			
			canvas.gameState.phase = 6;
			
			canvas.selectedItem = 0;
			
			canvas.screenState = canvas.modeMenu;
			
			canvas.keyStates[13] = false;
			canvas.keyStates[8] = false;
		}
	}

	public void quitGame() {
		try {
			canvas.renderEnabled = false;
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
		
		// Names are capped at 4 characters.
		nameField = new TextField("", "", 4, TextField.ANY);
		form.append(nameField);
		
		saveCommand = new Command("Save", Command.BACK, 1);
		form.addCommand(saveCommand);
		
		form.setCommandListener(this);

		Display.getDisplay(this).setCurrent(form);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			// A blank or all-space entry is stored as ANON; either way the current score goes into
			// scoreSlot before both tables are saved.
			if (nameField.getString().trim().compareTo("") == 0) {
				canvas.gameState.names[canvas.gameState.scoreSlot] = "ANON";
				canvas.gameState.scores[canvas.gameState.scoreSlot] = canvas.gameState.score;
			}
			else {
				canvas.gameState.names[canvas.gameState.scoreSlot] = nameField.getString();
				canvas.gameState.scores[canvas.gameState.scoreSlot] = canvas.gameState.score;
			}
			
			canvas.gameState.saveScores();
			
			canvas.screenState = canvas.modeMenu;
			
			canvas.gameState.phase = 7;
			
			canvas.selectedItem = -1;
			
			canvas.leftHighlight = false;
			canvas.rightHighlight = false;
		}
		
		// Any command, not only Save, brings the canvas back; garbage collection is then requested
		// once the form is no longer shown.
		Display.getDisplay(this).setCurrent(canvas);
		System.gc();
	}
}
