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
 * The activity is its own click listener for the control bar and the row-tap and context-menu
 * listener for PlaylistAdapter; refreshPlaylistView passes this for both listener roles when it
 * builds the adapter.
 */
public class Audio599112
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnItemContextMenuListener {

    // Permission request codes
    private static final int PERM_REQ_SET_RINGTONE = 1;
    /**
     * The PERM_REQ codes play three roles: the requestCode given to
     * ActivityCompat.requestPermissions, the value kept in pendingRequestType, and the selector in
     * applySoundWithPermission and onRequestPermissionsResult, which maps 1, 2 and 3 to the
     * ringtone, notification and alarm types, so they must stay distinct from each other and from
     * 50.
     */
    private static final int PERM_REQ_SET_NOTIFICATION_SOUND = 2;
    private static final int PERM_REQ_SET_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches it to resume the pending sound request, so it must not equal any of
     * the permission codes above.
     */
    private static final int PERM_REQ_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int CTX_MENU_SET_RINGTONE = 1;
    /**
     * Context-menu entries carry the action in their group id and the playlist index in their item
     * id; onContextItemSelected switches on the group, so every value here must be unique.
     */
    private static final int CTX_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CTX_MENU_SET_ALARM_SOUND = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_PLAY_WITH_CACHE_ON = 11;
    private static final int CTX_MENU_DOWNLOAD = 12;
    private static final int CTX_MENU_PAUSE_CACHE = 13;
    private static final int CTX_MENU_PLAY = 14;
    private static final int CTX_MENU_RESUME = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_RESTART = 18;
    private static final int CTX_MENU_DELETE_DOWNLOAD = 19;

    // Dialog ids
    private static final int DIALOG_STATION_INFO = 2;
    /**
     * Ids for the activity's managed dialogs: GETTING_TRACK_INFO is the spinner shown while
     * metadata is fetched, STATION_INFO shows the result; removeDialog drops the cached instance
     * so the next showDialog creates a new one and onPrepareDialog starts a new fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Kept only when the swatch supplies a real color (not -1); it is painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved in the bundle and compared against
     * R.string.no_track to decide whether a new title from the service should replace it.
     */
    private String statusText;

    /**
     * Filled by audioConnection.onServiceConnected from the binder and cleared in onDestroy; it
     * stays null until the bind completes, which is why every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both cache fields are set only by cacheConnection; when audioCacheService is null, download
     * and delete requests go to AudioCacheService as startService intents instead of direct calls.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so no cache sync keeps running while the activity is
     * stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for DIALOG_STATION_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    // For saving state
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo or TrackInfoListener and kept in
     * the bundle so onPrepareDialog can redraw the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Parcelled under GETTING_TRACK_INFO on save; every path that ends a fetch (showTrackInfo,
     * TrackInfoListener, ResetTrackRunnable, the progress dialog's cancel) sets it back to null.
     */
    AudioItem trackInfoItem; // If set, implies we need to show a "Getting Track Info" dialog
    /**
     * The running metadata fetch, if any; onDestroy and the progress dialog's cancel listener
     * cancel it, and the completion paths null it.
     */
    MetadataTask metadataTask;
    /**
     * Live-stream URL whose lookup last failed; TrackResolveListener.onError writes it and
     * isNewTrackUrl reads it, and volatile makes a write from any thread visible to those reads.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resource arrays need expansion by the playlist manager; the playlist
     * then arrives asynchronously by broadcast and is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or onServiceConnected plays track 0; onCreate starts it at
     * false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the system asks to retain state across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Fetched again in each onCreateOptionsMenu because a rebuilt menu holds new MenuItem objects;
     * null when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set for expandable playlists so
     * the user can re-expand them.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel clear it, and it is saved
     * so a recreated activity refills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced by manager broadcasts or by the service's own list in onServiceConnected; it
     * stays null for an expandable list until the first load or expansion arrives.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * These views are looked up lazily by their setters; onStop nulls seekBar and trackTitleView
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo.getDefaultLabelId; it is passed to
     * AppInfo.getAppName when text for sharing is built.
     */
    int iconColor;

    /**
     * -1 means no request is pending; otherwise it holds a PERM_REQ code and pendingRequestTrack
     * the playlist index, and both are kept in the bundle and cleared on every outcome.
     */
    private int pendingRequestType;
    private int pendingRequestTrack;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;

    /**
     * A single Toast is reused so rapid toggles replace the visible text instead of queueing new
     * toasts.
     */
    private Toast toast;
    /**
     * Both colors start equal and are recomputed by applyThemeColors; shuffle and repeat icons use
     * inactiveColor when off and activeColor when on.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Together these guard bindService so at most one bind is outstanding; onStop unbinds if
     * either is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Feature switches, all true from the constructor; they gate both the context-menu entries and
     * the matching actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flipped by blinkHelper's runnable on each tick; the value read before flipping decides
     * whether the time is shown.
     */
    private boolean blinkVisible;

    /**
     * Created with the activity on the main thread; metadata callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from the default display in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launch intent, -1 for none; it is played once, by onServiceConnected or
     * refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack;


    /**
     * Sets defaults before onCreate runs; -1 marks iconColor, the pending request, displayRotation
     * and autoPlayTrack as unset.
     */
    public Audio599112()
    {
        iconColor = -1;
        pendingRequestType = -1;
        pendingRequestTrack = -1;

        // Set our default player type
        playerType = PlayerType.STREAM;

        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBinding = false;

        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;

        displayRotation = -1;
        autoPlayTrack = -1;
    }

    // ************************************************************************
    // **                         Overrides
    // ************************************************************************

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the classes this activity may go up to, read from R.array.activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with "material"; the result decides whether a
        // parent is reachable from here.
        return Audio599112.parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int itemColor)
    {
        // itemColor is the color to use when drawing our icons
        if (toolbarColor != -1) {
            // A toolbarColor of -1 means no swatch color, in which case the control bar keeps its
            // layout background and only the icons are recolored.
            this.toolbarColor = toolbarColor;

            // The toolbar color will be set behind our play controls
            LinearLayout layout =
                    (LinearLayout)this.findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // itemColor goes straight to applyThemeColors; when it is -1 that method derives the icon
        // color from the toolbar theme instead.
        this.applyThemeColors(itemColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // After the superclass's delayed ad load, the content ad is loaded into contentAdLayout as
        // well.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Runs each time the menu is built or invalidated; the share and refresh items are removed
        // when disabled so they never appear.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced onto the action bar with its icon.
        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            // We *must* get the refresh action item each time the menu is created
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Covers a refresh that began before the menu existed, such as startRefreshAnimation
            // called from onCreate while refreshMenuItem was still null.
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu go to the superclass's three-argument overload, whose result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, so checking the saved mode here keeps the radio
        // items in step with toggles made from the control bar.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            // Get the item's sub-menu
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.PlaylistMode mode = this.getSavedShuffleMode();

                // Any mode other than SEQUENTIAL checks the "on" item.
                int id = (mode == Playlist.PlaylistMode.SEQUENTIAL) ?
                         R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            // Get the item's sub-menu
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode mode =
                        this.getSavedRepeatMode();

                // OFF and any other value keep the preset repeat_mode_off id.
                switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.PlaylistMode mode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
        case R.id.share:	{
            // The share text prefers the service's current track; for example, a remote track
            // titled "Song" gives the listening_to text for "Song", a space, then its URL.
            String nowPlaying = "";

            if ((this.audioService != null) && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();

                // The service may report the no_track placeholder when idle, so that string is not
                // shared as a title.
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(this.getString(R.string.no_track))) {
                    nowPlaying =
                            this.getString(R.string.listening_to, title);
                }

                AudioItem audioItem = this.audioService.getCurrentItem();

                if ((audioItem != null) && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.url;
                }
            } else if ((this.playlist != null) &&
                    (this.playlist.getCurrentIndex() != -1)) {
                nowPlaying = this.formatNowPlaying(this.playlist.getCurrentItem());
            }

            // With nothing to describe, the app name is shared inside the same listening_to
            // wording.
            if (nowPlaying.length() == 0) {
                nowPlaying = this.getString(R.string.listening_to,
                        AppInfo.getAppName(this, this.iconColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_on:
            mode = Playlist.PlaylistMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;

        case R.id.shuffle_mode_off:
            mode = Playlist.PlaylistMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat items do nothing and are not marked handled while no playlist is loaded.
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

            break;

        // This item only shows a toast; it does not scroll the list.
        case R.id.goto_current_track:
            Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saving first keeps the scroll row and current track; expandPlaylist then asks the
        // manager to rebuild the list, starts the spinner, and the result arrives as
        // PLAYLIST_EXPANDED.
        case R.id.refresh:
            // Save state before resetting the playlist
            this.savePlaybackState();
            this.expandPlaylist();
            Audio599112.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.stop:
            // Ask the audio service to stop playback
            if (this.audioService != null) {
                // Stopping goes through a startService intent carrying the service's own stop
                // action, not a direct method call.
                Intent intent =
                        new Intent(
                                this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());

                this.startService(intent);
            }

            handled = true;
            break;

        default:
            break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // The service is handed this activity's playlist and starts from position 0, at the
            // playlist's current index or 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;

                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());

                intent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX",
                        (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio599112.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, the service itself moves back; otherwise only the
            // local cursor moves and the rows are redrawn to show the new current track.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved preference rather than the playlist, so it works before
            // any playlist has loaded.
            if (this.getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat one step along the cycle OFF, ONE_TRACK, ALL_TRACKS, back to
            // OFF, with a toast naming the new mode.
            switch (this.getSavedRepeatMode()) {
            case OFF:
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        this.getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        this.getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                this.setRepeatMode(Playlist.RepeatMode.OFF,
                        this.getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers and before any
        // service callbacks arrive.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio599112_activity_title);

        // Inflate the custom music controls layout
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The stub is swapped for R.layout.music_controls here, and this must happen before
            // the findViewById calls below can find the control buttons.
            viewStub.setLayoutResource(R.layout.music_controls);

            // If inflating fails, hide the view
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control button is wired only if the inflated layout contains it, so a layout
        // lacking a button is tolerated.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(
                R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list view is required: the calls below use it without a null check.
        this.recyclerView =
                (RecyclerView)this.findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means no label id has been set yet.
        if (this.iconColor == -1) {
            this.iconColor = AppInfo.getDefaultLabelId(this);
        }

        boolean gettingTrackInfo;

        // Restoring: gettingTrackInfo ends up true when the info dialog was showing or a fetch was
        // still pending (trackInfoItem came back from the parcel); it later turns off use of a
        // cached playlist.
        if (savedInstanceState != null) {
            gettingTrackInfo =
                    savedInstanceState.getBoolean(Audio599112.IntentKeys.SHOWING_TRACK_INFO);
            this.showingTrackInfo = gettingTrackInfo;

            // The pending permission request is restored because the system settings screen or a
            // permission prompt may outlive this instance.
            this.lastFailedUrl = savedInstanceState.getString(
                    Audio599112.IntentKeys.LAST_BAD_HTML);
            this.pendingRequestType = savedInstanceState.getInt(Audio599112.IntentKeys.PENDING_REQUEST_CODE, -1);
            this.pendingRequestTrack = savedInstanceState.getInt(Audio599112.IntentKeys.PENDING_REQUEST_TRACK, -1);

            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable(
                    Audio599112.IntentKeys.GETTING_TRACK_INFO);

            // A restored trackInfoItem means the progress dialog will be recreated, and
            // onPrepareDialog will start the fetch again.
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(
                    Audio599112.IntentKeys.TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(
                    Audio599112.IntentKeys.TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(
                    Audio599112.IntentKeys.TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(
                    Audio599112.IntentKeys.TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(
                    Audio599112.IntentKeys.TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(
                    Audio599112.IntentKeys.TRACK_INFO_DESCRIPTION);

            this.trackInfoScrollY = savedInstanceState.getInt(
                    Audio599112.IntentKeys.TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(
                    Audio599112.IntentKeys.STATUS_TEXT);

            // The restored title text is put back on the control bar right away.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Get the action bar refresh state
            this.startProgressWhenReady =
                    savedInstanceState.getBoolean(Audio599112.IntentKeys.START_SPINNER_WHEN_READY);

            // Get the "need refresh action" (spinner) flag state
            this.needRefreshAction =
                    savedInstanceState.getBoolean(Audio599112.IntentKeys.NEED_REFRESH_ACTION);

            // Get the "is expandable" flag state
            this.playlistExpandable =
                    savedInstanceState.getBoolean(Audio599112.IntentKeys.PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Get our intent parameters
        Intent intent = this.getIntent();

        // A missing extra gives -1, meaning nothing to auto-play.
        if (intent != null) {
            this.autoPlayTrack =
                    intent.getIntExtra(Audio599112.IntentKeys.AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(Audio599112.IntentKeys.FROM_NOTIFICATION, false);
        }

        // Auto-play of track 0 is never requested at creation; only autoPlayTrack can start
        // playback on its own.
        this.pendingAutoPlay = false;

        // If the playlist manager is currently loading or expanding, don't
        // load the playlist
        if (!Audio599112_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if this playlist is expandable
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio599112_track_types,
                            R.array.Audio599112_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Only allow a cached playlist when we're not restoring track info
                boolean isExpanding = ( !this.showingTrackInfo && !gettingTrackInfo);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, so the manager may reuse a saved playlist
                // up to one day old; when a track-info dialog is being restored, 0 is passed
                // instead.
                long maxAge = (isExpanding) ? 1000 * 60 * 60 * 24 : 0;
                // The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
                // receiver call expandPlaylist.
                this.loadPlaylist(maxAge);
            } else {
                // Create our playlist (which is not expandable)
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);

                // expandPlaylist sets the same id string, so both ways of building give the
                // playlist the same id.
                playlistExpander.id = "Audio599112/playlist_1039571_702461_599112";

                Playlist.PlaylistExpander resourceExpander =
                        playlistExpander.loadFromResources(this,
                                R.array.Audio599112_track_files,
                                R.array.Audio599112_track_titles,
                                R.array.Audio599112_track_descriptions,
                                R.array.Audio599112_track_types);

                // The saved shuffle and repeat modes are applied while building, so the new list
                // matches the control-bar icons.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.mode = this.getSavedShuffleMode();
                resourceExpander.repeatMode = this.getSavedRepeatMode();
                resourceExpander.className = this.getClass().getName();

                // A non-expandable list is built here synchronously, so the view can show it at
                // once.
                this.playlist = resourceExpander.build();

                this.refreshPlaylistView();
            }
        } else {
            // The manager is busy, so the playlist will arrive by broadcast; on a fresh start the
            // flags come from the resources, and on a restore the bundle's values stand.
            if (savedInstanceState == null) {
                // On first startup, determine if this playlist is expandable
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio599112_track_types,
                                R.array.Audio599112_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            // Determine if we're expanding
            if (Audio599112_PlaylistManager.isExpanding(this)) {
                // Shows the spinner for an expansion already running, or marks it to start once
                // the menu exists.
                this.startRefreshAnimation();
            }
        }

        // Set the volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set our advertisement
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display =
                ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation keeps its -1 default when no display is returned.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Icons get theme-derived colors now; onToolbarSwatchReady may recolor them later.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        // The bundle was already written by onSaveInstanceState, so cancelling the fetch and
        // clearing trackInfoItem here does not lose a request a recreated instance will restart
        // from the parcel.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;
        // Stops the blink timer so it does not keep toggling views after the activity is gone.
        this.blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If we're currently trying to get Track Info, save it here
        if (this.trackInfoItem != null) {
            outState.putParcelable(Audio599112.IntentKeys.GETTING_TRACK_INFO, this.trackInfoItem);
        }

        // Keeping lastFailedUrl stops a recreated instance from querying a stream that just
        // failed.
        outState.putString(Audio599112.IntentKeys.LAST_BAD_HTML, this.lastFailedUrl);
        outState.putInt(Audio599112.IntentKeys.PENDING_REQUEST_CODE, this.pendingRequestType);
        outState.putInt(Audio599112.IntentKeys.PENDING_REQUEST_TRACK, this.pendingRequestTrack);

        // If we're showing the track info dialog, save its scroll position
        // so we can restore it
        outState.putBoolean(Audio599112.IntentKeys.SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value stays in the field and is not written.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    // Get the scroll position
                    this.trackInfoScrollY = scrollView.getScrollY();

                    // Store the scroll position in the Bundle
                    outState.putInt(Audio599112.IntentKeys.TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
        }

        // Preserve the text strings used to populate the dialog
        outState.putString(Audio599112.IntentKeys.TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(Audio599112.IntentKeys.TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(Audio599112.IntentKeys.TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(Audio599112.IntentKeys.TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(Audio599112.IntentKeys.TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putString(Audio599112.IntentKeys.TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);

        // Save the refresh state
        outState.putBoolean(Audio599112.IntentKeys.START_SPINNER_WHEN_READY, this.startProgressWhenReady);

        // Save the "need refresh action" (spinner) flag state
        outState.putBoolean(Audio599112.IntentKeys.NEED_REFRESH_ACTION, this.needRefreshAction);

        // Save the "is expandable" flag state
        outState.putBoolean(Audio599112.IntentKeys.PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        // Restored in onCreate through setTrackTitle so the control bar shows the same text.
        outState.putString(Audio599112.IntentKeys.STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Saved state is read in onCreate, not here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get our preferred player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;	// We're binding the audio service
            // The bind uses the START action intent with BIND_AUTO_CREATE, so the service is
            // created if needed; the result arrives later in audioConnection.onServiceConnected.
            Intent intent =
                    new Intent("com.minoto.TravisScott.audio.action.START", null,
                            this, AudioService.class);

            intent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);
            // Binding is asynchronous, so updateProgressControls at the end of this method usually
            // still sees a null audioService and shows the idle state.
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created once per start and nulled in onStop, so every restart registers a
        // fresh set.
        if (this.audioServiceReceiver == null) {
            // Create an intent filter for service broadcasts
            IntentFilter intentFilter =
                    new IntentFilter("com.minoto.TravisScott.broadcast.STATE_CHANGED");

            // The five actions handled by AudioServiceReceiver: state, now-playing text, position,
            // track change and error.
            intentFilter.addAction("com.minoto.TravisScott.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.minoto.TravisScott.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.minoto.TravisScott.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.minoto.TravisScott.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Receives the outcome of SetRingtoneService after setItemAsSound starts it.
        if (this.setRingtoneReceiver == null) {
            // Create an intent filter for service broadcasts
            IntentFilter intentFilter =
                    new IntentFilter("com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.minoto.TravisScott.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Results of the playlist manager's load, expand and save requests arrive here and can
        // replace the playlist.
        if (this.playlistManagerReceiver == null) {
            // Create an intent filter for service broadcasts
            IntentFilter intentFilter =
                    new IntentFilter("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver =
                    new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Syncs the seek bar, times, title and play/pause button with whatever the service is
        // doing.
        this.updateProgressControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // If the playlist is expandable and we're not currently saving
        // the playlist, save it now
        if (this.playlistExpandable &&
                !Audio599112_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Stop any music cache sync task
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Are we still bound to the audio service, or binding it?
        if (this.serviceBound || this.serviceBinding) {
            // Unbinds even when only a bind was started, then clears both flags so the next
            // onStart binds again.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Unregistering matches the register calls in onStart, so no broadcast reaches a stopped
        // activity.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startProgressWhenReady, so a restart does not start the spinner unless an
        // expansion asks for it again.
        this.stopRefreshAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {
        case PERM_REQ_SET_RINGTONE:
            // If the request is cancelled or denied, the result arrays are empty.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // The track index was saved in pendingRequestTrack before the prompt; with the
                // permission granted, the sound is set now.
                this.setItemAsSound(this.pendingRequestTrack,
                        RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERM_REQ_SET_NOTIFICATION_SOUND:
            // If the request is cancelled or denied, the result arrays are empty.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                this.setItemAsSound(this.pendingRequestTrack,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERM_REQ_SET_ALARM_SOUND:
            // If the request is cancelled or denied, the result arrays are empty.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                this.setItemAsSound(this.pendingRequestTrack,
                        RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }

        // Clear the pending request
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // We need to check if we made our Settings request
        if (requestCode == PERM_REQ_WRITE_SETTINGS) {
            // The grant is rechecked rather than trusting resultCode; only if it was given does
            // the request go on to the storage-permission step.
            if (this.canWriteSettings()) {
                if ((this.pendingRequestType != -1) &&
                        (this.pendingRequestTrack != -1)) {
                    this.applySoundWithPermission(this.pendingRequestType,
                            this.pendingRequestTrack);
                }
            } else {
                // Clear the pending request
                this.pendingRequestType = -1;
                this.pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the first visible row, playback state and current track so refreshPlaylistView can
        // scroll back later.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list, the manager's last status decides what happens: EXPANDED starts
        // a new expansion and returns, SAVED reloads the saved file with the one-day limit, and
        // any other status keeps the current playlist.
        if (this.playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio599112_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being retained across a configuration change before deferring to the
        // superclass.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The item id carries the playlist index and the group id carries the action (see
     * onCreateContextMenu). An index of -1 means the item is not one of ours, so it goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Only the share, stop, pause, download and delete cases build an intent.
        Intent intent = null;

        switch (item.getGroupId()) {
        case CTX_MENU_SET_RINGTONE:
            // Setting a sound takes two stages: WRITE_SETTINGS first (asked through
            // requestWriteSettingsPermission when missing), then the storage permission inside
            // applySoundWithPermission.
            if (this.ringtoneEnabled) {
                if (this.canWriteSettings()) {
                    this.applySoundWithPermission(PERM_REQ_SET_RINGTONE,
                            index);
                } else {
                    this.requestWriteSettingsPermission(PERM_REQ_SET_RINGTONE,
                            index);
                }
            }

            break;

        case CTX_MENU_SET_NOTIFICATION_SOUND:
            if (this.notificationEnabled) {
                if (this.canWriteSettings()) {
                    this.applySoundWithPermission(PERM_REQ_SET_NOTIFICATION_SOUND,
                            index);
                } else {
                    this.requestWriteSettingsPermission(
                            PERM_REQ_SET_NOTIFICATION_SOUND, index);
                }
            }

            break;

        case CTX_MENU_SET_ALARM_SOUND:
            if (this.alarmEnabled) {
                if (this.canWriteSettings()) {
                    this.applySoundWithPermission(PERM_REQ_SET_ALARM_SOUND, index);
                } else {
                    this.requestWriteSettingsPermission(PERM_REQ_SET_ALARM_SOUND,
                            index);
                }
            }

            break;

        case CTX_MENU_SHARE:
            // Shares the selected row's description, not the currently playing track.
            if (this.shareEnabled) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null) {
                        String nowPlaying = this.formatNowPlaying(audioItem);

                        if (nowPlaying.length() == 0) {
                            nowPlaying = this.getString(R.string.listening_to,
                                    AppInfo.getAppName(this, this.iconColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    this.startActivity(intent);
                }
            }

            break;

        case CTX_MENU_TRACK_INFO:
            // Only the target item is stored and the progress dialog shown; onPrepareDialog for
            // that dialog starts the actual fetch.
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);

                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    this.trackInfoItem = audioItem;  // We're getting track info for this item
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            break;

        case CTX_MENU_STOP:
            // Stop acts only when the service holds this playlist and the row is its current
            // track; other rows are ignored.
            if ((this.audioService != null) && (this.playlist != null) &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(index)) {
                // Ask the audio service to stop playback
                this.audioService.startPosition = 0;
                this.audioService.setAutoStart(false);
                intent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());

                this.startService(intent);
            }

            break;

        case CTX_MENU_PAUSE:
            if ((this.audioService != null) && (this.playlist != null) &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(index)) {
                // Ask the audio service to pause playback
                this.audioService.startPosition = 0;
                // As with stop, start position and auto-start are reset before the pause action is
                // sent.
                this.audioService.setAutoStart(false);
                intent = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());

                this.startService(intent);
            }

            break;

        case CTX_MENU_PLAY:
        case CTX_MENU_RESUME:
            // Play and resume share one path, since playTrackAt restarts the row from position 0.
            this.playTrackAt(index);
            Audio599112.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;

        case CTX_MENU_PLAY_WITH_CACHE_ON:
            // We can only cache downloadable, non-live items
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);

                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (this.playWithCacheOn(index, this.playlist, audioItem)) {
                            Audio599112.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                }
            }

            break;

        case CTX_MENU_RESTART:
            boolean refreshNeeded = false;

            // For the current track, playback seeks to 0 and the cached progress resets; for any
            // other row only the cached progress resets, which needs the cache service; the list
            // redraws when something changed.
            if ((this.audioService != null) && (this.playlist != null)) {
                // If this item is currently playing, seek to its start
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    this.audioService.seekTo(0);

                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.urlAt(index), 0);
                    }

                    refreshNeeded = true;
                } else {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.urlAt(index), 0);
                        refreshNeeded = true;
                    }
                }

                if (refreshNeeded) {
                    RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        case CTX_MENU_PAUSE_CACHE:
            if ((this.playlist != null) && (this.audioCacheService != null)) {
                AudioItem audioItem = this.playlist.getItem(index);

                if (audioItem != null) {
                    // Cancels the cache download for that track's URL; a row with no item does
                    // nothing.
                    this.audioCacheService.cancelDownload(audioItem.url);
                }
            }

            break;

        case CTX_MENU_DOWNLOAD:
            // We can only download downloadable, non-live items
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);

                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // With the cache service bound it is called directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent and AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url);
                        } else {
                            intent = new Intent("com.minoto.TravisScott.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
            }

            break;

        case CTX_MENU_DELETE_DOWNLOAD:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);

                if (audioItem != null) {
                    if (this.audioCacheService != null) {
                        // Deletion uses the bound cache service when present, else a DELETE intent
                        // to AudioCacheService.
                        this.audioCacheService.deleteCache(audioItem.url);
                    } else {
                        intent = new Intent("com.minoto.TravisScott.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
                        this.startService(intent);
                    }
                }
            }

            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event, including cases whose conditions did nothing.
        return true;
    }

    // ************************************************************************
    // **                  Interface: PlaylistAdapter listeners
    // ************************************************************************

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        Audio599112.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int menuItemIndex)
    {
        // The playlist index becomes each entry's item id so onContextItemSelected can recover the
        // row; track info is offered only when the row has an item.
        if (this.playlist == null) {
            return;
        }

        if (this.playlist.isValidIndex(menuItemIndex)) {
            AudioItem audioItem = this.playlist.getItem(menuItemIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CTX_MENU_TRACK_INFO, menuItemIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // This should only be set on phones
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(CTX_MENU_SET_RINGTONE, menuItemIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(CTX_MENU_SET_NOTIFICATION_SOUND, menuItemIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(CTX_MENU_SET_ALARM_SOUND, menuItemIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(CTX_MENU_SHARE, menuItemIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // ************************************************************************
    // **                        AndromoActivity
    // ************************************************************************

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The analytics type is always "Audio".
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio599112_activity_title);
    }

    // ************************************************************************
    // **                        Dialog and Menu
    // ************************************************************************

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
        // The inflated view is kept in trackInfoView for onPrepareDialog to fill; OK and cancel
        // both clear showingTrackInfo so the dialog is not restored after recreation.
        case DIALOG_STATION_INFO: {
            // Inflate our layout
            this.trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog =
                    new AlertDialog.Builder(this).
                            setCancelable(true).
                            setView(this.trackInfoView).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Audio599112.this.showingTrackInfo = false;
                                }
                            }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Audio599112.this.showingTrackInfo = false;
                                }
                            }).
                            create();
            break;
        }

        // Cancelling the spinner cancels the fetch and removes the dialog, so the next request
        // builds a new dialog and a new fetch.
        case DIALOG_GETTING_TRACK_INFO: {
            // Show a progress dialog while the track's metadata is fetched
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (Audio599112.this.metadataTask != null) {
                        Audio599112.this.metadataTask.cancel(true);
                        Audio599112.this.metadataTask = null;
                        Audio599112.this.trackInfoItem = null;
                        Audio599112.this.removeDialog(Audio599112.DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            dialog = progressDialog;
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_STATION_INFO) {
            // Each section below follows one rule: heading, divider and text are shown only when
            // the string is non-empty and are set to GONE otherwise, so missing fields take no
            // space.
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                TextView textView;

                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title is always shown, with a placeholder when empty.
                    textView.setText(((this.trackInfoTitle != null) &&
                            (this.trackInfoTitle.length() > 0)) ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) &&
                        (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                headingLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) &&
                        (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                headingLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) &&
                        (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) &&
                        (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                headingLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) &&
                        (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only inside the description branch,
                        // so it takes effect only when there is a description.
                        final ScrollView scrollView =
                                (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll must be posted to run after layout
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio599112.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts here, on each preparation of the progress dialog, from whatever
            // item trackInfoItem holds.
            AudioItem audioItem = this.trackInfoItem;

            if (audioItem != null) {
                // A live stream whose URL equals lastFailedUrl failed before, so it is not queried
                // again. Its info is shown at once from an empty result, which means title and
                // description only.
                if (audioItem.source.isLiveStream()) {
                    if (this.isNewTrackUrl(audioItem.url)) {
                        this.trackInfoItem = audioItem;  // Save in case we rotate the display
                        TrackResolveListener listener =
                                new TrackResolveListener(this, audioItem);
                        // TrackResolver queries the stream URL in the background and reports to
                        // TrackResolveListener, which then calls showTrackInfo.
                        TrackResolver fetchTask = new TrackResolver(listener);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.url});
                    } else {
                        this.showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem; // Save in case we rotate the display
                    TrackInfoListener listener = new TrackInfoListener(this, audioItem);

                    // If it's a local file, extract metadata from the asset; otherwise
                    // fetch it from the remote file
                    if (audioItem.isAsset()) {
                        LocalMetadataTask localTask =
                                new LocalMetadataTask(listener);
                        this.metadataTask = localTask;

                        try {
                            String path = audioItem.url;
                            // Asset paths are prefixed by the playlist folder when it is set: a
                            // url of "a.mp3" in folder "music" opens "music/a.mp3".
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;

                            if ((audioFolder != null) &&
                                    !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then clears the request and posts
                            // ResetTrackRunnable.
                            AssetFileDescriptor localFd =
                                    this.getAssets().openFd(path);

                            localTask.execute(new AssetFileDescriptor[]{localFd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;

                            if (this.handler != null) {
                                // Posting defers the dialog swap until onPrepareDialog has
                                // returned, and ResetTrackRunnable then shows the item's own title
                                // and description.
                                this.handler.post(new ResetTrackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset items are read remotely by RemoteMetadataTask from the item
                        // URL, reporting to the same TrackInfoListener.
                        RemoteMetadataTask remoteTask =
                                new RemoteMetadataTask(listener);
                        this.metadataTask = remoteTask;

                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                if (this.handler != null) {
                    // With no item to describe, the spinner is removed and an error toast shown,
                    // after this method returns.
                    this.handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // ************************************************************************
    // **                       Private methods
    // ************************************************************************

    private static String getAnalyticsEventName()
    {
        // Always returns "audio_event": "Audio" lower-cased plus "_event".
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type)
    {
        // Maps the three RingtoneManager types to their label strings; any other type throws
        // IllegalArgumentException, so callers must pass only those three.
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    // Sets the track through the ringtone service
    private void setItemAsSound(int index, final int type)
    {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and a phone for ringtones; any failure shows a toast and starts nothing.
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // A live stream can't be used as a sound
                        Toast.makeText(this,
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone needs telephony; notification and alarm sounds are allowed
                    // on devices without a phone.
                    if (!this.hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService gets the item, the playlist folder for asset paths and
                    // the sound type; its outcome is broadcast to SetRingtoneReceiver.
                    Intent intent =
                            new Intent(this, SetRingtoneService.class);

                    intent.putExtra(
                            "com.minoto.TravisScott.SetRingtoneService.AUDIO_ITEM",
                            audioItem);

                    intent.putExtra(
                            "com.minoto.TravisScott.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);

                    intent.putExtra(
                            "com.minoto.TravisScott.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    this.startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylist()
    {
        // Save the playlist through the playlist manager
        Intent intent =
                new Intent("com.minoto.TravisScott.Audio599112.PlaylistManager.action.SAVE",
                        null, this, Audio599112_PlaylistManager.class);

        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599112_playlist.json");
        Audio599112_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void loadPlaylist(long maxAge)
    {
        // Load the playlist from storage by invoking the playlist manager
        Intent intent =
                new Intent("com.minoto.TravisScott.Audio599112.PlaylistManager.action.LOAD",
                        null, this, Audio599112_PlaylistManager.class);

        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME", "Audio599112_playlist.json");
        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private String formatNowPlaying(AudioItem audioItem)
    {
        // Builds "title (album, artist, year)" from whichever fields are non-empty: all three give
        // "T (A, R, Y)", artist and year only give "T (R, Y)", none give just "T".
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String msg = title + " (";

                    if (hasAlbum) {
                        msg += album;

                        if (hasArtist) {
                            msg += ", " + artist;
                        }

                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasArtist) {
                        msg += artist;

                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }

                    msg += ")";
                    title = msg;
                }

                // Remote items also get a space and their URL after the text.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.url;
                }

                text = title;
            } else {
                // Without a title the URL alone is used, and with neither the text is empty.
                String url = audioItem.url;

                if ((url != null) && (url.length() > 0)) {
                    text = audioItem.url;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the text is empty.
        return this.getString(R.string.listening_to, text);
    }

    private void expandPlaylist()
    {
        // Ask the playlist manager to expand the playlist
        Intent intent =
                new Intent("com.minoto.TravisScott.Audio599112.PlaylistManager.action.EXPAND", null,
                        this.getApplicationContext(), Audio599112_PlaylistManager.class);

        // Seed the playlist manager with an empty playlist
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio599112/playlist_1039571_702461_599112";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.mode = this.getSavedShuffleMode();
        playlistExpander.repeatMode = this.getSavedRepeatMode();
        playlistExpander.className = this.getClass().getName();

        Audio599112_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio599112_track_files);

        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio599112_track_titles);

        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio599112_track_descriptions);

        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio599112_track_types);

        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.FILENAME",
                "Audio599112_playlist.json");

        intent.putExtra("com.minoto.TravisScott.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so rows keep
        // their adapter across reloads.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, this.playlist,
                            R.layout.audio_list_row_audio599112));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // The scroll row comes from this activity's own preferences (written by
        // savePlaybackState), not from the shared modes file of getPrefs.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt(PrefKeys.LIST_INDEX, 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // If an auto-play was requested, do it now
        if ((this.playlist != null) && (this.audioService != null)) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist, so ongoing playback of this list is not interrupted; autoPlayTrack is
            // cleared either way.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no pending auto-play the method returns here and leaves pendingAutoPlay as
                // it is.
                if (!this.pendingAutoPlay) {
                    return;
                }

                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(0);
                }
            }

            // Reached after either auto-play branch, so a pending auto-play is consumed once.
            this.pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named file shared for the repeat and shuffle modes, separate from the per-activity
        // preferences used for the list position.
        return this.getSharedPreferences("com.minoto.TravisScott.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // The saved name defaults to OFF and is turned back into the enum with valueOf; the
        // fallbacks to the playlist, then the service, then OFF apply only when no preferences
        // object is returned.
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = this.getPrefs();

        if (preferences != null) {
            String modeName =
                    preferences.getString(PrefKeys.REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.PlaylistMode getSavedShuffleMode()
    {
        // Same scheme as getSavedRepeatMode, defaulting to SEQUENTIAL.
        Playlist.PlaylistMode mode = null;

        SharedPreferences preferences = this.getPrefs();

        if (preferences != null) {
            String modeName =
                    preferences.getString(PrefKeys.PLAYLIST_MODE,
                            Playlist.PlaylistMode.SEQUENTIAL.name());

            mode = Playlist.PlaylistMode.valueOf(modeName);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.mode;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState()
    {
        if (this.layoutManager != null) {
            int index;

            // Get the first visible position
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(PrefKeys.LIST_INDEX, index);

                    if (this.playlist != null) {
                        // Playback state and current index are saved only when a playlist exists;
                        // commit writes synchronously before the activity pauses further.
                        editor.putString(PrefKeys.PLAYER_STATE,
                                this.playlist.playbackState.name());

                        editor.putInt(PrefKeys.CURRENT_TRACK,
                                this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestType,
                                                final int index)
    {
        // Save the pending items
        this.pendingRequestType = requestType;
        this.pendingRequestTrack = index;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent;

                        // Handle the user's response
                        switch (which) {
                        // OK opens the system write-settings page for this package with request
                        // code 50; Cancel, any other button or dismissing the dialog drops the
                        // pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(
                                    Uri.parse(
                                            "package:com.minoto.TravisScott"));
                            Audio599112.this.startActivityForResult(intent, Audio599112.PERM_REQ_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio599112.this.pendingRequestType = -1;
                            Audio599112.this.pendingRequestTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio599112.this.pendingRequestType = -1;
                        Audio599112.this.pendingRequestTrack = -1;
                    }
                });
    }

    private void setTotalTimeText(String text)
    {
        // The view is looked up on first use and cached; if it is absent the text is dropped.
        if (this.totalTimeView == null) {
            this.totalTimeView =
                    (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView =
                    (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void resetSeekBar()
    {
        // Resets both the bar and the current-time text to the start.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service is bound and its playlist is the same as this one by
        // isSamePlaylist; it says nothing about whether audio is actually playing.
        boolean isCurrentPlaylist = false;

        if ((this.audioService != null) && (this.playlist != null)) {
            Playlist listenerPlaylist = this.audioService.getPlaylist();

            isCurrentPlaylist = this.playlist.isSamePlaylist(listenerPlaylist);
        }

        return isCurrentPlaylist;
    }

    private boolean cachedFileExists(String localPath)
    {
        // False when the cache service is unbound or the path is null or empty; otherwise the
        // service's getLocalPath maps the stored path to a file whose existence is checked.
        return (this.audioCacheService != null) && (localPath != null) &&
                (localPath.length() > 0) &&
                new File(this.audioCacheService.getLocalPath(localPath)).exists();
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings;

        // Can we set the ringtone?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 (M), WRITE_SETTINGS is a special permission granted on a settings screen
            // and checked with Settings.System.canWrite.
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            // Below M, settings are always writable
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    private void applySoundWithPermission(int soundKind, int index)
    {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Save the pending items
        this.pendingRequestType = soundKind;
        this.pendingRequestTrack = index;

        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user sees an explanation first
            // and OK triggers the real request; Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Handle the user's response
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio599112.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio599112.this.pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio599112.this.pendingRequestType = -1;
                                    Audio599112.this.pendingRequestTrack = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio599112.this.pendingRequestType = -1;
                                Audio599112.this.pendingRequestTrack = -1;
                            }
                        });
                return;
            }

            // Request the permission
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    soundKind);
            return;
        }

        // With storage permission granted, the PERM_REQ code becomes its RingtoneManager type and
        // the sound is set at once.
        switch (soundKind) {
        case PERM_REQ_SET_RINGTONE:
            this.setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case PERM_REQ_SET_NOTIFICATION_SOUND:
            this.setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case PERM_REQ_SET_ALARM_SOUND:
            this.setItemAsSound(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        // Clear the pending request
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so callers switch on which to tell OK from Cancel.
        AlertDialog confirmDialog =
            new AlertDialog.Builder(this).
                    setMessage(title).
                    setPositiveButton(android.R.string.ok, listener).
                    setNegativeButton(android.R.string.cancel, listener).
                    setOnCancelListener(cancelListener).
                    create();

        confirmDialog.show();
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager manager =
                (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);

        // Counts as a phone when no TelephonyManager is returned or the phone type is anything but
        // PHONE_TYPE_NONE.
        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    private void applyThemeColors(int iconColor)
    {
        // -1 means derive the active color as the contrast of the toolbar theme's color; any other
        // value is used as given.
        if (iconColor == -1) {
            int themeId =
                    ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, themeId));
            }
        } else {
            this.activeColor = iconColor;
        }

        // Without a toolbar theme the inactive color equals the active one; with one, it is a
        // blend of the theme color and the active color.
        this.inactiveColor = this.activeColor;

        // Compute the inactive color from the toolbar theme and the active color
        int themeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.blendColors(ThemeUtils.resolveThemeColor(this, themeId),
                    this.activeColor);
        }

        // Play, pause, prev, next, the title and both times use the active color; shuffle and
        // repeat start inactive until their icon updaters mark them on.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private void showToast(String text)
    {
        // Null or empty text is ignored; otherwise the single toast gets the new text and is shown
        // again.
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem audioItem,
            final DownloadResult result)
    {
        // We are now done with this item
        this.metadataTask = null;
        this.trackInfoItem = null;

        // Now let the dialog display the data
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;

                    // Dismiss our progress dialog
                    Audio599112.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // result is compared by reference with DownloadResult.empty(), so only that
                    // shared empty value takes the short branch.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String nl = System.getProperty("line.separator");

                        // With a song title, the dialog title is the item title, two line
                        // separators, then the song: "Station" and "Song" give "Station", a blank
                        // line, "Song".
                        if (result.getSongTitle().length() > 0) {
                            Audio599112.this.trackInfoTitle =
                                    audioItem.title + nl + nl + result.getSongTitle();
                        } else {
                            Audio599112.this.trackInfoTitle = audioItem.title;
                        }

                        // Five lines: online or offline by whether streamStatus is non-zero,
                        // current and unique listeners, peak listeners, max listeners and bitrate.
                        shoutcast =
                                Audio599112.this.getString((result.streamStatus != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl +

                                        Audio599112.this.getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + nl +

                                        Audio599112.this.getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + nl +

                                        Audio599112.this.getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + nl +

                                        Audio599112.this.getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    } else {
                        Audio599112.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    Audio599112.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so their sections are hidden in the
                    // dialog.
                    Audio599112.this.trackInfoArtist = "";
                    Audio599112.this.trackInfoAlbum = "";
                    Audio599112.this.trackInfoYear = "";
                    Audio599112.this.trackInfoDescription = audioItem.description;

                    // The scroll is reset so the new dialog opens at the top.
                    Audio599112.this.trackInfoScrollY = 0;
                    Audio599112.this.showingTrackInfo = true;

                    // Create and show the dialog
                    Audio599112.this.showDialog(Audio599112.DIALOG_STATION_INFO);
                    Audio599112.this.isNewTrackUrl(audioItem.url);
                }
            });
        }
    }

    private boolean isNewTrackUrl(String url)
    {
        // A null URL is never new, so the live-stream branch shows empty info for it instead of
        // querying.
        return (url != null) && !url.equals(this.lastFailedUrl);
    }

    private void setTrackTitle(String statusText)
    {
        // The text is kept even when the view is missing, so it can be saved and restored later.
        this.statusText = statusText;

        if (this.trackTitleView == null) {
            this.trackTitleView =
                    (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void playTrackAt(int index)
    {
        if (this.playlist != null) {
            // The cursor moves even when playback cannot start, so the list reflects the chosen
            // row.
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)this.recyclerView.getAdapter();

        // The item comes from the adapter, so nothing plays before the adapter has been created by
        // refreshPlaylistView.
        AudioItem audioItem = (adapter != null) ?
                               (AudioItem)adapter.getItem(index) : null;

        // Ask the audio service to play this item
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);

            Intent intent =
                    new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());

            intent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateProgressControls treat the title as stale
            // and take it from the service.
            this.trackTitleView = null;

            // If our service isn't bound, bind to it now; otherwise update the progress controls
            if (!this.serviceBound) {
                this.serviceBinding = true; // We're binding the service
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updateProgressControls();
            }
        }
    }

    // Returns true when playback through the cache was requested
    private boolean playWithCacheOn(int index, Playlist playlist,
            AudioItem audioItem)
    {
        // Each request gets a fresh request code from IdGenerator, since PendingIntents that
        // differ only in extras are treated as the same one and would overwrite each other.
        int requestId = IdGenerator.next();

        Intent intent = new Intent("com.minoto.TravisScott.audio.action.PLAY",
                null, this, AudioService.class);

        intent.putExtra("com.minoto.TravisScott.extra.TRACK_INDEX", index);
        intent.putExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);

        if (playlist != null) {
            intent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_MANAGER_PREFIX",
                Audio599112_PlaylistManager.getPreferencesPrefix());

        String title = audioItem.title;

        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.minoto.TravisScott.extra.TITLE", title);
        }

        // A PendingIntent that reloads the saved playlist is attached, alongside the manager's
        // preference prefix, the playlist id and the title, for use when playback starts later.
        Intent loadIntent =
                Audio599112_PlaylistManager.createLoadIntent(this,
                        "Audio599112_playlist.json");

        intent.putExtra("com.minoto.TravisScott.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(),
                        loadIntent, 0));

        // When downloaded, the cache service will start playback with this intent
        PendingIntent autoPlayIntent =
                PendingIntent.getService(this, requestId,
                        intent, 0);

        // If no PendingIntent can be made, the user is told and the request fails with false.
        if (autoPlayIntent == null) {
            Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();

            return false;
        }

        // If our audio cache service is active, start the download now;
        // otherwise start our cache service with a download request
        if (this.audioCacheService != null) {
            // With the cache service bound, the download starts directly with the auto-play
            // intent.
            this.audioCacheService.startDownload(audioItem.url,
                    false, true, autoPlayIntent);

            return true;
        }

        // Otherwise AudioCacheService is started with a DOWNLOAD intent carrying AUTOPLAY true and
        // the auto-play intent.
        intent = new Intent("com.minoto.TravisScott.AudioCache.action.DOWNLOAD",
                null, this.getApplicationContext(),
                AudioCacheService.class);

        intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", audioItem.url);
        intent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY", true);
        intent.putExtra("com.minoto.TravisScott.extra.AUTOPLAY_INTENT", autoPlayIntent);
        this.startService(intent);
        return true;
    }

    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // Show pause while our playlist is playing, play otherwise
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Hands our playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers have already stored newPlaylist in this.playlist, so the isEqualTo check
        // compares the service's list with the new one.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {

                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing some other playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when its item matches the service's current
                    // item; otherwise the current item is found in the new list by identity, then
                    // by URL, or -1 when the service has no current item.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so row indicators match what is
                // playing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, which hands this list to the
            // service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    // ************************************************************************
    // **                          Inner Classes
    // ************************************************************************

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each broadcast is dispatched on its action string after the playlist check below.
            String action = intent.getAction();

            // Return if we're not playing our current playlist
            if (!Audio599112.this.isPlayingCurrentPlaylist()) {
                return;
            }

            // If our state has changed, update our UI
            if ("com.minoto.TravisScott.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra holds a PlaybackState name and is converted with valueOf.
                String stateExtra = intent.getStringExtra("com.minoto.TravisScott.extra.STATE");
                intent.getIntExtra("com.minoto.TravisScott.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                // Preparing shows the service's now-playing text, shows pause, and resets the bar
                // and current time to 0:00.
                case Preparing:
                    if (Audio599112.this.audioService != null) {
                        Audio599112.this.setTrackTitle(Audio599112.this.audioService.getNowPlayingText());
                    }

                    Audio599112.this.updatePlayPauseVisibility(true);
                    // The time stops blinking and shows. Only the Paused case starts the blinking.
                    Audio599112.this.stopBlinking();

                    if (Audio599112.this.seekBar != null) {
                        Audio599112.this.seekBar.setProgress(0);
                    }

                    Audio599112.this.setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // When we're stopped reset the seek bar progress
                    Audio599112.this.resetSeekBar();
                    Audio599112.this.updatePlayPauseVisibility(false);
                    Audio599112.this.stopBlinking();

                    // After a stop any real title is cleared; a title already showing the no_track
                    // placeholder stays.
                    if ((Audio599112.this.statusText != null) &&
                            !Audio599112.this.statusText.equals(
                                    Audio599112.this.getString(R.string.no_track))) {
                        Audio599112.this.setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Playing restarts progress polling through updateProgressControls.
                    Audio599112.this.updateProgressControls();
                    Audio599112.this.updatePlayPauseVisibility(true);
                    Audio599112.this.stopBlinking();
                    break;

                case Paused:
                    Audio599112.this.updatePlayPauseVisibility(false);

                    if (Audio599112.this.blinkHelper != null) {
                        Audio599112.this.blinkHelper.start();
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter =
                        Audio599112.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.minoto.TravisScott.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar with the player's new progress
                if (Audio599112.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0; the same value drives the bar and, formatted,
                    // the current-time text.
                    int progress = intent.getIntExtra("com.minoto.TravisScott.extra.SEEK_POSITION", 0);

                    Audio599112.this.seekBar.setProgress(progress);
                    String timeString = TimeFormatter.format(progress);
                    Audio599112.this.setCurrentTimeText(timeString);
                }
            } else if ("com.minoto.TravisScott.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusMsg = intent.getStringExtra("com.minoto.TravisScott.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; non-empty text while the service is
                // stopped is replaced by "" unless the title already shows the placeholder.
                if ((statusMsg == null) || (statusMsg.length() == 0)) {
                    statusMsg = Audio599112.this.getString(R.string.no_track);
                } else {
                    if ((Audio599112.this.audioService != null) &&
                            (Audio599112.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio599112.this.statusText != null) &&
                                !Audio599112.this.statusText.equals(Audio599112.this.getString(R.string.no_track))) {
                            statusMsg = "";
                        }
                    }
                }

                Audio599112.this.setTrackTitle(statusMsg);
            } else if ("com.minoto.TravisScott.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            } else if ("com.minoto.TravisScott.broadcast.ERROR".equals(action)) {
                String errorMsg =
                        intent.getStringExtra("com.minoto.TravisScott.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it is.
                if (errorMsg != null) {
                    Audio599112.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.minoto.TravisScott.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the audio service if it was playing ours
                Playlist oldPlaylist = Audio599112.this.playlist;
                // Computed before this.playlist is replaced: true when the service has no playlist
                // or holds the old one, so the new list goes to the service only then.
                boolean samePlaylist = (Audio599112.this.audioService != null) &&
                        ((Audio599112.this.audioService.getPlaylist() == null) ||
                        Audio599112.this.audioService.getPlaylist().isSamePlaylist(oldPlaylist));

                // The saved modes are read first and put on the loaded list, since a loaded list
                // may carry other modes than the control bar shows.
                Playlist.RepeatMode repeatMode =
                        Audio599112.this.getSavedRepeatMode();

                Playlist.PlaylistMode shuffleMode =
                        Audio599112.this.getSavedShuffleMode();

                Playlist newPlaylist =
                        Audio599112_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio599112.this.playlist = newPlaylist;

                    // Restore the saved repeat and shuffle modes
                    Audio599112.this.playlist.repeatMode = repeatMode;
                    Audio599112.this.playlist.mode = shuffleMode;

                    // Order matters: sync the service's cursor into the new list, show it, update
                    // the icons, then save it back through the manager.
                    Audio599112.this.syncServicePlaylist(Audio599112.this.playlist);
                    Audio599112.this.refreshPlaylistView();
                    Audio599112.this.updateShuffleIcon(Audio599112.this.getSavedShuffleMode());
                    Audio599112.this.updateRepeatIcon(Audio599112.this.getSavedRepeatMode());
                    Audio599112.this.savePlaylist();

                    if (samePlaylist) {
                        Audio599112.this.audioService.setPlaylist(Audio599112.this.playlist);
                        Audio599112.this.audioService.startPosition = 0;
                    }

                    Audio599112.this.updateProgressControls();

                    // A service paused on this list makes the current time blink, as the Paused
                    // broadcast would.
                    if ((Audio599112.this.audioService != null) &&
                            Audio599112.this.isPlayingCurrentPlaylist() &&
                            (Audio599112.this.audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused)) {
                        if (Audio599112.this.blinkHelper != null) {
                            Audio599112.this.blinkHelper.start();
                        }
                    }
                }
            } else if ("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist wasn't loaded, create one
                Audio599112.this.expandPlaylist();
            } else if ("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the audio service if it was playing ours
                Playlist oldPlaylist = Audio599112.this.playlist;
                // Same steps as PLAYLIST_LOADED, except the list is not saved again because the
                // expansion already saved it.
                boolean samePlaylist = (Audio599112.this.audioService != null) &&
                                       ((Audio599112.this.audioService.getPlaylist() == null) ||
                                        Audio599112.this.audioService.getPlaylist().isSamePlaylist(oldPlaylist));

                Playlist.RepeatMode repeatMode =
                        Audio599112.this.getSavedRepeatMode();

                Playlist.PlaylistMode shuffleMode =
                        Audio599112.this.getSavedShuffleMode();

                Playlist newPlaylist =
                        Audio599112_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio599112.this.playlist = newPlaylist;

                    // Restore the saved repeat and shuffle modes
                    Audio599112.this.playlist.repeatMode = repeatMode;
                    Audio599112.this.playlist.mode = shuffleMode;

                    Audio599112.this.syncServicePlaylist(Audio599112.this.playlist);
                    Audio599112.this.refreshPlaylistView();
                    Audio599112.this.updateShuffleIcon(Audio599112.this.getSavedShuffleMode());
                    Audio599112.this.updateRepeatIcon(Audio599112.this.getSavedRepeatMode());

                    if (samePlaylist) {
                        Audio599112.this.audioService.setPlaylist(Audio599112.this.playlist);
                        Audio599112.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even if no playlist came back.
                Audio599112.this.stopRefreshAnimation();
            } else if ("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.minoto.TravisScott.Audio599112.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.minoto.TravisScott.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the
                    // spinner, and save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status) {
                    case ERROR_EXPANDING:
                        Audio599112.this.stopRefreshAnimation();
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background task that reconciles the cache service's record for each playlist item with the
     * cache preferences, the files on disk and the service's playback, and returns whether it
     * changed anything.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        // ************************************************************************
        // **                        Private data
        // ************************************************************************

        Audio599112 activity;

        // ************************************************************************
        // **                       AsyncTask Overrides
        // ************************************************************************

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean synched = false;

            if ((this.activity.playlist != null) &&
                    (this.activity.audioCacheService != null)) {
                // keepCaches decides whether downloaded files may be kept offline;
                // restartDownloads decides whether queued downloads start again.
                boolean keepCaches =
                        CachePreferences.isCacheEnabled();

                boolean restartDownloads =
                        CachePreferences.isAutoDownloadEnabled();

                // If we have an audio service, set the status for the
                // currently-playing item (if we're playing our playlist)
                if (this.activity.audioService != null) {
                    boolean isPlayingMyPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared against
                    // every item, so no row counts as current.
                    AudioItem currentItem = isPlayingMyPlaylist ?
                                            this.activity.audioService.getCurrentItem() :
                                            AudioItem.empty();

                    int trackCount = this.activity.playlist.size();

                    // The loop checks isCancelled each pass, so onStop's cancel ends it early.
                    for (int i = 0; (i < trackCount) && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String streamUrl = audioItem.url;
                        boolean isCurrentItem = audioItem.isSameItem(currentItem);

                        if (this.activity.audioCacheService.isTracked(streamUrl)) {
                            CacheItem cacheItem =
                                    this.activity.audioCacheService.getCacheItem(streamUrl);

                            // An item flagged for offline use keeps the flag only while caching is
                            // enabled and its file exists; otherwise the flag is cleared.
                            if (cacheItem.keepOffline) {
                                if (!(keepCaches && this.activity.cachedFileExists(cacheItem.localPath))) {
                                    // Clear the saved flag for this item
                                    this.activity.audioCacheService.setItemFlag(
                                            streamUrl,
                                            false);

                                    synched = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCaches && this.activity.cachedFileExists(cacheItem.localPath)) {
                                    // Mark the downloaded item as 'saved'
                                    this.activity.audioCacheService.setItemFlag(
                                            streamUrl,
                                            true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(
                                            streamUrl,
                                            CacheItem.CacheState.NONE);
                                }

                                synched = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads restart only for downloadable, non-live items.
                            if (restartDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                // Restart the queued download
                                if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                    this.activity.audioCacheService.download(audioItem.url);
                                }
                            } else if ( ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlayingMyPlaylist || !isCurrentItem)) {
                                // An item that isn't the current track is no longer playing
                                this.activity.audioCacheService.setItemStatus(
                                        streamUrl,
                                        CacheItem.CacheState.STOPPED);

                                // A row still marked PLAYING or STREAMING that is not the current
                                // track of this list is set to STOPPED.
                                synched = true;
                            }
                        }

                        // Update the current track's status last
                        if (isPlayingMyPlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other service state it is skipped and keeps its
                            // status.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            this.activity.audioCacheService.setItemStatus(
                                    streamUrl, newState);

                            synched = true;
                        }
                    }
                } else {
                    // Without a service only the offline flag and downloaded state are reconciled;
                    // no playback states change.
                    int trackCount = this.activity.playlist.size();

                    for (int i = 0; (i < trackCount) && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String streamUrl = audioItem.url;

                        if (this.activity.audioCacheService.isTracked(streamUrl)) {
                            CacheItem cacheItem =
                                    this.activity.audioCacheService.getCacheItem(streamUrl);

                            if (cacheItem.keepOffline) {
                                // A flagged item whose file is still valid needs no change, so it
                                // is skipped without counting as a change.
                                if (keepCaches && this.activity.cachedFileExists(cacheItem.localPath)) {
                                    continue;
                                }

                                // Clear the saved flag for this item
                                this.activity.audioCacheService.setItemFlag(
                                        streamUrl, false);
                            } else {
                                // Unflagged items that are not DOWNLOADED are left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (keepCaches && this.activity.cachedFileExists(cacheItem.localPath)) {
                                    // Mark the downloaded item as 'saved'
                                    this.activity.audioCacheService.setItemFlag(
                                            streamUrl, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(
                                            streamUrl, CacheItem.CacheState.NONE);
                                }
                            }

                            synched = true;
                        }
                    }
                }
            }

            return new Boolean(synched);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean synched = (Boolean)result;

            // The list redraws only when the task was not cancelled and reported a change.
            if (!this.isCancelled() && synched.booleanValue()) {
                // A sync may have changed item states, so refresh the list
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            this.activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private Runnable progressRunnable =
            new Runnable()
            {
                @Override
                public void run()
                {
                    // If the service is gone, stop updating
                    if (Audio599112.this.audioService == null) {
                        // Polling stops when the service is gone, when no seek bar is cached, or
                        // when playback is no longer playing.
                        return;
                    }

                    if (Audio599112.this.seekBar != null) {
                        int position = Audio599112.this.audioService.getPosition();

                        // A position of -1 shows 0:00.
                        if (position != -1) {
                            Audio599112.this.seekBar.setProgress(position);
                            String timeString =
                                    TimeFormatter.format(position);
                            Audio599112.this.setCurrentTimeText(timeString);
                        } else {
                            Audio599112.this.seekBar.setProgress(position);
                            Audio599112.this.setCurrentTimeText("0:00");
                        }

                        if (Audio599112.this.audioService.isPlaying()) {
                            // Reposts itself on the seek bar every 1000 ms while the service keeps
                            // playing.
                            Audio599112.this.seekBar.postDelayed(Audio599112.this.progressRunnable, 1000);
                        }
                    }
                }
            };

    private void updateProgressControls()
    {
        // The seek bar is looked up again each time, because onStop nulls it and the layout may
        // have been inflated since.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // Controls are live only when a service is bound and holds this playlist; otherwise
            // the bar is disabled, reset, and the title shows no_track.
            if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is taken from the service when the view isn't cached, nothing is
                    // shown yet, or the placeholder is showing, so a real title already there is
                    // kept.
                    if ( (this.trackTitleView == null) ||
                            (this.statusText == null) ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();

                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        String timeString =
                                TimeFormatter.format(position);
                        this.setCurrentTimeText(timeString);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = this.audioService.getDuration();

                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Starts the one-second polling loop in progressRunnable while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // fromTouch filters out the programmatic setProgress calls made by
                        // polling, so only user drags seek, and only on this playlist.
                        if (fromTouch && (Audio599112.this.audioService != null)) {
                            if (Audio599112.this.isPlayingCurrentPlaylist())	{
                                Audio599112.this.audioService.seekTo(progress);
                            }

                            Audio599112.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Update the play/pause button state
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // When the menu item exists the spinner layout becomes its action view; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            // Start once the menu item is available
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // The flag is cleared even without a menu item so a deferred start does not fire later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    private ServiceConnection audioConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder)
                {
                    // The service object comes from the binder's serviceRef; marking it bound then
                    // lets the controls sync at once.
                    Audio599112.this.audioService =
                            (AudioService)((ServiceBinder)binder).serviceRef.get();
                    Audio599112.this.serviceBound = true;
                    Audio599112.this.updateProgressControls();

                    // If the audio service is paused, start blinking
                    if ((Audio599112.this.audioService != null) &&
                            Audio599112.this.isPlayingCurrentPlaylist()	&&
                            (Audio599112.this.audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused)) {
                        if (Audio599112.this.blinkHelper != null) {
                            Audio599112.this.blinkHelper.start();
                        }
                    }

                    // When both lists exist: a non-empty service list that is the same playlist
                    // replaces this one, so activity and service share one object and cursor; an
                    // empty or missing service list is replaced by this one.
                    if ((Audio599112.this.playlist != null) &&
                            (Audio599112.this.audioService != null)) {
                        Playlist listenerPlaylist = Audio599112.this.audioService.getPlaylist();

                        if ((listenerPlaylist != null) && (listenerPlaylist.size() != 0)) {
                            // If these lists are the same, use the service's playlist
                            if (Audio599112.this.playlist.isSamePlaylist(listenerPlaylist)) {
                                Audio599112.this.playlist = listenerPlaylist;
                                Audio599112.this.audioService.startPosition = 0;
                                Audio599112.this.audioService.setAutoStart(false);

                                PlaylistAdapter adapter =
                                        (PlaylistAdapter)Audio599112.this.recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(listenerPlaylist);
                                }
                            }
                        } else {
                            // If the playlist hasn't been set, just set it now
                            Audio599112.this.audioService.setPlaylist(Audio599112.this.playlist);
                            Audio599112.this.audioService.startPosition = 0;
                            Audio599112.this.audioService.setAutoStart(false);
                        }

                        // A launch-requested track wins over pendingAutoPlay, and both are
                        // consumed once.
                        if (Audio599112.this.autoPlayTrack >= 0) {
                            Audio599112.this.playTrackAt(Audio599112.this.autoPlayTrack);
                            Audio599112.this.autoPlayTrack = -1;
                            Audio599112.this.pendingAutoPlay = false;
                        } else if (Audio599112.this.pendingAutoPlay) {
                            Audio599112.this.playTrackAt(0);
                            Audio599112.this.pendingAutoPlay = false;
                        }
                    }

                    // Set the repeat and shuffle mode states
                    Audio599112.this.updateShuffleIcon(Audio599112.this.getSavedShuffleMode());
                    // The icons are set from the saved modes after the service has connected.
                    Audio599112.this.updateRepeatIcon(Audio599112.this.getSavedRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    // Only the bound flag is cleared; the audioService reference is kept until
                    // onDestroy.
                    Audio599112.this.serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder)
                {
                    // On connect the cache service is pointed at "audio_cache.dat" and asked to
                    // merge "Audio599112_cache.dat" into it.
                    Audio599112.this.audioCacheService =
                            (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                    Audio599112.this.cacheBound = true;
                    Audio599112.this.audioCacheService.setCurrentFile("audio_cache.dat");
                    Audio599112.this.audioCacheService.mergeAndDelete("Audio599112_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    // Disconnect also drops the cache session.
                    Audio599112.this.cacheBound = false;
                    Audio599112.this.cacheSession = null;
                }
            };

    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleButton =
                (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // SHUFFLE only tints the current drawable active; SEQUENTIAL and anything else restore
            // the plain shuffle drawable and tint it inactive.
            switch (mode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode,
            String toastMessage)
    {
        // Save the shuffle mode to the playlist (if loaded)
        if (this.playlist != null) {
            // This activity's list takes the mode and is reshuffled at once when shuffle is turned
            // on.
            this.playlist.mode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist listenerPlaylist = (this.audioService != null) ?
                this.audioService.getPlaylist() : null;

        if (listenerPlaylist != null) {
            // The service's list takes the mode as well, so the next advance follows it.
            listenerPlaylist.mode = shuffleMode;

            // Shuffle the service's playlist unless it matches ours
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean same = false;

                if (this.playlist != null) {
                    same = listenerPlaylist.hasSameOrder(this.playlist);
                }

                // Skipped when hasSameOrder reports a match with our list, which was just shuffled
                // above.
                if (!same) {
                    listenerPlaylist.shuffle();
                }
            }
        }

        // Set the shuffle icon
        this.updateShuffleIcon(shuffleMode);

        // Save the playlist mode
        SharedPreferences prefs = this.getPrefs();
        // The mode is saved so getSavedShuffleMode, the menu check marks and the next launch
        // agree.
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();

            if (editor != null) {
                editor.putString(PrefKeys.PLAYLIST_MODE,
                        shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView img =
                (ImageView)this.findViewById(R.id.indicator_repeat);

        if (img != null) {
            // OFF and unknown values show the plain repeat drawable inactive; ALL_TRACKS shows it
            // active; ONE_TRACK switches to the repeat-one drawable, active.
            switch (mode) {
            case OFF:
                img.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                img.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                img.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                img.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode,
            String toastMessage)
    {
        // Ask the audio service to update the repeat mode
        if (this.audioService != null) {
            // The service is updated first, then this list, the icon and the saved preference, so
            // later reads of the saved mode match.
            this.audioService.setRepeatMode(mode);
        }

        // Update our playlist repeat mode
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // Update the repeat icon
        this.updateRepeatIcon(mode);

        // Save the repeat mode
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();

            if (editor != null) {
                editor.putString(PrefKeys.REPEAT_MODE,
                        mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    // Blinks the current play time

    private BlinkTimer blinkHelper =
            new BlinkTimer(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each tick reads blinkVisible before flipping it: false hides the time, the
                    // next tick shows it, and so on; ticks do nothing while the view is not
                    // cached.
                    if (Audio599112.this.currentTimeView != null) {
                        int visibility =
                                Audio599112.this.blinkVisible ? View.VISIBLE : View.INVISIBLE;

                        Audio599112.this.currentTimeView.setVisibility(visibility);
                        Audio599112.this.blinkVisible = !Audio599112.this.blinkVisible;
                    }
                }
            });

    // Stops the time blinking and leaves the current time visible
    private void stopBlinking()
    {
        if (this.blinkHelper != null) {
            // Visibility is forced back because the timer may stop on a tick that left the time
            // hidden.
            if (this.currentTimeView != null) {
                this.blinkHelper.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives metadata read from an asset or a remote file for one item and fills the track-info
     * dialog from it.
     */
    final class TrackInfoListener
            implements MetadataTaskListener
    {
        // ************************************************************************
        // **                        Private data
        // ************************************************************************

        private AudioItem audioItem;
        private Audio599112 activity;

        // ************************************************************************
        // **                       Constructors
        // ************************************************************************

        public TrackInfoListener(Audio599112 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        // ************************************************************************
        // **                       Interface: MetadataTaskListener
        // ************************************************************************

        @Override
        public void onTrackInfoReceived(String title, String album, String artist, String year)
        {
            // Uses the item captured at construction. An empty metadata title falls back to the
            // item's title.
            this.activity.metadataTask = null;
            // The spinner is removed before the info dialog is shown, and the request is cleared
            // so recreation does not refetch.
            this.activity.trackInfoItem = null;
            this.activity.removeDialog(Audio599112.DIALOG_GETTING_TRACK_INFO);
            this.activity.trackInfoTitle =
                    ((title != null) && (title.length() > 0)) ? title : this.audioItem.title;
            // Artist, album and year may be null or empty; onPrepareDialog hides those sections in
            // that case.
            this.activity.trackInfoArtist = artist;
            this.activity.trackInfoAlbum = album;
            this.activity.trackInfoYear = year;
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.audioItem.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(Audio599112.DIALOG_STATION_INFO);
        }
    }

    /**
     * Receives the live-stream lookup for one item; showTrackInfo posts the dialog work to the
     * main handler.
     */
    final class TrackResolveListener
            implements TrackResolver.TrackResolverListener
    {
        // ************************************************************************
        // **                        Private data
        // ************************************************************************

        private AudioItem audioItem;
        private Audio599112 activity;

        // ************************************************************************
        // **                      Constructors
        // ************************************************************************

        public TrackResolveListener(Audio599112 activity,
                AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        // ************************************************************************
        // **                  Interface: TrackResolver.TrackResolverListener
        // ************************************************************************

        @Override
        public void onError(String url, int code)
        {
            // Remember the failing stream so it isn't queried again. The resolver then hands on
            // an empty result, which shows the item's title and description.
            this.activity.lastFailedUrl = this.audioItem.url;
        }

        @Override
        public void onResolved(DownloadResult result)
        {
            // A null result also takes showTrackInfo's short branch, showing only the title and
            // description.
            this.activity.showTrackInfo(this.audioItem, result);
        }
    }

    // ResetTrackRunnable shows the basic track info when the metadata cannot be read

    final class ResetTrackRunnable
            implements Runnable
    {
        // ************************************************************************
        // **                         Private data
        // ************************************************************************

        private Audio599112 activity;
        /**
         * Posted when an asset's metadata cannot be opened; it shows the item's basic info in
         * place of metadata.
         */
        private AudioItem audioItem;

        // ************************************************************************
        // **                        Constructors
        // ************************************************************************

        public ResetTrackRunnable(Audio599112 activity,
                AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        // ************************************************************************
        // **                       Interface: Runnable
        // ************************************************************************

        @Override
        public void run()
        {
            // Clears the pending request before the dialogs change, so a save or recreation does
            // not restart the fetch.
            this.activity.metadataTask = null;
            this.activity.trackInfoItem = null;

            // Replace the progress dialog with the item's title and description
            this.activity.showTrackInfo(this.audioItem, DownloadResult.empty());
        }
    }

    // TrackInfoErrorRunnable gets run when there is no audio item

    final class TrackInfoErrorRunnable
            implements Runnable
    {
        // ************************************************************************
        // **                         Private data
        // ************************************************************************

        private Audio599112 activity;

        // ************************************************************************
        // **                        Constructors
        // ************************************************************************

        public TrackInfoErrorRunnable(Audio599112 activity)
        {
            // Posted when onPrepareDialog finds no item to describe.
            this.activity = activity;
        }

        // ************************************************************************
        // **                       Interface: Runnable
        // ************************************************************************

        @Override
        public void run()
        {
            // Remove the progress dialog
            this.activity.removeDialog(Audio599112.DIALOG_GETTING_TRACK_INFO);

            // Display a toast indicating we couldn't get the item
            String message = this.activity.getString(R.string.error_could_not_get_selected_item);
            // The spinner is already removed, so the toast is the only outcome.
            this.activity.showToast(message);
        }
    }

    // IntentKeys defines constants for our activity's intent and state keys

    private static final class IntentKeys
    {
        /**
         * Keys for the launch intent's extras and the saved-state bundle; their values must stay
         * the same so bundles saved by an earlier instance can be read back.
         */
        private static final String FROM_NOTIFICATION = "fromNotification";
        private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
        private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        private static final String START_SPINNER_WHEN_READY = "StartProgressWhenActionReady";
        private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        private static final String LAST_BAD_HTML = "LastBad7Html";
        private static final String PENDING_REQUEST_CODE = "PendingRequestCode";
        private static final String PENDING_REQUEST_TRACK = "PendingRequestTrack";
        private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        private static final String TRACK_INFO_YEAR= "TrackInfoYear";
        private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        private static final String STATUS_TEXT = "StatusText";
        private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    }

    // PrefKeys defines constants for our activity's shared preference keys

    private static final class PrefKeys
    {
        /**
         * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to the activity's own preferences;
         * PLAYLIST_MODE and REPEAT_MODE go to the shared file returned by getPrefs.
         */
        private static final String LIST_INDEX = "listIndex";
        private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
        private static final String REPEAT_MODE = "REPEAT_MODE";
        private static final String PLAYER_STATE = "playerState";
        private static final String CURRENT_TRACK = "currentTrack";
    }
}
