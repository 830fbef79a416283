package com.Velvilia.djbulanbintangoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file, a private app file, into a new map registered under its name with
 * AudioCacheService.setCacheMap, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the name.
 * MERGE_AND_DELETE is echoed, so the service can tell a merge from a load.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
        String result = "LOADED";
        // openFileInput throws FileNotFoundException for a missing file. It is caught before
        // IOException, which it extends, so a missing file reports FILE_NOT_FOUND and not ERROR.
        try (InputStream in = openFileInput(fileName)) {
            // If the file holds more entries than defaultCacheSize(), the oldest are evicted
            // during the read. Their files are deleted unreported, since no delete callback is
            // set.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readFrom(in);
            // The map is registered only after the whole file has been read, so a failed read
            // registers nothing.
            AudioCacheService.setCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.sampledev.djbulanbintangoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME", fileName);
        broadcast.putExtra("com.sampledev.djbulanbintangoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sampledev.djbulanbintangoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
