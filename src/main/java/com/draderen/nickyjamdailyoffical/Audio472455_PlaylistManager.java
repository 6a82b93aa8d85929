/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a file through a PlaylistLoader,
 * rejects it when it is older than the requested age, and stores the result in the static current
 * playlist. An EXPAND builds a new playlist from that current one plus four string-array
 * resources, and can then save it; a SAVE writes the current playlist back through a loader. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. A CANCEL is caught in
 * onStartCommand on the calling thread, where it flags the worker and cancels the active loader or
 * expander.
 */
package com.draderen.nickyjamdailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
	/**
	 * Passed by createLoadIntent; loadPlaylist checks age only when the limit is above zero, so
	 * this value turns the staleness check off for those loads.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = (0);

	// Used when a load request carries no maximum age: one day.
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = ( 24L /* hours */ * 60 * 60 * 1000 );

	/**
	 * Names the private preferences file whose "STATUS" key is written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager";

	/**
	 * Static, so the playlist outlives each service instance: EXPAND and SAVE work on whatever a
	 * prior LOAD, EXPAND or setCurrentPlaylist left here, and null makes them report an error.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set in onCreate; every broadcast path depends on it being non-null.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker; broadcast extras carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		final var prefix = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.";

		return prefix;
	}

	public static final String ACTION_LOAD = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.example.nickyjamdailyoffical.Audio472455.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.example.nickyjamdailyoffical.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.example.nickyjamdailyoffical.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.nickyjamdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.nickyjamdailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.nickyjamdailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread by a CANCEL and read by the worker between steps; loader and
	 * expander are volatile for the same reason, since the main thread cancels whichever one the
	 * worker created.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The load intent always carries a zero maximum age, so the one-day default in onHandleIntent
	 * applies only to LOAD intents built elsewhere without that extra.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final var intent = new Intent( Audio472455_PlaylistManager.ACTION_LOAD, null, context, Audio472455_PlaylistManager.class );

		intent.putExtra( Audio472455_PlaylistManager.EXTRA_FILENAME, filename );
		intent.putExtra( Audio472455_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio472455_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS );

		return intent;
	}

	/**
	 * The four ids must name string-array resources; onHandleIntent reads each with getStringArray
	 * and hands them to the expander in this order.
	 */
	static Intent createExpandIntent(final Context context, final String filename, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final boolean saveAfterExpanding) {
		final var intent = new Intent( Audio472455_PlaylistManager.ACTION_EXPAND, null, context, Audio472455_PlaylistManager.class );

		intent.putExtra( Audio472455_PlaylistManager.EXTRA_FILENAME, filename );
		intent.putExtra( Audio472455_PlaylistManager.EXTRA_FILES_RES_ID, filesResId );
		intent.putExtra( Audio472455_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId );
		intent.putExtra( Audio472455_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId );
		intent.putExtra( Audio472455_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId );
		intent.putExtra( Audio472455_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding );

		return intent;
	}

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * Runs on the main thread before the intent is queued, which is how a CANCEL reaches a request
	 * already running in onHandleIntent; every intent, CANCEL included, is still passed on to the
	 * queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ( intent != null ) {
			final var action = intent.getAction();
			if ( Audio472455_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * The loader is left alone while SAVING because savePlaylist reuses the loader field for
	 * writing, so a write in progress is not marked cancelled; otherwise a running or pending
	 * loader or expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) && ( loader.isRunning() || loader.isPending() ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( ( expander != null ) && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if ( intent != null ) {
			final var action = intent.getAction();

			if ( Audio472455_PlaylistManager.ACTION_LOAD.equals( action ) ) {
				// Recorded before any check so readStatus and isLoading see LOADING while the file
				// is read.
				setStatus( PlaylistStatus.LOADING );

				final var filename = intent.getStringExtra( Audio472455_PlaylistManager.EXTRA_FILENAME );

				// A value of zero or less disables the age check in loadPlaylist.
				final var maxAgeInMilliseconds = intent.getLongExtra( Audio472455_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio472455_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS );

				Playlist playlist = null;

				if ( ( filename != null ) && ( ! "".equals( filename ) ) ) {
					playlist = loadPlaylist( filename, maxAgeInMilliseconds );

					// Any of three cancel signals wins over the loaded result, so a playlist read
					// just before a CANCEL is dropped rather than stored.
					if ( ! cancelled && ( ( loader == null ) || ( ! loader.isCancelled() ) ) && ( ( expander == null ) || ( ! expander.isCancelled() ) ) ) {
						if ( playlist != null ) {
							Audio472455_PlaylistManager.currentPlaylist = playlist;

							final var broadcast = new Intent();

							broadcast.setAction( Audio472455_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							broadcast.putExtra( Audio472455_PlaylistManager.EXTRA_FILENAME, filename );
							broadcast.putExtra( Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id );

							broadcastManager.sendBroadcast( broadcast );
						} else {
							// A null playlist keeps the status loadPlaylist set, such as STALE or
							// NOT_FOUND, and the broadcast carries it so receivers can tell why.
							final var broadcast = new Intent();

							broadcast.setAction( Audio472455_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							broadcast.putExtra( Audio472455_PlaylistManager.EXTRA_STATUS, status.name() );
							broadcast.putExtra( Audio472455_PlaylistManager.EXTRA_FILENAME, filename );

							broadcastManager.sendBroadcast( broadcast );
						}
					} else {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else {
				if ( Audio472455_PlaylistManager.ACTION_EXPAND.equals( action ) ) {
					setStatus( PlaylistStatus.EXPANDING );

					final var currentPlaylist = getCurrentPlaylist();

					if ( currentPlaylist != null ) {
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;

						var newPlaylist = (Playlist) null;

						// Captured before expanding so error broadcasts still name the source
						// playlist when no new one is built.
						final var currentPlaylistId = currentPlaylist.id;

						Resources resources = null;

						final var filesResId = intent.getIntExtra( Audio472455_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
						final var titlesResId = intent.getIntExtra( Audio472455_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
						final var descriptionsResId = intent.getIntExtra( Audio472455_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
						final var trackTypesResId = intent.getIntExtra( Audio472455_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
						var filename = intent.getStringExtra( Audio472455_PlaylistManager.EXTRA_FILENAME );
						// A filename of "" turns saving off whatever the extra says; any other
						// filename follows the extra, which defaults to false.
						final var saveAfterExpanding = ( ( ! "".equals(filename) ) && intent.getBooleanExtra( Audio472455_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false ) );

						// A CANCEL that arrived while this request waited in the queue stops it
						// before any resource is read.
						if ( cancelled ) {
							setStatus( PlaylistStatus.CANCELLED_EXPANDING );
							broadcastError( (String) null, currentPlaylist.id );
							return;
						} else {
							if ( ( currentPlaylist != null ) && ( ( resources = getResources() ) != null ) ) {
								expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );

								if ( expander != null ) {
									files = resources.getStringArray( filesResId );
									titles = resources.getStringArray( titlesResId );
									descriptions = resources.getStringArray( descriptionsResId );
									trackTypes = resources.getStringArray( trackTypesResId );

									// The expander starts from the current playlist's id, title
									// and metadata, then receives the four arrays in order: files,
									// titles, descriptions, track types.
									expander.description = currentPlaylist.description;
									expander.version = currentPlaylist.version;
									expander.author = currentPlaylist.author;
									expander.language = currentPlaylist.language;

									newPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
								}
							}
						}

						// Cancellation is checked before the result, so a playlist built after the
						// expander was cancelled is discarded.
						if ( ( expander != null ) && ( expander.isCancelled() ) ) {
							setStatus( PlaylistStatus.CANCELLED_EXPANDING );
							broadcastError( (String) null, currentPlaylistId );
						} else if ( newPlaylist != null ) {
							setStatus( PlaylistStatus.EXPANDED );
							// AudioService is told before the static current playlist is replaced
							// and before receivers hear of it.
							AudioService.onPlaylistExpanded( newPlaylist );

							Audio472455_PlaylistManager.currentPlaylist = newPlaylist;

							final var broadcast = new Intent();

							broadcast.setAction( Audio472455_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							broadcast.putExtra( Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id );

							broadcastManager.sendBroadcast( broadcast );

							// Saving runs on this worker after the EXPANDED broadcast and moves
							// the status on to SAVED or ERROR_SAVING.
							if ( saveAfterExpanding ) {
								savePlaylist( newPlaylist, filename );
							}
						} else {
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( (String) null, currentPlaylistId );
						}
					} else {
						// Without a current playlist there is nothing to expand, so the error
						// carries neither filename nor id.
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( (String) null, (String) null );
					}
				} else {
					if ( Audio472455_PlaylistManager.ACTION_SAVE.equals( action ) ) {
						// savePlaylist sets SAVING again and itself reports ERROR_SAVING when the
						// current playlist or the filename is missing.
						setStatus( PlaylistStatus.SAVING );
						savePlaylist( Audio472455_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra( Audio472455_PlaylistManager.EXTRA_FILENAME ) );
					} else {
						if ( Audio472455_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
							// Handled in onStartCommand.
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the playlist only when the read neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null with the reason left in status, and a cancelled read
	 * without failure leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if ( loader != null ) {
			try {
				// Taken before the read so the time spent reading is not counted toward the file's
				// age.
				final var nowInMilliseconds = System.currentTimeMillis();

				loader.read( this, filename );

				if ( ( ! loader.isCancelled() ) && ( ! loader.hasFailed() ) ) {
					final var AgeInMilliseconds = ( nowInMilliseconds - loader.timestamp );

					// With maxAge 86,400,000 and now minus timestamp 100,000 the playlist is
					// FRESH; a timestamp later than now gives a negative age and counts as STALE;
					// a maxAge of 0 skips both tests.
					if ( ( maxAgeInMilliseconds > 0 ) && ( ( AgeInMilliseconds < 0 ) || ( AgeInMilliseconds > maxAgeInMilliseconds ) ) ) {
						setStatus( PlaylistStatus.STALE );
						playlist = null;
					} else {
						playlist = loader.toPlaylist( this );

						setStatus( PlaylistStatus.FRESH );

						// AudioService is notified on the worker as soon as a fresh playlist
						// exists, before onHandleIntent decides whether cancellation discards it.
						AudioService.onPlaylistLoaded( playlist );
					}
				} else if ( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch (final FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last stored by setStatus, which may come from an earlier service
	 * instance, or UNKNOWN when none was stored; the stored text goes through valueOf, so it must
	 * be a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		var status = PlaylistStatus.UNKNOWN;

		final var sharedPreferences = contextWrapper.getSharedPreferences( Audio472455_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE );

		if ( ( sharedPreferences != null ) && ( sharedPreferences.contains( "STATUS" ) ) ) {
			status = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

	/**
	 * Writes through a PlaylistLoader wrapping the playlist, reusing the loader field that
	 * onDestroy spares while SAVING. Success sends PLAYLIST_SAVED and returns early; invalid input
	 * or a failed write falls through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ( ( playlist != null ) && ( filename != null ) && ( ! "".equals( filename ) ) ) {
			setStatus( PlaylistStatus.SAVING );

			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null ) {
				return;
			}

			try {
				loader.write( this, filename );
				setStatus( PlaylistStatus.SAVED );
				Intent broadcast = new Intent();

				broadcast.setAction( Audio472455_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( Audio472455_PlaylistManager.EXTRA_FILENAME, filename );

				broadcastManager.sendBroadcast( broadcast );

				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after sees
	 * the new value; the field also feeds the EXTRA_STATUS of later broadcasts.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final var sharedPreferences = this.getSharedPreferences( Audio472455_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE );

		if ( sharedPreferences != null ) {
			final var sharedPreferencesEditor = sharedPreferences.edit();

			if ( sharedPreferencesEditor != null ) {
				sharedPreferencesEditor.putString( "STATUS", status.name() );
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final var broadcast = new Intent();

		broadcast.setAction( Audio472455_PlaylistManager.BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( Audio472455_PlaylistManager.EXTRA_STATUS, status.name() );

		if ( filename != null ) {
			broadcast.putExtra( Audio472455_PlaylistManager.EXTRA_FILENAME, filename );
		}

		if ( playlistId != null ) {
			broadcast.putExtra( Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
		}

		broadcastManager.sendBroadcast( broadcast );
	}

	static Playlist getCurrentPlaylist() {
		return Audio472455_PlaylistManager.currentPlaylist;
	}

	/**
	 * Each helper reads the stored status, not the field, so it works without a running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving; an expand can end in a save.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final var status = readStatus( context );
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSaving(final ContextWrapper context) {
		final var status = readStatus( context );
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio472455_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
