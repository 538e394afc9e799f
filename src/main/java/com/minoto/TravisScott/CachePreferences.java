package com.minoto.TravisScott;

/**
 * The cache settings of this app: downloads for offline play are on, and queued downloads are
 * started again.
 */
public class CachePreferences
{
	public static boolean isCacheEnabled()
	{
		return true;
	}


	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
