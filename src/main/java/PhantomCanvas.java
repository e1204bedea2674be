/*
 * Runs the game's display and input: key events become flags in the keyStates array, and each
 * paint draws one frame into backBuffer and then copies it to the screen. The frame drawn depends
 * on screenState and on gameState.phase. Text is drawn glyph by glyph from bitmap font strips
 * chosen by fontIndex, using four parallel metric arrays. Music runs through one Player that
 * loadSong replaces and changeSong starts. paint, showNotify and the drawing helpers read
 * gameState without a null check, so gameState must be assigned before the first paint or show
 * event.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Draws every screen itself and holds the shared UI state that the game logic reads and writes.
 */
public class PhantomCanvas extends  FullCanvas
{
	
	/**
	 * Created on the first modePlay paint from the back buffer's Graphics, then kept.
	 */
	public DirectGraphics directGraphics;
	//major game modes
	public final byte modePlay = 1;
	public final byte modeMenu = 2;
	public final byte modeLoading = 3;
	public final byte modeBackdrop = 4;	
	public final byte modeSplash = 5;	
	public final byte modeExit = 6;	
	/**
	 * paint's switch has no case for modeAbout or modeIntro, so these screens show only the black
	 * clear plus any phase heading.
	 */
	public final byte modeAbout = 7;
	public final byte modeIntro = 8;

	/**
	 * modePause also has no paint case; the raw screenState values 13 (sound prompt) and 14 (final
	 * scene) do have cases.
	 */
	public final byte modePause = 9;
	public final byte modeOver = 10;

	//current major game mode
	public int screenState;
	/**
	 * Selects which line after lineStarts[11] the modeOver ticker scrolls.
	 */
	public int textIndex;
	/**
	 * Index of the ticker character that starts the visible window; paint wraps it back to 0 at
	 * the end of the text.
	 */
	public int scrollOffset;
	/**
	 * Ticker x position. It moves left by one character advance per frame until it reaches 10 or
	 * less, and after that scrollOffset advances instead.
	 */
	public int scrollX;
	//which menu item selected
	public int selectedItem;
	/**
	 * When set, paint draws the first arrow triangle in play and menu modes.
	 */
	public boolean leftHighlight;
	/**
	 * When set, paint draws the second arrow triangle.
	 */
	public boolean rightHighlight;
	public GameState gameState;
	public PhantomMIDlet midlet;
	//display data for the map
	public TileMap tileMap;
	/**
	 * Slots 0 to 12 hold MIDP game actions, and slots 13 to 20 hold the soft keys and the digit
	 * keys that have no game action.
	 */
	public boolean[] keyStates;
	//number of tiles on screen
	public short tilesWide;
	public short tilesHigh;

	/**
	 * When false, paint shows only the logo on black, whatever the mode.
	 */
	public boolean renderEnabled;
	/**
	 * In play, any value above 0 draws closing black bars. 8 covers the full width when
	 * tilesWide*8 equals the screen width.
	 */
	public byte loadProgress;
	//pixel dimensions of screen
	public short screenWidth;
	public short screenHeight;
	public final int stateNone = 0;
	public final int stateFirst = 1;
	public final int stateSecond = 2;
	//current page of menu we are displaying
	public int pageNumber;
	//ranges of the menu items in each menu	
	public final byte[][] menuRanges =
	{	{0,3,8,11,13,16,18,19,24,26,28,31,34,37,43,46,47},
		{0,1,3,8,12,15,18,19},		{0,1,2,9,13,16,19,22,23,26,27,28,36,37,39,41,43,46},
		{0,1,3,7,8,16,17,20,23,27,31,33},
		{0,3},
		{0,1,2,3,4,5,6,7,11,15},
		{0,3,5,7,14,17,23,24,31,32},		{0,2,7,8}
	};
	//fonts loaded
	public Image[] fontImages;
	//main bg
	public Image backgroundImage;
	/**
	 * Used for the splash logo and the play HUD panel; the final scene replaces it with another
	 * image.
	 */
	public Image logoImage;
	/**
	 * Play mode draws clipped parts of this image as the score icon, and the intro draws all of
	 * it.
	 */
	public Image loaderImage;
	/**
	 * The only player; loadSong closes it and replaces it.
	 */
	public Player musicPlayer;
	/**
	 * Stays -1 until changeSong first succeeds, which tells changeSong to start the already loaded
	 * song.
	 */
	public int currentSong;
	/**
	 * Cleared on every key release.
	 */
	public boolean actionHeld;
	public int tickCounter = 0;
	/**
	 * Shared by the intro animation and the low-energy blink; the end of the intro resets it to 0.
	 */
	public int shakeCounter = 0;
	/**
	 * Every frame is composed here and copied to the screen with one drawImage, so the screen
	 * never shows a half-drawn frame.
	 */
	public Image backBuffer;
	public Graphics currentGraphics;
	/**
	 * Counts play-mode frames only.
	 */
	public int frameCount = 0;
	/**
	 * Moves the tile view image left and down by the same number of pixels.
	 */
	public byte cameraOffset = 0;
	/**
	 * firstLine and lastLine form a half-open range of text lines; paint's modeOver case and
	 * drawMenu both overwrite them.
	 */
	public int firstLine;
	public int lastLine;
	public int lineCount;
	//index for font
	public int fontIndex = 1;
	/**
	 * Pixel height of one glyph row in each font strip, indexed by fontIndex.
	 */
	public byte[] lineHeights = { 9, 12, 12 };
	/**
	 * Horizontal step per character for each font; for example, font 1 advances 8 px.
	 */
	public byte[] charAdvances = { 6, 8, 8 };
	/**
	 * Width of one glyph cell in the font image, used to pick the column.
	 */
	public byte[] glyphWidths = { 7, 10, 10 };
	public byte[] spaceWidths = { 6, 8, 8 };

	/**
	 * Reads the screen size, sets up the sound prompt and loads the images and first song. Any
	 * load failure is swallowed, so the field that failed stays null.
	 */
	public PhantomCanvas (PhantomMIDlet mainMIDlet)
	{
		midlet = mainMIDlet;
		screenWidth =(short)this.getWidth();
		screenHeight = (short)this.getHeight();
		renderEnabled = true;
		// Shifting by 3 divides by 8-pixel tiles; for example, a 176x208 screen gives 22 by 26
		// tiles.
		tilesWide = (short)(screenWidth >> 3);
		tilesHigh = (short)(screenHeight >> 3);
		keyStates = new boolean[21];
		// Starts the loading bars fully closed.
		loadProgress = 8;
		
		//ask whether to enable sound
		screenState = 13;
		scrollX = 208;
		currentSong = -1;

		try
		{
			logoImage = Image.createImage("/iglogo");
			loaderImage = Image.createImage("/loaderSkull_big");
			backBuffer = Image.createImage(screenWidth, screenHeight);

			fontImages = new Image [3];
			fontImages[0] = Image.createImage("/f1");
			fontImages[1] = Image.createImage("/f2");
			fontImages[2] = Image.createImage("/f3");
			// Only prepares song 0; the first changeSong call starts it.
			this.loadSong(0);
		}
		catch (Exception ignored)
		{
			//just in case!
		}
	}

	public final void loadSong(int songNumber)
	{
		try
		{
			// A load failure is ignored and leaves musicPlayer as it was; once the new song loads,
			// the old player is closed so that its resources are freed. Looping is set to play once.
			Player newPlayer = Manager.createPlayer(getClass().getResourceAsStream(songNumber + ".mid"), "audio/midi");
			if (musicPlayer != null) musicPlayer.close();
			musicPlayer = newPlayer;
			musicPlayer.realize();
			musicPlayer.setLoopCount(1);
		}
		catch (Exception ignored)
		{};
	}

	/**
	 * Maps a raw key code to one or two keyStates slots. Pressing and releasing both come through
	 * here, with newState true or false.
	 */
	private void setKeyState(int keyCode, boolean newState)
	{
		// In modeMenu, soft key -6 is turned into -5, so it takes the fire/select path.
		if(screenState == modeMenu)
		{
			if(keyCode == -6) keyCode = -5;
		}

		// Worked out before the switch but used only by the default branch.
		int gameAction = getGameAction(keyCode);
		switch (keyCode)
		{
			// Both soft keys also set shared slot 13, so releasing either one clears slot 13 even
			// if the other is still held.
			case -7:
				keyStates[20] = newState;
				keyStates[13] = newState;
				break;
			case -6:
				keyStates[19] = newState;
				keyStates[13] = newState;
				break;
			// Digit 0 and the corner digits 1, 3, 7 and 9 get slots 14 to 18. Digits 2, 4, 5, 6
			// and 8 write the same slots as the MIDP UP, LEFT, FIRE, RIGHT and DOWN game actions
			// (1, 2, 8, 5, 6).
			case KEY_NUM0:
				keyStates[18] = newState;
				break;
			case KEY_NUM1:
				keyStates[14] = newState;
				break;
			case KEY_NUM2:
				keyStates[1] = newState;
				break;
			case KEY_NUM3:
				keyStates[15] = newState;
				break;
			case KEY_NUM4:
				keyStates[2] = newState;
				break;
			case KEY_NUM5:
				keyStates[8] = newState;
				break;
			case KEY_NUM6:
				keyStates[5] = newState;
				break;
			case KEY_NUM7:
				keyStates[16] = newState;
				break;
			case KEY_NUM8:
				keyStates[6] = newState;
				break;
			case KEY_NUM9:
				keyStates[17] = newState;
				break;
			default:
				// MIDP game actions run from 0 to 12, so this test keeps the index inside the
				// array. A key with no action returns 0 and writes slot 0.
				if(gameAction < 13) keyStates[gameAction] = newState;
				break;
		}
	}

	public void keyPressed(int keyCode)
	{
		// Number keys are ignored outside modePlay. All key presses are ignored in modeSplash, the
		// intro.
		if ((screenState != modePlay) && (keyCode >= KEY_NUM1) && (keyCode <= KEY_NUM9)) return;
		if(screenState == modeSplash) return;
		// Only presses that pass both filters reach the key state.
		setKeyState(keyCode, true);
	}

	public void keyReleased(int keyCode)
	{
		actionHeld = false;
		setKeyState(keyCode, false);
		// After the released key is cleared, the direction and fire slots (1, 2, 5, 6, 8) are
		// cleared too, so releasing any key stops every held direction.
		keyStates[2] = (keyStates[8] = (keyStates[5] = (keyStates[6] = keyStates[1] = false)));
	}

	public void hideNotify()
	{
		stopSong();
		// Pausing only applies during play (modePlay) once loading has finished (loadProgress
		// below 8). Other screens only stop the music.
		if(screenState != modePlay || loadProgress >= 8) return;

		// resumePending makes showNotify send the player to the pause menu (phase 6 in
		// modeMenu) when the app returns.
		gameState.resumePending = true;
		// The same menu setup is done here and in showNotify, so the pause menu is ready at once
		// whichever notification arrives.
		gameState.needsRestart = true;
		gameState.phase = 6;
		selectedItem = 0;
		screenState = modeMenu;
		// The soft-key and fire slots start cleared in the menu.
		keyStates[13] = (keyStates[8] = false);
	}

	public void showNotify()
	{
		// Needs a non-null gameState.
		if(!gameState.resumePending) return;

		gameState.resumePending = false;
		gameState.needsRestart = true;
		gameState.phase = 6;
		selectedItem = 0;
		screenState = modeMenu;
		keyStates[13] = (keyStates[8] = false);
	}

	/**
	 * Order per frame: optional slow-down, clear, phase heading, mode-specific drawing, arrows,
	 * then one copy of backBuffer to the screen.
	 */
	public void paint(Graphics g)
	{
		try
		{
			// Menu screens other than play and the intro sleep 100 ms per paint when phase is 6,
			// which slows that screen down.
			if (screenState != modePlay && screenState != modeSplash
		&& gameState.phase == 6) Thread.sleep(100L);
		}
		catch (Exception ignored)
		{}

		currentGraphics = g;
		Graphics bufferGraphics = backBuffer.getGraphics();
		if(renderEnabled)
		{
			// Play mode fills its own dark blue background, so only the other modes are cleared to
			// black here.
			if(screenState != modePlay)
			{
				bufferGraphics.setColor(0x000000);
				bufferGraphics.fillRect(0, 0, tilesWide << 3, tilesHigh << 3);
			}
			// Headings are drawn before the mode switch, so mode drawing that comes later can
			// paint over them.
			if(gameState.phase == 2)
			{
				fontIndex = 1;
				drawText("Settings", 88, 40, Graphics.TOP | Graphics.HCENTER, bufferGraphics);
			}
			if(gameState.phase == 7)
			{
				fontIndex = 1;
				drawText("High scores", 88, 30, Graphics.TOP | Graphics.HCENTER, bufferGraphics);
			}
			switch (screenState)
			{
				case modePlay:
					frameCount++;
					if(directGraphics == null)
					{
						directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
					}
					bufferGraphics.setColor(0, 16, 88);
					bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

					// The tile map is given the buffer and then its viewImage is drawn, shifted by
					// cameraOffset.
					tileMap.render(bufferGraphics, 0, 0);
					bufferGraphics.drawImage(tileMap.viewImage, 0 - cameraOffset, 0 + cameraOffset, Graphics.TOP | Graphics.LEFT);
					if(gameState.paged)
					{
						this.drawMenu(bufferGraphics, -1, 54);
					}
					bufferGraphics.drawImage(logoImage, 0, screenHeight - 32, Graphics.TOP | Graphics.LEFT);	
					// The frame switches between cyan and blue on each frame, because animTimer is
					// incremented only here.
					if(gameState.highlightOn)
					{
						if((gameState.animTimer % 2) == 0)
						{
							bufferGraphics.setColor(0, 0xff, 0xff);
						} else
						{
							bufferGraphics.setColor(0, 0, 255);
						}
						bufferGraphics.drawRect(60, 185, 48, 22);

						gameState.animTimer++;
					}

					// The two clip windows show different regions of loaderImage as the icon: one
					// for the high score and one for the current score. Resetting the clip to
					// 300x300 restores full drawing on screens up to that size.
					if(gameState.scoreView == gameState.VIEW_SCORE)
					{
						bufferGraphics.setClip(11, 192, 13, 7);
						bufferGraphics.drawImage(loaderImage, 0, 192, Graphics.TOP | Graphics.LEFT);
						bufferGraphics.setClip(0, 0, 300, 300);
					} else
					{	
						bufferGraphics.setClip(11, 193, 11, 5);	
						bufferGraphics.drawImage(loaderImage, 11, 193, Graphics.TOP | Graphics.LEFT);
						bufferGraphics.setClip(0, 0, 300, 300);
					}
					bufferGraphics.setColor(0xff, 0xc5, 0);
					bufferGraphics.drawRect(108, 189, 39, 8);

					bufferGraphics.setColor(0xfe, 0, 0);
					// Bar width is energy*36/30; for example, 30 gives 36 px inside the 39-px
					// frame and 10 gives 12 px. At 10 or below, the bar is drawn only when
					// shakeCounter%3 is 0, so it blinks.
					if(gameState.energy > 10)
					{
						bufferGraphics.fillRect(110, 191, (gameState.energy * 36) / 30, 5);
					} 
					else if((shakeCounter % 3) == 0)
					{
						bufferGraphics.fillRect(110, 191, (gameState.energy * 36) / 30, 5);
					}

					if(gameState.energy <= 10)
					{
						shakeCounter++;
					}
					// The HUD number uses font 0, and the caller's font is restored afterwards.
					int savedFontIndex = this.fontIndex;
					this.fontIndex = 0;

					if(gameState.scoreView == gameState.VIEW_SCORE)
					{
						drawText("" + gameState.highScore, 36, 193, Graphics.TOP | Graphics.LEFT,bufferGraphics);
					} 
					else 
					{
						drawText("" + gameState.score, 36, 193, Graphics.TOP | Graphics.LEFT,bufferGraphics);
					}
					this.fontIndex = savedFontIndex;

					// Each threshold adds a line one pixel higher and one pixel further left,
					// shading from green to red. Above 59, the extra lines appear only on even
					// power values; for example, power 64 draws 10 lines and power 65 draws 9.
					if(gameState.power > 5)
					{	
						bufferGraphics.setColor(25, 149, 0);	
						bufferGraphics.drawLine(82, 204, 102, 204);	
					}	
					if(gameState.power > 11)
					{	
						bufferGraphics.setColor(53, 162, 0);	
						bufferGraphics.drawLine(81, 203, 101, 203);	
					}	
					if(gameState.power > 18)
					{	
						bufferGraphics.setColor(94, 181, 0);	
						bufferGraphics.drawLine(80, 202, 100, 202);	
					}	
					if(gameState.power > 23)
					{	
						bufferGraphics.setColor(135, 200, 0);	
						bufferGraphics.drawLine(79, 201, 99, 201);
					}
					if(gameState.power > 29)
					{
						bufferGraphics.setColor(176, 219, 0);
						bufferGraphics.drawLine(78, 200, 98, 200);
					}
					if(gameState.power > 35)
					{
						bufferGraphics.setColor(203, 231, 0);
						bufferGraphics.drawLine(77, 199, 97, 199);
					}
					if(gameState.power > 41)
					{
						bufferGraphics.setColor(245, 250, 0);
						bufferGraphics.drawLine(76, 198, 96, 198);
					}
					if(gameState.power > 47)
					{
						bufferGraphics.setColor(255, 237, 0);
						bufferGraphics.drawLine(75, 197, 95, 197);
					}
					if(gameState.power > 53)
					{
						bufferGraphics.setColor(255, 204, 0);
						bufferGraphics.drawLine(74, 196, 94, 196);
					}
					if(gameState.power > 59 && (gameState.power % 2) == 0)
					{
						bufferGraphics.setColor(255, 177, 0);
						bufferGraphics.drawLine(73, 195, 93, 195);
					}
					if(gameState.power > 65 && (gameState.power % 2) == 0)
					{
						bufferGraphics.setColor(255, 148, 0);
						bufferGraphics.drawLine(72, 194, 92, 194);
					}
					if(gameState.power > 71 && (gameState.power % 2) == 0)
					{
						bufferGraphics.setColor(255, 102, 0);
						bufferGraphics.drawLine(71, 193, 91, 193);
					}
					if(gameState.power > 77 && (gameState.power % 2) == 0)
					{
						bufferGraphics.setColor(255, 59, 0);
						bufferGraphics.drawLine(70, 192, 90, 192);
					}
					if(gameState.power > 83 && (gameState.power % 2) == 0)
					{
						bufferGraphics.setColor(255, 29, 0);
						bufferGraphics.drawLine(69, 191, 89, 191);
					}
					// The stage number (shown counting from 1) appears only when menuIndex is 5
					// and loading has finished.
					if(gameState.menuIndex == 5 && loadProgress <= 0)
					{
						drawText("" + (gameState.stageNumber + 1), 83, 193, Graphics.TOP | Graphics.LEFT,bufferGraphics);
					}
					// The text is drawn twice, red and then yellow one pixel lower and right,
					// placed at the player's camera-relative position plus 88. Because of the
					// power%4 test it blinks.
					if((gameState.alarm > 0) && (gameState.menuIndex == 2) && (gameState.power % 4) == 0)
					{
						bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						bufferGraphics.setColor(255, 0, 0);
						bufferGraphics.drawString
							("INTRUDER ALERT!", (gameState.playerX - tileMap.cameraX) + 88,
			( (gameState.playerY - tileMap.cameraY) + 2), Graphics.TOP | Graphics.HCENTER);
						bufferGraphics.setColor(255, 255, 0);
						bufferGraphics.drawString
							("INTRUDER ALERT!", (1 + (gameState.playerX - tileMap.cameraX)) + 88,
			( (1 + (gameState.playerY - tileMap.cameraY)) + 2), Graphics.TOP | Graphics.HCENTER);
					}
					if(loadProgress > 0)
					{
						// Each bar is tilesWide*loadProgress/2 wide; for example, 22 tiles at
						// progress 4 gives 44 px from each edge.
						int barWidth = (tilesWide * loadProgress) >> 1;
						bufferGraphics.setColor(0x000000);
						bufferGraphics.fillRect(0, 0, barWidth, tilesHigh << 3);
						bufferGraphics.fillRect(0 + tilesWide * 8 - barWidth, 0, barWidth, tilesHigh << 3);
						if(loadProgress >= 8 && gameState.loadingFlag != 0)
						{
							drawText("LOADING", 88, 104, Graphics.TOP | Graphics.HCENTER, bufferGraphics);
						}
					}
					break;

				case modeMenu:
					// In phase 0 the background image is drawn, and drawMenu then shows only the
					// selected item.
					if(gameState.phase == 0)
					{
						bufferGraphics.setColor(0x000000);
						bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
						bufferGraphics.drawImage(backgroundImage, 0,
				(screenHeight - backgroundImage.getHeight()), Graphics.TOP | Graphics.LEFT);
					}
					// Phases 3 and 4 are scrolling text pages, titled Help and About by
					// drawTextPage.
					if(gameState.phase == 3 || gameState.phase == 4)
					{
						drawTextPage(bufferGraphics, 7, 35);
					} else
					{
						drawMenu(bufferGraphics, 25, 100);
					}
					break;

				case modeLoading:
					fontIndex = 1;
					drawText("LOADING", 88, 104, Graphics.TOP | Graphics.HCENTER, bufferGraphics);
					break;

				case modeBackdrop:
					bufferGraphics.setColor(0x000000);
					bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
					bufferGraphics.drawImage(backgroundImage, 0,
			(screenHeight - backgroundImage.getHeight()), Graphics.TOP | Graphics.LEFT);
					break;

				case modeSplash:
					// The intro runs for 145 frames. Frames 1 to 84 slide two red lines. After
					// that the fill rises by shakeCounter inside the clip. At the end the screen
					// switches to modeBackdrop.
					if(gameState.introTimer<145)
					{
						gameState.introTimer++;
						if(gameState.introTimer>60)
						{
							shakeCounter++;
						}

						// The logo is centred at half the width for both x and y.
						bufferGraphics.drawImage(logoImage, this.getWidth() / 2,
			(this.getWidth() / 2), Graphics.HCENTER | Graphics.VCENTER);

						bufferGraphics.setColor(0xff0000);

						if(gameState.introTimer<85)
						{
							bufferGraphics.drawLine(176 - gameState.introTimer, 194,
			266 - gameState.introTimer, 194);
							bufferGraphics.drawLine(0 + gameState.introTimer, 194,
			-90 - gameState.introTimer, 194);
						}	
						else	
						{	
							bufferGraphics.setClip(68,135,40,60);	
							bufferGraphics.fillRect(68, 217 - shakeCounter, 39, 0 + shakeCounter);	
							bufferGraphics.setClip(0,0,176,208);	
							bufferGraphics.drawImage(loaderImage, 68,135, Graphics.TOP | Graphics.LEFT);	
							bufferGraphics.drawLine( 94, 194, 177 - shakeCounter, 194);	
							bufferGraphics.drawLine(0 + shakeCounter, 194, 82, 194);	
					
						}

					}
					else
					{
						// Resetting shakeCounter here keeps intro counts out of the low-energy
						// blink timing.
						screenState = modeBackdrop;
						shakeCounter = 0;
					}
					break;

				case modeExit:
					// Called on every paint while this mode is set.
					midlet.quitGame();
					break;
		
				case modeOver:
					bufferGraphics.setColor(244,247,214);
					bufferGraphics.fillRect(10, 25, 156, 145);

					int pageTop = 25;

					// A page runs from lineStarts[phase] to just before lineStarts[phase+1], and
					// its first line is the title.
					firstLine = gameState.lineStarts[gameState.phase];
					lastLine = gameState.lineStarts[gameState.phase+1];

					lineCount = lastLine - firstLine;
					fontIndex = 1;
					drawText(gameState.lines[firstLine], 10, 10, Graphics.TOP | Graphics.HCENTER, bufferGraphics);

					fontIndex = 0;
					// Indexed by the line's position in the page, where -1 means no value.
					// Example: 3 coins, 2 gems and 1 key give 150, 200, 20 and a total of 370.
					int[] items = {-1,-1,gameState.coins,gameState.coins*50, -1, gameState.gems, gameState.gems*100, -1, gameState.keys, gameState.keys*20,
							-1, gameState.coins*50+gameState.gems*100+gameState.keys*20,};
					for(int i=1;i<lineCount;i++)
					{	
						// An empty line gets no value, and it moves every later line up one pixel.
						if(gameState.lines[i+firstLine].compareTo("") == 0)pageTop--;
						else
							if(items[i] != -1)
							{
								drawText(" : " + items[i], 105,pageTop+(i*10),Graphics.LEFT | Graphics.TOP,
								bufferGraphics);
							}
						drawText(gameState.lines[i+firstLine], 19,pageTop+(i*10),Graphics.LEFT | Graphics.TOP,
							bufferGraphics);
					}

					fontIndex = 1;

					// Places the ticker two rows below the last listed line.
					int tickerY = (lineCount + 2) * 10 + 10;

					String ticker = gameState.lines[gameState.lineStarts[11] + textIndex];

					// The ticker buffer holds as many chars as fit across the screen. Example:
					// (176-5)/8 = 21 chars. It is filled from scrollOffset and wraps to the start
					// of ticker, so the text loops with no gap.
					char[] tickerChars = new char[(screenWidth - 5)/this.charAdvances[fontIndex]];

					int max = tickerChars.length;
					int j = 0;
					int i = scrollOffset;
					while (j < max)
					{
						tickerChars[j] = ticker.charAt(i);
						i++;
						if (i > ticker.length() - 1)
						{
							i = 0;
						}
						j++;
					}
					String tickerText = new String(tickerChars);

					// The ticker first slides in by pixels; once in place it scrolls by whole
					// characters.
					if (scrollX > 10)
					{
						scrollX -= this.charAdvances[fontIndex];
					} 
					else
					{
						scrollOffset++;
					}

					drawText(tickerText, scrollX,pageTop+tickerY,Graphics.TOP | Graphics.LEFT, bufferGraphics);
				
					// scrollOffset is reset after the fill loop has used it, so it never goes past
					// ticker.length()-1 on the next frame.
					if (scrollOffset > ticker.length() - 1)
					{
						scrollOffset = 0;
					}

					drawText("OK", 10, 190, Graphics.LEFT | Graphics.TOP, bufferGraphics);

				break;

				// Row y is 100 + (12+3)*row - 20 with font 1, giving rows at 80, 95, 125 and 140.
				// selectedItem 3 highlights YES and 4 highlights NO.
				case 13:
					bufferGraphics.setColor(0xffffff);
					bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					fontIndex = 1;
					bufferGraphics.drawString("Do you want to", screenWidth / 2,
			100 + (lineHeights[fontIndex] + 3) * 0 - 20, Graphics.TOP | Graphics.HCENTER);
					bufferGraphics.drawString("enable sound ?", screenWidth / 2,
			100 + (lineHeights[fontIndex] + 3) * 1 - 20, Graphics.TOP | Graphics.HCENTER);
					if(selectedItem == 3)
					{
						bufferGraphics.setColor(78, 2, 128);
					} else
					{
						bufferGraphics.setColor(0xffffff);
					}
					bufferGraphics.drawString("YES", screenWidth / 2,
			100 + (lineHeights[fontIndex] + 3) * 3 - 20, Graphics.TOP | Graphics.HCENTER);
					if(selectedItem == 4)
					{
						bufferGraphics.setColor(78, 2, 128);
					} else
					{
						bufferGraphics.setColor(0xffffff);
					}
					bufferGraphics.drawString("NO", screenWidth / 2,
			100 + (lineHeights[fontIndex] + 3) * 4 - 20, Graphics.TOP | Graphics.HCENTER);
					bufferGraphics.setColor(0xffffff);
					bufferGraphics.drawString("Select", 5, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
					break;

				case 14:
					try
					{
						// Replaces logoImage on every paint of this state; a load failure keeps
						// the previous image.
						logoImage = Image.createImage("/final_cutscene");
					}
					catch (Exception ignored)
					{}
					bufferGraphics.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
					fontIndex = 1;
					Image[] faces = gameState.tileMap.cachedFrames[1];
					// Face images are taken from fixed slots in tileMap.cachedFrames[1]. The second face
					// only appears after animTimer passes 30.
					bufferGraphics.drawImage(faces[210 - 1], 5, 5, Graphics.TOP | Graphics.LEFT);
					drawText("I raised the dead,", 30, 5, Graphics.TOP | Graphics.LEFT, bufferGraphics);
					drawText("but even they could", 5, 23, Graphics.TOP | Graphics.LEFT, bufferGraphics);
					drawText("not kill him...", 5, 41, Graphics.TOP | Graphics.LEFT, bufferGraphics);
					// The second speaker appears once animTimer passes 30.
					if(gameState.animTimer > 30)
					{
						Image[] heroFaces = gameState.tileMap.cachedFrames[1];
						bufferGraphics.drawImage(heroFaces[175 + 20], 5, 150, Graphics.TOP | Graphics.LEFT);
						drawText("No one can kill the", 30, 150, Graphics.TOP | Graphics.LEFT, bufferGraphics);
						drawText("Ghost Who Walks!", 5, 168, Graphics.TOP | Graphics.LEFT, bufferGraphics);
					}
					break;

				default:
					break;
				}
				//draw the scroll arrows
				if (screenState == modePlay || screenState == modeMenu)
				{
					//the height of the arrows
					final int sizeY = 5;
					int baseX = screenWidth / 2;
					int baseY = screenHeight - 25;
					bufferGraphics.setColor(0x7a, 0x3, 0xc9);

					// On the single-item menu (phase 0), both arrows move to a fixed spot beside
					// the item and turn orange.
					if(gameState.phase == 0)
					{
						bufferGraphics.setColor(0xff, 0xae, 0);
						baseX = 133;
						baseY = 64 - 21;
					}
					if(leftHighlight)
					{
						// Rows shrink from half-width 5 to 0 going up, so this triangle points
						// upward.
						for (int i = sizeY; i >= 0; i--)
						{
							bufferGraphics.drawLine(
								baseX - i - sizeY, baseY + i - 6,
								baseX + i - sizeY, baseY + i - 6);
						}
					}
					if(gameState.phase == 0)
					{
						baseX = 133;
						baseY = 64 - 7;
					}
					if(rightHighlight)
					{
						// Here the widest row is at the top, so this triangle points downward.
						for (int i = sizeY; i >= 0; i--)
						{
							bufferGraphics.drawLine(
								baseX - i + sizeY - 10, baseY - i + 8,
								baseX + i + sizeY - 10, baseY - i + 8);
						}
					}
				}
			} 
		else
		{
			// With rendering off, only the logo is shown.
			bufferGraphics.setColor(0x000000);
			bufferGraphics.fillRect(0, 0, tilesWide << 3, tilesHigh << 3);
			bufferGraphics.drawImage(logoImage, this.getWidth() / 2,
		(this.getWidth() / 2), Graphics.HCENTER | Graphics.VCENTER);
		}
		currentGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws up to 12 lines of the phase's page starting at gameState.scrollLine, each lineHeight+2
	 * apart. For example, font 1 gives 14 px per line and 168 px for a full page. It adds a title
	 * and a Back label and restores fontIndex afterwards.
	 */
	public void drawTextPage(Graphics g, int xPos, int yPos)
	{
		int nextLine = gameState.lineStarts[1 + gameState.phase];
		int firstLine = gameState.lineStarts[gameState.phase];
		int pageLength = nextLine - firstLine;
		int anchor = Graphics.TOP | Graphics.LEFT;

		if(gameState.phase == 4)
		{
			// The About page is centred; other pages are left-aligned.
			anchor = Graphics.TOP | Graphics.HCENTER;
		}
		int i = gameState.scrollLine;
		int j = 0;
		while((i < pageLength) && (j < 12))
		{
			drawText(gameState.lines[gameState.lineStarts[gameState.phase] + i], xPos,
		(lineHeights[fontIndex] + 2) * j + yPos, anchor,g);
			i++;
			j++;
		}
		int savedFontIndex = fontIndex;
		fontIndex = 1;
		if(gameState.phase == 3)
		{
			drawText("Help", (screenWidth / 2), 10, Graphics.TOP | Graphics.HCENTER, g);
		} 
		else 
		{
			if(gameState.phase == 4)
			{
				drawText("About", (screenWidth / 2), 10, Graphics.TOP | Graphics.HCENTER, g);
			}
		}
		drawText("Back", 5, screenHeight - 15, Graphics.LEFT | Graphics.TOP, g);
		fontIndex = savedFontIndex;
	}

	/**
	 * Has three layouts: phase 0 shows one item, high scores (phase 7) show a table, and all other
	 * phases list a range of lines with the selected row in font 2.
	 */
	public void drawMenu(Graphics g, int xPos, int yPos)
	{
		int anchor;

		if(gameState.phase != 0)
		{
			if(!gameState.paged)
			{
				firstLine = gameState.lineStarts[gameState.phase];
				lastLine = gameState.lineStarts[1 + gameState.phase];
			} 
			else
			{
				// menuRanges holds one row per menuIndex, and page p shows items from entry p-1 up
				// to but not including entry p. For example, row 4 with page 1 shows items 0 to 2.
				// pageNumber must therefore be at least 1.
				firstLine = this.menuRanges[gameState.menuIndex][pageNumber - 1];
				lastLine = this.menuRanges[gameState.menuIndex][pageNumber];
			}
			if((screenState == modeMenu) && (gameState.phase == 1))
			{
				// The phase 1 list is limited to a title plus menuCount entries, and Back is added
				// after them.
				lastLine = gameState.menuCount + 1 + (firstLine);
			}
			for(int j = firstLine; j < lastLine; j++)
			{
				anchor = Graphics.TOP | Graphics.HCENTER;
				if((screenState == modeMenu) && (gameState.phase != 4) && 
		(gameState.phase != 3) && (gameState.phase != 7))
				{
					//draw with highlighed item
					if(selectedItem == (j - firstLine))
					{
						fontIndex = 2;
					} 
					else 
					{
						fontIndex = 1;
					}
				}
				//don't draw highscores here	
				if(gameState.phase != 7)
				{
					if(gameState.paged)
					{	
						drawText(gameState.itemNames[j], xPos + 2,
		(yPos+ ((lineHeights[fontIndex] + 3)* (j - firstLine)))+15, anchor,g);
					} 
					else if((screenState == modeMenu) && (gameState.phase == 1))
					{
						// The phase 1 title goes 70 px above yPos in font 2, and entries go 50 px
						// above.
						if(j == firstLine)
						{
							fontIndex = 2;
							drawText(gameState.lines[j], xPos,
		(yPos+ ((lineHeights[fontIndex] + 3)* (j - firstLine))) - 70, anchor,g);
						}
						else
						{
							drawText(gameState.lines[j], xPos,
		(yPos+ ((lineHeights[fontIndex] + 3)* (j - firstLine))) - 50, anchor,g);	
						}
					} 
					else
					{
							drawText(gameState.lines[j], xPos,
		(yPos+ ((lineHeights[fontIndex] + 3)* (j - firstLine))) - 20, anchor,g);	
					}
					//draw back on next line if this is the last option
					if((screenState == modeMenu) && (gameState.phase == 1) && (j + 1 == lastLine))
					{
						// Back counts as one item past the last entry, so selecting index
						// lastLine-firstLine highlights it.
						if(selectedItem == (j - firstLine + 1))
						{
							fontIndex = 2;
							drawText("Back", xPos, 
				(yPos + ((lineHeights[fontIndex] + 3)* (j - firstLine + 1)))-50, anchor,g);	
						} else 
						{
							fontIndex = 1;
							drawText("Back", xPos,
				(yPos + ((lineHeights[fontIndex] + 3)* (j - firstLine + 1)))-50, anchor,g);	
						}
					}
				} else
				{
					//draw high scores here
					fontIndex = 2;
					drawText("NAME     SCORE", 20, 50, Graphics.TOP | Graphics.LEFT,g);
					fontIndex = 1;
					for(int i = 0; i < 5; i++)
					{
						drawText(gameState.names[i], 20, 70 + (15* i), Graphics.TOP | Graphics.LEFT,g);
						drawText("" + gameState.scores[i], 100, 70 + (15* i), Graphics.TOP | Graphics.LEFT,g);
					}
				}
				//leave a gap
				if((gameState.phase == 1) && (j == 0) && (screenState == modeMenu))
				{
					// Adds one row of space below the phase 1 title.
					yPos += lineHeights[fontIndex] + 3;
				}
			}
		} else
		{
			firstLine = gameState.lineStarts[gameState.phase];
			anchor = Graphics.TOP | Graphics.HCENTER;
			// Shows only the selected entry; drawText re-centres it inside the phase 0 area.
			drawText(gameState.lines[firstLine + selectedItem], 80, 45, anchor,g);
		}
		//draw the soft key label
		if((screenState == modeMenu) && (gameState.phase != 0))
		{
			g.setColor(0, 0xff, 0);
			int savedFontIndex = fontIndex;

			fontIndex = 1;
			if((gameState.phase == 7) || (gameState.phase == 4) ||
		(gameState.phase == 3))
			{
				drawText("Back", 4, screenHeight - 18, Graphics.TOP | Graphics.LEFT,g);
			} else {
				drawText("Select", 4, screenHeight - 18, Graphics.TOP | Graphics.LEFT,g);
			}
			fontIndex = savedFontIndex;
		}
	}

	/**
	 * Draws a string with the bitmap font fontIndex, starting at (x, y). With exactly TOP|HCENTER,
	 * the passed x is ignored and recomputed.
	 */
	public void drawText(String text, int x, int y, int align, Graphics g)
	{
		// In phases 2 and 6, the label "Music" is shown with the current on/off state.
		if((gameState.phase == 2 || gameState.phase == 6) && text.compareTo("Music") == 0)
		{
			if(gameState.musicOn == 1) 
			{
				text = "Music On";
			} else 
			{
				text = "Music Off";
			}
		}
		int offset = 0;
		if(align == (Graphics.TOP | Graphics.HCENTER))
		{
			if(gameState.phase == 0 && screenState == modeMenu)
			{
				// Centres within a 96-px area starting at x 80; for example, 4 letters at 8 px
				// give (96-32)/2+80 = 112.
				x = (96 - (text.length() * charAdvances[fontIndex])>> 1) + 80;
			} 
			else 
			{
				// The subtraction happens before the shift, so this is (width - textWidth)/2; for
				// example, "Settings" in font 1 on 176 px gives 56.
				x = screenWidth - (text.length() * charAdvances[fontIndex])>> 1;
			}
		} 
		int i = 0;
		int j = text.length();
		while (i < j)
		{
			int k = text.charAt(i);
			if((k >= '!') && (k <= 'z'))
			{
				// The strip holds 16 glyphs per row starting from space. For example, 'A' (65)
				// becomes 33, which is column 1 of row 2.
				k -= ' ';
				// Glyphs more than 10 px outside the screen vertically are skipped, but their
				// advance is still counted.
				if((y > -10) && (y < (screenHeight + 10)))
				{
					// The clip limits drawing to one glyph cell, and the image is shifted so the
					// wanted cell lands in it.
					g.setClip(x + offset,y, glyphWidths[fontIndex], 
		lineHeights[fontIndex]);
					g.drawImage(fontImages[fontIndex], (x + offset) - ((k % 16)* glyphWidths[fontIndex]),
						y - ((k / 16)* lineHeights[fontIndex]), Graphics.TOP | Graphics.LEFT);
					g.setClip(0,0,screenWidth,screenHeight);
				}
			}
			// For drawn glyphs, k+' ' is the original character again. The letters i and l advance
			// 3 px less than others; for example, "il" in font 1 takes 10 px.
			if((k + ' ' == 'i') || (k + ' ' == 'l'))
			{
				offset += charAdvances[fontIndex];
				offset -= 3;
			} 
			else if ((k + ' ' >= 'A') && (k + ' ' <= 'Z'))
			{
				offset += charAdvances[fontIndex];
			} 
			else if ((k + ' ') == ' ')
			{
				offset += spaceWidths[fontIndex];
			} 
			else 
			{
				offset += charAdvances[fontIndex];
			}
			i++;
		}
	}

	/**
	 * Does nothing when music is off. Any exception, including a missing player, is swallowed.
	 */
	public final void stopSong()
	{
		try
		{
			if (gameState.musicOn == 0) return;
				musicPlayer.stop();
		} catch (Exception ignored)
		{
		}
		;
	}

	public final void changeSong(int songNumber)
	{
		if(gameState.musicOn == 0)
			return;
		try
		{
			// The first call (currentSong -1) plays the song loaded in the constructor. Later
			// calls stop the old player and load song songNumber.
			if(currentSong != -1)
			{
				stopSong();
				loadSong(songNumber);
			}
			// The player starts only when musicOn is 1; any other non-zero value just records the
			// song number. If start throws, currentSong keeps its old value.
			if(gameState.musicOn == 1) musicPlayer.start(); 
			currentSong = songNumber;
		}
		catch (Exception ignored)
		{
		}
		;
	}
}
