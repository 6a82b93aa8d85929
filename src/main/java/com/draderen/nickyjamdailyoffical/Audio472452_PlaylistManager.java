/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a new playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each job records its progress as a PlaylistStatus, both in a field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers. Each job ends with a local broadcast that names the outcome. The static currentPlaylist
 * carries results between jobs: LOAD and EXPAND set it, and EXPAND and SAVE read it. CANCEL is
 * caught in onStartCommand on the main thread and flags the running loader or expander.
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

public class Audio472452_PlaylistManager extends IntentService {
   /**
    * Read on the main thread in onDestroy while the worker thread writes it, hence volatile;
    * setStatus keeps it in step with the stored copy.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * The worker thread replaces this for each load or save, while onStartCommand and onDestroy on
    * the main thread may mark it cancelled.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by the
    * same instance also reports as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it survives the service instance, which IntentService stops once its queue is
    * empty.
    */
   private static Playlist currentPlaylist;

   public Audio472452_PlaylistManager() {
      super("Audio472452_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Returns null on cancel, failure, stale data or a missing file. Every path except cancel also
    * records a status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            long startMillis = System.currentTimeMillis();
            // A missing file surfaces as FileNotFoundException (NOT_FOUND), other I/O errors as
            // IOException (ERROR_LOADING); failure or cancellation without an exception shows up
            // in the loader's flags instead.
            this.loader.read(this, filename);
            if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled read returns without recording a status; onHandleIntent then records
            // CANCELLED_LOADING.
            if(this.loader.isCancelled() || this.loader.hasFailed()) {
               return null;
            }

            // Example: with maxAgeMillisecs 86400000 and a file stamped two days before
            // startMillis, age is 172800000, which exceeds the limit, so the result is STALE. A
            // timestamp later than startMillis gives a negative age and is also STALE. A limit of
            // zero or less skips this check.
            long age = startMillis - this.loader.timestamp;
            if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = this.loader.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends the
            // PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // An empty or null filename is reported as ERROR_SAVING; a null filename also leaves the
      // FILENAME extra out of the error broadcast.
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader == null) {
         return;
      }

      try {
         // Only a completed write reaches the SAVED broadcast and return; an IOException falls
         // through to the error steps after the catch.
         this.loader.write(this, filename);
         this.setStatus(PlaylistStatus.SAVED);
         Intent savedIntent = new Intent();
         savedIntent.setAction("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
         savedIntent.addCategory("android.intent.category.DEFAULT");
         savedIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILENAME", filename);
         this.broadcastManager.sendBroadcast(savedIntent);
         return;
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      // The extra carries the current field value, so every caller sets the failure status before
      // calling this.
      errorIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         errorIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(errorIntent);
   }

   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // Mode 0 is MODE_PRIVATE; the file name and the "STATUS" key must match those used in
      // setStatus.
      SharedPreferences prefs = context.getSharedPreferences("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager", 0);
      if(prefs != null && prefs.contains("STATUS")) {
         // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
         // constant name.
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager", 0);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            // commit writes synchronously, so a readStatus call from another component sees the
            // new value once this returns.
            editor.commit();
         }
      }

   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus current = readStatus(context);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus current = readStatus(context);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus current = readStatus(context);
      return current == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   public static String getActionPrefix() {
      return "com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.";
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent loadIntent = new Intent("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.action.LOAD", null, context, Audio472452_PlaylistManager.class);
      loadIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 switches off the staleness check in loadPlaylist; the one-day default
      // applies only when this extra is absent.
      loadIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return loadIntent;
   }

   static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
      Intent expandIntent = new Intent("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.action.EXPAND", null, context, Audio472452_PlaylistManager.class);
      expandIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILENAME", filename);
      expandIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILES_RES_ID", filesResId);
      expandIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
      expandIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
      expandIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
      expandIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
      return expandIntent;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is left running while the status is SAVING, so a write in progress is not marked
      // cancelled when the service is destroyed.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent == null) {
         return;
      }

      String action = intent.getAction();
      if("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
         // LOADING is stored first, so isLoading reports true for the whole job, including when
         // the filename check fails.
         this.setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILENAME");
         // defaults to one day
         long maxAgeMillisecs = intent.getLongExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
         if(filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
         // The cancel check comes after the load and overrides whatever status loadPlaylist
         // recorded, so a cancelled job always ends as CANCELLED_LOADING.
         if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if(playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The loaded playlist becomes the source for later EXPAND and SAVE jobs.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
         }

         // Here the status is NOT_FOUND, STALE or ERROR_LOADING, and it is sent in the STATUS
         // extra so receivers can tell these cases apart.
         Intent notLoadedIntent = new Intent();
         notLoadedIntent.setAction("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         notLoadedIntent.addCategory("android.intent.category.DEFAULT");
         notLoadedIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.STATUS", this.status.name());
         notLoadedIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILENAME", filename);
         this.broadcastManager.sendBroadcast(notLoadedIntent);
         return;
      }

      if("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
         this.setStatus(PlaylistStatus.EXPANDING);
         // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without one it
         // fails at once.
         Playlist source = currentPlaylist;
         if(source == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         String playlistId = source.id;
         int filesResId = intent.getIntExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
         int titlesResId = intent.getIntExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
         int descriptionsResId = intent.getIntExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
         int trackTypesResId = intent.getIntExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
         String filename = intent.getStringExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILENAME");
         // Example: FILENAME "" with the flag true gives false, so nothing is saved; a missing
         // FILENAME (null) with the flag true gives true, and savePlaylist then reports
         // ERROR_SAVING.
         boolean saveAfterExpanding = !"".equals(filename)
               && intent.getBooleanExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

         Playlist expanded = null;
         // A CANCEL that arrived before this point stops the job before any resources are read.
         if(this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, source.id);
            return;
         } else {
            Resources resources = this.getResources();
            if(resources != null) {
               this.expander = new Playlist.PlaylistExpander(source.id, source.title);
               if(this.expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The new playlist keeps the source's id and title and copies its author,
                  // artwork, genre and language; only the tracks come from the four resource
                  // arrays.
                  Playlist.PlaylistExpander expander = this.expander;
                  expander.author = source.author;
                  expander.artwork = source.artwork;
                  expander.genre = source.genre;
                  expander.language = source.language;
                  expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
               }
            }
         }

         // Catches a CANCEL that reached the expander while it was building; this takes priority
         // over a null or non-null result.
         if(this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
         }

         if(expanded == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
         }

         // EXPANDED and its broadcast come before any save, so receivers learn of the expansion
         // even if the save that follows fails.
         this.setStatus(PlaylistStatus.EXPANDED);
         AudioService.onPlaylistExpanded(expanded);
         Intent expandedIntent = new Intent();
         expandedIntent.setAction("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         expandedIntent.addCategory("android.intent.category.DEFAULT");
         currentPlaylist = expanded;
         expandedIntent.putExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
         this.broadcastManager.sendBroadcast(expandedIntent);
         if(saveAfterExpanding) {
            this.savePlaylist(expanded, filename);
         }
         return;
      }

      if("com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
         // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
         // ERROR_SAVING.
         this.setStatus(PlaylistStatus.SAVING);
         this.savePlaylist(currentPlaylist, intent.getStringExtra("com.draderen.nickyjamdailyoffical.PlaylistManager.extra.FILENAME"));
      }

      // the cancel action is handled in onStartCommand
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches the
      // job that is already running instead of waiting behind it in the queue.
      if(intent != null && "com.draderen.nickyjamdailyoffical.Audio472452.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // CANCEL is still queued here, but onHandleIntent matches no branch for it and ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
