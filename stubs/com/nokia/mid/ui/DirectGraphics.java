/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: draws
 * rotated and flipped images through MIDP 2's Graphics.drawRegion. Only what the game uses is
 * here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/**
	 * Draws the image turned counter-clockwise by 90, 180 or 270 degrees, or flipped
	 * horizontally (0x2000) or vertically (0x4000); the anchor places the result.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform;
		switch( manipulation )
		{
		case 90: transform = Sprite.TRANS_ROT270; break;
		case 180: transform = Sprite.TRANS_ROT180; break;
		case 270: transform = Sprite.TRANS_ROT90; break;
		case 0x2000: transform = Sprite.TRANS_MIRROR; break;
		case 0x4000: transform = Sprite.TRANS_MIRROR_ROT180; break;
		default: transform = Sprite.TRANS_NONE;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
