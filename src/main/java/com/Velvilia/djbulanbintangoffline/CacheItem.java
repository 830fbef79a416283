package com.Velvilia.djbulanbintangoffline;

import java.io.Serializable;

/**
 * One cached URI: its status, the file it is stored in, whether that file holds the whole
 * download, and the progress of a running download.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed id, so cache files written earlier still deserialize after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    String path = "";
    boolean downloaded;
    int progress;

    /**
     * A new default item on each call, so no caller can change a shared one.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
