/*
 * Runs an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService. onCreate gets the playlist in one of two ways: it builds it straight from
 * resource arrays, or it asks Audio599124_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver later installs the result, syncs it to the service and refreshes the
 * RecyclerView adapter. onStart binds the service and registers three local broadcast receivers,
 * and onStop undoes both. Between the two, service broadcasts drive the title, seek bar, time
 * labels, blinking and play/pause buttons. Shuffle and repeat modes are kept in a private
 * preferences file and pushed to both this screen's playlist and the service's playlist.
 * Context-menu selections, keyed by group id, handle ringtone-type sounds behind two permission
 * steps, sharing, downloads and a metadata dialog.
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
 * The activity is the click listener for every transport button and the adapter's track-selection
 * and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu.
 */
public class Audio599124 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnItemContextMenuListener {
    
    /**
     * Set from the binder in serviceConnection and cleared only in onDestroy. The bind completes
     * asynchronously after onStart, so every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * Filled in by cacheServiceConnection. While it is null, the download, delete and
     * download-and-play actions fall back to starting AudioCacheService with intents, and cancel
     * and restart skip the cache work.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Its adapter is a PlaylistAdapter once refreshPlaylistAdapter has run; several handlers
     * redraw the list through it with notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;

    /**
     * Used both to restore the saved scroll row in refreshPlaylistAdapter and to read the first
     * fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Starts at -1 and is replaced in onCreate by AppInfo.getDefaultLabelId. It is passed to
     * AppInfo.getAppName when share text has to fall back to naming the app.
     */
    int accentColor;

    /**
     * Primary color from onToolbarSwatchReady, applied as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    
    private static boolean enabled = true;
    
    /**
     * Static, so all instances share one checker; isParentReachable asks it whether the parent
     * named "material" can be reached.
     */
    private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Context-menu group waiting on a permission (1 ringtone, 2 notification sound, 3 alarm
     * sound), or -1 for none. The same number is used as the runtime permission request code,
     * which is how onRequestPermissionsResult maps a grant back to a ringtone type.
     */
    private int pendingPermissionCode;
    
    /**
     * Track index paired with pendingPermissionCode. Both are saved in the bundle and reset to -1
     * together when a request completes, is refused or is cancelled.
     */
    private int pendingTrackIndex;
    
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance in
     * serviceConnection or by a loaded or expanded one in PlaylistManagerReceiver, so code must
     * read the field each time rather than hold an older reference.
     */
    private Playlist playlist;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * this is set; otherwise it removes it and forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    
    /**
     * Captured in onCreateOptionsMenu, so it is null until the menu has been built. That is why
     * updateRefreshMenu may have to defer showing the spinner.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode;
    
    /**
     * Last text given to setTrackTitle, saved across recreation. refreshServiceState and the
     * receivers compare it with the no_track string to decide whether the title still needs
     * filling or clearing.
     */
    private String statusText;
    
    /**
     * One Toast created lazily by showToast and reused for each message by changing its text.
     */
    private Toast toast;
    
    /**
     * Tint for the play, pause, previous and next buttons and the time and title texts, and for
     * the shuffle and repeat indicators when their mode is on. applyThemeColors recomputes it from
     * the toolbar theme or from the swatch text color.
     */
    private int defaultTint;
    
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. It is derived from the
     * toolbar theme's secondary text color, with defaultTint as fallback.
     */
    private int activeTint;
    
    /**
     * Looked up again by each refreshServiceState and nulled in onStop. Between onStop and the
     * next onStart, progressUpdater and POSITION_CHANGED therefore leave the bar alone.
     */
    private SeekBar seekBar;
    
    private TextView currentTimeView;
    
    private TextView totalTimeView;
    
    /**
     * Cached lazily by setTrackTitle. It is nulled in onStop and by playTrackAt, and
     * refreshServiceState treats a null view as "title not yet set" and refills it from the
     * service.
     */
    private TextView trackTitleView;
    
    /**
     * Cached together with pauseButton because updatePlayPauseButtons toggles them so that exactly
     * one of the two is visible.
     */
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound;
    
    private boolean cacheBound;

    /**
     * Set the moment bindService is called, so a second onStart does not bind again while the
     * first connection is still pending. onStop clears it together with serviceBound.
     */
    private boolean bindRequested;
    
    /**
     * These four switches, all true from the constructor, are checked both when the context menu
     * is built and when a selection is handled.
     */
    private boolean ringtoneEnabled;
    
    private boolean notificationSoundEnabled;
    
    private boolean alarmSoundEnabled;
    
    private boolean shareEnabled;
    
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an action with its icon
     * or removed.
     */
    private boolean shareMenuVisible;
    
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * nulled after unregistering in onStop, which keeps register and unregister calls paired.
     */
    private AudioServiceReceiver audioReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Phase of the blinker: the next tick shows the time label when true and hides it when false,
     * then flips this flag.
     */
    private boolean blinkVisible;
    
    /**
     * Records that the refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu then applies it. It is saved across recreation, and cleared by
     * hideRefreshMenu or once the spinner is shown.
     */
    private boolean startProgressWhenReady;
    
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when it is
     * set, and a restored true value makes onCreate reload an expandable playlist with no age
     * allowance.
     */
    boolean showingTrackInfo;
    
    /**
     * Whether the resource arrays describe a playlist that the manager service must expand. It
     * gates saving in onStop and reloading in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * onCreate starts it false.
     */
    private boolean autoPlayPending;
    
    private boolean retainingInstance;
    
    /**
     * Cancelled and dropped in onStop so a background cache pass does not run on past the visible
     * life of the screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the info dialog, inflated in onCreateDialog(2). onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows, restored by a
     * posted scrollTo after the text is set, and reset to 0 for each new info request.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo texts are filled by showTrackInfo and saved in the bundle so onPrepareDialog
     * can rebuild the dialog after recreation. A null or empty value hides that field's heading,
     * divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is saved as a Parcelable, and its presence on restore
     * forces a fresh playlist load in onCreate. It is cleared when the fetch ends, fails or is
     * cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;

    /**
     * Checked by isNewTrackUrl. A live stream whose URL equals this value skips the server query
     * and shows only the item's own info. It is saved under the key LastBad7Html.
     */
    volatile String lastFailedUrl;
    
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, the main
     * thread, so runnables posted from fetch callbacks update views on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * Rotation of the default display, captured in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation;
    
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first runs with both playlist and service
     * present consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack;
    
    /**
     * Lower-cases the type name and appends a suffix: "Audio" yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Starts with no pending permission, no auto-play track and no known rotation (-1 each),
     * stream player mode, and every context-menu feature and the share action enabled.
     */
    public Audio599124() {
        super();
        accentColor = -1;
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        defaultTint = -536870913;
        activeTint = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
    }
    
    /**
     * Order matters: the controls and list are wired first, saved state is restored before the
     * playlist decision (which depends on it), and theme colors come last once every control
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio599124_activity_title);
        
        // Inflate the controls
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is optional in the layout. If inflation returns nothing, the stub is set GONE
        // so it takes up no space.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares, instead of replacing it
            // with an id chosen here.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them later;
        // previous, next, shuffle and repeat only need the click listener.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // Initialize the list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never alter the RecyclerView's own size, which lets it skip re-measuring
        // itself when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Only the -1 set in the constructor is replaced, so an accent color already chosen is
        // kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultLabelId(this);
        }
        
        // Becomes true when a metadata fetch was underway at save time. Together with an open info
        // dialog, it forces the fresh load below to use a zero age limit.
        boolean checkedBadResponse = false;
        
        // Reads back the keys onSaveInstanceState writes. The getInt defaults of -1 and 0 mean
        // that an absent key gives "no pending request" and "top of the dialog".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingPermissionCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRequestTrack", -1);
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            checkedBadResponse = (pendingItem != null ? true : false);
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // Puts the last status text back on the title at once, before the service has
            // reconnected and refreshServiceState runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Track to play automatically when started from a notification
        Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, meaning nothing to play automatically.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        // Auto-play of the first track is not requested at creation; only an explicit
        // AutoPlayTrack index plays.
        autoPlayPending = false;
        
        // The manager is already working, so its coming broadcast delivers the playlist. On a
        // fresh start only the expandable flags are computed (a restore already brought them
        // back), and the spinner is shown if an expansion is the job in progress.
        if (Audio599124_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio599124_track_types, R.array.Audio599124_track_files);
            }
            if (Audio599124_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio599124_track_types, R.array.Audio599124_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms is the age limit passed to the manager's
                // load. It drops to 0 when the info dialog was open or a metadata fetch was
                // pending at save time.
                long maxAge = 24 * 60 * 60 * 1000; // 1 day
                if (showingTrackInfo || checkedBadResponse) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes, so the list is ready without
                // waiting for a broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same id string as expandPlaylist uses, so both paths describe the same playlist.
                playlistExpander.id = "Audio599124/playlist_1039571_702461_599124";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.loadFromResources(this, R.array.Audio599124_track_files, R.array.Audio599124_track_titles, R.array.Audio599124_track_descriptions, R.array.Audio599124_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.mode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Initialize the ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Get the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 tells applyThemeColors to take the tint from the toolbar theme; onToolbarSwatchReady
        // repeats the call later with the swatch's text color.
        applyThemeColors(-1);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Re-read each start so a preference changed elsewhere takes effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);
        
        // Bind service
        if (!serviceBound && !bindRequested) {
            // Marked before binding so a repeated onStart does not issue a second bind while this
            // one is pending; serviceBound is set only in onServiceConnected.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.minoto.TravisScott.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        
        // Initialize the audio broadcast receiver
        if (audioReceiver == null) {
            // State, now-playing text, position, track-change and error broadcasts from the audio
            // service all go to AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.minoto.TravisScott.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.minoto.TravisScott.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.minoto.TravisScott.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.minoto.TravisScott.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.minoto.TravisScott.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        // Initialize the set ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.minoto.TravisScott.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        // Initialize the playlist manager broadcast receiver
        if (playlistReceiver == null) {
            // All five playlist manager outcomes go to PlaylistManagerReceiver, which installs
            // loaded or expanded playlists and reacts to failures.
            IntentFilter intentFilter = new IntentFilter("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        // Syncs the controls from whatever service reference is already known. With none, or with
        // the service on another playlist, this shows the idle, no-track state.
        refreshServiceState();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is handed to the manager for saving, unless the manager is
        // already saving or expanding it and would overlap with this request.
        if (playlistExpandable) {
            if (!Audio599124_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        // cancel(true) may interrupt the background pass; dropping the reference means a later
        // start builds a new task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A requested bind is released too. Both flags are reset together, so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Dropping these cached views forces fresh lookups after a restart. refreshServiceState
        // also reads a null trackTitleView as "title needs refilling".
        trackTitleView = null;
        
        seekBar = null;
        
        // The playlist receiver is now unregistered, so no EXPANDED or ERROR broadcast can clear
        // the spinner later; it is cleared here instead.
        hideRefreshMenu();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Writes the first fully visible row and the playlist's state to preferences, so
        // refreshPlaylistAdapter can scroll back to the same row when the playlist is next
        // installed.
        savePlaybackState();
        
        retainingInstance = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists go through the manager here. A status of EXPANDED starts a new
        // expansion and returns, a status of SAVED reloads the saved copy with the one-day limit
        // (86,400,000 ms), and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audio599124_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // page. The result code is ignored and canWriteSettings is checked again: if granted, the
        // parked request goes on to the storage step; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retry where we left off
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Written only while a fetch is underway; its presence on restore sets checkedBadResponse
        // in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putInt("PendingRequestCode", pendingPermissionCode);
        outState.putInt("PendingRequestTrack", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog only while it is open. Otherwise no
        // TrackInfoScrollY is written and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and forgets the pending item and service, and stops the
        // blinker before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        blinker.stop();
        
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599124_activity_title);
    }
    
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means the swatch has no primary color. The bar background is left alone, but the text
        // color still goes to applyThemeColors, where -1 again falls back to the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(textColor);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the parent key "material".
        return materialChecker.isReachable(this, "material");
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned as an action with its icon; otherwise
        // it is removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // A spinner requested before the menu existed (startProgressWhenReady) is applied now that
        // the refresh item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle
        MenuItem optionItem = menu.findItem(R.id.shuffle_mode);
        if (optionItem != null) {
            SubMenu subMenu = optionItem.getSubMenu();
            if (subMenu != null) {
                // Runs before each showing of the menu, so the checked radio item follows mode
                // changes made from the on-screen indicators. SEQUENTIAL checks the off item and
                // every other mode checks the on item.
                int menuItemId = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                optionItem = subMenu.findItem(menuItemId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }
        // Repeat
        optionItem = menu.findItem(R.id.repeat_mode);
        if (optionItem != null) {
            SubMenu subMenu = optionItem.getSubMenu();
            if (subMenu != null) {
                // OFF, and any mode not listed below, leaves the off item checked.
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                optionItem = subMenu.findItem(menuItemId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the context-menu groups that handleStoragePermission passes as
        // request codes, so each maps to one RingtoneManager type. An empty grantResults, as on
        // cancellation, counts as refused. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }break;
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }break;
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }break;
        }
        // Pending state is cleared in every case, granted or not, so a stale track index is never
        // reused.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means handled here. The shuffle cases still act but set false, so the superclass
        // sees the item too; repeat cases set false only when there is no playlist.
        boolean success = true;
        
        switch(item.getItemId()) {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }break;
            case R.id.refresh:
            {
                // Saves the scroll row and playback state first, then asks the manager to rebuild
                // the playlist. The EXPANDED broadcast later installs the result and hides the
                // spinner that expandPlaylist shows.
                savePlaybackState();
                expandPlaylist();
                
                buildEventName();
                getActivityTitleForAnalytics();
            }break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }break;
            case R.id.share:
            {
                // Share text starts empty. It is built from the service's now-playing text plus
                // the URL of a remote item, or else from this playlist's current item. If it is
                // still empty, it becomes a line naming the app.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        // The no_track placeholder is not shared; in that case only the URL of a
                        // remote item, if any, is used.
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track; a current index of -1 means there
                    // is nothing to describe.
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                success = false;
            }break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                success = false;
            }break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
            }break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
            }break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
            }break;
            default:
            {
                success = false;
            }break;
        }
        
        if (success) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu adds each entry with the action as group id and the track index as
        // item id, which is the pair decoded here.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        // Group 6 parks the item and opens progress dialog 3. onPrepareDialog(3) then starts the
        // actual fetch, so every showing of that dialog begins a new fetch.
        if (groupId == 6) {  // Get track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        
        Intent intent = null;
        switch (groupId) {
            case 1:  // Ringtone
            {
                // Setting a sound takes two permission steps: the system write-settings grant (API
                // 23 and up), then the storage runtime permission. Either step may finish
                // asynchronously, so the group and track are parked in the pending fields on the
                // way.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
            }break;
            case 2:  // Notification sound
            {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
            }break;
            case 3:  // Alarm sound
            {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
            }break;
            case 4:  // Share
            {
                // A disabled share feature breaks out, and the method still returns true at the
                // end.
                if (!shareEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String shareText = formatNowPlaying(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }break;
            // Download and play: this track's play request is wrapped in a PendingIntent and
            // handed to the cache service with the download. When the service is not bound, it
            // goes as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
            case 11:  // Download and play
            {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                // Items that cannot be downloaded, and live streams, are skipped; the break still
                // consumes the selection.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream()) {
                    break;
                }
                
                // Each PendingIntent gets its own request code from IdGenerator. The platform
                // treats PendingIntents that differ only in extras and share a request code as the
                // same one, which would mix up tracks.
                int notificationId = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                
                // Create the service intent
                Intent playIntent = new Intent("com.minoto.TravisScott.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_MANAGER_PREFIX", Audio599124_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.minoto.TravisScott.extra.TITLE", title);
                }
                
                // Attach the playlist load intent
                Intent loadIntent = Audio599124_PlaylistManager.createLoadIntent(this, "Audio599124_playlist.json");
                playIntent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                
                // Flags 0: if an equal PendingIntent with the same request code already exists,
                // the platform returns that one.
                PendingIntent pendingPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                if (pendingPlayIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.url, false, true, pendingPlayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.minoto.TravisScott.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(downloadIntent);
                    }
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Reached only when no PendingIntent was obtained; the user is told, and the
                // selection is still consumed.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            case 12:  // Download
            {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream()) {
                    break;
                }
                // A bound cache service is called directly. Otherwise the service is started with
                // a DOWNLOAD intent whose AUTOPLAY extra is false.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.url);
                    return true;
                }
                intent = new Intent("com.minoto.TravisScott.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            case 13:  // Cancel download
            {
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // without it nothing happens.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }
                audioCacheService.cancelDownload(audioItem.url);
                return true;
            }
            case 14:  // Play
            case 15:
            {
                // Groups 14 and 15 both play the row through playTrackAt, which also moves this
                // playlist's current index.
                playTrackAt(trackIndex);
                
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:  // Pause
            {
                // Pause acts only when the service is on this playlist and the row is its current
                // track; for any other row the selection is consumed without effect.
                if (audioService == null ||
                    playlist == null ||
                    !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                    !playlist.isCurrentIndex(trackIndex)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            case 17:  // Stop
            {
                if (audioService == null ||
                    playlist == null ||
                    !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                    !playlist.isCurrentIndex(trackIndex)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            case 18:  // Restart from the beginning
            {
                // Resetting to the start needs both the service and a playlist, even when only the
                // cached progress is touched.
                if (audioService == null ||
                    playlist == null) {
                    break;
                }
                
                boolean changed = false;
                
                // For the track that is current on the service, playback seeks to 0 and the cached
                // progress is reset. For any other row only the cached progress is reset, which
                // needs the cache service: with no cache service and another row, nothing changes
                // and the list is not redrawn.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.urlAt(trackIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.urlAt(trackIndex), 0);
                    changed = true;
                }
                
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }break;
            case 19:  // Delete downloaded file
            {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }
                // A bound cache service deletes directly; otherwise a DELETE intent carries the
                // URL to the service.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(audioItem.url);
                    return true;
                }
                intent = new Intent("com.minoto.TravisScott.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
                startService(intent);
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        
        // Cases that break, such as disabled features, missing playlists and non-downloadable
        // items, still report the selection as handled.
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog.
            // Both the OK button and cancellation clear showingTrackInfo so the dialog is not
            // rebuilt after recreation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
            }
            case 3: {
                // Dialog 3 is the indeterminate wait shown while metadata is fetched. Cancelling
                // it cancels the task, forgets the item and removes the dialog, so the next
                // request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(dialogId);
    }
    
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        
        switch (dialogId) {
            case 2: {
                // Managed dialogs are prepared on every showing, including re-showing after
                // recreation. Without showingTrackInfo or the inflated view there is nothing to
                // fill.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each field's heading, divider and text are shown or hidden together by whether
                // the text is non-empty. For example, showTrackInfo sets trackInfoArtist to "", so
                // all three artist views become GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        
                        // Make sure we scroll back to where we were
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; an
                            // immediate scrollTo would be clamped to the old, shorter content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }break;
            case 3: {
                // Chooses how to fetch info for pendingItem. Live streams query the stream server
                // unless their URL equals lastFailedUrl, assets are read through an
                // AssetFileDescriptor, and everything else is fetched by URL. Each result comes
                // back through its callback to showTrackInfo.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Live streams get their info from the stream server
                        if (isNewTrackUrl(item.url)) {
                            pendingItem = item;
                            StreamInfoCallback streamCallback = new StreamInfoCallback(this, item);
                            TrackResolver fetchTask = new TrackResolver(streamCallback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] {item.url});
                            return;
                        }
                        // A stream whose URL matches lastFailedUrl goes straight to the dialog
                        // with an empty result, which shows only the item's own title and
                        // description.
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // The fetch tasks run in the background, so each branch returns right after
                    // execute and leaves metadataTask set for cancellation.
                    if (item.isAsset()) {
                        // Local file
                        LocalMetadataTask localTask = new LocalMetadataTask(callback);
                        metadataTask = localTask;
                        try {
                            // Get the AFD for the asset
                            String path = item.url;
                            // Asset paths are relative to the playlist folder when there is one:
                            // folder "music" and url "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            localTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoFailedRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Remote file
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[] {item.url});
                    return;
                }
                // With no pending item there is nothing to fetch, and TrackInfoMissingRunnable is
                // posted instead.
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoMissingRunnable(this));
                }
            }break;
        }
    }
    
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23. Earlier versions grant write-settings
        // access at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private void handleStoragePermission(int resultCode, int trackIndex) {
        // Parked first, because both the rationale dialog and the permission request finish
        // asynchronously and need the group and track afterwards.
        pendingPermissionCode = resultCode;
        pendingTrackIndex = trackIndex;
        
        // With storage permission already granted, the sound is set at once and pending state is
        // cleared. Otherwise permission is requested, with a rationale first when the platform
        // says one should be shown, and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermissionCode is read when the button is clicked and
                                // still holds the group passed in, unless another request has
                                // replaced it in the meantime.
                                ActivityCompat.requestPermissions(Audio599124.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                            }break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The group number doubles as the request code; onRequestPermissionsResult maps 1,
                // 2 and 3 back to ringtone types.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
            }
        } else {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value does nothing.
            switch (resultCode) {
                case 1:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }break;
                case 2:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }break;
                case 3:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    private void requestWriteSettingsPermission(int resultCode, int trackIndex) {
        // First permission step on API 23 and up: after the explanation, the system write-settings
        // page opens with request code 50, and onActivityResult resumes from these parked values.
        pendingPermissionCode = resultCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings page open on this app's own entry.
                        intent.setData(Uri.parse("package:com.minoto.TravisScott"));
                        startActivityForResult(intent, 50);
                    }break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. Back or a
        // touch outside goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }
    
    private void showToast(String message) {
        // Null or empty messages are ignored, so callers may pass an optional message through
        // unchecked.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // No menu entries are added without a playlist or for an index the playlist rejects.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the row has an item; the header falls back
            // to a generic title otherwise.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as reported by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    
    private void applyThemeColors(int textColor) {
        // -1 means no explicit text color: the toolbar theme's primary text color is used when the
        // theme attribute resolves, and otherwise defaultTint keeps its previous value.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            defaultTint = textColor;
        }
        
        // activeTint is the theme's secondary text color, with defaultTint as the fallback. The
        // shuffle and repeat indicators take the tint of their mode; every other control uses
        // defaultTint.
        activeTint = defaultTint;
        int themeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), defaultTint);
        }
            
        ImageView tempImageView = (ImageView)findViewById(R.id.play);
        if (tempImageView != null) {
            tempImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        tempImageView = (ImageView)findViewById(R.id.pause);
        
        if (tempImageView != null) {
            tempImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tempTextView = (TextView)findViewById(R.id.track_title);
        if (tempTextView != null) {
            tempTextView.setTextColor(defaultTint);
        }
        
        tempTextView = (TextView)findViewById(R.id.time_current);
        if (tempTextView != null) {
            tempTextView.setTextColor(defaultTint);
        }
        
        tempImageView = (ImageView)findViewById(R.id.prev);
        if (tempImageView != null) {
            tempImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        tempImageView = (ImageView)findViewById(R.id.next);
        if (tempImageView != null) {
            tempImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicators are not tinted here directly; updateShuffleIcon and updateRepeatIcon
        // choose activeTint or defaultTint from the current mode.
        tempImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (tempImageView != null) {
            updateShuffleIcon(getShuffleMode());
        }
        tempImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (tempImageView != null) {
            updateRepeatIcon(getRepeatMode());
        }
        
        tempTextView = (TextView)findViewById(R.id.time_total);
        if (tempTextView != null) {
            tempTextView.setTextColor(defaultTint);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }
        
        int viewId = v.getId();
        
        if (viewId == R.id.play) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist. Nothing happens until the service is connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the list is redrawn, with no
            // playback started.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }break;
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }break;
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }break;
                default:
                    break;
            }
        }
    }
    
    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it still reaches the saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void updatePlayPauseButtons(boolean showPlay) {
        // Exactly one of play and pause is visible: pause only when asked to show playing and the
        // service is on this playlist. For example, showPlay true while the service plays another
        // playlist still shows play.
        boolean playing = (showPlay && isPlayingThisPlaylist());
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean hasPhoneService() {
        // With no TelephonyManager the device is assumed to have phone service; otherwise
        // PHONE_TYPE_NONE means it has none.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }
    
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks, in order: mounted external storage, a playlist, a valid item, a non-live source
        // and, for ringtones only, phone service. Each failure shows a toast. On success
        // SetRingtoneService is started, and SetRingtoneReceiver listens for its RINGTONE_SET and
        // ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.source.isLiveStream()) {
                // Can't do set ringtone for live stream
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.minoto.TravisScott.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.minoto.TravisScott.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.minoto.TravisScott.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = R.string.ringtone;
        // Only the three RingtoneManager types used here have labels; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
            {
                labelId = R.string.ringtone;
            }break;
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                labelId = R.string.notification_sound;
            }break;
            case RingtoneManager.TYPE_ALARM:
            {
                labelId = R.string.alarm_sound;
            }break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        
        return getString(labelId);
    }
    
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Fetch state is cleared at once, and the dialog work is posted to mainHandler so it runs
        // on the main thread whatever thread calls this.
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    String shoutcastText;
                    // Any result other than null or the object DownloadResult.empty() returns adds
                    // server data; those two show only the item's own title and description.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Without a song title from the server the title is just the item title.
                        // Otherwise item "Radio" with song "Tune" gives Radio, a blank line, then
                        // Tune.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
                        // A non-zero streamStatus reads as online. The block then lists current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    
                    // Artist, album and year are blanked, so onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    
                    // The scroll resets so a new info dialog opens at the top; dialog 3 is gone by
                    // the time dialog 2 is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    private boolean isNewTrackUrl(String url) {
        // False for null and for the URL held in lastFailedUrl, true for anything else.
        return (url != null && !url.equals(lastFailedUrl));
    }

    private void updateRefreshMenu() {
        // Shows the progress view on the refresh item if it exists. If the menu is not built yet,
        // it sets startProgressWhenReady so onCreateOptionsMenu applies the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void refreshPlaylistAdapter() {
        // The adapter is created once and afterwards only handed the new playlist, so the
        // RecyclerView keeps its adapter instance.
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599124));
        } else {
            PlaylistAdapter audioItemAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioItemAdapter != null) {
                audioItemAdapter.setPlaylist(playlist);
            }
        }
        
        // Restore position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row savePlaybackState stored in the activity's own preferences, or
            // row 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if (playlist != null && audioService != null) {
            // The requested track plays only if the service is stopped, or paused on a different
            // playlist; if it is already playing, the request is dropped. autoPlayTrack is reset
            // either way, so it is not retried.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }
    
    private void expandPlaylist() {
        // Seeds the manager with a playlist carrying this screen's id and modes, then passes the
        // resource array ids and the file name. The EXPANDED broadcast later hands the result to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.minoto.TravisScott.Audio599124.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio599124_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio599124/playlist_1039571_702461_599124";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.mode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // The seed goes through the static setLoadedPlaylist slot, the same one getLoadedPlaylist
        // reads in the receivers.
        Audio599124_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599124_track_files);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599124_track_titles);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599124_track_descriptions);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599124_track_types);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599124_playlist.json");
        // Requests that the expanded playlist also be written to Audio599124_playlist.json, the
        // file loadPlaylist reads.
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Shows the refresh spinner, or defers it until the menu exists.
        updateRefreshMenu();
    }
    
    private void savePlaylist() {
        // The playlist is put in the manager's static slot before the SAVE action starts, so the
        // service finds it there; the file name matches the one loadPlaylist uses.
        Intent intent = new Intent("com.minoto.TravisScott.Audio599124.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio599124_PlaylistManager.class);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599124_playlist.json");
        Audio599124_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    private SharedPreferences getPrefs() {
        // Named preferences file shared by the mode getters and setters. The scroll row goes to
        // getPreferences instead, the activity's own file.
        return getSharedPreferences("com.minoto.TravisScott.AudioActivity", MODE_PRIVATE);
    }
    
    private void savePlaybackState() {
        // Without a layout manager there is no scroll row to save, so nothing is written at all.
        if (layoutManager == null) {
            return;
        }
        
        // Save the scroll state
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that is
        // stored as row 0.
        if (listIndex == -1) {
            listIndex = 0;
        }
        
        // The playback state is stored by enum name along with the current index, beside the
        // scroll row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    editor.putString("playerState", playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk when this returns.
                editor.commit();
            }
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE name is used, OFF when nothing was stored. The playlist, service
        // and OFF fallbacks apply only when there is no preferences object. valueOf throws for a
        // stored name that is not a constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode for the service
        if (audioService != null) {
            // The mode goes to the service and to this playlist separately, because the two may
            // hold different playlist instances.
            audioService.setRepeatMode(repeatMode);
        }
        
        // Repeat mode for the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        // Repeat indicator
        updateRepeatIcon(repeatMode);
        
        // Save the mode so our getter works
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Off shows the plain repeat icon in activeTint. ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the plain icon, both in defaultTint, so only the tint tells off from all.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                }break;
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                }break;
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                }break;
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                }break;
            }
        }
    }
    
    private Playlist.PlaylistMode getShuffleMode() {
        // Same lookup as getRepeatMode with PLAYLIST_MODE, defaulting to SEQUENTIAL.
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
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
    
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        // Shuffled for the playlist
        if (playlist != null) {
            playlist.mode = playlistMode;
            // Selecting SHUFFLE reshuffles this playlist every time, even if it was already
            // shuffled.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // Shuffled for the service
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.mode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean doShuffle = true;
                // The service's playlist is reshuffled too, except when
                // list.hasSameOrder(playlist) reports that it already matches this one.
                if (playlist != null ? list.hasSameOrder(playlist) : false) {
                    doShuffle = false;
                }
                if (doShuffle) {
                    list.shuffle();
                }
            }
        }
        
        // Shuffle indicator
        updateShuffleIcon(playlistMode);
        
        // Save the mode so our getter works
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        // SEQUENTIAL resets the shuffle icon and tints it with activeTint. SHUFFLE only changes
        // the tint to defaultTint and keeps whatever drawable is set.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                }break;
                case SHUFFLE: {
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                }break;
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                }break;
            }
        }
    }
    
    private String formatNowPlaying(AudioItem audioItem) {
        // Builds title (artist, album, year) from the non-empty parts only, appends the URL for
        // remote items, and wraps the result in listening_to. For example, title "Song", artist
        // "A", empty album and year "Y" gives Song (A, Y). With no title the URL alone is used.
        String displayText = "";
        if (audioItem != null) {
            String musicTitle = audioItem.title;
            if (musicTitle != null && musicTitle.length() > 0) {
                String musicArtist = audioItem.artist;
                String musicAlbum = audioItem.album;
                String musicAlbumArtist = audioItem.year;
                boolean hasArtist = (musicArtist != null && musicArtist.length() > 0);
                boolean hasAlbum = (musicAlbum != null && musicAlbum.length() > 0);
                boolean hasAlbumArtist = (musicAlbumArtist != null && musicAlbumArtist.length() > 0);
                displayText = musicTitle;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty, and the parts are joined with ", ".
                if (hasArtist || hasAlbum || hasAlbumArtist) {
                    displayText += " (";
                    if (hasArtist) {
                        displayText += musicArtist;
                        if (hasAlbum) {
                            displayText += ", " + musicAlbum;
                        }
                        if (hasAlbumArtist) {
                            displayText += ", " + musicAlbumArtist;
                        }
                    } else if (hasAlbum) {
                        displayText += musicAlbum;
                        if (hasAlbumArtist) {
                            displayText += ", " + musicAlbumArtist;
                        }
                    } else if (hasAlbumArtist) {
                        displayText += musicAlbumArtist;
                    }
                    displayText += ")";
                }
                // Remote items get their URL after a space, so a shared line points at the source.
                if (audioItem.isRemote()) {
                    if (displayText.length() > 0) {
                        displayText += " ";
                    }
                    displayText += audioItem.url;
                }
            } else {
                // There is no title, so fall back to the address
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    displayText = url;
                }
            }
        }
        return getString(R.string.listening_to, displayText);
    }
    
    private void refreshServiceState() {
        // The seek bar is looked up again each time, because onStop nulls it; a layout without one
        // leaves the controls untouched.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        
        // The service fills the controls only while it is on this playlist; otherwise the idle
        // state below is shown.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refilled from the service only when it looks unset: the view is
                // uncached, no text is recorded, or it shows no_track. That keeps an error message
                // set by a broadcast.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position or duration of -1 is shown as 0:00, with the progress at 0.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                
                // Starts the one-second update loop, which reposts itself only while the service
                // keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service is still on this playlist; the time
            // label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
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
            // Idle state: bar disabled at 0, play shown, both times 0:00, title no_track, blinking
            // stopped and the list redrawn.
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
    
    private void loadPlaylist(long maximumAge) {
        // Asks the manager to load Audio599124_playlist.json with the given age limit in ms.
        // PlaylistManagerReceiver installs a playlist on PLAYLIST_LOADED and starts an expansion
        // on PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.minoto.TravisScott.Audio599124.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio599124_PlaylistManager.class);
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599124_playlist.json");
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(intent);
    }
    
    private void hideRefreshMenu() {
        // Removes the progress view and clears the deferred flag, so a menu rebuilt later does not
        // bring the spinner back.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    
    private boolean isPlayingThisPlaylist() {
        // It checks only that the service holds a playlist isSamePlaylist matches; a paused or
        // stopped service on this playlist also counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    void stopBlinking() {
        // Does nothing until setCurrentTime has cached the time label. When it stops the blinker,
        // it leaves the label visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    private boolean hasCachedFile(String fileName) {
        // True only for a non-empty name whose local path from the cache service exists on disk;
        // false whenever the cache service is not connected.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists();
    }
    
    // Hands the newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // When the service's list differs from this playlist but is the same playlist, the
                // loaded copy takes over the service's current track. The service's index is kept
                // if it still points at the playing item; otherwise the item is looked up in the
                // loaded list, first by item and then by URL. A service on another playlist is
                // left untouched.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = loadedPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index in place.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The loaded list takes the service's playback state whenever the service already
                // had a playlist.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the loaded one is
            // simply installed with start position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.minoto.TravisScott.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is on another playlist, so playback
            // started from another screen does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.minoto.TravisScott.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.minoto.TravisScott.extra.STATE");
                intent.getIntExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button and resets the time and progress to
                        // zero while the new track loads.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }break;
                    case Playing:
                    {
                        // refreshServiceState sets the bar maximum for the new track and restarts
                        // the one-second progress loop.
                        refreshServiceState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }break;
                    case Paused:
                    {
                        // Pausing shows play and makes the current time blink.
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }break;
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared to empty, unless it already reads no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }break;
                    default:
                        break;
                }
                // Every state change redraws the list, so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.minoto.TravisScott.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.minoto.TravisScott.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.minoto.TravisScott.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int progressAmount = intent.getIntExtra("com.minoto.TravisScott.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressAmount);
                    setCurrentTime(TimeFormatter.format(progressAmount));
                }
            } else if (!"com.minoto.TravisScott.broadcast.TRACK_CHANGED".equals(action)
                    && "com.minoto.TravisScott.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and TRACK_CHANGED is received without action. A
                // null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.minoto.TravisScott.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs from seekBar.postDelayed every 1000 ms. It reposts itself only while the
            // service reports playing, so it stops once playback stops, and it does nothing once
            // onStop has nulled seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hasSamePlaylist is decided before the swap: true when the service has no
                // playlist or is on this one. It stays false without a service, which keeps the
                // audioService call below from being reached.
                boolean hasSamePlaylist = false;
                if (audioService != null) {
                    hasSamePlaylist = (audioService.getPlaylist() == null ?
                                    true :
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                
                // The new playlist takes the stored modes, is synced to the service, shown in the
                // list, and then saved back through the manager.
                Playlist loadedPlaylist = Audio599124_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistAdapter();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    savePlaylist();
                    
                    // A service that had no playlist, or held this one, is given the new instance
                    // directly.
                    if (hasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    refreshServiceState();
                    
                    // A paused service on this playlist resumes blinking, since the title and
                    // controls were just refreshed.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so a full expansion from the resource arrays
                // starts instead.
                expandPlaylist();
            } else if ("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Installs the expanded playlist like PLAYLIST_LOADED, without saving it here, and
                // always hides the spinner, even when no playlist came back.
                boolean hasSamePlaylist = false;
                if (audioService != null) {
                    hasSamePlaylist = (audioService.getPlaylist() == null ?
                                       true :
                                       audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                
                Playlist loadedPlaylist = Audio599124_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistAdapter();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (hasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                hideRefreshMenu();
            } else if ("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.minoto.TravisScott.Audio599124.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING clears the spinner; load and save errors leave the
                    // screen as it is. valueOf throws for an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            hideRefreshMenu();
                        }break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the files on disk for each item in the background, then
     * redraws the list if any record changed. The activity field is dereferenced in
     * doInBackground, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        
        Audio599124 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Needs both a playlist and a connected cache service; otherwise the result is false
            // and nothing is redrawn.
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            // The loops check isCancelled between items, so cancel stops the pass at the next
            // item.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheConfiguredByApp = CachePreferences.isCacheEnabled();
                boolean restartDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curTrack = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean currentTrack = item.isSameItem(curTrack);
                            
                            // Make sure the cache state matches the files that are really there
                            if (activity.audioCacheService.isTracked(key)) {
                                // keepOffline records lose the flag when caching is off or the
                                // file is gone. DOWNLOADED records gain the flag when the file
                                // exists, or drop back to NONE when it does not.
                                CacheItem cache = activity.audioCacheService.getCacheItem(key);
                                if (cache.keepOffline) {
                                    if (!(cacheConfiguredByApp && activity.hasCachedFile(cache.localPath))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        playlistChanged = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheConfiguredByApp && activity.hasCachedFile(cache.localPath)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                
                                CacheItem.CacheState cacheState = cache.state;
                                // With auto-download on, QUEUED items that can be downloaded and
                                // are not live are requested again. PLAYING or STREAMING marks on
                                // anything but the service's current track of this playlist become
                                // STOPPED.
                                if (restartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!samePlaylist || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED when paused. A stopped service skips the update and does not
                            // count as a change.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flag and DOWNLOADED checks run; items
                    // whose files match their records are skipped with continue and do not count
                    // as changes.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            
                            // Make sure the cache state matches the files that are really there
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(key);
                                if (cache.keepOffline) {
                                    if (cacheConfiguredByApp && activity.hasCachedFile(cache.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheConfiguredByApp && activity.hasCachedFile(cache.localPath)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            
            // The flag is boxed because the task's result type is Object; onPostExecute unboxes
            // it.
            return new Boolean(playlistChanged);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled after its background work finished does not redraw.
            boolean playlistModelChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && playlistModelChanged && activity.recyclerView != null) {
                RecyclerView.Adapter audioItemAdapter = activity.recyclerView.getAdapter();
                if (audioItemAdapter != null) {
                    audioItemAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The service is pointed at
            // audio_cache.dat, and mergeAndDelete is called with Audio599124_cache.dat.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio599124_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Disconnection clears the bound flag and the cache session but keeps the
            // audioCacheService reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; serviceBound becomes true only
            // here, not when bindService is called.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            
            // Syncs the controls now that the service's state can be read, and starts blinking if
            // it is paused on this playlist.
            refreshServiceState();
            
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this playlist without auto-start.
                // A service already on the same playlist keeps its instance, and this screen and
                // its adapter adopt it, so both share one current index. A service on another
                // playlist is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a list yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's list
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // Check for a pending track to play
                if (autoPlayTrack >= 0) {
                    // A launch-requested track plays as soon as the connection exists;
                    // autoPlayPending is cleared too, so track 0 does not also play.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Each tick flips the current time label between visible and invisible; stopBlinking stops it
     * and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has cached the time label.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices mean no row and are ignored.
        if (trackIndex < 0) {
            return;
        }
        
        playTrackAt(trackIndex);
        
        buildEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int trackIndex) {
        // The playlist's current index moves first, even if the method then returns early because
        // the adapter has no item there or the service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        // The item is read through the adapter, so an index the adapter rejects stops playback
        // before the service is touched.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                                (AudioItem)adapter.getItem(trackIndex) :
                                null;
        if (audioItem == null) {
            return;
        }
        
        if (audioService == null) {
            return;
        }
        
        // The service gets this playlist with start position 0 and auto-start off before the PLAY
        // action carries the index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);
        // Nulling the cached title view makes refreshServiceState refill the title from the new
        // track.
        trackTitleView = null;
        
        // A service reference kept from an earlier bind that is no longer bound, as after onStop,
        // is bound again with the same intent, and onServiceConnected then refreshes the controls.
        if (!serviceBound) {
            bindRequested = true;
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            refreshServiceState();
        }
    }
}
