/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas that
 * takes the whole screen. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	/**
	 * Puts the canvas in full-screen mode, so getWidth() and getHeight() give the whole screen.
	 */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
