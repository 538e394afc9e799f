package com.minoto.TravisScott;

/**
 * Runs the AudioScreenTest jobs on Audio599112, reading the playlist through its manager's
 * getCurrentPlaylist.
 */
public class Audio599112Test extends AudioScreenTest<Audio599112> {
    @Override
    protected Class<Audio599112> screen() {
        return Audio599112.class;
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audio599112_PlaylistManager.getCurrentPlaylist();
    }
}
