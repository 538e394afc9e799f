package com.minoto.TravisScott;

final class Audio599100ResetRunnable implements Runnable {

	final Audio599100 activity;
	final AudioItem item;

	Audio599100ResetRunnable(Audio599100 audio599100, AudioItem item) {
		activity = audio599100;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the same dialog as a track-info result that has no details. Artist, album, year
		// and shoutcast are cleared, and the title and description come from the item.
		activity.removeDialog(3);
		activity.toggleLoadAnimation();
		activity.invalidateOptionsMenu();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.keepScreenOn();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
