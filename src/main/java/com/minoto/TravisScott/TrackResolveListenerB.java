package com.minoto.TravisScott;

final class TrackResolveListenerB implements TrackResolver.TrackResolverListener {
	final Audio599112 audio;
	final AudioItem item;
	
	TrackResolveListenerB(final Audio599112 audio, final AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override public final void onTrackResolved(final ResolvedTrack track) {
		audio.resolveRequestComplete(item, track);
	} // onTrackResolved().

	@Override public final void onResolveError(final String reason, final int errorCode) {
		// Mirrors TrackResolveListener for Audio599112; codes other than -3 and -1 leave
		// lastBadHtml unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = reason;
		break;
		}
	} // onResolveError().
} // class TrackResolveListenerB.
