/*
 * Removes the activity's dialog 3 and shows a toast saying that track information could not be
 * read.
 */
package com.draderen.nickyjamdailyoffical;

import android.widget.Toast;

final class Audio472455_UnableToGetTrackInfoRunnable implements Runnable {
   final Audio472455 activity;

   Audio472455_UnableToGetTrackInfoRunnable(Audio472455 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
