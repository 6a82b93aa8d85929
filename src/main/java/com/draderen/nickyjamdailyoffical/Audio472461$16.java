package com.draderen.nickyjamdailyoffical;

final class Audio472461$16 implements DataCallback.Listener {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$16(Audio472461 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(DataResult responsedata) {
        // Passes on the item captured at construction together with the response.
        audio.onResultComplete(item, responsedata);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only error codes -3 and -1 store their message. Every other code is ignored.
        if (i == -3 || i == -1) {
            audio.lastStatusMessage = s;
        }
    }
}
