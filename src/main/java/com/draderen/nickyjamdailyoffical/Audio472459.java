/*
 * Gives the Audio472457 screen the Audio472459_PlaylistManager for loading, expanding, action
 * names and playlist storage. It also gives the screen its own listener, callback and runnables,
 * which show title, path, artist, album and genre. Each factory call wraps this activity and the
 * tapped item in a new object. The base class keeps the tap, read and dialog sequence.
 */
package com.draderen.nickyjamdailyoffical;

import android.content.Intent;

/**
 * The Audio472457 screen, run through its own playlist manager and its own track info classes.
 */
public class Audio472459 extends Audio472457 {

	@Override
	Intent createLoadIntent(final String filename) {
		// The base passes "Audio472459.xml" here, taken from this class's simple name.
		return Audio472459_PlaylistManager.createLoadIntent( this, filename );
	}

	@Override
	Intent createExpandIntent(final String filename, final int filesResId, final int titlesResId, final int descriptionsResId,
			final int trackTypesResId, final boolean saveAfterExpanding) {
		return Audio472459_PlaylistManager.createExpandIntent( this, filename, filesResId, titlesResId, descriptionsResId,
				trackTypesResId, saveAfterExpanding );
	}

	@Override
	String getActionPrefix() {
		return Audio472459_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		// The base onCreate lists a non-null playlist at once and starts the load service on null.
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist( playlist );
	}

	@Override
	DataCallback.Listener createResultListener(final AudioItem item) {
		return new Audio472459_ItemResultListener( this, item );
	}

	@Override
	DialogCallback createTrackInfoCallback(final AudioItem item) {
		return new Audio472459_ItemTrackInfoCallback( this, item );
	}

	@Override
	Runnable createShowItemRunnable(final AudioItem item) {
		// Posted by the base class when the file was read but has no ID3v2 tag.
		return new Audio472459_ShowItemRunnable( this, item );
	}

	@Override
	Runnable createUnableRunnable() {
		return new Audio472459_UnableToGetTrackInfoRunnable( this );
	}

}
