package com.minoto.TravisScott;

/**
 * The cache record of one track: where its file is, whether it is kept offline, its state and
 * its saved playback position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String localPath = "";
	public boolean keepOffline;
	public CacheState state = CacheState.NONE;
	public int progress;


	public static CacheItem empty()
	{
		return new CacheItem();
	}


	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.localPath = localPath;
		item.keepOffline = keepOffline;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
