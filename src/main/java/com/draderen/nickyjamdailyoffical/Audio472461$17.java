package com.draderen.nickyjamdailyoffical;

final class Audio472461$17 implements DialogCallback {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$17(Audio472461 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackdetails) {
        // Dialog 3 is removed before the reset, and dialog 2 is shown last, after all info
        // fields are filled.
        audio.removeDialog(3);
        audio.resetTrackDialog();
        audio.trackTitle = item.title;
        // With no details, album, genre and label become empty strings rather than keeping the
        // previous values.
        if (trackdetails != null) {
            audio.trackAlbum = trackdetails.album;
            audio.trackGenre = trackdetails.genre;
            audio.trackLabel = trackdetails.label;
        } else {
            audio.trackAlbum = "";
            audio.trackGenre = "";
            audio.trackLabel = "";
        }
        audio.trackComment = "";
        audio.trackArtist = item.artist;
        audio.updateTrackDialog();
        // Set after updateTrackDialog() and before prepareTrackDialog().
        audio.trackDialogRequested = true;
        audio.prepareTrackDialog();
        audio.showDialog(2);
    }
}
