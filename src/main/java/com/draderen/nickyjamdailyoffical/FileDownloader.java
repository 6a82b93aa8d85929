package com.draderen.nickyjamdailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time on the worker thread. Every
 * broadcast carries the request's extras (AUDIO_CACHE_FILENAME, the autoplay ones) on.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.draderen.nickyjamdailyoffical.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.draderen.nickyjamdailyoffical.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.draderen.nickyjamdailyoffical.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.draderen.nickyjamdailyoffical.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.draderen.nickyjamdailyoffical.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = "com.draderen.nickyjamdailyoffical.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.draderen.nickyjamdailyoffical.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.draderen.nickyjamdailyoffical.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.draderen.nickyjamdailyoffical.extra.ERROR_MESSAGE";

    private LocalBroadcastManager broadcastManager;
    /**
     * FROM_URI to the TIMESTAMP of its latest cancel. A cancel stops the downloads of that URI
     * requested at or before it. Written by onStartCommand on the main thread, read by the worker.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is acted on here, before the intent is queued, because onHandleIntent would only see
     * it after the running download has finished. The running download checks it between reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancels.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        if (isCancelled(intent)) {
            file.delete();
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String refused : unacceptable) {
                    if (mimeType.equals(refused.toLowerCase(Locale.ROOT))) {
                        throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
                    }
                }
            }
            long total = Math.max(connection.getContentLength(), 0);
            long received = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while (!isCancelled(intent) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    Intent progress = broadcastIntent(BROADCAST_PROGRESS, intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, received);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            if (isCancelled(intent)) {
                file.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
            } else {
                broadcast(BROADCAST_DOWNLOADED, intent, null);
            }
        } catch (IOException e) {
            file.delete();
            if (isCancelled(intent)) {
                broadcast(BROADCAST_CANCELLED, intent, null);
            } else {
                broadcast(BROADCAST_ERROR, intent, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelledAt = cancels.get(intent.getStringExtra(EXTRA_FROM_URI));
        return cancelledAt != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelledAt;
    }

    private Intent broadcastIntent(String action, Intent request) {
        Intent status = new Intent(action);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtras(request);
        return status;
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent status = broadcastIntent(action, request);
        if (errorMessage != null) {
            status.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(status);
    }
}
