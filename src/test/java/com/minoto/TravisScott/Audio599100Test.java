package com.minoto.TravisScott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio599100Test {
    private final AppHost host = new AppHost();
    private ActivityController<Audio599100> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.destroyAll();
    }

    private Audio599100 open(Intent intent) {
        controller = host.launch(Audio599100.class, intent);
        assertTrue(host.waitFor(() -> rows() == 4));
        return controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private int rows() {
        RecyclerView list = list();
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
        list().getChildAt(position).performLongClick();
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
        assertTrue(menu().performIdentifierAction(id, 0));
        host.pump();
    }

    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    /** Writes a saved playlist with the given asset files, as the manager would have saved it. */
    private void savePlaylist(String... files) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "Audio599100/playlist_1039571_702461_599100";
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist playlist = expander.addTracks(files, files, files, types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio599100_playlist.json");
    }

    @Test
    public void firstStartExpandsAndSavesThenALaterStartLoadsTheFile() {
        Audio599100 activity = open(null);
        assertEquals("Audio 599100", activity.getTitle().toString());
        assertEquals("Tone A", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tone D", ((TextView) list().getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        assertTrue(host.waitFor(() -> Audio599100_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED));
        assertTrue(host.app.getFileStreamPath("Audio599100_playlist.json").exists());

        controller.pause().stop().destroy();
        open(null);
        assertEquals(1, host.started.stream().filter(intent -> intent.getAction().endsWith("action.EXPAND")).count());
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() {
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
        assertTrue(list().getChildAt(1).isActivated());
        assertFalse(list().getChildAt(0).isActivated());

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

        boolean shown = visible(R.id.time_current);
        idleFor(500);
        assertEquals(!shown, visible(R.id.time_current));
        assertEquals(position, service().getPosition());

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(service().getPosition() < position + 100);
    }

    @Test
    public void nextPreviousAndStop() {
        open(null);
        tapRow(1);
        click(R.id.next);
        assertTrue(host.waitFor(() -> service().isPlaying()));
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", service().getCurrentItem().title);

        selectMenuItem(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarMovesThePlayback() {
        open(null);
        tapRow(0);
        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar);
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
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void atTrackEndTheServiceFollowsTheRepeatMode() {
        open(null);
        selectMenuItem(R.id.repeat_mode_single);
        tapRow(3);
        idleFor(2100);
        assertTrue(service().isPlaying());
        assertEquals("Tone D", service().getCurrentItem().title);

        selectMenuItem(R.id.repeat_mode_all);
        idleFor(2100);
        assertEquals("Tone A", service().getCurrentItem().title);

        tapRow(3);
        selectMenuItem(R.id.repeat_mode_off);
        idleFor(2100);
        assertTrue(service().isStopped());
    }

    @Test
    public void refreshTurnsTheSpinnerWhileTheManagerExpands() {
        open(null);
        assertTrue(host.waitFor(() -> Audio599100_PlaylistManager.readStatus(controller.get()) == PlaylistStatus.SAVED));
        selectMenuItem(R.id.refresh);
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        assertTrue(host.waitFor(() -> menu().findItem(R.id.refresh).getActionView() == null));
        assertEquals(4, rows());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open(null);
        tapRow(0);
        selectMenuItem(R.id.share);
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
        controller = host.launch(Audio599100.class, null);
        click(R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        savePlaylist("Audio599100_tone_a.wav", "missing.wav");
        controller = host.launch(Audio599100.class, null);
        assertTrue(host.waitFor(() -> rows() == 2));
        tapRow(1);
        assertEquals("Unable to play missing.wav", text(R.id.track_title));
        assertTrue(service().isStopped());
    }

    @Test
    public void turningTheDeviceKeepsTheListTheTrackAndTheInfoDialog() {
        open(null);
        tapRow(2);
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
}
