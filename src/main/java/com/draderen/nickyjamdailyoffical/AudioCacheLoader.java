package com.draderen.nickyjamdailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap, registers it
 * with AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND or ERROR, passing
 * MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.draderen.nickyjamdailyoffical.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.draderen.nickyjamdailyoffical.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheService.putCache(fileName, AudioCacheMap.read(in));
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        Intent status = new Intent(result);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FILENAME, fileName);
        status.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }
}
