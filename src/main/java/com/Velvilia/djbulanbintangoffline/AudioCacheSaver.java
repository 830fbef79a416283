package com.Velvilia.djbulanbintangoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME with AudioCacheService.setCacheMap to that private file,
 * then broadcasts SAVED or ERROR with the name. Started as a foreground service, so it enters the
 * foreground first.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that the saver and the updater hold while they write a cache file. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is started as a foreground service, so startForeground comes first. The
        // saver and the updater use the same notification id, so they share one notification.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // The result stays ERROR when no map is registered under the name. In that case no file is
        // written.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                // writeTo holds the map's lock for the whole write.
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.sampledev.djbulanbintangoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
