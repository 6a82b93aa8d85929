package com.draderen.nickyjamdailyoffical;

final class Audio472461_ItemResultListener implements DataCallback.Listener {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461_ItemResultListener(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DataResult result) {
        // Passes on the item captured at construction together with the response.
        audio.onResultComplete(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only error codes -3 and -1 store their message. Every other code is ignored.
        if (code == -3 || code == -1) {
            audio.lastStatusMessage = message;
        }
    }
}
