package com.minoto.TravisScott;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup running in the background; the screens keep the pending one to cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Title, album, artist and year of what the retriever was given. */
	static String[] readMetadata(MediaMetadataRetriever retriever)
	{
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}


	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException | RuntimeException e)
		{
			// nothing is left to free
		}
	}
}
