package com.minoto.TravisScott;

final class ResetTrackRunnableB implements Runnable {
	final Audio599112 audio;
	final AudioItem item;
	
	ResetTrackRunnableB(final Audio599112 audio, final AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Same result as TrackInfoListenerB with a null info, except that the details panel is widened
	 * before the fields are set, not after.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
		audio.updateTrackInfoWithTransparencyLayer();
		audio.widenDetailsPanelIfPossible();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.renderX1TransparencyBackground();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	} // run().
} // class ResetTrackRunnableB.
