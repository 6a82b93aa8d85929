package com.draderen.nickyjamdailyoffical;

  /**
   * Forwards a data result for one track to the owner, along with the item it was requested for.
   */
  final class Audio471013_ItemResultListener implements DataCallback.Listener
{

  Audio471013_ItemResultListener(Audio471013 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(DataResult result)
  {
    owner.onResultComplete(audioItem, result);
  }

  @Override
  public final void onStatus(String errorMessage, int responseCode)
  {
    // Only these codes keep their message
    switch(responseCode)
    {
    case -1: 
    case -3: 
      owner.lastStatusMessage = errorMessage;
      return;

    // For these and all other codes the message is dropped, and lastStatusMessage keeps its
    // previous value.
    case -2: 
    case -4: 
    default:
      return;
    }
  }

  final Audio471013 owner;
  final AudioItem audioItem;
}
