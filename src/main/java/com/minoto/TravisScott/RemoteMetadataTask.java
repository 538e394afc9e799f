/*
 * Reads the title, album, artist and year of a track at a URL in the background. The four values
 * reach the listener on the main thread, all null on failure.
 */
package com.minoto.TravisScott;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track at a URL.
 */
public class RemoteMetadataTask extends MetadataTask<String, String[]>
{
	private final MetadataTaskListener listener;


	public RemoteMetadataTask(MetadataTaskListener listener)
	{
		this.listener = listener;
	}


	@Override
	protected String[] doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An empty header map is passed, so no extra request headers are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			// Four nulls, so the listener still receives four arguments.
			return new String[4];
		}
		finally
		{
			release(retriever);
		}
	}


	@Override
	protected void onPostExecute(String[] metadata)
	{
		listener.onTrackInfoReceived(metadata[0], metadata[1], metadata[2], metadata[3]);
	}
}
