package com.minoto.TravisScott;

final class Audio599124$18 implements Runnable {
    final Audio599124 owner;
    final AudioItem item;

    Audio599124$18(Audio599124 audio599124, AudioItem audioItem) {
        this.owner = audio599124;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideProgress();
        this.owner.updateRefreshMenu();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
