package com.draderen.nickyjamdailyoffical;

/**
 * Path without track info: same as the info callback, but with all info fields empty.
 */
final class Audio471013$18 implements Runnable {

  Audio471013$18(Audio471013 this$0, AudioItem audioItem) {
    owner = this$0;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio471013.access$5300(owner);
    Audio471013.access$5500(owner);
    // The fields are set before trackInfoReady and showDialog(2).
    owner.trackTitle = audioItem.title;
    owner.trackPrimaryInfo = "";
    owner.trackSecondaryInfo = "";
    owner.trackExtraInfo = "";
    owner.trackNotes = "";
    owner.trackDescription = audioItem.description;
    Audio471013.access$5100(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }

  final Audio471013 owner;
  final AudioItem audioItem;
}
