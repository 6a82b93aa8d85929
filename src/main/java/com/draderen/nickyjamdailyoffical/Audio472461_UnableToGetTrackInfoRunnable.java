/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Audio472461 instance as the toast's Context.
 */
package com.draderen.nickyjamdailyoffical;

import android.widget.Toast;

final class Audio472461_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio472461 audio;

    Audio472461_UnableToGetTrackInfoRunnable(Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
