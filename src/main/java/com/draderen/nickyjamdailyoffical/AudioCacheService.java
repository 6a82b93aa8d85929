/*
 * Keeps an in-memory AudioCacheMap of audio entries keyed by source URI and drives the helper
 * services FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater through
 * explicit intents. Their results come back as local broadcasts to four inner receivers, which
 * onCreate registers and onDestroy unregisters. Work arrives as onStartCommand actions or as
 * direct CacheManager calls through the binder, and outcomes go back out as local AudioCache
 * broadcasts. The loadingFileName and savingFileName guards, the pending URL set and the
 * activeDownloads counter decide which results count; activeDownloads also keeps the service in
 * the foreground. Change and save timestamps decide whether a save is needed, and a static
 * registry of maps by file name is shared by every instance.
 */
package com.draderen.nickyjamdailyoffical;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
  extends Service
  implements CacheManager
{
  /**
   * Name of the cache file that cacheMap belongs to, empty until setCurrentFile assigns it.
   * Download and cancel intents carry it, so the downloader receiver can tell whether a result
   * belongs to the current map. The SAVE_CACHE and LOAD_CACHE commands fall back to it when their
   * own name is empty.
   */
  private String currentFileName = "";
  /**
   * A load that waits for the running save to end. Each saver result starts it and clears it.
   * startLoad and a LOADED result for the same name also clear it.
   */
  private String queuedFileName = "";
  /**
   * Name of the save in flight, or empty. startSaver refuses a second save of the same name, and
   * the saver receiver only acts on broadcasts whose name matches it.
   */
  private String savingFileName;
  /**
   * Name of the load in flight, or empty. It works like savingFileName: startLoad skips a name
   * equal to it, and only loader broadcasts for this name clear it or report failure.
   */
  private String loadingFileName;
  /**
   * Number of download requests holding the foreground notification. download raises it by one per
   * call that gets past the pending check, and onDownloadFinished lowers it and clamps it at zero.
   */
  private int activeDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  android.support.v4.content.LocalBroadcastManager broadcaster;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Wall-clock milliseconds compared by hasChanges. lastChangeTime is stamped by every status
   * change and by each loaded or merged cache. savingStartTime is stamped when a save starts and
   * is copied into lastSaveTime only when that save is reported as saved.
   */
  private long lastSaveTime;
  private long savingStartTime;
  private long lastChangeTime;
  /**
   * When set, receives each status change after the local STATUS_CHANGE broadcast has gone out.
   */
  private CacheManager.CacheListener externalListener;
  /**
   * URIs whose finishing broadcast must call onDownloadFinished. It is created on the first add
   * and set back to null when the last URI is removed, so null and empty mean the same thing here.
   */
  private Set<String> pendingUrls;
  /**
   * Static, so every instance of the service sees the same maps, keyed by cache file name.
   * putCache creates it on first use as a ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * Map listener handed to each map this service adopts. A successful delete becomes a DELETED
   * broadcast with the key and path; a failure becomes an ERROR broadcast carrying the formatted
   * unable_to_delete_file text for that path.
   */
  private AudioCacheMap.MapListener cacheListener = new AudioCacheMap.MapListener()
  {
    public final void onFileDeleted(String key, String path, boolean success)
    {
      if (success)
      {
        AudioCacheService.this.broadcastDeleted(key, path);
        return;
      }
      AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { path }));
    }
  };
  /**
   * Starting map. onCreate replaces it if it is null or the shared EMPTY instance, and onDestroy
   * sets it to null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(this.cacheListener);
  /**
   * Status listener attached to the current map. Stamping lastChangeTime first is what makes
   * hasChanges true, so the next saveIfChanged writes the map. The broadcast carries the status as
   * its enum name and the key under the FILE extra.
   */
  private CacheManager.CacheListener cacheStatusListener = new CacheManager.CacheListener()
  {
    public final void onStatusChanged(String fileName, CacheItem.Status status)
    {
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
      Intent localIntent = new Intent();
      localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.STATUS_CHANGE");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.STATUS", status.name());
      localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FILE", fileName);
      AudioCacheService.this.broadcaster.sendBroadcast(localIntent);
      if (AudioCacheService.this.externalListener != null) {
        AudioCacheService.this.externalListener.onStatusChanged(fileName, status);
      }
    }
  };
  
  /**
   * Each bind gets a new LocalBinder built around this service, which is how clients reach the
   * CacheManager methods directly.
   */
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder<>(this);
  }
  
  /**
   * Returning true asks the system to call onRebind rather than onBind when clients bind again
   * after all have unbound.
   */
  public boolean onUnbind(Intent intent)
  {
    return true;
  }
  
  public void onCreate()
  {
    super.onCreate();
    // The broadcaster must exist before the receivers below register with it and before any
    // listener broadcasts.
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    // "notification" is the value of Context.NOTIFICATION_SERVICE.
    this.notificationManager = ((NotificationManager)getSystemService("notification"));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // The id "audio_cache" must match the one getNotificationBuilder uses. Channels exist only
      // from API 26, so older devices skip this block. The channel is low importance, hidden on
      // the lock screen, and shows no badge, lights or vibration.
      NotificationChannel localNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      
      localNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      localNotificationChannel.setShowBadge(false);
      localNotificationChannel.enableLights(false);
      localNotificationChannel.enableVibration(false);
      this.notificationManager.createNotificationChannel(localNotificationChannel);
    }
    if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
      this.cacheMap = new AudioCacheMap(this.cacheListener);
    }
    // Without this, status changes in the map would not stamp lastChangeTime and would never
    // trigger a save.
    this.cacheMap.statusListener = this.cacheStatusListener;
    // Each receiver is registered only while its field is null, so a repeated onCreate on the same
    // instance cannot register it twice. This one listens for all five FileDownloader result
    // actions.
    if (this.downloaderReceiver == null)
    {
      IntentFilter localIntentFilter6 = new IntentFilter("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.DOWNLOADED");
      
      localIntentFilter6.addAction("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.DOWNLOADING");
      localIntentFilter6.addAction("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.PROGRESS");
      localIntentFilter6.addAction("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.CANCELLED");
      localIntentFilter6.addAction("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.ERROR");
      localIntentFilter6.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.broadcaster.registerReceiver(this.downloaderReceiver, localIntentFilter6);
      }
    }
    if (this.saverReceiver == null)
    {
      IntentFilter localIntentFilter5 = new IntentFilter("com.draderen.nickyjamdailyoffical.AudioCacheSaver.broadcast.SAVED");
      
      localIntentFilter5.addAction("com.draderen.nickyjamdailyoffical.AudioCacheSaver.broadcast.CANCELLED");
      localIntentFilter5.addAction("com.draderen.nickyjamdailyoffical.AudioCacheSaver.broadcast.ERROR");
      localIntentFilter5.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null)
      {
        this.broadcaster.registerReceiver(this.saverReceiver, localIntentFilter5);
        // Starts with no save in flight, so the first startSaver for any name passes its guard.
        this.savingFileName = "";
      }
    }
    if (this.loaderReceiver == null)
    {
      IntentFilter localIntentFilter4 = new IntentFilter("com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.LOADED");
      
      localIntentFilter4.addAction("com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      localIntentFilter4.addAction("com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.CANCELLED");
      localIntentFilter4.addAction("com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.ERROR");
      localIntentFilter4.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null)
      {
        this.broadcaster.registerReceiver(this.loaderReceiver, localIntentFilter4);
        // Starts with no load in flight.
        this.loadingFileName = "";
      }
    }
    if (this.updaterReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.draderen.nickyjamdailyoffical.AudioCacheUpdater.broadcast.SAVED");
      
      localIntentFilter3.addAction("com.draderen.nickyjamdailyoffical.AudioCacheUpdater.broadcast.CANCELLED");
      localIntentFilter3.addAction("com.draderen.nickyjamdailyoffical.AudioCacheUpdater.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.broadcaster.registerReceiver(this.updaterReceiver, localIntentFilter3);
      }
    }
  }
  
  public void onDestroy()
  {
    // The receivers are unregistered before the final save, so no result broadcast reaches this
    // instance while it is being torn down.
    if (this.downloaderReceiver != null)
    {
      this.broadcaster.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null)
    {
      this.broadcaster.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      // Clearing the save guard here also lets the saveIfChanged call below start a save under a
      // name that was still being saved.
      this.savingFileName = "";
    }
    if (this.loaderReceiver != null)
    {
      this.broadcaster.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFileName = "";
    }
    if (this.updaterReceiver != null)
    {
      this.broadcaster.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }
    // Must run while cacheMap and currentFileName are still set, because saveCache reads both.
    saveIfChanged();
    if (this.cacheMap != null)
    {
      // The map can stay reachable through the static caches, so its listeners are detached to
      // stop it calling into this destroyed instance.
      this.cacheMap.statusListener = null;
      this.cacheMap.mapListener = null;
    }
    this.cacheMap = null;
    super.onDestroy();
  }
  
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }
  
  public void onLowMemory()
  {
    super.onLowMemory();
  }
  
  /**
   * Every path returns START_NOT_STICKY, including START and the early return for an unchanged cache. An empty
   * FILENAME extra falls back to currentFileName, and SET_ITEM does nothing.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    // START does nothing beyond bringing the service up, which runs onCreate and registers the
    // receivers.
    if (action.equals("com.draderen.nickyjamdailyoffical.AudioCache.action.START")) {
      return START_NOT_STICKY;
    }
    if (action.equals("com.draderen.nickyjamdailyoffical.AudioCache.action.SAVE_CACHE"))
    {
      String fileName = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME");
      // If both the extra and currentFileName are empty, fileName stays empty or null and
      // startSaver ignores the request.
      if ((fileName == null) || (fileName.length() == 0)) {
        if ((this.currentFileName != null) && (this.currentFileName.length() > 0)) {
          fileName = this.currentFileName;
        }
      }
      // ONLY_IF_CHANGED lets callers ask for a save that is skipped when nothing changed since the
      // last confirmed save.
      if ((intent.getBooleanExtra("com.draderen.nickyjamdailyoffical.extra.ONLY_IF_CHANGED", false)) && (!hasChanges())) {
        return START_NOT_STICKY;
      }
      saveCache(fileName);
    }
    else if (action.equals("com.draderen.nickyjamdailyoffical.AudioCache.action.LOAD_CACHE"))
    {
      String fileName = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME");
      // Same fallback as SAVE_CACHE. An empty result, or a name already loading, is dropped inside
      // startLoad.
      if (((fileName == null) || (fileName.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
        fileName = this.currentFileName;
      }
      startLoad(fileName);
    }
    else if (action.equals("com.draderen.nickyjamdailyoffical.AudioCache.action.SET_ITEM"))
    {
    }
    else if (action.equals("com.draderen.nickyjamdailyoffical.AudioCache.action.DOWNLOAD"))
    {
      // A missing FROM_URI still reaches download, which then briefly enters the foreground and
      // returns false.
      String fileUri = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.draderen.nickyjamdailyoffical.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.draderen.nickyjamdailyoffical.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.nickyjamdailyoffical.extra.AUTOPLAY_INTENT");
      
      download(fileUri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("com.draderen.nickyjamdailyoffical.AudioCache.action.DELETE"))
    {
      String fileUri = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI");
      // The boolean result is dropped, so callers of this action learn the outcome only from the
      // DELETED or ERROR broadcasts.
      deleteCache(fileUri);
    }
    return START_NOT_STICKY;
  }
  
  private void saveIfChanged()
  {
    // When currentFileName is empty, startSaver drops the save, so a change with no current file
    // is never written.
    if (hasChanges())
    {
      saveCache(this.currentFileName);
    }
  }
  
  /**
   * True when a status changed after the start of the last confirmed save. For example, a change
   * at 1500 ms and a save started at 1000 ms gives true, and another save started at 2000 ms turns
   * it false.
   */
  private boolean hasChanges()
  {
    return this.lastChangeTime > this.lastSaveTime;
  }
  
  /**
   * Makes fileName's map the current one. With no map registered under that name, a fresh empty
   * map (with mergeOldCache, the current map, merged into the loaded one when it arrives) is
   * registered and a load is started. Otherwise the registered map is adopted, and with
   * mergeOldCache the entries of the old current map are merged into it.
   */
  private void setCurrentFile(String fileName, boolean mergeOldCache)
  {
    AudioCacheMap tmp = getCache(fileName);
    if (tmp == null)
    {
      // When merging and a map exists, the same map object is kept and registered under the new
      // name, so its entries carry over without copying.
      if ((!mergeOldCache) || (this.cacheMap == null)) {
        this.cacheMap = new AudioCacheMap(this.cacheListener);
      }
      this.cacheMap.statusListener = this.cacheStatusListener;
      putCache(fileName, this.cacheMap);
      // startLoad skips this if the name is already loading, as happens when the LOADED handler
      // calls here before clearing loadingFileName.
      startLoad(fileName);
    }
    else
    {
      tmp.mapListener = this.cacheListener;
      tmp.statusListener = this.cacheStatusListener;
      if ((mergeOldCache) && (this.cacheMap != null) && (tmp != this.cacheMap)) {
        tmp.mergeFrom(this.cacheMap);
      }
      this.cacheMap = tmp;
    }
    // Set last in both branches, after the map swap.
    this.currentFileName = fileName;
  }
  
  // Merges the current cache into the one loaded from fileName, makes that one current and deletes its file.
  private boolean mergeCache(String fileName)
  {
    boolean success = false;
    // The current file cannot be merged into itself, and an empty name is rejected.
    if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(this.currentFileName)))
    {
      // Only a map already registered under fileName can be merged; otherwise nothing changes and
      // false is returned.
      AudioCacheMap tmp = getCache(fileName);
      if (tmp != null)
      {
        tmp.mapListener = this.cacheListener;
        tmp.statusListener = this.cacheStatusListener;
        if ((tmp != this.cacheMap) && (this.cacheMap != null)) {
          tmp.mergeFrom(this.cacheMap);
        }
        this.cacheMap = tmp;
        // The merged map is registered under the current name, and the entry for fileName is
        // removed below, so only the current name refers to it afterwards.
        putCache(this.currentFileName, this.cacheMap);
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(fileName);
        String path = file.getAbsolutePath();
        if (file.exists())
        {
          // The deletion runs asynchronously and its result is ignored; the merge counts as done
          // either way.
          new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            public final void onDeleted(boolean success) {}
          }).execute(new String[] { path });
        }
        // Flags the name so later mergeAndDelete calls skip it without starting a loader.
        markNotFound(this, fileName);
        if (caches != null) {
          caches.remove(fileName);
        }
        success = true;
      }
    }
    return success;
  }
  
  private void saveCache(String fileName)
  {
    // Every save goes through startSaver, so its guards (non-empty name, non-null map, no save of
    // the same name in flight) apply here too.
    startSaver(fileName, this.cacheMap);
  }
  
  private NotificationCompat.Builder getNotificationBuilder()
  {
    // Built once and reused, so startForeground and the progress updates in the downloader
    // receiver change the same builder. Callers set the content text each time.
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return this.notificationBuilder;
  }
  
  final boolean isPending(String url)
  {
    // False for a null URI and whenever no URI is pending.
    return (this.pendingUrls != null) && (url != null) && (this.pendingUrls.contains(url));
  }
  
  private void addPending(String url)
  {
    if (this.pendingUrls == null) {
      // ArraySet keeps each URI once, so a second add of the same URI has no effect.
      this.pendingUrls = new android.support.v4.util.ArraySet<>();
    }
    this.pendingUrls.add(url);
  }
  
  private void removePending(String url)
  {
    if (this.pendingUrls != null)
    {
      this.pendingUrls.remove(url);
      // Returning to null keeps isPending's null check the only test needed for "nothing pending".
      if (this.pendingUrls.isEmpty()) {
        this.pendingUrls = null;
      }
    }
  }
  
  /**
   * Example: two downloads running give a count of 2. The first finish leaves 1 and the
   * notification stays; the second gives 0, saves if anything changed and leaves the foreground,
   * removing the notification. The clamp keeps extra calls, such as from results of downloads this
   * instance never counted, from driving the count below zero.
   */
  private void onDownloadFinished()
  {
    this.activeDownloads -= 1;
    if (this.activeDownloads <= 0)
    {
      this.activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }
  
  private static void markNotFound(Context context, String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0))
    {
      // Flags are stored as "notfound_" plus the cache file name in the private
      // "AudioCacheService" preferences, which mergeAndDelete reads. apply writes them
      // asynchronously.
      SharedPreferences localSharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      
      SharedPreferences.Editor localEditor = null;
      if (localSharedPreferences != null) {
        localEditor = localSharedPreferences.edit();
      }
      if (localEditor != null)
      {
        localEditor.putBoolean("notfound_" + fileName, true);
        localEditor.apply();
      }
    }
  }
  
  /**
   * Example: "/data/files/song.mp3" gives "song.mp3" and "C:\music\a.mp3" gives "a.mp3". The
   * backslash is tried only when there is no slash, a path with neither comes back whole, and null
   * gives "".
   */
  private static String baseName(String path)
  {
    if (path == null) {
      return "";
    }
    int j = path.lastIndexOf('/');
    if (j < 0) {
      j = path.lastIndexOf('\\');
    }
    if (j >= 0) {
      path = path.substring(j + 1);
    }
    return path;
  }
  
  final void startLoad(String fileName)
  {
    // loadingFileName is set before the loader starts, so a repeat request for the same name is
    // dropped until a loader broadcast clears it.
    if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(this.loadingFileName)))
    {
      Intent localIntent = new Intent(this, AudioCacheLoader.class);
      localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME", fileName);
      this.loadingFileName = fileName;
      startService(localIntent);
      if (fileName.equals(this.queuedFileName)) {
        this.queuedFileName = "";
      }
    }
  }
  
  private void startSaver(String fileName, AudioCacheMap cacheMap)
  {
    // The saver intent carries only the name, and the map is placed in the static caches under
    // that name just before the saver starts. savingStartTime is stamped here, so a change made
    // while the save runs is newer than the lastSaveTime it later produces.
    if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) && (!fileName.equals(this.savingFileName)))
    {
      Intent localIntent = new Intent(this, AudioCacheSaver.class);
      putCache(fileName, cacheMap);
      localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME", fileName);
      this.savingFileName = fileName;
      this.savingStartTime = System.currentTimeMillis();
      android.support.v4.content.ContextCompat.startForegroundService(this, localIntent);
    }
  }
  
  /**
   * Used for downloads that finished for a cache file other than the current one. It needs a
   * non-empty cache file name, source URI and target path.
   */
  private void sendSetDownloaded(String filename, String fromUri, String toPath, Intent sourceIntent)
  {
    if ((filename == null) || (filename.isEmpty())) {
      return;
    }
    if ((fromUri == null) || (fromUri.isEmpty())) {
      return;
    }
    if ((toPath == null) || (toPath.isEmpty())) {
      return;
    }
    Intent updater = new Intent("com.draderen.nickyjamdailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED", null, 
    
      getApplicationContext(), AudioCacheUpdater.class);
    // All extras of the downloader broadcast are copied first, such as AUTOPLAY and
    // AUTOPLAY_INTENT, and the three named extras put afterwards replace any copies under the same
    // keys.
    if (sourceIntent != null) {
      updater.putExtras(sourceIntent.getExtras());
    }
    updater.putExtra("com.draderen.nickyjamdailyoffical.extra.AUDIO_CACHE_FILENAME", filename);
    updater.putExtra("com.draderen.nickyjamdailyoffical.extra.KEY", fromUri);
    updater.putExtra("com.draderen.nickyjamdailyoffical.extra.PATH", toPath);
    android.support.v4.content.ContextCompat.startForegroundService(this, updater);
  }
  
  final void broadcastLoaded(String fileName)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.LOADED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // LOADED and CANCELLED carry the name under FILENAME, while the ERROR broadcasts below use the
    // FILE key.
    localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  final void broadcastCancelled(String fileName)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.CANCELLED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  final void broadcastError()
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // A generic error: FILE is empty and no ERROR_MESSAGE is sent.
    localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FILE", "");
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  final void broadcastErrorMessage(String fileName, String message)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.ERROR_MESSAGE", message);
    localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FILE", fileName);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.DOWNLOADED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI", fromUri);
    localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.TO_PATH", toPath);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  final void broadcastDeleted(String fromUri, String toPath)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.DELETED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI", fromUri);
    localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.TO_PATH", toPath);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  public static void putCache(String fileName, AudioCacheMap cacheMap)
  {
    // An empty or null name is ignored. A null map removes the entry instead of storing null,
    // which ConcurrentHashMap would not accept.
    if ((fileName != null) && (fileName.length() > 0))
    {
      if (caches == null) {
        caches = new ConcurrentHashMap();
      }     
      if (caches != null)
      {
        if (cacheMap != null) {
          caches.put(fileName, cacheMap);
        } else {
          caches.remove(fileName);
        }
      }
    }
  }
  
  public static AudioCacheMap getCache(String fileName)
  {
    // Returns null for an empty name or before the first putCache.
    if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
      return caches.get(fileName);
    }
    return null;
  }
  
  public void switchTo(String fileName)
  {
    // fileName must be non-null, since its length is read directly. Example: moving from "a" to
    // "b" registers and saves the current map under "a", then makes "b" current without merging.
    // With no current name yet, the map built so far is merged into "b" instead. A name equal to
    // the current one changes nothing.
    if (fileName.length() > 0)
    {
      if (this.cacheMap != null)
      {
        if (fileName.equals(this.currentFileName)) {
          return;
        }
        if ((this.currentFileName == null) || (this.currentFileName.length() <= 0))
        {
          setCurrentFile(fileName, true);
          return;
        }
        putCache(this.currentFileName, this.cacheMap);
        // The save may be dropped if a save under the same name is still in flight.
        saveCache(this.currentFileName);
      }
      setCurrentFile(fileName, false);
    }
  }
  
  public void mergeAndDelete(String fileName)
  {
    if (fileName.length() > 0)
    {
      boolean notFound = false;
      if (fileName.length() > 0)
      {
        SharedPreferences localSharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (localSharedPreferences != null) {
          // A missing preference reads as not flagged, so unknown names are tried.
          notFound = localSharedPreferences.getBoolean("notfound_" + fileName, false);
        }
      }
      if ((!notFound)&& (!fileName.equals(this.currentFileName)))
      {
        // The loader runs with MERGE_AND_DELETE, and its LOADED result makes the loader receiver
        // call mergeCache instead of switching files.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME", fileName);
        intent.putExtra("com.draderen.nickyjamdailyoffical.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }
  
  public boolean isDownloaded(String key)
  {
    // With no map, the getters below fall back to false, "" or CacheItem.empty(), and the setters
    // do nothing.
    return this.cacheMap != null ? this.cacheMap.contains(key) : false;
  }
  
  public boolean isInCache(String key)
  {
    return this.cacheMap != null ? this.cacheMap.isCached(key) : false;
  }
  
  public String getCachePath(String key)
  {
    return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
  }
  
  public CacheItem getCacheItem(String key)
  {
    return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
  }
  
  public void setCacheSaved(String key, boolean isSaved)
  {
    if (this.cacheMap != null) {
      this.cacheMap.setDownloaded(key, isSaved);
    }
  }
  
  public void setCacheStatus(String key, CacheItem.Status status)
  {
    if (this.cacheMap != null) {
      this.cacheMap.setStatus(key, status);
    }
  }
  
  public void setCacheProgress(String key, int progress)
  {
    if (this.cacheMap != null) {
      this.cacheMap.setProgress(key, progress);
    }
  }
  
  public boolean deleteCache(String fileUri)
  {
    // Returns false when there is no map, the URI is empty, NetworkChecker reports no network, or
    // the entry is not cached. True only means the request was accepted, not that the file is
    // gone.
    if ((this.cacheMap == null) || (fileUri == null) || (fileUri.length() <= 0) || (!NetworkChecker.isAvailable()) || (!this.cacheMap.isCached(fileUri))) {
      return false;
    }
    final String path = this.cacheMap.getPath(fileUri);
    if ((path == null) || (path.length() <= 0)) {
      // A cached entry without a path reports true and is left unchanged.
      return true;
    }
    final String filename = fileUri;
    if (new File(path).exists())
    {
      // The callback reads the cacheMap field as it is when the deletion finishes, not the map
      // checked above.
      new FileDeleteTask(new FileDeleteTask.DeleteCallback()
      {
        public final void onDeleted(boolean success)
        {
          if (success)
          {
            AudioCacheService.this.cacheMap.setDownloaded(filename, false);
            AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.Status.READY);
            AudioCacheService.this.broadcastDeleted(filename, path);
          }
          else
          {
            AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { path }));
          }
        }
      }).execute(new String[] { path });
    }
    else
    {
      // A file that is already missing resets the entry at once, with no DELETED broadcast.
      this.cacheMap.setDownloaded(filename, false);
      this.cacheMap.setStatus(filename, CacheItem.Status.READY);
    }
    return true;
  }
  
  public boolean download(String fileUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent)
  {
    // A URI already pending returns true without raising activeDownloads, so one download is never
    // counted twice.
    if (isPending(fileUri)) {
      return true;
    }
    NotificationCompat.Builder builder = getNotificationBuilder();
    builder.setContentText("");
    Notification notification = builder.build();
    // The counter goes up and the service goes foreground before the input is checked.
    // onDownloadFinished lowers the counter again and leaves foreground once it reaches zero; a
    // request that starts no download calls it at once.
    this.activeDownloads += 1;
    startForeground(R.id.audio_download_notification, notification);
    if ((this.cacheMap == null) || (fileUri == null) || (fileUri.length() <= 0)) {
      onDownloadFinished();
      return false;
    }
    String path;
    Intent intent;
    // With overwrite false, a cached entry whose file still exists is reported as
    // ALREADY_IN_CACHE. A cached entry whose file is gone falls through to a fresh download.
    if ((!overwrite) && (this.cacheMap.isCached(fileUri))) {
      path = this.cacheMap.getPath(fileUri);
      if (new File(path).exists())
      {
        this.cacheMap.setStatus(fileUri, CacheItem.Status.READY);
        intent = new Intent();
        intent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI", fileUri);
        intent.putExtra("com.draderen.nickyjamdailyoffical.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
        onDownloadFinished();
        return true;
      }
    }
    if (NetworkChecker.isAvailable())
    {
      this.cacheMap.setStatus(fileUri, CacheItem.Status.QUEUED);
      // The cache directory is created if needed, and the result of mkdirs is ignored.
      new File(this.cacheMap.getDirectory()).mkdirs();
      path = this.cacheMap.createFileName(fileUri);
      // The generated name is stored in the map first, so getPath below returns the full target
      // path sent as TO_PATH.
      this.cacheMap.setFileName(fileUri, path);
      intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI", fileUri);
      intent.putExtra("com.draderen.nickyjamdailyoffical.extra.TO_PATH", this.cacheMap.getPath(fileUri));
      intent.putExtra("com.draderen.nickyjamdailyoffical.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.draderen.nickyjamdailyoffical.extra.AUTOPLAY", autoplay);
      // Stamps the current cache file name, so the result broadcasts can tell whether they belong
      // to the map that is current when they arrive.
      intent.putExtra("com.draderen.nickyjamdailyoffical.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
      
      intent.putExtra("com.draderen.nickyjamdailyoffical.extra.TIMESTAMP", 
        System.currentTimeMillis());
      if (autoplayIntent != null) {
        intent.putExtra("com.draderen.nickyjamdailyoffical.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
      // the cache check above is skipped.
      intent.putExtra("com.draderen.nickyjamdailyoffical.extra.OVERWRITE", false);
      ArrayList<String> invalidMime = new ArrayList();
      invalidMime.add("text/html");
      intent.putStringArrayListExtra("com.draderen.nickyjamdailyoffical.extra.UNACCEPTABLE_MIME_TYPES", invalidMime);
      startService(intent);
      // Marking the URI pending means its DOWNLOADED, CANCELLED or ERROR result calls
      // onDownloadFinished, which releases the count taken above.
      addPending(fileUri);
      return true;
    }
    onDownloadFinished();
    return false;
  }
  
  public boolean downloadSilently(String fileUri)
  {
    // Same as download with no overwrite, no autoplay and no autoplay intent.
    return download(fileUri, false, false, null);
  }
  
  public void cancelDownload(String fileUri)
  {
    if ((this.cacheMap == null) || (fileUri == null) || (fileUri.length() <= 0)) {
      return;
    }
    CacheItem.Status status = this.cacheMap.getStatus(fileUri);
    // Only QUEUED or DOWNLOADING entries are cancelled. The status is not changed here; the
    // downloader's CANCELLED broadcast sets it.
    if ((status != CacheItem.Status.QUEUED) && (status != 
      CacheItem.Status.DOWNLOADING)) {
      return;
    }
    Intent intent = new Intent("com.draderen.nickyjamdailyoffical.FileDownloader.action.CANCEL", null, 
    
      getApplicationContext(), FileDownloader.class);
    intent.putExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI", fileUri);
    intent.putExtra("com.draderen.nickyjamdailyoffical.extra.TIMESTAMP", 
      System.currentTimeMillis());
    intent.putExtra("com.draderen.nickyjamdailyoffical.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
    
    startService(intent);
  }
  
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.AUDIO_CACHE_FILENAME");
      // Results for another cache file are handled only when the current map already knows the
      // URI, except DOWNLOADED, which also forwards them to that file's updater.
      boolean isCurrent = (filename != null) && (filename.equals(AudioCacheService.this.currentFileName));
      if ("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI");
        if (((fromUri == null) || (fromUri.length() <= 0)) || ((!isCurrent) && (!AudioCacheService.this.cacheMap.contains(fromUri)))) {
          return;
        }
        String toPath = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.TO_PATH");
        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
        // Marking the URI pending here means its finishing broadcast takes the isPending branch,
        // even for a download this instance did not start.
        AudioCacheService.this.addPending(fromUri);
        Intent localIntent = new Intent();
        localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.TO_PATH", toPath);
        AudioCacheService.this.broadcaster.sendBroadcast(localIntent);
      }
      if ("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI");
        if ((fromUri == null) || (fromUri.length() <= 0)) {
          return;
        }
        if ((isCurrent) || (AudioCacheService.this.cacheMap.contains(fromUri)))
        {
          String toPath = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.TO_PATH");
          // The entry is marked downloaded before its status becomes DOWNLOADED, so a status
          // listener sees the downloaded flag already set.
          AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
          AudioCacheService.this.cacheMap.setStatus(fromUri, 
            CacheItem.Status.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.draderen.nickyjamdailyoffical.extra.AUTOPLAY", false);
          if (autoplay)
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.nickyjamdailyoffical.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try
              {
                // A cancelled PendingIntent is ignored; the download still counts as finished.
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException localCanceledException) {}
            }
          }
          // Worked out before removePending, because after the removal isPending is false.
          boolean needActivity = (isCurrent) || (AudioCacheService.this.isPending(fromUri));
          AudioCacheService.this.removePending(fromUri);
          AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
          if (needActivity) {
            AudioCacheService.this.onDownloadFinished();
          }
        }
        // For another cache file, the result is passed to AudioCacheUpdater under that file's
        // name. This also runs when the current map knows the URI and was updated above.
        if (!isCurrent)
        {
          String toPath = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.TO_PATH");
          AudioCacheService.this.sendSetDownloaded(filename, fromUri, toPath, intent);
        }
      }
      else if ("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI");
        if (((fromUri == null) || (fromUri.length() <= 0)) || ((!isCurrent) && (!AudioCacheService.this.cacheMap.contains(fromUri)))) {
          return;
        }
        long progressBytes = intent.getLongExtra("com.draderen.nickyjamdailyoffical.extra.PROGRESS_BYTES", 0L);
        long totalBytes = intent.getLongExtra("com.draderen.nickyjamdailyoffical.extra.TOTAL_BYTES", 0L);
        String toPath = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.TO_PATH");
        String toPathLabel = toPath != null ? AudioCacheService.baseName(toPath) : "";
        NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
        builder.setContentText(toPathLabel);
        // setProgress takes ints, so the byte counts are cast. When both are 0 the bar is not
        // shown. The notification uses the foreground id, so it replaces the foreground
        // notification in place.
        builder.setProgress((int)totalBytes, (int)progressBytes, false);
        Notification notification = builder.build();
        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
      }
      else if ("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI");
        if (((fromUri == null) || (fromUri.length() <= 0)) || ((!isCurrent) && (!AudioCacheService.this.cacheMap.contains(fromUri)))) {
          return;
        }
        AudioCacheService.this.cacheMap.setStatus(fromUri, 
          CacheItem.Status.CANCELLED);
        // Only a download counted here, or one for the current file, releases the foreground
        // count.
        if ((isCurrent) || (AudioCacheService.this.isPending(fromUri)))
        {
          AudioCacheService.this.removePending(fromUri);
          AudioCacheService.this.onDownloadFinished();
        }
      }
      else if ("com.draderen.nickyjamdailyoffical.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FROM_URI");
        if (((fromUri == null) || (fromUri.length() <= 0)) || ((!isCurrent) && (!AudioCacheService.this.cacheMap.contains(fromUri)))) {
          return;
        }
        AudioCacheService.this.cacheMap.setStatus(fromUri, 
          CacheItem.Status.ERROR);
        String message = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.ERROR_MESSAGE");
        // A message-less error goes out through broadcastError. A message goes out in a broadcast
        // without a FILE extra, unlike broadcastErrorMessage.
        if ((message == null) || (message.length() <= 0))
        {
          AudioCacheService.this.broadcastError();
        }
        else
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.ERROR");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.ERROR_MESSAGE", message);
          AudioCacheService.this.broadcaster.sendBroadcast(localIntent);
        }
        // Releases the foreground count under the same rule as CANCELLED.
        if ((isCurrent) || (AudioCacheService.this.isPending(fromUri)))
        {
          AudioCacheService.this.removePending(fromUri);
          AudioCacheService.this.onDownloadFinished();
        }
      }
    }
  }
  
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
  {
    public AudioCacheUpdaterReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Handles the updater's result for downloads forwarded by sendSetDownloaded; this receiver
      // never touches cacheMap.
      if ("com.draderen.nickyjamdailyoffical.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.KEY");
        if ((key == null) || (key.length() <= 0)) {
          return;
        }
        String path = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("com.draderen.nickyjamdailyoffical.extra.AUTOPLAY", false);
        if (autoplay)
        {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.nickyjamdailyoffical.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try
            {
              autoplayIntent.send();
            }
            catch (PendingIntent.CanceledException localCanceledException) {}
          }
        }
        // DOWNLOADED is broadcast either way, but only a pending key releases the foreground
        // count.
        if (AudioCacheService.this.isPending(key))
        {
          AudioCacheService.this.removePending(key);
          AudioCacheService.this.broadcastDownloaded(key, path);
          AudioCacheService.this.onDownloadFinished();
        }
        else
        {
          AudioCacheService.this.broadcastDownloaded(key, path);
        }
      }
      else if ("com.draderen.nickyjamdailyoffical.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.KEY");
        if ((key == null) || (key.length() <= 0)) {
          return;
        }
        // CANCELLED and ERROR send no broadcast and only release the count for a pending key.
        if (AudioCacheService.this.isPending(key))
        {
          AudioCacheService.this.removePending(key);
          AudioCacheService.this.onDownloadFinished();
        }
      }
      else if ("com.draderen.nickyjamdailyoffical.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.KEY");
        if ((key == null) || (key.length() <= 0)) {
          return;
        }
        if (AudioCacheService.this.isPending(key))
        {
          AudioCacheService.this.removePending(key);
          AudioCacheService.this.onDownloadFinished();
        }
      }
    }
  }
  
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME");
        if ((fileName == null) || (fileName.length() <= 0)) {
          return;
        }
        boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.nickyjamdailyoffical.extra.MERGE_AND_DELETE", false);
        // In merge mode, a successful merge stamps lastChangeTime so the next saveIfChanged writes
        // the merged map under the current name.
        if (mergeAndDelete)
        {
          if (AudioCacheService.this.mergeCache(fileName))
          {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastLoaded(fileName);
          }
        }
        else if (fileName.equals(AudioCacheService.this.currentFileName))
        {
          // Adopts the map registered under the name and merges the current entries into it when
          // it is a different object. loadingFileName is cleared only afterwards, so any startLoad
          // inside for this name is refused.
          AudioCacheService.this.setCurrentFile(fileName, true);
          if (fileName.equals(AudioCacheService.this.queuedFileName)) {
            AudioCacheService.this.queuedFileName = "";
          }
          AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
          AudioCacheService.this.broadcastLoaded(fileName);
          AudioCacheService.this.loadingFileName = "";
        }
        else if (fileName.equals(AudioCacheService.this.loadingFileName))
        {
          // A load for a name that is no longer current only frees the guard, with no LOADED
          // broadcast.
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String fileName = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.nickyjamdailyoffical.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete)
        {
          // In merge mode, a missing file is flagged so mergeAndDelete skips it from now on.
          // loadingFileName is left as it is, since merge loads never set it.
          AudioCacheService.markNotFound(AudioCacheService.this, fileName);
        }
        else if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.draderen.nickyjamdailyoffical.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.nickyjamdailyoffical.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped without a broadcast.
        if (!mergeAndDelete) {
          if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
          {
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.loadingFileName = "";
          }
        }
      }
    }
  }
  
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.draderen.nickyjamdailyoffical.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME");
        // Broadcasts for any name other than the save in flight are ignored.
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          // The save counts from when it started, so a change made while it ran still makes
          // hasChanges true.
          AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
          Intent localIntent = new Intent();
          localIntent.setAction("com.draderen.nickyjamdailyoffical.AudioCache.broadcast.SAVED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME", fileName);
          AudioCacheService.this.broadcaster.sendBroadcast(localIntent);
          AudioCacheService.this.savingFileName = "";
          // Once the save guard is free, a queued load starts; the same happens after a cancel or
          // an error below.
          if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
          {
            AudioCacheService.this.startLoad(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = "";
          }
        }
      }
      else if ("com.draderen.nickyjamdailyoffical.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          // lastSaveTime is left unchanged here and on error, so hasChanges stays true and a later
          // saveIfChanged tries again.
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
          {
            AudioCacheService.this.startLoad(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = "";
          }
        }
      }
      else if ("com.draderen.nickyjamdailyoffical.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.draderen.nickyjamdailyoffical.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
          {
            AudioCacheService.this.startLoad(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = "";
          }
        }
      }
    }
  }
}
