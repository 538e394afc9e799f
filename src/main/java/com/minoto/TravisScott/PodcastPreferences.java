package com.minoto.TravisScott;

import android.content.Context;

/**
 * The player settings of this app.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
