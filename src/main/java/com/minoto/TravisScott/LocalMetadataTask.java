/*
 * Reads the title, album, artist and year of an asset's slice of its file on a background thread.
 * It then passes the four values to the listener on the main thread, with every value null when
 * the read fails.
 */
package com.minoto.TravisScott;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track.
 */
public class LocalMetadataTask extends MetadataTask<AssetFileDescriptor, String[]>
{
	private final MetadataTaskListener listener;


	public LocalMetadataTask(MetadataTaskListener listener)
	{
		this.listener = listener;
	}


	@Override
	protected String[] doInBackground(AssetFileDescriptor... assets)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The try-with-resources closes the asset descriptor whether the read succeeds or fails.
		try (AssetFileDescriptor asset = assets[0])
		{
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return readMetadata(retriever);
		}
		catch (IOException | RuntimeException e)
		{
			// Four nulls, so that onPostExecute can still index 0 to 3.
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
