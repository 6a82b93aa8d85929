package com.draderen.nickyjamdailyoffical;

final class Audio472455$17 implements DialogCallback {
   final Audio472455 activity;
   final AudioItem item;

   Audio472455$17(Audio472455 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      // Dialog 3 is dismissed before dialog 2 is shown with the gathered fields.
      this.activity.removeDialog(3);
      Audio472455.access$5300(this.activity);
      this.activity.infoTitle = this.item.title;
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      this.activity.infoComment = "";
      this.activity.infoUrl = this.item.url;
      Audio472455.access$5100(this.activity);
      // Set only after every info field is filled.
      this.activity.infoReady = true;
      Audio472455.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
