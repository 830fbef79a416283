package com.Velvilia.djbulanbintangoffline;

/**
 * A track of the playlist: its title, and its path, a bundled asset's name or a URL.
 */
final class AudioItem {
    /**
     * Shown in the track list and as the track-info title.
     */
    final String title;
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
