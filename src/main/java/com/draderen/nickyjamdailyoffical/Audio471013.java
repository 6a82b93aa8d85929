/*
 * Answers each hook of the Audio472457 screen with a one-line delegation. Playlist intents, the
 * broadcast action prefix and the stored playlist go to the static methods of
 * Audio471013_PlaylistManager. Every tapped item gets a fresh listener, callback or runnable bound
 * to this activity and that item. The base class decides when each hook runs, so this class
 * changes only where the playlist lives and how dialog 2 is filled.
 */
package com.draderen.nickyjamdailyoffical;

import android.content.Intent;

/**
 * The Audio472457 screen, run through its own playlist manager and its own track info classes.
 */
public class Audio471013 extends Audio472457 {

	@Override
	Intent createLoadIntent(final String filename) {
		// The base class passes getPlaylistId() + ".xml", which for this class is
		// "Audio471013.xml", so the screen loads a file of its own.
		return Audio471013_PlaylistManager.createLoadIntent( this, filename );
	}

	@Override
	Intent createExpandIntent(final String filename, final int filesResId, final int titlesResId, final int descriptionsResId,
			final int trackTypesResId, final boolean saveAfterExpanding) {
		return Audio471013_PlaylistManager.createExpandIntent( this, filename, filesResId, titlesResId, descriptionsResId,
				trackTypesResId, saveAfterExpanding );
	}

	@Override
	String getActionPrefix() {
		return Audio471013_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		// The base onCreate shows a non-null playlist from here at once and starts the load
		// service only when this returns null.
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist( playlist );
	}

	@Override
	DataCallback.Listener createResultListener(final AudioItem item) {
		// A new listener for every tap keeps the read result tied to the item that was tapped.
		return new Audio471013_ItemResultListener( this, item );
	}

	@Override
	DialogCallback createTrackInfoCallback(final AudioItem item) {
		return new Audio471013_ItemTrackInfoCallback( this, item );
	}

	@Override
	Runnable createShowItemRunnable(final AudioItem item) {
		return new Audio471013_ShowItemRunnable( this, item );
	}

	@Override
	Runnable createUnableRunnable() {
		return new Audio471013_UnableToGetTrackInfoRunnable( this );
	}

}
