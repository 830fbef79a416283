/*
 * Builds the player screen, a one-column list of playlist tracks refilled from the playlist
 * manager's broadcasts. On create it registers for the manager's loaded, not-loaded, expanded and
 * error broadcasts, asks the manager to load the saved playlist file, and binds the audio cache
 * service. A not-loaded reply starts the expansion of the bundled arrays into a new playlist,
 * which the manager then saves. A tap resolves the track through TrackResolver and starts
 * AudioService with it. A long press reads the track's tags on a worker thread, with dialog 3
 * shown while it waits and dialog 2 showing the result; the track-info fields are written by
 * callbacks posted to the UI thread.
 */
package com.Velvilia.djbulanbintangoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player, the app's start: lists the playlist's tracks in a grid, plays a tapped track through
 * AudioService and shows a long-pressed track's tags. The playlist is the one
 * Audioplayer_1606046624_40449da6c0_PlaylistManager saved, or on the first start the bundled one,
 * expanded from the arrays and saved. The audio cache is bound, so downloaded copies can be played.
 */
public class Audioplayer_1606046624_40449da6c0 extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    /**
     * Prefix of the playlist manager's extra keys; expandBundledPlaylist appends each key's name
     * to it.
     */
    private static final String EXTRA = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.";

    /**
     * Set by PlayWhenResolved.onStatus and cleared before each play, so a failed resolve toasts
     * only a status from that attempt.
     */
    String resolverMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoPath;
    /**
     * Gates dialog 2: until it is true, onCreateDialog passes id 2 to the superclass.
     */
    boolean trackInfoLoaded;
    private String trackInfoText;
    /** The running track-info lookup's retriever, released once the lookup is over. */
    private volatile MediaMetadataRetriever infoRetriever;
    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Volatile because readTrackInfo reads it on a worker thread. It is null until the bind
     * completes and again after a disconnect, and it is passed to TrackResolver as it stands.
     */
    private volatile AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The error action is matched exactly and the not-loaded one by suffix. Every other
            // registered action, loaded or expanded, shows the manager's current playlist.
            if (Audioplayer_1606046624_40449da6c0_PlaylistManager.ACTION_PLAYLIST_ERROR.equals(intent.getAction())) {
                Toast.makeText(context, R.string.unable_to_load_playlist, Toast.LENGTH_LONG).show();
            } else if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandBundledPlaylist();
            } else {
                showPlaylist(Audioplayer_1606046624_40449da6c0_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache service is pointed at CACHE_FILE as soon as it is bound, before any
            // resolve uses it.
            cacheService.selectFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        DetachingRecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        String prefix = Audioplayer_1606046624_40449da6c0_PlaylistManager.getActionPrefix();
        // Every action name starts with the manager's prefix, and CATEGORY_DEFAULT matches the
        // category the broadcasts carry. Registering before the load is started lets the reply
        // find a receiver.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audioplayer_1606046624_40449da6c0_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1606046624_40449da6c0_PlaylistManager.ACTION_PLAYLIST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1606046624_40449da6c0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Matches the bindService call in onCreate; the connection must not outlive the activity.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** First start: no saved playlist, so the bundled one is built from the arrays and saved. */
    private void expandBundledPlaylist() {
        // An empty playlist named after the file is made current first. The EXPANDED broadcast
        // later shows getCurrentPlaylist.
        Audioplayer_1606046624_40449da6c0_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        // The intent names the four bundled array resources and the target file.
        // SAVE_AFTER_EXPANDING is true, so the result is written to PLAYLIST_FILE for the next
        // load.
        startService(new Intent(Audioplayer_1606046624_40449da6c0_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audioplayer_1606046624_40449da6c0_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        // Titles and files are paired by index and the loop runs over files.size(), so titles must
        // be at least that long. For example, files ["a.mp3", "b.mp3"] with titles ["A", "B"]
        // gives the rows A and B.
        for (int i = 0; i < playlist.files.size(); i++) {
            items.add(new AudioItem(playlist.titles.get(i), playlist.files.get(i)));
        }
        adapter.notifyDataSetChanged();
    }

    private void play(AudioItem item) {
        resolverMessage = null;
        TrackResolver.resolve(this, cacheService, item, new PlayWhenResolved(this, item));
    }

    /** Shows dialog 3 while the tags are read off the main thread; dialog 2 then shows them. */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // Tag reading runs off the UI thread, and each of its outcomes is posted back with
        // runOnUiThread.
        new Thread(() -> readTrackInfo(item)).start();
    }

    private void readTrackInfo(AudioItem item) {
        // findLocal returns only a local copy of the track. A null result shows the info dialog
        // with blank tags instead of reading anything.
        ResolvedTrack track = TrackResolver.findLocal(this, cacheService, item);
        if (track == null) {
            runOnUiThread(new ShowTrackInfoWithoutTags(this, item));
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stored so that the UI-thread callback or the catch below can release it.
        infoRetriever = retriever;
        try {
            if (track.asset) {
                try (AssetFileDescriptor asset = getAssets().openFd(track.path)) {
                    retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                retriever.setDataSource(track.path);
            }
            final TrackInfo info = TrackInfo.read(retriever);
            final InfoCallback callback = new ShowReadTrackInfo(this, item);
            runOnUiThread(() -> callback.onTrackInfo(info));
        } catch (IOException | RuntimeException e) {
            // A failed lookup releases the retriever here, because ShowTrackInfoError does not
            // release it.
            releaseInfoRetriever(this);
            runOnUiThread(new ShowTrackInfoError(this));
        }
    }

    /** Plays the resolved track, or tells why there is none. */
    static void playResolvedTrack(Audioplayer_1606046624_40449da6c0 owner, AudioItem item, ResolvedTrack track) {
        if (track != null) {
            owner.startService(AudioService.createPlayIntent(owner, track));
        } else {
            // The toast text is the last message that onStatus kept, that is, one with code -3 or
            // -1.
            Toast.makeText(owner, owner.resolverMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Ends the finished track-info lookup: its retriever is released. */
    static void releaseInfoRetriever(Audioplayer_1606046624_40449da6c0 owner) {
        MediaMetadataRetriever retriever = owner.infoRetriever;
        // The field is cleared before release, so a second call finds null and does nothing.
        owner.infoRetriever = null;
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                // An IOException from release is printed and not rethrown, so the callbacks carry
                // on.
                e.printStackTrace();
            }
        }
    }

    /** Puts the track-info fields into dialog 2's text. */
    static void formatTrackInfo(Audioplayer_1606046624_40449da6c0 owner) {
        // The arguments follow the six placeholders of track_info_text: title, artist, album,
        // genre, comment and path.
        owner.trackInfoText = owner.getString(R.string.track_info_text, owner.trackInfoTitle, owner.trackInfoArtist,
                owner.trackInfoAlbum, owner.trackInfoGenre, owner.trackInfoComment, owner.trackInfoPath);
    }

    /** Drops the old dialog 2, so that showDialog(2) builds it with the new text. */
    static void removeTrackInfoDialog(Audioplayer_1606046624_40449da6c0 owner) {
        // Activity keeps a managed dialog per id after its first creation. Without this call,
        // showDialog(2) would show the old dialog with the previous track's text.
        owner.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && trackInfoLoaded) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two store-link menu items each run their link; any other item goes to the
        // superclass.
        if (item.getItemId() == R.id.first_store_link) {
            new FirstGoogleplayLink().runIntent(this);
        } else if (item.getItemId() == R.id.second_store_link) {
            new SecondGoogleplayLink().runIntent(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Track titles; a tap plays the track, a long press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position).title);
            // The position is read at click time, so a row that was rebound or moved acts on the
            // item it now shows.
            holder.itemView.setOnClickListener(view -> play(items.get(holder.getAdapterPosition())));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(items.get(holder.getAdapterPosition()));
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class PlayWhenResolved implements TrackResolver.Listener {
        final Audioplayer_1606046624_40449da6c0 owner;
        final AudioItem item;

        PlayWhenResolved(Audioplayer_1606046624_40449da6c0 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {
            playResolvedTrack(owner, item, track);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 replace the message; any other status is ignored.
            if (code == -3 || code == -1) {
                owner.resolverMessage = message;
            }
        }
    }

    static final class ShowReadTrackInfo implements InfoCallback {
        final Audioplayer_1606046624_40449da6c0 owner;
        final AudioItem item;

        ShowReadTrackInfo(Audioplayer_1606046624_40449da6c0 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Closes the wait dialog and releases the retriever before the fields are filled. A
            // null info leaves artist, album and genre blank, and the comment is always blank.
            owner.removeDialog(3);
            releaseInfoRetriever(owner);
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoGenre = info.genre;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            }
            owner.trackInfoComment = "";
            owner.trackInfoPath = item.path;
            formatTrackInfo(owner);
            owner.trackInfoLoaded = true;
            // Dialog 2 is dropped after the text is formatted, so the next showDialog(2) rebuilds
            // it with trackInfoText.
            removeTrackInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoWithoutTags implements Runnable {
        final Audioplayer_1606046624_40449da6c0 owner;
        final AudioItem item;

        ShowTrackInfoWithoutTags(Audioplayer_1606046624_40449da6c0 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as ShowReadTrackInfo but with every tag blank, for a track with no local
            // copy.
            owner.removeDialog(3);
            releaseInfoRetriever(owner);
            removeTrackInfoDialog(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoComment = "";
            owner.trackInfoPath = item.path;
            formatTrackInfo(owner);
            owner.trackInfoLoaded = true;
            owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1606046624_40449da6c0 owner;

        ShowTrackInfoError(Audioplayer_1606046624_40449da6c0 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Closes dialog 3 before the toast.
            owner.removeDialog(3);
            // The retriever was already released in readTrackInfo's catch, so only the wait dialog
            // is left to close.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
