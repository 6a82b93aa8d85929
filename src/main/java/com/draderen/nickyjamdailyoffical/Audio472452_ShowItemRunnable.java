/*
 * Opens dialog 2 for an audio item without fetched track info. It removes dialog 3, resets and
 * prepares the track dialog, takes title and description from the item, and clears artist, album,
 * year and comment.
 */
package com.draderen.nickyjamdailyoffical;

final class Audio472452_ShowItemRunnable implements Runnable {

  Audio472452_ShowItemRunnable(Audio472452 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.resetTrackDialog();
    owner.prepareTrackDialog();
    // The fields are set before trackDialogRequested and showDialog(2).
    owner.trackTitle = audioItem.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackComment = "";
    owner.trackDescription = audioItem.description;
    owner.updateTrackDialog();
    owner.trackDialogRequested = true;
    owner.showDialog(2);
  }

  final Audio472452 owner;
  final AudioItem audioItem;
}
