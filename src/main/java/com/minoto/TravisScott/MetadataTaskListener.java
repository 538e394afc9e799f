package com.minoto.TravisScott;

/**
 * Receives a track's metadata; null for each value that could not be read.
 */
public interface MetadataTaskListener
{
	void onTrackInfoReceived(String title, String album, String artist, String year);
}
