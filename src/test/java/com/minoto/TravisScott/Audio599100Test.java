package com.minoto.TravisScott;

/**
 * Runs the AudioScreenTest jobs on Audio599100, reading the playlist through its manager's
 * getCurrentPlaylist.
 */
public class Audio599100Test extends AudioScreenTest<Audio599100> {
    @Override
    protected Class<Audio599100> screen() {
        return Audio599100.class;
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audio599100_PlaylistManager.getCurrentPlaylist();
    }
}
