/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms), which needs Google's
 * own repository and a device with Play services: a plain stand-in that lets the app's Google Fit
 * upload run. The calls here finish at once, so await gives the result straight away.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    /**
     * The wait limit is ignored here; the real call can end in a timeout status.
     */
    public R await(long time, TimeUnit unit) {
        return result;
    }
}
