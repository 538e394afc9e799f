/*
 * Marks one track as downloaded in a cache map file and saves that file, one request at a time on
 * the IntentService's worker thread. It uses the map AudioCacheService has registered under the
 * file name when there is one. Otherwise it reads the file, or starts an empty map when the file
 * does not exist yet. The change is then written through AudioCacheSaver.save, and the request's
 * extras come back on the answer broadcast.
 */
package com.minoto.TravisScott;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the map file AUDIO_CACHE_FILENAME, which is
 * not the current one, saves it, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runs as a foreground service under the cache's notification, as the saver does.
		AudioCacheSaver.startInForeground(this);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.minoto.TravisScott.extra.KEY");
		boolean saved = false;
		try
		{
			// A registered map is changed in place, so its holders see the new record as well.
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null)
			{
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName))))
				{
					map = AudioCacheMap.readFrom(in);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			// Path, offline flag and DOWNLOADED state are all set before saving, so the written
			// record holds all three. setStatus also tells the map's listener, if one is set.
			map.setPath(key, intent.getStringExtra("com.minoto.TravisScott.extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			saved = AudioCacheSaver.save(this, fileName, map);
		}
		catch (IOException | RuntimeException e)
		{
			// Any read, parse or save failure ends as ERROR; nothing is retried.
			saved = false;
		}
		Intent answer = new Intent("com.minoto.TravisScott.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
