package com.minoto.TravisScott;

final class TrackInfoListenerB implements TrackInfoCallback {
	final Audio599112 audio;
	final AudioItem item;
	
	TrackInfoListenerB(final Audio599112 audio, final AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Same steps as TrackInfoListener, but writes the trackInfo fields of Audio599112; a null info
	 * blanks artist, album and year, and Shoutcast is always cleared.
	 */
	@Override public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.updateTrackInfoWithTransparencyLayer();
		
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.renderX1TransparencyBackground();
		audio.showingTrackInfo = true;
		audio.widenDetailsPanelIfPossible();
		
		audio.showDialog(2);
	} // onTrackInfo().
} // class TrackInfoListenerB.
