/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * the members FightingCanvas calls, drawn on the MIDP 2.0 Graphics it wraps.
 * MIDP 2.0 Graphics has no alpha, so the alpha byte of a colour is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	private static final int FLIP_HORIZONTAL = 8192;
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor,
			int manipulation) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
						: Sprite.TRANS_NONE, x, y, anchor);
	}

	public void setARGBColor(int argbColor) {
		g.setColor(argbColor & 0xffffff);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3,
			int argbColor) {
		int colour = g.getColor();
		g.setColor(argbColor & 0xffffff);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.setColor(colour);
	}
}
