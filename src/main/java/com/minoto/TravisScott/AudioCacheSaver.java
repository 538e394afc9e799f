package com.minoto.TravisScott;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		startInForeground(this);
	}


	/**
	 * The cache's helpers are started with startForegroundService, so they show themselves in the
	 * cache's notification channel.
	 */
	static void startInForeground(Service service)
	{
		service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		boolean saved = map != null && save(this, fileName, map);
		Intent answer = new Intent("com.minoto.TravisScott.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}


	/**
	 * Writes the map to a new file first, so a failed save leaves the old file as it was.
	 */
	static boolean save(Context context, String fileName, AudioCacheMap map)
	{
		File file = context.getFileStreamPath(fileName);
		File part = new File(file.getPath() + ".part");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part))))
		{
			map.writeTo(out);
		}
		catch (IOException e)
		{
			part.delete();
			return false;
		}
		return part.renameTo(file);
	}
}
