package com.minoto.TravisScott;

/** Updates the track info dialog for the Audio599108 activity. The two member fields
 * are references to the outer Audio599108 activity and the current AudioItem. 
 * @see Audio599108
 * @see AudioItem **/
final class TrackInfoListener implements TrackInfoCallback {
	final Audio599108 audio;
	final AudioItem item;
	
	TrackInfoListener(final Audio599108 audio, final AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}

	/** Fills in the track details from the TrackInfo object and the AudioItem,
	 * then shows the track info dialog. **/
	@Override public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before the fields are filled, so it is gone before dialog 2 is
		// shown.
		audio.removeDialog(3);
		audio.updateTrackInfoWithTransparencyLayer();
		
		audio.trackTitle = item.title;
		
		// If no TrackInfo object was provided, the artist, album and year details are left empty. 
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		
		// The Shoutcast field is cleared whether or not info was supplied.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.renderX1TransparencyBackground();
		// All fields and the showingTrackInfo flag must be set before showDialog(2), so the dialog
		// is built from this item's values.
		audio.showingTrackInfo = true;
		audio.widenDetailsPanelIfPossible();
		
		audio.showDialog(2);
	} // onTrackInfo().
} // class TrackInfoListener.
