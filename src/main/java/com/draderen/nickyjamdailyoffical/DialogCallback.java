package com.draderen.nickyjamdailyoffical;

/**
 * Receives the track info read for a track, on the UI thread.
 */
interface DialogCallback {

	void onTrackInfo(TrackInfo trackInfo);

}
