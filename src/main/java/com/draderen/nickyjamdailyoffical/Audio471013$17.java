package com.draderen.nickyjamdailyoffical;

  /**
   * Fills the owner's track fields from the fetched info, closes dialog 3 and opens dialog 2.
   */
  final class Audio471013$17 implements DialogCallback
{

  Audio471013$17(Audio471013 this$0, AudioItem audioItem)
  {
    owner = this$0;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    Audio471013.access$5300(owner);
    owner.trackTitle = audioItem.title;
    // With null info the three fields are blanked, so no earlier track's text stays visible.
    if(info != null)
    {
      owner.trackPrimaryInfo = info.primaryInfo;
      owner.trackSecondaryInfo = info.secondaryInfo;
      owner.trackExtraInfo = info.extraInfo;
    } else
    {
      owner.trackPrimaryInfo = "";
      owner.trackSecondaryInfo = "";
      owner.trackExtraInfo = "";
    }
    owner.trackNotes = "";
    owner.trackDescription = audioItem.description;
    Audio471013.access$5100(owner);
    // Every field is set before the ready flag and showDialog(2).
    owner.trackInfoReady = true;
    Audio471013.access$5500(owner);
    owner.showDialog(2);
  }

  final Audio471013 owner;
  final AudioItem audioItem;
}
