/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. Only what the
 * game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	/**
	 * Returns the Nokia drawing interface that draws through the given graphics.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
