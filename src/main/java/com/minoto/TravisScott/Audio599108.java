package com.minoto.TravisScott;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Implements the track click, track context menu and button click callbacks itself, so the adapter
 * and every control button route straight back into onItemClick, onCreateContextMenu and onClick.
 */
@SuppressWarnings("unused")
public class Audio599108 extends AndromoActivity implements PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnItemContextMenuListener, View.OnClickListener {

    /**
     * Returned as the analytics activity type; getEventName lowercases it and appends a suffix, so
     * "Audio" becomes "audio_event".
     */
    private static final String ANALYTICS_EVENT_CATEGORY = "Audio";

    // Identifiers of collections of files (baked-in or downloaded)
    private static final String PLAYLIST_IDENTIFIER = "Audio599108/playlist_1039571_702461_599108";

    /**
     * Passed as the save-after-expanding extra of every expand request sent by expandPlaylist.
     */
    private static final boolean SAVE_PLAYLIST_INTENT_AFTER_EXPANDING = true;

    /**
     * Request codes for the storage permission; each one also picks the RingtoneManager type when
     * the grant comes back in onRequestPermissionsResult, and is held in pendingPermissionType
     * while a request is open.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the storage check for the stored request.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Sound type and track index of a sound request that is waiting on a dialog or a permission
     * result; -1 in either means no request. Both are saved in onSaveInstanceState and read back
     * in onCreate so a request survives recreation.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Cancelled with interruption and cleared in onStop through stopCacheSyncTask.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Flags that decide which entries onCreateContextMenu adds and which selections
     * onContextItemSelected acts on; shareAsAction also decides in onCreateOptionsMenu whether the
     * share item is pinned to the toolbar or removed from the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private static boolean sDefaultEnabled = true;

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate sets the default label id, which the share text passes to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
	/**
	 * Used in onToolbarSwatchReady as the background of the music controls bar.
	 */
	private int toolbarColor; // Toolbar's color (background)

	/**
	 * Ids of the two managed dialogs: DIALOG_TRACK_INFO shows the collected fields, and
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the metadata
	 * lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Local broadcast bus for the three receivers; it is set in onCreate, which always runs before
	 * onStart registers them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Last text passed to setTrackTitle; compared with the no-track string to decide whether a
	 * stopped player clears the title, and saved across recreation.
	 */
	private String statusText;

	/**
	 * Inflated by onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads the
	 * scroll position of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is up; its OK button and cancel clear it. trackInfoScrollY
	 * holds the description scroll so it can be restored after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel it;
	 * pendingTrack is the track the lookup is for and is saved across recreation.
	 */
	MetadataTask infoTask;
	AudioItem pendingTrack;
	/**
	 * Values shown by the track info dialog, filled by TrackInfoListener or fillStreamTrackInfo
	 * and saved in onSaveInstanceState.
	 */
	String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
	/**
	 * Url whose stream lookup failed with error -3 or -1; isNewTrackUrl rejects it, so the next
	 * info request for that url skips the lookup. Being volatile, a write from another thread is
	 * seen by the UI thread.
	 */
	volatile String lastFailedUrl;

	/**
	 * Set when the binding connects and cleared in onDestroy; each use checks it for null because
	 * clicks and broadcasts can arrive before the connection.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection; the download, rewind and delete menu actions call it directly
	 * when it is set and fall back to plain service intents when it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * True when the track resources call for expansion by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart reloads it, and is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for track 0 to start once both the playlist and the service are ready;
	 * retainingConfig is set when a configuration change retains state and cleared in onPause.
	 */
	private boolean autoPlayPending, retainingConfig;
    private boolean cacheBound;
    private CacheSession cacheSession;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private ImageButton playButton, pauseButton;
	private TextView titleView, currentTimeView, totalTimeView;
    /**
     * Tints for the control icons: selectedTint marks the buttons and active modes, normalTint the
     * inactive mode icons. Both start with the same value and are replaced in applyToolbarTheme.
     */
    private int selectedTint = 0xdfffffff, normalTint = 0xdfffffff;

	/**
	 * The refresh menu item, null until onCreateOptionsMenu keeps it. progressWhenReady records a
	 * spinner request made before the menu exists, and needRefresh decides whether the item stays
	 * in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean progressWhenReady, needRefresh;
	/**
	 * Created once by showToast and reused, so each message updates one toast.
	 */
	private Toast toast = null;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound turns true once onServiceConnected has run; bindingStarted marks a bindService
	 * call in flight, so onStart does not bind twice and onStop unbinds even before the connection
	 * arrives.
	 */
	private boolean serviceBound = false, bindingStarted = false;
    private SeekBar seekBar;

	/** Handler bound to the UI thread */
	private final Handler handler = new Handler();

	/**
	 * Runs a sound request once storage write permission is granted. With the grant already there
	 * the sound is set at once; otherwise the system request is made, after a confirm dialog when
	 * a rationale is due, and onRequestPermissionsResult finishes the job using the type as
	 * request code. type and index are stored first so the result callback, or a recreated
	 * activity, knows which track and sound type were asked for.
	 */
	private void checkStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user *asynchronously*
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type becomes the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm requests apart.
                                ActivityCompat.requestPermissions(Audio599108.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the dialog drops the pending request, so
                                // no later result can act on it.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Example: type 2 with index 4 sets the fifth track as notification sound.
                case PERMISSION_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here only on the granted path; on the request paths the fields stay set
            // until onRequestPermissionsResult clears them.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing cacheMaxAgeMillis
	 * on as the maximum age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long cacheMaxAgeMillis) {
		Intent intent = new Intent("com.minoto.TravisScott.Audio599108.PlaylistManager.action.LOAD",
				null, this, Audio599108_PlaylistManager.class);
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599108_playlist.json");
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeMillis);
		startService(intent);
	}

	/**
	 * Swaps the refresh item for a progress spinner. Before onCreateOptionsMenu has stored the
	 * item it only sets progressWhenReady, which onCreateOptionsMenu checks to show the spinner
	 * later.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item, if there is one, and drops any deferred spinner request.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Each tick toggles the current time label between visible and hidden, so the label blinks
	 * while playback is paused; stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible)
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = (!blinkVisible);
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Copies the service position to the seek bar and the current time label, then reposts itself
	 * after 1000 ms while the service still plays. A position of -1 means none is known: the label
	 * shows 0:00 while the bar receives -1.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
              int position = audioService.getPosition();
              if (position != -1) {
                seekBar.setProgress(position);
                String timeText = TimeFormatter.format(position);
                setCurrentTime(timeText);
              } else {
                seekBar.setProgress(position);
                String timeText = "0:00";
                setCurrentTime(timeText);
              }
			  if (audioService.isPlaying()) {
                // Rescheduling only while playing ends the loop by itself once playback pauses or
                // stops.
                seekBar.postDelayed(progressRunnable, 1000);
			  }
			}
		}
	};

	// Receiving messages from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Maps AudioService broadcasts onto the controls. Every broadcast is ignored unless the
		 * service plays this screen's playlist, so playback of another list does not move this
		 * seek bar. STATE_CHANGED sets the buttons, blinking and time; POSITION_CHANGED moves the
		 * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts the error text in the
		 * title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String stateText;

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.minoto.TravisScott.broadcast.STATE_CHANGED".equals(action)) {
				stateText = intent.getStringExtra("com.minoto.TravisScott.extra.STATE");
				intent.getIntExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a null or unknown name, so the
				// sender must put a valid PlaybackState name in the state extra.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
				// While buffering the pause button already shows and the time goes back to 0:00,
				// since the new track has not started yet.
				case Preparing:
					// Buffering
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);

					stopBlinking();

					if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

					setCurrentTime("0:00");
					break;
				case Playing:
					updateControls();

                    updatePlayPauseButtons(true);

                    stopBlinking();

					break;
				// Paused starts the blink timer on the current time label; Preparing, Playing and
				// Stopped stop it again.
				case Paused:
                    updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;
				case Stopped:
					// onStop clears the seek bar reference, so it is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
                  if (seekBar != null) {
                    seekBar.setProgress(0);
                  }
					setCurrentTime("0:00");

                  updatePlayPauseButtons(false);

					stopBlinking();

					// Clears the title unless it already shows the no-track text, so a stopped
					// player does not keep showing the last track name.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

                  break;
				default:
					break;
				}

				// Each state change redraws the whole list so every row can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.minoto.TravisScott.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.minoto.TravisScott.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
			} else if ("com.minoto.TravisScott.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				stateText = intent.getStringExtra("com.minoto.TravisScott.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string. Non-empty text is blanked while the
				// service is stopped, unless the title already shows the no-track string.
				if (stateText == null || stateText.length() == 0) {
					stateText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							stateText = "";
						}
					}
				}
				setTrackTitle(stateText);
			} else if ("com.minoto.TravisScott.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.minoto.TravisScott.broadcast.ERROR".equals(action)) {
				stateText = intent.getStringExtra("com.minoto.TravisScott.extra.ERROR_MESSAGE");
				if (stateText != null) {
					setTrackTitle(stateText);
				}
			}
		}
	}

	// Receiving messages from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Reconciles the cache service's records with the playlist and the current playback off the UI
	 * thread, returning true when any record changed so that onPostExecute redraws the list. The
	 * activity field has to be set before execute, since doInBackground reads everything through
	 * it.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		// Cache-related activities must run in their own task so as not
		// to block the UI
		Audio599108 activity;
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			// Needs both the playlist and the cache service. Without the audio service the second
			// loop below runs the same file checks but none of the playback steps.
			if (activity.playlist != null && activity.cacheService != null) {
				// Load cache settings in this background thread
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean backgroundDownloads = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another playlist, playingItem is the empty item, so
					// no row of this list counts as playing.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playingPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						// Checked on each item so cancel(true) from stopCacheSyncTask ends the
						// scan early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.url;
							boolean playing = item.isSameItem(playingItem);

							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A keep-offline record keeps its flag only while caching is on
								// and its local file exists; otherwise the flag is cleared.
								if (cacheItem.keepOffline) {

									boolean validCachePath = (cacheEnabled && activity.cacheService != null
											&& cacheItem.localPath != null
											&& cacheItem.localPath.length() > 0
											&& new File(activity.cacheService.getLocalPath(cacheItem.localPath)).exists());

									if (!validCachePath) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// A downloaded record without the keep flag: an existing file
									// gains the flag, a missing one sets the record back to NONE.
									// Either way the record counts as changed.
									boolean validCachePath = (cacheEnabled && activity.cacheService != null
											&& cacheItem.localPath != null
											&& cacheItem.localPath.length() > 0
											&& new File(activity.cacheService.getLocalPath(cacheItem.localPath)).exists());

									if (validCachePath) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;

								}

								CacheItem.CacheState requestedState = cacheItem.state;

								// Queued items are downloaded here only while background downloads
								// are enabled, and never when the item is not downloadable or is a
								// live stream.
								if (backgroundDownloads && requestedState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.url);
									}
								} else if (requestedState == CacheItem.CacheState.PLAYING
										|| requestedState == CacheItem.CacheState.STREAMING) {
									// A record still marked playing or streaming is set to STOPPED
									// unless it is the item the service is playing from this
									// playlist.
									if (!playingPlaylist || !playing) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The playing item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves the
							// record as it is.
							if (playingPlaylist && playing) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state;
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}

									activity.cacheService.setItemStatus(uri, state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// audioService is null

					int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.url;

								if (activity.cacheService.isTracked(uri)) {
									CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

									if (cacheItem.keepOffline) {

										boolean validCachePath = (cacheEnabled && activity.cacheService != null
												&& cacheItem.localPath != null
												&& cacheItem.localPath.length() > 0
												&& new File(activity.cacheService.getLocalPath(cacheItem.localPath)).exists());

										if (!validCachePath) {
											activity.cacheService.setItemFlag(uri, false);
											changed = true;
										}

									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

										boolean validCachePath = (cacheEnabled && activity.cacheService != null
												&& cacheItem.localPath != null
												&& cacheItem.localPath.length() > 0
												&& new File(activity.cacheService.getLocalPath(cacheItem.localPath)).exists());

										if (validCachePath) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;

									}
								}
							}
						}
				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Skips the redraw when the task was cancelled or nothing changed.
			if (!isCancelled() && result) {
				// Changes were made to the cache so update the list
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Cancels with interruption and drops the reference, so a later start begins from a new task.
	 */
	private void stopCacheSyncTask() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	}

	/** Hands a newly loaded playlist to the running AudioService, keeping its current track */
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist runningList = audioService.getPlaylist();
			if (runningList != null) {
				// When the running list is not equal to this screen's playlist, it is replaced
				// only if isSamePlaylist accepts the new one, and the playing position is carried
				// across.
				if (!runningList.isEqualTo(playlist)) {
					if (!runningList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The running list's current index is trusted only when its item matches the
					// service's current item; otherwise the service item is searched in the new
					// list, first by item and then by url, giving -1 when absent or when the
					// service has no item.
					int playingIndex = runningList.getCurrentIndex();
					if (playingIndex == -1
							|| !AudioItem.areSame(runningList.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							playingIndex = newPlaylist.indexOf(serviceItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUrl(serviceItem.url);
							}
						} else {
							playingIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// untouched.
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// Copies the service's playback state into the new list so its rows show the right
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no list or an equal one; startPosition is reset to
			// 0 here as everywhere else a playlist is handed to the service.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Receiving events from PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's replies. LOADED and EXPANDED take the manager's current
		 * playlist, reapply the stored repeat and shuffle modes, hand it to the service and
		 * redraw; NOT_LOADED starts an expansion; an ERROR while expanding hides the spinner.
		 * SAVED and the other error kinds change nothing here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service receives the new list again
                // below only if it had no list or was running the old one.
                boolean audioUpdated = false;
                if (audioService != null) {
                    Playlist runningList = audioService.getPlaylist();
                    if (runningList == null || runningList.isSamePlaylist(playlist)) {
                        audioUpdated = true;
                    }
                }

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio599108_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes come from preferences rather than from the loaded file, so the user's
					// last choice is kept.
					playlist.repeatMode = repeatMode;
					playlist.mode = playlistMode;

                    attachPlaylistToService(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the loaded path sends a save request; the expand request already
					// carries its own save-after-expanding flag.
					savePlaylist();

					if (audioUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
				}

			} else if ("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that cannot be loaded is rebuilt by expanding the track resources.
				expandPlaylist();
			} else if ("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioUpdated = false;
                if (audioService != null) {
                    Playlist runningList = audioService.getPlaylist();
                    if (runningList == null || runningList.isSamePlaylist(playlist)) {
                        audioUpdated = true;
                    }
                }

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				Playlist loadedPlaylist = Audio599108_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = playlistMode;

                    attachPlaylistToService(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshItem();

			} else if ("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusValue = intent.getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws for an unknown status name, so the manager has to send a
					// valid PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.minoto.TravisScott.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * On connection takes the service from the binder's weak reference and syncs both ways: if the
	 * service runs a non-empty list that isSamePlaylist accepts, this screen adopts that object;
	 * if it runs nothing or an empty list, it receives this playlist. A pending auto-play then
	 * starts, either the track from the launching intent or track 0, and the mode indicators are
	 * refreshed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            ServiceBinder binder = (ServiceBinder) ibinder;
            // The weak reference may already be cleared, leaving audioService null, which the
            // checks below allow for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

			updateControls();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {

                Playlist runningList = audioService.getPlaylist();
                if (runningList != null && runningList.size() != 0) {
                    if (playlist.isSamePlaylist(runningList)) {
                        // Sharing one object keeps the current index and order of this screen and
                        // the service in step.
                        playlist = runningList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(runningList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

				// autoPlayTrack comes from the AutoPlayTrack intent extra; resetting it to -1
				// after use keeps a later connection from playing it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
		@Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

	/**
	 * Takes the cache service from the binder, points it at the shared cache file and then calls
	 * mergeAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            ServiceBinder binder = (ServiceBinder) ibinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio599108_cache.dat");
        }
		@Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and the session are cleared; cacheService keeps its reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

	/**
	 * Looks the view up lazily, since the controls come from a ViewStub inflated in onCreate, and
	 * skips the update when the layout has no such view.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}

	}

	/**
	 * Same lazy lookup as setTotalTime; onStop does not clear this view, so the blink timer and
	 * stopBlinking keep using the same label.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Stores the text in statusText even when no title view exists, so the saved state and the
	 * no-track checks still see it.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Example: the category "Audio" gives "audio_event".
	 */
	private static String getEventName() {
		return ANALYTICS_EVENT_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Shows pause and hides play only when playing is true and the service plays this screen's
	 * playlist; otherwise play shows. Example: playing true while the service runs another
	 * playlist still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingNow = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
            if (playingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
		if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
            if (playingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

	}

	/**
	 * False for a null url and for the url held in lastFailedUrl.
	 */
	private boolean isNewTrackUrl(String url) {
		return (url != null && !url.equals(lastFailedUrl));
	}

    /** Receives metadata of a local or remote track and shows it */
    static public class TrackInfoListener implements MetadataTaskListener {
        /**
         * Held weakly so a pending lookup does not keep a finished activity alive; a cleared
         * reference drops the result.
         */
        protected final WeakReference<Audio599108> activity;
        protected AudioItem pendingTrack;

        public TrackInfoListener(Audio599108 argActivity, AudioItem argTrack) {
            this.activity = new WeakReference<Audio599108>(argActivity);
            pendingTrack = argTrack;
        }

        /**
         * Clears the lookup state at once, then posts the dialog work to the activity's handler so
         * it runs on the UI thread. An empty title falls back to the item's own title, and the
         * description always comes from the item.
         */
        @Override
        public void onTrackInfoReceived(final String title, final String album, final String artist, final String year) {
            final Audio599108 a = this.activity.get();
            if (a != null) {
                a.infoTask = null;
                a.pendingTrack = null;

                if (a.handler != null) {
                    a.handler.post(new Runnable() {
                        public void run() {
                            a.removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // Example: an empty received title with item title "Intro" shows
                            // "Intro".
                            a.trackTitle = (title != null && title.length() > 0) ? title : pendingTrack.title;
                            a.trackArtist = artist;
                            a.trackAlbum = album;
                            a.trackYear = year;
                            a.trackShoutcast = "";
                            a.trackDescription = pendingTrack.description;
                            a.trackInfoScrollY = 0;
                            a.showingTrackInfo = true;
                            a.showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

	/** Receives the stream properties of a live stream and shows them */
	static class TrackResolveListener implements TrackResolver.TrackResolverListener {
        /**
         * Weak for the same reason as in TrackInfoListener.
         */
        private final WeakReference<Audio599108> activity;
        private AudioItem pendingTrack;
        public TrackResolveListener(Audio599108 argActivity, AudioItem argItem) {
            this.activity = new WeakReference<Audio599108>(argActivity);
            pendingTrack = argItem;
        }
        /**
         * Passes the stream properties to showTrackInfo, which posts the dialog work to the UI
         * thread.
         */
        @Override
        public void onResolved(final DownloadResult metadata) {
            final Audio599108 activity = this.activity.get();
            if (activity != null) {
                activity.showTrackInfo(pendingTrack, metadata);
            }
        }
        /** Keeps the url for the error codes -3 and -1. */
        @Override
        public void onError(final String url, final int errorCode) {
            final Audio599108 activity = this.activity.get();
            if (activity != null && (errorCode == -3 || errorCode == -1)) {
                activity.lastFailedUrl = url;
            }
        }
    }

	/** Closes the progress dialog and tells that there is no track to look up */
	static class TrackInfoErrorRunnable implements Runnable {
        private final WeakReference<Audio599108> activity;
        public TrackInfoErrorRunnable(Audio599108 argActivity) {
            this.activity = new WeakReference<Audio599108>(argActivity);
        }
        /**
         * Posted when the progress dialog is prepared without a pending track; it closes the
         * dialog and shows a toast.
         */
        @Override
        public void run() {
            final Audio599108 activity = this.activity.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
    }

	/** Shows the basic info of a track whose metadata could not be read */
	 static class ResetTrackRunnable implements Runnable {
        private final WeakReference<Audio599108> activity;
        private AudioItem pendingTrack;
        public ResetTrackRunnable(Audio599108 argActivity, AudioItem pendingTrack) {
            this.activity = new WeakReference<Audio599108>(argActivity);
            this.pendingTrack = pendingTrack;
        }
        /**
         * Shows the dialog with only the item's title and description, because a null result makes
         * fillStreamTrackInfo leave the stream block empty.
         */
        @Override
        public void run() {
            final Audio599108 a = this.activity.get();
            if (a != null) {
                a.showTrackInfo(pendingTrack, null);
            }
        }
    }

	/**
	 * Below API 23 writing system settings needs no separate grant, so the answer is true; from
	 * API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result;
		int sdk = android.os.Build.VERSION.SDK_INT;
		if (sdk >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package; onActivityResult continues with the storage check once the grant is there.
	 */
	private void checkWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.minoto.TravisScott"));
						startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
						break;
                    }
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
                    }
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
            public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	/**
	 * Only the write-settings result is handled. With the grant and a pending request the storage
	 * check runs next; without it the request is dropped. The result code is not read;
	 * canWriteSettings is asked again instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					// Check storage permission for pending write settings permission
					if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
						checkStoragePermission(pendingPermissionType, pendingPermissionIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				break;
            }
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes a storage request: a grant sets the sound for pendingPermissionIndex with the type
	 * that matches the request code, and a denial does nothing. The pending fields are cleared
	 * afterwards in every case, including unknown codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
            }
			case PERMISSION_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
            }
			case PERMISSION_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
                break;
            }
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Tints the shuffle icon with selectedTint while shuffling; sequential mode resets the
	 * drawable and uses normalTint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Picks the repeat-one or plain repeat icon; ONE_TRACK and ALL_TRACKS end with selectedTint,
	 * OFF with normalTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView item = (ImageView)findViewById(R.id.indicator_repeat);
		if (item != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					item.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					item.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					item.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					item.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					item.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					item.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					item.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    /**
     * Publishes the current playlist to the manager's static holder before starting the SAVE
     * action with the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.minoto.TravisScott.Audio599108.PlaylistManager.action.SAVE",
				null, this, Audio599108_PlaylistManager.class);
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599108_playlist.json");
		Audio599108_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Writes the first fully visible row, the playback state name and the current track index to
	 * this activity's own preferences; refreshAdapter later scrolls back to the saved row.
	 * NO_POSITION, as in an empty list, is stored as 0.
	 */
	private void savePlaybackState() {
	      if (layoutManager != null) {
		    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (index == RecyclerView.NO_POSITION) {
	          index = 0;
            }
            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
              SharedPreferences.Editor editor = sp.edit();
              if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, index);
                if (playlist != null) {
                  editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                  int currentIndex = playlist.getCurrentIndex();
                  editor.putInt(CURRENT_TRACK_KEY, currentIndex);
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
              }
            }
          }
	}

	/**
	 * The central guard: true only with a bound service running a playlist that isSamePlaylist
	 * matches with this screen's; broadcasts, buttons and control updates all check it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
		return playing;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no voice; any other type, or a missing telephony manager,
	 * counts as voice capable.
	 */
	private boolean hasVoiceTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE: {
                    // No voice telephony
                    result = false;
                    break;
                }
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_SIP:
                default: {
                    // Has voice telephony
                    result = true;
                    break;
                }
            }
        }
        return result;
	}

	/**
	 * Builds the share text: the title, then whichever of artist, album and year exist in
	 * parentheses separated by commas, then a space and the url for remote items; without a title
	 * the url alone is used. The result is wrapped in the listening_to string. Example: title
	 * "Intro", artist "Band", album "Live" and no year give "Intro (Band, Live)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist, album, year;
				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
                trackInfo = item.title + " (";
                if (hasArtist) {
                    trackInfo = trackInfo + artist;
                    if (hasAlbum) {
                        trackInfo = trackInfo + ", " + album;
                    }
                    if (hasYear) {
                        trackInfo = trackInfo + ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                }
                trackInfo += ")";
				} else {
					trackInfo = item.title;
				}

				boolean isPodcast = item.isRemote();
				if (isPodcast) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.url;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					trackInfo = item.url;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
	 * preferences used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.minoto.TravisScott.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException. The default sits between the cases but only runs for values no
	 * case matches.
	 */
	private String getSoundTypeLabel(int type) {
		String label = "";
        switch (type) {

			case RingtoneManager.TYPE_RINGTONE: {
				label = getString(R.string.ringtone);
				break;
            }
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				label = getString(R.string.notification_sound);
				break;
            }
			case RingtoneManager.TYPE_ALARM: {
				label = getString(R.string.alarm_sound);
				break;
            }

        }
		return label;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, the device has voice telephony; each
	 * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setRingtoneFromItem(int index, int type) {
		boolean externalStorageOk = "mounted".equals(Environment.getExternalStorageState());
		if (externalStorageOk) {
			if (playlist != null) {

				AudioItem selectedItem = (playlist.isValidIndex(index))
							? playlist.getItem(index) : null;

				if (selectedItem != null) {

					if (selectedItem.source.isLiveStream()) {
						String text = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type));
						Toast.makeText(Audio599108.this, text, Toast.LENGTH_LONG).show();
					} else {
						if (hasVoiceTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio599108.this, SetRingtoneService.class);
							intent.putExtra("com.minoto.TravisScott.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.minoto.TravisScott.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.minoto.TravisScott.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(Audio599108.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
						}
					}

				} else {
					Toast.makeText(Audio599108.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(Audio599108.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage is not readable or writable
			String typeLabel = getSoundTypeLabel(type);
			String text = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops the blink and leaves the label shown; it does nothing until the current time view has
	 * been looked up.
	 */
	private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored. The fallbacks to
	 * the playlist or the service apply only when no preferences object comes back; a stored name
	 * that is not a PlaylistMode makes valueOf throw.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistMode playlistMode = null;
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(modeName);
		}

        if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.mode;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
        }

		return playlistMode;
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the default when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Derives both tints and applies them. A color of -1 means none was given, so selectedTint
	 * becomes the primary text color of the toolbar theme when one resolves. normalTint is the
	 * theme's secondary text color derived from selectedTint, or selectedTint itself when no theme
	 * resolves. Play, pause, prev, next and both time labels take selectedTint; shuffle and repeat
	 * take normalTint.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				selectedTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			selectedTint = color;
		}

		normalTint = selectedTint;
		int normalTheme = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);

		if (normalTheme != 0) {
			normalTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, normalTheme), selectedTint);
		}

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(selectedTint);
		}

		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(selectedTint);
		}

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(selectedTint);
		}
	}

	/**
	 * Rebuilds the control bar from the service. With a service playing this screen's playlist the
	 * bar is enabled; with a track it gets range, position, total time and possibly the now
	 * playing title, and the progress loop starts while playing. Otherwise the bar is disabled,
	 * both times read 0:00, the title shows no track and blinking stops. Nothing changes when the
	 * layout has no seek bar.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {

				if (audioService != null && isPlayingCurrentPlaylist()) {
					seekBar.setEnabled(true);

					if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

                      // Replaces the title only when none is set or it shows the no-track text, so
                      // text set by a broadcast, such as an error message, stays.
                      if (titleView == null || statusText == null
                              || statusText.equals(getString(R.string.no_track))) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

                    int pos = audioService.getPosition();
                    String text = "0:00";
                    int progress = 0;
                    // -1 means no position is known and shows as 0:00; the duration below follows
                    // the same rule.
                    if (pos != -1) {
						text = TimeFormatter.format(pos);
						progress = pos;
					}
					seekBar.setProgress(progress);
					setCurrentTime(text);

					int dur = audioService.getDuration();
					text = "0:00";
					if (dur != -1) {
						text = TimeFormatter.format(dur);
					}
					setTotalTime(text);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {

					seekBar.setProgress(0);

				}

				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the drag whenever a service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			        @Override
			        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    int position = progress;
                                    audioService.seekTo(position);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
						}
			        }

			        @Override
			        public void onStartTrackingTouch(SeekBar seekBar) {
			        }

			        @Override
			        public void onStopTrackingTouch(SeekBar seekBar) {
			        }
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, scrolls to the row saved
	 * by savePlaybackState, then handles a pending auto-play once both a playlist and a service
	 * exist. Auto-play starts only when the service is stopped, or paused on a different playlist,
	 * so it does not interrupt playback of this list.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599108));
		} else {

			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
		if (sp != null) {
          int index = sp.getInt(LIST_INDEX_KEY, 0);
		  if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		  }
        }

		if (playlist != null
				&& audioService != null) {

			if (autoPlayTrack >= 0) {

				boolean samePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlayingList)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when no playback started, so the request is used only once.
				autoPlayTrack = -1;

			} else if (autoPlayPending) {

				boolean samePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlayingList)) {
					playTrack(0);
				}
			}

			// Dropped whenever both playlist and service exist, whether or not a track started.
			autoPlayPending = false;
		}
	}

	/**
	 * Marks the index as current, hands the playlist to the service and sends the play action with
	 * that index. It needs a bound service and an adapter row at the index; without them only the
	 * current index changes. If the binding is not up yet it binds with the same intent and
	 * onServiceConnected refreshes the controls; otherwise updateControls runs at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}

		if (audioItem != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio599108.this, audioService.getClass());
				intent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", index);
				startService(intent);

				// Forces the title view to be looked up again on the next title update.
				titleView = null;

				if (!serviceBound) {
					bindingStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Ignores null or empty text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * without a button runs the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceler) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceler)
                .create()
                .show();
    }

	/**
	 * Applies the mode to this playlist, shuffling it when shuffle is turned on, and to the
	 * service's playlist, which is reshuffled only when there is no playlist here or hasSameOrder
	 * reports a different order. Then it updates the icon, stores the mode name for getShuffleMode
	 * and shows the toast when one is given.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.mode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null)
				? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.mode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// Don't re-shuffle unless playlist has changed
				boolean playlistChanged = (playlist == null || !servicePlaylist.hasSameOrder(playlist));

				if (playlistChanged) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode to the service and to this playlist, updates the icon, stores the name for
	 * getRepeatMode and shows the toast when one is given; menu selections pass null to skip it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Builds a playlist carrying this screen's id, stored modes and class name, publishes it to
	 * the manager, then asks the manager to expand the four track resource arrays into it and
	 * shows the spinner. The EXPANDED or ERROR broadcast ends the spinner.
	 */
	private void expandPlaylist() {

		// Create intent for PlaylistManager
		Intent intent = new Intent("com.minoto.TravisScott.Audio599108.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio599108_PlaylistManager.class);

		Playlist.PlaylistExpander binding = new Playlist.PlaylistExpander(this);
		binding.id = PLAYLIST_IDENTIFIER;
		binding.source = Playlist.PlaylistSource.AUTOMATIC;
		binding.mode = getShuffleMode();
		binding.repeatMode = getRepeatMode();
		binding.className = getClass().getName();

		Audio599108_PlaylistManager.setCurrentPlaylist(binding.build());

		// Specify the playlist location in the project
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599108_track_files);
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599108_track_titles);
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599108_track_descriptions);
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599108_track_types);
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599108_playlist.json");
		intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.SAVE_AFTER_EXPANDING", SAVE_PLAYLIST_INTENT_AFTER_EXPANDING);
		startService(intent);
		showRefreshItem();

	}

	/**
	 * Key in the per-activity preferences holding the first visible row that refreshAdapter
	 * scrolls back to.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";

	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Keys in the named preferences file from getPrefs; each holds an enum name of the shuffle or
	 * repeat mode.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotationValue = -1;
	/**
	 * Track index from the launching intent to play once playlist and service are ready; -1 means
	 * none.
	 */
	private int autoPlayTrack = -1;

	/** Called when remote ads have reloaded */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT_CATEGORY;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio599108_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A background of -1 means none was found, so the controls keep their layout color; the
	 * foreground, -1 or not, goes on to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

    /**
     * Inflates the controls, wires the buttons, restores dialog, permission and title state, then
     * gets the playlist: an expandable one is loaded from the manager's saved file, any other is
     * built at once from the track resource arrays. While the manager is still loading, only the
     * refresh state is set up and its reply broadcast brings the playlist. Tints are applied last,
     * after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio599108_activity_title);

		// With NO_ID the inflated root keeps the id from its own layout instead of taking one from
		// the stub.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// First set layout
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getDefaultLabelId(this);
		}

		boolean restoring = (savedInstanceState != null);
		// True while the track info dialog is shown or being prepared
		boolean trackInfoActive = false;

		// Reads back what onSaveInstanceState wrote, including a pending sound request and a track
		// whose info lookup was in progress.
		if (restoring) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingPermissionType = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingPermissionIndex = savedInstanceState.getInt("PendingRequestTrack", -1);

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoActive = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Got anything from intent?
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Track 0 is not queued for auto-play here; only an explicit AutoPlayTrack index starts
		// playback.
		autoPlayPending = false;

		// When the manager is already loading, no new request is made; its broadcast delivers the
		// playlist.
		boolean loading = Audio599108_PlaylistManager.isLoading(this);

		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio599108_track_types,
					R.array.Audio599108_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 0 while a track info dialog is shown or pending, otherwise
				// 86400000 ms, which is one day.
				loadPlaylist((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);

			} else {
				// Initialize playlist that's baked in
				Playlist.PlaylistExpander binding = new Playlist.PlaylistExpander(this);
				binding.id = PLAYLIST_IDENTIFIER;
				// The baked-in list is built synchronously, so refreshAdapter can show it and run
				// any auto-play right away.
				Playlist.PlaylistExpander loadedBinding = binding.loadFromResources(this,
						R.array.Audio599108_track_files,
						R.array.Audio599108_track_titles,
						R.array.Audio599108_track_descriptions,
						R.array.Audio599108_track_types);
				loadedBinding.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBinding.mode = getShuffleMode();
				loadedBinding.repeatMode = getRepeatMode();
				loadedBinding.className = getClass().getName();

				playlist = loadedBinding.build();

				refreshAdapter();
			}

		} else {
			// After recreation the restored flag is kept; a fresh start computes it from the
			// resources.
			if (!restoring) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio599108_track_types,
						R.array.Audio599108_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio599108_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	// Handle long-press context menu events from items

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Each entry carries the track index as its item id and the action as its group id: 6
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share, which onContextItemSelected decodes.
		// An invalid index gets no entries, and the ringtone entry needs voice telephony.
		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasVoiceTelephony()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Decodes the group id into an action on the track whose index is the item id. Groups 1 to 3
	 * check write-settings access and then storage; 4 shares; 11 to 19 drive downloads, playback
	 * and the cache; 6 opens the progress dialog whose preparation starts the info lookup. Unknown
	 * groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;

				switch (groupId) {
                case 1: {
					// Set as ringtone
					if (ringtoneEnabled) {
						// Example: a ringtone request without write access runs
						// checkWriteSettingsPermission(1, index), then onActivityResult,
						// checkStoragePermission, onRequestPermissionsResult and finally
						// setRingtoneFromItem.
						if (canWriteSettings()) {
							checkStoragePermission(PERMISSION_RINGTONE, index);
						} else {
							checkWriteSettingsPermission(PERMISSION_RINGTONE, index);
						}
						return true;
					}
					break;
                }
                case 2: {
					// Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(PERMISSION_NOTIFICATION_SOUND, index);
						} else {
							checkWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, index);
						}
						return true;
					}
					break;
                }
                case 3: {
					// Set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(PERMISSION_ALARM_SOUND, index);
						} else {
							checkWriteSettingsPermission(PERMISSION_ALARM_SOUND, index);
						}
						return true;
					}
					break;
                }
                case 4: {
					// Share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								// Falls back to a text naming the app when the built text is
								// empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(Audio599108.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio599108.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}

					}
					break;
                }
                case 11: {
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
							// Fresh request codes keep each PendingIntent distinct, so a later
							// download does not reuse an earlier intent with its extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							// The play intent is wrapped for the cache service to fire after the
							// download; it carries the track index, playlist id, manager prefix,
							// title and a PendingIntent that reloads the saved playlist.
							Intent playIntent = new Intent("com.minoto.TravisScott.audio.action.PLAY",
									null, Audio599108.this, AudioService.class);
							playIntent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_MANAGER_PREFIX",
									Audio599108_PlaylistManager.getPreferencesPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.minoto.TravisScott.extra.TITLE", title);
							}
							Intent loadIntent = Audio599108_PlaylistManager.createLoadIntent(Audio599108.this,
									"Audio599108_playlist.json");
							playIntent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this,
									requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// With the cache service bound the download starts by a direct
								// call; otherwise the same request goes out as a DOWNLOAD intent
								// with autoplay on.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.url, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.minoto.TravisScott.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(Audio599108.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
                }
				case 12: {
					// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url);
								return true;
							}
							intent = new Intent("com.minoto.TravisScott.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;
				}
				case 14:
				case 15: {
					// Play
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
                // Pause and stop act only on the current track of the list the service is playing.
                case 16: {
					// Pause
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(),
								null, Audio599108.this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
                }
                case 17: {
					// Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(),
								null, Audio599108.this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
                }
				case 18: {
					// Rewind to the start
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the playing track the service seeks to 0 and the cached progress is
						// reset; for any other track only the cached progress is reset, which
						// needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.urlAt(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.urlAt(index), 0);
							changed = true;
						}
						if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
                }
				case 19: {
					// Remove from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Direct call when the cache service is bound, DELETE intent
							// otherwise.
							if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
								return true;
							}
							intent = new Intent("com.minoto.TravisScott.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
							startService(intent);
							return true;
						}
					}
					break;
				}
				default:
                    return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// Track info
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.source.isLiveStream();
					// Storing the track and showing the progress dialog starts the lookup in
					// onPrepareDialog.
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Any valid item id counts as handled here, even when the chosen action did nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

    /**
     * Negative indexes are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
    }

	/**
	 * Creates each managed dialog once; its content is filled in onPrepareDialog each time it
	 * shows. Cancelling the progress dialog stops a running lookup and removes the dialog so it is
	 * built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
                    public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
            }
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
            }
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For the info dialog, fills each field and hides the heading, divider and text of any empty
	 * field, then restores the description scroll. For the progress dialog, starts the lookup for
	 * pendingTrack: stream properties for live streams, local metadata for asset files and remote
	 * metadata otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							titleView.setText(trackTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
					if (hasArtist) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

					boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
					if (hasAlbum) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

					boolean hasYear = (trackYear != null && trackYear.length() > 0);
					if (hasYear) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					boolean hasShoutcast = (trackShoutcast != null && trackShoutcast.length() > 0);
					if (hasShoutcast) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}


					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

					boolean hasDescription = (trackDescription != null && trackDescription.length() > 0);
					if (hasDescription) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Posted so the scroll runs after layout, once the description's
								// height is known.
								scrollview.post(new Runnable() {
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
                break;
            }
			case DIALOG_GETTING_TRACK_INFO: {

				AudioItem track = pendingTrack;
				if (track != null) {
					if (track.source.isLiveStream()) {

						// For the url held in lastFailedUrl the stream lookup is skipped, and the
						// basic info is shown at once.
						if (isNewTrackUrl(track.url)) {

							pendingTrack = track;
							TrackResolveListener listener = new TrackResolveListener(this, track);
							TrackResolver resolver = new TrackResolver(listener);
							infoTask = resolver;
							resolver.execute(new String[]{track.url});

						} else {

							// last item was already bad - HTML lookup will fail
							showTrackInfo(track, DownloadResult.empty());

						}
					} else {

						pendingTrack = track;
						TrackInfoListener listener = new TrackInfoListener(this, track);
						if (track.isAsset()) {

							LocalMetadataTask metadataTask = new LocalMetadataTask(listener);
							infoTask = metadataTask;

							try {
								String assetFileName = track.url;
								String folderPath = playlist != null ? playlist.folder : null;
								// Assets inside a playlist folder are opened as folder/name; a
								// null or empty folder uses the name alone. Example: folder
								// "music" and url "a.mp3" open "music/a.mp3".
								if (folderPath != null && !"".equals(folderPath)) {
									assetFileName = folderPath + "/" + assetFileName;
								}
								metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
							} catch (IOException e) {
								// An asset that cannot be opened still gets a dialog, showing the
								// item's own title and description.
								e.printStackTrace();
								infoTask = null;
								pendingTrack = null;

								if (handler != null) {
									handler.post(new ResetTrackRunnable(this, track));
								}
							}

						} else {

							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{track.url});

						}
					}
				} else {
					// Without a pending track, for example after a restore that had none, the
					// progress dialog is closed with a toast.
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
            }
		}
	}

	/** Fills the track info fields for a stream from its resolved properties */
	private void fillStreamTrackInfo(AudioItem item, DownloadResult info) {
		// Without properties (null or DownloadResult.empty()), only the item's title and
		// description are shown. With them, the title becomes the item title, two line breaks and
		// the song title. The stream block lists status, listeners, peak, maximum and bitrate, one
		// per line.
		String shoutcast;
		if (info != null && info != DownloadResult.empty()) {
			String br = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0
					? item.title + br + br + info.getSongTitle() : item.title;
			// A streamStatus of 0 reads as offline, any other value as online.
			shoutcast = getString(info.streamStatus != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ br
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ br
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ br
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ br
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		// Artist, album and year are blanked so values from an earlier track do not show for a
		// stream.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

    /**
     * Clears the lookup state, then on the UI thread closes the progress dialog, fills the fields
     * through fillStreamTrackInfo and opens the info dialog scrolled to the top. Called by
     * TrackResolveListener, ResetTrackRunnable and onPrepareDialog.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult info) {
		infoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillStreamTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackUrl(track.url);
				}
			});
		}
	}

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and plays its current
     * index; prev and next go to the service when it plays this list, and otherwise only move the
     * current index and redraw. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {

		if (v != null) {
			Intent intent;
			int itemId;

			itemId = v.getId();
			if (itemId == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(),
							null, Audio599108.this, audioService.getClass());

					// The current index is sent as it is, including -1 when the playlist has none;
					// 0 is sent only when there is no playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, Audio599108.this, audioService.getClass());
					startService(intent);
				}

			} else if (itemId == R.id.stop) {

				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, Audio599108.this, audioService.getClass());
					startService(intent);
				}

			} else if (itemId == R.id.prev) {

				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, Audio599108.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(Audio599108.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (itemId == R.id.next) {

				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, Audio599108.this, audioService.getClass());
					startService(intent);
				} else {

					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(Audio599108.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (itemId == R.id.indicator_shuffle) {

				Playlist.PlaylistMode mode = getShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (itemId == R.id.indicator_repeat) {

				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

			}

		}

    }

	/**
	 * Binds to AudioService with a START intent, registers the three receivers on the local
	 * broadcast bus and refreshes the controls. Each setup is skipped when already done, so a
	 * repeated onStart adds no second binding or receiver.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent = new Intent(
					"com.minoto.TravisScott.audio.action.START", null, Audio599108.this, AudioService.class);
			intent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if it is not running; audioConnection is called
			// once the binding is up.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.minoto.TravisScott.broadcast.STATE_CHANGED");
			filter.addAction("com.minoto.TravisScott.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.minoto.TravisScott.broadcast.POSITION_CHANGED");
			filter.addAction("com.minoto.TravisScott.broadcast.TRACK_CHANGED");
			filter.addAction("com.minoto.TravisScott.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.minoto.TravisScott.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.minoto.TravisScott.Audio599108.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}

		}

        updateControls();
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * then unbinds and unregisters what onStart set up. The cached title view and seek bar are
	 * dropped so they are looked up again after the next onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio599108_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		stopCacheSyncTask();

		// Unbinds also while a binding is still in flight, so the pending connection is released.
		if (serviceBound || bindingStarted) {
          unbindService(audioConnection);
          serviceBound = false;
          bindingStarted = false;
        }

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
        seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Cancels any metadata lookup and stops the blink timer; the service reference is cleared so
	 * late callbacks find no service.
	 */
	@Override
	protected void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
        }
		pendingTrack = null;

		audioService = null;
		blinkTimer.stop();

		super.onDestroy();

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks state being retained for a configuration change; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes what onCreate reads back: the pending track, failed url, pending sound request,
	 * dialog flag and fields, menu flags and the title. The info dialog's scroll position is taken
	 * only while that dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrack != null) {
			state.putParcelable("GettingTrackInfo", pendingTrack);
		}

		state.putString("LastBad7Html", lastFailedUrl);
		state.putInt("PendingRequestCode", pendingPermissionType);
		state.putInt("PendingRequestTrack", pendingPermissionIndex);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackTitle);
		state.putString("TrackInfoAlbum", trackAlbum);
		state.putString("TrackInfoArtist", trackArtist);
		state.putString("TrackInfoYear", trackYear);
		state.putString("TrackInfoShoutcast", trackShoutcast);
		state.putString("TrackInfoDescription", trackDescription);


		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On return to an expandable playlist, reads the manager's status: EXPANDED starts a new
	 * expansion, SAVED reloads with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();

			PlaylistStatus status = Audio599108_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}

	}

	/**
	 * Pins or removes the share item, keeps or removes the refresh item according to needRefresh,
	 * and shows a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	Playlist.RepeatMode repeatMode;
    	Playlist.PlaylistMode shuffleMode;

		MenuItem parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			SubMenu parentMenu = parent.getSubMenu();
			if (parentMenu != null) {

		    	shuffleMode = getShuffleMode();

		        int itemId;
		    	switch (shuffleMode) {

		    	case SEQUENTIAL:
		    		itemId = R.id.shuffle_mode_off;
		    		break;
	    		default:
		    	case SHUFFLE:
		    		itemId = R.id.shuffle_mode_on;
		    		break;

		    	}

				MenuItem menuItem = parentMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			SubMenu parentMenu = parent.getSubMenu();
			if (parentMenu != null) {

		    	repeatMode = getRepeatMode();

		        int itemId;
		    	switch (repeatMode) {

		    	case ONE_TRACK:
		    		itemId = R.id.repeat_mode_single;
		    		break;
		    	case ALL_TRACKS:
		    		itemId = R.id.repeat_mode_all;
		    		break;
	    		case OFF:
	    		default:
		    		itemId = R.id.repeat_mode_off;
		    		break;

		    	}

				MenuItem menuItem = parentMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the list position and expands again; repeat entries need a playlist; shuffle
	 * entries apply the mode but report unhandled, so super also sees them; share builds its text
	 * from the service's now playing item, else the playlist's current item, else the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh: {

			savePlaybackState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			break;
        }
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
        }
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
        }
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
        }
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
        }
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
        }
        case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio599108.this, audioService.getClass());
				startService(intent);
			}
			break;
        }
        case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;
        }
        case R.id.share: {

        	String text = "";

        	// Example: a remote item playing with now playing text "Song" gives the listening_to
        	// text for "Song", then a space and the item's url.
        	boolean hasTrack = (audioService != null
        			&& audioService.hasTrack());

        	if (hasTrack) {

        		String title = audioService.getNowPlayingText();

        		if (title != null && title.length() > 0) {
        			if (!title.equals(getString(R.string.no_track))) {
        				text = getString(R.string.listening_to, title);
        			}
        		}

        		AudioItem nowPlayingItem = audioService.getCurrentItem();
        		if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
        			if (text.length() > 0) {
        				text = text + " ";
        			}
					text = text + nowPlayingItem.url;
        		}

			} else if (playlist != null) {

        		int currentItem = playlist.getCurrentIndex();
        		if (currentItem != -1) {

        			AudioItem nowPlayingItem = playlist.getCurrentItem();
        			text = buildNowPlayingText(nowPlayingItem);

        		}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
        }
		default:
            handled = false;
        }

		// Items left unhandled, including both shuffle entries, go on to super.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

}
