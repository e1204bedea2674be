package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI class that a phone supplies: a Canvas that covers the whole screen.
 * It is built into its own JAR, never into the game's.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Nokia's FullCanvas also defines soft-key codes such as KEY_SOFTKEY1; this stub has none.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
