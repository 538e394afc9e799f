package com.minoto.TravisScott;

/**
 * Shows track info once the track resolves, and remembers the URL that failed for some error
 * codes.
 */
final class StreamInfoCallback implements TrackResolver.TrackResolverListener {
    final Audio599124 owner;
    final AudioItem item;

    StreamInfoCallback(Audio599124 audio599124, AudioItem audioItem) {
        this.owner = audio599124;
        this.item = audioItem;
    }

    @Override // com.minoto.TravisScott.TrackResolver.TrackResolverListener
    public final void onResolved(DownloadResult resolvedTrack) {
        this.owner.showTrackInfo(this.item, resolvedTrack);
    }

    @Override // com.minoto.TravisScott.TrackResolver.TrackResolverListener
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the URL in lastFailedUrl. Any other error code is ignored.
        if (i == -3 || i == -1) {
            this.owner.lastFailedUrl = str;
        }
    }
}
