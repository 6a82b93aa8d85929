/*
 * Takes a TrackInfo for one audio item, removes dialog 3, fills the owner's track fields and shows
 * dialog 2. Title and description come from the item. Artist, album and year come from info, or
 * are empty when info is null, and the comment is always cleared.
 */
package com.draderen.nickyjamdailyoffical;

  final class Audio472452_ItemTrackInfoCallback implements DialogCallback
{

  Audio472452_ItemTrackInfoCallback(Audio472452 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.resetTrackDialog();
    owner.trackTitle = audioItem.title;
    if(info != null)
    {
      owner.trackArtist = info.artist;
      owner.trackAlbum = info.album;
      owner.trackYear = info.year;
    } else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackComment = "";
    owner.trackDescription = audioItem.description;
    owner.updateTrackDialog();
    owner.trackDialogRequested = true;
    owner.prepareTrackDialog();
    owner.showDialog(2);
  }

  final Audio472452 owner;
  final AudioItem audioItem;
}
