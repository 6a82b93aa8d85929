package com.draderen.nickyjamdailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves
 * that file, then reports SAVED (with the request's extras: KEY, PATH, the autoplay ones) or
 * ERROR. The map registered under that name is the one updated, else the file's own. Started with
 * startForegroundService, so it is in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.draderen.nickyjamdailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.draderen.nickyjamdailyoffical.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.draderen.nickyjamdailyoffical.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.draderen.nickyjamdailyoffical.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.draderen.nickyjamdailyoffical.extra.KEY";
    private static final String EXTRA_PATH = "com.draderen.nickyjamdailyoffical.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build());
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            if (cacheMap == null) {
                try (InputStream in = openFileInput(fileName)) {
                    cacheMap = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setFileName(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cacheMap.write(out);
            }
            result = BROADCAST_SAVED;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        stopForeground(true);
        Intent status = new Intent(result);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }
}
