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

/**
 * Loads, expands and saves the playlist in a background service and reports each
 * result through local broadcasts. The playlist instance is kept in a static field so
 * that receivers of the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts can read it.
 * 
 * @see IntentService
 * @see Playlist
 */
public class Audio599108_PlaylistManager extends IntentService {

	// stash the playlist instance in a static member for easy access across classes
	private static Playlist currentPlaylist;

	// sends intents out to any receiver whenever the playlist's state changes
	private LocalBroadcastManager broadcastManager;

	// signal that an operation was cancelled
	private volatile boolean cancelled;

	// last status, also reported in error broadcasts
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Creates an intent that loads the playlist from the given file, accepting a
	 * playlist of any age.
	 * 
	 * @param ctx
	 *            Context for the intent
	 * @param filename
	 *            String: the playlist file to load
	 * @return Intent to start this service with.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		// MAX_AGE_MILLISECS of 0 turns off the age check in loadPlaylist. The value must stay a
		// long (0l): getLongExtra does not return an int extra and would fall back to its 24-hour
		// default.
		final Intent intent = new Intent("com.minoto.TravisScott.Audio599108.PlaylistManager.action.LOAD", null, ctx, Audio599108_PlaylistManager.class);
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	} // createLoadIntent().

	/**
	 * Retrieves the playlist currently stashed by this service.
	 * 
	 * @return Playlist object that is currently stashed
	 */
	static Playlist getCurrentPlaylist() {
		// Set only after a successful load or expansion; it keeps its old value after an error or
		// cancel, and is null before the first success.
		return Audio599108_PlaylistManager.currentPlaylist;
	} // getCurrentPlaylist().

	/**
	 * This prefix ends with a dot, unlike the preferences file name used by getStatus and
	 * setStatus, so the two are not interchangeable.
	 */
	public static String getPreferencesPrefix() {
		return "com.minoto.TravisScott.Audio599108.PlaylistManager.";
	}

	/**
	 * Returns the playlist status most recently saved to the shared preferences by
	 * this service.
	 * 
	 * @see Audio599108_PlaylistManager#setStatus(PlaylistStatus)
	 * @return The status stored under the key &quot;STATUS&quot;, or
	 *         PlaylistStatus.UNKNOWN if none was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus currentStatus = null;
		// Same file and key that setStatus writes, so any component in the app can read the
		// service's last status.
		final SharedPreferences sharedPref = ctx.getSharedPreferences(
				"com.minoto.TravisScott.Audio599108.PlaylistManager", MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				final String statusId = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				currentStatus = PlaylistStatus.valueOf(statusId);
			}
		}
		if (currentStatus == null) currentStatus = PlaylistStatus.UNKNOWN;
		return currentStatus;
	} // getStatus().

	/**
	 * @return True if the stored status is PlaylistStatus.EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the stored status is PlaylistStatus.LOADING or
	 *         PlaylistStatus.EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the stored status is PlaylistStatus.SAVING or
	 *         PlaylistStatus.EXPANDING.
	 */
	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as saving, since an EXPAND intent with SAVE_AFTER_EXPANDING ends
		// in savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Set up a broadcast manager. **/
	@Override public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate().

	@Override public void onDestroy() {
		// A running save is not cancelled, so it can finish writing the file; the expander is
		// cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Saves the given playlist to the given file and broadcasts the result.
	 * 
	 * @param playlist
	 *            Playlist: the playlist to save
	 * @param filename
	 *            String: the saved playlist filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				// The return skips the error broadcast below; an IOException falls through to it.
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist().

	/** Loads, expands or saves the playlist in a background thread from an intent. **/
	@Override protected void onHandleIntent(final Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, so CANCEL has to act in
		// onStartCommand instead.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.minoto.TravisScott.Audio599108.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME");
				final long maxAge24Hrs = intent.getLongExtra(
						"com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge24Hrs);
					// Cancellation takes precedence: even a successfully loaded playlist is
					// discarded and reported as CANCELLED_LOADING.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can call
							// getCurrentPlaylist() right away.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells STALE, NOT_FOUND and ERROR_LOADING apart; it stays
						// LOADING when the loader failed without throwing.
						notLoadedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.minoto.TravisScott.Audio599108.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// check to see if there is a playlist instance to expand or else there's no point
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expanded = null;
				if (playlist != null) {
					playlistId = playlist.id;

					// All four resource ID extras default to 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so callers must
					// supply every one.
					final int filesKey = intent
							.getIntExtra("com.minoto.TravisScott.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesKey = intent.getIntExtra(
							"com.minoto.TravisScott.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsKey = intent
							.getIntExtra(
									"com.minoto.TravisScott.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesKey = intent
							.getIntExtra("com.minoto.TravisScott.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.minoto.TravisScott.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which passes this check; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.minoto.TravisScott.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								playlistExpander.duration = playlist.duration;
								playlistExpander.type = playlist.type;
								playlistExpander.path = playlist.path;
								playlistExpander.length = playlist.length;
								expanded = playlistExpander.addTracks(res.getStringArray(filesKey), res.getStringArray(titlesKey), res
										.getStringArray(descriptionsKey), res
										.getStringArray(trackTypesKey)).build();
							}
						}
					}
					// Checked after build(), so a cancel during expansion discards any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stored one before the broadcast
							// goes out.
							setCurrentPlaylist(expanded);
							expandedIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.minoto.TravisScott.Audio599108.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent
						.getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.minoto.TravisScott.Audio599108.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	} // onHandleIntent().

	/**
	 * Loads a playlist from a given filename and records the resulting status.
	 * 
	 * @param filename
	 *            String: the filename of the playlist
	 * @param maxAgeMS
	 *            long: the maximum allowable age of the playlist in milliseconds; 0 or
	 *            less accepts any age.
	 * @return Playlist: the loaded playlist, or null if it is stale, the operation was
	 *         cancelled or no playlist could be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		long timeLoaded = 0l;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before loading. For example, with maxAgeMS 86,400,000 and a
				// file stamped 25 hours earlier, age is 90,000,000 ms and the playlist is STALE.
				timeLoaded = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = timeLoaded - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale;
					// when maxAgeMS is 0 or less, no age is rejected.
					if (maxAgeMS > 0l && (age < 0l || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A cancelled or failed load returns null here without setting any status.
				return playlist;
			} catch (final FileNotFoundException ex) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException ex) {
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	} // loadPlaylist().

	/**
	 * Stores the status in this service and in the shared preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(
				"com.minoto.TravisScott.Audio599108.PlaylistManager", MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() blocks until the value is written; this runs on the worker thread.
				editor.commit();
			}
		}
	} // setStatus().

	/**
	 * Sends an error broadcast with the last-recorded status.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must be called before this method.
		errorIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	} // broadcastError().

	/** Stashes the playlist in a static member of this service. **/
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio599108_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Sets the <b>cancelled</b> flag, cancels running work and stops the service when
	 * the cancel intent is received.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.minoto.TravisScott.Audio599108.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while the worker may be busy; the volatile flags
				// let the running load or expand see the cancel.
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// stopSelf leads to onDestroy, which cancels the loader and expander again.
				stopSelf();
			}
		}
		// The CANCEL intent still gets queued here and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand().

	/**
	 * Constructs the IntentService with the name of its worker thread.
	 * 
	 * @see IntentService#IntentService(String)
	 */
	public Audio599108_PlaylistManager() {
		// The name given here becomes the name of the worker thread.
		super("Audio599108_PlaylistManager");
	}
} // class Audio599108_PlaylistManager.
