package com.draderen.nickyjamdailyoffical;

import android.os.Binder;

/**
 * Hands the service itself to a client bound in the same process.
 */
public class LocalBinder<S> extends Binder {
    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
