import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's rules. One thread steps the current screen about every 60 ms and then repaints the
 * canvas, which draws everything from the fields here and from the TileMap.
 */
public class GameState implements Runnable {

	public final int VIEW_SCORE = 1;

	// Tile ids in /tiles, one 8x8 tile a row.
	private static final int FLOOR = 0;
	private static final int WALL = 1;
	/**
	 * COIN, COIN + 1 (the gem) and KEY are consecutive, so walk() turns a tile id minus COIN into
	 * an index into PRIZES and PRIZE_NAMES.
	 */
	private static final int COIN = 2;
	private static final int KEY = 4;
	private static final int DOOR = 5;
	private static final int EXIT = 6;

	// Score for a coin, a gem and a key, in tile order; the tally's bonus column uses the same.
	private static final int[] PRIZES = { 50, 100, 20 };
	/**
	 * Same order as PRIZES: index 0 is a coin, 1 a gem, 2 a key.
	 */
	private static final String[] PRIZE_NAMES = { "Coin", "Gem", "Key" };

	// One cycle of the scope's sway, in pixels.
	private static final int[] SWAY = { 0, 1, 2, 1, 0, -1, -2, -1 };

	public PhantomCanvas canvas;
	public TileMap tileMap;

	// Saved settings and high scores.
	public int musicOn = 1;
	public int menuCount = 1;
	public String[] names = new String[5];
	public int[] scores = new int[5];
	/**
	 * checkScore leaves the entry at this slot free for the name form to fill.
	 */
	public int scoreSlot;
	public int highScore;

	// /text: every line, and the first line of each page; lineStarts[12] is the end.
	public String[] lines;
	/**
	 * /text may hold at most 12 pages, that is 11 "#" lines; page p is lines[lineStarts[p]] up to
	 * lineStarts[p + 1].
	 */
	public int[] lineStarts = new int[13];

	// Menus.
	public int phase;
	public int scrollLine;
	public int introTimer;
	public boolean resumePending;
	public boolean needsRestart;

	// The mission: its briefing, its map and its counters.
	public String[] itemNames;
	public boolean paged;
	public int menuIndex;
	public int levelId;
	public int stageNumber;
	public int loadingFlag;
	public int energy;
	public int ammo;
	public int power;
	public int score;
	public int coins;
	public int gems;
	public int keys;
	public int alarm;
	public int aiState;
	public boolean highlightOn;
	public int animTimer;
	public int scoreView;
	public int stepCount;
	public boolean busy;
	private int busyTimer;

	// The hero, and the aim that follows him or, in sniper mode, the arrows.
	public int playerX;
	public int playerY;
	public int playerY2;
	public int aimX;
	public int aimY;
	public int heroFrame;
	public int actionState;
	public int animCounter;
	public int selectedTarget;
	public int aimTarget;
	public int targetX;
	public int targetY;

	// Guards {alive, tileX, tileY, dir}, doors {tileX, centreX, centreY, open, topY, length},
	// dark rooms (pixel corners 0-3, [13] -1 until entered) and triggers {set, tileX, tileY}.
	public int[][] actorFlags;
	public int[][] groups;
	public int[][] cells;
	public int[][] flagMap;

	// What is left of /m<N> once the briefing is read: one map block a stage.
	private Vector mapLines;
	private int mapLine;

	public GameState(PhantomCanvas canvas) {
		this.canvas = canvas;
		// Defaults that stay if the "scores" store is missing or ends early.
		for (int i = 0; i < 5; i++) {
			names[i] = "ANON";
		}
		// On a first run the store does not exist, readRecord throws and the defaults stay.
		try {
			DataInputStream settings = readRecord("settings");
			musicOn = settings.readInt();
			menuCount = settings.readInt();
		}
		catch (Exception freshPhone) {
		}
		try {
			DataInputStream table = readRecord("scores");
			for (int i = 0; i < 5; i++) {
				names[i] = table.readUTF();
				scores[i] = table.readInt();
			}
		}
		catch (Exception freshPhone) {
		}
		// The table is kept in descending order, so its first entry is the best.
		highScore = scores[0];
		// The sound prompt preselects 3 (yes) when music was on, else 4 (no).
		canvas.selectedItem = (musicOn == 1) ? 3 : 4;

		try {
			Vector text = readLines("/text");
			int page = 0;
			for (int i = 0; i < text.size(); i++) {
				// Removing the "#" shifts the next line down to i, so i-- keeps it from being
				// skipped; "a", "#", "b" gives lineStarts[1] = 1, the index of "b".
				if (text.elementAt(i).equals("#")) {
					text.removeElementAt(i);
					lineStarts[++page] = i--;
				}
			}
			// The end sentinel gives the last page a line count.
			lineStarts[12] = text.size();
			lines = new String[text.size()];
			text.copyInto(lines);

			tileMap = canvas.tileMap = new TileMap(this);
			tileMap.tileSheet = Image.createImage("/tiles");
			DataInputStream pack = new DataInputStream(getClass().getResourceAsStream("/sprites"));
			// /sprites: a short header count, a short palette count, each header as a short length
			// and its bytes, then the palettes, each a fixed 780 bytes.
			tileMap.imageHeaders = new byte[pack.readShort()][];
			tileMap.paletteData = new byte[pack.readShort()][780];
			for (int i = 0; i < tileMap.imageHeaders.length; i++) {
				tileMap.imageHeaders[i] = new byte[pack.readShort()];
				pack.readFully(tileMap.imageHeaders[i]);
			}
			for (int i = 0; i < tileMap.paletteData.length; i++) {
				pack.readFully(tileMap.paletteData[i]);
			}
			pack.close();
			tileMap.initArrays();
			// Rows below a 32 px strip, in 8 px tiles: a 208 px screen gives 22.
			tileMap.setViewSize(canvas.tilesWide, (canvas.screenHeight - 32) >> 3);
			// render draws these straight from the cache, so they are built before any mission.
			int[] drawnDirectly = { 0, 1, 2, 3, 175, 176, 177, 183, 184, 189, 190, 199 };
			for (int i = 0; i < drawnDirectly.length; i++) {
				tileMap.buildFrameImage(drawnDirectly[i], 1);
			}
			canvas.backgroundImage = Image.createImage("/background");
		}
		catch (IOException exception) {
			throw new RuntimeException(exception.toString());
		}
		// Started last, so step() never sees a half-built state.
		new Thread(this).start();
	}

	public void run() {
		while (canvas.screenState != canvas.modeExit && canvas.renderEnabled) {
			step();
			try {
				// The period is the time a step takes plus 60 ms.
				Thread.sleep(60);
			}
			catch (InterruptedException ignored) {
			}
		}
	}

	public void step() {
		switch (canvas.screenState) {
			case 13:
				if (pressed(1)) canvas.selectedItem = 3;
				if (pressed(6)) canvas.selectedItem = 4;
				// A non-short-circuit | reads and clears both slots, so neither press is left over
				// for the next screen.
				if (pressed(8) | pressed(13)) {
					musicOn = (canvas.selectedItem == 3) ? 1 : 0;
					saveSettings();
					introTimer = 0;
					canvas.screenState = canvas.modeSplash;
					canvas.changeSong(0);
				}
				break;
			case 4:
				// The intro stops at 145; about two seconds of backdrop follow.
				if (++introTimer > 145 + 33) openMenu(0);
				break;
			case 2:
				menu();
				break;
			case 3:
				startMission();
				break;
			case 1:
				play();
				break;
			case 10:
				if (pressed(8) | pressed(19)) {
					// Completing mission 7 goes to screen 14 instead of the score check; its two
					// frames are put in the cache first.
					if (phase == 5 && menuIndex == 7) {
						tileMap.buildFrameImage(195, 1);
						tileMap.buildFrameImage(209, 1);
						animTimer = 0;
						canvas.screenState = 14;
					}
					else {
						checkScore();
					}
				}
				break;
			case 14:
				// && keeps slot 8 from being read, or cleared, until 30 steps have passed.
				if (++animTimer > 30 && pressed(8)) checkScore();
				break;
		}
		canvas.repaint();
		// serviceRepaints waits for the paint, so the canvas draws these fields before the next
		// step changes them.
		canvas.serviceRepaints();
	}

	/** A menu key acts once per press, so its slot is cleared when it is read. */
	private boolean pressed(int slot) {
		boolean down = canvas.keyStates[slot];
		canvas.keyStates[slot] = false;
		return down;
	}

	private void openMenu(int page) {
		phase = page;
		paged = false;
		scrollLine = 0;
		canvas.screenState = canvas.modeMenu;
		// Mission select starts at 1, since its item 0 is the title.
		canvas.selectedItem = (page == 1) ? 1 : 0;
		canvas.leftHighlight = false;
		canvas.rightHighlight = false;
	}

	private void menu() {
		int count = lineStarts[phase + 1] - lineStarts[phase];
		// Help and About show 12 lines at a time: a 20-line page scrolls from 0 to 8, and one of
		// 12 or fewer never scrolls.
		if (phase == 3 || phase == 4) {
			if (pressed(1) && scrollLine > 0) scrollLine--;
			if (pressed(6) && scrollLine < count - 12) scrollLine++;
			canvas.leftHighlight = scrollLine > 0;
			canvas.rightHighlight = scrollLine < count - 12;
			if (pressed(8)) openMenu(0);
			return;
		}
		if (phase == 7) {
			if (pressed(8)) openMenu(0);
			return;
		}
		// Mission select lists its title first, then the unlocked missions and Back.
		int first = (phase == 1) ? 1 : 0;
		// Mission select: title 0, missions 1..menuCount, Back at menuCount + 1; with menuCount 1,
		// Back is 2. Other pages have one item a line.
		int last = (phase == 1) ? menuCount + 1 : count - 1;
		if (pressed(1) && canvas.selectedItem > first) canvas.selectedItem--;
		if (pressed(6) && canvas.selectedItem < last) canvas.selectedItem++;
		canvas.leftHighlight = canvas.selectedItem > first;
		canvas.rightHighlight = canvas.selectedItem < last;
		// Fire is read after the arrows, so they act first in the same step.
		if (!pressed(8)) return;

		int item = canvas.selectedItem;
		switch (phase) {
			case 0:
				// Main menu: items 0-3 open pages 1-4, item 4 the high scores (7), item 5 quits.
				if (item == 5) canvas.screenState = canvas.modeExit;
				else openMenu((item == 4) ? 7 : item + 1);
				break;
			case 1:
				if (item == last) {
					openMenu(0);
				}
				else {
					// Less one for the title line; startMission runs on a later step, so LOADING
					// shows first.
					menuIndex = item - 1;
					canvas.screenState = canvas.modeLoading;
				}
				break;
			case 2:
				if (item == 0) toggleMusic(0);
				else openMenu(0);
				break;
			case 6:
				if (item == 0) {
					phase = 1;
					canvas.screenState = canvas.modePlay;
					canvas.leftHighlight = false;
					canvas.rightHighlight = false;
					// The mission song is restarted only when needsRestart asks for it.
					if (needsRestart) canvas.changeSong(1);
					needsRestart = false;
				}
				else if (item == 1) {
					toggleMusic(1);
				}
				else {
					actionState = 0;
					// The menu is not drawn with the scope's sway.
					TileMap.shakeX = TileMap.shakeY = 0;
					openMenu(0);
					canvas.changeSong(0);
				}
				break;
		}
	}

	/**
	 * song is the one started when music comes on: 0 the menu's, 1 a mission's.
	 */
	private void toggleMusic(int song) {
		if (musicOn == 1) {
			canvas.stopSong();
			musicOn = 0;
		}
		else {
			musicOn = 1;
			canvas.changeSong(song);
		}
		saveSettings();
	}

	private void startMission() {
		levelId = menuIndex;
		stageNumber = 0;
		energy = 30;
		ammo = 8;
		power = score = coins = gems = keys = alarm = aiState = actionState = stepCount = 0;
		highlightOn = busy = false;
		try {
			mapLines = readLines("/m" + menuIndex);
		}
		catch (IOException exception) {
			throw new RuntimeException(exception.toString());
		}
		byte[] pages = canvas.menuRanges[menuIndex];
		// The last entry of this mission's menuRanges row is the number of briefing lines at the
		// top of /m<N>; map blocks follow them.
		itemNames = new String[pages[pages.length - 1]];
		for (int i = 0; i < itemNames.length; i++) {
			itemNames[i] = (String) mapLines.elementAt(i);
		}
		mapLine = itemNames.length;
		loadStage();

		canvas.screenState = canvas.modePlay;
		// The bars start fully closed (8) and open one a step in play().
		canvas.loadProgress = 8;
		loadingFlag = 0;
		phase = 1;
		paged = true;
		canvas.pageNumber = 1;
		canvas.leftHighlight = false;
		canvas.rightHighlight = false;
		canvas.changeSong(1);
	}

	/** Reads the next map block: "W H", H rows, then R (dark room) and T (trigger) lines. */
	private void loadStage() {
		String size = (String) mapLines.elementAt(mapLine++);
		// "W H" splits at the first space: "40 24" is 40 tiles wide, 24 high. Every row needs at
		// least W characters.
		int width = Integer.parseInt(size.substring(0, size.indexOf(' ')));
		int height = Integer.parseInt(size.substring(size.indexOf(' ') + 1));
		String[] rows = new String[height];
		for (int y = 0; y < height; y++) {
			rows[y] = (String) mapLines.elementAt(mapLine++);
		}

		short[] grid = new short[width * height];
		Vector guards = new Vector();
		Vector doors = new Vector();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				char c = rows[y].charAt(x);
				int tile = FLOOR;
				switch (c) {
					case '#': tile = WALL; break;
					// tileAt masks 0x8000 off, so '|' stops the hero and guards like '#'.
					case '|': tile = WALL | 0x8000; break;
					case 'c': tile = COIN; break;
					case 'g': tile = COIN + 1; break;
					case 'k': tile = KEY; break;
					case 'X':
						tile = EXIT;
						// Pixel centre of the tile: tile (3, 2) gives (28, 20). 'P' and 'G' leave
						// floor under them.
						targetX = x * 8 + 4;
						targetY = y * 8 + 4;
						break;
					case 'P':
						playerX = x * 8 + 4;
						playerY = y * 8 + 4;
						break;
					case 'G':
						guards.addElement(new int[] { 1, x, y, 1 });
						break;
					case 'D':
						tile = DOOR;
						// A vertical run of D is one door, found from its top tile.
						if (y == 0 || rows[y - 1].charAt(x) != 'D') {
							int length = 1;
							while (y + length < height && rows[y + length].charAt(x) == 'D') length++;
							// centreY is the middle of the run: top row 10, length 3 gives 80 + 12
							// = 92, halfway through pixels 80..103.
							doors.addElement(new int[] { x, x * 8 + 4, y * 8 + length * 4, 0, y, length });
						}
						break;
				}
				grid[y * width + x] = (short) tile;
			}
		}

		Vector rooms = new Vector();
		// Eleven trigger slots; a "T i x y" line fills slot i, which must be 0..10.
		flagMap = new int[11][];
		for (int i = 0; i < 11; i++) {
			flagMap[i] = new int[] { 0, -1, -1 };
		}
		// Stops at the next block's "W H" line or the end. An empty line here throws at charAt(0).
		while (mapLine < mapLines.size() && !Character.isDigit(((String) mapLines.elementAt(mapLine)).charAt(0))) {
			int[] n = numbers((String) mapLines.elementAt(mapLine++));
			if (n[0] == 'R') {
				int[] room = new int[14];
				room[0] = n[1] * 8;
				room[1] = n[2] * 8;
				// Corners are inclusive tiles, stored as pixels with the far edge exclusive: "R 2
				// 3 5 6" covers x 16..47, y 24..55.
				room[2] = (n[3] + 1) * 8;
				room[3] = (n[4] + 1) * 8;
				room[13] = -1;
				rooms.addElement(room);
			}
			else {
				flagMap[n[1]] = new int[] { 0, n[2], n[3] };
			}
		}
		actorFlags = new int[guards.size()][];
		guards.copyInto(actorFlags);
		groups = new int[doors.size()][];
		doors.copyInto(groups);
		cells = new int[rooms.size()][];
		rooms.copyInto(cells);

		selectedTarget = aimTarget = -1;
		tileMap.tileGrid = grid;
		tileMap.gridWidth = width;
		tileMap.worldWidth = width * 8;
		tileMap.worldHeight = height * 8;
		aimX = playerX;
		aimY = playerY;
		playerY2 = playerY - 12;
		// Centres the hero: a 192 px wide buffer puts cameraX 88 px left of him. setCamera redraws
		// the buffer whole.
		tileMap.setCamera(playerX - (tileMap.buf_w - 16) / 2, playerY - (tileMap.buf_h - 16) / 2);
		tileMap.clearText();
		// Queues the guards for drawing; with stepCount a multiple of 4, as at mission start, they
		// also take a step.
		moveGuards();
	}

	/** "R 1 2 3 4" gives {'R', 1, 2, 3, 4}. */
	private int[] numbers(String line) {
		int[] result = new int[5];
		result[0] = line.charAt(0);
		int count = 1;
		int start = 2;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end == -1) end = line.length();
			result[count++] = Integer.parseInt(line.substring(start, end));
			start = end + 1;
		}
		return result;
	}

	private void play() {
		// Between stages the bars close with LOADING, the next block loads, then they open.
		if (loadingFlag != 0) {
			if (canvas.loadProgress < 8) {
				canvas.loadProgress++;
			}
			else {
				stageNumber++;
				loadStage();
				loadingFlag = 0;
			}
			return;
		}
		if (canvas.loadProgress > 0) canvas.loadProgress--;
		if (paged) {
			// Each fire turns a page; the briefing ends once pageNumber reaches the length of the
			// mission's menuRanges row.
			if (pressed(8) && ++canvas.pageNumber >= canvas.menuRanges[menuIndex].length) paged = false;
			return;
		}
		// Play waits until the bars are fully open.
		if (canvas.loadProgress > 0) return;
		if (pressed(20)) {
			// The pause menu, as when the phone hides the game, but nothing will call showNotify.
			canvas.hideNotify();
			resumePending = false;
			return;
		}
		if (busy) {
			// The pickup panel holds the game still until it closes.
			if (--busyTimer == 0) {
				busy = false;
				tileMap.clearText();
			}
			return;
		}
		if (pressed(19)) {
			// Fire-mode toggle: the aim restarts on the hero and the sway is cleared.
			actionState = 1 - actionState;
			aimX = playerX;
			aimY = playerY;
			aimTarget = -1;
			TileMap.shakeX = TileMap.shakeY = 0;
		}
		if (pressed(18)) scoreView = (scoreView == VIEW_SCORE) ? 0 : VIEW_SCORE;
		// Counts only steps that are played, and paces the guards.
		stepCount++;

		boolean moved = (actionState == 1) ? aim() : walk();
		// Noise stays within 0..89: 2 up for each moving step, 1 down otherwise. From 83, a step
		// gives 85 and raises the alarm.
		power = Math.max(0, Math.min(89, power + (moved ? 2 : -1)));
		if (power > 83) {
			alarm = 100;
			aiState = 1;
			highlightOn = true;
		}
		else if (alarm > 0 && --alarm == 0) {
			aiState = 0;
			highlightOn = false;
		}
		moveGuards();

		for (int i = 0; i < cells.length; i++) {
			if (playerX >= cells[i][0] && playerX < cells[i][2] && playerY >= cells[i][1] && playerY < cells[i][3]) {
				cells[i][13] = 0;
			}
		}
		// A trigger tile fires within a tile of the hero, so a two-tile passage cannot slip past it.
		for (int i = 0; i < flagMap.length; i++) {
			if (Math.abs(flagMap[i][1] - (playerX >> 3)) <= 1 && Math.abs(flagMap[i][2] - (playerY >> 3)) <= 1) {
				flagMap[i][0] = 1;
			}
		}

		// Checked before the exit, so running out of energy on the exit tile fails the mission.
		if (energy <= 0) {
			energy = 0;
			endMission(false);
		}
		else if (tileAt(playerX, playerY) == EXIT) {
			// Mission 5 has three stages; its first two exits lead on to the next.
			if (menuIndex == 5 && stageNumber < 2) loadingFlag = 1;
			else endMission(true);
		}
	}

	/** Moves the hero by the arrows, picks up what he stands on; true when he moved. */
	private boolean walk() {
		boolean[] keyStates = canvas.keyStates;
		// Slots 5 and 2 are right and left, 6 and 1 down and up; 2 px a step, and opposite keys
		// cancel.
		int dx = (keyStates[5] ? 2 : 0) - (keyStates[2] ? 2 : 0);
		int dy = (keyStates[6] ? 2 : 0) - (keyStates[1] ? 2 : 0);
		boolean moved = false;
		// Each axis is tried on its own, so a diagonal move slides along a wall.
		if (dx != 0 && canStand(playerX + dx, playerY)) {
			playerX += dx;
			moved = true;
		}
		if (dy != 0 && canStand(playerX, playerY + dy)) {
			playerY += dy;
			moved = true;
		}
		if (moved) heroFrame = (heroFrame + 1) % 4;
		aimX = playerX;
		aimY = playerY;
		playerY2 = playerY - 12;
		tileMap.scrollTo(playerX - (tileMap.buf_w - 16) / 2, playerY - (tileMap.buf_h - 16) / 2);

		// Only the tile under the hero's centre is picked up.
		int index = (playerY >> 3) * tileMap.gridWidth + (playerX >> 3);
		int item = tileMap.tileGrid[index] - COIN;
		if (item >= 0 && item < 3) {
			score += PRIZES[item];
			if (item == 0) coins++;
			else if (item == 1) gems++;
			else keys++;
			tileMap.tileGrid[index] = FLOOR;
			redrawMap();
			// Play holds for 20 steps, then busy clears and the panel text goes.
			busy = true;
			busyTimer = 20;
			TileMap.panelFrame = item;
			tileMap.clearText();
			tileMap.addText(40, 80, PRIZE_NAMES[item] + " +" + PRIZES[item], 0);
		}
		return moved;
	}

	/**
	 * The hero is a 7 px square; walls stop him, and so does a closed door, which a key opens
	 * when he walks into it.
	 */
	private boolean canStand(int x, int y) {
		boolean free = true;
		for (int corner = 0; corner < 4; corner++) {
			// Corners at ±3 make a 7 px square. His left edge must stay at 8 or more, so against a
			// wall ending at 8 he stops at 12 from an even x.
			int cornerX = x + ((corner & 1) == 0 ? -3 : 3);
			int cornerY = y + ((corner & 2) == 0 ? -3 : 3);
			int tile = tileAt(cornerX, cornerY);
			// tile was read before the door opened, so this move is still refused; the next one
			// passes.
			if (tile == DOOR && keys > 0) openDoor(cornerX >> 3, cornerY >> 3);
			if (tile == WALL || tile == DOOR) free = false;
		}
		return free;
	}

	private void openDoor(int tileX, int tileY) {
		for (int i = 0; i < groups.length; i++) {
			int[] door = groups[i];
			// A door is matched by column and by any row of its run, and the whole run turns to
			// floor.
			if (door[0] == tileX && tileY >= door[4] && tileY < door[4] + door[5]) {
				door[3] = 1;
				for (int y = door[4]; y < door[4] + door[5]; y++) {
					tileMap.tileGrid[y * tileMap.gridWidth + tileX] = FLOOR;
				}
				redrawMap();
			}
		}
	}

	private int tileAt(int x, int y) {
		// Callers keep x and y within the world.
		return tileMap.tileGrid[(y >> 3) * tileMap.gridWidth + (x >> 3)] & 0x7FFF;
	}

	/** The tile buffer only redraws what scrolls into view, so a changed tile needs it redrawn whole. */
	private void redrawMap() {
		tileMap.setCamera(tileMap.cameraX, tileMap.cameraY);
	}

	/** Sniper mode: the arrows move the swaying aim within the view, fire shoots. */
	private boolean aim() {
		boolean[] keyStates = canvas.keyStates;
		aimX += (keyStates[5] ? 3 : 0) - (keyStates[2] ? 3 : 0);
		aimY += (keyStates[6] ? 3 : 0) - (keyStates[1] ? 3 : 0);
		// The aim stays between the view's left or top edge and 17 px short of its far edge.
		aimX = Math.max(tileMap.cameraX, Math.min(tileMap.cameraX + tileMap.buf_w - 17, aimX));
		aimY = Math.max(tileMap.cameraY, Math.min(tileMap.cameraY + tileMap.buf_h - 17, aimY));
		animCounter = (animCounter + 1) & 15;
		TileMap.shakeX = SWAY[animCounter & 7];
		// y runs two entries ahead of x, a quarter cycle: counter 0 gives (0, 2), counter 2 gives
		// (2, 0), so the aim traces a loop.
		TileMap.shakeY = SWAY[(animCounter + 2) & 7];

		aimTarget = -1;
		for (int i = 0; i < actorFlags.length; i++) {
			int[] guard = actorFlags[i];
			// A live guard whose centre is within 8 px of the swayed aim is in reach; the last one
			// found is taken.
			if (guard[0] == 1 && Math.abs(guard[1] * 8 + 4 - aimX - TileMap.shakeX) <= 8
					&& Math.abs(guard[2] * 8 + 4 - aimY - TileMap.shakeY) <= 8) {
				aimTarget = i;
			}
		}
		// A shot spends ammo whether or not it hits.
		if (pressed(8) && ammo > 0) {
			ammo--;
			if (aimTarget != -1) {
				actorFlags[aimTarget][0] = 0;
				aimTarget = -1;
			}
		}
		// Aiming counts as standing still, so noise falls while in this mode.
		return false;
	}

	/** Guards pace their row a tile every 4 steps, toward the hero under alarm, and hurt him close up. */
	private void moveGuards() {
		tileMap.clearQueue();
		selectedTarget = -1;
		canvas.cameraOffset = 0;
		int heroX = playerX >> 3;
		int heroY = playerY >> 3;
		for (int i = 0; i < actorFlags.length; i++) {
			int[] guard = actorFlags[i];
			if (guard[0] == 0) continue;
			if (stepCount % 4 == 0) {
				// Under alarm a guard turns toward the hero's column; a wall or door ahead turns
				// him back instead of moving him.
				if (aiState == 1 && guard[1] != heroX) guard[3] = (guard[1] < heroX) ? 1 : -1;
				int next = tileAt((guard[1] + guard[3]) * 8, guard[2] * 8);
				if (next == WALL || next == DOOR) guard[3] = -guard[3];
				else guard[1] += guard[3];
			}
			// Within a tile of the hero each way, a guard takes one energy a step and the view
			// shakes 2 px each way.
			if (Math.abs(guard[1] - heroX) <= 1 && Math.abs(guard[2] - heroY) <= 1) {
				energy--;
				selectedTarget = i;
				canvas.cameraOffset = (byte) ((stepCount % 2 == 0) ? 2 : -2);
			}
			tileMap.queueDraw(guard[1] * 8 + 4, guard[2] * 8 + 4, 4, (aiState == 1) ? 0 : 1, (guard[3] < 0) ? 4 : 0);
		}
	}

	private void endMission(boolean complete) {
		canvas.screenState = canvas.modeOver;
		phase = complete ? 5 : 8;
		canvas.textIndex = menuIndex;
		canvas.scrollX = 208;
		canvas.scrollOffset = 0;
		canvas.cameraOffset = 0;
		actionState = 0;
		TileMap.shakeX = TileMap.shakeY = 0;
		// Completing mission i unlocks mission i + 1, up to 8 missions: mission 0 with menuCount 1
		// makes it 2. Saved at once.
		if (complete && menuIndex + 2 > menuCount) {
			menuCount = Math.min(8, menuIndex + 2);
			saveSettings();
		}
	}

	/** A score above the table's fifth gets a slot and the name form; else the table shows. */
	private void checkScore() {
		canvas.changeSong(0);
		// Only a score strictly above the fifth enters; an equal score leaves earlier ones above
		// it.
		if (score > scores[4]) {
			scoreSlot = 4;
			while (scoreSlot > 0 && score > scores[scoreSlot - 1]) scoreSlot--;
			// Entries below the slot move down one and the fifth drops off.
			for (int i = 4; i > scoreSlot; i--) {
				names[i] = names[i - 1];
				scores[i] = scores[i - 1];
			}
			canvas.midlet.showNameEntry();
		}
		else {
			openMenu(7);
		}
	}

	public void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(musicOn);
			out.writeInt(menuCount);
			writeRecord("settings", bytes.toByteArray());
		}
		catch (Exception ignored) {
		}
	}

	public void saveScores() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < 5; i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
			writeRecord("scores", bytes.toByteArray());
		}
		catch (Exception ignored) {
		}
		highScore = scores[0];
	}

	private void writeRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		// Each store holds one record; the first addRecord gets id 1, which later saves overwrite.
		if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
		else store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
	}

	private DataInputStream readRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	private Vector readLines(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		String text = new String(bytes.toByteArray());
		Vector result = new Vector();
		int start = 0;
		// Text after the last newline is not returned, so each resource must end with one; a
		// trailing \r is dropped.
		for (int end = text.indexOf('\n'); end != -1; end = text.indexOf('\n', start)) {
			String line = text.substring(start, end);
			result.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
			start = end + 1;
		}
		return result;
	}
}
