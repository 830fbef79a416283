/*
 * Tests FileDownloader as a started service, and DownloadHelper.saveTo on its own. Each request
 * names a URL from the TestHost and a target file; download starts the service, waits until the
 * last recorded broadcast is DOWNLOADED, ERROR or CANCELLED, then returns every recorded action
 * name in order. The cancel tests hold the /slow request open until the cancel has been sent, so
 * the cancel meets a download under way. The last test feeds saveTo a fake connection to check how
 * progress is reported and stopped.
 */
package com.Velvilia.djbulanbintangoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.";
    private final TestHost host = new TestHost();
    private final List<Intent> broadcasts = host.record(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS",
            PREFIX + "DOWNLOADED", PREFIX + "CANCELLED", PREFIX + "ERROR");
    /**
     * Every test writes to this one file in the app's files directory.
     */
    private final File target = new File(host.app.getFilesDir(), "track.wav");

    @After
    public void close() {
        host.close();
    }

    private Intent request(String path) throws IOException {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, host.url(path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
        return intent;
    }

    private List<String> download(Intent intent) {
        host.app.startService(intent);
        // The size check keeps get from reading index -1 before anything is recorded.
        host.await(() -> broadcasts.size() > 0 && Arrays.asList("DOWNLOADED", "ERROR", "CANCELLED")
                .contains(TestHost.actions(broadcasts).get(broadcasts.size() - 1)));
        return TestHost.actions(broadcasts);
    }

    @Test
    public void downloadWritesTheServedBytesAndReportsProgress() throws IOException {
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), download(request("/tone")));
        assertArrayEquals(TestHost.BODY, Files.readAllBytes(target.toPath()));
        assertEquals(target.getPath(), broadcasts.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        long progress = broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
        // The single PROGRESS carries a count from 2 << 20 = 2,097,152 bytes up to 8192 bytes past
        // that.
        assertTrue(progress >= 2 << 20 && progress < (2 << 20) + 8192);
        assertEquals(TestHost.BODY.length, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws IOException {
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        Intent intent = request("/tone").putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        // An existing target with OVERWRITE false ends at once in DOWNLOADED, with the old bytes
        // kept and no request made.
        assertEquals(Arrays.asList("DOWNLOADED"), download(intent));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));
        assertEquals(0, host.requests.get());
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInError() throws IOException {
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        // The served type is on the rejected list, so the download starts and then ends in ERROR.
        Intent page = request("/page").putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), download(page));
        // Cleared so the second run's ERROR sits at index 1.
        broadcasts.clear();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), download(request("/missing")));
        // An HTTP error puts its status code into the error message.
        assertTrue(broadcasts.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
    }

    @Test
    public void requestWithoutTargetEndsInError() throws IOException {
        Intent intent = request("/tone");
        intent.removeExtra(FileDownloader.EXTRA_TO_PATH);
        // Without a target nothing starts: ERROR is the only broadcast.
        assertEquals(Arrays.asList("ERROR"), download(intent));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    /** Sends the cancel while a download of /slow runs, and waits for its CANCELLED. */
    private void cancelWhileRunning(Intent cancel) throws Exception {
        host.app.startService(request("/slow"));
        // Runs the download until it has requested /slow; the cancel is then started while that
        // request is held, and releasing it lets the download see the cancel.
        host.runNextStartedService();
        host.slowRequested.await();
        host.app.startService(cancel);
        host.slowReleased.countDown();
        host.await(() -> TestHost.actions(broadcasts).contains("CANCELLED"));
    }

    private Intent cancel() {
        // Carries only the cancel action; callers add FROM_URI or leave it out.
        return new Intent("com.sampledev.djbulanbintangoffline.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
    }

    @Test
    public void cancelOfTheRunningUriEndsInCancelled() throws Exception {
        cancelWhileRunning(cancel().putExtra(FileDownloader.EXTRA_FROM_URI, host.url("/slow")));
        // a later request goes to a new downloader, which nothing has cancelled
        host.app.startService(request("/tone"));
        host.await(() -> TestHost.actions(broadcasts).contains("DOWNLOADED"));
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                TestHost.actions(broadcasts));
    }

    @Test
    public void cancelWithOnlyItsActionCancelsTheRunningDownload() throws Exception {
        cancelWhileRunning(cancel());
        // Without FROM_URI the cancel still stops the running download.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), TestHost.actions(broadcasts));
    }

    /** A listener that asks for reports every 1000 bytes and stops the transfer at the stopAt-th. */
    private static List<Long> save(File file, final int stopAt) throws IOException {
        final List<Long> reports = new ArrayList<>();
        // Serves 3500 zero bytes and does nothing on connect or disconnect, so no network is used.
        HttpURLConnection connection = new HttpURLConnection(null) {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(new byte[3500]);
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
        DownloadHelper.saveTo(connection, file, new DownloadHelper.ProgressListener() {
            @Override
            public int getBufferSize() {
                return 1000;
            }

            @Override
            public boolean onProgress(long current) {
                reports.add(current);
                // Returning true asks saveTo to stop; stopAt 0 never matches, since the count is
                // at least 1 here.
                return reports.size() == stopAt;
            }

            @Override
            public void setTotalBytes(long bytes) {
            }
        });
        return reports;
    }

    @Test
    public void progressIsReportedEveryBufferSizeAndStopsWhenAsked() throws IOException {
        // 3500 bytes in 1000-byte reads give reports at 1000, 2000 and 3000 and none for the last
        // 500, though all 3500 are written.
        assertEquals(Arrays.asList(1000L, 2000L, 3000L), save(target, 0));
        assertEquals(3500, target.length());
        // Stopping at the first report leaves only the 1000 bytes already written.
        assertEquals(Arrays.asList(1000L), save(target, 1));
        assertEquals(1000, target.length());
    }
}
