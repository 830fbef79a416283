package com.Velvilia.djbulanbintangoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays the resolved track that each start hands it, with MediaPlayer.
 */
public class AudioService extends Service {
    private static final String EXTRA_PATH = "com.sampledev.djbulanbintangoffline.extra.PATH";
    private static final String EXTRA_ASSET = "com.sampledev.djbulanbintangoffline.extra.ASSET";

    MediaPlayer player;

    static Intent createPlayIntent(Context context, ResolvedTrack track) {
        return new Intent(context, AudioService.class).putExtra(EXTRA_PATH, track.path).putExtra(EXTRA_ASSET, track.asset);
    }

    /**
     * Called once a PlaylistManager has loaded a playlist. Playback takes one resolved track at a
     * time, so nothing of the playlist is kept.
     */
    static void addPlaylist(Playlist playlist) {
    }

    /** Called once a PlaylistManager has expanded a playlist; as with addPlaylist, nothing is kept. */
    static void updatePlaylist(Playlist playlist) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One player serves the whole life of the service. Each prepared source starts playing at
        // once.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(MediaPlayer::start);
        }
        // reset stops any current track and returns the player to idle, the only state that
        // accepts setDataSource.
        player.reset();
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            if (intent.getBooleanExtra(EXTRA_ASSET, false)) {
                // The asset descriptor is closed once setDataSource returns; the player does not
                // need it after that.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(path);
            }
            // Prepares without blocking onStartCommand, and the listener starts playback when
            // ready. A failed setDataSource leaves nothing playing.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The service is not restarted after its process is killed, so intent is never null here.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }
}
