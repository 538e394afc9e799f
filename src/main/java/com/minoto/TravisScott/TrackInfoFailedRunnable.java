/*
 * Shows track info without metadata: the title and description come from the item and the other
 * fields are blank. Unlike TrackInfoCallback, it leaves the owner's metadataTask and pendingItem
 * as they are.
 */
package com.minoto.TravisScott;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio599124 owner;
    final AudioItem item;

    TrackInfoFailedRunnable(Audio599124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
