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

/**
 * Loads, expands and saves playlists on a worker thread, and reports the results with local
 * broadcasts.<br><br>
 * This IntentService handles the following intents:
 * <ul>
 * <li><b>LOAD</b>: Loads a playlist from a given file on filesystem, and makes it
 * the current playlist.</li>
 * <li><b>EXPAND</b>: Builds a playlist from the current playlist and the string array resources
 * given in the intent, and makes it the current playlist. It can be saved afterwards.</li>
 * <li><b>SAVE</b>: Saves the current playlist to a given file.</li>
 * <li><b>CANCEL</b>: Cancels a running load or expansion and stops the service.</li>
 * </ul>
 * <p><b>Intent fields:</b></p>
 * <ul>
 * <li>action: The action to perform (LOAD, EXPAND, SAVE or CANCEL)</li>
 * <li>extra, key {@link #EXTRA_FILENAME}:
 * The name of the file to load (&ldquo;filename form&rdquo; &ndash; for example,
 * &ldquo;NewAgePlaylist.xml&rdquo;).</li>
 * <li>extra, key {@link #EXTRA_MAX_AGE_MILLISECS}:
 * The maximum age of the file, in milliseconds. If the file is older than this, it will be ignored.
 * If omitted, the default max age is 24 hours. If some other long value is provided, that will
 * be the max age. If the value is 0 or negative, this parameter will be ignored.</li>
 * </ul>
 */
public class Audio472461_PlaylistManager extends IntentService {

    // Intent actions. These are passed to instances of this IntentService (via an Intent's 'action'
    // field), to indicate what action the IntentService should perform.
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    // The most recently loaded or expanded playlist.
    private static Playlist sharedPlaylist = null;

    private static final String PREFS = "com.example.nickyjamdailyoffical.Audio472461.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Also written to shared preferences by setStatus, so other components can read it through
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public static String getActionPrefix() {
        return "com.example.nickyjamdailyoffical.Audio472461.PlaylistManager.";
    }

    // Extras use a prefix of their own, without the "Audio472461" part.
    private static final String EXTRA_FILENAME = "com.example.nickyjamdailyoffical.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager."
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager."
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.nickyjamdailyoffical.PlaylistManager."
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.nickyjamdailyoffical.PlaylistManager."
            + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.nickyjamdailyoffical.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.PLAYLIST_ID";


    // Sends local broadcasts with the results of the actions.
    private LocalBroadcastManager broadcaster;

    // The object which loads or saves a playlist.
    private volatile Playlist.PlaylistLoader loader;

    // The object which expands a playlist from string array resources.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread and read on the worker thread, hence volatile. The only assignment
     * sets it to true, so once set it stays set for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Creates a PlaylistManager instance. Delegates to superclass constructor, specifying name of
     * worker thread.
     */
    public Audio472461_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent one intent at a time.
        super("Audio472461_PlaylistManager");
    }

    /**
     * Creates an Intent to load a Playlist object from a given file. In the Intent's metadata,
     * sets a max age of 0, so the age of the file is not checked.
     *
     * @param context
     *            A Context for the application
     * @param filename
     *            The filename form of the file to load
     * @return The generated Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent fetchIntent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        fetchIntent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 overrides the 24 h default, so the file's age is not checked.
        fetchIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return fetchIntent;
    }

    /**
     * Creates an Intent to expand the current playlist with the tracks of the given string array
     * resources, and to save it to the given file afterwards if asked.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent expandIntent = new Intent(ACTION_EXPAND, null, context, Audio472461_PlaylistManager.class);
        expandIntent.putExtra(EXTRA_FILENAME, filename);
        expandIntent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return expandIntent;
    }

    /**
     * Loads a playlist from the given file. Returns null if the file is older than the max age
     * (when that is positive), or if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before reading, so time spent reading the file does not count
            // towards its age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            long age = now - loader.timestamp;
            // A negative age means the file's timestamp is later than now, and it is treated as
            // stale too. With a max age of 86,400,000 (24 h), a file modified 25 h ago has age
            // 90,000,000 and is not parsed. With a max age of 0 or less, the file is always
            // parsed.
            if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before the caller checks for
                // cancellation and before sharedPlaylist is assigned.
                AudioService.onPlaylistLoaded(playlist);

            }
        } catch (FileNotFoundException fe) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the IOException one or it is never reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Read the status stored to the shared preferences of the PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            String statusStr = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not an exact
            // PlaylistStatus constant name, so renaming a constant makes previously stored values
            // unreadable.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Static and unsynchronized: written from the worker thread and read from other components.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                // Receivers must register for the full action, prefix plus the broadcast name, not
                // the bare constant.
                broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // broadcaster has been initialized in onCreate
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the status of PlaylistManager to shared preferences
     *
     * @param status
     *            The new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it to fill EXTRA_STATUS.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                // commit() writes synchronously and blocks, which is tolerated because setStatus
                // runs on the worker thread.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, so the broadcast carries the status of the
        // failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcaster is only set in onCreate, so this must not be called before the service is
        // created.
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /*
     * Package members
     */

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * without a service instance and show the last stored value even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Overriding methods
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the communication channel in initialization
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the IntentService is destroyed. Also called when the current playlist is
     * processed and no new non-cancel intents have yet arrived.
     */
    @Override
    public void onDestroy() {
        // When the service is destroyed, it will mark the loader as being cancelled if its current
        // action is not SAVE.
        if ((status != PlaylistStatus.SAVING) && loader != null
                && (loader.isRunning() || loader.isPending())) {
            // A save in progress is left to finish, so a file being written is not abandoned when
            // the service is destroyed.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles incoming intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (24 h) fits in an int and is
            // widened to long. An explicit 0 disables the age check.
            long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            		1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
            // A cancellation during the load discards a playlist that was read successfully. It is
            // reported as CANCELLED_LOADING and sharedPlaylist keeps its old value.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // issue a broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // broadcaster has been initialized in onCreate.
                // We will send a status and a filename to show that the fetching will
                // fail
                broadcaster.sendBroadcast(broadcastIntent);
            }
            else {
                if (playlist != null) {
                    // issue a broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assign the existing playlist object so that when the EXPAND intent
                    // happens,
                    // the service can already use this value
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    // broadcaster has been initialized in onCreate
                    // We will send a filename to show that the fetching is work
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so the metadata and id used below stay the same even if sharedPlaylist
            // is reassigned during this run.
            Playlist currentPlaylist = sharedPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Resources r = null;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int filesResId = 0;
            int trackTypesResId = 0;
            Playlist playlist = null;
            boolean saveAfterExpand = false;
            String filename = "";
            String playlistId = currentPlaylist.id;
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so a null filename with the flag set still calls
            // savePlaylist, which then reports ERROR_SAVING.
            saveAfterExpand = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                r = getResources();
                if (r != null) {
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                            currentPlaylist.title);
                    if (expander != null) {
                        // All four resource ids are needed. A missing extra defaults to 0, which
                        // is not a valid resource id, and getStringArray throws
                        // Resources.NotFoundException for it.
                        String[] filenames = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the author, date, description and info of
                        // the current one.
                        expander.author = currentPlaylist.author;
                        expander.date = currentPlaylist.date;
                        expander.description = currentPlaylist.description;
                        expander.info = currentPlaylist.info;
                        playlist = expander.addTracks(filenames,
                                titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander can be cancelled from onStartCommand or onDestroy while build() runs,
            // so this check comes after building and before anything is published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Hand the expanded playlist to the AudioService
                AudioService.onPlaylistExpanded(playlist);

                // issue a broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assign the shared playlist object so that the Activity can use it.
                sharedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                // broadcaster has been initialized in onCreate.
                // We will send the ID of the expanded playlist
                broadcaster.sendBroadcast(broadcastIntent);
                // The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpand) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever sharedPlaylist holds now. If nothing has been loaded or expanded, it
            // is null and ERROR_SAVING is reported.
            savePlaylist(sharedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Starts the cancellation process to stop processing the playlist. Cancel intents are handled
     * as soon as they arrive, before any queued intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel is seen
            // here while the worker thread may still be busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                // Flag the cancellation, so that the worker thread does not report the results of
                // what was being processed, and cancel the loader and the expander.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service whatever else was started, and
                // leads to onDestroy, which cancels a running load or expansion but not a save.
                stopSelf();
            }
        }
        // The cancel intent is also passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
