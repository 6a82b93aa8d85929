/*
 * Lists the titles of the screen's playlist and, when a title is tapped, reads that track's file
 * from the app's assets, parses its ID3v2 tag with mp3agic, and shows the fields in alert dialog
 * 2. onCreate registers a local receiver for three playlist actions, then shows a playlist the
 * manager already holds or asks a service to load one. A tap shows progress dialog 3 and starts a
 * DataCallback. Its listener calls onResultComplete off the UI thread, which posts one of three UI
 * runnables. Those write the shared track fields, build trackMessage, set trackDialogRequested and
 * call showDialog(2), since onCreateDialog reads all of these.
 */
package com.draderen.nickyjamdailyoffical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the screen's playlist and shows a tapped track's info in dialog 2. The other screens
 * extend this one and override only their playlist manager and their track info classes.
 */
public class Audio472457 extends ListActivity {

	private static final String TAG = "Audio472457";

	/**
	 * Track fields written on the UI thread by the screen's track info classes and joined by
	 * updateTrackDialog. resetTrackDialog sets them to "" before each track.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackGenre = "";
	String trackLabel = "";
	String trackComment = "";
	String trackPath = "";
	String trackDescription = "";
	/**
	 * Gate for onCreateDialog(2). It is false after resetTrackDialog and true once the fields for
	 * a track are filled.
	 */
	boolean trackDialogRequested;
	/**
	 * Set by a result listener's onStatus and read only for the warning logged on a null result.
	 * resetTrackDialog does not clear it.
	 */
	String lastStatusMessage;

	/**
	 * Body of dialog 2, rebuilt by updateTrackDialog from the non-empty fields.
	 */
	private String trackMessage = "";
	/**
	 * The playlist now on screen, which onListItemClick uses to turn a list position back into its
	 * item.
	 */
	private Playlist playlist;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// For any other registered action, the list is refreshed from getCurrentPlaylist. With
			// a null playlist the list is left as it was.
			if ( ( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ).equals( intent.getAction() ) ) {
				// No saved playlist: build it from the arrays and save it for the next start.
				setCurrentPlaylist( new Playlist.PlaylistExpander( getPlaylistId(), getTitle().toString() ).build() );
				// With saveAfterExpanding true, the service is asked to fill the playlist from the
				// four resource arrays and save it as "<screen>.xml". The list is shown when a
				// later broadcast reaches the else branch.
				startService( createExpandIntent( getPlaylistId() + ".xml", R.array.playlist_files, R.array.playlist_titles,
						R.array.playlist_descriptions, R.array.playlist_track_types, true ) );
			} else if ( getCurrentPlaylist() != null ) {
				showTracks( getCurrentPlaylist() );
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		final IntentFilter filter = new IntentFilter();
		// Every action carries this screen's manager prefix, for example getActionPrefix() +
		// "broadcast.PLAYLIST_LOADED".
		filter.addAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
		filter.addAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
		filter.addAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		// The receiver is registered before the load service starts, so a broadcast sent for this
		// load is not missed.
		LocalBroadcastManager.getInstance( this ).registerReceiver( playlistReceiver, filter );
		// A playlist the manager already holds is shown without a service round-trip. Otherwise
		// the service loads "<simple class name>.xml", which is "Audio472457.xml" for this class.
		if ( getCurrentPlaylist() != null ) {
			showTracks( getCurrentPlaylist() );
		} else {
			startService( createLoadIntent( getPlaylistId() + ".xml" ) );
		}
	}

	@Override
	protected void onDestroy() {
		// Once unregistered, LocalBroadcastManager no longer holds the receiver, which calls back
		// into this activity.
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( playlistReceiver );
		super.onDestroy();
	}

	/**
	 * Each screen has a playlist of its own, named after the screen.
	 */
	private String getPlaylistId() {
		// getClass() is the runtime class, so code inherited by Audio472459 returns "Audio472459"
		// and that screen gets a file of its own.
		return getClass().getSimpleName();
	}

	private void showTracks(final Playlist playlist) {
		// Kept so the adapter positions built below match the indexes of playlist.tracks.
		this.playlist = playlist;
		final List<String> titles = new ArrayList<>();
		for ( AudioItem item : playlist.tracks ) {
			titles.add( item.title );
		}
		// Titles are added in track order, so list position n is playlist.tracks.get(n).
		setListAdapter( new ArrayAdapter<>( this, android.R.layout.simple_list_item_1, titles ) );
	}

	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		final AudioItem item = playlist.tracks.get( position );
		// Progress dialog 3 stays up until one of the three result runnables removes it.
		showDialog( 3 );
		// The listener carries the item, so the result reaches onResultComplete with the track it
		// was read for.
		new DataCallback( getAssets(), item.path, createResultListener( item ) ).start();
	}

	/**
	 * Called on the reading thread; the runnable or callback it picks runs on the UI thread.
	 */
	void onResultComplete(final AudioItem item, final DataResult result) {
		// A null result is a failed read. The warning shows whatever onStatus stored last.
		if ( result == null ) {
			Log.w( TAG, "Unable to read " + item.path + ": " + lastStatusMessage );
			runOnUiThread( createUnableRunnable() );
			return;
		}
		final ID3v2 tag;
		try {
			// A file with no ID3v2 tag still shows the item's own fields through the show-item
			// runnable. Unsupported or invalid tags are logged and end in the toast.
			tag = ID3v2TagFactory.createTag( result.data );
		} catch ( NoSuchTagException e ) {
			runOnUiThread( createShowItemRunnable( item ) );
			return;
		} catch ( UnsupportedTagException | InvalidDataException e ) {
			Log.w( TAG, "Unable to read the tag of " + item.path, e );
			runOnUiThread( createUnableRunnable() );
			return;
		}
		// TrackInfo is built here on the reading thread. Only the chosen callback writes the
		// activity's fields, and it does so on the UI thread.
		final TrackInfo trackInfo = new TrackInfo( tag.getArtist(), tag.getAlbum(), tag.getYear(), tag.getGenreDescription(), tag.getPublisher() );
		final DialogCallback callback = createTrackInfoCallback( item );
		// The lambda captures the final trackInfo and callback, so this thread writes no activity
		// state.
		runOnUiThread( () -> callback.onTrackInfo( trackInfo ) );
	}

	/**
	 * Clears the track fields, so no earlier track's text is left for fields a screen does not set.
	 */
	void resetTrackDialog() {
		// While the flag is false, onCreateDialog(2) returns null until a track info class sets it
		// again.
		trackDialogRequested = false;
		trackTitle = "";
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackGenre = "";
		trackLabel = "";
		trackComment = "";
		trackPath = "";
		trackDescription = "";
		trackMessage = "";
	}

	/**
	 * Puts each non-empty track field on a line of its own, with its label.
	 */
	void updateTrackDialog() {
		// Empty fields add no line. For example, with only artist and path set, the message is two
		// formatted lines joined by one '\n'.
		final StringBuilder message = new StringBuilder();
		appendLine( message, R.string.track_artist, trackArtist );
		appendLine( message, R.string.track_album, trackAlbum );
		appendLine( message, R.string.track_year, trackYear );
		appendLine( message, R.string.track_genre, trackGenre );
		appendLine( message, R.string.track_label, trackLabel );
		appendLine( message, R.string.track_comment, trackComment );
		appendLine( message, R.string.track_description, trackDescription );
		appendLine( message, R.string.track_path, trackPath );
		trackMessage = message.toString();
	}

	private void appendLine(final StringBuilder message, final int labelId, final String value) {
		if ( !TextUtils.isEmpty( value ) ) {
			// The '\n' goes before every line except the first, so the message has no leading or
			// trailing newline.
			if ( message.length() > 0 ) {
				message.append( '\n' );
			}
			// getString formats the label resource with the value as its argument.
			message.append( getString( labelId, value ) );
		}
	}

	/**
	 * Drops the dialog built for an earlier track, so showDialog(2) builds one for this track.
	 */
	void prepareTrackDialog() {
		// removeDialog discards the managed dialog, so the next showDialog(2) calls onCreateDialog
		// again with the new title and message.
		removeDialog( 2 );
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch ( id ) {
		case 2:
			// A screen restored with no track asked for shows no dialog 2.
			if ( !trackDialogRequested ) {
				return null;
			}
			// Title and message are read only here, when the dialog is built, which is why
			// prepareTrackDialog must drop any older one first.
			return new AlertDialog.Builder( this ).setTitle( trackTitle ).setMessage( trackMessage )
					.setPositiveButton( android.R.string.ok, null ).create();
		case 3:
			// Shown while a track is being read, and closed with removeDialog(3) by each result
			// runnable.
			final ProgressDialog progress = new ProgressDialog( this );
			progress.setIndeterminate( true );
			return progress;
		}
		// Ids other than 2 and 3 go to the platform's default.
		return super.onCreateDialog( id );
	}

	/**
	 * Default hooks for this screen. The subclasses here override all nine to use their own
	 * manager and classes.
	 */
	Intent createLoadIntent(final String filename) {
		return Audio472457_PlaylistManager.createLoadIntent( this, filename );
	}

	Intent createExpandIntent(final String filename, final int filesResId, final int titlesResId, final int descriptionsResId,
			final int trackTypesResId, final boolean saveAfterExpanding) {
		return Audio472457_PlaylistManager.createExpandIntent( this, filename, filesResId, titlesResId, descriptionsResId,
				trackTypesResId, saveAfterExpanding );
	}

	String getActionPrefix() {
		return Audio472457_PlaylistManager.getActionPrefix();
	}

	Playlist getCurrentPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	void setCurrentPlaylist(final Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist( playlist );
	}

	/**
	 * A new object for every tap keeps each item bound to its own read.
	 */
	DataCallback.Listener createResultListener(final AudioItem item) {
		return new ItemResultListener( this, item );
	}

	DialogCallback createTrackInfoCallback(final AudioItem item) {
		return new ItemTrackInfoCallback( this, item );
	}

	Runnable createShowItemRunnable(final AudioItem item) {
		return new ShowItemRunnable( this, item );
	}

	Runnable createUnableRunnable() {
		return new UnableToGetTrackInfoRunnable( this );
	}

}
