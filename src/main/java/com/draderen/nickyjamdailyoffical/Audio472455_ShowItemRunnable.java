package com.draderen.nickyjamdailyoffical;

final class Audio472455_ShowItemRunnable implements Runnable {
   final Audio472455 activity;
   final AudioItem item;

   Audio472455_ShowItemRunnable(Audio472455 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * The no-info path: title and path come from the item, and all other fields are blanked so the
    * dialog shows nothing stale.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetTrackDialog();
      this.activity.prepareTrackDialog();
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      this.activity.updateTrackDialog();
      // Set only after every info field is filled.
      this.activity.trackDialogRequested = true;
      this.activity.showDialog(2);
   }
}
