package com.draderen.nickyjamdailyoffical;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per source URL. Its file (in the app's files folder) is a JSON
 * object mapping each URL to its path and downloaded flag. The methods are synchronized because
 * the loader, saver and updater services read and write maps on their worker threads.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String KEY_PATH = "path";
    private static final String KEY_DOWNLOADED = "downloaded";

    volatile CacheManager.CacheListener statusListener;
    volatile MapListener mapListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the file of key has been downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        CacheManager.CacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public synchronized void setFileName(String key, String path) {
        itemFor(key).path = path;
    }

    /**
     * Creates a new, empty file in getDirectory (which must exist) for key's download and returns
     * its path, or "" when it cannot be created.
     */
    public String createFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String suffix = dot >= 0 ? name.substring(dot) : ".audio";
        try {
            return File.createTempFile("audio", suffix, new File(getDirectory())).getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Downloads go under the temporary files folder, which Android sets to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * Adds the other map's entries. Where both hold a key, this map's entry is kept and the other
     * entry's file is deleted (unless it is this entry's file too), telling mapListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            final String key = entry.getKey();
            final String otherPath = entry.getValue().path;
            synchronized (this) {
                CacheItem own = items.get(key);
                if (own == null) {
                    items.put(key, entry.getValue().copy());
                    continue;
                }
                if (otherPath == null || otherPath.isEmpty() || otherPath.equals(own.path)
                        || !new File(otherPath).exists()) {
                    continue;
                }
            }
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                public void onDeleted(boolean success) {
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, otherPath, success);
                    }
                }
            }).execute(otherPath);
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                JSONObject item = new JSONObject();
                item.put(KEY_PATH, entry.getValue().path);
                item.put(KEY_DOWNLOADED, entry.getValue().downloaded);
                root.put(entry.getKey(), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a map written by write. A downloaded entry comes back DOWNLOADED, any other READY. */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = root.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = entry.optString(KEY_PATH, "");
                item.downloaded = entry.optBoolean(KEY_DOWNLOADED, false);
                item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
