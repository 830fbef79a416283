package com.Velvilia.djbulanbintangoffline;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * Turns a track into what the player opens: a bundled asset, the copy of a URL that
 * AudioCacheService has downloaded, or else the URL to stream. What stops it goes to onStatus
 * before onResolved gets null: -1 for a bundled track that is missing, -3 for a URL with no copy
 * while offline.
 */
final class TrackResolver {
    interface Listener {
        void onResolved(ResolvedTrack track);

        void onStatus(String message, int code);
    }

    private TrackResolver() {
    }

    static void resolve(Context context, AudioCacheService cache, AudioItem item, Listener listener) {
        ResolvedTrack track = findLocal(context, cache, item);
        // A path that is not a network URL is a bundled asset, and going online cannot supply it,
        // hence -1.
        if (track == null && !URLUtil.isNetworkUrl(item.path)) {
            listener.onStatus(context.getString(R.string.track_missing, item.title), -1);
        } else if (track == null && NetworkUtils.isConnected()) {
            // The URL is streamed as is, and only when a connection exists.
            track = new ResolvedTrack(item.path, false);
        } else if (track == null) {
            listener.onStatus(context.getString(R.string.track_offline, item.title), -3);
        }
        // This is always called. It gets null, after onStatus, when nothing can be played.
        listener.onResolved(track);
    }

    /** The track's copy on this device (a bundled asset, or a URL's cached download), or null. */
    static ResolvedTrack findLocal(Context context, AudioCacheService cache, AudioItem item) {
        if (URLUtil.isNetworkUrl(item.path)) {
            // An empty path never names a file, so an untracked or uncached URL gives null. isFile
            // also gives null for a cached entry whose file is gone.
            String path = cache != null && cache.isCached(item.path) ? cache.getFilePath(item.path) : "";
            return new File(path).isFile() ? new ResolvedTrack(path, false) : null;
        }
        try {
            // Opening and closing only checks that the asset exists. open throws IOException when
            // it is missing.
            context.getAssets().open(item.path).close();
            return new ResolvedTrack(item.path, true);
        } catch (IOException e) {
            return null;
        }
    }
}
