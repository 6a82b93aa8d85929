/*
 * Builds dialog 2 for Audio472455 from parsed tag info, and the base class calls it through
 * runOnUiThread. After the base reset it fills title and path from the item, and artist, album and
 * genre from the info. It then builds the message and replaces any earlier dialog 2.
 */
package com.draderen.nickyjamdailyoffical;

final class Audio472455_ItemTrackInfoCallback implements DialogCallback {
   final Audio472455 activity;
   final AudioItem item;

   Audio472455_ItemTrackInfoCallback(Audio472455 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is dismissed before dialog 2 is shown with the gathered fields.
      this.activity.removeDialog(3);
      this.activity.resetTrackDialog();
      this.activity.trackTitle = this.item.title;
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackGenre = info.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      // Year, label and description stay empty from the reset, so appendLine leaves their lines
      // out of the message.
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      this.activity.updateTrackDialog();
      // Set only after every info field is filled.
      this.activity.trackDialogRequested = true;
      // Drops the dialog 2 cached for an earlier track, so the following showDialog(2) builds it
      // again from these fields.
      this.activity.prepareTrackDialog();
      this.activity.showDialog(2);
   }
}
