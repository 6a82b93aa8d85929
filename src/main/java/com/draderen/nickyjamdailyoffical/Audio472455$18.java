package com.draderen.nickyjamdailyoffical;

final class Audio472455$18 implements Runnable {
   final Audio472455 activity;
   final AudioItem item;

   Audio472455$18(Audio472455 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * The no-info path: title and url come from the item, and all other fields are blanked so the
    * dialog shows nothing stale.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio472455.access$5300(this.activity);
      Audio472455.access$5500(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoUrl = this.item.url;
      Audio472455.access$5100(this.activity);
      // Set only after every info field is filled.
      this.activity.infoReady = true;
      this.activity.showDialog(2);
   }
}
