/*
 * Receives data callbacks for one AudioItem, storing status text on the Audio472457 instance for
 * two state codes and passing the final result, paired with that item, to its onResultComplete.
 */
package com.draderen.nickyjamdailyoffical;

final class ItemResultListener implements DataCallback.Listener {

	final Audio472457 audio;
	final AudioItem item;

	ItemResultListener(final Audio472457 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStatus(final String detail, final int state) {
		// Only states -3 and -1 keep the detail; every other state is ignored.
		switch ( state ) {
		case -3:
		case -1:
			audio.lastStatusMessage = detail;
			break;
		}
	}

	@Override
	public final void onResult(final DataResult result) {
		audio.onResultComplete( item, result );
	}

}
