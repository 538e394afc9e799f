package com.minoto.TravisScott;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String event = "RINGTONE_SET";
		try
		{
			File file = copy(item, folder, type);
			String name = file.getName();
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// A copy set before is registered anew.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			Uri sound = getContentResolver().insert(table, values);
			if (sound == null)
				throw new IOException("Not registered: " + file);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		}
		catch (IOException | RuntimeException e)
		{
			event = "ERROR";
		}
		Intent answer = new Intent(PREFIX + event);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}


	private File copy(AudioItem item, String folder, int type) throws IOException
	{
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File target = new File(Environment.getExternalStoragePublicDirectory(directory),
				item.url.substring(item.url.lastIndexOf('/') + 1));
		target.getParentFile().mkdirs();
		String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
		try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream();
				OutputStream out = new FileOutputStream(target))
		{
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		return target;
	}
}
