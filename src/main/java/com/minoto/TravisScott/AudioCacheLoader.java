/*
 * Loads a saved cache map on the IntentService's worker thread. The request names a file in the
 * app's private files folder, and the map read from it is handed to AudioCacheService.putCache
 * under that same name. A local broadcast then tells the result.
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
 * Reads the cache map file FILENAME from the app's files folder, registers the map with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
		// Stays LOADED unless opening or reading fails. A missing file is told apart from one that
		// cannot be read or parsed; an unknown state name in readFrom fails as a RuntimeException.
		String event = "LOADED";
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName))))
		{
			AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(in));
		}
		catch (FileNotFoundException e)
		{
			event = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e)
		{
			event = "ERROR";
		}
		Intent answer = new Intent("com.minoto.TravisScott.AudioCacheLoader.broadcast." + event);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// The answer copies the request's extras, so a receiver gets FILENAME back and can tell
		// which load finished.
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
