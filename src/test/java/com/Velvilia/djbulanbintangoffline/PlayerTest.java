/*
 * Drives the player Activity, Audioplayer_1606046624_40449da6c0, under Robolectric, with
 * AudioCacheService bindable through the TestHost and every MediaPlayer source reported as 500 ms
 * long with no preparation delay. Each test starts the activity, waits until the track grid shows
 * the expected rows, then taps, long-presses or picks menu items and reads back the played data
 * source, the latest toast or dialog, or the next started activity. The current playlist is static
 * in the PlaylistManager, so setUp clears it and each start loads or builds one afresh; every
 * started controller is destroyed in teardown.
 */
package com.Velvilia.djbulanbintangoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.app.UiModeManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player's jobs, from the Activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Never downloaded, so it plays only as a stream while a network is active.
     */
    private static final String STREAMED = "http://example.invalid/streamed.wav";
    private final TestHost host = new TestHost();
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private final List<ActivityController<Audioplayer_1606046624_40449da6c0>> started = new ArrayList<>();
    /**
     * Both set only by startOnTestPlaylist: the downloaded URL and its cached file path.
     */
    private String cached;
    private String cachedPath;

    @Before
    public void setUp() {
        Audioplayer_1606046624_40449da6c0_PlaylistManager.setCurrentPlaylist(null);
        host.allowBinding(AudioCacheService.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void close() {
        for (ActivityController<Audioplayer_1606046624_40449da6c0> controller : started) {
            controller.destroy();
        }
        host.close();
    }

    private RecyclerView start(int tracks) {
        // setup() takes the activity through create, start and resume; the rows may come after it
        // returns, hence the wait on the child count.
        started.add(Robolectric.buildActivity(Audioplayer_1606046624_40449da6c0.class).setup());
        final RecyclerView recycler = player().findViewById(R.id.tracks);
        host.await(() -> recycler.getChildCount() == tracks);
        return recycler;
    }

    private Audioplayer_1606046624_40449da6c0 player() {
        return started.get(started.size() - 1).get();
    }

    /** Saves a playlist of an asset, a downloaded URL, a missing asset and a URL with no copy, and starts the player on it. */
    private RecyclerView startOnTestPlaylist() throws IOException {
        cached = host.url("/tone");
        // Downloaded first so the player finds a local copy of this URL.
        cache.queueDownload(cached);
        host.await(() -> cache.isCached(cached));
        cachedPath = cache.getFilePath(cached);
        Playlist playlist = new Playlist("playlist", "Tests");
        playlist.files.addAll(Arrays.asList("tone_a.wav", cached, "missing.wav", STREAMED));
        playlist.titles.addAll(Arrays.asList("Tone", "Cached", "Missing", "Streamed"));
        // Saved under the file name the activity loads, so the start shows these four rows instead
        // of the bundled two.
        new Playlist.PlaylistLoader(playlist).save(host.app, "playlist");
        return start(4);
    }

    private static List<String> titles(RecyclerView recycler) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Each row is a TextView holding the track's title.
            titles.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps the track and returns the data source that AudioService then plays. */
    private DataSource tap(RecyclerView recycler, int position) {
        recycler.getChildAt(position).performClick();
        // An always-true condition just lets pending work run before the player is read.
        host.await(() -> true);
        MediaPlayer player = host.service(AudioService.class).player;
        // Only a STARTED player counts, so null means nothing began playing.
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
                ? shadowOf(player).getDataSource() : null;
    }

    private String longPress(RecyclerView recycler, int position) {
        ShadowToast.reset();
        // The dialog seen before the press, so only a new AlertDialog, or any toast, ends the
        // wait.
        Dialog before = ShadowDialog.getLatestDialog();
        recycler.getChildAt(position).performLongClick();
        host.await(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != before);
        // A toast wins over a dialog: its text, else the new dialog's message.
        return ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void firstStartBuildsAndSavesTheBundledPlaylistAndLaterStartsLoadIt() {
        // No saved playlist exists, so the first start builds the bundled one of two tones and
        // then saves it.
        RecyclerView recycler = start(2);
        assertEquals(Arrays.asList("Tone A", "Tone B"), titles(recycler));
        assertTrue(recycler instanceof DetachingRecyclerView);
        assertTrue(recycler.getLayoutManager() instanceof ColumnGridLayoutManager);
        host.await(() -> Audioplayer_1606046624_40449da6c0_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);

        // Destroying the first activity and clearing the static playlist makes the second start
        // read the saved file, which it reports as FRESH.
        started.get(0).destroy();
        started.clear();
        Audioplayer_1606046624_40449da6c0_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("Tone A", "Tone B"), titles(start(2)));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1606046624_40449da6c0_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tapPlaysTheResolvedTrackOrShowsWhyNot() throws IOException {
        RecyclerView recycler = startOnTestPlaylist();
        assertNotNull(tap(recycler, 0));
        // A downloaded URL plays from its cached file path, not from the URL.
        assertEquals(DataSource.toDataSource(cachedPath), tap(recycler, 1));
        // A URL with no copy streams while the network is active.
        assertEquals(DataSource.toDataSource(STREAMED), tap(recycler, 3));
        // Reset so the later taps, which start nothing, read back null.
        host.service(AudioService.class).player.reset();

        // A bundled name missing from the assets plays nothing and toasts track_missing with the
        // title.
        assertNull(tap(recycler, 2));
        assertEquals(host.app.getString(R.string.track_missing, "Missing"), ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the URL with no copy plays nothing and toasts track_offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(tap(recycler, 3));
        assertEquals(host.app.getString(R.string.track_offline, "Streamed"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheTrackInfo() throws IOException {
        RecyclerView recycler = startOnTestPlaylist();
        // Tags are registered for the cached file, so the long press on the cached row reads them
        // from the local copy.
        ShadowMediaMetadataRetriever.addMetadata(cachedPath, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(cachedPath, MediaMetadataRetriever.METADATA_KEY_GENRE, "A genre");
        // The album and the fifth argument stay empty; the URL itself closes the text.
        String text = host.app.getString(R.string.track_info_text, "Cached", "An artist", "", "A genre", "", cached);
        assertEquals(text, longPress(recycler, 1));
        // The streamed URL gets empty strings in every tag slot.
        text = host.app.getString(R.string.track_info_text, "Streamed", "", "", "", "", STREAMED);
        assertEquals(text, longPress(recycler, 3));
        // Once reading the cached file throws, the long press shows unable_to_get_track_info
        // instead.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath), new IllegalArgumentException());
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), longPress(recycler, 1));
    }

    private String openStoreLink(int item) {
        ShadowToast.reset();
        shadowOf(player()).clickMenuItem(item);
        Intent intent = shadowOf(player()).getNextStartedActivity();
        // The data of the started activity, else the latest toast's text, which is null when
        // neither happened.
        return intent != null ? intent.getDataString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void menuOpensTheStoreLinks() {
        start(2);
        String details = "details?id=com.Velvilia.djbulanbintangoffline";
        // With nothing on the device handling market links, the first link falls back to its web
        // address.
        assertEquals("http://play.google.com/store/apps/" + details, openStoreLink(R.id.first_store_link));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "Store";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "store";
        // Registering a handler for the market URI makes MarketUtils' check pass, so the market
        // link itself opens.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + details)), store);
        assertEquals("market://" + details, openStoreLink(R.id.first_store_link));

        // In television UI mode the first link still opens the market link, while the second
        // starts nothing and shows no toast.
        shadowOf((UiModeManager) host.app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals("market://" + details, openStoreLink(R.id.first_store_link));
        assertNull(openStoreLink(R.id.second_store_link));

        // With the manufacturer that isAmazonDevice checks, the first link opens that store's web
        // address and the second can only toast unable_to_open_market_link.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("http://www.amazon.com/gp/mas/dl/com.Velvilia.djbulanbintangoffline", openStoreLink(R.id.first_store_link));
        assertEquals(host.app.getString(R.string.unable_to_open_market_link), openStoreLink(R.id.second_store_link));
    }

    @Test
    public void gridColumnsFollowItsWidth() {
        RecyclerView recycler = start(2);
        // 320 px wide, columns of about 160 px
        assertEquals(320, recycler.getWidth());
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // as when the grid is attached again, starting from its 2 columns
        assertEquals(2, ((ColumnGridLayoutManager) recycler.getLayoutManager()).calculateSpanCount(2));
    }
}
