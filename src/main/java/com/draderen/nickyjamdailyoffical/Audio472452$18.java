package com.draderen.nickyjamdailyoffical;

/**
 * Path without track info: same as the info callback, but with all info fields empty.
 */
final class Audio472452$18 implements Runnable {

  Audio472452$18(Audio472452 this$0, AudioItem audioItem) {
    owner = this$0;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio472452.access$5300(owner);
    Audio472452.access$5500(owner);
    // The fields are set before trackInfoReady and showDialog(2).
    owner.trackTitle = audioItem.title;
    owner.trackPrimaryInfo = "";
    owner.trackSecondaryInfo = "";
    owner.trackExtraInfo = "";
    owner.trackNotes = "";
    owner.trackDescription = audioItem.description;
    Audio472452.access$5100(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }

  final Audio472452 owner;
  final AudioItem audioItem;
}
