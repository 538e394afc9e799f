/*
 * Hosts an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives a bound AudioService by sending it play, pause, stop,
 * previous and next intents. Playback state comes back as local broadcasts handled by
 * AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause buttons.
 * PlaylistManagerReceiver swaps in playlists that Audio599100_PlaylistManager loads or expands and
 * hands them to the service. Shuffle and repeat choices are stored in shared preferences and
 * pushed to both the local and the service playlist. A long-press menu per track offers track
 * info, fetched by background metadata tasks into managed dialogs, sharing, and setting the track
 * as ringtone, notification or alarm sound behind write-settings and storage permission checks.
 * Services are bound and receivers registered in onStart and released in onStop, so audioService
 * can be null whenever the activity is not started.
 */
package com.minoto.TravisScott;

import android.Manifest;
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
import android.os.Build;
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

/**
 * Receives taps on its own control buttons and, from the adapter, row taps and row context-menu
 * requests, so the adapter is built with this activity as every listener.
 */
public class Audio599100 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Sound-type request codes, also passed to requestPermissions as the request code so
     * onRequestPermissionsResult can map a grant back to ringtone, notification or alarm.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches it to resume a pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog: the track info dialog itself and the indeterminate
     * progress dialog shown while metadata is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The group id picks the action in onContextItemSelected, while each
     * menu item's own id carries the playlist position it acts on.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_ABORT_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_QUEUE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it about the parent screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Label id passed to AppInfo.getAppName for the share fallback text; -1 until onCreate fills
     * it from AppInfo.getDefaultLabelId.
     */
    int themeAccent = -1;

    /**
     * A sound assignment waiting on a permission: pendingRequestCode holds a REQUEST_SET_* code
     * and pendingPermissionType holds the track index to apply it to. -1 in either means nothing
     * is pending; both survive recreation through the saved bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerStreamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active control icons and text, and for idle shuffle and repeat icons; both are
     * recomputed by applyToolbarColors during onCreate and when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only when the connection arrives; bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the per-track context menu entries; each is checked both when the menu is built
     * and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Chooses between always showing the share action in the toolbar and removing it from the
     * options menu.
     */
    private boolean shareMenuShown = true;


    /**
     * Created while the activity is constructed, so runnables posted here run on the UI thread;
     * the metadata callbacks use it to swap dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Background colour from the toolbar swatch, also applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last given to the track title view, stored even when the view is missing. It is saved
     * in the instance state and compared with the no_track string to decide whether the service's
     * text may replace it.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Background cache reconciliation task; cancelled and dropped in onStop.
     */
    private SyncCacheTask syncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents, kept as fields so onSaveInstanceState can store them and
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched and the task fetching it; both are cleared when the result
     * is shown or the progress dialog is cancelled with a task running.
     */
    AudioItem pendingTrackItem;
    MetadataTask pendingTask;
    /**
     * Last live-stream URL whose resolution ended with code -3 or -1. It is volatile so a write
     * from the thread running the resolver callback is seen when the next fetch is prepared on the
     * UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * Set when track 0 should start once both the playlist and the service are ready; onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null until the menu is built, or when the refresh item
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating records a spinner request that may arrive before the menu exists;
     * needRefreshAction decides whether the refresh item is kept in the menu at all.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache service connection; the disconnect callback also drops cacheSession.
     */
    private boolean cacheServiceBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;


    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinking current-time label while playback is paused.
     */
    private boolean blinkVisible = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks on audioService
            // below cover the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update UI states immediately after service is bound
            updateServiceState();

            // A fresh bind starts with a steady label, so blinking is resumed when the service is
            // already paused on this activity's playlist.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
                blinker.start();

            if (playlist != null && audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Empty service: it takes this playlist without starting playback. Same
                    // playlist: the activity adopts the service's instance so its current index
                    // and playback state match what is playing, and the adapter is pointed at that
                    // instance.
                    if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false); // Do not autoplay!
                    }
                    else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false); // Do not autoplay!
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }

                // A track requested by the launching intent takes priority over the generic
                // autoplay of track 0; each flag is cleared once used so a later rebind does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }

            }

            // The icons follow the persisted modes, not the fields of either playlist.
            Playlist.PlaylistMode mode = getSavedShuffleMode();
            updateShuffleIcon(mode);

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIcon(repeatMode);
        }
        // Called when the connection with the service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Once bound, the cache service is pointed at audio_cache.dat and asked to merge in
            // and delete this activity's own Audio599100_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio599100_cache.dat");
        }
        // Called when the connection with the service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };



    /**
     * Toggles the current-time label on each tick. It is started when playback is paused on this
     * playlist, and stopped through stopBlinking, which also leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Polls the service position while it plays. Each run reposts itself on the seek bar, one
     * second later, only if isPlaying() is still true, so the loop ends by itself when playback
     * stops. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // After onStop seekBar is null, so the run returns without reposting and the loop
                // ends while the activity is stopped.
                if (seekBar == null)
                    return;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599100_activity_title);
    }


    /**
     * Returns audio_event, built by lowercasing the activity type and adding a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the greatest age
     * the saved file may have; PlaylistManagerReceiver handles the loaded or not-loaded result.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.minoto.TravisScott.Audio599100.PlaylistManager.action.LOAD", null, this, Audio599100_PlaylistManager.class);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599100_playlist.json");
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reads PLAYLIST_MODE from the audio preferences, defaulting to SEQUENTIAL; a stored name that
     * is not a constant makes valueOf throw IllegalArgumentException. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaylistMode mode = prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.mode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }



    /**
     * Same lookup for REPEAT_MODE, defaulting to OFF, with the same valueOf rule and the same
     * fallback order.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the icon,
     * persists the choice and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toast) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        // When the service list has the same order as the local one, for instance because it is
        // the very instance just shuffled above, it is not shuffled a second time; a list with a
        // different order, or any list when there is no local playlist, is shuffled on its own.
        if (svcPlaylist != null) {
            svcPlaylist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                if (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)
                    svcPlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously on the calling thread.
                editor.commit();
            }
        }
        // Menu selections pass null, so only the toolbar buttons show a toast.
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, then refreshes the icon and
     * persists REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }


    /**
     * SEQUENTIAL and any other mode restore the plain drawable with the inactive tint; SHUFFLE
     * only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF is drawn with the inactive tint; ALL_TRACKS and ONE_TRACK use the active tint, and
     * ONE_TRACK also switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    /**
     * Builds the controls and list, restores saved state, picks how the playlist is obtained and
     * applies colours; service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599100_activity_title);

        // The controls bar is inflated before the button lookups below, since those views exist
        // only after inflate(); with NO_ID as the inflated id, the inflated root keeps the id from
        // its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null)
                stub.setVisibility(View.GONE);
        }

        // Control buttons click listener
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Rows are laid out vertically; the adapter is attached later by refreshPlaylistAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeAccent == -1)
            themeAccent = AppInfo.getDefaultLabelId(this);

        boolean scrollTrackInfo = false;

        // Restores the keys written by onSaveInstanceState, so the key strings must match there. A
        // restored pending track-info item sets scrollTrackInfo, which changes the maximum age of
        // the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingRequestTrack", -1);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                scrollTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service is bound.
            if (statusText != null)
                setTrackTitleText(statusText);

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track is started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON and a
        // fixed playlist is built straight from the string-array resources with the saved modes.
        // When it is busy, only the refresh state is recomputed and the spinner started if
        // expansion is running.
        if (!Audio599100_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio599100_track_types, R.array.Audio599100_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved file up to one day old (86400000 ms), or 0 when track
                // info was showing or being fetched. Example: a restored bundle with a pending
                // track item sets scrollTrackInfo, so 0 is passed.
                startPlaylistLoad(!showingTrackInfo && !scrollTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // startPlaylistExpand sets the same id string, so both ways of building give the
                // playlist the same id.
                expander.id = "Audio599100/playlist_1039571_702461_599100";
                Playlist.PlaylistExpander resourceExpander = expander.loadFromResources(this,
                        R.array.Audio599100_track_files,
                        R.array.Audio599100_track_titles,
                        R.array.Audio599100_track_descriptions,
                        R.array.Audio599100_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.mode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On recreation the expandable flag comes from the saved bundle, so it is recomputed
            // only on a first launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio599100_track_types, R.array.Audio599100_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio599100_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarColors to derive the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text colour is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }



    /**
     * A textColor of -1 takes the primary text colour of the toolbar theme, when that attribute
     * resolves. The inactive tint is the theme's secondary text colour derived from the active
     * one, or the active colour when no theme resolves. Play, pause, prev, next and both time
     * labels get the active colour; shuffle and repeat start inactive until their update methods
     * run.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            activeColor = textColor;
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);

        // Control buttons color
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView status = (TextView) findViewById(R.id.track_title);
        if (status != null)
            status.setTextColor(activeColor);

        TextView timer = (TextView) findViewById(R.id.time_current);
        if (timer != null)
            timer.setTextColor(activeColor);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        timer = (TextView) findViewById(R.id.time_total);
        if (timer != null)
            timer.setTextColor(activeColor);
    }

    /**
     * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE; a null manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }



    /**
     * True only when the bound service holds a playlist that isSamePlaylist matches with the one
     * shown; most control updates and every service broadcast are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Stops the blink and leaves the label visible, whichever phase it was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Looks up the title view lazily; playTrackAt and onStop null it so it is found again.
     * statusText is updated even when no view exists.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up anew on each call
     * because onStop clears it; without a seek bar nothing is updated.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not bound, or bound to another playlist: zeroes the bar and both times, shows the
            // no_track text, stops blinking and redraws the rows.
            if ((audioService == null) || ! isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none was set or
                    // it still shows the no_track placeholder, so text set by a broadcast or error
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    String text;
                    int position = audioService.getPosition();
                    // The service returns -1 for an unknown position or duration, shown as 0:00.
                    // Example: position 83000 with duration 200000 sets progress 83000 against a
                    // maximum of 200000.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        text = TimeFormatter.format(duration);
                    else
                        text = "0:00";

                    setTotalTimeText(text);
                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. A user drag seeks the service
                // only while it plays this playlist, but the time label follows the thumb whenever
                // the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is shown. Playing counts only for this activity's playlist, so
     * playback of another playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Preferences under a fixed name, so shuffle and repeat choices live apart from this
     * activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.minoto.TravisScott.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition reports
     * -1, together with the playlist's playback state and current index; refreshPlaylistAdapter
     * scrolls back to the row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved row, then
     * handles a pending autoplay request when both playlist and service are present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599100));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The test reads as isStopped() || (isPaused() && !samePlaylist): a service paused
                // on this same playlist is left paused, while one that is stopped or paused on
                // another list is taken over. The request is consumed either way.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Time to auto play a specific track
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Same rule for the generic autoplay, which starts track 0.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Time to auto play
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Selects the index locally. Only when the adapter has an item there and the service is bound
     * does it give the service this playlist without autostart and send the play action with
     * TRACK_INDEX; otherwise the index change is all that happens.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Set the service's playlist and playback mode
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);


                // Now start playback. Either bind to or start the PlaybackService, then update its settings
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached view makes the next setTrackTitleText look it up again.
                trackTitleView = null;

                // When no connection is active the bind delivers one through onServiceConnected,
                // which refreshes the controls; otherwise they are refreshed here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    // Carries the service's current track and state over to the given playlist
    private void syncServicePlaylist(Playlist target) {
        // If the service list isEqualTo the activity's playlist, the index is left alone; if it is
        // a different playlist altogether, the method returns without touching the service.
        // Otherwise the service list's current index is trusted only when its item matches the
        // service's current item; else target is searched by item, then by URL. Example: the
        // service plays item X at index 3 of the old list and target holds X at index 5, so
        // target's current index becomes 5.
        if (audioService != null && target != null) {
            Playlist src = audioService.getPlaylist();
            if (src != null) {
                if (!src.isEqualTo(playlist)) {
                    if (!src.isSamePlaylist(target))
                        return;
                    int index = src.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(src.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = target.indexOf(current);
                            if (index == -1)
                                index = target.indexOfUrl(current.url);
                        }
                        else
                            index = -1;
                    }
                    if (target.isValidIndex(index))
                        target.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service had a list; target is then
                // handed to the service with start position 0.
                target.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it and the current-time label.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False while the cache service is unbound or the path is null or empty; otherwise checks for
     * the file at the local path the cache service maps it to.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Dispatches control button taps. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist, with player type 0; pause and stop send their
     * actions only while bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Now start playback. Either bind to or start the PlaybackService, then update its settings
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.prev) {
                // Only when the service plays this playlist does the service change tracks;
                // otherwise the selection moves in the local list alone and the rows are redrawn,
                // or a toast reports that there is no playlist.
                if (isPlayingPlaylist()) {
                    // Playing the loaded playlist. Message the playback service to change to the previous track.
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous, advancing with MANUAL as the reason.
                if (isPlayingPlaylist()) {
                    // Playing the loaded playlist. Message the playback service to change to the next track.
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode rather than the
                // playlist field.
                Playlist.PlaylistMode mode = getSavedShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }


    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }



    /**
     * Builds share text for a track. With a title it appends whichever of album, artist and year
     * are non-empty, comma-separated in parentheses, then the URL for remote items; without a
     * title it uses the URL alone. Example: title Intro, empty album, artist X, empty year, remote
     * URL u gives Intro (X) u. The result always goes through the listening_to format, even when
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
                text = title;
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }



    /**
     * Builds the long-press menu for a valid position; each entry's item id is the position, which
     * onContextItemSelected reads back. Track info needs a non-null item and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if ((ringtoneEnabled) && (hasTelephony())) {
                    menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Registers a playlist built with the saved modes as the manager's current playlist, then asks
     * the manager service to expand the track resources into it and save the JSON afterwards. The
     * playlist travels through setCurrentPlaylist because the intent carries only resource ids and
     * the file name. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.minoto.TravisScott.Audio599100.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio599100_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio599100/playlist_1039571_702461_599100";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.mode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio599100_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599100_track_files);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599100_track_titles);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599100_track_descriptions);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599100_track_types);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599100_playlist.json");
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Keeps the refresh item only when needRefreshAction is set; a spinner requested before the
     * menu existed is started here once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the submenu entries that match the saved modes;
        // a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // Share text comes from the service when it has a track: its now-playing text
                // unless that is the no_track string, plus the URL for remote items. Otherwise it
                // comes from the local current item. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeAccent));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The visible row is saved before expanding so refreshPlaylistAdapter can scroll
                // back to it when the new playlist arrives.
                savePlaybackState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the base class's onOptionsItemSelected
            // also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat entries are handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track position set in onCreateContextMenu and the group id the action; an
     * id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // The item is parked in pendingTrackItem because the fetch itself starts
                        // in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_RINGTONE:
                // Each sound type goes straight to the storage-permission step when system
                // settings are writable, and through the write-settings request first otherwise.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                return true;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                }
                return true;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // Shares the chosen row's text, with toasts when there is no playlist or no
                    // item at the index.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeAccent));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                return true;
            case MENU_GROUP_CACHE:
                // For a downloadable, non-live item, builds a PendingIntent that plays the track
                // with this playlist's id, the manager's action prefix, the title and a nested
                // PendingIntent that reloads the playlist JSON, then starts a download that fires
                // it. Each PendingIntent gets its own IdGenerator request code so the system keeps
                // them as separate PendingIntents.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.minoto.TravisScott.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_MANAGER_PREFIX", Audio599100_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.minoto.TravisScott.extra.TITLE", title);
                        Intent loadIntent = Audio599100_PlaylistManager.createLoadIntent(this, "Audio599100_playlist.json");
                        playIntent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the call directly; otherwise the DOWNLOAD
                        // action goes out as a service intent carrying the same autoplay
                        // PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(audioItem.url, false, true, pi);
                        else {
                            Intent downloadIntent = new Intent("com.minoto.TravisScott.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY_INTENT", pi);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same download path without autoplay.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.url);
                        else {
                            Intent downloadIntent = new Intent("com.minoto.TravisScott.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case MENU_GROUP_ABORT_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                return true;
            // Play and queue both start the chosen track at once.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_QUEUE:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_PAUSE:
                // Acts only on the row that is current in the playlist the service is playing;
                // other rows are ignored.
                if (audioService != null && playlist != null)
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                return true;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null)
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                return true;
            case MENU_GROUP_RESET:
                // The current row of the service's playlist is rewound to 0 in the service and its
                // cache progress cleared; any other row only has its cache progress cleared, which
                // needs the cache service. Rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case MENU_GROUP_REMOVE_FROM_CACHE:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.minoto.TravisScott.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }






    /**
     * Binds the audio service unless a bind is active or pending, registers the three local
     * receivers once each, and refreshes the controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerStreamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent intent = new Intent("com.minoto.TravisScott.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minoto.TravisScott.broadcast.STATE_CHANGED");
            filter.addAction("com.minoto.TravisScott.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.minoto.TravisScott.broadcast.POSITION_CHANGED");
            filter.addAction("com.minoto.TravisScott.broadcast.TRACK_CHANGED");
            filter.addAction("com.minoto.TravisScott.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.minoto.TravisScott.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }


        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateServiceState();
    }

    /**
     * Only for expandable playlists: a manager status of EXPANDED triggers a new expansion and
     * SAVED a reload accepting a file up to one day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio599100_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is taken from the live dialog only
     * while it shows; otherwise no TrackInfoScrollY is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestTrack", pendingPermissionType);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position on every pause, so leaving the screen and recreation both keep the
     * scroll row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist through the manager unless it is already saving or expanding,
     * cancels the cache task, releases the service bind, unregisters the receivers and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio599100_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistState();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind audio service
        if (serviceBound || bindRequested) {
            // A requested bind is released too, even if its connection has not arrived or was
            // lost. bindRequested is cleared with it, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }



        // Cleared so the next lookups go to whatever view hierarchy is current.
        trackTitleView = null;
        seekBar = null;
        // Also resets refreshAnimating, so a restart does not resume a stale spinner.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and stops the blinker before the base teardown; with
     * cancel(true) the task's onPostExecute does not run.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Sends SAVE to the manager service; the playlist itself is handed over through
     * setCurrentPlaylist, which is set before the service is started.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.minoto.TravisScott.Audio599100.PlaylistManager.action.SAVE",
                null, this, Audio599100_PlaylistManager.class);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599100_playlist.json");
        Audio599100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache service's per-URL records with the files on disk and with what the
     * audio service is doing, off the UI thread, reading the activity's fields directly. It
     * returns whether any record changed so onPostExecute redraws the rows once.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio599100 activity;

        SyncCacheTask(Audio599100 activity) {
            this.activity = activity;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            // Needs both a playlist and a bound cache service; without an audio service only the
            // file checks in the second loop run.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autocache = CachePreferences.isCacheEnabled();
                boolean autodownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item is compared against,
                    // so no row here counts as the current source.
                    AudioItem svcSource = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        boolean isSource = item.isSameItem(svcSource);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem track = activity.audioCacheService.getCacheItem(url);
                            // Offline-pinned entries lose their flag when caching is off or the
                            // file is missing; downloaded entries gain the flag when the file
                            // exists and fall back to NONE otherwise.
                            if (track.keepOffline) {
                                boolean cacheExists = autocache && activity.cacheFileExists(track.localPath);
                                if (!cacheExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (track.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = autocache && activity.cacheFileExists(track.localPath);
                                if (cacheExists)
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                updated = true;
                            }
                            // Queued entries are downloaded when auto-download is on; a PLAYING or
                            // STREAMING entry that is not the service's current item is marked
                            // STOPPED.
                            CacheItem.CacheState state = track.state;
                            if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream())
                                    activity.audioCacheService.download(item.url);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                if (!sameList || !isSource) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                        }
                        // The current item is then marked STREAMING or PLAYING while the service
                        // plays, or PAUSED; a stopped service changes nothing here.
                        if (sameList && isSource) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                updated = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem track = activity.audioCacheService.getCacheItem(url);
                            // Same file checks without playback states; a pinned entry whose file
                            // exists is skipped entirely.
                            if (track.keepOffline) {
                                boolean cacheExists = autocache && activity.cacheFileExists(track.localPath);
                                if (cacheExists)
                                    continue;
                                activity.audioCacheService.setItemFlag(url, false);
                                updated = true;
                            }
                            else if (track.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = autocache && activity.cacheFileExists(track.localPath);
                                if (cacheExists)
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and some record changed.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.minoto.TravisScott.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Applies results from the playlist manager service. Loaded and expanded playlists replace the
     * local one, take the saved shuffle and repeat modes, inherit the service's current track
     * through syncServicePlaylist and refresh the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or one matching
                // the old local list, in which case the service is handed the new list below.
                boolean playlistWasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode mode = getSavedShuffleMode();
                Playlist loaded = Audio599100_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = mode;

                    // Runs before the adapter refresh, so the rows show the current index it sets.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list, now carrying the modes and current index, is written back
                    // through the manager.
                    savePlaylistState();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceState();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
                        blinker.start();
                }
            }
            else if ("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                 // Failed to load saved playlist. Need to expand to build a new one.
                 startPlaylistExpand();
            }
            else if ("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode mode = getSavedShuffleMode();
                Playlist expanded = Audio599100_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = mode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.minoto.TravisScott.Audio599100.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                String err = intent.getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.STATUS");
                if (err != null) {
                    switch (PlaylistStatus.valueOf(err)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    /**
     * True when the track resources need expanding by the manager instead of being built directly;
     * saved across recreation.
     */
    private boolean playlistExpandable;

    private void startRefreshAnimation() {
        // Remembered so the animation starts once the refresh item exists
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
            pending = true;
        refreshAnimating = pending;
    }

    /**
     * Restores the plain refresh action and clears any pending spinner start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshAnimating = false;
    }






    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            else if ("com.minoto.TravisScott.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.minoto.TravisScott.extra.STATE");
                intent.getIntExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
                // Preparing shows the pause button and zeroes the time; Playing rebuilds all
                // controls; Paused starts blinking; Stopped clears the title unless it already
                // shows no_track.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                }

                // Rows are redrawn after any state change so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.minoto.TravisScott.broadcast.POSITION_CHANGED".equals((action))) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int position = intent.getIntExtra("com.minoto.TravisScott.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeDisplay = TimeFormatter.format(position);
                    setCurrentTimeText(timeDisplay);
                }
            } else if ("com.minoto.TravisScott.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, new text replaces the
                // title only if it still shows no_track; otherwise the title is blanked.
                String nowPlaying = intent.getStringExtra("com.minoto.TravisScott.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Playback stopped/no track playing
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.minoto.TravisScott.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.minoto.TravisScott.broadcast.ERROR".equals(action)) {
                // An error message, when present, takes over the title line.
                String msg = intent.getStringExtra("com.minoto.TravisScott.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitleText(msg);
            }
        }
    }



    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }



    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers and saved across recreation.
     */
    boolean showingTrackInfo;

    /** Called when a dialog is created */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, and onPrepareDialog fills them on
        // every showDialog. The info view is kept in trackInfoView so it can be filled later.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // While a fetch is running, cancelling the progress dialog cancels the task and
                // clears the pending item; removeDialog discards the dialog so the next request
                // builds a fresh one.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section, artist, album, year, trackInfoShoutcast and description, shows its
        // heading, divider line and text only when its field is non-empty; an empty title shows
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starting the fetch here means each showDialog for the progress dialog launches a new
            // task; the result paths remove the dialog. Without a pending item an error toast is
            // posted instead.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams go to TrackResolver, whose result feeds the listener and bitrate
                // block in showTrackInfo.
                if (audioItem.source.isLiveStream()) {
                    // A live URL equal to lastFailedUrl is not fetched again. The dialog opens with
                    // an empty result instead.
                    if (isNewTrackUrl(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        TrackResolver task = new TrackResolver(new Audio599100TrackLoadListener(this, audioItem));
                        pendingTask = task;
                        task.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                Audio599100TrackInfoListener listener = new Audio599100TrackInfoListener(this, audioItem);
                // Assets are opened as an AssetFileDescriptor, prefixed by the playlist folder
                // when one is set: folder music with url a.mp3 opens music/a.mp3. A failed open
                // posts an empty result so the progress dialog still closes and the info dialog
                // shows the item's own title.
                if (audioItem.isAsset()) {
                    LocalMetadataTask task = new LocalMetadataTask(listener);
                    pendingTask = task;
                    try {
                        String url = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Audio599100ResetRunnable(this, audioItem));
                        return;
                    }
                }
                // Everything else is fetched remotely by URL.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[]{audioItem.url});
                return;
            }
            if (handler != null)
                handler.post(new Audio599100ErrorToastRunnable(this));
        }
    }

    /**
     * False for a null URL or the last failed one; such URLs get an empty result without a new
     * resolution attempt.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }


    /**
     * From VERSION_CODES.M on asks Settings.System.canWrite; earlier releases always allow it.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    /**
     * First gate for sound assignment: remembers the request and track index, then explains why
     * the write-settings screen is needed; declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is opened for this app's own package; the outcome
                                // returns through onActivityResult with REQUEST_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.minoto.TravisScott"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the pending sound assignment only if writing is now allowed and both pending
        // values are set; a refusal clears them.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingPermissionType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate: storage write permission. Without it a rationale dialog or a direct system
     * request is shown, using the REQUEST_SET_* code as the permission request code so the result
     * maps back to the sound type. With it the sound is set at once and the pending values are
     * cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio599100.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio599100.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults counts as denied. The track index comes from
        // pendingPermissionType, stored when the request began, and both pending values are
        // cleared for every request code.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, that telephony exists; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFor(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            Intent setRingtoneIntent = new Intent(Audio599100.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.minoto.TravisScott.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.minoto.TravisScott.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.minoto.TravisScott.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Reuses one Toast, so repeated shuffle and repeat taps update the same toast's text; null or
     * empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers dismissal by back.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }


    /**
     * Passes TrackResolver results to showTrackInfo for the item it was created with.
     */
    private class Audio599100TrackLoadListener implements TrackResolver.TrackResolverListener {
        private Audio599100 activity;
        private AudioItem item;

        Audio599100TrackLoadListener(Audio599100 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResolved(DownloadResult result) {
            activity.showTrackInfo(item, result);
        }

        @Override
        public void onError(String url, int code) {
            // Results -3 and -1 record the URL as lastFailedUrl. Other results are ignored.
            switch (code) {
                case -3:
                case -1:
                    activity.lastFailedUrl = url;
                    break;
            }
        }
    }

    /**
     * Shows the info dialog with an empty result after an asset could not be opened.
     */
    private class Audio599100ResetRunnable implements Runnable {
        private Audio599100 activity;
        private AudioItem item;

        Audio599100ResetRunnable(Audio599100 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, DownloadResult.empty());
        }
    }

    /**
     * Closes the progress dialog and reports that the selected item could not be read.
     */
    private class Audio599100ErrorToastRunnable implements Runnable {
        private Audio599100 activity;

        Audio599100ErrorToastRunnable(Audio599100 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Shows the metadata of an asset or URL track in the track-info dialog.
     */
    private class Audio599100TrackInfoListener implements MetadataTaskListener {
        private Audio599100 activity;
        private AudioItem item;

        Audio599100TrackInfoListener(Audio599100 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoReceived(String title, String album, String artist, String year) {
            // Clearing pendingTask and pendingTrackItem first marks the fetch finished. An empty
            // title falls back to the item's title, trackInfoShoutcast is cleared, the description
            // comes from the item and the scroll starts at the top.
            activity.pendingTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Clears the pending fetch at once, then posts the dialog swap to the UI handler. A null
     * result or the DownloadResult.empty() instance shows only the item title and no stream block.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The stream's song title, when non-empty, follows the item title after a
                        // blank line. Example: item Radio with song Tune gives Radio, an empty
                        // line, then Tune.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;

                        // Any non-zero streamStatus counts as online.
                        int status = result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // Status block lines: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, joined by the platform line separator.
                        String message = getString(status) + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = message;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year stay empty on this path; the description still comes
                    // from the item and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.url);
                }
            });
    }

}
