/*
 * Tests how Playlist moves through its tracks, how its save and load keep order, current track and
 * repeat mode, and when building it from a playlist file fails. The first tests work on playlists
 * made in memory by a helper; the later ones use the app's files under Robolectric. The last test
 * rewrites a saved file, runs the playlist manager service, and reads the status it broadcasts
 * when it won't load the file. The helper that runs the service registers its receiver before
 * starting the service and removes it only after an answer has arrived.
 */
package com.minoto.TravisScott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application context; its file storage backs the save and load calls and the
     * manager service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist whose tracks are the given strings, with the same string in all three
     * string arrays and type "asset" for each, so playlist("a", "b", "c") has three tracks at
     * indexes 0, 1 and 2.
     */
    private static Playlist playlist(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return expander.addTracks(files, files, files, types).build();
    }

    @Test
    public void trackEndFollowsTheRepeatModeWhileManualStepsGoRound() {
        Playlist playlist = playlist("a", "b", "c");
        playlist.setCurrentIndex(2);
        // At the last track with the default repeat mode, a track ending returns false and the
        // index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track: advance returns true and the index is still 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Stepping by hand wraps even with repeat OFF: previous from 0 goes to 2, and a manual
        // advance from 2 goes back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeVisitsEveryTrackOnceInTheShuffledOrder() {
        Playlist playlist = playlist("a", "b", "c", "d", "e");
        playlist.shuffle();
        playlist.mode = Playlist.PlaylistMode.SHUFFLE;
        // Starting at -1 lets the first advance land on the first track of the shuffled order, so
        // the loop sees all five.
        playlist.setCurrentIndex(-1);
        boolean[] seen = new boolean[5];
        // Each advance must reach an index not seen yet, and the loop ends when advance returns
        // false; the checks below then require all five indexes to have been seen.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertFalse(seen[playlist.getCurrentIndex()]);
            seen[playlist.getCurrentIndex()] = true;
        }
        for (boolean track : seen) {
            assertTrue(track);
        }
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsOrderAndCurrentTrack() throws IOException {
        Playlist playlist = playlist("a", "b", "c");
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Taken after the save, so a timestamp written at save time is at most this value and, on
        // a normal run, less than 60000 ms older.
        long before = System.currentTimeMillis();
        loader.load(context, "list.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loader.timestamp <= before && loader.timestamp > before - 60000);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The "asset" type given by the helper comes back as AudioItem.Source.ASSET after loading.
        assertEquals(AudioItem.Source.ASSET, loaded.getItem(2).source);
    }

    @Test
    public void aPlaylistFileThatCannotBeReadFailsTheExpansion() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.addTracks(new String[] {"missing.m3u"}, new String[] {"x"}, new String[] {"x"}, new String[] {"playlist"});
        // A track of type "playlist" whose file can't be read makes build return null instead of a
        // playlist.
        assertNull(expander.build());
    }

    /** Runs a load through the manager, as Android runs an IntentService; gives the status it answers. */
    private String notLoadedStatus(Intent load) {
        AppHost host = new AppHost();
        List<Intent> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        // Registering before the service starts means a broadcast the service sends right away is
        // not missed.
        IntentFilter filter = new IntentFilter("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        host.app.startService(load.setClass(context, Audio599100_PlaylistManager.class));
        // Waits until the receiver has collected a broadcast; the receiver is then removed and all
        // services destroyed, so each call starts from scratch.
        host.waitFor(() -> !answers.isEmpty());
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        host.destroyAll();
        return answers.get(0).getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.STATUS");
    }

    @Test
    public void theManagerCallsAnOldOrBrokenFileNotLoaded() throws IOException {
        Playlist playlist = playlist("a");
        new Playlist.PlaylistLoader(playlist).save(context, "Audio599100_playlist.json");
        // One day old: stale for a maximum age of one hour
        String old = new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("Audio599100_playlist.json").toPath()))
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 86400000L));
        // Mode 0 overwrites the file instead of appending to it.
        try (FileOutputStream out = context.openFileOutput("Audio599100_playlist.json", 0)) {
            out.write(old.getBytes());
        }
        Intent load = new Intent("com.minoto.TravisScott.Audio599100.PlaylistManager.action.LOAD")
                .putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599100_playlist.json")
                .putExtra("com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000L);
        assertEquals("STALE", notLoadedStatus(load));

        try (FileOutputStream out = context.openFileOutput("Audio599100_playlist.json", 0)) {
            // Text that isn't a saved playlist makes the same load intent answer ERROR_LOADING
            // instead of STALE.
            out.write("not a playlist".getBytes());
        }
        assertEquals("ERROR_LOADING", notLoadedStatus(load));
    }
}
