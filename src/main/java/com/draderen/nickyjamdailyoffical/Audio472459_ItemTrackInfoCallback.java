/*
 * Fills dialog 2 for Audio472459 from parsed tag info, and the base class calls it through
 * runOnUiThread. Title and path come from the item, and artist, album and genre come from the
 * info, or are blank when it is null. Year, label and description stay empty from the reset.
 */
package com.draderen.nickyjamdailyoffical;

final class Audio472459_ItemTrackInfoCallback implements DialogCallback {
    final Audio472459 audio;
    final AudioItem item;

    Audio472459_ItemTrackInfoCallback(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        // Dialog 3 is removed first. All track fields are filled before trackDialogRequested is set
        // and dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackDialog();
        audio.trackTitle = item.title;
        if (details != null) {
            audio.trackArtist = details.artist;
            audio.trackAlbum = details.album;
            audio.trackGenre = details.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateTrackDialog();
        audio.trackDialogRequested = true;
        // Drops the dialog 2 built for an earlier track, so showDialog(2) rebuilds it with this
        // title and message.
        audio.prepareTrackDialog();
        audio.showDialog(2);
    }
}
