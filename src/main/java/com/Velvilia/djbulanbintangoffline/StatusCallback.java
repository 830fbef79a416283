/*
 * Receives each change of a cached URI's download status.
 */
package com.Velvilia.djbulanbintangoffline;

interface StatusCallback {
    void onStatusChanged(String uri, CacheItem.Status status);
}
