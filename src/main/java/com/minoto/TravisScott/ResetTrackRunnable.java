package com.minoto.TravisScott;

/** Shows the track info dialog without extra track details. The member fields are
 * references to the outer Audio599108 activity and the current AudioItem. **/
final class ResetTrackRunnable implements Runnable {
	final Audio599108 audio;
	final AudioItem item;
	
	ResetTrackRunnable(final Audio599108 audio, final AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	/** Sets up the track info dialog from the AudioItem title and description,
	 * leaving the artist, album and year details empty. **/
	@Override public final void run() {
		// Same steps as TrackInfoListener.onTrackInfo with a null info, except that the details
		// panel is widened before the fields are filled, not after.
		audio.removeDialog(3);
		
		audio.updateTrackInfoWithTransparencyLayer();
		audio.widenDetailsPanelIfPossible();
		
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		audio.renderX1TransparencyBackground();
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	} // run().
} // class ResetTrackRunnable.
