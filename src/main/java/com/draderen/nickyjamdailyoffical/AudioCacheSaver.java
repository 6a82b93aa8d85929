package com.draderen.nickyjamdailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder and reports SAVED or ERROR. Started with startForegroundService, so it is in the
 * foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.draderen.nickyjamdailyoffical.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.draderen.nickyjamdailyoffical.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.draderen.nickyjamdailyoffical.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build());
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        if (cacheMap != null) {
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cacheMap.write(out);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        stopForeground(true);
        Intent status = new Intent(result);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }
}
