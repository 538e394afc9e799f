/*
 * Takes a track, an asset folder and a sound type from intent extras. It opens the audio from the
 * assets or a URL and copies it into the public folder for that type. It registers the copy with
 * the media store and makes it the default for the type. It then sends a local broadcast named
 * RINGTONE_SET, or ERROR on any failure, with the default category.
 */
package com.minoto.TravisScott;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm: copies its audio to the public folder
 * for that sound type, registers the copy with the media store and sets it as the default.
 * Answers RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix for both the extra keys and the broadcast action names.
	 */
	private static final String PREFIX = "com.minoto.TravisScott.SetRingtoneService.";


	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Ringtone is the default type; any type that is neither notification nor alarm uses the
		// ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = item.url.substring(item.url.lastIndexOf('/') + 1);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Each of the three flags is true only for its own type; music is always false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String event = "RINGTONE_SET";
		// The folder prefix applies only to asset tracks, matching how playlist files are opened.
		try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
				: new URL(item.url).openStream())
		{
			Uri sound;
			// From Android Q on, the row is inserted first with a relative path, and the audio is
			// then written through the resolver's stream for the new Uri.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The media store writes the file into the folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = getContentResolver().insert(table, values);
				if (sound == null)
					throw new IOException("Not registered: " + name);
				copy(in, getContentResolver().openOutputStream(sound));
			}
			else
			{
				// Before Q, the file is written directly, so its folder is created first.
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				// A copy set before is registered anew.
				try (Cursor old = getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID},
						MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()}, null))
				{
					// Deleting earlier rows with the same file path avoids duplicate media entries
					// when the same track is set twice.
					while (old != null && old.moveToNext())
						getContentResolver().delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				sound = getContentResolver().insert(table, values);
				if (sound == null)
					throw new IOException("Not registered: " + file);
			}
			// Runs only after the copy and the registration succeed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		}
		catch (IOException | RuntimeException e)
		{
			// Any IOException or RuntimeException, including a failed insert, turns the answer
			// into ERROR.
			event = "ERROR";
		}
		Intent answer = new Intent(PREFIX + event);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}


	private static void copy(InputStream in, OutputStream target) throws IOException
	{
		// Only the target is closed here; the caller's try-with-resources closes the input.
		try (OutputStream out = target)
		{
			byte[] buffer = new byte[16384];
			// The loop ends when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
	}
}
