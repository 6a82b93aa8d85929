package com.draderen.nickyjamdailyoffical;

final class Audio472459$16 implements OnResultListener.Listener {
    final Audio472459 audio;
    final AudioItem item;

    Audio472459$16(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ResponseData response) {
        Audio472459.access$3300(audio, item, response);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 keep the message in lastError; any other code is dropped.
        switch(errorCode){
            case -3:
            case -1:
                audio.lastError = error;
                break;
        }
    }
}
