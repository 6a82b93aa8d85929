/*
 * Shows dialog 2 for an Audio472459 track whose file has no ID3v2 tag, using only the item's title
 * and path. The base class posts it to the UI thread.
 */
package com.draderen.nickyjamdailyoffical;

final class Audio472459_ShowItemRunnable implements Runnable {
    final Audio472459 audio;
    final AudioItem item;

    Audio472459_ShowItemRunnable(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackDialog();
        // Dropping dialog 2 this early works because onCreateDialog reads the fields only at
        // showDialog(2).
        audio.prepareTrackDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateTrackDialog();
        audio.trackDialogRequested = true;
        audio.showDialog(2);
    }
}
