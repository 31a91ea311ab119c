/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The phone's sound
 * device is not rebuilt: it plays nothing and is never playing. Only what the game uses is here.
 */
package com.nokia.mid.sound;

public class Sound
{
	/** State of a sound that is playing. */
	public static final int SOUND_PLAYING = 0;
	/** State of a sound that is stopped. */
	public static final int SOUND_STOPPED = 1;

	/**
	 * Takes a tune in the given format.
	 */
	public Sound(byte[] data, int type)
	{
	}

	/**
	 * Always stopped, since nothing plays.
	 */
	public int getState()
	{
		return SOUND_STOPPED;
	}

	/**
	 * Sets the volume; nothing plays.
	 */
	public void setGain(int gain)
	{
	}

	/**
	 * Plays the tune the given number of times; nothing plays.
	 */
	public void play(int loop)
	{
	}
}
