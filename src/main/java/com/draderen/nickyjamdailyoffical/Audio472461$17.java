package com.draderen.nickyjamdailyoffical;

final class Audio472461$17 implements TrackInfoCallback {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$17(Audio472461 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails) {
        // Dialog 3 is removed before playback pauses, and dialog 2 is shown last, after all info
        // fields are filled.
        audio.removeDialog(3);
        audio.doPause();
        audio.infoTitle = item.title;
        // With no details, album, genre and label become empty strings rather than keeping the
        // previous values.
        if (trackdetails != null) {
            audio.infoAlbum = trackdetails.album;
            audio.infoGenre = trackdetails.genre;
            audio.infoLabel = trackdetails.label;
        } else {
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoLabel = "";
        }
        audio.infoComment = "";
        audio.infoArtist = item.artist;
        audio.processProductDetailsResult();
        // Set after processProductDetailsResult() and before showProductDetails().
        audio.infoLoaded = true;
        audio.showProductDetails();
        audio.showDialog(2);
    }
}
