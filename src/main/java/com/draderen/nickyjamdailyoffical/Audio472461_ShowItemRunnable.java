package com.draderen.nickyjamdailyoffical;

final class Audio472461_ShowItemRunnable implements Runnable {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461_ShowItemRunnable(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackDialog();
        // Unlike the callback path, prepareTrackDialog() runs here before the info fields are
        // filled and before trackDialogRequested is set.
        audio.prepareTrackDialog();
        audio.trackTitle = item.title;
        // With no details, every info field except title and artist is cleared.
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackLabel = "";
        audio.trackComment = "";
        audio.trackArtist = item.artist;
        audio.updateTrackDialog();
        audio.trackDialogRequested = true;
        audio.showDialog(2);
    }
}
