/*
 * An IntentService that loads a Playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves a playlist to a file, all on its worker thread. Each step
 * writes a PlaylistStatus to a volatile field and to SharedPreferences, so the static helpers such
 * as readStatus can answer other components without binding to the service. Results leave as local
 * broadcasts, and a loaded or expanded playlist becomes the static current playlist, which the
 * expand and save actions take as input. A load or setCurrentPlaylist must therefore precede them.
 * A cancel arrives through onStartCommand on the main thread and sets flags that the worker checks
 * once its loader or expander returns.
 */
package com.draderen.nickyjamdailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast action name below begins with this prefix, so a receiver can
     * match on it; the extra keys do not.
     */
    private static final String ACTION_PREFIX = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.";
    /**
     * Preferences file and key holding the name of the last status, so the status outlives this
     * instance and can be read from outside it.
     */
    private static final String PREFERENCES_GROUP_KEY = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    // Parameter keys
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.nickyjamdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.example.nickyjamdailyoffical.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.nickyjamdailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.nickyjamdailyoffical.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.action.CANCEL";

    // Broadcast actions sent by this service.
    private static final String ACTION_PLAYLIST_LOADED = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.example.nickyjamdailyoffical.Audio472457.PlaylistManager.broadcast.ERROR";

    /**
     * Shared by all instances. It is set when a load or expand is broadcast, or through
     * setCurrentPlaylist, and it is read by the expand and save actions as their input.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. The loader field is reused for both
     * reading and writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }
    /**
     * Returns UNKNOWN when the key is absent. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_GROUP_KEY, Context.MODE_PRIVATE);
        if(preferences != null){
            if(preferences.contains(PREFERENCES_STATUS_KEY)){
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True only while the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        boolean is_loading = false;
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
            is_loading = true;
        }
        return is_loading;
    }


    static boolean isExpanding(ContextWrapper context){
        boolean is_expanding = false;
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.EXPANDING){
            is_expanding = true;
        }
        return is_expanding;
    }


    /**
     * True only while the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        boolean is_saving = false;
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING){
            is_saving = true;
        }
        return is_saving;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        Audio472457_PlaylistManager.currentPlaylist = newCurrentPlaylist;
    }



    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a file of any age. The 24-hour default in
     * onHandleIntent applies only to load intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Each resource id must name a string array. The filename is only the save target, used when
     * saveAfterExpanding is true; the expansion itself works on the current playlist.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null,
                context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers rely on this manager, so no intent can be handled before onCreate
        // has run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService calls this on one worker thread, one queued intent at a time. CANCEL has
     * already taken effect in onStartCommand by the time it is handled here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty or missing filename
                // moves from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can show up in three places: the service flag, the loader state set
                    // by onStartCommand, or an expander left by an earlier expand in this
                    // instance.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){
                        if(playlist != null){
                            broadcastPlaylistLoadedStatus(filename, playlist);
                        } else {
                            // A null result that was not cancelled leaves NOT_FOUND, STALE or
                            // ERROR_LOADING from loadPlaylist, and the broadcast carries that
                            // status.
                            broadcastPlaylistNotLoadedStatus(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if(playlist != null){
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing id reads as 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The flag is checked only once, before the build starts. A cancel during the
                    // build is caught through expander.isCancelled below.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if(playlist != null){
                            Resources r = getResources();
                            if(r != null){
                                // The expander takes id and title through its constructor and the
                                // other metadata through fields, then builds from the four
                                // resource arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if(expander != null){
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] track_types = r.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.genre = playlist.genre;
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
                                }
                            }
                        }
                    }
                    // This runs before the null check on expandedPlaylist, so a cancelled build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(expandedPlaylist != null){
                            // The order is: status EXPANDED, AudioService notified, then the
                            // broadcast, which also makes the playlist current. The optional save
                            // follows and moves the status on to SAVING, then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpandedStatus(expandedPlaylist);
                            if(shouldSave){
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)){
                // savePlaylist sets SAVING again itself. It turns a null current playlist or a bad
                // filename into ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)){
                // Do nothing.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expand
     * that is already running. The cancelled flag is never cleared, so any later intent handled by
     * this instance counts as cancelled. super still queues the CANCEL intent, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                cancelled = true;
                if(loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while SAVING, so a write in progress is not flagged cancelled. The
     * expander is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING){
            if (loader != null) {
                if(loader.isRunning() || loader.isPending()){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The age is the start time minus the file's timestamp. Example with maxAgeMillis 86,400,000:
     * a timestamp 7,200,000 ms before the start gives an age of 7,200,000, which is FRESH. A
     * timestamp after the start gives a negative age, which is STALE. A maxAgeMillis of 0 or less
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist if successful, otherwise null. Can update status.
        Playlist playlist = null;
        // Replacing the field here means a CANCEL from onStartCommand targets this read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.read(Audio472457_PlaylistManager.this, filename);
                // A cancelled read returns null without setting a status here, and the caller
                // reports cancellation. A failed read is ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed()){
                    long age = startTime - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.hasFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The playlist is wrapped in a new loader that replaces the loader field, so onDestroy sees
     * SAVING and leaves this writer uncancelled. A null playlist, or a null or empty filename,
     * gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(Audio472457_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSavedStatus(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then the preference. commit writes synchronously, so readStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_GROUP_KEY, Context.MODE_PRIVATE);
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads this.status, so every caller sets the status first and the broadcast tells which
     * operation failed. Either identifier is added only when it is non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent status = new Intent();
        status.setAction(ACTION_ERROR);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null){
            status.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlist_id != null){
            status.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(status);
    }

    private void broadcastPlaylistLoadedStatus(String filename, Playlist playlist){
        if(playlist != null){
            Intent loaded = new Intent();
            loaded.setAction(ACTION_PLAYLIST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loaded);
        }
    }

    private void broadcastPlaylistExpandedStatus(Playlist playlist){
        if(playlist != null){
            Intent expanded = new Intent();
            expanded.setAction(ACTION_PLAYLIST_EXPANDED);
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // As with the loaded broadcast, the playlist becomes current first, and the later save
            // and expand actions then work on the expanded playlist.
            setCurrentPlaylist(playlist);
            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expanded);
        }
    }

    private void broadcastPlaylistSavedStatus(String filename){
        Intent saved = new Intent();
        saved.setAction(ACTION_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    private void broadcastPlaylistNotLoadedStatus(String filename){
        Intent notLoaded = new Intent();
        notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart, since all three
        // reach this broadcast.
        notLoaded.putExtra(EXTRA_STATUS, status.name());
        notLoaded.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoaded);
    }
}
