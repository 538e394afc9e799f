package com.minoto.TravisScott;

/**
 * What a stream server's status page says: listeners, stream status, bitrate and the song
 * playing. empty() is the one result that says nothing.
 */
public class DownloadResult
{
	private static final DownloadResult EMPTY = new DownloadResult();

	public int currentListeners;
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";


	public static DownloadResult empty()
	{
		return EMPTY;
	}


	public String getSongTitle()
	{
		return songTitle;
	}


	/**
	 * Reads the SHOUTcast "7.html" line: current listeners, stream status, peak listeners, max
	 * listeners, unique listeners, bitrate, song title. Null when the text is not such a line.
	 */
	static DownloadResult parse(String page)
	{
		String line = page.replaceAll("<[^>]*>", "").trim();
		String[] values = line.split(",", 7);
		if (values.length < 7)
			return null;
		DownloadResult result = new DownloadResult();
		try
		{
			result.currentListeners = Integer.parseInt(values[0].trim());
			result.streamStatus = Integer.parseInt(values[1].trim());
			result.peakListeners = Integer.parseInt(values[2].trim());
			result.maxListeners = Integer.parseInt(values[3].trim());
			result.uniqueListeners = Integer.parseInt(values[4].trim());
			result.bitrate = Integer.parseInt(values[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		result.songTitle = values[6].trim();
		return result;
	}
}
