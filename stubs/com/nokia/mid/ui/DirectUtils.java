package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI class that a phone supplies; its DirectGraphics does the flips and
 * rotations with MIDP 2.0's drawRegion.
 */
public class DirectUtils {

	// Indexed by quarter turns clockwise, without and with a mirror.
	private static final int[] TURNS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90,
			Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
	private static final int[] MIRRORED_TURNS = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	/**
	 * Nokia's DirectUtils also creates images; this stub only hands out DirectGraphics.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
						transform(manipulation), x, y, anchor);
			}
		};
	}

	/**
	 * A vertical flip is a horizontal one turned half way round; the rest is counter-clockwise
	 * rotation, which drawRegion counts clockwise.
	 */
	static int transform(int manipulation) {
		boolean mirror = ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0)
				!= ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0);
		int counterClockwise = manipulation & 0x0FFF;
		if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
			counterClockwise += 180;
		}
		int quarters = ((360 - counterClockwise % 360) % 360) / 90;
		return mirror ? MIRRORED_TURNS[quarters] : TURNS[quarters];
	}
}
