/*
 * Receives the metadata a lookup read for a track and shows it through the owner. It first clears
 * the owner's metadataTask and pendingItem and removes dialog 3. It then fills the owner's
 * track-info fields, resets the scroll to zero, and shows dialog 2.
 */
package com.minoto.TravisScott;

final class TrackInfoCallback implements MetadataTaskListener {
    final Audio599124 owner;
    final AudioItem item;

    TrackInfoCallback(Audio599124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(String title, String album, String artist, String year) {
        this.owner.metadataTask = null;
        this.owner.pendingItem = null;
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        // An empty metadata title falls back to the item's title.
        this.owner.trackInfoTitle = title != null && title.length() > 0 ? title : this.item.title;
        // Artist, album and year are stored as received and may be null when they could not be
        // read.
        this.owner.trackInfoArtist = artist;
        this.owner.trackInfoAlbum = album;
        this.owner.trackInfoYear = year;
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
