package com.draderen.nickyjamdailyoffical;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService).
 */
public interface CacheManager {
    interface CacheListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    void switchTo(String fileName);

    void mergeAndDelete(String fileName);

    boolean isDownloaded(String key);

    boolean isInCache(String key);

    String getCachePath(String key);

    CacheItem getCacheItem(String key);

    void setCacheSaved(String key, boolean isSaved);

    void setCacheStatus(String key, CacheItem.Status status);

    void setCacheProgress(String key, int progress);

    boolean deleteCache(String fileUri);

    boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadSilently(String fileUri);

    void cancelDownload(String fileUri);
}
