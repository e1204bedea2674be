package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI interface that a phone supplies: image drawing with flips and
 * rotations. DirectUtils hands out the only implementation.
 */
public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;
	/**
	 * Nokia's interface also has ROTATE_90, ROTATE_180 and ROTATE_270, which this stub leaves out.
	 */
	int FLIP_VERTICAL = 0x4000;

	/**
	 * manipulation is FLIP_HORIZONTAL and/or FLIP_VERTICAL plus a counter-clockwise rotation of
	 * 0, 90, 180 or 270 degrees; the transformed image's bounding box goes at the anchor.
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
