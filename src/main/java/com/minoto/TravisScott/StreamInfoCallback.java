/*
 * Passes a track resolver's result to its owner for the stored item, and records on the owner the
 * URL of any error with code -3 or -1.
 */
package com.minoto.TravisScott;

final class StreamInfoCallback implements TrackResolver.TrackResolverListener {
    final Audio599124 owner;
    final AudioItem item;

    StreamInfoCallback(Audio599124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastFailedUrl = url;
        }
    }
}
