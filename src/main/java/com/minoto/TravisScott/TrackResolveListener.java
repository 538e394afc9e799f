package com.minoto.TravisScott;

/** Handles the result of a track resolve request on behalf of the Audio599108 activity.
 * @see Audio599108 **/
final class TrackResolveListener implements TrackResolver.TrackResolverListener {
	final Audio599108 audio;
	final AudioItem item;
	
	TrackResolveListener(final Audio599108 audio, final AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	/** Hands the resolved track for the selected item back to the activity. */
	@Override public final void onTrackResolved(final ResolvedTrack track) {
		// The item passed on is the one captured when this listener was created, not whatever the
		// activity has selected now.
		audio.resolveRequestComplete(item, track);
	} // onTrackResolved().
	
	/** Keeps the error text for the error codes -3 and -1. */
	@Override public final void onResolveError(final String reason, final int errorCode) {
		// Only codes -3 and -1 store the reason; any other code leaves lastBadHtml unchanged.
		switch (errorCode) {
		
		case -3:
		case -1:
			audio.lastBadHtml = reason;
		break; 
		}
	} // onResolveError().
} // class TrackResolveListener.
