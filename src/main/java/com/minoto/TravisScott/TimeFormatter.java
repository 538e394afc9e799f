package com.minoto.TravisScott;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", e.g. 65000 as "1:05"; zero or less gives "0:00".
 */
public class TimeFormatter
{
	public static String format(int ms)
	{
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
