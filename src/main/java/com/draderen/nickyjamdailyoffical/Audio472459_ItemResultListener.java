/*
 * Receives the outcome of reading one track for Audio472459. The result goes to onResultComplete
 * together with the item captured at construction. Status reports only update lastStatusMessage,
 * which the base class logs when the result is null.
 */
package com.draderen.nickyjamdailyoffical;

final class Audio472459_ItemResultListener implements DataCallback.Listener {
    final Audio472459 audio;
    final AudioItem item;

    Audio472459_ItemResultListener(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DataResult response) {
        audio.onResultComplete(item, response);
    }

    @Override
    public final void onStatus(String error, int errorCode) {
        // Only codes -3 and -1 keep the message in lastStatusMessage; any other code is dropped.
        switch(errorCode){
            case -3:
            case -1:
                audio.lastStatusMessage = error;
                break;
        }
    }
}
