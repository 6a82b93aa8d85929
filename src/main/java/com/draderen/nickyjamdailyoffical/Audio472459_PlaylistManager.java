/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build intents with createLoadIntent
 * or createExpandIntent, and onHandleIntent dispatches them by action. Load and save go through
 * Playlist.PlaylistLoader, while expansion builds a new Playlist with Playlist.PlaylistExpander
 * from string-array resources. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so readStatus and the is* helpers can query it from other
 * components. The static currentPlaylist is the hand-off: a successful load or expansion stores
 * it, and expand and save read it. A cancel intent is caught in onStartCommand on the main thread
 * and flags the running loader or expander.
 */
package com.draderen.nickyjamdailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {

	// A broadcast manager for the receiver of results
	private LocalBroadcastManager broadcastManager;
	
	// Volatile fields signaling the status of this PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by load and save, and cancelled from the main thread by onStartCommand or onDestroy,
	 * hence volatile; it keeps the last loader after the work ends.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; onHandleIntent checks it after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by every service instance and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist; load, expand and setCurrentPlaylist replace it, and expand and save read
	 * it.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes load skip its staleness check, so any readable file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		// Read back in onHandleIntent together with filename to decide whether the expanded
		// playlist is written.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status last committed by setStatus, from any context; with no stored value it
	 * returns UNKNOWN, and a stored name that matches no PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				contextWrapper.getSharedPreferences(PREFS_SHARED_TAG, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
		// with a save.
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Every broadcast and intent action in this class starts with this prefix; the intent extra
	 * keys use the different TAG_ prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio472459_PlaylistManager() {
		super(TAG);
	}

	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading does not add to the computed
				// age.
				long startTime = System.currentTimeMillis();
				loader.read(this, filename);
				// A failed read is ERROR_LOADING. A cancelled one sets no status here, and
				// onHandleIntent reports CANCELLED_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if ((loader.isCancelled()) || (loader.hasFailed())) { // was cancelled or failed in a loading method
					return playlist; // playlist is null at this point
				}
				// Only a positive max age is checked. With maxAgeMillis 1000 and a timestamp 1500
				// below startTime, age is 1500 and the result is STALE; a timestamp after
				// startTime gives a negative age, also STALE.
				if (maxAgeMillis > 0) {
					long age = startTime - loader.timestamp;
					if ((age < 0) || (age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// Status becomes FRESH and AudioService is told before onHandleIntent stores the
				// playlist in currentPlaylist and broadcasts LOADED.
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// Unless the load was cancelled, onHandleIntent reports NOT_FOUND in a NOT_LOADED
				// broadcast, not as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The status stays SAVING during the write, so onDestroy leaves this loader alone; it ends as
	 * SAVED with a SAVED broadcast or ERROR_SAVING with an ERROR broadcast.
	 */
	private void save(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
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
				Intent returnIntent = new Intent();
				returnIntent.setAction(ACTION_SAVED);
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
				returnIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(returnIntent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Writes the field first and then commits the preference synchronously, so readStatus
	 * elsewhere sees the new value once this returns; the field is what broadcastError and the
	 * NOT_LOADED broadcast send.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_SHARED_TAG, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
    }
	
	/**
	 * The status extra is the current field value, so callers must call setStatus before this;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		// Signal an error result to the receivers
		Intent returnIntent = new Intent();
		returnIntent.setAction(ACTION_ERROR);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			returnIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			returnIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(returnIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it, so
		// results stay within the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader still running a save is left alone; any other running or pending loader, and
		// the expander, are marked cancelled as the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null)
					&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null)
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order, so a queued expand
		// sees the currentPlaylist left by an earlier load.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always puts 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Attempt load of a playlist
				Playlist playlist = load(filename, maxAgeMillis);

				// Cancellation wins over any status load set: the flag, or a cancelled loader or
				// expander still held by this instance, turns the result into CANCELLED_LOADING
				// and an ERROR broadcast.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Playlist could not be loaded or is too old
					Intent returnIntent = new Intent();
					returnIntent.setAction(ACTION_NOT_LOADED);
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status load left, such as NOT_FOUND, STALE or ERROR_LOADING, so
					// receivers can tell why.
					returnIntent.putExtra(EXTRA_STATUS, status.name());
					returnIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(returnIntent);
				} else {
					if (playlist != null) {
						// Signal LOADED result to the receivers
						Intent returnIntent = new Intent();
						returnIntent.setAction(ACTION_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = playlist;
						returnIntent.putExtra(EXTRA_FILENAME, filename);
						returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(returnIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist's tracks from string array resources
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion reads the shared playlist, not the intent, so a load or
				// setCurrentPlaylist must come first; its id is kept for the error broadcasts.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					// Error - nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				String initialPlaylistId = initialPlaylist.id;
				int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean saveAfterExpand = false;
				// An empty filename or a false flag means no save; a null filename with the flag
				// true still sets saveAfterExpand, and save then reports ERROR_SAVING.
				if (("".equals(filename))
				|| !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					// not saving after expanding, just return expanded playlist
				} else {
					// save after expanding
					saveAfterExpand = true;
				}

				Playlist expandedPlaylist = null;
				// A cancel received before this point stops the expansion before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, initialPlaylist.id);
					return;
				} else {

					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(fileResId);
							String[] titles = res.getStringArray(titleResId);
							String[] descriptions = res.getStringArray(descriptionResId);
							String[] trackTypes = res.getStringArray(trackTypeResId);
							// The expanded playlist keeps the original id, title, description,
							// genre, author and artwork, and takes its tracks from the four
							// resource arrays.
							expander.description = initialPlaylist.description;
							expander.genre = initialPlaylist.genre;
							expander.author = initialPlaylist.author;
							expander.artwork = initialPlaylist.artwork;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during addTracks or build wins even if a playlist was built, and
				// currentPlaylist is then not replaced.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, initialPlaylistId);
					
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						// Signal EXPANDED result to the receivers
						Intent returnIntent = new Intent();
						returnIntent.setAction(ACTION_EXPANDED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the EXPANDED broadcast and before the save, which writes
						// this expanded playlist; after a save the final status is SAVED or
						// ERROR_SAVING, not EXPANDED.
						currentPlaylist = expandedPlaylist;
						returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(returnIntent);
					}
					if (saveAfterExpand) {
						save(expandedPlaylist, filename);
					}
				} else {
					// Error - can't expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, initialPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the cached playlist with the given filename
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, save reports ERROR_SAVING
				// with an ERROR broadcast.
				save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent joins the worker queue, so a cancel reaches a
		// load or expansion that is already running.
		if ((intent != null)&& (ACTION_CANCEL.equals(intent.getAction()))
		) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // tell current load to stop
			}
			if (expander != null) {
				expander.cancel(); // tell current expansion to stop
			}
			// The cancel intent is still passed on and queued, and onHandleIntent does nothing
			// with it.
			stopSelf(); // don't process any more intents
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/////////////////////////////////////////////////////////////////////////
	// Shared constants
	/////////////////////////////////////////////////////////////////////////
	private static final String TAG = Audio472459_PlaylistManager.class.getSimpleName();

	// Action names
	private static final String ACTION_PREFIX = "com.example.nickyjamdailyoffical.Audio472459.PlaylistManager.";

	// Broadcast Receiver Actions
	private static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent Extra tags
	private static final String TAG_ = "com.example.nickyjamdailyoffical.PlaylistManager.";
	private static final String EXTRA_FILENAME = TAG_ + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = TAG_ + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = TAG_ + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = TAG_ + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = TAG_ + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = TAG_ + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = TAG_ + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = TAG_ + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = TAG_ + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * readStatus and setStatus must both use this file name and the PREF_STATUS key.
	 */
	private static final String PREFS_SHARED_TAG = "com.example.nickyjamdailyoffical.Audio472459.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

	private static final long ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;

}
