package com.minoto.TravisScott;

/**
 * The cache settings of this app: downloads for offline play are on.
 */
public class CachePreferences
{
	public static boolean isCacheEnabled()
	{
		return true;
	}
}
