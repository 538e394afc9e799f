package com.minoto.TravisScott;

final class Audio599124$17 implements TrackInfoCallback {
    final Audio599124 owner;
    final AudioItem item;

    Audio599124$17(Audio599124 audio599124, AudioItem audioItem) {
        this.owner = audio599124;
        this.item = audioItem;
    }

    @Override // com.minoto.TravisScott.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideProgress();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.updateRefreshMenu();
        this.owner.showDialog(2);
    }
}
