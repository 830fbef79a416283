package com.Velvilia.djbulanbintangoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service.
 */
public class AudioService extends Service {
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
    public IBinder onBind(Intent intent) {
        return null;
    }
}
