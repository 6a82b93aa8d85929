/*
 * Fills the track dialog fields of Audio472457 from one AudioItem and the track info delivered
 * through the callback, after removing dialog 3, then prepares and shows dialog 2.
 */
package com.draderen.nickyjamdailyoffical;

final class ItemTrackInfoCallback implements DialogCallback {

	final Audio472457 audio;
	final AudioItem item;

	ItemTrackInfoCallback(final Audio472457 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog( 3 );
		audio.resetTrackDialog();
		audio.trackTitle = item.title;
		// A null info blanks artist, album and year; the title and path still come from the item,
		// and the comment is always blank.
		if ( trackInfo != null ) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.path;
		audio.updateTrackDialog();
		audio.trackDialogRequested = true;
		audio.prepareTrackDialog();
		audio.showDialog( 2 );
	}

}
