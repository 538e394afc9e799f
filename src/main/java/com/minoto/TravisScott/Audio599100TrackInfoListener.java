package com.minoto.TravisScott;

final class Audio599100TrackInfoListener implements TrackInfoCallback {

	final Audio599100 activity;
	final AudioItem item;

	Audio599100TrackInfoListener(Audio599100 audio599100, AudioItem item) {
		activity = audio599100;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// A null result still opens dialog 2, with only the title and description and blank
		// artist, album and year.
		activity.removeDialog(3);
		activity.toggleLoadAnimation();
		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Every field is set before showDialog(2), so the dialog reads current values.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.keepScreenOn();
		activity.showingTrackInfo = true;
		activity.invalidateOptionsMenu();
		activity.showDialog(2);
	}
}
