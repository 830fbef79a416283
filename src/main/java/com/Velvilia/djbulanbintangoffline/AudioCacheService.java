/*
 * Keeps a download cache of audio URIs as an AudioCacheMap tied to a named cache file. It does its
 * background work by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater with intents, and hears their results as local broadcasts through four inner
 * receivers. Those receivers update item status in the current map and re-send the outcomes as
 * AudioCache broadcasts. The activeDownloads counter rises each time download() starts a download
 * and falls on terminal events for downloads this service owns. When it reaches zero, the cache is
 * saved if it changed and the foreground notification is dropped. A static registry maps cache
 * file names to their maps, so a map can outlive one service instance.
 */
package com.Velvilia.djbulanbintangoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Static registry from cache file name to its map, shared by every instance of the service and
     * used only through setCacheMap, getCacheMap and the merge-and-delete path. It is created on
     * the first registration and is null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is running, or "" when none is. startSave refuses a second
     * save of the same name, and AudioCacheSaverReceiver only accepts results whose name matches
     * this one.
     */
    private String savingFileName;
    /**
     * Name of the cache file being loaded by loadCache, or "" when none is. It blocks a repeated
     * load of the same name, and AudioCacheLoaderReceiver uses it to decide which load results
     * concern it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Downloads started by download() that have not yet ended in DOWNLOADED, CANCELLED or ERROR.
     * Each decrement clamps it at zero, and reaching zero triggers saveIfChanged and
     * stopForeground(true).
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download is queued or running. The set is created on first use and reset to null
     * when it empties, so all checks go through isPending, which treats null as empty. download()
     * returns at once for a URI that is already here.
     */
    private Set<String> pendingDownloads;


    /**
     * lastChangeTime is stamped by statusListener and after each accepted load, and lastSaveTime
     * by each successful save. hasChanges compares the two, so any change after the last save
     * counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the cache file that the current map belongs to. It stays "" until selectFile or
     * activateFile sets it, and it is the fallback FILENAME for SAVE_CACHE and LOAD_CACHE.
     */
    private String currentFileName = "";
    /**
     * Name to load once the running save ends. Each save-result handler passes it to loadCache and
     * then resets it to "".
     */
    private String pendingFileName = "";
    /**
     * Optional extra listener that statusListener calls after broadcasting each status change.
     */
    private StatusCallback statusCallback;
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses, and the channel stays quiet: low importance, no badge,
        // lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally leaves a map here. A null map or the AudioCacheMap.EMPTY
        // placeholder is replaced with a fresh map built with the same size and delete callback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // statusListener is declared after cacheMap, so it was still null when the field
        // initializer built the map. Attaching it here lets status changes reach the broadcasts
        // and lastChangeTime.
        cacheMap.statusCallback = statusListener;
        // Each receiver is registered only if it is absent, and each listens on the local
        // broadcast manager for the outcome actions of the helper service it is paired with.
        // onDestroy unregisters all four.
        if (downloaderReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.DOWNLOADED");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.DOWNLOADING");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.PROGRESS");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.CANCELLED");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, actionFilter);
        }
        if (saverReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.sampledev.djbulanbintangoffline.AudioCacheSaver.broadcast.SAVED");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.AudioCacheSaver.broadcast.CANCELLED");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.AudioCacheSaver.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, actionFilter);
            // Resetting the guard here means the first startSave after registration is never taken
            // for a duplicate.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.sampledev.djbulanbintangoffline.AudioCacheLoader.broadcast.LOADED");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.AudioCacheLoader.broadcast.CANCELLED");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.AudioCacheLoader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, actionFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.sampledev.djbulanbintangoffline.AudioCacheUpdater.broadcast.SAVED");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.AudioCacheUpdater.broadcast.CANCELLED");
            actionFilter.addAction("com.sampledev.djbulanbintangoffline.AudioCacheUpdater.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, actionFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction() is used without a null check, so every start intent must carry an action.
        // START and SET_ITEM only bring the service up; they change no state here.
        String action = intent.getAction();
        if (action.equals("com.sampledev.djbulanbintangoffline.AudioCache.action.START")) {
        } else {
            if (action.equals("com.sampledev.djbulanbintangoffline.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
                // With no FILENAME extra, or an empty one, the current cache file name is used. If
                // that is also empty, saveCache receives the empty name and startSave does
                // nothing.
                if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // ONLY_IF_CHANGED=true skips the save unless hasChanges() reports a status change
                // after the last successful save; without that extra the save always runs.
                if (!intent.getBooleanExtra("com.sampledev.djbulanbintangoffline.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.sampledev.djbulanbintangoffline.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // loadCache ignores a null or empty name and any name that is already being
                // loaded.
                loadCache(fileName);
            } else if (action.equals("com.sampledev.djbulanbintangoffline.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.sampledev.djbulanbintangoffline.AudioCache.action.DOWNLOAD")) {
                // The extras map straight onto download(). A missing AUTOPLAY_INTENT gives null,
                // and download() then leaves it off the downloader intent.
                download(intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.sampledev.djbulanbintangoffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.sampledev.djbulanbintangoffline.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.sampledev.djbulanbintangoffline.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.sampledev.djbulanbintangoffline.AudioCache.action.DELETE")) {
                // The boolean result is dropped here. The outcome of an actual file deletion
                // reaches listeners as a DELETED or ERROR broadcast.
                deleteCachedFile(intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after its process is
        // killed, so onStartCommand is not entered again with a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late helper broadcast can touch cacheMap after
        // it is cleared below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must run before cacheMap is nulled, because startSave ignores a null map.
        // startSave also registers the map in the static registry, which keeps it reachable by
        // name after this instance ends.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may live on in cacheMaps, so its callbacks are detached here; otherwise it
            // would keep calling into a destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Builds the download notification once and then reuses it, so progress updates only change
     * its text and bar. It is ongoing, alerts only the first time, and uses the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Value passed as the first constructor argument to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Instance fields are initialized in textual order, so this callback already exists when the
     * cacheMap field below is built with it. The map reports each file deletion through it:
     * success becomes a DELETED broadcast, and failure an ERROR broadcast that names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
        new AudioCacheMap.DeleteCallback() {
            @Override
            public final void onDeleteResult(String uri, String path, boolean result) {
                if (result) {
                    broadcastDeleted(uri, path);
                } else {
                    broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Map for the current cache file. activateFile and the merge-and-delete load path replace it,
     * and onDestroy nulls it, which is why almost every accessor checks for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);


    /**
     * Records in the private "AudioCacheService" preferences that the named cache file is not to
     * be merged again. mergeAndDelete reads the same "notfound_" key and skips such files. A null
     * or empty name writes nothing.
     */
    private static void markNotFound(Context context, String str) {
        if (str != null && str.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + str, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending, when it is already cached with its file on
     * disk (broadcasting ALREADY_IN_CACHE instead of downloading), or when a download was handed
     * to FileDownloader. Returns false for a null or empty URI, a missing map, or no network. With
     * overwrite=true the cache check is skipped and the file is fetched again.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(from)) return true;
        if (cacheMap != null && from != null && from.length() > 0) {
            if (!overwrite && cacheMap.isCached(from)) {
                String filePath = cacheMap.getFilePath(from);
                // A cached entry whose file has vanished from disk falls through and is downloaded
                // again.
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, filePath);
                    return true;
                }
            }
            // Without a connection nothing is queued, no status changes, and the method returns
            // false.
            if (NetworkUtils.isConnected()) {
                cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                // The cache directory is created first so the target path can be written. setPath
                // points the entry at the temp path, and the TO_PATH sent below is read back from
                // the map after that change.
                new File(cacheMap.getCacheDir()).mkdirs();
                String tempPath = cacheMap.getTempPath(from);
                cacheMap.setPath(from, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI", from);
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.TO_PATH", cacheMap.getFilePath(from));
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.AUTOPLAY", autoplay);
                // The current cache file name is stamped on the request. FileDownloaderReceiver
                // compares it with currentFileName to tell whether the result belongs to the map
                // now in memory or must be recorded through AudioCacheUpdater.
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.sampledev.djbulanbintangoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE always goes to the downloader as false, whatever the caller passed,
                // because the caller's choice was already applied by the cache check above.
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.sampledev.djbulanbintangoffline.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                // Only a started download raises activeDownloads, since only it ends in a terminal
                // event that lowers it again.
                showNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // The URI is marked pending right after the downloader starts, so the isPending
                // check at the top turns away later requests for the same URI until a terminal
                // event removes it.
                markPending(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the set on first use; adding a URI that is already there keeps a single entry.
     */
    private void markPending(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Starts AudioCacheLoader for the named file and records the name in loadingFileName, so a
     * second request for the same file is ignored while it loads. The result comes back through
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String str) {
        if (str != null && str.length() > 0 && !str.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME", str);
            loadingFileName = str;
            startService(intent);
            // A load started directly also satisfies any pending request for the same name.
            if (str.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Saves the current map under the given name; startSave performs all the name and duplicate
     * checks.
     */
    private void saveCache(String str) {
        startSave(str, cacheMap);
    }


    /**
     * Makes str the current cache file. With no map registered for it, a fresh map is registered
     * and a load is started, and the LOADED result comes back here. With a registered map, its
     * callbacks are pointed at this service. When merge is true and that map is a different
     * object, the entries of the in-memory map are merged into it before it becomes current.
     */
    private void activateFile(String str, boolean merge) {
        AudioCacheMap map = getCacheMap(str);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusListener;
            // The empty map is registered before loading, so when LOADED calls activateFile again
            // the registry already holds a map and no second load starts.
            setCacheMap(str, cacheMap);
            loadCache(str);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusListener;
            if (!merge || cacheMap == null || map == cacheMap) {
                cacheMap = map;
            } else {
                map.mergeFrom(cacheMap);
                cacheMap = map;
            }
        }
        currentFileName = str;
    }

    /**
     * Saves under currentFileName only when a status changed since the last save; with no current
     * name, startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }



    /**
     * Returns the part after the last '/', or else after the last '\'. For
     * example, "music/track.mp3" gives "track.mp3", a name with no separator is returned whole,
     * and null gives "".
     */
    private static String fileNameOf(String str) {
        if (str == null) {
            return "";
        }
        int lastIndexOf = str.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = str.lastIndexOf('\\');
        }
        return lastIndexOf >= 0 ? str.substring(lastIndexOf + 1) : str;
    }

    /**
     * Attached to each map this service makes current. Every status change stamps lastChangeTime,
     * which makes hasChanges true, broadcasts STATUS_CHANGE with the status name and the item key,
     * and then reaches statusCallback if one is set.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampledev.djbulanbintangoffline.extra.STATUS", status.name());
            intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Error broadcast with an empty FILE and no message, used where no detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);


    }

    /**
     * FILE carries the URI or the cache file name the error concerns, and ERROR_MESSAGE carries
     * the readable text.
     */
    final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI", uri);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI", uri);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI", uri);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Skips a null or empty name, a null map, and a name whose save is already running. Otherwise
     * the map is registered under the name in the static registry before the saver starts as a
     * foreground service. The result returns through AudioCacheSaverReceiver, which clears
     * savingFileName.
     */
    private void startSave(String str, AudioCacheMap cacheMap) {
        if (str != null && str.length() > 0 && cacheMap != null) {
            if (str.equals(savingFileName)) return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            setCacheMap(str, cacheMap);
            intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME", str);
            savingFileName = str;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Registers a map for a cache file name, or unregisters the name when the map is null. A null
     * or empty name is ignored, and the registry is created on the first call.
     */
    public static void setCacheMap(String str, AudioCacheMap map) {
        if (str != null && str.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(str, map);
            } else {
                cacheMaps.remove(str);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String str) {
        if (str != null && str.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(str);
            }
        }
        return null;
    }

    /**
     * Gives an empty string when no map is active, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDir();
        }
        return "";
    }

    /**
     * Each call counts one more active download. startForeground with the same id replaces the
     * shown notification, so all downloads share one notification.
     */
    private void showNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public final void setItemStatus(String str, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(str, status);
        }
    }

    public final void setItemProgress(String str, int i) {
        if (cacheMap != null) {
            cacheMap.setProgress(str, i);
        }
    }

    public final void setItemProgress(String str, int i, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress(str, i, status);
        }
    }

    public final void setItemFlag(String str, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(str, flag);
        }
    }

    /**
     * Gives CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getItem(String str) {
        return cacheMap != null ? cacheMap.getItem(str) : CacheItem.empty();
    }

    public final boolean isTracked(String str) {
        return cacheMap != null && cacheMap.isTracked(str);
    }

    public final boolean isCached(String str) {
        return cacheMap != null && cacheMap.isCached(str);
    }

    public final String getFilePath(String str) {
        return cacheMap != null ? cacheMap.getFilePath(str) : "";
    }

    public final String getFileName(String str) {
        return cacheMap != null ? cacheMap.getFileName(str) : "";
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String str) {
        return download(str, false, false, null);
    }

    /**
     * Loads another cache file so that its entries can be merged into the current map and the file
     * then deleted; AudioCacheLoaderReceiver finishes the work. Nothing happens for the current
     * file or for a name already marked not found. str must not be null, because length() is
     * called on it first.
     */
    public final void mergeAndDelete(String str) {
        if (str.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences =
                    getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + str, false);
            }
            if (!notFound && !str.equals(currentFileName)) {
                // loadingFileName is left untouched here, so the receiver recognizes this result
                // by the MERGE_AND_DELETE extra on it.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME", str);
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the current cache file, and selecting the current one again does nothing. When a
     * named file is current, its map is registered and saved, and the new file then replaces it
     * without merging. When the current map has no name yet, its entries are merged into the
     * selected file's map, so nothing gathered so far is lost. str must not be null.
     */
    public final void selectFile(String str) {
        if (str.length() > 0) {
            if (cacheMap != null) {
                if (str.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    setCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    activateFile(str, true);
                    return;
                }
            }
            activateFile(str, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The downloader's CANCELLED broadcast
     * then sets the status and lowers activeDownloads in FileDownloaderReceiver.
     */
    public final void cancelDownload(String str) {
        if (cacheMap != null && str != null && str.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(str);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.sampledev.djbulanbintangoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI", str);
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.sampledev.djbulanbintangoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without doing anything when there is no map, no URI, no network, or the URI is
     * not cached. Returns true when a deletion was started, when the file was already gone, or
     * when the entry has no path. A missing file only resets the entry to unflagged and READY,
     * with no broadcast.
     */
    public final boolean deleteCachedFile(String str) {
        if (cacheMap == null || str == null || str.length() <= 0 || !NetworkUtils.isConnected() ||
                !cacheMap.isCached(str)) {
            return false;
        }
        final String filePath = cacheMap.getFilePath(str);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        final String fileName = str;
        // The callback may run after onDestroy has cleared cacheMap, so it keeps this map.
        final AudioCacheMap map = cacheMap;
        if (new File(filePath).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public final void onResult(boolean deleted) {
                    if (deleted) {
                        map.setFlag(fileName, false);
                        map.setStatus(fileName, CacheItem.Status.READY);
                        broadcastDeleted(fileName, filePath);
                        return;
                    }
                    broadcastError(fileName, getString(R.string.unable_to_delete_file, filePath));
                }
            });
            task.execute(new String[]{filePath});
        } else {
            cacheMap.setFlag(str, false);
            cacheMap.setStatus(str, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Both times start at 0, so a fresh service reports no changes until its first status change.
     * Example: a change at 1000 followed by a save at 1200 gives false, and a later change at 1300
     * makes it true again.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    final boolean isPending(String str) {
        return pendingDownloads != null && str != null && pendingDownloads.contains(str);
    }

    /**
     * Handles FileDownloader broadcasts. A result is handled when its download was requested under
     * the current cache file, or when the current map tracks the URI. Terminal events lower
     * activeDownloads only for current-cache or pending downloads; at zero they save if changed
     * and remove the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.AUDIO_CACHE_FILENAME");
            boolean shouldDecrement = true;
            // A null AUDIO_CACHE_FILENAME counts as not current. A request stamped "" while
            // currentFileName is still "" counts as current.
            boolean isCurrentCache = fileName != null && fileName.equals(currentFileName);
            // Sets the item to DOWNLOADING, adds the URI to the pending set, and re-sends the
            // event as an AudioCache DOWNLOADING broadcast with the same URI and path.
            if ("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentCache || cacheMap.isTracked(from))) {
                    String to = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.TO_PATH");
                    cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    markPending(from);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI", from);
                    downloadingIntent.putExtra("com.sampledev.djbulanbintangoffline.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || cacheMap.isTracked(from)) {
                        String to = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.TO_PATH");
                        // The flag and the DOWNLOADED status are set before the broadcast, so
                        // listeners that query the item on DOWNLOADED already see the new state.
                        cacheMap.setFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires the caller's PendingIntent; if that intent was cancelled,
                        // the exception is swallowed.
                        boolean autoplay = intent.getBooleanExtra("com.sampledev.djbulanbintangoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.sampledev.djbulanbintangoffline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        if (!(isCurrentCache || isPending(from))) {
                            shouldDecrement = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // Example: with two active downloads, the first to finish drops the count
                        // to 1 and keeps the notification; the second drops it to 0, which saves
                        // if changed and stops the foreground state.
                        if (shouldDecrement) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is recorded through AudioCacheUpdater.
                    if (!isCurrentCache) {
                        String to = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.TO_PATH");
                        // The updater needs both the cache file name and the target path, and
                        // without either the result is dropped. It receives all the original
                        // extras plus KEY and PATH, and its reply is handled by
                        // AudioCacheUpdaterReceiver.
                        if (!(fileName == null || fileName.length() <= 0 || to == null || to.length() <= 0)) {
                            Intent svc = new Intent("com.sampledev.djbulanbintangoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            svc.putExtras(intent.getExtras());
                            svc.putExtra("com.sampledev.djbulanbintangoffline.extra.AUDIO_CACHE_FILENAME", fileName);
                            svc.putExtra("com.sampledev.djbulanbintangoffline.extra.KEY", from);
                            svc.putExtra("com.sampledev.djbulanbintangoffline.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, svc);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentCache || cacheMap.isTracked(from))) {
                    long progress = intent.getLongExtra("com.sampledev.djbulanbintangoffline.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.sampledev.djbulanbintangoffline.extra.TOTAL_BYTES", 0L);
                    String to = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.TO_PATH");
                    // Byte counts arrive as longs and are cast to int for setProgress, with the
                    // total as the maximum. The text is the last path segment of TO_PATH through
                    // fileNameOf, such as "track.mp3". Notifying under the foreground id updates
                    // that notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(to != null ? fileNameOf(to) : "")
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentCache || cacheMap.isTracked(from))) {
                    // The status becomes CANCELLED for any handled URI, but the pending set and
                    // the counter change only for current-cache or pending downloads.
                    cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentCache || cacheMap.isTracked(from))) {
                    cacheMap.setStatus(from, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.ERROR_MESSAGE");
                    // With no message, broadcastError() sends an empty FILE; otherwise the message
                    // itself goes into the FILE extra.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    if (isCurrentCache || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the name in savingFileName, so results of a save that is not the
     * running one are ignored. Each accepted outcome clears the guard and then starts any pending
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.djbulanbintangoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping lastSaveTime makes hasChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampledev.djbulanbintangoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampledev.djbulanbintangoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

        private void broadcastSaved(String str) {
            Intent intent = new Intent();
            intent.setAction("com.sampledev.djbulanbintangoffline.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME", str);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file into the
     * current map, and a normal load of the current file makes the loaded map current. Every other
     * result matters only if it matches loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.djbulanbintangoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Only loads started by mergeAndDelete carry this flag, and the current file
                    // is never folded into itself.
                    if (intent.getBooleanExtra("com.sampledev.djbulanbintangoffline.extra.MERGE_AND_DELETE", false)) {
                        if (!fileName.equals(currentFileName)) {
                            // If the loader left no map under that name, nothing is merged, and
                            // only the loading guard below is checked.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusCallback = statusListener;
                                // The in-memory entries are merged into the loaded map, which then
                                // becomes current and is registered under currentFileName, not
                                // under its own name.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                setCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That file is deleted asynchronously, and the
                                // outcome of the deletion is ignored.
                                File file = getFileStreamPath(fileName);
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                        }
                                    });
                                    task.execute(new String[]{absolutePath});
                                }
                                // Marking the file not found keeps mergeAndDelete from loading it
                                // again, and removing it from the registry drops the old name.
                                // Stamping lastChangeTime counts the merged map as changed, so the
                                // next saveIfChanged writes it.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                return;
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // loadingFileName still holds this name during the call, so if
                        // activateFile finds no registered map, its nested loadCache returns at
                        // once. The guard is cleared only afterwards.
                        activateFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                        return;
                    }
                    // A LOADED result for a file that is no longer current only releases the
                    // loading guard, and its entries are not used.
                    if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                    return;
                }
                return;
            }
            if ("com.sampledev.djbulanbintangoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
                // A missing file asked for by mergeAndDelete is marked so it is not tried again,
                // and no error is broadcast for it.
                if (intent.getBooleanExtra("com.sampledev.djbulanbintangoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                    return;
                }
                return;
            } else if ("com.sampledev.djbulanbintangoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                    return;
                }
                return;
            } else if (!"com.sampledev.djbulanbintangoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                return;
            } else {
                String fileName = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored; other errors matter only for the
                // file being loaded.
                if (!intent.getBooleanExtra("com.sampledev.djbulanbintangoffline.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                    return;
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file. SAVED
     * fires autoplay and broadcasts DOWNLOADED; for a pending key it also drops the key from the
     * pending set and lowers activeDownloads. CANCELLED and ERROR only release a pending key and
     * the counter, without any broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.djbulanbintangoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sampledev.djbulanbintangoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.sampledev.djbulanbintangoffline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            return;
                        }
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
            } else if ("com.sampledev.djbulanbintangoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.sampledev.djbulanbintangoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.djbulanbintangoffline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


}
