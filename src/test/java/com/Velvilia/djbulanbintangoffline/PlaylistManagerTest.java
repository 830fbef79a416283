package com.Velvilia.djbulanbintangoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Each job of the two playlist managers, through their intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final TestHost host = new TestHost();
    private final boolean first;
    private final Class<? extends Service> manager;
    private final String prefix;
    private final String extra;
    private final List<Intent> broadcasts;

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[] {"Audioplayer_1606046621_375b1af3fd"}, new Object[] {"Audioplayer_1606046624_40449da6c0"});
    }

    public PlaylistManagerTest(String name) {
        first = name.contains("1606046621");
        manager = first ? Audioplayer_1606046621_375b1af3fd_PlaylistManager.class : Audioplayer_1606046624_40449da6c0_PlaylistManager.class;
        prefix = first ? Audioplayer_1606046621_375b1af3fd_PlaylistManager.getActionPrefix()
                : Audioplayer_1606046624_40449da6c0_PlaylistManager.getActionPrefix();
        extra = (first ? "com.sampledev" : "com.sampleuser") + ".djbulanbintangoffline.PlaylistManager.extra.";
        broadcasts = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        setCurrent(null);
    }

    @After
    public void close() {
        host.close();
    }

    private Playlist current() {
        return first ? Audioplayer_1606046621_375b1af3fd_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1606046624_40449da6c0_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        if (first) {
            Audioplayer_1606046621_375b1af3fd_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audioplayer_1606046624_40449da6c0_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private PlaylistStatus status() {
        return first ? Audioplayer_1606046621_375b1af3fd_PlaylistManager.getStatus(host.app)
                : Audioplayer_1606046624_40449da6c0_PlaylistManager.readStatus(host.app);
    }

    private Intent loadIntent(String fileName) {
        return first ? Audioplayer_1606046621_375b1af3fd_PlaylistManager.createLoadIntent(host.app, fileName)
                : Audioplayer_1606046624_40449da6c0_PlaylistManager.createLoadIntent(host.app, fileName);
    }

    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, host.app, manager);
    }

    /** Sends the request and returns the broadcasts' last action with the STATUS it carries, if any. */
    private String run(Intent request, String last) {
        broadcasts.clear();
        host.app.startService(request);
        host.await(() -> TestHost.actions(broadcasts).contains(last));
        Intent result = broadcasts.get(broadcasts.size() - 1);
        return TestHost.actions(broadcasts) + " " + result.getStringExtra(extra + "STATUS");
    }

    private static Playlist saved() {
        Playlist playlist = new Playlist("list", "Tracks");
        playlist.files.addAll(Arrays.asList("a.wav", "b.wav"));
        return playlist;
    }

    @Test
    public void expandBuildsTheBundledTracksAndSavesThem() {
        setCurrent(new Playlist("list", "Tracks"));
        Intent expand = action("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", "expanded").putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] null", run(expand, "PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("Tone A", "Tone B"), current().titles);
        assertEquals(Arrays.asList("tone_a.wav", "tone_b.wav"), current().files);
        assertEquals(Arrays.asList("asset", "asset"), current().trackTypes);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath("expanded").length() > 0);
    }

    @Test
    public void loadGivesTheSavedTracksOrSaysWhyNot() throws IOException {
        new Playlist.PlaylistLoader(saved()).save(host.app, "saved");
        assertEquals("[PLAYLIST_LOADED] null", run(loadIntent("saved"), "PLAYLIST_LOADED"));
        assertEquals(saved().files, current().files);
        assertEquals(PlaylistStatus.FRESH, status());

        assertEquals("[PLAYLIST_NOT_LOADED] NOT_FOUND", run(loadIntent("missing"), "PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        host.app.getFileStreamPath("saved").setLastModified(System.currentTimeMillis() - 90000000L);
        Intent dayOld = loadIntent("saved").putExtra(extra + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", run(dayOld, "PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameEndInError() {
        assertEquals("[ERROR] ERROR_EXPANDING", run(action("EXPAND"), "ERROR"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        setCurrent(saved());
        assertEquals("[ERROR] ERROR_SAVING", run(action("SAVE").putExtra(extra + "FILENAME", ""), "ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        new Playlist.PlaylistLoader(saved()).save(host.app, "saved");
        File pipe = host.app.getFileStreamPath("pipe");
        // the load waits on the pipe until the test writes the playlist into it
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(loadIntent("pipe"));
        host.await(() -> status() == PlaylistStatus.LOADING);
        host.app.startService(action("CANCEL"));
        host.runNextStartedService();
        Files.write(pipe.toPath(), Files.readAllBytes(host.app.getFileStreamPath("saved").toPath()));
        host.await(() -> !broadcasts.isEmpty());
        assertEquals("[ERROR] CANCELLED_LOADING", TestHost.actions(broadcasts) + " "
                + broadcasts.get(0).getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
