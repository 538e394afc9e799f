/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, while cancel intents are acted on at once in onStartCommand on the main
 * thread. Progress is kept in the status field and also committed to private SharedPreferences, so
 * the static readStatus helpers can report it to other components without a service instance. A
 * loaded or expanded playlist is kept in the static currentPlaylist, and every outcome is
 * announced by local broadcast. Expanding and saving both work on currentPlaylist, so a load (or
 * setCurrentPlaylist) must come first.
 */
package com.minoto.TravisScott;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599112_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.minoto.TravisScott.Audio599112.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.minoto.TravisScott.Audio599112.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.minoto.TravisScott.Audio599112.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.minoto.TravisScott.Audio599112.PlaylistManager.action.SAVE";
    /**
     * Key that setStatus writes the enum name under and readStatus reads back.
     */
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance while the process lives; set after a
     * successful load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcast;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it is never cleared, so every later load or expand in this instance takes its
     * cancelled path.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    public Audio599112_PlaylistManager() {
        super("Audio599112_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns the age check off, because loadPlaylist only applies it when the value
     * is positive; a load intent without this extra gets one day (86400000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio599112_PlaylistManager.class);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the age check passed, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way; on
     * cancel or a failure without an exception it returns null and leaves the status the caller
     * set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // Taken before loading, so the age is measured from the start of the request; with
                // a max age of 86400000 and a file stamped two days earlier, age is 172800000 and
                // the result is STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // A positive max age rejects files that are too old or dated in the future
                    long age = now - this.loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told on the worker thread, before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file setStatus writes, so any context of the app can use it; a
     * missing key gives UNKNOWN, and a stored string that is no PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.minoto.TravisScott.Audio599112.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PREFERENCE_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The preferences file name used in this class with a trailing dot.
     */
    public static String getPreferencesPrefix() {
        return "com.minoto.TravisScott.Audio599112.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input ends in ERROR_SAVING and an error broadcast; otherwise the status is
     * SAVING while writing, then SAVED plus a PLAYLIST_SAVED broadcast carrying the file name, or
     * ERROR_SAVING if an IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader, so onDestroy sees this one and, because the status is SAVING,
        // leaves it to finish.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", fileName);
            this.localBroadcast.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set before the commit, and broadcastError reads the field, so callers always
     * set the status before broadcasting; commit writes synchronously, so a readStatus right after
     * sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.minoto.TravisScott.Audio599112.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFERENCE_STATUS, playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries whatever status the caller just set, such as CANCELLED_LOADING or
        // ERROR_EXPANDING.
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcast.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Based on the persisted status, so it stays true until the next setStatus overwrites LOADING
     * or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every branch there ends in a broadcast.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished load, but let a running save complete
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        boolean saveAfterExpanding;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before the file name is checked, so isLoadingOrExpanding is already true
            // while the load runs.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
            // Checked after loading, so a cancel from onStartCommand wins even if a playlist was
            // read; an expander cancelled earlier in this instance also counts.
            if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            } else if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Set before the broadcast so receivers calling getCurrentPlaylist get the new
                    // playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.localBroadcast.sendBroadcast(loadedIntent);
                    return;
                }
                return;
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING when the loader failed without throwing.
                notLoadedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", fileName);
                this.localBroadcast.sendBroadcast(notLoadedIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist, control skips to the end of this branch and reports
            // ERROR_EXPANDING with neither file name nor id.
            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist != null) {
                String playlistId = loadedPlaylist.id;
                // Each of the four array ids defaults to 0 when the extra is absent; 0 is not a
                // valid resource id, so callers supply all four.
                int filesResId = intent.getIntExtra("com.minoto.TravisScott.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.minoto.TravisScott.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.minoto.TravisScott.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.minoto.TravisScott.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off, but a null one does not; savePlaylist then
                // ends in ERROR_SAVING.
                if ("".equals(fileName)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra("com.minoto.TravisScott.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // Checked before any array is read, so an earlier cancel does no expansion work.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    playlist = null;
                    return;
                } else if (loadedPlaylist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The expander starts from the current playlist's id and title and copies
                        // its other metadata, so the built playlist keeps them alongside the added
                        // tracks.
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = loadedPlaylist.author;
                            this.expander.info = loadedPlaylist.info;
                            this.expander.description = loadedPlaylist.description;
                            this.expander.artwork = loadedPlaylist.artwork;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                }
                // Checked again after the build, since onStartCommand may cancel the expander
                // while tracks are being added.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the result. currentPlaylist switches to it just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the loaded one here, so a save right
                        // after writes the expanded version.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.localBroadcast.sendBroadcast(expandedIntent);
                    }
                    // With saving on, the status goes EXPANDED, then SAVING, then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current; a null playlist or missing file name ends in ERROR_SAVING
            // inside savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME"));
        } else {
            // Cancel intents still arrive here after onStartCommand has already handled them, so
            // nothing is left to do.
            ACTION_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled immediately instead of waiting in the work queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag and the cancel requests are set before stopSelf, so onDestroy and the
            // worker thread both see the cancellation.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, cancel included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
