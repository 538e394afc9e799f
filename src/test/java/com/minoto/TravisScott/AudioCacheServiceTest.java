/*
 * Drives AudioCacheService through started intents and direct calls against a local HTTP server,
 * and collects its local broadcasts in a list. The server sends a 40000-byte audio body for most
 * paths, sends it slowly in 200 pieces for slow.mp3, sends an HTML page for page.mp3 and a 404 for
 * missing.mp3. Each test pumps the AppHost until an expected broadcast or cache state appears,
 * then checks the cached file, the CacheItem and the intents started. Setup starts the server and
 * registers the receiver; tearDown destroys the services before unregistering and stopping the
 * server.
 */
package com.minoto.TravisScott;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra name; FROM_URI, TO_PATH, AUTOPLAY and AUTOPLAY_INTENT are appended to
     * it.
     */
    private static final String EXTRA = "com.minoto.TravisScott.extra.";
    /**
     * Prefix of the service's answer actions; the event names registered in setUp are appended to
     * it.
     */
    private static final String BROADCAST = "com.minoto.TravisScott.AudioCache.broadcast.";
    /**
     * Shared and static, but setUp writes the same bytes into it before each test.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final AppHost host = new AppHost();
    /**
     * Broadcasts pile up across a test unless cleared, so received finds the first answer of each
     * kind.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The (byte) i pattern repeats every 256 bytes. Because of it, a truncated, shifted or
        // zeroed copy fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            OutputStream out = exchange.getResponseBody();
            if (path.equals("/page.mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // A length of 0 sends a chunked body of unknown length.
                exchange.sendResponseHeaders(200, 0);
                out.write("<html>not audio</html>".getBytes());
            } else if (!path.equals("/missing.mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                // slow.mp3 comes in pieces over up to ten seconds, so that it can be cancelled
                int pieces = path.equals("/slow.mp3") ? 200 : 1;
                try {
                    for (int i = 0; i < pieces; i++) {
                        out.write(AUDIO);
                        out.flush();
                        if (pieces > 1) {
                            Thread.sleep(50);
                        }
                    }
                } catch (IOException | InterruptedException stopped) {
                    // the client went away
                }
            } else {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + event);
        }
        // A filter must hold every category an intent carries, so the default category is added in
        // case the answers carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        host.destroyAll();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds an explicit intent for the cache service whose action is the given word after the
     * action prefix, with the URL as FROM_URI.
     */
    private Intent request(String action, String url) {
        return new Intent("com.minoto.TravisScott.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * Returns the first collected broadcast for the event, or null; a test that needs a fresh
     * answer clears the list first.
     */
    private Intent received(String event) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + event)) {
                return intent;
            }
        }
        return null;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadStoresTheFileThenAnswersAlreadyInCache() throws Exception {
        String url = url("song.mp3");
        // The PLAY intent names AudioService by class name and is wrapped in a PendingIntent as
        // the AUTOPLAY_INTENT extra. It shows up in host.started only if the service sends it
        // after the download.
        Intent play = new Intent("com.minoto.TravisScott.audio.action.PLAY")
                .setComponent(new ComponentName(host.app, "com.minoto.TravisScott.AudioService"));
        host.app.startService(request("DOWNLOAD", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)));

        assertTrue(host.waitFor(() -> received("DOWNLOADED") != null));
        Intent downloaded = received("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // Downloads land in the audio_cache folder under the app's files directory, and the file
        // must hold exactly the served bytes.
        assertEquals(new File(host.app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        CacheItem item = cache().getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A download asked for by a DOWNLOAD intent is marked to be kept offline.
        assertTrue(item.keepOffline);
        assertTrue(host.started.stream().anyMatch(intent -> "com.minoto.TravisScott.audio.action.PLAY".equals(intent.getAction())));

        // A second DOWNLOAD of the same URL must answer ALREADY_IN_CACHE with the same path, and
        // the service must have left the foreground by then.
        host.app.startService(request("DOWNLOAD", url));
        assertTrue(host.waitFor(() -> received("ALREADY_IN_CACHE") != null));
        assertEquals(file.getPath(), received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void missingPageAndHtmlPageEndInErrorWithNoFile() {
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            // Cleared for each case, so the first case's ERROR cannot satisfy the second case's
            // wait.
            broadcasts.clear();
            String url = url(name);
            host.app.startService(request("DOWNLOAD", url));
            assertTrue(name, host.waitFor(() -> received("ERROR") != null));
            assertEquals(name, CacheItem.CacheState.ERROR, cache().getCacheItem(url).state);
            // Both a 404 and an HTML body must leave no file at the item's local path, even though
            // a path was assigned.
            assertFalse(name, new File(cache().getCacheItem(url).localPath).exists());
            assertFalse(name, cache().isDownloaded(url));
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String url = url("song.mp3");
        host.app.startService(request("DOWNLOAD", url));
        assertTrue(host.waitFor(() -> received("DOWNLOADED") != null));
        File file = new File(cache().getLocalPath(url));
        assertTrue(file.exists());

        host.app.startService(request("DELETE", url));
        assertTrue(host.waitFor(() -> received("DELETED") != null));
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(url));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = url("slow.mp3");
        AudioCacheService cache = cache();
        // A direct call returns true when a download is started. Waiting for DOWNLOADING makes
        // sure the cancel reaches a transfer that is still running.
        assertTrue(cache.download(url));
        assertTrue(host.waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING));

        cache.cancelDownload(url);
        assertTrue(host.waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED));
        // A cancelled download must leave no partial file behind and must send no DOWNLOADED
        // answer.
        assertFalse(new File(cache.getLocalPath(url)).exists());
        assertEquals(null, received("DOWNLOADED"));
    }

    @Test
    public void entriesGatheredBeforeAFileIsNamedGoIntoItsMap() {
        String url = url("song.mp3");
        host.app.startService(request("DOWNLOAD", url));
        assertTrue(host.waitFor(() -> received("DOWNLOADED") != null));
        // The file is named only after the download has finished. The URL must still count as
        // downloaded, so entries gathered before a file existed carry over into its map.
        cache().setCurrentFile("named_later.dat");
        assertTrue(cache().isDownloaded(url));
    }

    @Test
    public void aChangeMadeWhileTheMapIsBeingSavedIsSavedNext() throws Exception {
        AudioCacheService cache = cache();
        cache.setCurrentFile("changes.dat");
        // The wait for ERROR tells the test that the service has finished trying to load
        // changes.dat, before any download starts.
        assertTrue(host.waitFor(() -> received("ERROR") != null));
        String url = url("song.mp3");
        File saved = host.app.getFileStreamPath("changes.dat");
        // The saver waits for the map until the download is in
        synchronized (AudioCacheService.getCache("changes.dat")) {
            cache.download(url);
            assertTrue(host.waitFor(() -> received("DOWNLOADED") != null));
        }
        // The map is written, and its SAVED answer waits on the main thread
        for (int i = 0; i < 1000 && !saved.exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(10);
        // This change comes after the first save has written the file, so only a further save can
        // record it.
        cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
        host.pump();
        host.destroy(AudioCacheService.class);
        host.pump();
        // Exactly two saver starts are expected: the first save, and the next one that picks up
        // the change made during it.
        assertEquals(2, host.started.stream()
                .filter(intent -> intent.getComponent().getClassName().endsWith("AudioCacheSaver")).count());
    }

    @Test
    public void boundUseKeepsTheMapFileAndMergesAnOlderOne() throws Exception {
        String url = url("song.mp3");
        // Binds as a client would; the binder's serviceRef leads back to the same service
        // instance.
        ServiceBinder binder = (ServiceBinder) cache().onBind(new Intent(host.app, AudioCacheService.class));
        AudioCacheService cache = (AudioCacheService) binder.serviceRef.get();
        cache.setCurrentFile("audio_cache.dat");
        cache.download(url);
        assertTrue(host.waitFor(() -> received("SAVED") != null));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: a new service instance with no map in memory
        host.destroy(AudioCacheService.class);
        // Clearing the static cacheMaps field by reflection drops every map held in memory. The
        // next instance must then read audio_cache.dat from disk, which it signals with LOADED.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        broadcasts.clear();
        AudioCacheService restarted = cache();
        restarted.setCurrentFile("audio_cache.dat");
        assertTrue(host.waitFor(() -> received("LOADED") != null));
        assertTrue(restarted.isDownloaded(url));

        // An older map file holding one URL with its path and flag set is written the way the
        // service writes its own maps.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setPath("http://old/track.mp3", "/old/track.mp3");
        older.setFlag("http://old/track.mp3", true);
        try (DataOutputStream out = new DataOutputStream(
                new FileOutputStream(host.app.getFileStreamPath("Audio599100_cache.dat")))) {
            older.writeTo(out);
        }
        broadcasts.clear();
        restarted.mergeAndDelete("Audio599100_cache.dat");
        // The merge must both announce LOADED and delete the older file. Afterwards, the old URL
        // and the one downloaded earlier are both known.
        assertTrue(host.waitFor(() -> received("LOADED") != null
                && !host.app.getFileStreamPath("Audio599100_cache.dat").exists()));
        assertTrue(restarted.isDownloaded("http://old/track.mp3"));
        assertTrue(restarted.isDownloaded(url));
    }
}
