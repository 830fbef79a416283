/*
 * Tests AudioCacheService under Robolectric, driving it by direct calls and by command Intents
 * passed to onStartCommand, then waiting on its broadcasts before checking its map, files and item
 * statuses. A TestHost supplies the service, the URLs to download and a count of requests made.
 * Outcome broadcasts and per-URI status changes go to separate lists, so each check reads one kind
 * without the other. The last test uses AudioCacheMap alone, to show its least-recently-used
 * eviction.
 */
package com.Velvilia.djbulanbintangoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are this prefix plus "broadcast." or "action." and a name, e.g. CACHE +
     * "action.DELETE".
     */
    private static final String CACHE = "com.sampledev.djbulanbintangoffline.AudioCache.";
    private static final String EXTRA = "com.sampledev.djbulanbintangoffline.extra.";
    private final TestHost host = new TestHost();
    /**
     * Only these outcome broadcasts are kept here; the tests compare TestHost.actions of the list
     * with bare names such as "DOWNLOADED".
     */
    private final List<Intent> broadcasts = host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
            CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
    private final List<Intent> statusChanges = host.record(CACHE + "broadcast.STATUS_CHANGE");
    private final AudioCacheService service = host.service(AudioCacheService.class);

    @After
    public void close() {
        host.close();
    }

    /**
     * An explicit Intent to the service with one string extra, e.g. command("LOAD_CACHE",
     * "FILENAME", "saved-cache") gives action CACHE + "action.LOAD_CACHE" with EXTRA + "FILENAME"
     * set.
     */
    private Intent command(String action, String extra, String value) {
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    /**
     * Matches any broadcast recorded so far, so a test clears the list before waiting for a second
     * broadcast of a name it has already seen.
     */
    private void awaitBroadcast(String action) {
        host.await(() -> TestHost.actions(broadcasts).contains(action));
    }

    /**
     * The STATUS extras of the status changes whose FILE extra is this URI, in the order they
     * arrived.
     */
    private List<String> statusesOf(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : statusChanges) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Returns as soon as any DOWNLOADED is recorded, so it suits only tests that start one
     * download.
     */
    private String download(String uri) {
        service.queueDownload(uri);
        awaitBroadcast("DOWNLOADED");
        return service.getFilePath(uri);
    }

    private AudioCacheMap readCacheFile(String name) throws IOException {
        // A map of its own, apart from the service's, with room for 10 entries and no eviction
        // listener.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = host.app.openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadIsCachedAutoplayedAndThenAnsweredFromTheCache() throws IOException {
        String uri = host.url("/tone");
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY asks the service to send the given PendingIntent once the file is in; the
        // shadow then records it as the app's first broadcast, "play".
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        awaitBroadcast("DOWNLOADED");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), TestHost.actions(broadcasts));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        String path = service.getFilePath(uri);
        // The file lies directly in the cache directory and holds exactly the bytes the host
        // served.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(TestHost.BODY, Files.readAllBytes(new File(path).toPath()));

        broadcasts.clear();
        // A URI already cached is still accepted, but answered with ALREADY_IN_CACHE naming the
        // same path, and the host counts only the first request.
        assertTrue(service.queueDownload(uri));
        awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, host.requests.get());
        // the answer from the cache started no download, so nothing keeps the service in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelOfAQueuedDownloadCancelsIt() throws Exception {
        String uri = host.url("/slow");
        service.queueDownload(uri);
        // The item is QUEUED right after queueDownload, and the cancel is sent while it still is.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
        service.cancelDownload(uri);
        // The download then reaches /slow and is held there until the next started service has
        // also run; the item must still end CANCELLED.
        host.runNextStartedService();
        host.slowRequested.await();
        host.runNextStartedService();
        host.slowReleased.countDown();
        host.await(() -> statusesOf(uri).contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
    }

    @Test
    public void deleteRemovesTheCachedFileOnlyWhenOnline() throws IOException {
        String uri = host.url("/tone");
        File file = new File(download(uri));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, deleteCachedFile refuses and leaves the file in place.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.deleteCachedFile(uri));
        assertTrue(file.exists());

        // Restores the original network info so the DELETE command can act.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        service.onStartCommand(command("DELETE", "FROM_URI", uri), 0, 2);
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
        // The entry stays tracked, back at READY, but no longer counts as cached.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheFileLoadsBackWithTheSameEntries() throws IOException {
        // The named file does not exist yet, so selecting it ends in an ERROR broadcast, awaited
        // before entries are set.
        service.selectFile("saved-cache");
        awaitBroadcast("ERROR");
        // Both the flag and the DOWNLOADED status are set, which the saved file then reports as
        // cached.
        service.setItemFlag("http://example.invalid/a.mp3", true);
        service.setItemStatus("http://example.invalid/a.mp3", CacheItem.Status.DOWNLOADED);
        // An empty FILENAME saves to the selected file, as the read of "saved-cache" below shows.
        service.onStartCommand(command("SAVE_CACHE", "FILENAME", ""), 0, 2);
        awaitBroadcast("SAVED");
        assertTrue(readCacheFile("saved-cache").isCached("http://example.invalid/a.mp3"));

        AudioCacheMap before = AudioCacheService.getCacheMap("saved-cache");
        service.onStartCommand(command("LOAD_CACHE", "FILENAME", "saved-cache"), 0, 3);
        awaitBroadcast("LOADED");
        // Loading registers a new map under the name instead of refilling the old one.
        assertNotSame(before, AudioCacheService.getCacheMap("saved-cache"));
        assertTrue(service.isCached("http://example.invalid/a.mp3"));
    }

    @Test
    public void mergeAndDeleteTakesTheOldFilesEntriesAndDeletesIt() throws IOException {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://example.invalid/b.mp3", "/b.tmp");
        old.setFlag("http://example.invalid/b.mp3", true);
        // The old file is written by hand, with one flagged entry pointing at /b.tmp.
        try (OutputStream out = host.app.openFileOutput("old-cache", 0)) {
            old.writeTo(out);
        }
        service.selectFile("merged-cache");
        service.mergeAndDelete("old-cache");
        // Merging runs on its own; the wait covers both the LOADED broadcast and the old file's
        // removal.
        host.await(() -> TestHost.actions(broadcasts).contains("LOADED") && !host.app.getFileStreamPath("old-cache").exists());
        assertTrue(service.isCached("http://example.invalid/b.mp3"));
        assertEquals("/b.tmp", AudioCacheService.getCacheMap("merged-cache").getFilePath("http://example.invalid/b.mp3"));
        assertNull(AudioCacheService.getCacheMap("old-cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        String uri = host.url("/tone");
        service.selectFile("first-cache");
        service.queueDownload(uri);
        // Switched after queuing; the result still goes to first-cache, and the map now selected
        // does not track the URI.
        service.selectFile("second-cache");
        awaitBroadcast("DOWNLOADED");
        AudioCacheMap first = readCacheFile("first-cache");
        assertTrue(first.isCached(uri));
        assertArrayEquals(TestHost.BODY, Files.readAllBytes(new File(first.getFilePath(uri)).toPath()));
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Room for two entries; the listener records each eviction's URI, path and whether its
        // file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        File a = File.createTempFile("evicted", ".tmp");
        map.setPath("a", a.getPath());
        map.setPath("b", "");
        // Reading a makes it the most recent, so adding c drops b, the least recently used; b's
        // empty path brings no listener call.
        map.getItem("a");
        map.setPath("c", "");
        assertTrue(map.isTracked("a"));
        assertFalse(map.isTracked("b"));
        assertTrue(deleted.isEmpty());
        // The order is now a then c, so d drops a, deleting its temp file and reporting true.
        map.setPath("d", "");
        assertFalse(map.isTracked("a"));
        assertFalse(a.exists());
        assertEquals(Arrays.asList("a " + a.getPath() + " true"), deleted);
        // An untracked URI reads back as an empty path.
        assertEquals("", map.getFilePath("a"));
    }
}
