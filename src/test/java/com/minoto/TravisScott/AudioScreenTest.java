/*
 * Runs each job of an audio screen the way a user does, under Robolectric. It covers opening on
 * the built-in four-track playlist or on a playlist saved by the test, playing, pausing, seeking,
 * shuffle and repeat, sharing, the row menu, track info for assets, remote files and live streams,
 * and setting a track as a system sound. A subclass supplies the screen class and how to read its
 * manager's playlist, and every test runs once for each subclass. Helpers act on views, then pump
 * the AppHost, so started services and looper messages are handled before the next check. h800dp
 * gives the screen a height of 800dp.
 */
package com.minoto.TravisScott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.time.Duration;

/**
 * The jobs of an audio screen, each run the way its user runs it; a subclass names the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public abstract class AudioScreenTest<T extends Activity> {
    /**
     * JUnit builds a new test instance for each test, so each test gets fresh services and a fresh
     * list of started intents.
     */
    private final AppHost host = new AppHost();
    /**
     * Null until a test launches the screen. A test that destroys the screen itself sets it back
     * to null, so tearDown does not end it twice.
     */
    private ActivityController<T> controller;

    protected abstract Class<T> screen();

    /** The playlist that the screen's manager holds. */
    protected abstract Playlist managerPlaylist();

    private String name() {
        return screen().getSimpleName();
    }

    /**
     * Reads the STATUS value of the manager's preferences, named after the screen; tests wait for
     * "SAVED" before relying on the saved playlist.
     */
    private String playlistStatus() {
        return host.app.getSharedPreferences("com.minoto.TravisScott." + name() + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    @After
    public void tearDown() {
        // Runs the screen's own lifecycle to its end before the services go, so the screen unbinds
        // from a service that still exists.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.destroyAll();
    }

    /**
     * Launches and waits until the four rows of the built-in playlist are laid out.
     */
    private T open(Intent intent) {
        controller = host.launch(screen(), intent);
        assertTrue(host.waitFor(() -> rows() == 4));
        return controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private int rows() {
        RecyclerView list = list();
        // Idles the looper first so pending layout passes run. The count is of laid-out children,
        // not adapter items, and is 0 before an adapter is set.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter() != null ? list.getChildCount() : 0;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Pumps after the click, so any service intent the click started is handled before the test
     * checks the result.
     */
    private void click(int id) {
        controller.get().findViewById(id).performClick();
        host.pump();
    }

    private void tapRow(int position) {
        list().getChildAt(position).performClick();
        host.pump();
    }

    /** Long-presses a row and picks the row menu's entry with that label. */
    private void rowMenu(int position, String label) {
        // Long-pressing opens the row menu as an AlertDialog, which pickMenuEntry then reads.
        list().getChildAt(position).performLongClick();
        pickMenuEntry(label);
    }

    private void pickMenuEntry(String label) {
        // Matches the label against each entry's toString, clicks the first match, and throws an
        // AssertionError when no entry has that label.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(label)) {
                shadowOf(entries).performItemClick(i);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private Menu menu() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void selectMenuItem(int id) {
        // performIdentifierAction returns false when no item handles the id, so a missing menu
        // entry fails here.
        assertTrue(menu().performIdentifierAction(id, 0));
        host.pump();
    }

    private void idleFor(int ms) {
        // Moves the looper clock forward by ms and runs the delayed messages that come due, such
        // as time updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    /**
     * Writes a saved playlist of the given files and types, as the manager would have saved it; each
     * title is the file's name and each description "About" it.
     */
    private void savePlaylist(String[] files, String... types) throws IOException {
        // Each file is passed as both the track's path and its title. The playlist is saved to
        // <screen>_playlist.json, which the screen loads on launch instead of expanding its own
        // tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "saved";
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            descriptions[i] = "About " + files[i];
        }
        Playlist playlist = expander.addTracks(files, files, descriptions, types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, name() + "_playlist.json");
    }

    /** Opens the screen on a saved playlist of the given files and types. */
    private void openOn(String[] files, String... types) throws IOException {
        savePlaylist(files, types);
        controller = host.launch(screen(), null);
        // Waits on the adapter's item count rather than on laid-out rows.
        assertTrue(host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == files.length));
    }

    /** The track-info dialog once it shows: its title and the other rows that are shown. */
    private String trackInfo() {
        // Waits for a support AlertDialog that is showing. It then joins the texts of the visible
        // rows in a fixed order, each followed by '|'; for example, a title and a description
        // alone give "title|description|".
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                text.append(view.getText()).append('|');
            }
        }
        return text.toString();
    }

    @Test
    public void firstStartExpandsAndSavesThenALaterStartLoadsTheFile() {
        T activity = open(null);
        // "Audio " plus the name after its first five letters: Audio599100 gives "Audio 599100".
        assertEquals("Audio " + name().substring(5), activity.getTitle().toString());
        assertEquals("Tone A", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tone D", ((TextView) list().getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        // The first start saves the expanded playlist, shown by the SAVED status and the file.
        assertTrue(host.waitFor(() -> "SAVED".equals(playlistStatus())));
        assertTrue(host.app.getFileStreamPath(name() + "_playlist.json").exists());

        controller.pause().stop().destroy();
        open(null);
        // Only one EXPAND was started over both opens, so the second open loaded the saved file
        // instead of expanding again.
        assertEquals(1, host.started.stream().filter(intent -> intent.getAction().endsWith("action.EXPAND")).count());
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() {
        // The extra counts from zero, so 2 plays the third row, "Tone C". Play has to wait until
        // the service is bound.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(host.waitFor(() -> service().isPlaying()));
        assertEquals("Tone C", service().getCurrentItem().title);
    }

    @Test
    public void tappingARowPlaysItAndTheTimeMoves() {
        open(null);
        tapRow(1);
        assertTrue(service().isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The row being played is marked activated, and the others are not.
        assertTrue(list().getChildAt(1).isActivated());
        assertFalse(list().getChildAt(0).isActivated());

        // One second of played time shows as "0:01". The seek bar's progress is in milliseconds,
        // allowing up to 100 ms of slack.
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
        int progress = ((SeekBar) controller.get().findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 1000 && progress < 1100);
    }

    @Test
    public void pauseHoldsThePositionAndBlinksThenPlayResumes() {
        open(null);
        tapRow(0);
        idleFor(500);
        click(R.id.pause);
        assertTrue(service().isPaused());
        int position = service().getPosition();
        assertTrue(visible(R.id.play));

        // While paused, the current time blinks: after 500 ms its visibility has flipped, but the
        // position has not moved.
        boolean shown = visible(R.id.time_current);
        idleFor(500);
        assertEquals(!shown, visible(R.id.time_current));
        assertEquals(position, service().getPosition());

        click(R.id.play);
        assertTrue(service().isPlaying());
        // Playback resumes from the paused position, less than 100 ms on.
        assertTrue(service().getPosition() < position + 100);
    }

    @Test
    public void nextPreviousAndStop() {
        open(null);
        tapRow(1);
        click(R.id.next);
        assertTrue(host.waitFor(() -> service().isPlaying()));
        assertEquals("Tone C", text(R.id.track_title));
        // From Tone C, two steps back reach Tone B and then Tone A.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", service().getCurrentItem().title);

        selectMenuItem(R.id.stop);
        assertTrue(service().isStopped());
        // Stopping clears the shown track title to an empty string.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarMovesThePlayback() {
        open(null);
        tapRow(0);
        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true. Seeking to 1500 ms shows
        // "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.pump();
        assertTrue(service().getPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesKeptForTheNextStart() {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        open(null);
        // Both modes survive the screen being destroyed and opened again, and show as checked menu
        // items.
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void atTrackEndTheServiceFollowsTheRepeatMode() {
        open(null);
        selectMenuItem(R.id.repeat_mode_single);
        tapRow(3);
        // Tracks last 2000 ms in AppHost's media info, so 2100 ms runs past the end. With single
        // repeat, Tone D starts again.
        idleFor(2100);
        assertTrue(service().isPlaying());
        assertEquals("Tone D", service().getCurrentItem().title);

        selectMenuItem(R.id.repeat_mode_all);
        // Repeat all wraps from the last track, Tone D, back to Tone A.
        idleFor(2100);
        assertEquals("Tone A", service().getCurrentItem().title);

        tapRow(3);
        selectMenuItem(R.id.repeat_mode_off);
        idleFor(2100);
        // With repeat off, the end of the last track stops the service.
        assertTrue(service().isStopped());
    }

    @Test
    public void refreshTurnsTheSpinnerWhileTheManagerExpands() {
        open(null);
        assertTrue(host.waitFor(() -> "SAVED".equals(playlistStatus())));
        selectMenuItem(R.id.refresh);
        // While the manager expands, the refresh item shows an action view as its spinner; the
        // view goes away when expansion ends.
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        assertTrue(host.waitFor(() -> menu().findItem(R.id.refresh).getActionView() == null));
        assertEquals(4, rows());
    }

    @Test
    public void aPlaylistExpandedWhileTheScreenIsAwayShowsTheServicePlayingIt() {
        open(null);
        assertTrue(host.waitFor(() -> "SAVED".equals(playlistStatus())));
        tapRow(0);
        // The screen is stopped but not destroyed. The first EXPAND intent is started again, and
        // the wait ends when the manager holds a new playlist object.
        controller.pause().stop();
        Playlist before = managerPlaylist();
        host.app.startService(host.started.stream().filter(intent -> intent.getAction().endsWith("action.EXPAND")).findFirst().get());
        assertTrue(host.waitFor(() -> managerPlaylist() != before));
        // The new playlist carries the service's state, which is Playing because Tone A is still
        // playing.
        assertEquals(AudioService.PlaybackState.Playing, managerPlaylist().playbackState);
        controller.destroy();
        controller = null;
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open(null);
        tapRow(0);
        selectMenuItem(R.id.share);
        // The share is an ACTION_SEND whose text is "Listening to " followed by the track's title.
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowMenuSharesThatTrack() {
        open(null);
        rowMenu(1, "Share");
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nextWithoutAPlaylistToastsAndAnUnplayableTrackShowsTheError() throws IOException {
        // Next is clicked straight after launch, before any pump has handled the expansion, so the
        // screen has no playlist yet.
        controller = host.launch(screen(), null);
        click(R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        // Saves one asset that exists and one that does not. Tapping the missing one shows the
        // error in the title, and the service stays stopped.
        savePlaylist(new String[] {name() + "_tone_a.wav", "missing.wav"}, "asset", "asset");
        controller = host.launch(screen(), null);
        assertTrue(host.waitFor(() -> rows() == 2));
        tapRow(1);
        assertEquals("Unable to play missing.wav", text(R.id.track_title));
        assertTrue(service().isStopped());
    }

    @Test
    public void turningTheDeviceKeepsTheListTheTrackAndTheInfoDialog() {
        open(null);
        tapRow(2);
        // Tone C plays while the info dialog for Tone A is open. After recreating the screen, all
        // three must still be there.
        rowMenu(0, "Track info");
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        controller.recreate();
        host.pump();
        assertTrue(host.waitFor(() -> rows() == 4));
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(list().getChildAt(2).isActivated());
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Tone A", title.getText().toString());
    }

    @Test
    public void turningTheDeviceWhileAnAssetIsReadShowsItsInfoOnTheNewScreen() {
        // The asset's read waits until the device has turned
        Semaphore turned = new Semaphore(0);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            turned.acquireUninterruptibly();
            // Gives the permit back, so later reads pass through without blocking.
            turned.release();
            return "asset at " + offset;
        });
        open(null);
        rowMenu(1, "Track info");
        controller.recreate();
        // Android opens the dialog that was showing again; under Robolectric the test does
        controller.get().showDialog(3);
        turned.release();
        assertTrue(trackInfo().startsWith("Tone B|"));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsMetadata() throws IOException {
        AssetFileDescriptor asset = host.app.getAssets().openFd(name() + "_tone_b.wav");
        // The transform makes each file descriptor's key depend only on its offset. The asset's
        // DataSource then matches the one the app opens, and the added metadata is returned to it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song B");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist B");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open(null);
        rowMenu(1, "Track info");
        // The description comes from index 1 of the screen's <name>_track_descriptions string
        // array.
        String description = host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier(name() + "_track_descriptions", "array", host.app.getPackageName()))[1];
        assertEquals("Song B|Artist B|Album B|2001|" + description + "|", trackInfo());
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsMetadata() throws IOException {
        // The shadow retriever answers by URL, so nothing is fetched from this address. The title
        // row shows the URL because it is the saved title, and only the artist is set, so album
        // and year rows stay hidden.
        String url = "http://127.0.0.1:9/remote.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        openOn(new String[] {url}, "url");
        rowMenu(0, "Track info");
        assertEquals(url + "|Remote Artist|About " + url + "|", trackInfo());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() throws IOException {
        openOn(new String[] {"missing.wav"}, "asset");
        rowMenu(0, "Track info");
        // An asset that cannot be opened shows only its saved title and description.
        assertEquals("missing.wav|About missing.wav|", trackInfo());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws IOException {
        // The expected text shows how the status line is read: 5 listeners, 4 unique, 10 peak, 100
        // max, 128 kbps and the song "Live Song".
        HttpServer server = statusServer("<html><body>5,1,10,100,4,128,Live Song</body></html>");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        openOn(new String[] {url}, "stream");
        rowMenu(0, "Track info");
        String nl = System.getProperty("line.separator");
        // The title row is the URL, a blank line and the song; the status row lists Online, the
        // listener counts and the bitrate.
        assertEquals(url + nl + nl + "Live Song|Online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 10" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps|About " + url + "|", trackInfo());
        server.stop(0);
    }

    @Test
    public void aStreamWhosePageCannotBeReadShowsTitleAndIsRememberedAsBad() throws IOException {
        HttpServer server = statusServer("this is no status line");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        openOn(new String[] {url}, "stream");
        rowMenu(0, "Track info");
        // The page is not a status line, so only the title and description rows show.
        assertEquals(url + "|About " + url + "|", trackInfo());
        ShadowDialog.getLatestDialog().dismiss();

        server.stop(0);
        rowMenu(0, "Track info");
        assertEquals(url + "|About " + url + "|", trackInfo());
        // The second info request, made after the server has stopped, still shows the title. The
        // server saw one request only, so the stream is not asked for its page again.
        assertEquals(1, statusRequests);
    }

    /**
     * Counts requests made to /7.html. It is written on the server's thread and read on the test
     * thread.
     */
    private int statusRequests;

    private HttpServer statusServer(String page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves only /7.html, the status page that TrackResolver reads on the stream's server.
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(page.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Lets the app change system settings and write to the mounted shared storage. */
    private void allowSounds() {
        // Grants both permissions and mounts shared storage, so no sound request is refused for
        // these reasons.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void setAsNotificationSoundCopiesRegistersAndMakesItTheDefault() throws IOException {
        allowSounds();
        open(null);
        List<Intent> answers = new ArrayList<>();
        // Listens for the service's two answers, success and error; the test waits for the first
        // to arrive.
        IntentFilter filter = new IntentFilter("com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.minoto.TravisScott.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        rowMenu(2, "Set as notification sound");
        assertTrue(host.waitFor(() -> !answers.isEmpty()));
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        assertEquals("com.minoto.TravisScott.SetRingtoneService.RINGTONE_SET", answers.get(0).getAction());

        // The default notification sound must point to the copy. The copy lies in the
        // notifications folder, is flagged as a notification, and is 8044 bytes long when read
        // byte by byte.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor copy = host.app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.Media.IS_NOTIFICATION}, null, null, null);
                InputStream in = host.app.getContentResolver().openInputStream(sound)) {
            assertTrue(copy.moveToFirst());
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getString(0).replace("/", ""));
            assertEquals(1, copy.getInt(1));
            int length = 0;
            while (in.read() != -1) {
                length++;
            }
            assertEquals(8044, length);
        }
    }

    @Test
    public void soundsAreRefusedWithoutStorageForLiveStreamsAndRingtonesWithoutTelephony() throws IOException {
        allowSounds();
        openOn(new String[] {name() + "_tone_a.wav", "http://127.0.0.1:9/live"}, "asset", "stream");
        // A live stream is refused with a toast before any permission or storage check.
        rowMenu(1, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        list().getChildAt(0).performLongClick();
        // The phone type is set only after the menu is open, so the check happens when the entry
        // is picked.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pickMenuEntry("Set as ringtone");
        assertEquals("This device can't use a ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(0, "Set as alarm sound");
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the sound service.
        assertFalse(host.started.stream().anyMatch(intent -> intent.getComponent().getClassName().endsWith("SetRingtoneService")));
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app op for this app's own uid and package, which the screen
        // checks before changing system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void withoutPermissionsTheScreenAsksForThem() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted, but changing system settings is denied and the storage permission is
        // not granted.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open(null);
        rowMenu(0, "Set as alarm sound");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to change system settings.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming opens the system screen for managing the write-settings permission.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result comes back with settings now allowed, so the screen next asks for the storage
        // permission.
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once storage is granted and the result is delivered, the screen goes on and starts the
        // sound service.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertTrue(host.started.stream().anyMatch(intent -> intent.getComponent().getClassName().endsWith("SetRingtoneService")));
    }
}
