package com.draderen.nickyjamdailyoffical;

final class Audio472461$18 implements Runnable {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$18(Audio472461 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.doPause();
        // Unlike the callback path, showProductDetails() runs here before the info fields are
        // filled and before infoLoaded is set.
        audio.showProductDetails();
        audio.infoTitle = item.title;
        // With no details, every info field except title and artist is cleared.
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoLabel = "";
        audio.infoComment = "";
        audio.infoArtist = item.artist;
        audio.processProductDetailsResult();
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
