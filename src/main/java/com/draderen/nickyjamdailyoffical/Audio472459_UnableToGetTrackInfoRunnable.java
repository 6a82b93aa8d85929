/*
 * Ends the wait for an Audio472459 track whose file could not be read or whose tag could not be
 * parsed. It closes progress dialog 3 and shows a long toast.
 */
package com.draderen.nickyjamdailyoffical;

import android.widget.Toast;

final class Audio472459_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio472459 audio;

    Audio472459_UnableToGetTrackInfoRunnable(Audio472459 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
