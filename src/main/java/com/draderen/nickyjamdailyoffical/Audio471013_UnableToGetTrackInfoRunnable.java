/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the context.
 */
package com.draderen.nickyjamdailyoffical;

import android.widget.Toast;

final class Audio471013_UnableToGetTrackInfoRunnable implements Runnable {

  Audio471013_UnableToGetTrackInfoRunnable(Audio471013 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio471013 owner;
}
