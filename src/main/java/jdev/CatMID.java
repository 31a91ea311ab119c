package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID
extends MIDlet
{
	/**
	 * The game canvas shown by this MIDlet.
	 */
	private GameCanvas canvas = new GameCanvas();

	/**
	 * The running MIDlet instance.
	 */
	private static CatMID instance;

	/**
	 * Default constructor.
	 */
	public CatMID()
	{
		// The static reference lets quit() reach the running MIDlet without a handle being passed
		// around.
		instance = this;
	}

	/**
	 * {@inheritDoc}
	 */
	public void startApp()
	{
		// startApp can run again after a pause, so the canvas is rebuilt only if it was cleared.
		if( canvas==null )
		{
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void pauseApp()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void destroyApp(boolean permanent)
	{
	}
	
	/**
	 * Shuts down the game.
	 */
	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
