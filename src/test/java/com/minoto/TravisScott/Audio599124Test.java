package com.minoto.TravisScott;

/**
 * Runs the AudioScreenTest jobs on Audio599124, reading its manager's playlist through
 * getLoadedPlaylist instead.
 */
public class Audio599124Test extends AudioScreenTest<Audio599124> {
    @Override
    protected Class<Audio599124> screen() {
        return Audio599124.class;
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audio599124_PlaylistManager.getLoadedPlaylist();
    }
}
