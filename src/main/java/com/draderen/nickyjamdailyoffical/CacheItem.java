package com.draderen.nickyjamdailyoffical;

/**
 * One entry of an AudioCacheMap: the state of one source URL's download.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String path = "";
    public boolean downloaded;
    public int progress;

    /** An entry for a URL the map does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.path = path;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
