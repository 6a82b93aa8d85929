/*
 * Shows the track dialog for one AudioItem using only its title and path, with artist, album, year
 * and comment blank, after removing dialog 3; unlike ItemTrackInfoCallback, prepareTrackDialog
 * runs before the fields are set.
 */
package com.draderen.nickyjamdailyoffical;

final class ShowItemRunnable implements Runnable {

	final Audio472457 audio;
	final AudioItem item;

	ShowItemRunnable(final Audio472457 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog( 3 );
		audio.resetTrackDialog();
		audio.prepareTrackDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		audio.updateTrackDialog();
		audio.trackDialogRequested = true;
		audio.showDialog( 2 );
	}

}
