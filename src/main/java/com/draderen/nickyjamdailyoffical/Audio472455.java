/*
 * Routes the Audio472457 screen through Audio472455_PlaylistManager for playlist loading,
 * expanding, action names and storage. Its track info classes fill title, path, artist, album and
 * genre, where the other screens use different fields. Each factory method builds a new object
 * around this activity and the given item. The base class still drives the flow from tap to
 * progress dialog, tag read and dialog 2.
 */
package com.draderen.nickyjamdailyoffical;

import android.content.Intent;

/**
 * The Audio472457 screen, run through its own playlist manager and its own track info classes.
 */
public class Audio472455 extends Audio472457 {

	@Override
	Intent createLoadIntent(final String filename) {
		// For this class the base passes "Audio472455.xml", from the simple class name.
		return Audio472455_PlaylistManager.createLoadIntent( this, filename );
	}

	@Override
	Intent createExpandIntent(final String filename, final int filesResId, final int titlesResId, final int descriptionsResId,
			final int trackTypesResId, final boolean saveAfterExpanding) {
		return Audio472455_PlaylistManager.createExpandIntent( this, filename, filesResId, titlesResId, descriptionsResId,
				trackTypesResId, saveAfterExpanding );
	}

	@Override
	String getActionPrefix() {
		return Audio472455_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		// Only a null return sends the base onCreate to the load service.
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist( playlist );
	}

	@Override
	DataCallback.Listener createResultListener(final AudioItem item) {
		return new Audio472455_ItemResultListener( this, item );
	}

	@Override
	DialogCallback createTrackInfoCallback(final AudioItem item) {
		return new Audio472455_ItemTrackInfoCallback( this, item );
	}

	@Override
	Runnable createShowItemRunnable(final AudioItem item) {
		// The no-tag path is used when the file has no ID3v2 tag but was read successfully.
		return new Audio472455_ShowItemRunnable( this, item );
	}

	@Override
	Runnable createUnableRunnable() {
		return new Audio472455_UnableToGetTrackInfoRunnable( this );
	}

}
