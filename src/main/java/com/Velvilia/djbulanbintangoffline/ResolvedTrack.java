package com.Velvilia.djbulanbintangoffline;

/**
 * What the player opens: a bundled asset's name, or a file path or URL.
 */
final class ResolvedTrack {
    final String path;
    /**
     * true means path names a bundled asset. false means path is a file path or URL.
     */
    final boolean asset;

    ResolvedTrack(String path, boolean asset) {
        this.path = path;
        this.asset = asset;
    }
}
