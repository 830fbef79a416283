/*
 * Holds a track's artist, album and genre as a MediaMetadataRetriever reports them, with any
 * missing tag kept as an empty string.
 */
package com.Velvilia.djbulanbintangoffline;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /** The tags the retriever reads from its data source, or null when there are none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Null only when all three are missing; one tag is enough, e.g. an artist alone gives
        // album and genre as "".
        if (artist == null && album == null && genre == null) {
            return null;
        }
        return new TrackInfo(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
    }
}
