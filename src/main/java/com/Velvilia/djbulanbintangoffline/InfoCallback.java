package com.Velvilia.djbulanbintangoffline;

/**
 * TrackInfo fields are never null, because a missing tag becomes an empty string.
 */
interface InfoCallback {
    /** info is null when the track has no tags. */
    void onTrackInfo(TrackInfo info);
}
