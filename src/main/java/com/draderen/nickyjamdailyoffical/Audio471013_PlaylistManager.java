/*
 * A background service that loads, expands and saves a playlist, one intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static isLoading, isExpanding
 * and isSaving checks can read it from other components. The static current playlist links the
 * actions: a successful load sets it, expand reads it and replaces it with the result, and save
 * writes it. A cancel intent is acted on in onStartCommand on the main thread, and the volatile
 * fields carry that across threads.
 */
package com.draderen.nickyjamdailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {

  private volatile PlaylistStatus status;
  /**
   * Set in onCreate, which runs before any intent is handled.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel intent and never cleared here. Once set, every later load or expand
   * handled by this instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * The latest expander. onStartCommand and onDestroy may cancel it from the main thread while the
   * worker is building with it.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * The latest loader, used for both reads and writes. Its state is set to CANCELLED from the main
   * thread on cancel.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Static, so it outlives a single service instance and is shared through the static accessors.
   */
  private static Playlist currentPlaylist;

  // Actions that can be used to invoke the service
  static final String ACTION_EXPAND = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.action.EXPAND";
  static final String ACTION_LOAD = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.action.LOAD";
  static final String ACTION_SAVE = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.action.CANCEL";

  // Actions of the broadcasts sent by this service
  static final String BROADCAST_ACTION_ERROR = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.broadcast.ERROR";
  static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // Extras that can be used as input to this service via Intents
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.nickyjamdailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_FILENAME = "com.sampledev.nickyjamdailyoffical.PlaylistManager.extra.FILENAME";
  static final String EXTRA_FILES_RES_ID = "com.sampledev.nickyjamdailyoffical.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.nickyjamdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.nickyjamdailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_TITLES_RES_ID = "com.sampledev.nickyjamdailyoffical.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.nickyjamdailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Extras that are from this service's broadcasts
  static final String EXTRA_PLAYLIST_ID = "com.sampledev.nickyjamdailyoffical.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "com.sampledev.nickyjamdailyoffical.PlaylistManager.extra.STATUS";

  static final String PREFS_NAME = "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager";
  static final String PREFS_STATUS = "STATUS";

  public Audio471013_PlaylistManager() {
    super("Audio471013_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent =
      new Intent(Audio471013_PlaylistManager.ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
    intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist.
    intent.putExtra(Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The four resource ids name string arrays that onHandleIntent reads with getStringArray and
   * passes together to addTracks.
   */
  static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
    final Intent intent =
      new Intent(Audio471013_PlaylistManager.ACTION_EXPAND, null, context, Audio471013_PlaylistManager.class);
    intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
    intent.putExtra(Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
    intent.putExtra(Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
    intent.putExtra(Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
    intent.putExtra(Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
    return intent;
  }

  /**
   * Returns a playlist only when the read succeeds, is not cancelled and is fresh enough;
   * otherwise it returns null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();
        loader.read(this, filename);
        // If the read is cancelled, null is returned and the status stays as the caller set it; a
        // failed read is ERROR_LOADING.
        if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (!loader.isCancelled() && !loader.hasFailed())   {
          // Age is measured from the start of the read, and a timestamp in the future gives a
          // negative age that counts as stale. With a max of 86400000, a file 25 hours old has age
          // 90000000 and is STALE.
          final long fileage = now - loader.timestamp;
          if (maxAgeMillis > 0 && (fileage < 0 || fileage > maxAgeMillis))
            setStatus(PlaylistStatus.STALE);
          else {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it reflects the last step any instance recorded, and returns
   * UNKNOWN when nothing was stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null && settings.contains(PREFS_STATUS))
      status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix() {
    return "com.sampledev.nickyjamdailyoffical.Audio471013.PlaylistManager.";
  }

  /**
   * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, with no
   * write. Otherwise the status moves to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or
   * to ERROR_SAVING on an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so onDestroy sees this writer, and while the status is SAVING
      // it leaves the writer running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;

      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, status.name());
        // commit writes synchronously, which suits the worker thread, so readStatus sees the value
        // once the call returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The caller must set the status first, because its name is the only reason receivers get.
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      i.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving, so a caller that checks either one also waits for
   * an expand.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // A running or pending load is cancelled, except while SAVING, so a write in progress is left
    // to finish.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
          intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME);
        final long maxAgeMillis =
          intent.getLongExtra(Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation takes priority over the load result, whether it comes from the flag, the
          // loader or an expander left over from an earlier expand.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
              i.putExtra(EXTRA_STATUS, status.name());
              i.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(i);
            }
            else if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast so that receivers can read it through
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
          }
        } else {
          // A null or empty filename is reported as ERROR_LOADING without attempting a read.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the playlist left by an earlier load, expand or
        // setCurrentPlaylist; without one it fails at once with ERROR_EXPANDING.
        final Playlist playlist = currentPlaylist;
        String playlistId = null;
        if (playlist != null)
          playlistId = playlist.id;
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        int filesResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME);
        Playlist expanded = null;
        // An empty filename skips saving. A missing filename still requests a save, which
        // savePlaylist then reports as ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander takes the source playlist's id, title, description, genre, artwork and
            // info, then the tracks from the four string arrays.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              final String [] filenames = resources.getStringArray(filesResId);
              final String [] titles = resources.getStringArray(titlesResId);
              final String [] descriptions = resources.getStringArray(descriptionsResId);
              final String [] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = playlist.description;
              expander.genre = playlist.genre;
              expander.artwork = playlist.artwork;
              expander.info = playlist.info;
              expanded = expander.addTracks(filenames,titles,descriptions,trackTypes).build();
            }
          }
        }
        // A cancel during addTracks or build is reported as cancelled even when expanded is
        // non-null.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(i);
          }
          // Saving runs after the EXPANDED broadcast and moves the status on to SAVING, then to
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expanded, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whichever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action))
        ;    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here on the main thread because onHandleIntent would see it only after
      // the current intent finishes. The intent still goes to super, and onHandleIntent ignores
      // it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();

        // Stopping the service triggers onDestroy, which cancels whatever is still running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
