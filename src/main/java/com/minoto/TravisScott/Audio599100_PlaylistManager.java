/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string array resources, and saving it.
 * updateStatus keeps each job's status both in a field and in private shared preferences, so
 * static helpers can read it from any context. Results go out as local broadcasts. The loaded or
 * expanded playlist sits in a static field that later expand and save jobs read. A cancel intent
 * is caught on the main thread in onStartCommand and flags the loader and expander through
 * volatile fields.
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

public class Audio599100_PlaylistManager extends IntentService {

	/**
	 * Private preference file holding the last status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.minoto.TravisScott.Audio599100.PlaylistManager";

	private static final String ACTION_LOAD = "com.minoto.TravisScott.Audio599100.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.minoto.TravisScott.Audio599100.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.minoto.TravisScott.Audio599100.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.minoto.TravisScott.Audio599100.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.minoto.TravisScott.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.minoto.TravisScott.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.minoto.TravisScott.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.minoto.TravisScott.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.minoto.TravisScott.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.minoto.TravisScott.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.minoto.TravisScott.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.minoto.TravisScott.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio599100_PlaylistManager() {
		super("Audio599100_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
	 * any age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c,
				Audio599100_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null without touching the status when the loader was cancelled or failed. The time
	 * is read before loading. A positive max age rejects a file stamped in the future or older
	 * than that age: with a max age of 1000, a file stamped 1500 before now gives an age of 1500
	 * and STALE.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				} else { 
					long age = now - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}

	/**
	 * Reads the persisted status, not the instance field, so callers need no service instance; the
	 * result is UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.minoto.TravisScott.Audio599100.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio599100_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty argument or an IOException ends in ERROR_SAVING plus an error broadcast.
	 * Only a completed save reaches SAVED and the saved broadcast, which carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !""
				.equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the caller broadcasts.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it stands, so callers set the failing status with updateStatus
	 * first. Filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		switch (readStatus(cw)) {
		case EXPANDING:
			return true;
		}
		return false;
	}

	/**
	 * These helpers go through readStatus and so reflect the last persisted status, not this
	 * instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		switch (readStatus(cw)) {
		case LOADING:
		case EXPANDING:
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		switch (readStatus(cw)) {
		case SAVING:
		case EXPANDING:
			return true;
		}
		return false;
	}
	/**
	 * onStartCommand writes these volatile fields on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * It is static, so it outlives each service instance; load and expand set it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

	private static final String PREF_STATUS = "STATUS";

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a pending or running loader
		// or expander is marked cancelled as the service stops.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Without the extra, the max age defaults to 86400000 ms, which is one day.
				final long maxAgeMilliseconds = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);
					// A cancel from the service flag, the loader or the expander wins over any
					// result.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) { 
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(
										EXTRA_FILENAME, filename);
								loadedIntent.putExtra(
										EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
							return;
						} else { 
							// A null result without a cancel reports the status loadPlaylist left,
							// such as STALE or NOT_FOUND.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS,
									status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else { 
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else { 
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from the last load or expand; without one it
				// ends in ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The four ids name string array resources that are handed together to
					// addTracks.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename still reads the flag, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander takes the current playlist's id and name and copies
								// its title, author, description and category, so the built
								// playlist keeps them.
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expandedPlaylist = expander.addTracks(files,
											titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// Only a cancelled expander leads to CANCELLED_EXPANDING here; a missing
					// expander or a null build gives ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist == null) {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						} else {
							// AudioService is told first, then currentPlaylist is replaced and the
							// broadcast sent; any save comes last and uses the same filename
							// extra.
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent
										.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager
										.sendBroadcast(expandedIntent);
							}
							if (save) {
								savePlaylist(expandedPlaylist,
										filename);
							}
						}
						return;
					} else { 
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { 
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and saves whatever currentPlaylist holds now,
				// reporting an error if that is null.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A cancel acts here because the worker thread may be busy with a queued job. The
			// intent still reaches the queue through super, where onHandleIntent does nothing with
			// it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
