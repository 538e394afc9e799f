package com.minoto.TravisScott;

/**
 * Passes the loaded track for one item back to the activity.
 */
final class Audio599100TrackLoadListener implements TrackResolver.Listener {

	final Audio599100 activity;
	final AudioItem item;

	Audio599100TrackLoadListener(Audio599100 audio599100, AudioItem item) {
		activity = audio599100;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ResolvedTrack track) {
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onPathChanged(String path, int result) {
		// Results -3 and -1 record the path as lastBadHtml. Other results are ignored.
		switch (result) {
		case -3:
		case -1:
			activity.lastBadHtml = path; 
			break;
		}
	}
}
