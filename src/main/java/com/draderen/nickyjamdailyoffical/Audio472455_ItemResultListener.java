/*
 * Relays one Audio472455 track read back to the activity. The result goes to onResultComplete with
 * the captured item. A kept status message is what the base class logs when the result is null.
 */
package com.draderen.nickyjamdailyoffical;

final class Audio472455_ItemResultListener implements DataCallback.Listener {
   final Audio472455 activity;
   final AudioItem item;

   Audio472455_ItemResultListener(Audio472455 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(DataResult result) {
      this.activity.onResultComplete(this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 store the message. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.activity.lastStatusMessage = message;
      }

   }
}
