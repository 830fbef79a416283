package com.Velvilia.djbulanbintangoffline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI to CacheItem, holding at most capacity entries. Past that the least recently
 * used entry is dropped, its file deleted and the result sent to deleteCallback. Every status change
 * goes to statusCallback. The saver, loader and updater write and read it on their worker threads,
 * so access is synchronized.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, every entry put is evicted again at once, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteCallback {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    StatusCallback statusCallback;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order: get and put move an entry to the end, so isCached and getItem count as
        // use. The first entry is always the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. At most one entry goes per put, so the size stays at
                // capacity.
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                // Only an existing regular file is deleted and reported. The entry is dropped
                // either way.
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The cache folder. No Context reaches the map, so it lies in java.io.tmpdir, which Android
     * points at the app's cache directory.
     */
    String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    String getTempPath(String uri) {
        // Example: a hashCode of 255 gives "ff.tmp" inside getCacheDir().
        return new File(getCacheDir(), Integer.toHexString(uri.hashCode()) + ".tmp").getPath();
    }

    synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    String getFilePath(String uri) {
        return getItem(uri).path;
    }

    String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized void setPath(String uri, String path) {
        track(uri).path = path;
    }

    synchronized void setFlag(String uri, boolean downloaded) {
        track(uri).downloaded = downloaded;
    }

    synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    void setProgress(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * The callback runs outside the lock, so it is never called while this map's lock is held.
     */
    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            track(uri).status = status;
        }
        // The field is read once, so a concurrent change can't make it null between the check and
        // the call.
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(uri, status);
        }
    }

    /**
     * Takes every entry of the other map, over this map's entry for the same URI.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together. Eviction applies as the entries go in.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        // A plain copy is written because the anonymous map captures this AudioCacheMap, which is
        // not Serializable. The copy keeps the least-recently-used-first order, and readFrom's
        // putAll restores it.
        objects.writeObject(new LinkedHashMap<>(items));
        objects.flush();
    }

    @SuppressWarnings("unchecked")
    void readFrom(InputStream in) throws IOException {
        Map<String, CacheItem> entries;
        try {
            // Deserialized outside the lock; only the merge holds it.
            entries = (Map<String, CacheItem>) new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Callers hold the lock. An unknown URI gets a new default entry.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
