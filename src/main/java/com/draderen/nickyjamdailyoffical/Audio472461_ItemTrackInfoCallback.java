package com.draderen.nickyjamdailyoffical;

final class Audio472461_ItemTrackInfoCallback implements DialogCallback {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461_ItemTrackInfoCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the reset, and dialog 2 is shown last, after all info
        // fields are filled.
        audio.removeDialog(3);
        audio.resetTrackDialog();
        audio.trackTitle = item.title;
        // With no track info, album, genre and label become empty strings rather than keeping the
        // previous values.
        if (trackInfo != null) {
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
            audio.trackLabel = trackInfo.label;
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
