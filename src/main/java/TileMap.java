/*
 * Keeps a wrapping off-screen tile buffer one tile larger than the view on each side and draws
 * each frame into a view image. tileSheet, imageHeaders and paletteData must be assigned before
 * initArrays and setViewSize run. setViewSize allocates the buffer and setCamera fills it
 * completely; scrollTo afterwards redraws only the tile strips that scroll in, through
 * drawTileRegion. Sprites are queued as five-int entries and texts as slots by queueDraw and
 * addText. render copies the buffer into the view, adds level overlays, queued sprites (building
 * each frame image on first use with buildFrameImage), scope or hero markers and a panel, then
 * blits the view and draws the texts. The queue methods and render synchronize on this object, so
 * they don't interleave.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	/**
	 * Buffer size in tiles and pixels: the visible area plus one 8-pixel tile on every side.
	 */
	public int bufTilesX;
	public int bufTilesY;

	public int buf_w;
	public int buf_h;

	private Image buffer;
	public Image viewImage;

	private Graphics bufferGraphics;
	public Graphics viewGraphics;
	private DirectGraphics directGraphics;

	/**
	 * World pixel position of the buffer's top-left; it trails the camera by one tile and is
	 * clamped so the buffer never passes the world edge.
	 */
	private int scrollX;
	private int scrollY;

	/**
	 * World pixel shown at the top-left of the view image.
	 */
	public int cameraX;
	public int cameraY;

	public Image tileSheet;
	public byte[][] imageHeaders;
	public byte[][] paletteData;
	/**
	 * Row-major world map of tile ids, gridWidth entries per row; bit 0x8000 picks edgeImage, and
	 * the lower bits pick the 8-pixel row in the sheet.
	 */
	public short[] tileGrid;
	public int gridWidth;

	public int spareCounter;

	public int worldWidth;
	public int worldHeight;

	private Image edgeImage;

	/**
	 * Images built from imageHeaders and paletteData, indexed [palette][frame]; null until first
	 * drawn.
	 */
	public Image[][] cachedFrames;

	/**
	 * Five ints per sprite (x, y, frame, palette, flip), so 1000 ints hold 200 sprites.
	 */
	private int[] drawQueue;
	public int queueSize;

	public short[] textX;
	public short[] textY;
	public String[] textStrings;
	public int[] textColors;
	public int textCount;

	/**
	 * Frame offset above 175 drawn on the busy panel.
	 */
	public static int panelFrame = 0;

	/**
	 * Static, so it is shared by every instance; render reads level state and the canvas through
	 * it.
	 */
	public static GameState game;

	public TileMap(GameState state) {
		game = state;
	}

	/**
	 * Must run after paletteData and imageHeaders are set, since the frame cache is sized from
	 * them; text slots are fixed at 8.
	 */
	public void initArrays() {
		cachedFrames = new Image[this.paletteData.length][this.imageHeaders.length];
		
		this.drawQueue = new int[1000];

		textX = new short[8];
		textY = new short[8];
		
		this.textStrings = new String[8];
		this.textColors = new int[8];
	}

	/**
	 * Example: 22 by 24 tiles gives a 24 by 26 tile buffer, 192 by 208 pixels, and a 176 by 192
	 * view image. Old references are cleared so the old images can be collected before the new
	 * ones are allocated.
	 */
	public void setViewSize(int tilesAcross, int tilesDown) {
		this.bufTilesX = (tilesAcross + 2);
		this.bufTilesY = (tilesDown + 2);
		
		this.buf_w = ((tilesAcross + 2) << 3);
		this.buf_h = ((tilesDown + 2) << 3);
		
		this.buffer = null;
		
		this.viewImage = null;
		
		this.bufferGraphics = null;
		
		this.viewGraphics = null;
		this.directGraphics = null;
		
		this.buffer = Image.createImage(this.buf_w, this.buf_h);
		
		this.viewImage = Image.createImage(this.buf_w - 16, this.buf_h - 16);
		
		this.edgeImage = null;
		
		// edgeImage is 8 pixels wide and drawn from tileSheet flipped horizontally; tiles with bit
		// 0x8000 use it.
		Image tempImage = Image.createImage(8, tileSheet.getHeight());
		DirectUtils.getDirectGraphics(tempImage.getGraphics()).drawImage(tileSheet, 0, 0,
				Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		
		this.edgeImage = Image.createImage(tempImage);
		
		this.bufferGraphics = this.buffer.getGraphics();
		
		this.viewGraphics = this.viewImage.getGraphics();
		this.directGraphics = DirectUtils.getDirectGraphics(this.viewGraphics);
	}

	// Redraws part of the wrapping tile buffer; with a non-zero compareOffset only
	// tiles that differ from the tile at that grid offset are drawn.
	private void drawTileRegion(int startX, int startY, int width, int height, int compareOffset) {
		// World pixel x maps to buffer pixel x mod buf_w. wrapCol is the buffer column where the
		// scroll wraps; during a partial-tile scroll, its rows above rowSplit already hold the
		// next world column, and colSplit does the same for wrapRow. Example: bufTilesX 24,
		// bufTilesY 28, scrollX 13 gives wrapCol 1, baseCol 0 and rowSplit (5*28)>>3 = 17. Buffer
		// column 0 then shows world column 24, column 1 shows 25 in rows 0..16 and 1 below, and
		// the other columns show their own index.
		int wrapCol = this.scrollX >> 3;
		wrapCol %= this.bufTilesX;
		
		int wrapRow = this.scrollY >> 3;
		wrapRow %= this.bufTilesY;

		int rowSplit = ((this.scrollX & 7) * this.bufTilesY) >> 3;
		int colSplit = ((this.scrollY & 7) * this.bufTilesX) >> 3;

		int baseCol = (this.scrollX >> 3) - wrapCol;
		int baseRow = (this.scrollY >> 3) - wrapRow;

		int y = startY;
		while (height > 0) {
			// Strips end at tile boundaries, so each clipped draw covers at most one tile row.
			int stripHeight = 8 - (y & 7);
			if (stripHeight > height) {
				stripHeight = height;
			}

			// The clip holds each draw to this strip's rows; the sheet is placed at the cell's x.
			this.bufferGraphics.setClip(0, y, this.buf_w, stripHeight);

			int x = startX;
			int stripWidth;
			for (int remaining = width; remaining > 0; remaining -= stripWidth) {
				stripWidth = 8 - (x & 7);
				if (stripWidth > remaining) {
					stripWidth = remaining;
				}

				int col = baseCol + (x >> 3);
				int row = baseRow + (y >> 3);

				if ((x >> 3) < wrapCol | ((x >> 3 == wrapCol) & (y >> 3 < rowSplit))) {
					col += this.bufTilesX;
				}

				if ((y >> 3 < wrapRow) | ((y >> 3 == wrapRow) & (x >> 3 < colSplit))) {
					row += this.bufTilesY;
				}

				int index = col + row * this.gridWidth;
				int tileId = this.tileGrid[index];

				// Skips a tile equal to the one compareOffset entries away, which scrollTo passes
				// as the tile being replaced, so unchanged tiles are not redrawn.
				if ((compareOffset == 0) || (tileId != this.tileGrid[(index + compareOffset)])) {
					Image spriteToUse = ((tileId & 0x8000) == 0) ? this.tileSheet
							: this.edgeImage;

					// Shifts the sheet up so tile (tileId & 0x7FFF), stacked in 8-pixel rows,
					// lands on this cell; e.g. tileId 5 at cell y 16 draws the sheet at y -24.
					int rowOffset = (y & 0xFFFFFFF8) - ((tileId << 3) & 0x3FFF8);
					this.bufferGraphics.drawImage(spriteToUse, x & 0xFFFFFFF8,
							rowOffset, Graphics.TOP | Graphics.LEFT);
				}

				// Make sure that x loops around when passing through buf_w.
				x += stripWidth;
				x = (x >= this.buf_w) ? x - this.buf_w : x;
			}

			// Make sure that y loops around when passing through buf_h.
			y += stripHeight;
			y = (y >= this.buf_h) ? y - this.buf_h : y;

			height -= stripHeight;
		}
	}

	private int clamp(int val, int min, int max) {
		if (val < min) return min;
		if (val > max) return max;

		return val;
	}

	/**
	 * cameraX ranges over 0..worldWidth minus the view width (buf_w - 16), and scrollX starts one
	 * tile left of it within 0..worldWidth - buf_w. Example: worldWidth 800, buf_w 192, x 5 gives
	 * cameraX 5 and scrollX 0. It redraws the whole buffer, while scrollTo redraws only what
	 * changes.
	 */
	public void setCamera(int x, int y) {
		this.cameraX = ((short) clamp(x, 0, this.worldWidth - this.buf_w + 16));
		this.cameraY = ((short) clamp(y, 0, this.worldHeight - this.buf_h + 16));

		this.scrollX = ((short) clamp(x - 8, 0, this.worldWidth - this.buf_w));
		this.scrollY = ((short) clamp(y - 8, 0, this.worldHeight - this.buf_h));

		drawTileRegion(0, 0, this.buf_w, this.buf_h, 0);
	}

	// Moves the camera step by step, redrawing the tile strips that come into view.
	public void scrollTo(int x, int y) {
		// Each step stops at the next 8-pixel boundary, so a step never crosses more than one tile
		// column; e.g. moving left from 13 steps 5 then 8, and moving right from 13 steps 3 then
		// 8. Horizontal moves finish before vertical ones.
		int targetX = clamp(x, 0, this.worldWidth - this.buf_w + 16);

		while (this.cameraX > targetX) {
			int step = this.cameraX - (this.cameraX - 1 & 0xFFFFFFF8);
			if (step > this.cameraX - targetX) {
				step = this.cameraX - targetX;
			}

			this.cameraX -= step;

			// scrollX moves only while the camera is in the band where it can trail by 8 pixels;
			// near the world edges it stays clamped as in setCamera.
			if ((this.cameraX >= 8) && (this.cameraX < this.worldWidth - this.buf_w + 8)) {
				this.scrollX -= step;
				// Mirrors the right-hand case below, but scrollX is lowered first, so the column
				// and rows come from the new position.
				int start = (this.scrollX & 0x7) * this.bufTilesY & 0xFFFFFFF8;
				int end = ((this.scrollX & 0x7) + step) * this.bufTilesY & 0xFFFFFFF8;

				drawTileRegion((this.scrollX & 0xFFFFFFF8) % this.buf_w, start, 8,
						end - start, this.bufTilesX);
			}
		}

		while (this.cameraX < targetX) {
			int step = (this.cameraX + 8 & 0xFFFFFFF8) - this.cameraX;
			if (step > targetX - this.cameraX) {
				step = targetX - this.cameraX;
			}

			this.cameraX += step;

			if ((this.cameraX > 8) && (this.cameraX <= this.worldWidth - this.buf_w + 8)) {
				// start and end are buffer y pixels bounding the rows of the wrap column that this
				// step's share of a tile now covers, rounded down to whole tiles. With bufTilesY
				// 28 and scrollX&7 going from 5 by a step of 3, rows 136..223 of that column are
				// redrawn.
				int start = (this.scrollX & 0x7) * this.bufTilesY & 0xFFFFFFF8;
				int end = ((this.scrollX & 0x7) + step) * this.bufTilesY & 0xFFFFFFF8;
				
				// The column and rows come from the old position: the column wrapping out is
				// refilled, and compared against the tiles it held one buffer width to the left.
				int oldScrollX = this.scrollX;
				this.scrollX += step;
				
				drawTileRegion((oldScrollX & 0xFFFFFFF8) % this.buf_w, start, 8,
						end - start, -this.bufTilesX);
			}
		}

		int targetY = clamp(y, 0, this.worldHeight - this.buf_h + 16);

		while (this.cameraY > targetY) {
			int step = this.cameraY - (this.cameraY - 1 & 0xFFFFFFF8);
			if (step > this.cameraY - targetY) {
				step = this.cameraY - targetY;
			}

			this.cameraY -= step;

			if ((this.cameraY >= 8) && (this.cameraY < this.worldHeight - this.buf_h + 8)) {
				this.scrollY -= step;
				// Vertical scrolling repeats the horizontal scheme with rows and columns swapped;
				// the compare offset of gridWidth*bufTilesY points at the tile one buffer height
				// away, the one being replaced.
				int start = (this.scrollY & 0x7) * this.bufTilesX & 0xFFFFFFF8;
				int end = ((this.scrollY & 0x7) + step) * this.bufTilesX & 0xFFFFFFF8;
				
				drawTileRegion(start, (this.scrollY & 0xFFFFFFF8) % this.buf_h, end - start, 8,
						this.gridWidth * this.bufTilesY);
			}
		}

		while (this.cameraY < targetY) {
			int step = (this.cameraY + 8 & 0xFFFFFFF8) - this.cameraY;
			if (step > targetY - this.cameraY) {
				step = targetY - this.cameraY;
			}

			this.cameraY += step;

			if ((this.cameraY > 8) && (this.cameraY <= this.worldHeight - this.buf_h + 8)) {
				int start = (this.scrollY & 0x7) * this.bufTilesX & 0xFFFFFFF8;
				int end = ((this.scrollY & 0x7) + step) * this.bufTilesX & 0xFFFFFFF8;
				
				int originalYOffset = this.scrollY;
				this.scrollY += step;
				
				drawTileRegion(start, (originalYOffset & 0xFFFFFFF8) % this.buf_h, end - start, 8,
						-this.gridWidth * this.bufTilesY);
			}
		}
	}

	public void buildFrameImage(int frameIndex, int paletteIndex) {
		// render calls this on first use of each frame and palette pair. frameData[0] is the bytes
		// per row and frameData[1] the row count, both read as signed bytes.
		byte[] frameData = this.imageHeaders[frameIndex];
		byte[] palette = this.paletteData[paletteIndex];

		// Example: frameData[0] 4 and frameData[1] 3 give imageDataSize 30 and an 876-byte array,
		// with rows at 841, 846 and 851, eight trailing frame bytes at 856..863 and pngEndChunk at
		// 864..875.
		int imageDataSize = (frameData[0] + 1) * frameData[1] + 15;

		// Assembles a PNG from the signature, the frame header, the palette and the frame's pixel rows.
		byte[] png = new byte[826 + (imageDataSize + 20)];

		for (int i = 0; i < 8; i++) {
			png[i] = pngSignature[i];
		}

		// Offsets are fixed: 25 header bytes from frameData[4..28] go at 8, 780 palette bytes at
		// 33 and 13 pngTrailer bytes at 813.
		for (int i = 0; i < 25; i++) {
			png[(i + 8)] = frameData[(i + 4)];
		}

		for (int i = 0; i < 780; i++) {
			png[(i + 33)] = palette[i];
		}

		for (int i = 0; i < 13; i++) {
			png[(i + 813)] = pngTrailer[i];
		}

		// The 15 bytes frameData[29..43] go just before the rows.
		for (int i = 0; i < 15; i++) {
			png[(i + 826)] = frameData[(i + 29)];
		}

		// Row r starts at 841 + r * (frameData[0] + 1); its first byte stays zero.
		for (int row = 0; row < frameData[1]; row++) {
			for (int column = 0; column < frameData[0]; column++) {
				png[(column + row * (frameData[0] + 1) + 842)] = frameData[(44 + column + row * frameData[0])];
			}
		}

		// The 8 bytes that follow the pixel rows in frameData are copied right after the rows.
		for (int i = 0; i < 8; i++) {
			png[(i + 826 + imageDataSize)] = frameData[(i + 44 + frameData[0]
					* frameData[1])];
		}

		for (int i = 0; i < 12; i++) {
			png[(i + 826 + imageDataSize + 8)] = pngEndChunk[i];
		}

		// Stored under [paletteIndex][frameIndex], the order in which render looks it up.
		this.cachedFrames[paletteIndex][frameIndex] = Image.createImage(png, 0, png.length);
	}

	private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

	private static final byte[] pngTrailer = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26,
			-40, 102 };

	private static final byte[] pngEndChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
			-126 };

	/**
	 * Values are cast to short, so anything outside -32768..32767 wraps. queueSize grows only by
	 * 5, so the 1000 check always leaves room for a whole entry; when full, the sprite is dropped.
	 * Entries stay until clearQueue.
	 */
	public void queueDraw(int x, int y, int frame, int palette, int flip) {
		synchronized (this) {
			if (this.queueSize < 1000) {
				this.drawQueue[(this.queueSize++)] = (short) x;
				this.drawQueue[(this.queueSize++)] = (short) y;
				this.drawQueue[(this.queueSize++)] = (short) frame;
				this.drawQueue[(this.queueSize++)] = (short) palette;
				this.drawQueue[(this.queueSize++)] = (short) flip;
			}
		}
	}

	public void clearQueue() {
		synchronized (this) {
			this.queueSize = 0;
		}
	}

	/**
	 * Writes slot textCount with no bound check, so at most 8 texts may be added between clearText
	 * calls.
	 */
	public void addText(int x, int y, String str, int color) {
		synchronized (this) {
			this.textX[this.textCount] = ((short) x);
			this.textY[this.textCount] = ((short) y);
			this.textStrings[this.textCount] = str;
			this.textColors[(this.textCount++)] = color;
		}
	}

	public void clearText() {
		synchronized (this) {
			this.textCount = 0;
		}
	}

	public int pad = 0;

	/**
	 * Holds this object's lock for the whole frame, so queue and text changes wait until it
	 * finishes.
	 */
	public synchronized void render(Graphics g, int originX, int originY) {
		if (this.viewImage != null) {
			// Drawing the buffer at minus the camera mod its size, and again one buffer further
			// where the view extends past it, lines world cameraX up with view x 0; e.g. cameraX
			// 300 and buf_w 192 draw at -108 and 84.
			for (int y = -this.cameraY % this.buf_h; y < this.buf_h - 16; y += this.buf_h) {
				for (int x = -this.cameraX % this.buf_w; x < this.buf_w - 16; x += this.buf_w) {
					this.viewGraphics.drawImage(this.buffer, x, y, Graphics.TOP | Graphics.LEFT);
				}

			}

			if (game.canvas.screenState == game.canvas.modePlay) {
				if (game.levelId == 0) {
					if (game.flagMap[1][0] == 1 && game.flagMap[2][0] != 1) {
						// The outline color alternates with stepCount parity; actor positions are
						// in tiles, hence * 8.
						if (game.stepCount % 2 == 0) {
							this.viewGraphics.setColor(0x00FFFF);
						} else {
							this.viewGraphics.setColor(0x0000FF);
						}
						// Actor positions are in tiles; the 40-pixel square starts 20 pixels left
						// of and 18 above the actor's pixel position.
						this.viewGraphics.drawRect(
								game.actorFlags[2][1] * 8 - 20 - this.cameraX,
								game.actorFlags[2][2] * 8 - 18 - this.cameraY,
								40, 40);
					}

					if ((game.flagMap[8][0] == 1 || game.flagMap[9][0] == 1)
							&& game.flagMap[5][0] != 1
							&& game.flagMap[10][0] != 1) {
						// Drawn only on even stepCount values, so these outlines blink, changing
						// color every second showing.
						if (game.stepCount % 2 == 0) {
							if (game.stepCount % 4 == 0) {
								this.viewGraphics.setColor(0x00FFFF);
							} else {
								this.viewGraphics.setColor(0x0000FF);
							}
							this.viewGraphics.drawRect(
									game.actorFlags[1][1] * 8 - 14
											- this.cameraX, game.actorFlags[1][2]
											* 8 - 15 - this.cameraY, 25, 25);
							this.viewGraphics.drawRect(
									game.actorFlags[0][1] * 8 - 14
											- this.cameraX, game.actorFlags[0][2]
											* 8 - 13 - this.cameraY, 25, 25);
						}
					}

					// groups[0] coordinates are already in pixels, unlike the actorFlags ones
					// above; this 15 by 80 outline also blinks every other step.
					if (game.flagMap[6][0] == 1 && game.groups[0][3] == 0) {
						if (game.stepCount % 2 == 0) {
							if (game.stepCount % 4 == 0) {
								this.viewGraphics.setColor(0x00FFFF);
							} else {
								this.viewGraphics.setColor(0x0000FF);
							}
							this.viewGraphics.drawRect(
									game.groups[0][1] - 9 - this.cameraX,
									game.groups[0][2] - 40 - this.cameraY, 15,
									80);
						}
					}
				} else if (game.levelId == 2) {
					// Level 2 bar at tile (101, 43): 32 pixels of orange behind a red part
					// ammo*32/8 wide, so ammo 8 fills it and ammo 4 fills 16 pixels.
					this.viewGraphics.setColor(0xFF, 0xC5, 0x0);
					this.viewGraphics.fillRect(8 * 101 - this.cameraX, 43 * 8
							- this.cameraY, 32, 4);
					this.viewGraphics.setColor(0xFE, 0, 0);
					this.viewGraphics.fillRect(8 * 101 - this.cameraX, 43 * 8
							- this.cameraY, game.ammo * 32 / 8, 4);
				}
			}

			// The queue is replayed in insertion order, so later entries paint over earlier ones.
			for (int ix = 0; ix < this.queueSize;) {
				int drawX = this.drawQueue[(ix++)];
				int drawY = this.drawQueue[(ix++)];
				int imageIndex = this.drawQueue[(ix++)];
				int paletteIndex = this.drawQueue[(ix++)];
				int flipIndex = this.drawQueue[(ix++)];
				byte[] frameData = this.imageHeaders[imageIndex];

				// Frames are built before the on-screen test, so culled entries still get cached.
				if (this.cachedFrames[paletteIndex][imageIndex] == null) {
					buildFrameImage(imageIndex, paletteIndex);
				}

				// Sprites whose anchor lies outside a window around the view are skipped; the
				// window is tighter while actionState is 1.
				if (((game.actionState != 1)
						&& (drawX - this.cameraX > -50)
						&& (drawX - this.cameraX < 230)
						&& (drawY - this.cameraY > -80) && (drawY
						- this.cameraY < 250))
						|| ((game.actionState == 1)
								&& (drawX - this.cameraX > 0)
								&& (drawX - this.cameraX < 200)
								&& (drawY - this.cameraY > 0) && (drawY
								- this.cameraY < 230))) {
					// frameData[2] and frameData[3] are the offsets subtracted from the position
					// to place the image.
					if (flipIndex == 0) {
						this.viewGraphics
								.drawImage(
										this.cachedFrames[paletteIndex][imageIndex],
										drawX - this.cameraX - frameData[2],
										drawY - this.cameraY - frameData[3],
										Graphics.TOP | Graphics.LEFT);
					} else {
						int transOffX = 0;
						int transOffY = 0;
						int flipOrientation = 0;

						// For each transform the offset is recomputed from frameData[0..3] for the
						// turned image; e.g. case 2 (180) uses frameData[0] - frameData[2] and
						// frameData[1] - frameData[3]. Values outside 1..7 leave orientation 0 and
						// no offset.
						switch (flipIndex) {
						case 1:
							flipOrientation = 270;
							transOffX = frameData[1] - frameData[3];
							transOffY = frameData[2];
							break;
						case 2:
							flipOrientation = 180;
							transOffX = frameData[0] - frameData[2];
							transOffY = frameData[1] - frameData[3];
							break;
						case 3:
							flipOrientation = 90;
							transOffX = frameData[3];
							transOffY = frameData[0] - frameData[2];
							break;
						case 4:
							flipOrientation = DirectGraphics.FLIP_HORIZONTAL;
							transOffX = frameData[0] - frameData[2];
							transOffY = frameData[3];
							break;
						case 5:
							flipOrientation = DirectGraphics.FLIP_VERTICAL;
							transOffX = frameData[2];
							transOffY = frameData[1] - frameData[3];
							break;
						case 6:
							flipOrientation = DirectGraphics.FLIP_VERTICAL + 90;
							transOffX = frameData[3];
							transOffY = frameData[2];
							break;
						case 7:
							flipOrientation = DirectGraphics.FLIP_HORIZONTAL + 90;
							transOffX = frameData[1] - frameData[3];
							transOffY = frameData[0] - frameData[2];
						}

						this.directGraphics
								.drawImage(
										this.cachedFrames[paletteIndex][imageIndex],
										drawX - this.cameraX - transOffX, drawY
												- this.cameraY - transOffY,
										Graphics.TOP | Graphics.LEFT, flipOrientation);
					}

				}
			}

			// Cells whose entry 13 is -1 are blacked out over the sprites, from corner
			// (cells[i][0], [1]) to ([2], [3]) in world pixels.
			if (game.canvas.screenState == game.canvas.modePlay) {
				for (int cellIndex = 0; cellIndex < game.cells.length; cellIndex++) {
					if (game.cells[cellIndex][13] == -1) {
						this.viewGraphics.setColor(0);
						this.viewGraphics.fillRect(game.cells[cellIndex][0] - this.cameraX,
								game.cells[cellIndex][1] - this.cameraY,
								game.cells[cellIndex][2] - game.cells[cellIndex][0],
								game.cells[cellIndex][3] - game.cells[cellIndex][1]);
					}

				}
			}

			// Scope view: everything but a window around aimX/aimY is filled black, with shakeX
			// and shakeY added to every part.
			if (game.actionState == 1) {
				// animCounter values 4..7 and 12..15 show frame 175+24 at the player.
				if ((((game.animCounter / 4) == 1) || ((game.animCounter / 4) == 3))) {
					this.viewGraphics.drawImage(cachedFrames[1][175 + (24)],
							game.playerX - this.cameraX, game.playerY2
									- this.cameraY, Graphics.HCENTER
									| Graphics.VCENTER);
				}

				// Four black fills cover the areas above, left of, below and right of a 76-pixel
				// window centered on the aim point, sized for a 176 by 208 view.
				this.viewGraphics.setColor(0x000000);
				this.viewGraphics.fillRect(0, 0, 176, game.aimY
						- this.cameraY - 38
						+ shakeY);
				
				this.viewGraphics.fillRect(0, game.aimY
						- this.cameraY - 38
						+ shakeY,
						game.aimX
						- this.cameraX - 38
						+ shakeX,
						game.aimY
						- this.cameraY
						+ 44 + 38 + shakeY);
				
				this.viewGraphics.fillRect(0, game.aimY
						- this.cameraY + 38
						+ shakeY, 176, 208
						- (game.aimY - this.cameraY)
						- 38 + shakeY);
				
				this.viewGraphics.fillRect(game.aimX
						- this.cameraX + 38
						+ shakeX,
						game.aimY
						- this.cameraY - 38 + shakeY,
						176
						- (game.aimX - this.cameraX)
						- 38 + 4,
						game.aimY - this.cameraY + 44 + 38
						+ shakeY);
				
				// Green crosshair: a vertical line from 38 above to 48 below the aim point, a
				// horizontal one reaching 38 to each side, and a 20-pixel ring.
				this.viewGraphics.setColor(0x00FF00);
				
				this.viewGraphics.drawLine(game.aimX
						- this.cameraX + shakeX,
						game.aimY - this.cameraY - 38
						+ shakeY,
						game.aimX - this.cameraX
						+ shakeX,
						game.aimY - this.cameraY + 38
						+ 10 + shakeY);
											
				this.viewGraphics.drawLine(game.aimX
						- this.cameraX - 38
						+ shakeX,
						game.aimY - this.cameraY + shakeY,
						game.aimX - this.cameraX
						+ 38 + shakeX,
						game.aimY - this.cameraY + shakeY);
				
				this.viewGraphics.drawArc(game.aimX
						- this.cameraX - 10
						+ shakeX,
						game.aimY - this.cameraY - 10
						+ shakeY, 20, 20, 0, 360);

				// A red inner ring shows while aimTarget is set.
				if (game.aimTarget != -1) {
					this.viewGraphics.setColor(255, 0, 0);

					this.viewGraphics.drawArc(game.aimX
							- this.cameraX - 5
							+ shakeX,
							game.aimY - this.cameraY - 5
							+ shakeY, 10, 10, 0, 360);
				}

				// These frames are read straight from cachedFrames, so each must already have been
				// built through the queue. Frames 175+15 and 175+14 form one corner, and the four
				// following calls repeat it flipped vertically, horizontally and both.
				this.viewGraphics.drawImage(cachedFrames[1][175
						+ (15)], game.aimX - this.cameraX - 31 - 25
						+ shakeX + 13,
						game.aimY - this.cameraY - 43 + shakeY
						+ 22, Graphics.HCENTER
								| Graphics.VCENTER);

				this.viewGraphics.drawImage(cachedFrames[1][175
						+ (14)], game.aimX - this.cameraX - 31
						+ shakeX + 16,
						game.aimY - this.cameraY - 43 - 47 + 25 + shakeY + 24,
						Graphics.HCENTER | Graphics.VCENTER);

				this.directGraphics.drawImage(cachedFrames[1][175
						+ (15)], game.aimX - this.cameraX - 31 - 25
						+ shakeX + 13,
						game.aimY - this.cameraY
								+ 43 + shakeY - 22, Graphics.HCENTER
								| Graphics.VCENTER, DirectGraphics.FLIP_VERTICAL);

				this.directGraphics.drawImage(cachedFrames[1][175
						+ (14)], game.aimX - this.cameraX - 31 + shakeX
						+ 16, game.aimY
						- this.cameraY + 43 + 47 - 25 + shakeY - 24,
						Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_VERTICAL);

				this.directGraphics.drawImage(cachedFrames[1][175
						+ (15)], game.aimX - this.cameraX + 31
						+ 25 + shakeX - 13,
						game.aimY - this.cameraY - 43
						+ shakeY + 22, Graphics.HCENTER
								| Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);

				this.directGraphics.drawImage(cachedFrames[1][175
						+ (14)], game.aimX - this.cameraX + 31 + shakeX
						- 16, game.aimY - this.cameraY - 43 - 47 + 25
						+ shakeY + 24, Graphics.HCENTER
						| Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);

				this.directGraphics.drawImage(cachedFrames[1][175
						+ (15)], game.aimX - this.cameraX + 31
						+ 25 + shakeX - 13,
						game.aimY - this.cameraY
								+ 43 + shakeY - 22, Graphics.HCENTER
								| Graphics.VCENTER,
						DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);

				this.directGraphics.drawImage(cachedFrames[1][175
						+ (14)], game.aimX - this.cameraX + 31 + shakeX
						- 16, game.aimY
						- this.cameraY + 43 + 47 - 25 + shakeY - 24,
						Graphics.HCENTER | Graphics.VCENTER,
						DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);

			} else {

				// Outside the scope, heroFrame is drawn centered at the aim point.
				this.viewGraphics.drawImage(cachedFrames[1][game.heroFrame],
						game.aimX - this.cameraX, game.aimY
								- this.cameraY, Graphics.HCENTER
								| Graphics.VCENTER);

				// The marker alternates between frames 175+8 and 175+9 with stepCount parity.
				if (game.selectedTarget == -1 && game.aiState == 0) {
					this.viewGraphics
							.drawImage(
									cachedFrames[1][175 + (8 + (game.stepCount % 2))],
									game.targetX - this.cameraX, game.targetY
											- this.cameraY, Graphics.HCENTER
											| Graphics.VCENTER);
				}
			}

			// busy draws a panel with a white double border, a fill and a header band holding
			// frame 175+panelFrame centered at x 90.
			if (game.busy) {
				this.viewGraphics.setColor(0xFFFFFF);

				this.viewGraphics.drawRect(11, 26, 154, 143);

				this.viewGraphics.drawRect(12, 26 + 1, 152, 141);

				this.viewGraphics.setColor(207, 193, 155);
				this.viewGraphics.fillRect(13, 26 + 2, 151, 140);

				this.viewGraphics.setColor(184, 163, 107);

				this.viewGraphics.fillRect(11 + 10, 26 + 7, 136, 25);
				this.viewGraphics.drawImage(cachedFrames[1][175
						+ (panelFrame)], 90, 38, Graphics.TOP | Graphics.HCENTER);
			}

			// The finished view reaches g in a single draw at the origin.
			g.drawImage(this.viewImage, originX, originY, Graphics.LEFT | Graphics.TOP);
		}
		
		// Runs even when viewImage is null; positions are offset 12 right and 4 up from the origin.
		for (int i = 0; i < this.textCount; i++) {
			game.canvas.drawText(this.textStrings[i], originX
					+ this.textX[i] + 12, originY + this.textY[i] - 4,
					Graphics.TOP | Graphics.LEFT, this.viewGraphics);
		}
	}

	/**
	 * Shake offsets are static, shared by every instance, and used only by the scope overlay.
	 */
	public static int shakeY = 0;

	public static int shakeX = 0;
}
