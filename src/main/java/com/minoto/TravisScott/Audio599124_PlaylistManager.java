package com.minoto.TravisScott;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one playlist at a time on its worker thread. It
 * reports each outcome as a local broadcast and mirrors its progress in SharedPreferences so other
 * components can poll it through readStatus().
 */
public class Audio599124_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance and is shared with AudioService and
	 * any later LOAD, EXPAND or SAVE request in the same process.
	 */
	private static Playlist loadedPlaylist = null;

	// Used to write to SharedPreferences
	private static final String PLAYLIST_MANAGER_PREFS = "com.minoto.TravisScott.Audio599124.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.minoto.TravisScott.Audio599124.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.minoto.TravisScott.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Data attached to broadcast intents
	// The only reason that the app would broadcast a PM action is that it has
	// loaded, saved, or expanded a playlist, or
	// that an error occurred while trying to load, save, or expand a playlist.
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Data attached to request intents
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcaster to be notified of completed actions.
	private LocalBroadcastManager broadcaster;

	// Flag. Set when a cancel request arrives; checked while a playlist is
	// being loaded or expanded.
	private volatile boolean cancelled;

	// Current status of the manager, also persisted to SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistExpander playlistExpander;

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFS + ".";
	}

	// Initialization
	public Audio599124_PlaylistManager() {
		super("Audio599124_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context,
				Audio599124_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, fileName);

		// Always reload passed playlist
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return playlistIntent;
	}

	// Loads the playlist from the given file.
	// Returns the loaded Playlist or null
	private Playlist loadPlaylist(String fromFileName, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {

			try {
				// Time taken before the load starts, used to compute the
				// playlist's age
				long playlistCreationTime = System.currentTimeMillis();
				
				playlistStore.load(this, fromFileName);

				// Check if user or system interrupted request for load
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					return playlist;

					// Check age of loaded playlist. Consider playlists invalid
					// if they are older than maxAgeMilliSecs ago or created in
					// the future
				}
				else {
					// playlist age in milliseconds
					long playlistAge = playlistCreationTime
							- playlistStore.timestamp;

					// Skipped entirely when maxAgeMilliSecs is 0 or less. A negative age means the
					// creation time lies after the load start and is also treated as stale.
					if ((maxAgeMilliSecs > 0)
							&& ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {
						// A stale playlist is not returned, so the caller broadcasts
						// PLAYLIST_NOT_LOADED with status STALE.
						persistStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						persistStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex) {
				persistStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		final PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistManagerPrefs = context
				.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

		if ((playlistManagerPrefs != null)
				&& (playlistManagerPrefs.contains(STATUS))) {
			String status = playlistManagerPrefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());

			// Enum valueOf() throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus constant name.
			return (PlaylistStatus.valueOf(status));
		}
		return retVal;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		return ((currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		return ((currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create a broadcaster for notifying of completed actions
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Attempt to stop any playlist loading or expanding process currently
		// running
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	// Can be called multiple times within the same service - each is placed in
	// queue to be processed.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// Load playlist from file
			if (ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so isLoadingOrExpanding() reports true as
				// soon as the request is picked up.
				persistStatus(PlaylistStatus.LOADING);

				String inFileName = intent.getStringExtra(EXTRA_FILENAME);

				// Reload by default if playlist older than 24 hours
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if (inFileName == null || "".equals(inFileName)) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inFileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(inFileName, maxAgeMilliSecs);

					// Check if user requested cancellation during loading
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {

						persistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inFileName, null);
					}
					// Loading successful
					else if (playlist != null) {
						if (playlist != null) {
							Intent intentPlaylistLoaded = new Intent();
							intentPlaylistLoaded
									.setAction(BROADCAST_PLAYLIST_LOADED);
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;

							intentPlaylistLoaded
									.putExtra(EXTRA_FILENAME, inFileName);
							intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcaster.sendBroadcast(intentPlaylistLoaded);
						}
					}
					// Loading failed
					else {
						Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentPlaylistNotLoaded
								.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries whatever loadPlaylist() last persisted: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader was interrupted without
						// being cancelled.
						intentPlaylistNotLoaded.putExtra(EXTRA_STATUS,
								status.name());
						intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME,
								inFileName);

						broadcaster.sendBroadcast(intentPlaylistNotLoaded);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = loadedPlaylist;

				if (playlist != null) {
					// Each id falls back to 0, which is not a valid resource id, so all four must
					// be supplied for getStringArray() below to succeed.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					String outFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name is excluded here. A missing (null) name still reaches
					// savePlaylist(), which rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(outFileName))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					Playlist expandedPlaylist;

					// Check if user requested cancellation while playlist was being
					// expanded
					if (cancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					// Expand the playlist
					else if (playlist != null) {
						Resources res = this.getResources();

						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);

							if (playlistExpander != null) {
								// Read track data from resources, then expand
								String[] initTracks = res
										.getStringArray(filesResId);
								String[] initAlbums = res
										.getStringArray(titlesResId);
								String[] initArtists = res
										.getStringArray(descrsResId);
								String[] initTypes = res
										.getStringArray(trackTypesResId);

								// Metadata and existing tracks are copied first, so addTracks()
								// appends the resource tracks to them instead of replacing them.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.tracks = playlist.tracks;
								playlistExpander.artwork = playlist.artwork;

								expandedPlaylist = playlistExpander.addTracks(
										initTracks, initAlbums, initArtists,
										initTypes).build();

							}
							else {
								expandedPlaylist = null;
							}

						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}

					// Check if user requested cancellation during expansion
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Expand successful
					}
					else if (expandedPlaylist != null) {
						persistStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentPlaylistExpanded
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the shared playlist before saving means later SAVE and
							// EXPAND requests act on the expanded version.
							loadedPlaylist = expandedPlaylist;
							intentPlaylistExpanded.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

							broadcaster.sendBroadcast(intentPlaylistExpanded);
						}

						if (saveAfterExpanding) {
							// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							// A poller may never observe EXPANDED.
							savePlaylist(expandedPlaylist, outFileName);
						}
						// Expand failed
					}
					else {
						persistStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				// No playlist to expand
				else {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				persistStatus(PlaylistStatus.SAVING);

				// Saves whatever is currently shared. If nothing is loaded, savePlaylist() reports
				// ERROR_SAVING.
				Playlist toSave = loadedPlaylist;
				String outFileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(toSave, outFileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nop (Cancelled playlist is set in onStartCommand)
			}
		}
	}

	/*
	 * Saves a Playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist toSave, String outFileName) {
		if (toSave == null || outFileName == null || "".equals(outFileName)) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFileName, null);

		}
		else {
			persistStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(toSave);

			/*
			 * Save the playlist to disk, and broadcast that it was saved
			 */
			if (playlistStore != null) {
				try {
					playlistStore.save(this, outFileName);

					persistStatus(PlaylistStatus.SAVED);

					Intent intentPlaylistSaved = new Intent();
					intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);

					intentPlaylistSaved.putExtra(EXTRA_FILENAME, outFileName);

					broadcaster.sendBroadcast(intentPlaylistSaved);
				}
				catch (IOException ioEx) {
					ioEx.printStackTrace();
					persistStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outFileName, null);
				}
			}
		}
	}

	private void persistStatus(PlaylistStatus status) {
		// broadcastError() and the NOT_LOADED broadcast read this field, so the status must be
		// persisted before they are sent.
		this.status = status;

		SharedPreferences playlistManagerPrefs = this.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor prefsEditor = playlistManagerPrefs
					.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, status.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intentError = new Intent();

		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);

		// Error broadcasts report the status persisted just before the call. The file name and id
		// are added only when known.
		intentError.putExtra(EXTRA_STATUS, this.status.name());

		if (playlistFileName != null) {
			intentError.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intentError);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Request that a playlist load or expansion in progress be cancelled.
	// Runs when the cancel intent arrives, before it is queued for
	// onHandleIntent()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
		// takes effect while an earlier request is still being processed instead of waiting behind
		// it.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stops the service right away. onDestroy() then repeats the cancellation for any
				// loader or expander still queued or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
