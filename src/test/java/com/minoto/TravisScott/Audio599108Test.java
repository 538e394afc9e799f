package com.minoto.TravisScott;

/**
 * Runs the AudioScreenTest jobs on Audio599108, reading the playlist through its manager's
 * getCurrentPlaylist.
 */
public class Audio599108Test extends AudioScreenTest<Audio599108> {
    @Override
    protected Class<Audio599108> screen() {
        return Audio599108.class;
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audio599108_PlaylistManager.getCurrentPlaylist();
    }
}
