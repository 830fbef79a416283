package com.Velvilia.djbulanbintangoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download finished for another cache file than the current one: marks KEY downloaded at
 * PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's own) and saves it,
 * then broadcasts SAVED or ERROR with the request's extras. Started as a foreground service, so it
 * enters the foreground first.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is also changed in memory. Otherwise the file's map, or a fresh one
            // if there is no file, is changed and only written back.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(fileName).exists()) {
                    try (InputStream in = openFileInput(fileName)) {
                        map.readFrom(in);
                    }
                }
            }
            // Path, flag and status are all set before the write, so the saved entry is complete.
            // setStatus also notifies the map's statusCallback, which a freshly read map lacks.
            map.setPath(key, intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException e) {
            // On a failed write, a registered map keeps its in-memory changes.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.sampledev.djbulanbintangoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
